/*
 * Each call builds a new main-looper Handler around the callback, which receives a message
 * carrying the given what.
 */
package com.lanvibex.util;

import android.os.Handler;
import android.os.Looper;

/**
 * 把回调交给主线程执行，可在任意线程调用；延时单位为毫秒。
 */
public class UIHandlerUtil {

	public static boolean sendEmptyMessage(int what, Handler.Callback callback) {
		return new Handler(Looper.getMainLooper(), callback).sendEmptyMessage(what);
	}

	public static boolean sendEmptyMessageDelayed(int what, long delayMillis, Handler.Callback callback) {
		// The Handler is not kept, so a delayed message cannot be removed before it runs.
		return new Handler(Looper.getMainLooper(), callback).sendEmptyMessageDelayed(what, delayMillis);
	}
}
