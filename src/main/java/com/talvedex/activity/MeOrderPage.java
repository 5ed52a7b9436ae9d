/*
 * Shows the user's auction orders in four swipeable tabs, each holding a pull-to-refresh list
 * filtered by one order state. Tab title clicks and pager swipes both go through anmiToPage, which
 * slides the cursor bar, recolors the titles, sets currIndex and lets initLoad fetch a tab's first
 * page. request fetches one page for the tab named by currIndex, and its callbacks update per-tab
 * maps keyed by tab index 0–3 that hold the page counter, end flag, last pull time and init flag.
 * An order-change broadcast clears every init flag so tabs reload when next shown, and confirming
 * receipt on a row sends that broadcast.
 */
package com.talvedex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.lanvibex.activity.BaseActivity;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpNetwork.NetErrorCallback;
import com.lanvibex.http.HttpNetwork.NetResponseCallback;
import com.lanvibex.http.HttpRequestPacket;
import com.lanvibex.http.HttpResponsePacket;
import com.lanvibex.uiextention.FixedViewPager;
import com.lanvibex.util.DateUtil;
import com.lanvibex.util.SizeUtil;
import com.lanvibex.util.StringUtil;
import com.lanvibex.util.ToastUtil;
import com.talvedex.Global;
import com.talvedex.R;
import com.talvedex.packet.HttpRequest.GetOrderList;
import com.talvedex.packet.HttpRequest.OrderOption;
import com.talvedex.packet.HttpStruct;
import com.talvedex.packet.HttpStruct.OrderInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * anmiToPage, request and the list callbacks all read the lists and maps that initView fills, so
 * none of them may run before initView.
 */
public class MeOrderPage extends BaseActivity {
	/**
	 * Intent extra that picks the starting tab; initView reads it and uses 0 when it is absent.
	 */
	public static String CURRENT_INDEX_KEY = "currentIndexKey";
	FixedViewPager viewPager;
	BroadcastReceiver receiver;
	/**
	 * views, listviews and linearlayouts, like adapters and refreshs below, are parallel lists
	 * where entry i belongs to tab i.
	 */
	ArrayList<View> views;
	ArrayList<ListView> listviews;
	ArrayList<LinearLayout> linearlayouts;

	Map<Integer, Integer> LOAD_PAGE = new HashMap<Integer, Integer>();// 加载到第几页
	Map<Integer, Integer> LOAD_OVER = new HashMap<Integer, Integer>();// 是否加载完毕
	Map<Integer, Long> LOAD_TIME = new HashMap<Integer, Long>();// 加载时间控制，防止多次下拉
	Map<Integer, Integer> LOAD_INIT = new HashMap<Integer, Integer>();// 是否初始化加载

	/**
	 * Index of the tab on screen; getCurState and request read this field rather than taking an
	 * index argument.
	 */
	int currIndex;
	View cursorView;
	LinearLayout titles;
	/**
	 * cursorWidth is one tab slot, a quarter of the screen; offset centers a 60dp bar inside it.
	 * For example, a 1080px screen at density 3 gives cursorWidth 270, 60dp = 180px and offset 45.
	 */
	float cursorWidth, offset;
	ArrayList<OrderItemAdapter> adapters = new ArrayList<OrderItemAdapter>();
	ArrayList<SwipeRefreshLayout> refreshs = new ArrayList<SwipeRefreshLayout>();

