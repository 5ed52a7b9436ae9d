/*
 * Runs a four-page pager in which each page is a pull-to-refresh list of topics loaded from the
 * server one page at a time. Each page's views and paging state live in an ItemHolder kept in
 * mItems; the holder is built the first time its position is shown and survives destroyItem.
 * request does all loading: a reload starts at page 0 and replaces rows, and a load-more moves to
 * the next page and appends. Its callbacks stop the spinner, clear requesting, undo the page step
 * on failure, and choose between the list and the no-data view.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpRequestPacket;
import com.lanvibex.http.HttpResponsePacket;
import com.talvedex.R;
import com.talvedex.activity.TopicAuctions;
import com.talvedex.packet.HttpRequest;
import com.talvedex.packet.HttpStruct;

import java.util.List;

public class TopicHistoryPageAdapter extends PagerAdapter {

	private Context mContext;
	/**
	 * Per-page state. page is the zero-based index of the last requested page. type is sent with
	 * the query. hasmore turns false after an empty page and blocks load-more until a reload.
	 */
	private class ItemHolder {
		View mRoot;
		public int page = 0;
		public TopicAdpater adpater;
		public ListView mListView;
		public SwipeRefreshLayout mSwipeRefresh;
		public View mNoDataLayer;
		public int type = 0;
		public boolean hasmore = true;
		/** True while a page request is out, so one scroll gesture asks for one page. */
		public boolean requesting;
	}

	/**
	 * Indexed by pager position; a slot stays null until instantiateItem first builds that page.
	 */
	private ItemHolder[] mItems = new ItemHolder[4];

	
	public TopicHistoryPageAdapter(Context context) {
		mContext =context;
		for (int i = 0; i < mItems.length; i++) {
			mItems[i] = null;
		}
	}

	@Override
	public int getCount() {
		// Must match the length of mItems, because positions index that array directly.
		return 4;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (mItems[position] != null) {
			// Detaches only the view. The holder and its rows are kept for when the page is shown
			// again.
			container.removeView(mItems[position].mRoot);
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Building the views, listeners and first request happens once per position.
		if (null == mItems[position]) {
			final ItemHolder item = new ItemHolder();
			item.mRoot = LayoutInflater.from(mContext).inflate(R.layout.topic_list_page,
					null);

			item.mListView = (ListView) item.mRoot.findViewById(R.id.topic_list);
			item.mSwipeRefresh = (SwipeRefreshLayout) item.mRoot
					.findViewById(R.id.topic_list_swiperefresh);
			item.adpater = new TopicAdpater(mContext);
			item.mListView.setAdapter(item.adpater);
	
			item.page = 0;
			// The type equals the position, 0 through 3, and is sent to GetTopicList with kind 1.
			item.type = position;
			item.mNoDataLayer = item.mRoot.findViewById(R.id.linearlayout_no_order);
			// Stays visible until a response brings rows.
			item.mNoDataLayer.setVisibility(View.VISIBLE);
			item.mListView.setVisibility(View.GONE);
			mItems[position] = item;

			item.mSwipeRefresh
					.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
						@Override
						public void onRefresh() {
							request(item, true);
						}

					});

			item.mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					// Fires on any scroll state change while the last row is visible and no page
					// is on its way. Once hasmore is false, request only stops the spinner.
					if (!item.requesting && view.getLastVisiblePosition() == item.adpater
							.getCount() - 1) {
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
					HttpStruct.Topic topic = (HttpStruct.Topic) item.adpater.getItem(position);
					
					Intent intent = new Intent(mContext,
							TopicAuctions.class);
					intent.putExtra("topic", topic);
					mContext.startActivity(intent);
					
				}
			});
			
			// The initial load at page 0.
			request(item, true);
		}

		// Adds the root at index 0 on every call, for new and reused pages alike.
		container.addView(mItems[position].mRoot, 0);
		return mItems[position].mRoot;
	}
	
	
	public void request(final ItemHolder item, final boolean reload) {
		// With no more pages, a load-more only stops the spinner and sends nothing.
		if(!item.hasmore && !reload){
			item.mSwipeRefresh.setRefreshing(false);
		}else{
			if (reload) {
				item.page = 0;
			} else {
				// Stepped before sending and undone in the callbacks on failure. For example, page
				// 1 becomes 2, and an error sets it back to 1.
				item.page++;
			}
			item.mSwipeRefresh.setRefreshing(true);
			item.requesting = true;
			HttpNetwork.getInstance().request(
					new HttpRequest.GetTopicList(1, item.type, item.page),
					new HttpNetwork.NetResponseCallback() {

						@Override
						public void onResponse(HttpRequestPacket request,
								HttpResponsePacket resp) {
							item.mSwipeRefresh.setRefreshing(false);
							item.requesting = false;
							// A refused page is given back, so the next load-more asks for it again.
							if(resp.code != HttpNetwork.SUCCESS_RESPONCE_CODE && !reload){
								item.page--;
							}
							if(resp.code == HttpNetwork.SUCCESS_RESPONCE_CODE){
								List<HttpStruct.Topic> data = resp.getData(request
										.getResponseType());
								// A null or empty successful reply ends paging. The no-data view
								// shows only when the adapter is still empty.
								if(data!=null&&!data.isEmpty()){
									item.mNoDataLayer.setVisibility(View.GONE);
									item.mListView.setVisibility(View.VISIBLE);
									// Any non-empty page allows load-more again, including after
									// an earlier end.
									item.hasmore = true;
									if(reload){
										item.adpater.setTopics(data);
									}else{
										item.adpater.addTopics(data);
									}
								}else{
									item.hasmore = false;
									if(item.adpater.getCount()==0){
										item.mNoDataLayer.setVisibility(View.VISIBLE);
										item.mListView.setVisibility(View.GONE);
									}
								}
							}
						}
					}, new HttpNetwork.NetErrorCallback() {
						@Override
						public void onError(HttpRequestPacket request,
								String errorMsg) {
							item.mSwipeRefresh.setRefreshing(false);
							item.requesting = false;
							// A failed reload keeps page at 0; only a load-more's increment is
							// undone.
							if(!reload){
								item.page--;
							}
						}
					});
		}	
	}

	
}
