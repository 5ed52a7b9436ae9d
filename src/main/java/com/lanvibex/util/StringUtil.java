/*
 * Small string checks for empty values and mobile numbers, plus the builder for image URLs on the
 * configured server.
 */
package com.lanvibex.util;

import com.talvedex.TalvedexApplication;

public class StringUtil {

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** 11位、以1开头的手机号码 */
	public static boolean isMobile(String s) {
		return s != null && s.matches("1\\d{10}");
	}

	/**
	 * 图片名加上服务器的图片地址。已是完整地址（如第三方登录的头像）或为空时原样返回。
	 */
	public static String imgUrl(String name) {
		if (isNullOrEmpty(name) || name.startsWith("http://") || name.startsWith("https://"))
			return name;
		return "http://" + TalvedexApplication.SERVER + "/Uploads/" + name;
	}
}
