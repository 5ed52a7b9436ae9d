/*
 * Pages a view pager between two topic lists, each with pull-to-refresh, paging on scroll and an
 * empty-state layer. Each page is built once on first instantiation, kept in mItems and loads page
 * 0 right away. After that, request drives all loading: a reload refetches from page 0, and a
 * load-more asks for the next page. Per-page counters, the more-pages flag and the in-flight flag
 * live in that page's ItemHolder and are changed only through request and its callbacks.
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

public class RoomPageAdapter extends PagerAdapter {
	/**
	 * One holder per pager page; the array length fixes the page count at two.
	 */
	private ItemHolder[] mItems = new ItemHolder[2];
	private Context mContext;

	public RoomPageAdapter(Context context) {
		mContext = context;
		for (int i = 0; i < mItems.length; i++) {
			mItems[i] = null;
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Only the view is removed; the holder stays, so a page shown again is re-added as is,
		// with its rows, and is not reloaded.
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
					R.layout.topic_list_page, null);
			item.mListView = (ListView) item.mRoot
					.findViewById(R.id.topic_list);
			item.mSwipeRefresh = (SwipeRefreshLayout) item.mRoot
					.findViewById(R.id.topic_list_swiperefresh);
			item.adpater = new TopicAdpater(mContext);
			item.mListView.setAdapter(item.adpater);
			item.page = 0;
			// The server list type is the page index plus 2: page 0 asks for type 2 and page 1 for
			// type 3.
			item.type = position + 2;
			item.mNoDataLayer = item.mRoot
					.findViewById(R.id.linearlayout_no_order);
			// The empty-state layer shows until the first non-empty response arrives.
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
			item.mListView
					.setOnScrollListener(new AbsListView.OnScrollListener() {
						@Override
						public void onScrollStateChanged(
								AbsListView view, int scrollState) {
							// Loads the next page when the scroll state changes while the last row
							// is visible and no page is on its way.
							if (!item.requesting && view.getLastVisiblePosition() == item.adpater
									.getCount() - 1) {
								request(item, false);
							}
						}

						@Override
						public void onScroll(AbsListView view,
								int firstVisibleItem, int visibleItemCount,
								int totalItemCount) {
						}
					});
			item.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					HttpStruct.Topic topic = (HttpStruct.Topic) item.adpater
							.getItem(position);
					Intent intent = new Intent(mContext,TopicAuctions.class);
					intent.putExtra("topic", topic);
					mContext.startActivity(intent);
				}
			});
			request(item, true);
		}
		// The view is added at index 0, which places it before any other children of the
		// container.
		container.addView(mItems[position].mRoot, 0);
		return mItems[position].mRoot;
	}

	@Override
	public int getCount() {
		return mItems.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * Reloads an already built page from its first page; an index out of range or a page not yet
	 * built is ignored.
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
	 * 加载专题列表，reload为true时从第一页重新加载，否则加载下一页
	 * 
	 * @param item
	 * @param reload
	 */
	public void request(final ItemHolder item, final boolean reload) {
		// Once an empty response has cleared hasmore, paging only stops the spinner; a reload
		// still starts again from page 0.
		if (!item.hasmore && !reload) {
			item.mSwipeRefresh.setRefreshing(false);
		} else {
			// page holds the number of the last page asked for: a reload sets it to 0, and a
			// load-more moves it up before asking.
			if(reload){
				item.page = 0;
			}else {
				item.page ++;
			}
			item.mSwipeRefresh.setRefreshing(true);
			item.requesting = true;
			HttpNetwork
					.getInstance()
					.request(
							new HttpRequest.GetTopicList(1, item.type,
									item.page),
							new HttpNetwork.NetResponseCallback() {

								@Override
								public void onResponse(
										HttpRequestPacket request,
										HttpResponsePacket response) {
									item.mSwipeRefresh.setRefreshing(false);
									item.requesting = false;
									// A refused page is given back, so the next load-more asks
									// for it again.
									if (response.code != HttpNetwork.SUCCESS_RESPONCE_CODE && !reload) {
										item.page--;
									}
									if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE) {
										List<HttpStruct.Topic> topics = response
												.getData(request
														.getResponseType());
										// An empty reload does not clear the existing rows, and
										// the empty-state layer appears only when the list already
										// holds nothing.
										if (topics == null || topics.isEmpty()) {
											item.hasmore = false;
											if (item.adpater.getCount() == 0) {
												item.mNoDataLayer
														.setVisibility(View.VISIBLE);
												item.mListView
														.setVisibility(View.GONE);
											}
										} else {
											item.mNoDataLayer
													.setVisibility(View.GONE);
											item.mListView
													.setVisibility(View.VISIBLE);
											item.hasmore = true;
											// A reload replaces the rows, while a load-more
											// appends to them.
											if (reload) {
												item.adpater.setTopics(topics);
											} else {
												item.adpater.addTopics(topics);
											}
										}
									}
								}
							}, new HttpNetwork.NetErrorCallback() {
								@Override
								public void onError(HttpRequestPacket request,
										String errorMsg) {
									// On error the spinner stops and the failed page is given
									// back.
									item.mSwipeRefresh.setRefreshing(false);
									item.requesting = false;
									if (!reload) {
										item.page--;
									}
								}
							});
		}
	}

	/**
	 * Per-page state shared between instantiateItem's listeners and request's callbacks.
	 */
	private class ItemHolder {
		SwipeRefreshLayout mSwipeRefresh;
		View mRoot;
		ListView mListView;
		TopicAdpater adpater;
		View mNoDataLayer;
		int page = 0;
		int type = 0;
		boolean hasmore = true;
		/** True while a page request is out, so one scroll gesture asks for one page. */
		boolean requesting;
	}
}