	@Override
	protected void initView() {
		setContentView(R.layout.me_order_page);
		setupTitle("我的订单");
		viewPager = (FixedViewPager) findViewById(R.id.viewpager_content);
		cursorView = findViewById(R.id.view_cursor);
		titles = (LinearLayout) findViewById(R.id.linearlayout_title);
		for (int i = 0; i < titles.getChildCount(); ++i) {
			final int pageIndex = i;
			TextView textTitle = (TextView) titles.getChildAt(i);
			textTitle.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Skips a click on the tab already shown.
					if (currIndex != pageIndex) {
						viewPager.setCurrentItem(pageIndex);
						anmiToPage(pageIndex);
					}
				}
			});
		}
		views = new ArrayList<View>();
		listviews = new ArrayList<ListView>();
		linearlayouts = new ArrayList<LinearLayout>();
		LayoutInflater inflater = getLayoutInflater();
		// Builds four pages to match the four states in getCurState. Every map gets a key for each
		// index here, because later get() calls unbox to int or long and would throw on a missing
		// key.
		for (int i = 0; i < 4; ++i) {
			final int pageIndex = i;
			LOAD_PAGE.put(pageIndex, Global.LOAD_PAGE_BEGIN);
			LOAD_OVER.put(pageIndex, 0);
			LOAD_INIT.put(pageIndex, 0);
			LOAD_TIME.put(pageIndex, 0L);
			View view = inflater.inflate(R.layout.me_order_item, null);
			final ListView listview = (ListView) view
					.findViewById(R.id.listview_order);
			LinearLayout linearlayout = (LinearLayout) view
					.findViewById(R.id.linearlayout_no_order);
			final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view
					.findViewById(R.id.topic_swipe_refresh);
			swipeRefreshLayout.setColorSchemeResources(R.color.tint_bar,
					R.color.yellow, R.color.orange, R.color.green);
			swipeRefreshLayout
					.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
						@Override
						public void onRefresh() {
							// Throttles pulls per tab. If the last accepted pull was at t=0, a
							// pull at t=4000ms gives 4000 < 10000 and only stops the spinner,
							// while one at t=12000 is accepted. LOAD_TIME starts at 0, so the
							// first pull always passes, and loads started by initLoad do not
							// update it.
							long time = LOAD_TIME.get(pageIndex);
							if ((System.currentTimeMillis() - time) < 10000L) {
								swipeRefreshLayout.setRefreshing(false);
							} else {
								time = System.currentTimeMillis();
								LOAD_TIME.put(pageIndex, time);
								// request reads currIndex, not pageIndex. This works because pull and
								// scroll only reach the page on screen.
								request(true);
							}
						}
					});
			refreshs.add(swipeRefreshLayout);
			views.add(view);
			listviews.add(listview);
			linearlayouts.add(linearlayout);
			OrderItemAdapter orderAdapter = new OrderItemAdapter();
			adapters.add(orderAdapter);
			listview.setAdapter(orderAdapter);
			listview.setOnScrollListener(new OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView listView,
						int scrollState) {
					// Asks for the next page once the last row is visible. The tab must not be
					// marked finished and must already hold rows, so this never fires before the
					// first load has filled the list.
					OrderItemAdapter adapter = adapters.get(pageIndex);
					int loadOver = LOAD_OVER.get(pageIndex);
					if (loadOver == 0 && adapter.getCount() > 0) {
						if (listView.getLastVisiblePosition() >= adapter
								.getCount() - 1) {
							request(false);
						}
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}
			});
			listview.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Opens the order detail for the tapped row, passing its id and the auction
					// order type.
					OrderItemAdapter adapter = adapters.get(pageIndex);
					HttpStruct.OrderInfo orderInfo = (HttpStruct.OrderInfo) adapter
							.getItem(position);
					Intent intent = new Intent(MeOrderPage.this,
							OrderDetailActivity.class);
					intent.putExtra("order_id", orderInfo.id);
					intent.putExtra("order_type", OrderDetailActivity.ORDER_TYPE_AUCTION);
					overridePendingTransition(android.R.anim.fade_in,
							android.R.anim.fade_out);
					startActivity(intent);
				}
			});
		}

		cursorWidth = (float) (SizeUtil.getScreenWidth() / 4.0);
		offset = (float) ((cursorWidth - SizeUtil.dip2px(60.0f)) / 2.0);
		currIndex = 0;
		if (getIntent() != null) {
			currIndex = getIntent().getIntExtra(CURRENT_INDEX_KEY, 0);
		}
		// The cast requires the cursor's parent to be a LinearLayout. The width cursorWidth - 2 *
		// offset leaves exactly the 60dp bar, and the left margin offset places it in slot 0.
		// Later moves are done by animation only.
		LayoutParams params = (LayoutParams) cursorView.getLayoutParams();
		params.width = (int) (cursorWidth - offset * 2.0f);
		params.setMargins((int) offset, 0, 0, 0);
		cursorView.setLayoutParams(params);
		// The page listener is attached after setCurrentItem, so the starting selection does not
		// reach onPageSelected; the first load comes from updateView calling anmiToPage.
		viewPager.setAdapter(new OrderPagerAdapter(views));
		viewPager.setCurrentItem(currIndex);
		viewPager.setOnPageChangeListener(new OrderPageChangeListener());

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// An order change marks every tab for reload. Each reloads the next time
				// anmiToPage runs for it.
				for (Integer index : LOAD_INIT.keySet())
					LOAD_INIT.put(index, 0);
			}
		};
		// Registered here and unregistered in onDestroy.
		registerReceiver(receiver, new IntentFilter(
				Global.RECIVER_ORDER_CHANGE));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nulling the field makes sure the receiver is unregistered only once.
		if (receiver != null) {
			this.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	@Override
	protected void updateView() {
		// Here the cursor animation starts and ends at the same slot. Its real effect is initLoad,
		// which reloads the shown tab when its init flag is 0, for example after an order-change
		// broadcast.
		anmiToPage(currIndex);
	}

	/**
	 * Maps the tab index to the state filter sent to the server; any index outside 0–3 falls back
	 * to the all-orders state.
	 */
	int getCurState() {
		if (currIndex == 0) {
			return GetOrderList.JP_STATE_ALL;
		} else if (currIndex == 1) {
			return GetOrderList.JP_STATE_NO_PAY;
		} else if (currIndex == 2) {
			return GetOrderList.JP_STATE_NO_SEND;
		} else if (currIndex == 3) {
			return GetOrderList.JP_STATE_NO_RECEIVE;
		}
		return GetOrderList.JP_STATE_ALL;
	}

	/**
	 * head true restarts the tab by sending 0 instead of the stored page, and false sends the
	 * stored page. index is captured at call time, so the callbacks update the tab that made the
	 * request even if the user switches tabs before the reply arrives.
	 */
	void request(final boolean head) {
		final int index = currIndex;
		int page = LOAD_PAGE.get(index);
		GetOrderList orderlist = new GetOrderList(1, getCurState(), head ? 0
				: page);
		HttpNetwork.getInstance().request(orderlist,
				new NetResponseCallback() {
					@Override
					public void onResponse(HttpRequestPacket request,
							HttpResponsePacket response) {
						if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE) {
							ArrayList<OrderInfo> orders = (ArrayList<OrderInfo>) response
									.getData(request.getResponseType());
							// A head reload resets the counter and the end flag before the
							// increment. After it, LOAD_PAGE holds LOAD_PAGE_BEGIN + 1, the next
							// scroll load sends that value, and each later success adds one, even
							// when the page comes back empty.
							if (head) {
								LOAD_PAGE.put(index, Global.LOAD_PAGE_BEGIN);
								LOAD_OVER.put(index, 0);
							}
							int page = LOAD_PAGE.get(index);
							page++;
							LOAD_PAGE.put(index, page);
							handleData(orders, index, head);
							// An empty or null page marks the tab finished, which stops the scroll
							// listener from loading more. A head reload that returns nothing also
							// sets this flag.
							if (orders == null || orders.size() == 0) {
								LOAD_OVER.put(index, 1);
								ToastUtil.showToast("已全部加载");
							}
							OrderItemAdapter adapter = adapters.get(index);
							// Swaps between the empty-state layout and the list, based on the
							// adapter's row count after merging.
							if (adapter.getCount() == 0) {
								LinearLayout noOrder = linearlayouts.get(index);
								noOrder.setVisibility(View.VISIBLE);
								ListView listOrder = listviews.get(index);
								listOrder.setVisibility(View.GONE);
							} else {
								LinearLayout noOrder = linearlayouts.get(index);
								noOrder.setVisibility(View.GONE);
								ListView listOrder = listviews.get(index);
								listOrder.setVisibility(View.VISIBLE);
							}
						} else {
							ToastUtil.showToast(response.message);
						}
						// The spinner is stopped on the success path, the server-error path and,
						// below, the network-error path.
						SwipeRefreshLayout swipe = refreshs.get(index);
						swipe.setRefreshing(false);
					}
				}, new NetErrorCallback() {
					@Override
					public void onError(HttpRequestPacket req,
							String errorMsg) {
						SwipeRefreshLayout swipe = refreshs.get(index);
						swipe.setRefreshing(false);
						ToastUtil.showToast(errorMsg);
					}
				});
	}

	/**
	 * handleData turns null into an empty list because setList ignores null; this way a head
	 * reload with no orders still clears the old rows.
	 */
	void handleData(ArrayList<OrderInfo> orders, int index, boolean head) {
		if (orders == null) {
			orders = new ArrayList<HttpStruct.OrderInfo>();
		}
		OrderItemAdapter adapter = adapters.get(index);
		if (head) {
			adapter.setList(orders);
		} else {
			adapter.addList(orders);
		}
	}

	/**
	 * The animation is built before currIndex changes because its start x uses the old slot. Going
	 * from tab 1 to tab 3 with cursorWidth 270 moves the bar from 270 to 810. setFillAfter keeps
	 * the bar there, since its layout margin never changes.
	 */
	void anmiToPage(int index) {
		Animation animation = new TranslateAnimation(cursorWidth * currIndex,
				cursorWidth * index, 0, 0);
		currIndex = index;
		animation.setFillAfter(true);
		animation.setDuration(300);
		cursorView.startAnimation(animation);
		for (int i = 0; i < titles.getChildCount(); ++i) {
			TextView textview = (TextView) titles.getChildAt(i);
			// selected title is highlighted, the others use the normal text color
			if (i == currIndex) {
				textview.setTextColor(0xffaf1c15);
			} else {
				textview.setTextColor(0xff7d7d7d);
			}
		}
		// anmiToPage has already set currIndex to index, so the request inside initLoad fetches
		// this tab.
		initLoad(index);
	}

	/**
	 * The flag is set to 1 before the request, so revisiting the tab does not fetch again, even if
	 * that request fails. Only a pull or an order-change broadcast reloads it. The spinner is
	 * turned on by hand because a load started from code does not show it.
	 */
	void initLoad(int index) {
		int load = LOAD_INIT.get(index);
		if (load == 0) {
			LOAD_INIT.put(index, 1);
			request(true);
			SwipeRefreshLayout swipe = refreshs.get(index);
			swipe.setRefreshing(true);
		}
	}

	/**
	 * Only onPageSelected acts; a swipe to another tab runs the same anmiToPage path as a title
	 * click.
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
			if (currIndex != position) {
				anmiToPage(position);
			}
		}
	}

	/**
	 * Serves the four prebuilt page views. instantiateItem returns the view itself as the page
	 * key, so isViewFromObject can compare by identity.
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
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}

	/**
	 * Keeps its own list; setList and addList copy the rows they are given instead of keeping the
	 * caller's list. Item ids are plain positions.
	 */
	class OrderItemAdapter extends BaseAdapter {
		ArrayList<OrderInfo> list = new ArrayList<HttpStruct.OrderInfo>();

		/**
		 * A null argument leaves the rows unchanged, and an empty list clears them.
		 */
		public void setList(ArrayList<OrderInfo> list) {
			if (list != null) {
				this.list.clear();
				this.list.addAll(list);
				notifyDataSetChanged();
			}
		}

		public void addList(ArrayList<OrderInfo> list) {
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

		/**
		 * Rows are recycled through the ViewHolder in the tag. For that reason every state branch
		 * below sets the visibility of both the button and the status text, so a reused row shows
		 * nothing left over from a different state.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = getLayoutInflater()
						.inflate(R.layout.item_order, null);
				viewHolder = new ViewHolder();
				viewHolder.textTime = (TextView) convertView
						.findViewById(R.id.text_time);
				viewHolder.textStatus = (TextView) convertView
						.findViewById(R.id.text_status);
				viewHolder.imageHead = (NetworkImageView) convertView
						.findViewById(R.id.image_head);
				viewHolder.textTitle = (TextView) convertView
						.findViewById(R.id.text_title);
				viewHolder.textDes = (TextView) convertView
						.findViewById(R.id.text_des);
				viewHolder.textInfo = (TextView) convertView
						.findViewById(R.id.text_info);
				viewHolder.textPrice = (TextView) convertView
						.findViewById(R.id.text_price);
				viewHolder.textInfoStatus = (TextView) convertView
						.findViewById(R.id.text_info_status);
				viewHolder.btnInfoStatus = (Button) convertView
						.findViewById(R.id.btn_info_status);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			OrderInfo orderInfo = (OrderInfo) getItem(position);
			if (orderInfo != null) {
				// The order id is copied into a final local so the button listeners can use it
				// after this row view is bound to another order.
				final int oid = orderInfo.id;
				viewHolder.imageHead.setDefaultImageResId(R.drawable.default_image);
				viewHolder.imageHead.setImageUrl(StringUtil.imgUrl(orderInfo.object_image), HttpNetwork.imageLoader());
				viewHolder.textTime.setText("订单编号：" + orderInfo.ordersn);
				viewHolder.textPrice.setText("¥" + orderInfo.amount);
				viewHolder.textTitle.setText(orderInfo.object_name);
				viewHolder.textInfo.setText("成交价 ¥" + orderInfo.price + "    ");
				viewHolder.textDes.setText("成交时间  "
						+ DateUtil.getTimestampString(orderInfo.addtime * 1000L));
				// An unpaid order shows a pay button that opens the same detail screen as a row
				// tap.
				if (orderInfo.state == GetOrderList.JP_STATE_NO_PAY) {
					viewHolder.textStatus.setText("待付款");
					viewHolder.btnInfoStatus.setVisibility(View.VISIBLE);
					viewHolder.textInfoStatus.setVisibility(View.GONE);
					viewHolder.btnInfoStatus.setText("付款");
					viewHolder.btnInfoStatus.setClickable(true);
					viewHolder.btnInfoStatus
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(
											MeOrderPage.this,
											OrderDetailActivity.class);
									intent.putExtra("order_id", oid);
									intent.putExtra("order_type", OrderDetailActivity.ORDER_TYPE_AUCTION);
									overridePendingTransition(
											android.R.anim.fade_in,
											android.R.anim.fade_out);
									startActivity(intent);
								}
							});
				} else if (orderInfo.state == GetOrderList.JP_STATE_NO_RECEIVE) {
					// A shipped order shows a confirm-receipt button. After the dialog is
					// accepted, it asks the server to move the order to the done state.
					viewHolder.textStatus.setText("已发货");
					viewHolder.btnInfoStatus.setVisibility(View.VISIBLE);
					viewHolder.textInfoStatus.setVisibility(View.GONE);
					viewHolder.btnInfoStatus.setText("确认收货");
					viewHolder.btnInfoStatus.setClickable(true);
					viewHolder.btnInfoStatus
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									ToastUtil.showAlertDialog(MeOrderPage.this,
											"系统提醒", "确定收到拍品了吗？",
											new OnClickListener() {
												@Override
												public void onClick(View v) {
													OrderOption orderOption = new OrderOption(
															oid);
													orderOption
															.editStatus(GetOrderList.JP_STATE_DONE);
													HttpNetwork
															.getInstance()
															.request(
																	orderOption,
																	new NetResponseCallback() {
																		@Override
																		public void onResponse(
																				HttpRequestPacket request,
																				HttpResponsePacket response) {
																			if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE) {
																				// Reloads the tab in currIndex from its first page;
																				// that is the tab holding the row that was tapped,
																				// because only the shown tab's rows can be clicked.
																				MeOrderPage.this.request(true);
																				Intent intent = new Intent(
																						Global.RECIVER_ORDER_CHANGE);
																				// This activity's own receiver also gets this
																				// broadcast and clears every tab's init flag, so
																				// each tab, including the current one, reloads the
																				// next time anmiToPage runs for it.
																				sendBroadcast(intent);
																			} else {
																				ToastUtil.showToast(response.message);
																			}
																		}
																	},
																	new NetErrorCallback() {
																		@Override
																		public void onError(
																				HttpRequestPacket request,
																				String errorMsg) {
																			ToastUtil.showToast(errorMsg);
																		}
																	});
												}
											});
								}
							});
				} else if (orderInfo.state == GetOrderList.JP_STATE_NO_SEND) {
					// A paid order waiting for shipment has no action, only a status label.
					viewHolder.textStatus.setText("待发货");
					viewHolder.btnInfoStatus.setVisibility(View.GONE);
					viewHolder.textInfoStatus.setVisibility(View.VISIBLE);
					viewHolder.textInfoStatus.setText("已付款");
				} else {
					// Any other state falls through to the completed display, including states not
					// listed in this chain.
					viewHolder.textStatus.setText("交易成功");
					viewHolder.btnInfoStatus.setVisibility(View.GONE);
					viewHolder.textInfoStatus.setVisibility(View.VISIBLE);
					viewHolder.textInfoStatus.setText("已收货");
				}
			}
			return convertView;
		}
	}

	/**
	 * Holds the row's subviews, looked up once when the row is inflated and stored as the row's
	 * tag.
	 */
	class ViewHolder {
		TextView textTime;
		TextView textStatus;
		NetworkImageView imageHead;
		TextView textTitle, textDes, textInfo, textPrice;
		TextView textInfoStatus;
		Button btnInfoStatus;
	}
}
