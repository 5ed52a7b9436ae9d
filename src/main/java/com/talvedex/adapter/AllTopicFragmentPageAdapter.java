/*
 * Builds three swipe pages, each a pull-to-refresh list loaded page by page over HTTP: the first
 * two list topics and the third lists good auctions. Each page's views, adapter, page number and
 * hasmore flag live in an ItemHolder that instantiateItem builds once and then keeps in mItems, so
 * a page keeps its rows when it is shown again. instantiateItem starts the first reload, and
 * pulling, reloadPage and tapping the footer text all go through request, whose callbacks update
 * that same holder. A reload resets the page to 0 and replaces the rows, while load-more moves to
 * the next page and appends.
 */
package com.talvedex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpRequestPacket;
import com.lanvibex.http.HttpResponsePacket;
import com.lanvibex.util.ToastUtil;
import com.talvedex.R;
import com.talvedex.activity.TopicAuctions;
import com.talvedex.packet.HttpRequest;
import com.talvedex.packet.HttpStruct;

import java.util.List;

/**
 *
 * @description 所有话题适配器
 */
public class AllTopicFragmentPageAdapter extends PagerAdapter {


	/**
	 * Per-page state. adpater is set only on topic pages and auctionAdapter only on the auction
	 * page, so code must use the one that matches type.
	 */
	private class ItemHolder {
		View footer;
		View mRoot;
		ListView mListView;
		View mNoDataLayer;
		SwipeRefreshLayout mSwipeRefresh;
		TopicAdpater adpater;
		GoodAuctionAdpater auctionAdapter;
		/**
		 * Zero-based page most recently requested; request changes it before the call goes out.
		 */
		int page = 0;
		int type = 0;
		/**
		 * Cleared by an empty page; while false, load-more does nothing, but a reload still sends
		 * a request.
		 */
		boolean hasmore = true;
		TextView tv_load;
	}

	/**
	 * One slot per page position, filled lazily by instantiateItem and not cleared by destroyItem.
	 */
	private ItemHolder[] mItems = new ItemHolder[3];
	private Context mContext;

