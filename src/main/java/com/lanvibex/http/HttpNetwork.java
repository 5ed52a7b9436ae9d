/*
 * Posts JSON-encoded request packets to one host through a Volley queue, loads images through a
 * shared cache, and exposes itself as a process-wide instance. Each packet is serialised and
 * checked against a map of recent identical packets before it is posted as a GsonRequest. Its map
 * entry is removed when a reply or an error arrives. Callers get the parsed packet or an error
 * message through callbacks, and a toast is shown when no error callback is given.
 */
package com.lanvibex.http;

import android.graphics.Bitmap;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.lanvibex.util.ToastUtil;
import com.google.gson.Gson;
import com.talvedex.TalvedexApplication;

import java.util.HashMap;
import java.util.Map;

public class HttpNetwork {
	/**
	 * HttpResponsePacket.getData compares the reply code with this value to decide whether to
	 * parse its data.
	 */
	public static int SUCCESS_RESPONCE_CODE = 0;

	private String httpHost;
	/**
	 * Keyed by the packet's full Gson JSON; the value is the time in milliseconds it was last sent
	 * or refused.
	 */
	private Map<String, Long> requestingPackets = new HashMap<String, Long>();

	private static final Gson gson = new Gson();
	public RequestQueue cmdRequestQueue;
	private ImageLoader imageLoader;

	private static HttpNetwork instance;

	/**
	 * Returns null until the constructor has run once, and each new HttpNetwork replaces the
	 * previous instance.
	 */
	public static HttpNetwork getInstance() {
		return instance;
	}

	public static ImageLoader imageLoader() {
		return getInstance().imageLoader;
	}

	public HttpNetwork(String host) {
		instance = this;
		httpHost = host;

		cmdRequestQueue = Volley.newRequestQueue(TalvedexApplication.getInstance(), null);
		imageLoader = new ImageLoader(cmdRequestQueue, LruImageCache.getInstance());
	}

	public static interface BitmapLoaded {
		public void onBitmapLoaded(Bitmap bitmap);
	}

	public void getBitmap(String imageUrl, final BitmapLoaded bitmapLoaded) {
		imageLoader.get(imageUrl, new ImageLoader.ImageListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (bitmapLoaded != null) {
					bitmapLoaded.onBitmapLoaded(null);
				}
			}

			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				if (bitmapLoaded != null) {
					// An immediate call with no bitmap is a cache miss and is skipped, because
					// Volley calls again when the download ends; only a later empty reply is
					// reported as null.
					if (!isImmediate && response.getBitmap() == null) {
						bitmapLoaded.onBitmapLoaded(null);
					} else if (response.getBitmap() != null) {
						bitmapLoaded.onBitmapLoaded(response.getBitmap());
					}
				}
			}
		});
	}

	public static interface NetResponseCallback {
		public void onResponse(HttpRequestPacket cmd, HttpResponsePacket response);
	}

	public static interface NetErrorCallback {
		public void onError(HttpRequestPacket cmd, String errMsg);
	}

	public static interface NetPacketParse {
		public String parsePacket(HttpRequestPacket cmd);
	}

	public void request(final HttpRequestPacket cmd, final NetResponseCallback respCallback) {
		request(cmd, respCallback, null);
	}

	public void request(final HttpRequestPacket cmd, final NetResponseCallback respCallback, final NetErrorCallback errorCallback) {
		request(cmd, respCallback, errorCallback, null);
	}

	public void request(final HttpRequestPacket cmd, final NetResponseCallback respCallback, final NetErrorCallback errorCallback, final NetPacketParse parse) {
		// The host and action are joined as they are, so any separator must already be in one of
		// them.
		String fullPath = httpHost + cmd.action;
		String cmdJson;
		if (parse == null) {
			cmdJson = gson.toJson(cmd);
		} else {
			cmdJson = parse.parsePacket(cmd);
		}
		Log.d("gaga123", cmdJson);
		// The duplicate check always keys on Gson's JSON of the packet, even when a custom parser
		// builds the body.
		if (filterRequest(cmd)) {
			if (errorCallback != null) {
				errorCallback.onError(cmd, "正在加载，请稍后。");
			}
		} else {
			GsonRequest gsonRequest = new GsonRequest(fullPath, cmdJson, new Response.Listener<HttpResponsePacket>() {

				@Override
				public void onResponse(HttpResponsePacket response) {
					removeRequest(cmd);
					if (respCallback != null) {
						respCallback.onResponse(cmd, response);
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					removeRequest(cmd);
					if (errorCallback != null) {
						errorCallback.onError(cmd, "网络连接不可用，请稍后再试");
					} else {
						ToastUtil.showToast("网络连接不可用，请稍后再试");
					}
				}
			});
			cmdRequestQueue.add(gsonRequest);
		}
	}

	// Rejects an identical request sent again within three seconds.
	private boolean filterRequest(HttpRequestPacket request) {
		String requestStr = gson.toJson(request);
		if (requestingPackets.containsKey(requestStr)) {
			long requestTime = requestingPackets.get(requestStr);
			// A refused repeat also resets the timer. Example: a packet is sent at t=0 and is
			// still unanswered; it is refused at t=2000, which sets its time to 2000, and refused
			// again at t=4000, which sets it to 4000. A try at t=7500 passes, since 4000+3000 is
			// not above 7500.
			if (requestTime + 3000 > System.currentTimeMillis()) {
				requestingPackets.put(requestStr, System.currentTimeMillis());
				return true;
			} else {
				// Sent again: the new send is recorded in place of the old one.
				requestingPackets.put(requestStr, System.currentTimeMillis());
			}
		} else {
			requestingPackets.put(requestStr, System.currentTimeMillis());
		}
		return false;
	}

	/**
	 * This runs on both reply and error, so an identical packet can be sent again as soon as the
	 * first one finishes.
	 */
	private void removeRequest(HttpRequestPacket request) {
		String requestStr = gson.toJson(request);
		requestingPackets.remove(requestStr);
	}

}
