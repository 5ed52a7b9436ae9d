package com.talvedex.activity;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanvibex.activity.BaseActivity;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpRequestPacket;
import com.lanvibex.http.HttpResponsePacket;
import com.talvedex.Global;
import com.talvedex.R;
import com.talvedex.adapter.AuctionAdpater;
import com.talvedex.packet.HttpRequest;
import com.talvedex.packet.HttpStruct;

import java.util.List;

public class AuctionFilter extends BaseActivity {

	ListView mListView;
	SwipeRefreshLayout mSwipeRefresh;
	AuctionAdpater adpater;
	View mRoot;
	View mNoDataLayer;
	HttpRequest.AuctionFilter filter;
	boolean hasmore = true;
	/** True while a page request is out, so one scroll gesture asks for one page. */
	boolean requesting;

	@Override
	protected void initView() {
		setContentView(R.layout.auction_filter);

		setupTitle("单品筛选");

		// The caller must pass the request as a serializable "filter" extra. request() changes its
		// page field.
		filter = (HttpRequest.AuctionFilter) getIntent().getSerializableExtra("filter");

		mListView = (ListView) findViewById(R.id.auction_list);
		adpater = new AuctionAdpater(this);
		mListView.setAdapter(adpater);

		mNoDataLayer = findViewById(R.id.linearlayout_no_order);
		// The empty-state view shows until the first non-empty page arrives.
		mNoDataLayer.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);

		mSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.auction_list_swiperefresh);

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Load the next page once the last item is visible and no page is on its way
				if (!requesting && view.getLastVisiblePosition() == adpater.getCount() - 1) {
					request(false);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HttpStruct.Auction auction = (HttpStruct.Auction) adpater.getItem(position);
				Intent intent = new Intent(AuctionFilter.this, AuctionDetailActivity.class);
				intent.putExtra("auction_id", auction.id);
				startActivity(intent);
			}
		});

		mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				request(true);
			}
		});

		request(true);
	}

	public void request(final boolean reload) {

		// hasmore goes back to true only after a non-empty page. After an empty page only a
		// pull-to-refresh reload is sent.
		if (!hasmore && !reload) {
			mSwipeRefresh.setRefreshing(false);
		} else {
			// Pages count from 0. A reload sends page 0, then two scroll loads send pages 1 and 2.
			if (reload)
				filter.page = Global.LOAD_PAGE_BEGIN;
			else
				filter.page++;

			mSwipeRefresh.setRefreshing(true);
			requesting = true;
			HttpNetwork.getInstance().request(filter, new HttpNetwork.NetResponseCallback() {

				@Override
				public void onResponse(HttpRequestPacket request, HttpResponsePacket response) {
					mSwipeRefresh.setRefreshing(false);
					requesting = false;
					// Any other code only stops the spinner and gives the page back, so the next
					// scroll asks for it again. The list and hasmore stay as they were.
					if (response.code != HttpNetwork.SUCCESS_RESPONCE_CODE && !reload)
						filter.page--;
					if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE) {
						List<HttpStruct.Auction> list = (List<HttpStruct.Auction>) response.getData(request
								.getResponseType());

						// An empty page marks the end of the data. The empty-state view appears
						// only if nothing was loaded before.
						if (list == null || list.isEmpty()) {
							hasmore = false;

							if (adpater.getCount() == 0) {
								mNoDataLayer.setVisibility(View.VISIBLE);
								mListView.setVisibility(View.GONE);
							}
						} else {
							mNoDataLayer.setVisibility(View.GONE);
							mListView.setVisibility(View.VISIBLE);
							hasmore = true;
							// A reload replaces the adapter contents. A scroll load appends to
							// them.
							if (reload)
								adpater.setAuctions(list);
							else
								adpater.addAuctions(list);

						}

					}
				}
			}, new HttpNetwork.NetErrorCallback() {

				@Override
				public void onError(HttpRequestPacket request, String errorMsg) {
					// The failed page is given back, so the next scroll asks for it again.
					mSwipeRefresh.setRefreshing(false);
					requesting = false;
					if (!reload)
						filter.page--;
				}
			});
		}
	}
}
