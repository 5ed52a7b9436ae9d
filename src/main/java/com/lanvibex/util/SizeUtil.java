/*
 * Reads display metrics from the application resources for dp conversion and screen width.
 */
package com.lanvibex.util;

import android.util.DisplayMetrics;

import com.talvedex.TalvedexApplication;

public class SizeUtil {

	private static DisplayMetrics metrics() {
		return TalvedexApplication.getInstance().getResources().getDisplayMetrics();
	}

	/** dp 转为像素 */
	public static int dip2px(float dp) {
		// Adding 0.5 before truncation rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
		// which gives 5.
		return (int) (dp * metrics().density + 0.5f);
	}

	/** 屏幕宽度，像素 */
	public static int getScreenWidth() {
		return metrics().widthPixels;
	}
}
