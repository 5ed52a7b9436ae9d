/*
 * Builds four swipe pages of auction lists, one list type per page position, each with
 * pull-to-refresh and paging that loads more when the list is scrolled to its end. Each page's
 * views, adapter and paging state sit in an ItemHolder that instantiateItem creates once and keeps
 * in mItems, so a page keeps its rows when it is shown again. All loading goes through request: a
 * reload fetches page 0 and replaces the rows, and a load-more fetches the next page and appends.
 * The row adapter uses badge type 2, so rows show waiting, bidding and ended badges.
 */
package com.talvedex.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpRequestPacket;
import com.lanvibex.http.HttpResponsePacket;
import com.talvedex.R;
import com.talvedex.activity.AuctionDetailActivity;
import com.talvedex.packet.HttpRequest;
import com.talvedex.packet.HttpStruct;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * @description 话题拍卖列表页面适配器
 * 
 */
public class AuctionListPageAdapter extends PagerAdapter {

	private class ItemHolder {
		View mRoot;
		ListView mListView;
		View mNoDataLayer;
		SwipeRefreshLayout mSwipeRefresh;
		AuctionAdpater adpater;
		/**
		 * Zero-based page most recently requested.
		 */
		int page = 0;
		int type = 0;
		/**
		 * Cleared by an empty page, which stops load-more until a reload returns rows.
		 */
		boolean hasmore = true;
		/** True while a page request is out, so one scroll gesture asks for one page. */
		boolean requesting;
	}

	/**
	 * One slot per page position 0 to 3, filled lazily and kept after destroyItem.
	 */
	private ItemHolder[] mItems = new ItemHolder[4];
	private Context mContext;

	public AuctionListPageAdapter(Context context) {
		mContext = context;
		for (int i = 0; i < mItems.length; ++i) {
			mItems[i] = null;
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Only the view is detached; the holder and its rows stay for reuse.
		if (mItems[position] != null) {
			container.removeView(mItems[position].mRoot);
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		if (mItems[position] == null) {
			final ItemHolder item = new ItemHolder();
			item.mRoot = LayoutInflater.from(mContext).inflate(
					R.layout.auction_list_page, null);
			item.mListView = (ListView) item.mRoot
					.findViewById(R.id.auction_list);
			item.mSwipeRefresh = (SwipeRefreshLayout) item.mRoot
					.findViewById(R.id.auction_list_swiperefresh);

			item.adpater = new AuctionAdpater(mContext);
			item.adpater.setType(2);
			item.mListView.setAdapter(item.adpater);
			item.page = 0;
			// The page position is also the list type that GetAuctionList sends.
			item.type = position;
			item.mNoDataLayer = item.mRoot
					.findViewById(R.id.linearlayout_no_order);
			// The page starts on its empty layer until a page with rows arrives.
			item.mNoDataLayer.setVisibility(View.VISIBLE);
			item.mListView.setVisibility(View.GONE);

			mItems[position] = item;

			item.mSwipeRefresh
					.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
						@Override
						public void onRefresh() {
							// Pull-to-refresh reloads from page 0.
							request(item, true);
						}
					});
			item.mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

					// Load-more fires on a scroll state change while the last row is visible and
					// no page is on its way. After an empty page, hasmore stops further requests.
					if (!item.requesting && view.getLastVisiblePosition() == item.adpater.getCount() - 1) {
						request(item, false);
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {

				}
			});

			item.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent intent = new Intent();
					HttpStruct.Auction auction = (HttpStruct.Auction) item.adpater
							.getItem(position);
					// Only the auction id goes to the detail screen. The cast below needs the
					// adapter's context to be an Activity, or it throws ClassCastException.
					intent.setClass(mContext, AuctionDetailActivity.class);
					intent.putExtra("auction_id", auction.id);
					((Activity) mContext).startActivity(intent);
				}
			});
			// The first load starts when the page is first built.
			request(item, true);
		}
		container.addView(mItems[position].mRoot, 0);
		return mItems[position].mRoot;
	}

	@Override
	public int getCount() {
		return 4;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * Sends one page request. When hasmore is false, a load-more only stops the spinner.
	 * requesting is set before sending and cleared in both callbacks, and the scroll listener
	 * reads it. For example, from page 1 a load-more asks for page 2, and an error drops the page
	 * back to 1.
	 */
	public void request(final ItemHolder item, final boolean reload) {
		if (!item.hasmore && !reload) {
			item.mSwipeRefresh.setRefreshing(false);
		} else {
			if (reload) {
				item.page = 0;
			} else {
				item.page++;
			}
			item.mSwipeRefresh.setRefreshing(true);
			// Set before the call so that another scroll state change during the request does not
			// send a second one.
			item.requesting = true;
			HttpNetwork.getInstance().request(
					new HttpRequest.GetAuctionList(item.type, item.page),
					new HttpNetwork.NetResponseCallback() {
						@Override
						public void onResponse(HttpRequestPacket request,
								HttpResponsePacket response) {
							item.mSwipeRefresh.setRefreshing(false);		
							item.requesting = false;
							// A refused page is given back, so the next load-more asks for it again.
							if (response.code != HttpNetwork.SUCCESS_RESPONCE_CODE && !reload) {
								item.page--;
							}
							if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE) {
								List<HttpStruct.Auction> list = response
										.getData(request.getResponseType());
								// An empty page ends paging; an empty reload also clears the old
								// rows. The empty layer shows only if no rows are loaded at all.
								if (list == null || list.isEmpty()) {
									item.hasmore = false;
									if (reload) {
										item.adpater.setAuctions(new ArrayList<HttpStruct.Auction>());
									}
									if (item.adpater.getCount() == 0) {// 列表为空时显示无数据
										item.mNoDataLayer
												.setVisibility(View.VISIBLE);
										item.mListView.setVisibility(View.GONE);
									}
								} else {
									item.mNoDataLayer.setVisibility(View.GONE);
									item.mListView.setVisibility(View.VISIBLE);
									// A page with rows turns paging back on.
									item.hasmore = true;
									if (reload) {
										item.adpater.setAuctions(list);
									} else {
										item.adpater.addAuctions(list);
									}
								}
							} 

						}
					}, new HttpNetwork.NetErrorCallback() {

						@Override
						public void onError(HttpRequestPacket request,
								String errorMsg) {
							// On error the spinner stops and the failed page is given back.
							item.mSwipeRefresh.setRefreshing(false);						
							item.requesting = false;
							if (!reload) {
								item.page--;
							}
						}
					});
		}
	}
}
