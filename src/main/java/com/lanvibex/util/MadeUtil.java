/*
 * Makes the status bar translucent on Android 4.4 and later and sizes a placeholder view to the
 * status bar height, so content is not drawn under the bar.
 */
package com.lanvibex.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * 沉浸式状态栏
 */
public class MadeUtil {

	/** 4.4 及以上让状态栏透明 */
	public static void setTranslucentStatus(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}

	/**
	 * 状态栏占位：透明状态栏时高度设为状态栏高度，否则隐藏。没有占位视图的界面传入 null。
	 */
	public static void solveScreenStateAdpater(View stateView, Activity activity) {
		if (stateView == null)
			return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int height = 0;
			// The height comes from the platform's status_bar_height dimension, looked up by name.
			// If that dimension is not found, resId is 0 and the placeholder gets height 0.
			int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resId > 0)
				height = activity.getResources().getDimensionPixelSize(resId);
			ViewGroup.LayoutParams params = stateView.getLayoutParams();
			params.height = height;
			stateView.setLayoutParams(params);
			stateView.setVisibility(View.VISIBLE);
		} else {
			stateView.setVisibility(View.GONE);
		}
	}
}
