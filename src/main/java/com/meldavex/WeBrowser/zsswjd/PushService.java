/*
 * Keeps one PushThread running for the session id and server address from the start intent, and
 * turns a pushed JSON message into a status-bar notification. onCreate builds a Handler on the
 * main thread around PushHandlerCallback, and every thread started by onStartCommand gets that
 * handler. Each new start command shuts down the previous thread first.
 */
package com.meldavex.WeBrowser.zsswjd;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends Service {
	/**
	 * Used as both the notification id and the PendingIntent request code, so while it stays the
	 * same each push replaces the previous notification and its extras.
	 */
	int notifyId=0;
	String sessionId =null;
	private String serverAddr = null;
	private PushThread pushThread;
	private Handler handler;

	/** Shows a notification for a pushed JSON message addressed to this session. */
	void showPushNotification(String message) {
		try {
			JSONObject json = new JSONObject(message);
			// Messages for another session, or arriving while sessionId is null, are dropped; a
			// missing sid, title or desc throws JSONException, which is only logged.
			if (json.getString("sid").equals(sessionId)) {
				String title = json.getString("title");
				String desc = json.getString("desc");
				String page = json.has("page") ? json.getString("page") : null;
				String url = json.has("url") ? json.getString("url") : null;
				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				Notification notification = new Notification(R.drawable.icon, desc, System.currentTimeMillis());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.defaults = Notification.DEFAULT_SOUND;
				notification.defaults |= Notification.DEFAULT_LIGHTS;
				Intent intent;
				// && binds tighter than ||, so the app opens when url is present, or when page is
				// present and not "0"; the extras match what WeBrowser.onCreate reads, otherwise
				// an empty Intent is attached.
				if (page != null && !page.equals("0") || url != null) {
					intent = new Intent(this, WeBrowser.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Bundle bundle = new Bundle();
					if (url != null) {
						bundle.putString("url", url);
					} else {
						bundle.putString("sid", sessionId);
						bundle.putString("page", page);
					}
					intent.putExtras(bundle);
				} else {
					intent = new Intent();
				}
				notification.setLatestEventInfo(this, title, desc,
						PendingIntent.getActivity(this, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
				notificationManager.notify(notifyId, notification);
			}
		} catch (JSONException e) {
			System.out.println("Json parse error");
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(new PushHandlerCallback(this));
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onDestroy() {
		if(pushThread!=null){
			pushThread.shutdown();
		}
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle bundle = intent.getExtras();
		sessionId = bundle.getString("sid");
		serverAddr= bundle.getString("svr");
		if(pushThread!=null){
			pushThread.shutdown();
		}
		pushThread = new PushThread(handler,sessionId,serverAddr);
		pushThread.start();
		return START_REDELIVER_INTENT;
	}
}
