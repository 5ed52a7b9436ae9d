/*
 * Hosts a three-tab pager of topic pages, with a sliding cursor under the selected tab title and a
 * search button. onActivityCreated runs initView once the fragment's view exists, which sizes the
 * cursor and wires the tabs and pager. Tab taps only move the pager; the pager's onPageSelected
 * then calls anmiToPage, which slides the cursor and recolours the titles. currIndex is the shared
 * state: anmiToPage reads it as the animation's start before overwriting it, and onResume uses it
 * to reload the visible page.
 */
package com.talvedex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvibex.activity.BaseFragment;
import com.lanvibex.uiextention.FixedViewPager;
import com.lanvibex.util.MadeUtil;
import com.lanvibex.util.SizeUtil;
import com.talvedex.R;
import com.talvedex.adapter.AllTopicFragmentPageAdapter;

public class TopicFragment extends BaseFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.topic_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Must run after onCreateView, since initView looks up every view through getView().
		initView();
	    relate_state = (LinearLayout) getView().findViewById(R.id.line_state);
	    MadeUtil.setTranslucentStatus(getActivity());
	    MadeUtil.solveScreenStateAdpater(relate_state,getActivity());
	}

	FixedViewPager viewPager;// ViewPager
	View cursorView;//指针
	float cursorWidth;//指针宽度       
	float offset;//偏移量
	int currIndex;//当前索引
	LinearLayout titles;
	private ImageView iv_search;
	private LinearLayout relate_state;
	private void initView() {
		iv_search = (ImageView) getView().findViewById(R.id.tv_search);
		viewPager = (FixedViewPager) getView().findViewById(
				R.id.viewpager_content);
		cursorView = getView().findViewById(R.id.view_cursor);
		titles = (LinearLayout) getView().findViewById(R.id.linearlayout_title);
		int[] tabresid = { R.id.topic_fragment_tab_0,
				R.id.topic_fragment_tab_1, R.id.topic_fragment_tab_2 };
		for (int i = 0; i < tabresid.length; i++) {//注册操作按钮
			TextView tv = (TextView) getView().findViewById(tabresid[i]);
			// The tag is the tab's page index, and onClick reads it back to pick the pager item.
			tv.setTag(i);//将索引作为标签
			tv.setOnClickListener(this);//注册监听
		}
		cursorWidth = (float) (SizeUtil.getScreenWidth() / 3.0);
		// Sizes the cursor to 60dp and centres it in one third of the screen. With a 1080px screen
		// and 60dp at 180px, cursorWidth is 360, offset is 90, width is 360 - 180 = 180 and the
		// left margin is 90.
		offset = (cursorWidth - SizeUtil.dip2px(60))/2;
		currIndex = 0;

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cursorView.getLayoutParams();//进得指针的参数
		params.width = (int) (cursorWidth-offset*2);
		params.setMargins((int)offset, 0, 0, 0);//改变左边的间距使指针处于焦点操作按钮的下方
		cursorView.setLayoutParams(params);//覆盖指针原有参数
		viewPager.setAdapter(new AllTopicFragmentPageAdapter(getActivity()));
		viewPager.setCurrentItem(currIndex);
		viewPager.setOnPageChangeListener(new OrderPageChangeListener());
		// With currIndex 0 this animates from 0 to 0, so it only colours the titles for the first
		// tab.
		anmiToPage(currIndex);
		iv_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), SearchMyActivity.class));
			}
		});
	}
	
	@Override
    public void onResume() {
        super.onResume();
        AllTopicFragmentPageAdapter adapter = (AllTopicFragmentPageAdapter)viewPager.getAdapter();
        // viewPager is assigned in initView, which runs from onActivityCreated before onResume.
        adapter.reloadPage(currIndex);
	}

	@Override
	public void onClick(View v) {
		if (currIndex != (Integer) v.getTag()) {
			// Changing the pager item triggers onPageSelected, which runs the cursor animation;
			// tapping the current tab does nothing.
			viewPager.setCurrentItem((Integer) v.getTag());
		}

	}

	public void anmiToPage(int index) {

		// Slides from the old tab's offset to the new one, reading currIndex before it is
		// overwritten. Going from tab 0 to tab 2 with cursorWidth 360 translates from 0 to 720
		// pixels.
		Animation animation = new TranslateAnimation(cursorWidth * currIndex,
				cursorWidth * index, 0, 0);
		currIndex = index;
		animation.setFillAfter(true);// True:图片停在动画结束位置
		animation.setDuration(300);
		cursorView.startAnimation(animation);
		for (int i = 0; i < titles.getChildCount(); i++) {
			TextView textview = (TextView) titles.getChildAt(i);
			if (i == currIndex) {
				textview.setTextColor(0xffAF1C15);
			} else {
				textview.setTextColor(0xff7D7D7D);
			}
		}
	}

	class OrderPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {
			// Skips the animation when the page already matches currIndex.
			if (currIndex != arg0) {
				anmiToPage(arg0);
			}
		}
	}

	static final String[] PROJECTION = { "_id",
			"display_name" };
}
