/*
 * Base for activities that share a title bar, an optional animated drop-down menu and a static
 * registry of live instances. Each instance adds itself to the registry in onCreate before calling
 * the subclass's initView, and removes itself in onDestroy. The title helpers look up fixed view
 * ids, so they need a layout set by initView. setupDropMenu connects a list and a more button to
 * showMenu, which keeps mMenuShowing as the target state read by the button and the menu and back
 * keys.
 */
package com.lanvibex.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvibex.util.SizeUtil;
import com.talvedex.R;
import com.talvedex.adapter.DropMenuAdapter;

import java.util.ArrayList;
import java.util.Collection;

public abstract class AuctionRoom2BaseActivity extends Activity {

	/**
	 * Private to this class, so it holds only its own instances plus whatever addActivity was
	 * given, in insertion order; the last element is what topActivity returns.
	 */
	private static ArrayList<Activity> activities = new ArrayList<Activity>();
	private boolean mMenuShowing = false;
	private boolean mHasDropMenu = false;
	private ListView mMenuList;
	private DropMenuAdapter mMenuAdapter;

	// #############必须调用的实现下列方法#############
	protected abstract void initView();

	protected void updateView() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before initView, so topActivity already returns this instance while the
		// subclass builds its views.
		activities.add(this);
		this.initView();
	}

	@Override
	protected void onDestroy() {
		activities.remove(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateView();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * 设置标题
	 * 
	 * @param title
	 */
	public void setupTitle(String title) {
		setupTitle(title, null);
	}

	/**
	 * 设置title
	 * 
	 * @param title
	 * @param rightItem
	 */
	public void setupTitle(String title, View rightItem) {
		// Both lookups throw a NullPointerException if the current layout lacks these ids.
		TextView titleView = (TextView) findViewById(R.id.title_title);
		titleView.setText(title);
		Button backBtn = (Button) findViewById(R.id.title_back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackClick();
			}
		});
		setupRightView(rightItem);
	}

	public void setupRightView(View rightItem) {
		if (rightItem != null) {
			FrameLayout rightRoot = (FrameLayout) findViewById(R.id.title_right_rootView);
			rightRoot.addView(rightItem);
		}
	}

	public void setupRightBtn(String rightBtnTitle, View.OnClickListener listener) {
		Button btn = new Button(this);
		btn.setTextColor(Color.WHITE);
		// getDimension already yields pixels, so the size is set in raw px units to avoid scaling
		// it a second time.
		btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.text_size_24px));
		btn.setBackgroundColor(Color.TRANSPARENT);
		btn.setPadding(SizeUtil.dip2px(15), SizeUtil.dip2px(15), SizeUtil.dip2px(10), SizeUtil.dip2px(15));
		btn.setText(rightBtnTitle);
		btn.setOnClickListener(listener);
		FrameLayout rightRoot = (FrameLayout) findViewById(R.id.title_right_rootView);
		rightRoot.addView(btn);
	}

	public void setupDropMenu(ListView menuList, Collection<DropMenuAdapter.MenuData> menus) {
		mMenuAdapter = new DropMenuAdapter(this, menus);
		menuList.setAdapter(mMenuAdapter);

		ImageButton moreBtn = new ImageButton(this);
		moreBtn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		moreBtn.setImageResource(R.drawable.icon_more);
		moreBtn.setBackgroundColor(Color.TRANSPARENT);
		moreBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showMenu(!mMenuShowing);
			}
		});

		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Passes the adapter's item id, not the list position, narrowed to int.
				onMenuSelected((int) id);
				showMenu(false);
			}
		});
		setupRightView(moreBtn);
		// Must be assigned before showMenu, which dereferences it; the first hide plays the out
		// animation and leaves the list GONE when it ends.
		mMenuList = menuList;
		showMenu(false);
		mHasDropMenu = true;
	}

	private void showMenu(boolean show) {
		mMenuShowing = show;
		if (show) {
			// Cleared first: ending a running hide animation sets the list GONE.
			mMenuList.clearAnimation();
			mMenuList.setVisibility(View.VISIBLE);
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.auction_list_menu_in);
			mMenuList.startAnimation(anim);
		} else {
			// The end listener sets GONE only once the out animation finishes, so the list stays
			// visible while it animates away.
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.auction_list_menu_out);
			mMenuList.clearAnimation();
			mMenuList.startAnimation(anim);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mMenuList.setVisibility(View.GONE);
				}
			});
		}
	}

	protected void onMenuSelected(int tag) {
		return;
	}

	/**
	 * 添加menu键控制
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed even when no drop menu exists, so the default handling never
		// sees it.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (mHasDropMenu) {
				showMenu(!mMenuShowing);
			}
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While the menu is open, back only closes it; otherwise back falls through to the
			// default handling.
			if (mMenuShowing) {
				showMenu(false);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onBackClick() {
		finish();
	}

	/** 按钮点击 */
	public void onButtonClick(View btn) {
	}

	/** activity控制 */
	public static Activity topActivity() {
		return activities.size() > 0 ? activities.get(activities.size() - 1) : null;
	}

	public static void addActivity(Activity activty) {
		// There is no duplicate check: adding an instance that onCreate already registered leaves
		// it in the list twice, and remove drops only the first copy.
		activities.add(activty);
	}

	public static void removeActivity(Activity activty) {
		activities.remove(activty);
	}

	public static void finishAll() {
		for (Activity activty : activities) {
			if (activty != null)
				activty.finish();
		}
		activities.clear();
	}

	public static void finishAllExceptTop() {
		// Every entry but the last is finished; for [A, B, C], A and B are finished and the loop
		// below removes index 0 twice, leaving [C].
		for (int i = 0; i < activities.size(); i++) {
			Activity activty = activities.get(i);
			if (i < activities.size() - 1) {
				if (activty != null)
					activty.finish();
			}
		}
		// The finished ones leave the list; the top activity, still open, stays tracked.
		while (activities.size() > 1)
			activities.remove(0);
	}

}
