/*
 * Shows a four-tab pager of topic history pages with a sliding cursor under the selected title. It
 * starts on the tab named by the intent's CURRENT_INDEX_KEY extra. initView sizes the cursor to a
 * quarter of the screen and wires tab taps to the pager. The pager's onPageSelected then calls
 * anmiToPage, which slides the cursor and recolours the titles. anmiToPage reads currIndex as the
 * animation start before setting it to the new index.
 */
package com.talvedex.activity;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvibex.activity.BaseActivity;
import com.lanvibex.uiextention.FixedViewPager;
import com.lanvibex.util.SizeUtil;
import com.talvedex.R;
import com.talvedex.adapter.TopicHistoryPageAdapter;

public class TopicHistoryList extends BaseActivity implements View.OnClickListener {

    public static String CURRENT_INDEX_KEY="currentIndexKey";

    @Override
    protected void initView() {
        setContentView(R.layout.topic_history_list);
        setupTitle("专场日历");
        viewPager = (FixedViewPager)findViewById(R.id.viewpager_content);
        cursorView = findViewById(R.id.view_cursor);
        titles = (LinearLayout)findViewById(R.id.linearlayout_title);
        int[] tabresid = new int[] { R.id.topic_history_tab_0,
                R.id.topic_history_tab_1, R.id.topic_history_tab_2 , R.id.topic_history_tab_3};
        for (int i = 0; i < tabresid.length; i++) {
            TextView tv = (TextView) findViewById(tabresid[i]);
            tv.setTag(i);
            tv.setOnClickListener(this);
        }
        cursorWidth = (float) (SizeUtil.getScreenWidth() / 4.0);
        // Sizes the cursor to 60dp and centres it in a quarter of the screen. A 1080px screen with
        // 60dp at 180px gives cursorWidth 270, offset 45 and a cursor width of 180.
        offset = (cursorWidth - SizeUtil.dip2px(60))/2;
        currIndex = 0;
        if (getIntent() != null) {
			Intent intent = getIntent();
			// A missing extra defaults to the first tab.
			currIndex = intent.getIntExtra(CURRENT_INDEX_KEY, 0);
		}
        
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cursorView.getLayoutParams();
        params.width = (int) (cursorWidth-offset*2);
        params.setMargins((int)offset, 0, 0, 0);
        cursorView.setLayoutParams(params);
        viewPager.setAdapter(new TopicHistoryPageAdapter(this));
        viewPager.setCurrentItem(currIndex);
        viewPager.setOnPageChangeListener(new OrderPageChangeListener());
        // setCurrentItem ran before the listener was attached, so this call places the cursor.
        // Since currIndex already holds the start tab, it translates from and to the same point,
        // e.g. 540 to 540 for tab 2 at width 270. The cursor lands there without a visible slide,
        // and that title is highlighted.
        anmiToPage (currIndex);
    }

    @Override
    protected void updateView() {

    }

    // viewPage
    FixedViewPager viewPager;

    View cursorView;

    float cursorWidth;
    
    float offset;
    

    int currIndex;

    LinearLayout titles;

    @Override
    public void onClick(View v) {
        // The tag holds the tab index set in initView. The pager change then drives the animation
        // through onPageSelected.
        if (currIndex != (Integer) v.getTag()) {
            viewPager.setCurrentItem((Integer) v.getTag());
        }
    }

    public void anmiToPage(int index) {

        // Starts from the cursor's current tab offset, so currIndex must be read before it is
        // updated.
        Animation animation = new TranslateAnimation(cursorWidth * currIndex, cursorWidth * index, 0, 0);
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
            // Skips the animation when the selected page is already current.
            if (currIndex != arg0) {
                anmiToPage (arg0);
            }
        }
    }

}
