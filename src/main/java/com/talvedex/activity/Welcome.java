/*
 * Shows a five-page welcome pager with a row of indicator dots. Each page plays its entry
 * animations the first time it is selected, and page 0 plays after a 300 ms delay. The adapter
 * keeps each inflated page in mViews, and animation() reads from there. A button on the last page
 * records that the first launch is done and moves on to Login.
 */
package com.talvedex.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanvibex.activity.BaseActivity;
import com.lanvibex.uiextention.FixedViewPager;
import com.lanvibex.util.Config;
import com.lanvibex.util.UIHandlerUtil;
import com.talvedex.R;

import java.util.ArrayList;
import java.util.List;

public class Welcome extends BaseActivity {
    private FixedViewPager viewPager;
    private ImagePagerAdapter adapter;
    private List<ImageView> indicates;
    /**
     * Holds one flag per page, sized to the five pages the adapter reports. A set flag stops a
     * page from animating a second time.
     */
    private boolean[] played = new boolean[5];




	@Override
	protected void initView() {
		setContentView(R.layout.welcome);
        viewPager = (FixedViewPager) findViewById(R.id.welcome_pager);
		adapter = new ImagePagerAdapter();
        viewPager.setAdapter(adapter);
		
		LinearLayout indicateRoot = (LinearLayout)findViewById(R.id.welcome_page_indicate);
		indicates = new ArrayList<>();
		// Five dots, one per page, with the first one highlighted to match the starting page. Each
		// dot has a 10-pixel margin on every side.
		for(int i=0;i<5;i++){
			ImageView indicate = new ImageView(this);
			indicate.setImageResource(i == 0 ? R.drawable.page_indicate_hover : R.drawable.page_indicate_nor);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(10, 10, 10, 10);
			indicates.add(indicate);
			indicateRoot.addView(indicate, params);
		}


		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				for(int i=0;i<indicates.size();i++){
					ImageView indicate = indicates.get(i);
					indicate.setImageResource(i == position ? R.drawable.page_indicate_hover : R.drawable.page_indicate_nor);
				}
				// The dots are updated on every selection, but animation() replays nothing for a
				// page already marked in played.
				animation(position);
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});


		// Right after setAdapter, page 0 may not be inflated yet, and animation() skips a null
		// view. The 300 ms delay gives the pager time to create it.
		UIHandlerUtil.sendEmptyMessageDelayed(0, 300, new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				animation(0);
				return false;
			}
		});
	}
	
    public void animation(int page){
    	// This is null for any page the adapter has not yet instantiated.
    	View root = adapter.mViews[page];
    	if(root != null && !played[page]){
    		if(page == 0){
        		loadAnimation(root, R.id.welcome_index_0_text, R.anim.welcome_text);
            	loadAnimation(root, R.id.welcome_index_0_icon, R.anim.welcome_index_0_icon);
    		}
    		else if(page == 1){
    			loadAnimation(root, R.id.welcome_index_1_text, R.anim.welcome_text);
    			loadAnimation(root, R.id.welcome_index_1_icon, R.anim.welcome_alpha);
    			loadAnimation(root, R.id.welcome_index_1_left_p, R.anim.welcome_alpha);
    			loadAnimation(root, R.id.welcome_index_1_right_p, R.anim.welcome_alpha);
    			// Start offsets are in milliseconds. Here the left part appears 1.5 s after the
    			// text and the right part after 3 s, so they show up one after another.
    			loadAnimation(root, R.id.welcome_index_1_left, R.anim.welcome_alpha,1500);
    			loadAnimation(root, R.id.welcome_index_1_right, R.anim.welcome_alpha,3000);
    		}	
    		else if(page == 2){
    			loadAnimation(root, R.id.welcome_index_2_text, R.anim.welcome_text);
    			loadAnimation(root, R.id.welcome_index_2_phone, R.anim.welcome_index_2_phone);
    			loadAnimation(root, R.id.welcome_index_2_root, R.anim.welcome_index_2_root,1500);
    			loadAnimation(root, R.id.welcome_index_2_baowu, R.anim.welcome_index_2_baowu,1500);
    		}
    		else if(page == 3){
    			loadAnimation(root, R.id.welcome_index_3_phone, R.anim.welcome_index_3_phone);
    			loadAnimation(root, R.id.welcome_index_3_cloud, R.anim.welcome_alpha,2000);
    			loadAnimation(root, R.id.welcome_index_3_pai, R.anim.welcome_index_3_pai);
    			loadAnimation(root, R.id.welcome_index_3_left, R.anim.welcome_index_3_left);
    			loadAnimation(root, R.id.welcome_index_3_right, R.anim.welcome_index_3_right);
    		}
    		else if(page == 4){
    			loadAnimation(root, R.id.welcome_index_4_icon, R.anim.welcome_index_4_icon);
    			loadAnimation(root, R.id.welcome_index_4_btn, R.anim.welcome_alpha,1000);
    			loadAnimation(root, R.id.welcome_index_4_text, R.anim.welcome_text);
    		}
    		// Marked only once it ran, so a page not yet created plays when it is.
    		played[page] = true;
    	}
    }
    private Animation loadAnimation(View root,int viewId,int animId){
    	return loadAnimation(root, viewId, animId, 0);
    }
    /**
     * setFillAfter keeps each view at its animation's last frame. Every viewId must exist in that
     * page's layout, because findViewById's result is used without a null check.
     */
    private Animation loadAnimation(View root,int viewId,int animId,int startOffest){
    	Animation anim = AnimationUtils.loadAnimation(this, animId);
    	anim.setFillAfter(true);
    	anim.setStartOffset(startOffest);
    	root.findViewById(viewId).startAnimation(anim);
    	return anim;
    }
    
	@Override
	public void onButtonClick(View btn) {
		if(btn.getId() == R.id.welcome_index_4_btn){
			// Writing false under "firstLauncher" to Config marks the welcome pages as seen.
			// finish() keeps back from returning here from Login.
			Config.getInstance().setBoolean("firstLauncher", false);
			startActivity(new Intent(Welcome.this, Login.class));
			finish();
		}
	}


	private class ImagePagerAdapter extends PagerAdapter {
		View[] mViews = new View[5];
		int[] mLayoutIds = new int[] {
				R.layout.welcome_index_0, R.layout.welcome_index_1, R.layout.welcome_index_2, R.layout.welcome_index_3, R.layout.welcome_index_4
		};
		@Override
		public int getCount() {
			return 5;
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A page is inflated once and cached, so a page recreated after being scrolled away is
			// the same view, still holding its final animation frames.
			if(mViews[position] == null){
				mViews[position] = LayoutInflater.from(Welcome.this).inflate(mLayoutIds[position], null);
			}
            container.addView(mViews[position]);
            return mViews[position];
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view is only detached here. It stays in mViews for reuse and for animation().
			if(mViews[position] != null){
				container.removeView(mViews[position]);
			}
		}

	}
}
