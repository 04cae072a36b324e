/*
 * Serves files below root and relays push messages per SID. Missing files get 404; .apk files are
 * sent with the package-archive type and others as UTF-8 HTML. HEAD, POST and a poll that ends
 * empty get 200 with no body.
 */
package oa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the mobile OA server: serves a folder's files for GET and HEAD and
 * relays push messages: POST /SID/webrowserpush queues its body, GET /SID/webrowserpush
 * answers the queued messages of that SID one a line, waiting up to 30 s while there are none.
 * Run: java stubs/oa/OaServer.java PORT FOLDER
 */
public class OaServer {
	public final HttpServer http;
	private final File root;
	private final Map<String, List<String>> queues = new HashMap<>();

	public OaServer(int port, File root) throws IOException {
		this.root = root;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", this::handle);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = null;
		if (path.endsWith("/webrowserpush")) {
			String sid = path.substring(1, path.length() - "/webrowserpush".length());
			body = "POST".equals(ex.getRequestMethod()) ? post(sid, ex) : poll(sid);
		} else {
			File file = new File(root, path);
			if (file.isFile()) {
				body = Files.readAllBytes(file.toPath());
				ex.getResponseHeaders().set("Content-Type", path.endsWith(".apk")
						? "application/vnd.android.package-archive" : "text/html; charset=utf-8");
			}
		}
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
		} else if ("HEAD".equals(ex.getRequestMethod())) {
			ex.sendResponseHeaders(200, -1);
		} else {
			ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body);
		}
		ex.close();
	}

	private byte[] post(String sid, HttpExchange ex) throws IOException {
		String message = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
		synchronized (queues) {
			queues.computeIfAbsent(sid, k -> new ArrayList<>()).add(message);
			queues.notifyAll();
		}
		return new byte[0];
	}

	private byte[] poll(String sid) {
		long end = System.currentTimeMillis() + 30000;
		StringBuilder answer = new StringBuilder();
		synchronized (queues) {
			List<String> queue;
			long left;
			while ((queue = queues.get(sid)) == null && (left = end - System.currentTimeMillis()) > 0) {
				try {
					queues.wait(left);
				} catch (InterruptedException e) {
					break;
				}
			}
			queues.remove(sid);
			for (int i = 0; queue != null && i < queue.size(); i++) {
				answer.append(queue.get(i)).append('\n');
			}
		}
		return answer.toString().getBytes(StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws IOException {
		new OaServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("OA stand-in on 127.0.0.1:" + args[0] + ", serving " + args[1]);
	}
}