	public AllTopicFragmentPageAdapter(Context context) {
		mContext = context;
		for (int i = 0; i < mItems.length; ++i) {
			mItems[i] = null;
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Only the view is detached; the holder stays in mItems, so the page comes back with its
		// rows.
		if (mItems[position] != null) {
			container.removeView(mItems[position].mRoot);
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The holder is built only the first time a position is shown; later calls just reattach
		// its mRoot.
		if (mItems[position] == null) {
			final ItemHolder item = new ItemHolder();
			item.mRoot = LayoutInflater.from(mContext).inflate(
					R.layout.topic_list_page, null);
			item.mListView = (ListView) item.mRoot.findViewById(R.id.topic_list);
			item.mSwipeRefresh = (SwipeRefreshLayout) item.mRoot
					.findViewById(R.id.topic_list_swiperefresh);
			item.page = 0;
			// Positions 0..2 map to types 2..4. Types below 4 (positions 0 and 1) list topics;
			// type 4 lists good auctions through auctionAdapter.
			item.type = position + 2;

			if (item.type < 4) {
				item.adpater = new TopicAdpater(mContext);
				item.mListView.setAdapter(item.adpater);
			} else {
				item.auctionAdapter = new GoodAuctionAdpater(mContext);
				item.mListView.setAdapter(item.auctionAdapter);
			}
			// The empty layer shows and the list stays hidden until a page with rows arrives.
			item.mNoDataLayer = item.mRoot
					.findViewById(R.id.linearlayout_no_order);
			item.mNoDataLayer.setVisibility(View.VISIBLE);
			item.mListView.setVisibility(View.GONE);

			mItems[position] = item;

			// The footer holds the load-more text. addFooterView places it after the data rows,
			// and it stays hidden until a page with rows comes back.
			item.footer = LayoutInflater.from(mContext).inflate(
					R.layout.now_loading, null);

			item.tv_load = (TextView) item.footer.findViewById(R.id.tv_load);
			item.mListView.addFooterView(item.footer);
			item.footer.setVisibility(View.GONE);
			// The footer starts with the load-more prompt, and an empty page later replaces it
			// with the completion text.
			item.tv_load.setText("点击加载更多数据");

			item.mSwipeRefresh
					.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
						@Override
						public void onRefresh() {
							item.mSwipeRefresh.setRefreshing(true);
							request(item, true);
						}
					});

			item.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// The good-auction page has no topics; its rows open their lots themselves.
					if (item.adpater == null) {
						return;
					}
					// On topic pages the clicked position indexes the topic adapter directly,
					// since the list has no header view.
					HttpStruct.Topic topic = (HttpStruct.Topic) item.adpater
							.getItem(position);
					Intent intent = new Intent(mContext, TopicAuctions.class);
					intent.putExtra("topic", topic);
					mContext.startActivity(intent);

				}
			});
			// The page's first load starts as soon as the holder is built.
			item.mSwipeRefresh.setRefreshing(true);
			request(item, true);

			item.tv_load.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					request(item, false);
				}
			});
		}
		container.addView(mItems[position].mRoot, 0);
		return mItems[position].mRoot;
	}

	@Override
	public int getCount() {
		return 3;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * Out-of-range indexes and pages not built yet are ignored; any other page reloads from page
	 * 0.
	 */
	public void reloadPage(int index) {
		if (index >= 0 && index < mItems.length) {
			ItemHolder item = mItems[index];
			if (item != null) {
				request(item, true);
			}
		}
	}

	/**
	 * Sends one page request for the holder and applies the result in the callbacks. When hasmore
	 * is false and this is a load-more, it only stops the spinner and sends nothing. For example,
	 * from page 2 a load-more sends page 3: a failure drops the page back to 2, and an empty
	 * success sets hasmore to false.
	 */
	public void request(final ItemHolder item, final boolean reload) {
		if (!item.hasmore && !reload) {
			item.mSwipeRefresh.setRefreshing(false);
		} else {
			if (reload) {
				item.page = 0;
			} else {
				// The page is advanced before the response arrives. A failed request gives it
				// back.
				item.page++;
			}
			item.mSwipeRefresh.setRefreshing(true);
			if (item.type < 4) {
				// Maps the page type to the type argument of the topic list request: type 2 sends
				// 0 and type 3 sends 2.
				final int type = item.type == 2 ? 0 : 2;
				HttpNetwork.getInstance().request(
						new HttpRequest.GetTopicList1(type, item.page),
						new HttpNetwork.NetResponseCallback() {

							@Override
							public void onResponse(HttpRequestPacket request,
									HttpResponsePacket response) {

								item.mSwipeRefresh.setRefreshing(false);
								// A non-success code gives back a load-more page, as a network
								// error does; a reload stays at page 0.
								if (response.code != HttpNetwork.SUCCESS_RESPONCE_CODE && !reload) {
									item.page--;
								}
								if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE) {
									List<HttpStruct.Topic> list = response
											.getData(request.getResponseType());
									// A null or empty list ends paging. With no rows on page 0 the
									// empty layer shows; otherwise the footer text and a toast
									// report that loading is done.
									if (list == null || list.size() == 0) {
										item.hasmore = false;
										if (item.adpater.getCount() == 0) {
											if (item.page == 0) {// 第一页
												item.footer
														.setVisibility(View.GONE);
												item.mNoDataLayer
														.setVisibility(View.VISIBLE);
												item.mListView
														.setVisibility(View.GONE);
											} else {
												item.tv_load.setText("数据加载完成");
												ToastUtil.showToast("数据加载完成");
											}
										} else {
											item.tv_load.setText("数据加载完成");
											ToastUtil.showToast("数据加载完成");
										}
									} else {
										// Rows arrived, so show the list and footer and turn
										// paging back on, then replace the rows on a reload or
										// append them on a load-more.
										item.footer.setVisibility(View.VISIBLE);
										item.mNoDataLayer
												.setVisibility(View.GONE);
										item.mListView
												.setVisibility(View.VISIBLE);
										item.hasmore = true;
										if (reload) {
											item.adpater.setTopics(list);
										} else {
											item.adpater.addTopics(list);
										}
									}
								}

							}
						}, new HttpNetwork.NetErrorCallback() {

							@Override
							public void onError(HttpRequestPacket request,
									String errorMsg) {
								// On error the spinner stops and the page is given back; the rows
								// and hasmore stay as they were.
								item.mSwipeRefresh.setRefreshing(false);
								if (!reload) {
									item.page--;
								}
							}
						});
			} else {
				HttpNetwork.getInstance().request(
						new HttpRequest.GetGoodAuction(item.page),
						new HttpNetwork.NetResponseCallback() {

							@Override
							public void onResponse(HttpRequestPacket request,
									HttpResponsePacket response) {

								item.mSwipeRefresh.setRefreshing(false);
								// Uses the same page give-back rule as the topic branch, applied
								// here to the auction request.
								if (response.code != HttpNetwork.SUCCESS_RESPONCE_CODE && !reload) {
									item.page--;
								}
								if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE) {
									List<HttpStruct.Auction> list = response
											.getData(request.getResponseType());
									if (list == null || list.size() == 0) {
										item.hasmore = false;
										// Reads the auction adapter's mAuctions list directly to
										// tell whether any rows are loaded.
										if (item.auctionAdapter.mAuctions.size() == 0) {// 当前数据为0
											if (item.page == 0) {// 第一页
												item.footer
														.setVisibility(View.GONE);

												item.mNoDataLayer
														.setVisibility(View.VISIBLE);
											} else {
												item.tv_load.setText("数据加载完成");
												ToastUtil.showToast("数据加载完成");
											}
										} else {
											item.tv_load.setText("数据加载完成");
											ToastUtil.showToast("数据加载完成");
										}
									} else {
										item.footer.setVisibility(View.VISIBLE);
										item.mNoDataLayer
												.setVisibility(View.GONE);
										item.mListView
												.setVisibility(View.VISIBLE);
										item.hasmore = true;
										// A reload replaces the auction rows and a load-more
										// appends to them.
										if (reload) {
											item.auctionAdapter.setAuctions(list);
										} else {
											item.auctionAdapter.addAuctions(list);
										}
									}
								}

							}
						}, new HttpNetwork.NetErrorCallback() {

							@Override
							public void onError(HttpRequestPacket request,
									String errorMsg) {
								item.mSwipeRefresh.setRefreshing(false);
								if (!reload) {
									item.page--;
								}
							}
						});

			}
		}
	}

}
