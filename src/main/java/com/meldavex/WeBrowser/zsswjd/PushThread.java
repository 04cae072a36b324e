/*
 * Polls the push URL in a loop on its own thread and turns every non-blank line of each answer
 * into a handler message with code 0 and the line as obj. A normal end of answer starts the next
 * poll at once. Any IOException, including the 40 s read timeout, first waits 10 s. shutdown
 * clears running, interrupts that wait and disconnects the open connection so that a blocked read
 * ends too.
 */
package com.meldavex.WeBrowser.zsswjd;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/** Long-polls http://SERVER/SID/webrowserpush and hands each line it answers to the handler. */
public class PushThread extends Thread {
	private final Handler handler;
	private final String sessionId;
	private final String serverAddr;
	private volatile boolean running = true;
	private volatile HttpURLConnection connection;

	public PushThread(Handler handler, String sessionId, String serverAddr) {
		this.handler = handler;
		this.sessionId = sessionId;
		this.serverAddr = serverAddr;
	}

	@Override
	public void run() {
		while (running) {
			try {
				connection = (HttpURLConnection) new URL("http://" + serverAddr + "/" + sessionId + "/webrowserpush").openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(40000);
				BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
				String line;
				while ((line = br.readLine()) != null) {
					if (line.trim().length() > 0) {
						handler.obtainMessage(0, line).sendToTarget();
					}
				}
				br.close();
			} catch (IOException e) {
				try {
					sleep(10000);
				} catch (InterruptedException ie) {
				}
			}
		}
	}

	public void shutdown() {
		running = false;
		interrupt();
		// Read once into a local, so the null check and the disconnect use the same connection.
		HttpURLConnection c = connection;
		if (c != null) {
			c.disconnect();
		}
	}
}
