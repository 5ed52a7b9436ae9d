/*
 * Two-tab notification screen: a FixedViewPager with pages from NotificationPageAdapter, two tab
 * titles, and a cursor view that slides under the selected title. Tab clicks and page swipes both
 * end in anmiToPage, which moves the cursor, sets the pager item, recolors the titles and records
 * the tab in currIndex. currIndex is what lets onClick skip a tap on the tab already shown.
 */
package com.talvedex.activity;

import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvibex.activity.BaseSupportFragmentActivity;
import com.lanvibex.uiextention.FixedViewPager;
import com.lanvibex.util.SizeUtil;
import com.talvedex.R;
import com.talvedex.adapter.NotificationPageAdapter;

public class NotificationManagerActivity extends BaseSupportFragmentActivity implements View.OnClickListener {
	// 通讯录搜索字段key
	static final String[] PROJECTION = new String[] { "_id", "display_name" };

	FixedViewPager viewPager;
	View cursorView;
	LinearLayout titles;
	TextView tv_kaipai, tv_notification;
	Button title_back_btn;

	/**
	 * 0 is the tv_kaipai tab and 1 the tv_notification tab; the pager opens on 0.
	 */
	int currIndex = 0;
	float cursorWidth;
	float offset;

	@Override
	protected void initView() {
		setContentView(R.layout.activity_notification_manager);
		setupTitle("通知");
		viewPager = (FixedViewPager) findViewById(R.id.viewpager_content);
		cursorView = (View) findViewById(R.id.view_cursor);
		titles = (LinearLayout) findViewById(R.id.linearlayout_title);
		title_back_btn = (Button) findViewById(R.id.title_back_btn);
		tv_kaipai = (TextView) findViewById(R.id.tv_kaipai);
		tv_notification = (TextView) findViewById(R.id.tv_notification);

		tv_kaipai.setOnClickListener(this);
		tv_notification.setOnClickListener(this);
		viewPager.setAdapter(new NotificationPageAdapter(getSupportFragmentManager()));
		viewPager.setCurrentItem(currIndex);
		// The first color marks the selected tab and the second the other one, matching what
		// anmiToPage sets for page 0.
		tv_kaipai.setTextColor(0xffaf1c15);
		tv_notification.setTextColor(0xff7d7d7d);
		viewPager.setOnPageChangeListener(new OrderPageChangeListener());

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_kaipai:
			if (currIndex != 0) {
				anmiToPage(0);
			}
			break;
		case R.id.tv_notification:
			if (currIndex != 1) {
				anmiToPage(1);
			}
			break;
		}
	}

	class OrderPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			anmiToPage(position);
		}
	}

	public void anmiToPage(int position) {
		// Both animations cover half the screen width, e.g. 0 to 540 pixels on a 1080-pixel
		// screen, so the cursor sits under either half of the title bar; fillAfter keeps the
		// cursor where the animation ends, since the view itself is never moved.
		Animation animationToRight = new TranslateAnimation(0, SizeUtil.getScreenWidth() / 2, 0, 0);
		Animation animationToLeft = new TranslateAnimation(SizeUtil.getScreenWidth() / 2, 0, 0, 0);

		animationToRight.setFillAfter(true);
		animationToRight.setDuration(300);
		animationToLeft.setFillAfter(true);
		animationToLeft.setDuration(300);

		if (position == 0) {
			cursorView.startAnimation(animationToLeft);
			currIndex = 0;
			viewPager.setCurrentItem(0);
			tv_kaipai.setTextColor(0xffaf1c15);
			tv_notification.setTextColor(0xff7d7d7d);
		} else {
			cursorView.startAnimation(animationToRight);
			currIndex = 1;
			viewPager.setCurrentItem(1);
			tv_notification.setTextColor(0xffaf1c15);
			tv_kaipai.setTextColor(0xff7d7d7d);
		}

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen, and the key is still passed on to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
