/*
 * Sends one JSON POST over HttpURLConnection and returns the whole reply body as a string,
 * blocking until the body has been read.
 */
package com.lanvibex.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class HttpUtil {

	/**
	 * 以 JSON 为请求体同步 POST，返回应答内容；状态码不是 200 时返回 "error"。不可在主线程调用。
	 */
	public static String requestHttpData(String path, JSONObject params) throws IOException {
		// Bad URLs and network failures are not caught here; they reach the caller as IOException.
		URL url = new URL(path);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setRequestMethod("POST");
		connection.setUseCaches(false);
		connection.setRequestProperty("Content-type", "application/json; charset=utf-8");
		connection.setRequestProperty("Accept-Charset", "utf-8");
		connection.connect();

		OutputStream out = connection.getOutputStream();
		out.write(params.toString().getBytes("UTF-8"));
		out.flush();
		out.close();

		// getResponseCode waits for the server's reply, so the request body must already be
		// written and closed before this call.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			return "error";
		}

		BufferedReader reader = new BufferedReader(new InputStreamReader(
				connection.getInputStream(), "UTF-8"));
		StringBuffer sb = new StringBuffer();
		String line;
		// readLine strips line ends, so a reply of several lines comes back joined into one.
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		reader.close();

		connection.disconnect();
		return sb.toString();
	}
}
