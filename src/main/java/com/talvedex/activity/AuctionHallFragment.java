/*
 * Shows the auction hall as a pull-to-refresh grid of topic rooms, with the first topic drawn as a
 * large header picture and the rest as grid cells; tapping either opens that topic in
 * AuctionRoom2. onCreateView starts a user-info request that updates the shared Global user
 * fields. onActivityCreated then wires the views, creates the adapter the click handlers read
 * from, and sends the first topic-list request. Later topic requests come only from
 * pull-to-refresh, which is throttled to one every ten seconds.
 */
package com.talvedex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.android.volley.toolbox.NetworkImageView;
import com.lanvibex.activity.BaseFragment;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpRequestPacket;
import com.lanvibex.http.HttpResponsePacket;
import com.lanvibex.uiextention.GridViewWithHeaderAndFooter;
import com.lanvibex.util.MadeUtil;
import com.lanvibex.util.StringUtil;
import com.lanvibex.util.ToastUtil;
import com.talvedex.Global;
import com.talvedex.R;
import com.talvedex.adapter.AuctionHallGridAdpater;
import com.talvedex.packet.HttpRequest;
import com.talvedex.packet.HttpStruct;

import java.util.List;

public class AuctionHallFragment extends BaseFragment {

	private NetworkImageView mHeadPicture;
	private GridViewWithHeaderAndFooter mGridView;
	private AuctionHallGridAdpater mAdpater;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private long mLastRefreshTime = 0;
	private LinearLayout mStateLine;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("login", "我要请求用户信息数据了");
		// Sent before the layout exists, which is fine because its reply only touches Global
		// fields and shows a toast.
		requestUser();
		return inflater.inflate(R.layout.auction_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getView() returns the layout only after onCreateView has handed it back, so the views
		// are looked up here instead of there.
		mGridView = (GridViewWithHeaderAndFooter) getView().findViewById(R.id.auction_gridview);
		mSwipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.auction_swipe_refresh);

		mSwipeRefreshLayout.setColorSchemeResources(R.color.tint_bar, R.color.yellow, R.color.orange, R.color.green);

		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Ignore refreshes within 10 seconds of the previous one
				if (System.currentTimeMillis() - mLastRefreshTime < 10 * 1000) {
					// A pull within ten seconds of the last accepted one, e.g. 4000 ms after it,
					// only hides the spinner and sends nothing.
					mSwipeRefreshLayout.setRefreshing(false);
				} else {
					// mLastRefreshTime starts at 0, so the first pull is always accepted; the
					// initial load below does not set it.
					mLastRefreshTime = System.currentTimeMillis();
					request();
				}
			}
		});

		View header = LayoutInflater.from(getActivity()).inflate(R.layout.hall_grid_head, null);

		mHeadPicture = (NetworkImageView) header.findViewById(R.id.picture);
		mHeadPicture.setDefaultImageResId(R.drawable.default_image);

		mHeadPicture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HttpStruct.Topic topic = (HttpStruct.Topic) mAdpater.getItem(0);
				// No rooms yet (not loaded, or none on the server): nothing to open.
				if (topic == null)
					return;
				Log.d("宽的那个房间id", "####" + topic.id + "####");
				Intent intent = new Intent(getActivity(), AuctionRoom2.class);
				intent.putExtra("topic", topic);
				startActivity(intent);
			}
		});

		mGridView.addHeaderView(header);

		mAdpater = new AuctionHallGridAdpater(getActivity());
		mGridView.setAdapter(mAdpater);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The first topic is shown in the header, so grid items start at the second one
				HttpStruct.Topic topic = (HttpStruct.Topic) mAdpater.getItem(position + 1);
				Intent intent = new Intent(getActivity(), AuctionRoom2.class);
				Log.i("topicId", "id" + topic.id);
				intent.putExtra("topic", topic);
				startActivity(intent);
			}
		});

		// The spinner is shown by hand because setRefreshing(true) does not call the refresh
		// listener, and the first request is sent directly.
		mSwipeRefreshLayout.setRefreshing(true);
		request();

		// 设置沉浸式状态

		mStateLine = (LinearLayout) getView().findViewById(R.id.line_state);

		MadeUtil.setTranslucentStatus(getActivity());
		MadeUtil.solveScreenStateAdpater(mStateLine, getActivity());

	}

	private void request() {

		// Each response replaces the adapter's whole topic list instead of appending, so a refresh
		// shows exactly what the server returned.
		HttpNetwork.getInstance().request(new HttpRequest.GetTopicList(2), new HttpNetwork.NetResponseCallback() {

			@Override
			public void onResponse(HttpRequestPacket request, HttpResponsePacket response) {

				if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE) {
					List<HttpStruct.Topic> list = (List<HttpStruct.Topic>) response.getData(request.getResponseType());

					// A null or empty list leaves the previous topics and header picture in place
					// and only shows a toast.
					if (list == null || list.size() == 0) {
						ToastUtil.showToast("暂无房间");
					} else {
						HttpStruct.Topic topic = list.get(0);
						// The header shows topic 0's logo, the same topic its click listener opens
						// through getItem(0).
						mHeadPicture.setImageUrl(StringUtil.imgUrl(topic.logo), HttpNetwork.imageLoader());
						mAdpater.setTopics(list);
						mAdpater.notifyDataSetChanged();
					}
				}
				// The completion toast and spinner stop run for any response code; only a network
				// error skips the toast.
				ToastUtil.showToast("刷新完成");
				mSwipeRefreshLayout.setRefreshing(false);
			}
		}, new HttpNetwork.NetErrorCallback() {

			@Override
			public void onError(HttpRequestPacket request, String errorMsg) {
				mSwipeRefreshLayout.setRefreshing(false);
			}
		});
	}

	private void requestUser() {

		// The request carries the current Global uid, name and VIP flag; on success the reply's
		// isVip overwrites Global.isVip.
		final HttpRequest.GetUserInfo getUserInfo = new HttpRequest.GetUserInfo(Global.uid, Global.uname, Global.isVip);
		HttpNetwork.getInstance().request(getUserInfo, new HttpNetwork.NetResponseCallback() {

			@Override
			public void onResponse(HttpRequestPacket request, HttpResponsePacket response) {

				if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE) {

					Log.d("mytag", response.data + "@@");
					Global.userInfo = (HttpStruct.UserInfo) response.getData(request.getResponseType());

					// 这里设置vip判定的值
					Log.d("Global.userInfo.isVip", "####" + Global.userInfo.isVip + "####");
					Log.d("com.talvedex.Global.isVip", "####" + Global.isVip + "####");
					Log.d("getUserInfo.isvip", "####" + getUserInfo.isvip + "####");
					Log.d("getUserInfo.uid", "####" + getUserInfo.uid + "####");

					Global.isVip = Global.userInfo.isVip;
				}
				// The server message is toasted whatever the code, and with no error callback
				// given, a network failure shows nothing.
				ToastUtil.showToast(response.message);
			}
		});

	}
}
