/*
 * Mirrors WebView load progress into the window progress bar and the progress text. The bar's
 * 0–10000 range is why the percentage is multiplied by 100. Until pageLoaded is set, it also
 * updates the dialog message and calls onLoadFinished at 100%.
 */
package com.meldavex.WeBrowser.zsswjd;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class WebChromeHandler extends WebChromeClient {
	private final WeBrowser browser;

	public WebChromeHandler(WeBrowser browser) {
		this.browser = browser;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		browser.setProgress(newProgress * 100);
		browser.progressText.setText(newProgress + "%");
		if (!browser.pageLoaded) {
			browser.progressDialog.setMessage("加载中 (" + newProgress + "%)");
			if (newProgress == 100) {
				browser.onLoadFinished();
			}
		}
	}
}
