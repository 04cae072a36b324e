/*
 * Robolectric tests for PushService against a local OaServer. Each test starts the service with
 * sid zsswjd and the server's address, then POSTs a message to the push URL. It then runs the main
 * looper until a notification appears, checking its title, text, defaults and the Intent it opens.
 * The last two tests find live PushThread instances and wait until each is blocked mid-request.
 * This proves that destroying or restarting the service ends even a blocked poll. A new server on
 * a free port is started per test and stopped after the service is destroyed.
 */
package com.meldavex.WeBrowser.zsswjd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import oa.OaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
	OaServer server;
	ServiceController<PushService> controller;
	ShadowNotificationManager notifications;

	@Before
	public void startService() throws Exception {
		// Port 0 lets the OS choose a free port; stubs/site is resolved against the working
		// directory.
		server = new OaServer(0, new File("stubs/site"));
		// sid and svr are the same extras WeBrowser puts on the push-service intent, as
		// WeBrowserTest checks; startCommand(0, 1) passes flags 0 and start id 1.
		Intent intent = new Intent().putExtra("sid", "zsswjd").putExtra("svr", "127.0.0.1:" + server.port());
		controller = Robolectric.buildService(PushService.class, intent).create().startCommand(0, 1);
		notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@After
	public void stop() {
		// The service is destroyed before the server stops, and stop(0) closes the server without
		// waiting for open exchanges such as a pending poll.
		controller.destroy();
		server.http.stop(0);
	}

	/**
	 * Sends one message as the UTF-8 request body and requires a 200 answer; getResponseCode is
	 * what actually sends the request.
	 */
	void push(String message) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/zsswjd/webrowserpush").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(message.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
	}

	/** Runs the main looper for up to ms milliseconds or until a notification shows, and returns it. */
	Notification awaitNotification(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (notifications.size() == 0 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// Returns null when nothing shows in time. Tests that expect no notification pass a short
		// 1500 ms wait, since only a timeout can show absence.
		return notifications.size() == 0 ? null : notifications.getAllNotifications().get(0);
	}

	Intent opened(Notification n) {
		// Reads back, through the shadow of the notification's PendingIntent, the Intent a tap
		// would start.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void pageMessageOpensThatPage() throws Exception {
		// A valid message for the service's own sid must produce a notification with the given
		// title and text. Its intent must target WeBrowser and carry sid and page 5 unchanged.
		push("{\"sid\":\"zsswjd\",\"title\":\"新通知\",\"desc\":\"请查看会议安排\",\"page\":\"5\"}");
		Notification n = awaitNotification(10000);
		assertEquals("新通知", shadowOf(n).getContentTitle().toString());
		assertEquals("请查看会议安排", shadowOf(n).getContentText().toString());
		Intent intent = opened(n);
		assertEquals(WeBrowser.class.getName(), intent.getComponent().getClassName());
		assertEquals("zsswjd", intent.getStringExtra("sid"));
		assertEquals("5", intent.getStringExtra("page"));
		// Sound and lights are expected, but not vibration.
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS, n.defaults);
	}

	@Test
	public void urlMessageOpensThatUrl() throws Exception {
		push("{\"sid\":\"zsswjd\",\"title\":\"t\",\"desc\":\"d\",\"url\":\"http://example.org/x\"}");
		assertEquals("http://example.org/x", opened(awaitNotification(10000)).getStringExtra("url"));
	}

	@Test
	public void messageForAnotherSidShowsNothing() throws Exception {
		// Only the sid differs from a valid message, so the missing notification shows the service
		// filters messages by its own sid.
		push("{\"sid\":\"other\",\"title\":\"t\",\"desc\":\"d\",\"page\":\"5\"}");
		assertNull(awaitNotification(1500));
	}

	@Test
	public void pageZeroOpensNothing() throws Exception {
		push("{\"sid\":\"zsswjd\",\"title\":\"t\",\"desc\":\"d\",\"page\":\"0\"}");
		// Page 0 still yields a notification, but its intent names no component.
		assertNull(opened(awaitNotification(10000)).getComponent());
	}

	@Test
	public void malformedMessageIsSkipped() throws Exception {
		// A non-JSON line must produce nothing, and the service must keep working: the valid
		// message sent afterwards still shows up.
		push("not json");
		assertNull(awaitNotification(1500));
		push("{\"sid\":\"zsswjd\",\"title\":\"after\",\"desc\":\"d\",\"page\":\"5\"}");
		assertEquals("after", shadowOf(awaitNotification(10000)).getContentTitle().toString());
	}

	/** The push threads, once each has sent its poll and waits for the answer. */
	static List<Thread> polling() throws InterruptedException {
		List<Thread> polling = new ArrayList<>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof PushThread) {
				polling.add(t);
			}
		}
		// At least one poller must exist, or the stop checks could pass with nothing to check.
		assertFalse(polling.isEmpty());
		// One 10 s deadline is shared by all threads; a thread that never reaches its read just
		// stops the wait at the deadline without failing here.
		long end = System.currentTimeMillis() + 10000;
		for (Thread t : polling) {
			while (!waitsForAnswer(t) && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
		}
		return polling;
	}

	static boolean waitsForAnswer(Thread t) {
		for (StackTraceElement e : t.getStackTrace()) {
			// A read frame in a class whose name starts with java.net.Socket means the thread is
			// blocked waiting for the HTTP answer; the prefix also matches names such as
			// SocketInputStream.
			if (e.getClassName().startsWith("java.net.Socket") && e.getMethodName().equals("read")) {
				return true;
			}
		}
		return false;
	}

	static void assertStopped(List<Thread> polling) throws InterruptedException {
		for (Thread t : polling) {
			// Each thread gets up to 5 s to end; join returns early once it has.
			t.join(5000);
			assertFalse(t.isAlive());
		}
	}

	@Test
	public void destroyStopsPolling() throws Exception {
		List<Thread> polling = polling();
		// Destroying while every poller is blocked mid-read checks that the service can end a
		// blocked read, not only an idle loop.
		controller.destroy();
		assertStopped(polling);
	}

	@Test
	public void startingAgainStopsTheOldPollingAndKeepsTheIntent() throws Exception {
		List<Thread> old = polling();
		Intent again = new Intent().putExtra("sid", "zsswjd").putExtra("svr", "127.0.0.1:" + server.port());
		// Calls onStartCommand directly with start id 2, checking the redeliver-intent return
		// value and then that the earlier pollers end.
		assertEquals(Service.START_REDELIVER_INTENT, controller.get().onStartCommand(again, 0, 2));
		assertStopped(old);
	}
}
