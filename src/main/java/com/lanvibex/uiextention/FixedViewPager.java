package com.lanvibex.uiextention;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be turned off with setCanScroll(false). Pages then change only
 * through setCurrentItem.
 */
public class FixedViewPager extends ViewPager {

	private boolean canScroll = true;

	public FixedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCanScroll(boolean canScroll) {
		this.canScroll = canScroll;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!canScroll) {
			return false;
		}
		// Pinch-zoom pages hand multi-touch streams here; ViewPager can then throw
		// "pointerIndex out of range", which is ignored.
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!canScroll) {
			return false;
		}
		return super.onTouchEvent(ev);
	}
}
