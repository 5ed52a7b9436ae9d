/*
 * Holds a server reply whose data field is itself a JSON string, parsed on demand into the
 * requested type.
 */
package com.lanvibex.http;

import com.lanvibex.util.ToastUtil;
import com.google.gson.Gson;

import java.lang.reflect.Type;

public class HttpResponsePacket {
	public int code;
	public String data;
	public String message;
	private static final Gson gson = new Gson();

	public <T> T getData(Type type) {
		T result = null;
		try {
			if (code != HttpNetwork.SUCCESS_RESPONCE_CODE) {
				ToastUtil.showToast(message);
			} else {
				// Any parse failure is caught, and the method returns null.
				result = gson.fromJson(data, type);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
