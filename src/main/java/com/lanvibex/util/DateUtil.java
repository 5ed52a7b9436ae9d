/*
 * Formats epoch times as text in the device's default time zone and locale, building a new
 * formatter on each call.
 */
package com.lanvibex.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/** 未开始：显示开始时间 */
	public static final String READY_TIME = "M月 dd日 HH:mm 开始";
	/** 竞拍中：显示结束时间 */
	public static final String BID_TIME = "M月 dd日 HH:mm 结束";
	/** 已结束 */
	public static final String END_TIME = "结束时间 M月 dd日 HH:mm";

	/** seconds 为秒 */
	public static String formatDate(long seconds, String pattern) {
		// Seconds are turned into milliseconds first, so 1 gives a Date of 1000 ms.
		return new SimpleDateFormat(pattern).format(new Date(seconds * 1000L));
	}

	/** 日期，millis 为毫秒 */
	public static String getBirthString(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
	}

	/** 日期和时间，millis 为毫秒 */
	public static String getTimestampString(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
	}
}
