/*
 * Runnable that calls the browser's checkVersion on whichever thread runs it.
 */
package com.meldavex.WeBrowser.zsswjd;

public class VersionCheckTask implements Runnable {
	private final WeBrowser browser;

	public VersionCheckTask(WeBrowser browser) {
		this.browser = browser;
	}

	@Override
	public void run() {
		browser.checkVersion();
	}
}
