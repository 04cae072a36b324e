/*
 * Click listener for alert buttons that closes the dialog whose button was pressed, whichever
 * button it is.
 */
package com.meldavex.WeBrowser.zsswjd;

import android.content.DialogInterface;

public class AlertListener implements DialogInterface.OnClickListener {
	private final WeBrowser browser;

	public AlertListener(WeBrowser browser) {
		this.browser = browser;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
