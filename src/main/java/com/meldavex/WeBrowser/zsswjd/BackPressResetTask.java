/*
 * Runnable that calls finish() on the WeBrowser activity it was built with.
 */
package com.meldavex.WeBrowser.zsswjd;

public class BackPressResetTask implements Runnable {
	private final WeBrowser browser;

	public BackPressResetTask(WeBrowser browser) {
		this.browser = browser;
	}

	@Override
	public void run() {
		browser.finish();
	}
}
