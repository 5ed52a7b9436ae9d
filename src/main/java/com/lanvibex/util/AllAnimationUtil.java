/*
 * Builds four 300 ms slide-in translations for list rows and keeps them in shared static fields,
 * which stay null until InitAnima has run.
 */
package com.lanvibex.util;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * 列表行的进入动画：从左、右、下、上滑入。
 */
public class AllAnimationUtil {

	public static Animation taLeft, taRight, taBlow, taTop;

	/** 每次重新创建，各行不共用同一个正在播放的动画 */
	public static void InitAnima() {
		// Offsets are fractions of the view's own size, so -1 starts the row one full width to the
		// left, and every slide ends at the row's laid-out position.
		taLeft = slide(-1f, 0f);
		taRight = slide(1f, 0f);
		taBlow = slide(0f, 1f);
		taTop = slide(0f, -1f);
	}

	private static Animation slide(float fromX, float fromY) {
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, fromY,
				Animation.RELATIVE_TO_SELF, 0f);
		anim.setDuration(300);
		return anim;
	}
}
