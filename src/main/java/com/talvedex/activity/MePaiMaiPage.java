/*
 * Shows the user's auction bids in four tabbed pages, each a pull-to-refresh list filled from the
 * server one page at a time. initView builds every page up front and keeps per-page state in maps
 * keyed by page index 0 to 3: next page number, end reached, first load done and last refresh
 * time. Every tab change, by title click or swipe, goes through anmiToPage, which moves the
 * cursor, updates currIndex and starts the page's first load. request reads currIndex to choose
 * the bid type but keeps that index, so its callback updates the page that asked even if the user
 * has moved on.
 */
package com.talvedex.activity;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.lanvibex.activity.BaseActivity;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpRequestPacket;
import com.lanvibex.http.HttpResponsePacket;
import com.lanvibex.uiextention.FixedViewPager;
import com.lanvibex.util.DateUtil;
import com.lanvibex.util.SizeUtil;
import com.lanvibex.util.StringUtil;
import com.lanvibex.util.ToastUtil;
import com.talvedex.Global;
import com.talvedex.R;
import com.talvedex.packet.HttpRequest;
import com.talvedex.packet.HttpStruct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MePaiMaiPage extends BaseActivity {

	/**
	 * The row of tab titles; child i is the title of pager page i and is recoloured by anmiToPage.
	 */
	LinearLayout titles;
	FixedViewPager viewPager;
	View cursorView;
	/**
	 * Left and right inset of the cursor inside one tab slot, so the cursor is centred under its
	 * title.
	 */
	float offset;
	float cursorWidth;
	/**
	 * Index of the selected tab; request and getCurType read it, so it must be set before a load
	 * starts.
	 */
	int currIndex;
	public static String CURRENT_INDEX_KEY = "currentIndexKey";

	ArrayList<View> views;
	ArrayList<ListView> listviews;
	ArrayList<LinearLayout> linearlayouts;

	/**
	 * Next page number to ask for, per page index; a head load resets it to
	 * Global.LOAD_PAGE_BEGIN.
	 */
	Map<Integer, Integer> LOAD_PAGE = new HashMap<Integer, Integer>();
	/**
	 * 1 once a page has received an empty result, which stops further scroll loads until a head
	 * load resets it to 0.
	 */
	Map<Integer, Integer> LOAD_OVER = new HashMap<Integer, Integer>();
	/**
	 * Time in milliseconds of the last accepted pull-to-refresh; it starts at 0, so the first pull
	 * always goes through.
	 */
	Map<Integer, Long> LOAD_TIME = new HashMap<Integer, Long>();
	/**
	 * 1 once the page's first load has been started, so revisiting a tab does not reload it.
	 */
	Map<Integer, Integer> LOAD_INIT = new HashMap<Integer, Integer>();

	/**
	 * Filled in page-index order, so adapters, refreshs, views, listviews and linearlayouts share
	 * indices.
	 */
	ArrayList<PaiMaiItemAdapter> adapters = new ArrayList<PaiMaiItemAdapter>();
	ArrayList<SwipeRefreshLayout> refreshs = new ArrayList<SwipeRefreshLayout>();

	@Override
	protected void initView() {

		setContentView(R.layout.me_paimai_list);
		setupTitle("我的竞拍");

		viewPager = (FixedViewPager) findViewById(R.id.viewpager_content);
		cursorView = findViewById(R.id.view_cursor);
		titles = (LinearLayout) findViewById(R.id.linearlayout_title);
		for (int i = 0; i < titles.getChildCount(); i++) {
			TextView textTitle = (TextView) titles.getChildAt(i);
			final int pageIndex = i;
			// The click moves the pager and then calls anmiToPage directly to move the cursor and
			// start loading.
			textTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(pageIndex);
					anmiToPage(pageIndex);
				}
			});
		}

		views = new ArrayList<View>();
		listviews = new ArrayList<ListView>();
		linearlayouts = new ArrayList<LinearLayout>();

		LayoutInflater inflater = getLayoutInflater();
		// Four pages, one per bid type in getCurType; a different number of titles in the layout
		// would break the shared indexing.
		for (int i = 0; i < 4; i++) {

			LOAD_PAGE.put(i, Global.LOAD_PAGE_BEGIN);
			LOAD_OVER.put(i, 0);
			LOAD_INIT.put(i, 0);
			LOAD_TIME.put(i, 0L);

			View view = inflater.inflate(R.layout.me_jingpai_item, null);
			final ListView listview = (ListView) view.findViewById(R.id.listview_jingpai);
			final LinearLayout linearlayout = (LinearLayout) view.findViewById(R.id.linearlayout_no_jingpai);

			final int pageIndex = i;
			final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view
					.findViewById(R.id.topic_swipe_refresh);
			swipeRefreshLayout.setColorSchemeResources(R.color.tint_bar, R.color.yellow, R.color.orange, R.color.green);
			swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// pull-to-refresh is ignored if the last one was less than 10 seconds ago
					long time = LOAD_TIME.get(pageIndex);
					if (System.currentTimeMillis() - time < 10 * 1000) {
						swipeRefreshLayout.setRefreshing(false);
					} else {
						time = System.currentTimeMillis();
						LOAD_TIME.put(pageIndex, time);
						// request loads for currIndex, the tab on screen, not for the pageIndex
						// captured by this listener.
						request(true);
					}
				}
			});
			refreshs.add(swipeRefreshLayout);

			views.add(view);
			listviews.add(listview);
			linearlayouts.add(linearlayout);

			PaiMaiItemAdapter paiMaiAdapter = new PaiMaiItemAdapter();
			adapters.add(paiMaiAdapter);
			listview.setAdapter(paiMaiAdapter);
			listview.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					PaiMaiItemAdapter adapter = adapters.get(pageIndex);
					int loadOver = LOAD_OVER.get(pageIndex);
					// Loads the next page once the last row is visible and the end has not been
					// reached. The non-empty check leaves the first page to initLoad.
					if (loadOver == 0 && adapter.getCount() > 0 && view.getLastVisiblePosition() >= adapter.getCount() - 1) {
						request(false);
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				}
			});
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					PaiMaiItemAdapter adapter = adapters.get(pageIndex);
					HttpStruct.Auction auction = (HttpStruct.Auction) adapter.getItem(position);
					// Items with a topic id fetch that topic first: type 1 opens the topic's
					// auction list, type 2 an auction room, and any other type or a failed fetch
					// opens nothing.
					if (auction.owner_tid > 0) {
						HttpNetwork.getInstance().request(new HttpRequest.GetTopic(auction.owner_tid),
								new HttpNetwork.NetResponseCallback() {
									@Override
									public void onResponse(HttpRequestPacket request, HttpResponsePacket response) {
										if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE) {
											HttpStruct.Topic topic = (HttpStruct.Topic) response.getData(request.getResponseType());

											if (topic.type == 1) {
												Intent intent = new Intent(MePaiMaiPage.this, TopicAuctions.class);
												intent.putExtra("topic", topic);
												startActivity(intent);
											} else if (topic.type == 2) {
												Intent intent = new Intent(MePaiMaiPage.this, AuctionRoom.class);
												intent.putExtra("topic", topic);
												startActivity(intent);
											}

										}
									}
								});
					} else {
						// Items without a topic id open the single auction's detail by its id.
						Intent intent = new Intent(MePaiMaiPage.this, AuctionDetailActivity.class);
						intent.putExtra("auction_id", auction.id);
						startActivity(intent);
					}
				}
			});
		}

		// One tab slot is a quarter of the screen. With a 1080 px screen and 40 dp equal to 120
		// px, cursorWidth is 270 and offset is (270 - 120) / 2 = 75.
		cursorWidth = (float) (SizeUtil.getScreenWidth() / 4.0);
		offset = (float) ((cursorWidth - SizeUtil.dip2px(40)) / 2);
		currIndex = 0;
		if (getIntent() != null) {
			currIndex = getIntent().getIntExtra(CURRENT_INDEX_KEY, 0);
		}

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cursorView.getLayoutParams();
		// The cursor is the slot width minus both insets, 120 px in that example, and starts 75 px
		// from the left.
		params.width = (int) (cursorWidth - offset * 2);
		params.setMargins((int) offset, 0, 0, 0);
		cursorView.setLayoutParams(params);

		viewPager.setAdapter(new OrderPagerAdapter(views));
		viewPager.setCurrentItem(currIndex);
		// The listener is set only after the first setCurrentItem, so the start page's cursor and
		// load come from the explicit anmiToPage call below.
		viewPager.setOnPageChangeListener(new OrderPageChangeListener());

		anmiToPage(currIndex);
	}

	@Override
	protected void updateView() {

	}

	/**
	 * Maps currIndex 0 to 3 onto a bid type; any other index falls back to the all-bids type.
	 */
	int getCurType() {
		int jpType = HttpRequest.GetMyJingPai.JP_TYPE_ALL;
		if (currIndex == 0) {
			jpType = HttpRequest.GetMyJingPai.JP_TYPE_ALL;
		} else if (currIndex == 1) {
			jpType = HttpRequest.GetMyJingPai.JP_TYPE_ING;
		} else if (currIndex == 2) {
			jpType = HttpRequest.GetMyJingPai.JP_TYPE_GET;
		} else if (currIndex == 3) {
			jpType = HttpRequest.GetMyJingPai.JP_TYPE_LOSE;
		}
		return jpType;
	}

	/**
	 * A head load asks for page 0 and replaces the list; otherwise it asks for the page's stored
	 * number and appends. Either way a success moves the stored number one past what it was after
	 * any reset.
	 */
	void request(final boolean head) {
		// The index is fixed here so a later tab change cannot redirect this response to another
		// page.
		final int index = currIndex;
		int page = LOAD_PAGE.get(index);
		HttpRequest.GetMyJingPai getMyJingPai = new HttpRequest.GetMyJingPai(head ? 0 : page, getCurType());
		HttpNetwork.getInstance().request(getMyJingPai, new HttpNetwork.NetResponseCallback() {
			@Override
			public void onResponse(final HttpRequestPacket request, final HttpResponsePacket response) {
				if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE) {
					@SuppressWarnings("unchecked")
					ArrayList<HttpStruct.Auction> auctions = (ArrayList<HttpStruct.Auction>) response
							.getData(request.getResponseType());
					if (head) {
						// A head load restarts paging, so after the increment below the next
						// scroll load asks for one past LOAD_PAGE_BEGIN.
						LOAD_PAGE.put(index, Global.LOAD_PAGE_BEGIN);
						LOAD_OVER.put(index, 0);
					}
					int page = LOAD_PAGE.get(index);
					LOAD_PAGE.put(index, ++page);

					handleData(auctions, index, head);
					// An empty or missing result marks the end, so scrolling to the bottom stops
					// asking for more pages.
					if (auctions == null || auctions.size() == 0) {
						LOAD_OVER.put(index, 1);
						ToastUtil.showToast("已全部加载");
					}

					PaiMaiItemAdapter adapter = adapters.get(index);
					// Shows the placeholder instead of the list whenever the page has no rows,
					// including after a head load that came back empty.
					if (adapter.getCount() == 0) {
						LinearLayout noJingPai = linearlayouts.get(index);
						noJingPai.setVisibility(View.VISIBLE);

						ListView listJingPai = listviews.get(index);
						listJingPai.setVisibility(View.GONE);
					} else {
						LinearLayout noJingPai = linearlayouts.get(index);
						noJingPai.setVisibility(View.GONE);

						ListView listJingPai = listviews.get(index);
						listJingPai.setVisibility(View.VISIBLE);
					}

				} else {
					ToastUtil.showToast(response.message);
				}
				// The spinner is stopped on success and on a server failure code, and the error
				// callback stops it as well.
				SwipeRefreshLayout swipe = refreshs.get(index);
				swipe.setRefreshing(false);
			}
		}, new HttpNetwork.NetErrorCallback() {
			@Override
			public void onError(HttpRequestPacket request, String errorMsg) {
				SwipeRefreshLayout swipe = refreshs.get(index);
				swipe.setRefreshing(false);
				ToastUtil.showToast(errorMsg);
			}
		});
	}

	/**
	 * A null result becomes an empty list so that a head load still clears the old rows, since
	 * setList ignores null.
	 */
	void handleData(ArrayList<HttpStruct.Auction> auctions, int index, boolean head) {
		if (auctions == null) {
			auctions = new ArrayList<HttpStruct.Auction>();
		}
		PaiMaiItemAdapter adapter = adapters.get(index);
		if (head) {
			adapter.setList(auctions);
		} else {
			adapter.addList(auctions);
		}
	}

	class OrderPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {
			// The check keeps a page that is already current from animating and loading a second
			// time.
			if (currIndex != arg0) {
				anmiToPage(arg0);
			}
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	}

	/**
	 * Slides the cursor from the old tab slot to the new one, highlights the new title and starts
	 * the page's first load if needed.
	 */
	public void anmiToPage(int index) {
		// The start offset uses the old currIndex, so the animation must be built before currIndex
		// changes. Going from tab 1 to 3 with 270 px slots moves the cursor from 270 to 810.
		Animation animation = new TranslateAnimation(cursorWidth * currIndex, cursorWidth * index, 0, 0);
		currIndex = index;
		// Keeps the cursor at the end position, since the animation does not change its layout.
		animation.setFillAfter(true);
		animation.setDuration(300);
		cursorView.startAnimation(animation);

		for (int i = 0; i < titles.getChildCount(); i++) {
			TextView textview = (TextView) titles.getChildAt(i);
			if (i == currIndex) {
				textview.setTextColor(0xFFAF1C15);
			} else {
				textview.setTextColor(0xFF7D7D7D);
			}
		}
		// Runs last because request reads the currIndex just set.
		initLoad(index);
	}
	
	/**
	 * Starts a head load and shows the spinner, only the first time a page is shown.
	 */
	void initLoad(final int index) {
		int load = LOAD_INIT.get(index);
		if (load == 0) {
			// The flag is set before the request, so a failed first load is not retried on return;
			// a pull-to-refresh has to reload it.
			LOAD_INIT.put(index, 1);
			request(true);
			final SwipeRefreshLayout swipe = refreshs.get(index);
			swipe.setRefreshing(true);
		}
	}

	/**
	 * Serves the four prebuilt page views, adding and removing the same instances rather than
	 * inflating new ones.
	 */
	class OrderPagerAdapter extends PagerAdapter {
		private ArrayList<View> views;

		public OrderPagerAdapter(ArrayList<View> views) {
			this.views = views;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(views.get(position), 0);
			return views.get(position);
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Page objects are the views themselves, so identity is enough.
			return view == object;
		}
	}

	class PaiMaiItemAdapter extends BaseAdapter {

		ArrayList<HttpStruct.Auction> list = new ArrayList<HttpStruct.Auction>();

		/**
		 * Copies the rows into the adapter's own list; a null list leaves the current rows in
		 * place.
		 */
		public void setList(ArrayList<HttpStruct.Auction> list) {
			if (list != null) {
				this.list.clear();
				this.list.addAll(list);
				notifyDataSetChanged();
			}
		}

		public void addList(ArrayList<HttpStruct.Auction> list) {
			if (list != null) {
				this.list.addAll(list);
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_paimai, null);
				viewHolder = new ViewHolder();

				viewHolder.textTime = (TextView) convertView.findViewById(R.id.text_time);
				viewHolder.imageHead = (NetworkImageView) convertView.findViewById(R.id.image_head);
				viewHolder.paimaiIng = (TextView) convertView.findViewById(R.id.view_paimai_ing);
				viewHolder.paimaiGet = convertView.findViewById(R.id.view_paimai_get);
				viewHolder.paimaiLose = convertView.findViewById(R.id.view_paimai_lose);
				viewHolder.textTitle = (TextView) convertView.findViewById(R.id.text_title);
				viewHolder.textPrice = (TextView) convertView.findViewById(R.id.text_price);
				viewHolder.textInfo = (TextView) convertView.findViewById(R.id.text_info);
				viewHolder.timeBg = convertView.findViewById(R.id.time_bg);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			HttpStruct.Auction auction = (HttpStruct.Auction) getItem(position);
			if (auction != null) {
				// Types 1 and 2 show a red time band with a status label: 1 the start time, 2 the
				// end time. Every other type shows the end time on a grey band.
				int type = auction.getAuctionType();
				if (type == 1) {
					viewHolder.textTime.setText(DateUtil.formatDate(auction.starttime, DateUtil.READY_TIME));
					viewHolder.paimaiIng.setText("等待开拍");
					viewHolder.paimaiIng.setVisibility(View.VISIBLE);
					viewHolder.paimaiGet.setVisibility(View.GONE);
					viewHolder.paimaiLose.setVisibility(View.GONE);
					viewHolder.timeBg.setBackgroundColor(0xFFCA231C);
				} else if (type == 2) {
					viewHolder.textTime.setText(DateUtil.formatDate(auction.endtime, DateUtil.BID_TIME));
					viewHolder.paimaiIng.setText("竞拍中");
					viewHolder.paimaiIng.setVisibility(View.VISIBLE);
					viewHolder.paimaiGet.setVisibility(View.GONE);
					viewHolder.paimaiLose.setVisibility(View.GONE);
					viewHolder.timeBg.setBackgroundColor(0xFFCA231C);
				} else {

					viewHolder.textTime.setText(DateUtil.formatDate(auction.endtime, DateUtil.BID_TIME));
					viewHolder.paimaiIng.setVisibility(View.GONE);
					// Type 3 shows the won mark, type 4 the lost mark and type 0 neither.
					if (type == 3) {
						viewHolder.paimaiGet.setVisibility(View.VISIBLE);
						viewHolder.paimaiLose.setVisibility(View.GONE);
					} else if (type == 4) {
						viewHolder.paimaiGet.setVisibility(View.GONE);
						viewHolder.paimaiLose.setVisibility(View.VISIBLE);
					} else if (type == 0) {
						viewHolder.paimaiGet.setVisibility(View.GONE);
						viewHolder.paimaiLose.setVisibility(View.GONE);
					}
					viewHolder.timeBg.setBackgroundColor(0xFFB8B8B8);
				}

				viewHolder.imageHead.setDefaultImageResId(R.drawable.default_image);
				viewHolder.imageHead.setImageUrl(StringUtil.imgUrl(auction.goods_pic), HttpNetwork.imageLoader());
				viewHolder.textTitle.setText(auction.goodsname);
				viewHolder.textPrice.setText("\u00a5" + auction.nowprice);
				viewHolder.textInfo.setText("保证金: \u00a5" + auction.bailprice);
			}

			return convertView;
		}

	}

	/**
	 * Caches a row's child views so getView can rebind a recycled row without calling findViewById
	 * again.
	 */
	class ViewHolder {
		NetworkImageView imageHead;
		TextView textTitle;
		TextView textPrice;
		TextView textInfo;
		TextView textTime;
		TextView paimaiIng;
		View paimaiGet;
		View paimaiLose;
		View timeBg;
	}
}
