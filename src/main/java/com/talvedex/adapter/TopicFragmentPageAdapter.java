/*
 * Runs a three-page pager in which each page is a pull-to-refresh list of topics fetched from the
 * server one page at a time. Each page's views and paging state live in an ItemHolder in mItems.
 * The holder is built the first time the pager asks for that position, and destroyItem only
 * detaches its root view. request drives all loading: a reload resets to page 0 and replaces the
 * rows, and a load-more steps the page up and appends. Its callbacks stop the spinner, clear
 * requesting, give back the page number on failure, and switch between the list and the no-data
 * view. Page types are position+2. Types below 4 query with kind 1, and type 4 uses a RoomAdpater
 * with kind 2.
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

public class TopicFragmentPageAdapter extends PagerAdapter {

	private Context mContext;
	/**
	 * Per-page state. page is the zero-based index of the last requested page. type selects the
	 * query. hasmore turns false after an empty page and blocks load-more until the next reload.
	 */
	private class ItemHolder {
		View mRoot;
		public int page = 0;
		public TopicAdpater adpater;
		public RoomAdpater roomAdapter;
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
	private ItemHolder[] mItems = new ItemHolder[3];

	
	public TopicFragmentPageAdapter(Context context) {
		mContext =context;
		for (int i = 0; i < mItems.length; i++) {
			mItems[i] = null;
		}
	}

	@Override
	public int getCount() {
		// Must match the length of mItems, because positions index that array directly.
		return 3;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// instantiateItem returns the page's root view as its key, so an identity comparison pairs
		// each key with its view.
		return arg0 == arg1;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Only the view is removed. The holder and its loaded rows stay, so returning to the page
		// shows them again with no new request.
		if (mItems[position] != null) {
			container.removeView(mItems[position].mRoot);
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Views, listeners and the first request happen only once per position.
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
			// Positions 0, 1 and 2 map to types 2, 3 and 4. Types 2 and 3 load topic lists, and
			// request routes type 4 to the room list.
			item.type = position+2;
			item.mNoDataLayer = item.mRoot.findViewById(R.id.linearlayout_no_order);
			// The no-data view shows until the first response that carries rows.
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
					// Any scroll state change while the last row is visible and no page is on its
					// way asks for the next page. The count is that of the adapter backing the
					// list (roomAdapter on the room page). request ignores this once hasmore is false.
					if (!item.requesting && view.getLastVisiblePosition() == view.getCount() - 1) {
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
					// Reads from the topic adapter. On the room page, request replaces this
					// listener with one that reads from roomAdapter.
					HttpStruct.Topic topic = (HttpStruct.Topic) item.adpater.getItem(position);
					
					Intent intent = new Intent(mContext,
							TopicAuctions.class);
					intent.putExtra("topic", topic);
					mContext.startActivity(intent);
					
				}
			});
			
			// The initial load, with reload true so it starts at page 0.
			request(item, true);
		}

		// Runs for both new and reused pages, since destroyItem detached the root.
		container.addView(mItems[position].mRoot, 0);
		return mItems[position].mRoot;
	}
	
	/**
	 * Indexes outside 0..2, or pages not yet built, are ignored.
	 */
	public void reloadPage(int index) {
		if (index >= 0 && index < mItems.length) {
			ItemHolder item = mItems[index];
			if (item != null) {
				request(item, true);
			}
		}
	}
	
	public void request(final ItemHolder item, final boolean reload) {
		// Once the list is exhausted, a load-more only stops the spinner. This keeps repeated
		// scrolls at the bottom from sending requests for pages that return nothing.
		if(!item.hasmore && !reload){
			item.mSwipeRefresh.setRefreshing(false);
		}else{
			if (reload) {
				item.page = 0;
			} else {
				// The page number moves before the request is sent, and the callbacks undo it on
				// failure. For example, page 2 becomes 3 for the request, and an error sets it
				// back to 2.
				item.page++;
			}
			item.mSwipeRefresh.setRefreshing(true);
			item.requesting = true;
			// Types 2 and 3, which are pager positions 0 and 1.
			if(item.type<4){
				HttpNetwork.getInstance().request(
						new HttpRequest.GetTopicList(1, item.type, item.page),
						new HttpNetwork.NetResponseCallback() {

							@Override
							public void onResponse(HttpRequestPacket request,
									HttpResponsePacket resp) {
								item.mSwipeRefresh.setRefreshing(false);
								item.requesting = false;
								// A refused page is given back, so the next load-more asks for
								// it again.
								if(resp.code != HttpNetwork.SUCCESS_RESPONCE_CODE && !reload){
									item.page--;
								}
								if(resp.code == HttpNetwork.SUCCESS_RESPONCE_CODE){
									List<HttpStruct.Topic> data = resp.getData(request
											.getResponseType());
									// A successful reply that is null or empty marks the end of
									// the list. The no-data view returns only if the adapter holds
									// no rows.
									if(data!=null&&!data.isEmpty()){
										item.mNoDataLayer.setVisibility(View.GONE);
										item.mListView.setVisibility(View.VISIBLE);
										// Set true again after any non-empty page, so a reload
										// re-enables load-more after the end was reached.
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
								// A failed reload leaves page at 0, so only a load-more has its
								// increment undone.
								if(!reload){
									item.page--;
								}
							}
						});
			}else{
				// The room adapter is made once, so later pages are appended to its rows.
				if (item.roomAdapter == null) {
					item.roomAdapter = new RoomAdpater(mContext);
					item.mListView.setAdapter(item.roomAdapter);
				}
				// For type 4 this gives status 1, sent with kind 2.
				int status = item.type-3;
				HttpNetwork.getInstance().request(
						new HttpRequest.GetTopicList(2, status, item.page),
						new HttpNetwork.NetResponseCallback() {

							@Override
							public void onResponse(HttpRequestPacket request,
									HttpResponsePacket resp) {
								item.mSwipeRefresh.setRefreshing(false);
								item.requesting = false;
								// A refused page is given back, so the next load-more asks for
								// it again.
								if(resp.code != HttpNetwork.SUCCESS_RESPONCE_CODE && !reload){
									item.page--;
								}
								if(resp.code == HttpNetwork.SUCCESS_RESPONCE_CODE){
									List<HttpStruct.Topic> data = resp.getData(request
											.getResponseType());
									// The same rules as the topic branch, applied to roomAdapter.
									if(data!=null&&!data.isEmpty()){
										item.mNoDataLayer.setVisibility(View.GONE);
										item.mListView.setVisibility(View.VISIBLE);
										item.hasmore = true;
										if(reload){
											item.roomAdapter.setTopics(data);
										}else{
											item.roomAdapter.addTopics(data);
										}
									}else{
										item.hasmore = false;
										if(item.roomAdapter.getCount()==0){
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
								if(!reload){
									item.page--;
								}
							}
						});
				// Clicks are rebound here so they read from roomAdapter, which now backs the list.
				item.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						HttpStruct.Topic topic = (HttpStruct.Topic) item.roomAdapter.getItem(position);
						
						Intent intent = new Intent(mContext,
								TopicAuctions.class);
						intent.putExtra("topic", topic);
						mContext.startActivity(intent);
						
					}
				});
			}
		}	
	}

	
}
