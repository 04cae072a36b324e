/*
 * Handler bound to the main looper, so every case runs on the UI thread even when background
 * threads send the message. It turns WeBrowser's message codes into a flag change, a failure toast
 * or the splash fade-out, and ignores any other code.
 */
package com.meldavex.WeBrowser.zsswjd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

public class MessageHandler extends Handler {
	private final WeBrowser browser;

	public MessageHandler(WeBrowser browser) {
		super(Looper.getMainLooper());
		this.browser = browser;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case WeBrowser.EXIT_RESET:
			browser.exitPending = false;
			break;
		case WeBrowser.NEWVERSION:
			browser.newVersionFound = true;
			break;
		case WeBrowser.DOWNLOADERROR:
			Toast.makeText(browser, "下载失败", Toast.LENGTH_LONG).show();
			break;
		case WeBrowser.HIDE_SPLASH:
			View splash = browser.findViewById(R.id.splashscreen);
			splash.startAnimation(browser.goneAnimation);
			splash.setVisibility(View.GONE);
			break;
		}
	}
}
