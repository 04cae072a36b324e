/*
 * Holds a reference to the Activity given to its constructor.
 */
package com.meldavex.WeBrowser.zsswjd;

import android.app.Activity;

public class JsBridge {
	private final Activity activity;

	public JsBridge(Activity activity) {
		this.activity = activity;
	}
}
