/*
 * Holds reply types; LoginResponse carries only the user id string.
 */
package com.talvedex.packet;

public class HttpResponse {
	
	public static class LoginResponse {
		public String uid;
	}
}
