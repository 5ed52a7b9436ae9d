package com.talvedex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * Runs stubs/server/server.py for one test class on free ports of this machine and points the app's
 * server setting at it, so the TalvedexApplication created for each test talks to it.
 */
public class StubServer {

	private static Process process;
	public static int port;

	public static void start() throws Exception {
		port = freePortPair();
		up();
		System.setProperty("talvedex.server", "127.0.0.1:" + port);
	}

	/** Stops the server, as a lost connection does, until up(). */
	public static void down() throws Exception {
		process.destroy();
		process.waitFor();
	}

	/** Starts the server on its ports, with its seed data (and no logins) again. */
	public static void up() throws Exception {
		process = new ProcessBuilder("python3", "stubs/server/server.py", "--port", String.valueOf(port))
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		String line;
		while ((line = out.readLine()) != null && !line.contains("ready")) {
		}
		if (line == null) {
			throw new IllegalStateException("stub server did not start");
		}
		Thread drain = new Thread(() -> {
			try {
				while (out.readLine() != null) {
				}
			} catch (Exception ignored) {
			}
		});
		drain.setDaemon(true);
		drain.start();
	}

	public static void stop() {
		if (process != null) {
			process.destroy();
		}
	}

	private static int freePortPair() throws Exception {
		for (int i = 0; i < 20; i++) {
			try (ServerSocket a = new ServerSocket(0)) {
				try (ServerSocket b = new ServerSocket(a.getLocalPort() + 1)) {
					return a.getLocalPort();
				} catch (Exception taken) {
				}
			}
		}
		throw new IllegalStateException("no free port pair");
	}

	/** The verification code the server keeps for a mobile (no SMS goes out). */
	public static String sms(String mobile) throws Exception {
		return get("/stub/sms?mobile=" + mobile);
	}

	public static String get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
			return in.readLine();
		}
	}

	/** Logs in through the app's HttpNetwork as Splash does: the session and Global.uid/userInfo are set. */
	public static void login(String account, String password) throws Exception {
		com.talvedex.packet.HttpRequest.LoginRequest login = new com.talvedex.packet.HttpRequest.LoginRequest();
		login.account = account;
		login.password = password;
		com.lanvibex.http.HttpResponsePacket[] reply = new com.lanvibex.http.HttpResponsePacket[1];
		com.lanvibex.http.HttpNetwork.getInstance().request(login, (cmd, response) -> reply[0] = response);
		await(() -> reply[0] != null);
		Global.userInfo = reply[0].getData(login.getResponseType());
		Global.uid = Global.userInfo.id;
	}

	/** Idles the main looper until the condition holds, for replies that network threads post. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
