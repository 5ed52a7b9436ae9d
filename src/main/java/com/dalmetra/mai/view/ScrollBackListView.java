package com.dalmetra.mai.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that can be pulled a little past its top and bottom and springs back when let go.
 */
public class ScrollBackListView extends ListView {

	/** How far, in dp, the list may be pulled past either end. */
	private static final int MAX_OVER_SCROLL_DP = 60;

	private int maxOverScroll;

	public ScrollBackListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxOverScroll = (int) (MAX_OVER_SCROLL_DP * context.getResources().getDisplayMetrics().density);
		setOverScrollMode(OVER_SCROLL_ALWAYS);
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
			int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		// The list view itself scrolls back to 0 once the finger is lifted.
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
				maxOverScrollX, maxOverScroll, isTouchEvent);
	}
}
