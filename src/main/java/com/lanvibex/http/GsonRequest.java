/*
 * Wraps a Volley request that sends a caller-supplied string as its body and parses the reply with
 * Gson into an HttpResponsePacket. The four-argument constructor defaults to POST. Each request is
 * built uncached, and the parsed packet goes to the listener given at construction.
 */
package com.lanvibex.http;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

public class GsonRequest extends Request<HttpResponsePacket> {
	private Gson mGson;
	private final Response.Listener<HttpResponsePacket> mListener;
	private String params;

	public GsonRequest(int method, String url, String params, Response.Listener<HttpResponsePacket> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		mGson = new Gson();
		mListener = listener;
		this.params = params;
		setShouldCache(false);
		// two minute timeout, no retries
		setRetryPolicy(new DefaultRetryPolicy(2 * 60 * 1000, 0, 1.0F));
	}

	public GsonRequest(String url, String params, Response.Listener<HttpResponsePacket> listener, Response.ErrorListener errorListener) {
		this(Method.POST, url, params, listener, errorListener);
	}

	@Override
	protected Response<HttpResponsePacket> parseNetworkResponse(NetworkResponse response) {
		try {
			// The bytes are decoded with the charset named in the response headers, or with
			// Volley's default when the headers name none.
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			return Response.success(mGson.fromJson(jsonString, HttpResponsePacket.class), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			// Only an unknown charset is turned into a ParseError here.
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(HttpResponsePacket response) {
		mListener.onResponse(response);
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		// When params is null, building the body is left to Volley's default; otherwise the
		// string's bytes are sent as they are.
		return params == null ? super.getBody() : params.getBytes();
	}
}
