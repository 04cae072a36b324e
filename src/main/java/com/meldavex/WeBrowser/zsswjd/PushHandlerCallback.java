/*
 * Ignores the message code: each message's obj is cast to String, shown through
 * showPushNotification and reported as handled.
 */
package com.meldavex.WeBrowser.zsswjd;

import android.os.Handler;
import android.os.Message;

public class PushHandlerCallback implements Handler.Callback {
	private final PushService service;

	public PushHandlerCallback(PushService service) {
		this.service = service;
	}

	@Override
	public boolean handleMessage(Message msg) {
		service.showPushNotification((String) msg.obj);
		return true;
	}
}
