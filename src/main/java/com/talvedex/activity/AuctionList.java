/*
 * Shows four tabbed pages in a view pager with a sliding underline cursor, plus a slide-in menu
 * that collects search filters. Tab clicks change the pager page, and the pager's page-selected
 * callback then moves the cursor through anmiToPage, which shares currIndex as the tab the cursor
 * currently sits on. The menu fills auctionFilter from two text fields and a start/end date pair
 * chosen in popup pickers, and the pickers reject ranges whose start is after the end. The OK
 * button hands the filter to the AuctionFilter activity, and an intent extra can choose the
 * opening tab.
 */
package com.talvedex.activity;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvibex.activity.BaseActivity;
import com.lanvibex.uiextention.FixedViewPager;
import com.lanvibex.uiextention.PopupWindowDate;
import com.lanvibex.util.DateUtil;
import com.lanvibex.util.SizeUtil;
import com.lanvibex.util.StringUtil;
import com.lanvibex.util.ToastUtil;
import com.talvedex.R;
import com.talvedex.adapter.AuctionListPageAdapter;
import com.talvedex.packet.HttpRequest;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AuctionList extends BaseActivity implements View.OnClickListener {

	/**
	 * Intent extra key for the tab index to open on; when absent the first tab (0) is used.
	 */
	public static String CURRENT_INDEX_KEY = "currentIndexKey";

	FixedViewPager viewPager;
	View cursorView;
	LinearLayout titles;

	View menuRoot;
	/**
	 * Flipped as soon as showMenu is called, not when its animation ends, so a second toggle
	 * during the slide acts on the new state.
	 */
	boolean isMenuShow = false;

	TextView tv_minDate;
	TextView tv_maxDate;
	EditText et_key;
	EditText et_spjg_key;

	/**
	 * Width of one tab slot, a quarter of the screen; the cursor moves in whole multiples of it.
	 */
	float cursorWidth;
	/**
	 * Gap on each side of the cursor that centres a 60dp bar inside its slot.
	 */
	float offset;
	int currIndex;

	/**
	 * minDate and maxDate hold epoch seconds, with 0 meaning no limit; the menu's pickers and OK
	 * button fill it in place.
	 */
	HttpRequest.AuctionFilter auctionFilter = new HttpRequest.AuctionFilter();

	@Override
	protected void initView() {

		setContentView(R.layout.auction_list);

		ImageView right = new ImageView(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		right.setPadding(20, 0, 20, 0);
		right.setLayoutParams(params);
		right.setImageResource(R.drawable.auction_list_menu_btn);
		right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showMenu(!isMenuShow);
			}
		});

		setupTitle("专场日志", right);

		viewPager = (FixedViewPager) findViewById(R.id.viewpager_content);
		cursorView = findViewById(R.id.view_cursor);
		titles = (LinearLayout) findViewById(R.id.linearlayout_title);

		menuRoot = findViewById(R.id.auction_list_menu_root);
		menuRoot.setVisibility(View.GONE);
		// swallow clicks so they don't reach the views below the menu
		menuRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		// Also sets isMenuShow to false and sets the menu GONE again when its out animation ends.
		showMenu(false);
		// Tapping the area outside the menu toggles it, which closes the menu while it is open.
		findViewById(R.id.auction_list_empty_view).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showMenu(!isMenuShow);
					}
				});

		tv_minDate = (TextView) menuRoot
				.findViewById(R.id.auction_list_start_date);
		tv_minDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tag 1 sends the picked date to minDate; tag 2 below sends it to maxDate.
				chooseDate("起始日期", 1);
			}
		});

		tv_maxDate = (TextView) menuRoot
				.findViewById(R.id.auction_list_end_date);
		tv_maxDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				chooseDate("截至日期", 2);
			}
		});
		et_key = (EditText) menuRoot.findViewById(R.id.auction_list_key_edit);
		et_spjg_key = (EditText) menuRoot
				.findViewById(R.id.auction_list_spjg_edit);

		findViewById(R.id.auction_list_ok_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The text fields are read only on OK, while the dates were already stored
						// by the pickers.
						auctionFilter.key = et_key.getText().toString();
						auctionFilter.spjg_key = et_spjg_key.getText()
								.toString();

						// A search with all four criteria empty or zero is refused and the menu
						// stays open.
						if (StringUtil.isNullOrEmpty(auctionFilter.key)
								&& StringUtil.isNullOrEmpty(auctionFilter.spjg_key)
								&& auctionFilter.minDate == 0
								&& auctionFilter.maxDate == 0) {
							ToastUtil.showToast("请填写筛选条件后再搜索");
							return;
						}

						showMenu(false);
						Intent intent = new Intent(AuctionList.this,
								AuctionFilter.class);
						intent.putExtra("filter", auctionFilter);
						startActivity(intent);
					}
				});

		// indicator初始化
		cursorWidth = (float) (SizeUtil.getScreenWidth() / 4.0);
		// With a 1080px screen, cursorWidth is 270; if 60dp is 180px, offset is 45, so the cursor
		// is 180px wide with a 45px left margin.
		offset = (float) ((cursorWidth - SizeUtil.dip2px(60)) / 2.0);
		currIndex = 0;

		int[] tabresid = { R.id.auction_list_tab_0, R.id.auction_list_tab_1,
				R.id.auction_list_tab_2, R.id.auction_list_tab_3 };
		for (int i = 0; i < tabresid.length; i++) {
			TextView tv = (TextView) findViewById(tabresid[i]);
			// The tag holds the tab index that onClick reads back.
			tv.setTag(i);
			tv.setOnClickListener(this);
		}

		if (getIntent() != null) {
			// Read before the cursor is placed and the pager is set, so both start on the
			// requested tab.
			currIndex = getIntent().getIntExtra(CURRENT_INDEX_KEY, 0);
		}

		LinearLayout.LayoutParams cursorParams = (LinearLayout.LayoutParams) cursorView.getLayoutParams();
		cursorParams.width = (int) (cursorWidth - offset * 2);
		cursorParams.setMargins((int) offset, 0, 0, 0);
		cursorView.setLayoutParams(cursorParams);

		viewPager.setAdapter(new AuctionListPageAdapter(this));
		// Set before the page listener is attached, so no page-selected callback fires for it.
		viewPager.setCurrentItem(currIndex);
		viewPager.setOnPageChangeListener(new OrderPageChangeListener());
		// From and to are both currIndex here, so the animation has zero length and only places
		// the cursor and colours the labels.
		anmiToPage(currIndex);
	}

	@Override
	protected void updateView() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The menu key is consumed here; every other key goes to the superclass.
		boolean handled = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			showMenu(!isMenuShow);
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	private void showMenu(boolean show) {
		if (show) {
			menuRoot.setVisibility(View.VISIBLE);

			Animation anim = AnimationUtils.loadAnimation(this,
					R.anim.auction_list_menu_in);
			menuRoot.startAnimation(anim);

			isMenuShow = true;

		} else {
			Animation anim = AnimationUtils.loadAnimation(this,
					R.anim.auction_list_menu_out);
			menuRoot.startAnimation(anim);

			// Hiding the menu only when the out animation ends lets the slide-out stay visible.
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					menuRoot.setVisibility(View.GONE);
				}
			});

			isMenuShow = false;
		}
	}

	/**
	 * The picker opens on today's date, and the tag comes back in onSelected to choose which bound
	 * is set.
	 */
	private void chooseDate(String title, int tag) {
		Date date = new Date();

		PopupWindowDate popupDate = new PopupWindowDate(this, date);

		popupDate.setTag(tag);
		popupDate.setTitle(title);
		popupDate.setOnSelectedListener(new PopupWindowDate.OnSelectedListener() {

			@Override
			public void onSelected(int tag, Date date) {

				Calendar calendar = GregorianCalendar.getInstance();
				calendar.setTime(date);
				if (tag == 1) {
					// Stored as whole seconds since the epoch in an int. A start after the end
					// date resets the start to unlimited, as an end before the start does below.
					auctionFilter.minDate = (int) (calendar.getTimeInMillis() / 1000);
					// With maxDate at 1000 and a picked start of 2000, minDate returns to 0 and
					// the label reads unlimited; a zero maxDate never rejects a start.
					if (auctionFilter.maxDate != 0 && auctionFilter.minDate > auctionFilter.maxDate) {
						auctionFilter.minDate = 0;
						tv_minDate.setText("不限");
						ToastUtil.showToast("截至日期必须大于起始日期，请重新选择");
					} else {
						tv_minDate.setText(DateUtil.getBirthString(calendar
								.getTimeInMillis()));
					}

				} else if (tag == 2) {
					auctionFilter.maxDate = (int) (calendar.getTimeInMillis() / 1000);

					// A zero minDate can never exceed a picked end, so an end alone is always
					// accepted.
					if (auctionFilter.minDate > auctionFilter.maxDate) {
						auctionFilter.maxDate = 0;
						tv_maxDate.setText("不限");
						ToastUtil.showToast("截至日期必须大于起始日期，请重新选择");

					} else {

						tv_maxDate.setText(DateUtil.getBirthString(calendar
								.getTimeInMillis()));
					}
				}
			}
		});

		popupDate.showAtLocation(findViewById(R.id.main_frame), Gravity.CENTER,
				0, 0);

	}

	@Override
	public void onClick(View v) {
		// Only the pager page is changed here; the cursor then moves in onPageSelected.
		if (currIndex != (Integer) v.getTag()) {
			viewPager.setCurrentItem((Integer) v.getTag());
		}
	}

	public void anmiToPage(int position) {
		// The start is read from the old currIndex before it is overwritten; moving from tab 0 to
		// 2 with 270px slots animates from 0 to 540px.
		TranslateAnimation animation = new TranslateAnimation(cursorWidth
				* currIndex, cursorWidth * position, 0, 0);
		currIndex = position;
		// The layout margin never changes, so fillAfter is what keeps the cursor at the new tab.
		animation.setFillAfter(true);
		animation.setDuration(300);
		cursorView.startAnimation(animation);

		// Each child of the title row is cast to TextView; child i turns red when i is the current
		// tab and grey otherwise.
		for (int i = 0; i < titles.getChildCount(); i++) {
			TextView textview = (TextView) titles.getChildAt(i);
			if (i == currIndex) {
				textview.setTextColor(0xFFAF1C15);
			} else {
				textview.setTextColor(0xFF7D7D7D);
			}
		}
	}

	/**
	 * Only page selection is handled; scrolling and state changes are ignored.
	 */
	class OrderPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {

			// Skips the animation when the cursor already sits on the selected page.
			if (currIndex != position) {
				anmiToPage(position);
			}
		}
	}
}
