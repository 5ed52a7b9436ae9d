/*
 * Full-screen pager over the image URLs passed as the string array extra "imgURLs", opening on the
 * page given by the "index" extra. Each page is a NetPhotoView that loads its URL through
 * HttpNetwork's image loader, and photoViews maps each live page position to its view so the
 * rotate buttons act on the page in front.
 */
package com.talvedex.activity;

import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanvibex.activity.BaseActivity;
import com.lanvibex.gallery.NetPhotoView;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.uiextention.FixedViewPager;
import com.lanvibex.util.ToastUtil;
import com.talvedex.R;

public class PictureViewer extends BaseActivity {
	private String[] imgURLs = new String[0];
	private int index = 0;

	private FixedViewPager viewPager;
	private PictureAdpater adapter;

	private SparseArray<NetPhotoView> photoViews = new SparseArray<>();

	@Override
	protected void initView() {
		setContentView(R.layout.picture_viewer);
		setupTitle("图片浏览");

		imgURLs = getIntent().getStringArrayExtra("imgURLs");
		// A null or empty array closes the screen at once, so the adapter never backs a
		// zero-length pager.
		if (imgURLs == null || imgURLs.length == 0) {
			ToastUtil.showToast("图片加载失败");
			finish();
			return;
		}
		index = getIntent().getIntExtra("index", 0);

		viewPager = (FixedViewPager) findViewById(R.id.picture_viewpager);
		adapter = new PictureAdpater();
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(index, true);
	}

	@Override
	public void onButtonClick(View btn) {
		// The current page may not be in photoViews yet, so a null view makes the button do
		// nothing.
		NetPhotoView photoView = photoViews.get(viewPager.getCurrentItem());
		if (photoView != null) {
			if (btn.getId() == R.id.picture_viewer_turn_left) {
				photoView.turnLeft();
			} else if (btn.getId() == R.id.picture_viewer_turn_right) {
				photoView.turnRight();
			}
		}
	}

	private class PictureAdpater extends PagerAdapter {

		@Override
		public int getCount() {
			return imgURLs.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager rebuild every page on a data change instead of keeping
			// the existing ones.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			NetPhotoView photoView = new NetPhotoView(PictureViewer.this);
			photoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			photoView.setAdjustViewBounds(true);
			photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			photoView.setDefaultImageResId(R.drawable.default_image);
			photoView.setImageUrl(imgURLs[position], HttpNetwork.imageLoader());
			photoViews.put(position, photoView);
			container.addView(photoView);
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
			// Dropping the entry keeps photoViews holding only pages still in the pager.
			photoViews.remove(position);
		}
	}
}
