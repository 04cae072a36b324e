/*
 * When the dialog it listens to is cancelled, hands control to the browser's goBackOrDelayExit.
 */
package com.meldavex.WeBrowser.zsswjd;

import android.content.DialogInterface;

public class ProgressCancelListener implements DialogInterface.OnCancelListener {
	private final WeBrowser browser;

	public ProgressCancelListener(WeBrowser browser) {
		this.browser = browser;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		browser.goBackOrDelayExit();
	}
}
