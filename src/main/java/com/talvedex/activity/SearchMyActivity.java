/*
 * Runs a category-filtered, paged auction search screen. The category drop-down, the search
 * button, pull-to-refresh and the tap-to-load footer each reset or advance page and then call
 * request(), which sends cid, the typed text and page and fills the list. request() stores the
 * text it sent in upLikeName. After a suggestion pick, a history pick or a repeated search,
 * clickSellNameItem stays true until that request answers, so text set by code does not start a
 * suggestion lookup. Picked suggestions are saved to the history store, and the history screen
 * (request code 1) returns result 2 with a name and cid that rerun the search.
 */
package com.talvedex.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lanvibex.activity.BaseActivity;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpRequestPacket;
import com.lanvibex.http.HttpResponsePacket;
import com.lanvibex.util.NetWorkAvailable;
import com.lanvibex.util.ToastUtil;
import com.dalmetra.mai.sqlite.HistoryDao;
import com.talvedex.R;
import com.talvedex.adapter.GoodAuctionAdpater;
import com.talvedex.packet.HttpRequest;
import com.talvedex.packet.HttpStruct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 首页搜索
 */
public class SearchMyActivity extends BaseActivity {
	/**
	 * 加载对话框
	 */
	public Dialog loadDialog = null;
	/**
	 * 搜索历史数据库操作
	 */
	private HistoryDao hDao;
	/**
	 * 内容标题的LinearLayout
	 */
	private LinearLayout line_type;
	/**
	 * 列表尾部加载bar
	 */
	private View viewFooter;
	/**
	 * 标记当前点击的是TextName
	 */
	private boolean clickSellNameItem = false;
	/**
	 * 搜索历史纪录
	 */
	private TextView tv_history;
	/**
	 * 展示没有资源的LinearLayout
	 */
	private LinearLayout linearlayout_no_order;
	/**
	 * 标题下拉
	 */
	private PopupWindow pWindow;
	/*** 下拉标题Adater */
	private PopupWindowAdapter pAdater;
	/*** 标题下拉所需的列表 */
	private ListView lv_popup;
	/*** 标题下拉内容 */
	private String[] types = { "书法", "国画", "篆刻", "宣纸", "杂件", "其它" };
	/*** 搜索删除 */
	private ImageView iv_delete;
	/*** listView的软键盘弹出联想关键字 */
	private ListView lv_key;
	/*** 搜索的关键字 */
	private String key;
	/*** 商品网络请求分页标记 */
	private int page;
	/*** 当前分类id */
	private int cid = 3;
	/*** 分类下拉列表适配器 */
	@SuppressWarnings("unchecked")
	public class PopupWindowAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return types.length;
		}

		@Override
		public Object getItem(int position) {
			return types[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView through the ViewHolder tag, but binds a new click listener on every
		 * call so that it captures the current position.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.search_popup,
						null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.tv_title = (TextView) convertView
						.findViewById(R.id.tv_title);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv_title.setText(types[position]);
			holder.tv_title.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Maps the row position to a category id: 0→3, 1→1, 2→4, 3→5, 4→6, and 5 (其它)
					// → -1; the reverse mapping in the suggestion and history handlers must stay
					// in step with this one.
					if (position == 1) {
						cid = 1;
					} else if (position == 0) {
						cid = 3;
					} else if (position == 2) {
						cid = 4;
					} else if (position == 3) {
						cid = 5;
					} else if (position == 4) {
						cid = 6;
					} else if (position == 5) {
						cid = -1;
					}
					/*** 点击选择分类后，加载数据恢复为点击加载小部件为原始状态 */
					tv_load.setText("点击加载更多数据");
					tv_title.setText(types[position]);
					tv_type.setHint("请输入" + types[position] + "名称");
					lv_key.setVisibility(View.GONE);
					// Clearing the text also fires the text watcher, which hides the suggestions
					// and the delete icon while no search is pending, so the new category is
					// searched with an empty key.
					tv_type.setText("");
					/*** 点击选择分类后，尾部加载区域应该为空 */
					viewFooter.setVisibility(View.GONE);
					pWindow.dismiss();
					// Page goes back to 0 so that the reply replaces the list rather than being
					// appended to the previous category's results.
					page=0;			
					request();
				}
			});
			return convertView;
		}
	}

	class ViewHolder {
		TextView tv_title;
	}

	/*** 搜索按钮 */
	private Button btn_search;
	/*** 下拉箭头图标 */

	private ImageView iv_square;
	/*** 下拉标题的时展现标题 */
	private TextView tv_title;
	/*** 输入内容编辑 */
	private AutoCompleteTextView tv_type;
	/*** 加载数据的更多数据 */
	private TextView tv_load;
	/*** 下啦刷新布局 */
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/*** 点击搜索之前输入的关键字 */
	private String upLikeName;
	@Override
	protected void initView() {
		setContentView(R.layout.activity_search_my);
		setupTitle("搜索");

		hDao = new HistoryDao(this);
		tv_history = (TextView) findViewById(R.id.tv_history);
		lv_key = (ListView) findViewById(R.id.lv_key);
		iv_delete = (ImageView) findViewById(R.id.iv_delete);
		linearlayout_no_order = (LinearLayout) findViewById(R.id.linearlayout_no_order);
		btn_search = (Button) findViewById(R.id.btn_search);
		line_type = (LinearLayout) findViewById(R.id.line_type);
		tv_type = (AutoCompleteTextView) findViewById(R.id.tv_type);
		tv_title = (TextView) findViewById(R.id.tv_title);
		mAuctionsListView = (ListView) findViewById(R.id.auction_list);
		iv_square = (ImageView) findViewById(R.id.iv_square);
		// The popup is focusable and touchable outside, and has a background drawable, so a tap
		// outside it dismisses it and the dismiss listener below restores the arrow icon.
		pWindow = new PopupWindow(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		pWindow.setFocusable(true);
		pWindow.setOutsideTouchable(true);
		pWindow.setBackgroundDrawable(new BitmapDrawable());
		popupView = getLayoutInflater().inflate(R.layout.search_item, null);
		pWindow.setContentView(popupView);
		lv_popup = (ListView) popupView.findViewById(R.id.lv_popup);
		// 获取列表尾部加载为点击加载更多
		viewFooter = getLayoutInflater().inflate(R.layout.now_loading, null);
		tv_load = (TextView) viewFooter.findViewById(R.id.tv_load);
		// The footer is attached once and stays hidden until request() receives a non-empty page.
		mAuctionsListView.addFooterView(viewFooter);
		viewFooter.setVisibility(View.GONE);
		line_type.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (NetWorkAvailable.isNetworkAvailable(SearchMyActivity.this)) {
					iv_square
							.setImageResource(R.drawable.iconfont_delta_click);
					// A new adapter is set each time the drop-down opens, so the rows are rebuilt
					// from types on every showing.
					pAdater = new PopupWindowAdapter();
					lv_popup.setAdapter(pAdater);
					pWindow.showAsDropDown(line_type, -10, 0);
				} else {
					ToastUtil.showToastLong("网络异常");
				}
			}
		});
		pWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				iv_square.setImageResource(R.drawable.iconfont_delta);
			}
		});

		btn_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (NetWorkAvailable.isNetworkAvailable(SearchMyActivity.this)) {
					String nowLikeName = tv_type.getText().toString();
					// When the text matches the last text sent, the flag suppresses suggestion
					// lookups until this request's reply or error clears it.
					if (nowLikeName.equals(upLikeName)) {
						clickSellNameItem = true;
					}
					lv_key.setVisibility(View.GONE);
					tv_load.setText("点击加载更多数据");
					viewFooter.setVisibility(View.GONE);
					// A search always starts again from the first page, and the empty-result view
					// is hidden until the reply decides whether it is needed.
					page = 0;
					linearlayout_no_order.setVisibility(View.GONE);
					request();
				} else {
					ToastUtil.showToastLong("网络异常");
				}
			}
		});
		mAdpater = new GoodAuctionAdpater(this);
		mAuctionsListView.setAdapter(mAdpater);
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.topic_auctions_list);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.tint_bar,
				R.color.yellow, R.color.orange, R.color.green);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				mSwipeRefreshLayout.setRefreshing(true);
				tv_load.setText("点击加载更多数据");
				viewFooter.setVisibility(View.GONE);
				page = 0;
				request();
			}
		});
		/*** 界面刚刚加载进来的时候请求一次数据进行展示 */
		mSwipeRefreshLayout.setRefreshing(true);
		// This first load also assigns loadDialog, which the cancel listener below depends on.
		request();
		tv_load.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// If the text is unchanged since the last request, page keeps the value advanced
				// by the last reply, so the next page is appended; otherwise page 0 replaces the
				// list with results for the new text.
				String nowLikeName = tv_type.getText().toString();
				if (nowLikeName.equals(upLikeName)) {
					request();
				} else {
					page = 0;
					request();
				}
			}
		});
		// loadDialog is the dialog created by the request() call above, so this registration must
		// stay after that call. Cancelling clears the flag, stops the refresh spinner and calls
		// cancelAll with an empty tag on the shared queue.
		loadDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						clickSellNameItem = false;
						mSwipeRefreshLayout.setRefreshing(false);
						if (HttpNetwork.getInstance().cmdRequestQueue != null) {
							HttpNetwork.getInstance().cmdRequestQueue
									.cancelAll("");
						}
					}
				});
		tv_type.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String key = s.toString();
				// While a chosen or repeated search is pending, changes to the text start no
				// lookup. An empty box hides the suggestions and the delete icon.
				if (!clickSellNameItem) {
					if (key.length() != 0) {
						// 可以作为硬件键盘的逐步联想请求并且这个必须放入文本改变的事件里面才会实时进行联想搜索，不要放进点击进行回调
						requestTopicNameByKey(key);
						iv_delete.setVisibility(View.VISIBLE);
					} else {
						lv_key.setVisibility(View.GONE);
						iv_delete.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// 点击联想词语进行搜索
		lv_key.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long arg3) {
				if (NetWorkAvailable.isNetworkAvailable(SearchMyActivity.this)) {
					iv_delete.setVisibility(View.VISIBLE);
					// The flag is set before the setText below so that filling in the chosen name
					// does not trigger another suggestion lookup.
					clickSellNameItem = true;
					HashMap<String, String> data = (HashMap<String, String>) parent
							.getItemAtPosition(position);
					String name = data.get("key");
					// The suggestion map holds cid as a string, so it is parsed back to an int for
					// the next request.
					cid = Integer.parseInt(data.get("cid"));
					tv_type.setText(name);
					lv_key.setVisibility(View.GONE);
					viewFooter.setVisibility(View.GONE);
					tv_load.setText("点击加载更多数据");
					// Turns the cid back into a category title; any id other than 1, 3, 4, 5 or 6
					// (for example -1) keeps "其它".
					String title = "其它";
					if (cid == 1) {
						title = types[1];
					}
					if (cid == 3) {
						title = types[0];
					}
					if (cid == 4) {
						title = types[2];
					}
					if (cid == 5) {
						title = types[3];
					}
					if (cid == 6) {
						title = types[4];
					}
					tv_title.setText(title);
					page = 0;
					request();
					lv_key.setVisibility(View.GONE);
					// A name is saved only when it is not already stored, so picking the same
					// suggestion twice adds a single history entry.
					if (!hDao.existHistoryName(name)) {
						hDao.addHistory(name, cid);
					}
				} else {
					ToastUtil.showToastLong("网络异常");
				}
			}
		});
		// 清空输入框
		iv_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tv_type.setText("");
			}
		});
		tv_history.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				lv_key.setVisibility(View.GONE);
				Intent intent = new Intent(SearchMyActivity.this,
						SearchSellHistory.class);
				// Request code 1 is the code onActivityResult checks for a name returned from the
				// history screen.
				startActivityForResult(intent, 1);
			}
		});
	}
	/*** listView 软键盘弹出的联想数据 */
	@SuppressWarnings("unchecked")
	public void requestTopicNameByKey(final String key) {
		// Builds one map per returned auction, holding its goodsname under "key" and its cid as a
		// string, which lets a pick restore both the text and the category. An empty list, a
		// failure code or a network error hides the suggestion list.
		HttpNetwork.getInstance().request(new HttpRequest.GetTopicNameByKey(key),
				new HttpNetwork.NetResponseCallback() {
					@Override
					public void onResponse(HttpRequestPacket request,
							HttpResponsePacket response) {
						// A late reply, for a key that is no longer typed or that was searched
						// since, is dropped.
						if (!key.equals(tv_type.getText().toString()) || key.equals(upLikeName)) {
							return;
						}
						lv_key.setVisibility(View.VISIBLE);
						if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE) {
							List<HttpStruct.Auction> topics = ((List<HttpStruct.Auction>) response
									.getData(request.getResponseType()));
							List<HashMap<String, String>> datas = new ArrayList<HashMap<String, String>>();
							// When topics is null or empty, the else branch below always applies,
							// and it hides the list again right after it was shown.
							if (topics != null && topics.size() > 0) {
								for (int i = 0; i < topics.size(); i++) {
									String goodsName = topics.get(i).goodsname;
									HashMap<String, String> map = new HashMap<String, String>();
									map.put("key", goodsName);
									map.put("cid", topics.get(i).cid + "");
									datas.add(map);
								}
								SimpleAdapter sa = new SimpleAdapter(
										SearchMyActivity.this, datas,
										R.layout.text_item, new String[] { "key" },
										new int[] { R.id.tv_key });
								lv_key.setAdapter(sa);
							} else if (topics == null || topics.size() == 0) {
								lv_key.setVisibility(View.GONE);
							}
						} else {
							lv_key.setVisibility(View.GONE);
							ToastUtil.showToast(response.message);
						}
					}
				}, new HttpNetwork.NetErrorCallback() {
					@Override
					public void onError(HttpRequestPacket request,
							String errorMsg) {
						lv_key.setVisibility(View.GONE);
						ToastUtil.showToast(errorMsg);
					}
				});
	}

	/*** 顶部分类下拉内容 */
	private View popupView;
	/*** 商品列表适配器 */
	GoodAuctionAdpater mAdpater;
	/*** 商品列表封装 */
	ListView mAuctionsListView;

	/*** 获取网络数据并且在界面展现 */
	private void request() {
		// Any earlier loading dialog is closed before a new one opens, so overlapping requests
		// leave at most the latest one showing.
		ToastUtil.closeDialog(loadDialog);
		loadDialog = ToastUtil.showLoadDialog(this, "正在加载中...", true);
		key = tv_type.getText().toString();
		// upLikeName records the text actually sent; the search button, the load-more footer and
		// the suggestion callback compare against it.
		upLikeName = key;
		HttpNetwork.getInstance().request(
				new HttpRequest.GetTopicAuctionsBySort(cid, key, page),
				new HttpNetwork.NetResponseCallback() {
					@Override
					public void onResponse(HttpRequestPacket request,
							HttpResponsePacket response) {
						ToastUtil.closeDialog(loadDialog);
						if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE) {
							List<HttpStruct.Auction> auctions = (List<HttpStruct.Auction>) response
									.getData(request.getResponseType());
							if (auctions != null && auctions.size() != 0) {
								viewFooter.setVisibility(View.VISIBLE);
								linearlayout_no_order.setVisibility(View.GONE);
								// On page 0 the results replace the list; on later pages they are
								// appended.
								if (page == 0) {
									mAdpater.setAuctions(auctions);
								} else {
									mAdpater.addAuctions(auctions);
								}
								/**
								 * 点击加载更多数据的尾部加载标志
								 */
								if (mAuctionsListView.getCount() <= 3 && page == 0) {
									viewFooter.setVisibility(View.GONE);
								}
								tv_load.setText("点击加载更多数据");
								// Page advances only after a non-empty reply, so an empty or
								// failed load leaves it unchanged and the next tap asks for the
								// same page again.
								page++;
							} else if (auctions == null
									|| auctions.size() == 0) {
								// An empty reply on page 0 shows the no-results view and clears
								// any earlier results; on later pages it only reports that all
								// data has loaded.
								if (mAdpater.mAuctions.size() == 0) {
									if (page == 0) {
										viewFooter.setVisibility(View.GONE);
										linearlayout_no_order
												.setVisibility(View.VISIBLE);
									} else {
										tv_load.setText("数据加载完成");
										ToastUtil.showToast("数据加载完成");
									}
								} else {
									if (page == 0) {
										mAdpater.mAuctions.clear();
										mAdpater.notifyDataSetChanged();
										viewFooter.setVisibility(View.GONE);
										linearlayout_no_order
												.setVisibility(View.VISIBLE);
									} else {
										tv_load.setText("数据加载完成");
										ToastUtil.showToast("数据加载完成");
									}
								}
							}
						} else {
							ToastUtil.showToast(response.message);
						}
						mSwipeRefreshLayout.setRefreshing(false);
						// The flag is cleared on every reply, and on errors too, so typing starts
						// suggestion lookups again.
						clickSellNameItem = false;
					}
				}, new HttpNetwork.NetErrorCallback() {
					@Override
					public void onError(HttpRequestPacket request,
							String errorMsg) {
						clickSellNameItem = false;
						ToastUtil.showToast(errorMsg);
						ToastUtil.closeDialog(loadDialog);
						mSwipeRefreshLayout.setRefreshing(false);
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 2 carries the name and the cid as string extras; the flag is set before
		// setText so that the restored name starts no lookup.
		if (requestCode == 1 && resultCode == 2) {
			iv_delete.setVisibility(View.VISIBLE);
			clickSellNameItem = true;
			cid = Integer.parseInt(data.getStringExtra("cid"));
			key = data.getStringExtra("name");
			String title = "其它";
			if (cid == 1) {
				title = types[1];
			}
			if (cid == 3) {
				title = types[0];
			}
			if (cid == 4) {
				title = types[2];
			}
			if (cid == 5) {
				title = types[3];
			}
			if (cid == 6) {
				title = types[4];
			}
			tv_title.setText(title);
			tv_type.setText(key);
			page = 0;
			request();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
