/*
 * Runs the blocking HTTP status check on whatever thread runs it, then switches to the UI thread.
 * A status of 200 loads the URL into the WebView; any other status closes the progress dialog and
 * shows an alert quoting that status.
 */
package com.meldavex.WeBrowser.zsswjd;

import org.apache.http.HttpStatus;

public class PageLoadTask implements Runnable {
	private final WeBrowser browser;
	private final String url;

	public PageLoadTask(WeBrowser browser, String url) {
		this.browser = browser;
		this.url = url;
	}

	@Override
	public void run() {
		final int status = WeBrowser.getHttpStatus(url);
		browser.runOnUiThread(new Runnable() {
			public void run() {
				if (status == HttpStatus.SC_OK) {
					browser.webView.loadUrl(url);
				} else {
					browser.progressDialog.dismiss();
					browser.showAlert("无法连接移动OA服务器 (" + status + ")");
				}
			}
		});
	}
}
