/*
 * Click listener that starts the upgrade download through downloadApk, whichever button it is
 * attached to.
 */
package com.meldavex.WeBrowser.zsswjd;

import android.content.DialogInterface;

public class UpgradeConfirmListener implements DialogInterface.OnClickListener {
	private final WeBrowser browser;

	public UpgradeConfirmListener(WeBrowser browser) {
		this.browser = browser;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		browser.downloadApk();
	}
}
