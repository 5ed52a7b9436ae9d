package com.talvedex;

import android.app.Application;
import android.content.pm.PackageManager;

import com.lanvibex.http.HttpNetwork;
import com.lanvibex.tcp.TCPNetwork;

import java.net.CookieHandler;
import java.net.CookieManager;

public class TalvedexApplication extends Application {

	private static final String DEFAULT_SERVER = "api.shop.example:7778";

	/**
	 * Server address "host:port", read from the system property talvedex.server in onCreate.
	 * HTTP is served on port, the TCP room server on port + 1.
	 */
	public static String SERVER;
	public static String HTTP_HOST;
	public static String WU_HOST;

	private static TalvedexApplication instance;

	/**
	 * 服务器时间与本机时间之差（毫秒）
	 */
	private static long serverTimeOffset = 0;

	public static TalvedexApplication getInstance() {
		return instance;
	}

	/**
	 * 与服务器同步后的当前时间（毫秒）
	 */
	public static long currentTimeMillis() {
		return System.currentTimeMillis() + serverTimeOffset;
	}

	public static void syncServerTime(long serverMillis) {
		serverTimeOffset = serverMillis - System.currentTimeMillis();
	}

	public int getVersionCode() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		SERVER = System.getProperty("talvedex.server", DEFAULT_SERVER);
		HTTP_HOST = "http://" + SERVER + "/index.php/Mobile/";
		WU_HOST = "http://" + SERVER + "/wu/";

		// The server keeps the login in a session cookie, which requests carry from then on.
		CookieHandler.setDefault(new CookieManager());
		new HttpNetwork(HTTP_HOST);
		int colon = SERVER.lastIndexOf(':');
		new TCPNetwork(SERVER.substring(0, colon), Integer.parseInt(SERVER.substring(colon + 1)) + 1);
	}
}
