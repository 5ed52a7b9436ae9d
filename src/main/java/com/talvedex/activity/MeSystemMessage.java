/*
 * Shows a paged list of system messages from the server, with pull-to-refresh and loading of
 * further pages when the list is scrolled to its end. Both paths go through request(refresh): a
 * refresh asks for the first page and replaces the list, while a load-more asks for loadPage and
 * appends to it. The messages list is shared with SystemMessageAdapter, which reads it directly,
 * so each change to it is followed by notifyDataSetChanged. loadPage, loadOver and loadTime keep
 * the paging and throttling state between calls.
 */
package com.talvedex.activity;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvibex.activity.BaseActivity;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpRequestPacket;
import com.lanvibex.http.HttpResponsePacket;
import com.lanvibex.util.DateUtil;
import com.lanvibex.util.ToastUtil;
import com.talvedex.Global;
import com.talvedex.R;
import com.talvedex.packet.HttpRequest;
import com.talvedex.packet.HttpStruct;

import java.util.ArrayList;

public class MeSystemMessage extends BaseActivity {
	SwipeRefreshLayout swipeRefreshLayout;
	ListView listMessage;
	SystemMessageAdapter adapter;
	ArrayList<HttpStruct.SystemMessage> messages = new ArrayList<HttpStruct.SystemMessage>();
	/**
	 * Set once a page comes back empty; it stops the scroll listener from asking for more until a
	 * later response brings a non-empty page.
	 */
	boolean loadOver;
	int loadPage;
	/**
	 * Time of the last accepted pull-to-refresh in milliseconds; the first request in initView
	 * leaves it at 0, so the first pull is never ignored.
	 */
	long loadTime;

	@Override
	protected void initView() {
		setContentView(R.layout.me_system_message);
		setupTitle("通知");

		loadTime = 0;
		loadOver = false;
		loadPage = Global.LOAD_PAGE_BEGIN;

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.topic_swipe_refresh);
		swipeRefreshLayout.setColorSchemeResources(R.color.tint_bar, R.color.yellow, R.color.orange, R.color.green);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// ignore pull-to-refresh within 10 seconds of the last load
				if (System.currentTimeMillis() - loadTime < 10 * 1000) {
					swipeRefreshLayout.setRefreshing(false);
				} else {
					loadTime = System.currentTimeMillis();
					request(true);
				}
			}
		});

		listMessage = (ListView) findViewById(R.id.list_message);
		adapter = new SystemMessageAdapter();
		listMessage.setAdapter(adapter);
		listMessage.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Asks for the next page only when the last item is visible, e.g. with 20 items a
				// last visible position of 19 triggers it; the count check keeps an empty list
				// from loading a page before the first refresh fills it.
				if (!loadOver && adapter.getCount() > 0 && view.getLastVisiblePosition() >= adapter.getCount() - 1) {
					request(false);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
		request(true);
	}

	void request(final boolean refresh) {
		// A refresh always starts over at the first page; otherwise loadPage is the next page
		// still to fetch.
		HttpRequest.GetSystemMessageList cmd = new HttpRequest.GetSystemMessageList(refresh ? Global.LOAD_PAGE_BEGIN : loadPage);
		HttpNetwork.getInstance().request(cmd, new HttpNetwork.NetResponseCallback() {
			@Override
			public void onResponse(HttpRequestPacket request, HttpResponsePacket response) {
				// getData shows the server message and gives null on an error code.
				ArrayList<HttpStruct.SystemMessage> list = (ArrayList<HttpStruct.SystemMessage>) response.getData(request.getResponseType());
				if (list != null) {
					if (refresh) {
						messages.clear();
						// Reset so that the increment below leaves loadPage one past the first
						// page after a refresh.
						loadPage = Global.LOAD_PAGE_BEGIN;
					}
					messages.addAll(list);
					loadPage++;
					// An empty page marks the end, and a later non-empty page clears the mark
					// again.
					loadOver = list.isEmpty();
					adapter.notifyDataSetChanged();
				}
				// Stops the spinner in every case, including when getData gave null and the list
				// was left as it was.
				swipeRefreshLayout.setRefreshing(false);
			}
		}, new HttpNetwork.NetErrorCallback() {
			@Override
			public void onError(HttpRequestPacket request, String errorMsg) {
				ToastUtil.showToast(errorMsg);
				swipeRefreshLayout.setRefreshing(false);
			}
		});
	}

	class SystemMessageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a row
			// is first inflated.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_system_message, null);
				viewHolder = new ViewHolder();
				viewHolder.imageHead = (ImageView) convertView.findViewById(R.id.image_head);
				viewHolder.textMessage = (TextView) convertView.findViewById(R.id.text_message);
				viewHolder.textTime = (TextView) convertView.findViewById(R.id.text_time);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			HttpStruct.SystemMessage message = messages.get(position);
			viewHolder.textMessage.setText(message.content);
			// addtime is scaled by 1000 before formatting, e.g. 1500 becomes 1500000; the long
			// literal keeps the product in long arithmetic.
			viewHolder.textTime.setText(DateUtil.getTimestampString(message.addtime * 1000L));
			return convertView;
		}
	}

	class ViewHolder {
		ImageView imageHead;
		TextView textMessage;
		TextView textTime;
	}
}
