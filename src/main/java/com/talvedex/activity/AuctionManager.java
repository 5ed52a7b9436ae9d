/*
 * Lists the current user's auctions with pull-to-refresh and loads further pages when the list is
 * scrolled to its last row. Refresh and paging both go through request, which shares mPage,
 * mHasMore and mRequesting to prevent overlapping requests and paging past the end. A failed page
 * request rolls mPage back so the same page can be fetched again. Tapping a row opens its detail
 * screen, and the upload icon opens AuctionSongpai with the id of the topic passed in as "topic".
 */
package com.talvedex.activity;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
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

import java.util.ArrayList;
import java.util.List;

public class AuctionManager extends BaseActivity {
	
	/**
	 * A pull within 10 seconds of the last accepted one is dropped.
	 */
	private long mLastRefreshTime = 0;
	private int mPage = 0;
	/**
	 * Cleared by an empty page and set back only by an accepted pull refresh.
	 */
	private boolean mHasMore = true;
	/**
	 * True while a request is in flight, so further scroll or refresh triggers are ignored.
	 */
	private boolean mRequesting = false;
	HttpStruct.Topic mTopic;

	@Override
	protected void initView() {
		setContentView(R.layout.auction_manager);
		
		mTopic = (HttpStruct.Topic) getIntent().getSerializableExtra("topic");
		
		mAuctionsListView = (ListView) findViewById(R.id.auction_manager_list);
		mAdpater = new AuctionAdpater(this);
		mAdpater.setType(1);
		mAuctionsListView.setAdapter(mAdpater);

		mNoDataView = findViewById(R.id.linearlayout_no_auction);
		mNoDataView.setVisibility(View.GONE);
		
		mAuctionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View arg1, int position, long arg3) {
				HttpStruct.Auction auction = (HttpStruct.Auction) mAdpater.getItem(position);

				Intent intent = new Intent(AuctionManager.this, AuctionDetailActivity.class);
				intent.putExtra("auction_id", auction.id);
				startActivity(intent);
			}
		});

		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.tint_bar, R.color.yellow, R.color.orange, R.color.green);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {

				// A pull 4 seconds after the previous accepted one only stops the spinner.
				if (System.currentTimeMillis() - mLastRefreshTime < 10000) {
					mSwipeRefreshLayout.setRefreshing(false);
				} else {
					mLastRefreshTime = System.currentTimeMillis();
					// Reset first, because request refuses to run while mHasMore is false.
					mHasMore = true;
					request(true);
				}
			}
		});

		mAuctionsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Fires on every scroll state change while the last row is visible; repeats are
				// stopped by mRequesting.
				if (view.getLastVisiblePosition() == mAdpater.getCount() - 1) {
					request(false);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		
		// The first load leaves mLastRefreshTime at 0, so the first pull refresh is never
		// throttled.
		mSwipeRefreshLayout.setRefreshing(true);
		request(true);
		
		setupTitle("我的拍品");
		ImageView upload = new ImageView(this);
		upload.setImageResource(R.drawable.upload_ico);
		upload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AuctionManager.this, AuctionSongpai.class);
				intent.putExtra("tid", mTopic.id);
				startActivity(intent);
			}
		});
		setupRightView(upload);
	}

	public void request(final boolean reload) {
		if (!mHasMore || mRequesting) {
			// Stopping the spinner here keeps a pull that is refused from spinning on.
			mSwipeRefreshLayout.setRefreshing(false);
			return;
		}
		
		if (reload) {
			// A reload restarts at the first page; otherwise the page number is advanced before
			// the call, so after page 2 the request asks for page 3.
			mPage = Global.LOAD_PAGE_BEGIN;
		} else {
			mPage++;
		}
		mRequesting = true;

		// Global.uid is parsed as a decimal int for the request.
		HttpNetwork.getInstance().request(new HttpRequest.GetUserAuctions(Integer.parseInt(Global.uid), mPage), new HttpNetwork.NetResponseCallback() {
			@Override
			public void onResponse(HttpRequestPacket request, HttpResponsePacket response) {
				mSwipeRefreshLayout.setRefreshing(false);
				mRequesting = false;
				// A refused page is given back, so the next scroll asks for it again.
				if (response.code != HttpNetwork.SUCCESS_RESPONCE_CODE && !reload) {
					// Only page requests roll back; on a reload mPage already holds the first
					// page.
					mPage--;
				}

				if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE) {
					List<HttpStruct.Auction> list = (List<HttpStruct.Auction>) response.getData(request.getResponseType());
					
					if (list == null || list.isEmpty()) {
						
						// An empty page ends paging, and an empty reload clears the old rows. The
						// no-data view shows only when nothing has been loaded.
						mHasMore = false;
						if (reload) {
							mAdpater.setAuctions(new ArrayList<HttpStruct.Auction>());
						}
						
						if (mAdpater.getCount() == 0) {
							mNoDataView.setVisibility(View.VISIBLE);
						}
					} else {
						
						mNoDataView.setVisibility(View.GONE);
						
						mHasMore = true;
						if (reload) {
							mAdpater.setAuctions(list);
						} else {
							mAdpater.addAuctions(list);
						}
					}
				}	
			}
		}, new HttpNetwork.NetErrorCallback() {
			@Override
			public void onError(HttpRequestPacket request, String errorMsg) {
				mSwipeRefreshLayout.setRefreshing(false);
				mRequesting = false;
				// Like a refused response, an error gives the page back so page 3 is asked for
				// again on the next scroll.
				if (!reload) {
					mPage--;
				}
			}
		});
	}

	AuctionAdpater mAdpater;
	ListView mAuctionsListView;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private View mNoDataView;

}
