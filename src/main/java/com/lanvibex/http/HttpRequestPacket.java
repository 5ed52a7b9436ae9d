package com.lanvibex.http;

import java.io.Serializable;
import java.lang.reflect.Type;

/**
 * Base of every HTTP request. The whole object is sent as the JSON body to host + action.
 */
public class HttpRequestPacket implements Serializable {
	public String action;

	/**
	 * Type the reply data is parsed into. Requests whose reply is read override it.
	 */
	public Type getResponseType() {
		return Object.class;
	}
}
