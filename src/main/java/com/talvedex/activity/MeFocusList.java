/*
 * Shows the user's followed items, either auctions or topics, in a pull-to-refresh list, and swaps
 * in an empty-state view when nothing is followed. request fetches the list and either replaces or
 * appends the rows in FocusItemAdapter. Each row's button asks for confirmation, sends an unfollow
 * request, and removes the row locally on success. A broadcast receiver only sets needRefresh, and
 * updateView performs the reload. Tapping a row opens auction details or one of two topic screens.
 */
package com.talvedex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.lanvibex.activity.BaseActivity;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpRequestPacket;
import com.lanvibex.http.HttpResponsePacket;
import com.lanvibex.util.DateUtil;
import com.lanvibex.util.StringUtil;
import com.lanvibex.util.ToastUtil;
import com.talvedex.Global;
import com.talvedex.R;
import com.talvedex.packet.HttpRequest;
import com.talvedex.packet.HttpStruct;
import com.talvedex.packet.HttpStruct.FocusInfo;

import java.util.ArrayList;

public class MeFocusList extends BaseActivity
{
	FocusItemAdapter	adapter;
	ListView			focusList;
	SwipeRefreshLayout	swipeRefreshLayout;
	/**
	 * Registered in initView and unregistered in onDestroy; setting it to null afterwards prevents
	 * a second unregister.
	 */
	BroadcastReceiver	receiver;
	
	View noFocusView;

	/**
	 * needRefresh is set by the focus-change broadcast and consumed by updateView. loadTime is the
	 * millisecond time of the last accepted pull, used to throttle pulls.
	 */
	boolean				needRefresh;
	long				loadTime;

	@Override
	protected void initView()
	{
		setContentView(R.layout.me_focus_list);
		setupTitle("我的关注");
		// Starting at zero lets the first pull pass the ten-second throttle.
		loadTime = 0;
		
		focusList = (ListView)findViewById(R.id.list_focus);
		noFocusView = findViewById(R.id.linearlayout_no_focus);
		swipeRefreshLayout = (SwipeRefreshLayout)this
				.findViewById(R.id.topic_swipe_refresh);
		swipeRefreshLayout.setColorSchemeResources(R.color.tint_bar,
				R.color.yellow, R.color.orange, R.color.green);

		swipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

					@Override
					public void onRefresh()
					{
						// A pull within 10 seconds of the last accepted pull only stops the
						// spinner. For example, a pull 8 s after one is ignored, while a pull at
						// 12 s reloads. The initial load and broadcast-driven reloads do not touch
						// loadTime.
						if (System.currentTimeMillis() - loadTime < 10 * 1000) {
							swipeRefreshLayout.setRefreshing(false);
						} else {
							loadTime = System.currentTimeMillis();
							request(true);
						}
					}
				});
		
		adapter = new FocusItemAdapter();
		focusList.setAdapter(adapter);
		focusList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				HttpStruct.FocusInfo focus = (HttpStruct.FocusInfo)adapter.getItem(position);
				// Type 1 rows open the auction detail screen by pid. Every other type is treated
				// as a topic and needs the embedded topic object.
				if (focus.type == 1) {
					Intent auctionIntent = new Intent(MeFocusList.this,
							AuctionDetailActivity.class);
					auctionIntent.putExtra("auction_id", focus.pid);
					startActivity(auctionIntent);
				} else {
					if (focus.topic != null) {
						// Topic type 2 opens AuctionRoom with the topic alone. Other topic types
						// open TopicAuctions with both pid and topic.
						if (focus.topic.type == 2) {
							Intent topicIntent = new Intent(MeFocusList.this,
									AuctionRoom.class);
							topicIntent.putExtra("topic", focus.topic);
							startActivity(topicIntent);
						} else {
							Intent topicIntent = new Intent(MeFocusList.this,
									TopicAuctions.class);
							topicIntent.putExtra("auction_id", focus.pid);
							topicIntent.putExtra("topic", focus.topic);
							startActivity(topicIntent);
						}

					} else {
						ToastUtil.showToast("专场不存在");
					}

				}
			}
		});
		
		// The spinner is turned on here because a load started from code does not go through
		// onRefresh.
		swipeRefreshLayout.setRefreshing(true);
		request(true);
		
		// The receiver only sets a flag, so the reload waits until updateView runs instead of
		// firing once per broadcast.
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent)
			{
				needRefresh = true;
			}
		};
		registerReceiver(receiver, new IntentFilter(Global.RECIVER_FOCUS_CHANGE));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	@Override
	protected void updateView()
	{
		// The flag is cleared before the request, so a broadcast arriving while the request is in
		// flight schedules one more reload.
		if (needRefresh) {
			needRefresh = false;
			swipeRefreshLayout.setRefreshing(true);
			request(true);
		}
	}

	/**
	 * head true replaces the adapter's rows, and false appends; every call here passes true.
	 */
	void request(final boolean head)
	{
		HttpRequest.GetFocusList getFocusList = new HttpRequest.GetFocusList();
		HttpNetwork
				.getInstance()
				.request(getFocusList, new HttpNetwork.NetResponseCallback() {

					@Override
					public void onResponse(HttpRequestPacket request,
							HttpResponsePacket response)
					{
						if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE) {
							ArrayList<HttpStruct.FocusInfo> list = (ArrayList<HttpStruct.FocusInfo>) response
									.getData(request.getResponseType());
							// A null payload becomes an empty list, so a head load clears the old
							// rows and shows the empty view.
							if (list == null) {
								list = new ArrayList<HttpStruct.FocusInfo>();
							}
							if (head) {
								adapter.setList(list);
							} else {
								adapter.addList(list);
							}
							
							// Visibility follows the adapter's count after merging, so appending
							// to existing rows keeps the list shown.
							if(adapter.getCount() == 0){
								noFocusView.setVisibility(View.VISIBLE);
								focusList.setVisibility(View.GONE);
							}else{
								noFocusView.setVisibility(View.GONE);
								focusList.setVisibility(View.VISIBLE);
							}
						} else {
							ToastUtil.showToast(response.message);
						}
						
						// The spinner is stopped on success, on a failure response and on a
						// network error alike.
						swipeRefreshLayout.setRefreshing(false);
					}
				}, new HttpNetwork.NetErrorCallback() {

					@Override
					public void onError(HttpRequestPacket request,
							String errorMsg)
					{
						ToastUtil.showToast(errorMsg);
						swipeRefreshLayout.setRefreshing(false);
					}
				});
	}

	/**
	 * tv1 to tv4 mean different things per layout. Auction rows fill title, price, bid count and
	 * time, plus state. Topic rows fill only tv1 to tv3 and btnFocus, so tv4 and state stay null
	 * there.
	 */
	class ViewHolder
	{
		int					type;
		NetworkImageView	imageHead;
		TextView			tv1, tv2, tv3, tv4;
		Button				btnFocus;
		ImageView			state;
	}

	class FocusItemAdapter extends BaseAdapter
	{
		ArrayList<FocusInfo>	list;

		public FocusItemAdapter()
		{
			list = new ArrayList<FocusInfo>();
		}

		/**
		 * Refills the same list object in place, which the unfollow callbacks later remove from. A
		 * null argument is ignored and leaves the rows as they were.
		 */
		public void setList(ArrayList<FocusInfo> list)
		{
			if (list != null) {
				this.list.clear();
				this.list.addAll(list);
				notifyDataSetChanged();
			}
		}

		public void addList(ArrayList<FocusInfo> list)
		{
			if (list != null) {
				this.list.addAll(list);
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public Object getItem(int position)
		{
			return list.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final FocusInfo focus = (FocusInfo)getItem(position);
			ViewHolder holder;
			// Indexed by getAuctionType(). Index 0 holds 0, which clears the image, and types 3
			// and 4 share the ended drawable.
			int[] STATE_VALUE = {0,R.drawable.auction_state_waiting,R.drawable.auction_state_biding,R.drawable.auction_state_end,R.drawable.auction_state_end};
			// A recycled view is reused only when its holder's type equals the row's type;
			// otherwise the layout for this row's type is inflated with a fresh holder.
			if (convertView == null
					|| ((ViewHolder)convertView.getTag()).type != focus.type) {
				if (focus.type == 1) {
					convertView = getLayoutInflater().inflate(
							R.layout.item_focus, null);
					holder = new ViewHolder();
					holder.imageHead = (NetworkImageView)convertView
							.findViewById(R.id.image_head);
					holder.tv1 = (TextView)convertView
							.findViewById(R.id.text_title);
					holder.tv2 = (TextView)convertView
							.findViewById(R.id.text_price);
					holder.tv3 = (TextView)convertView
							.findViewById(R.id.bid_count);
					holder.tv4 = (TextView)convertView
							.findViewById(R.id.text_time);
					holder.btnFocus = (Button)convertView
							.findViewById(R.id.btn_focus);
					holder.state = (ImageView)convertView
							.findViewById(R.id.auction_state);
					convertView.setTag(holder);
					
				} else {
					convertView = getLayoutInflater().inflate(
							R.layout.item_focus_topic, null);

					holder = new ViewHolder();
					holder.imageHead = (NetworkImageView)convertView
							.findViewById(R.id.focus_topic_image);
					holder.tv1 = (TextView)convertView
							.findViewById(R.id.focus_topic_title);
					holder.tv2 = (TextView)convertView
							.findViewById(R.id.focus_topic_bid_times);
					holder.tv3 = (TextView)convertView
							.findViewById(R.id.focus_topic_sign_num);
					holder.btnFocus = (Button)convertView
							.findViewById(R.id.focus_topic_btn);
					convertView.setTag(holder);
					
				}
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			if(focus != null)
			{
				// Copied into finals so the unfollow callbacks, which run later, keep this row's
				// values even after the view is rebound to another row.
				final int pid = focus.pid;
				final int focusId = focus.id;
				final int type = focus.type;
				if(type == 1){
					// With no auction object, the row is returned with no fields bound and no
					// unfollow handler set.
					if(focus.auction == null)
						return convertView;
					
					holder.imageHead.setDefaultImageResId(R.drawable.default_image);
					holder.imageHead.setImageUrl(
							StringUtil.imgUrl(focus.auction.goods_pic),
							HttpNetwork.imageLoader());
					holder.tv1.setText(focus.auction.goodsname);

					String priceStr = "¥";
					double showPrice;
					// A non-positive current price falls back to the start price; for example,
					// nowprice 0 and startprice 500.0 show "¥500.0".
					showPrice = focus.auction.nowprice > 0 ? focus.auction.nowprice
							: focus.auction.startprice;
					priceStr += showPrice;
					holder.tv2.setText(priceStr);
					holder.tv3.setText("出价" + focus.auction.auctioncount
								+ "次");
					
					// Auction type 1 shows the start time, type 2 the end time, and any other
					// value the end time with different wording.
					if(focus.auction.getAuctionType() == 1){
						holder.tv4.setText(DateUtil.formatDate(
								focus.auction.starttime, "M月 dd日 HH:mm 开始"));
					}else{
						if (focus.auction.getAuctionType() == 2) {
							holder.tv4.setText(DateUtil.formatDate(
									focus.auction.endtime, "M月 dd日 HH:mm 结束"));
						} else {
							holder.tv4.setText(DateUtil.formatDate(
									focus.auction.endtime, "结束时间 M月 dd日 HH:mm"));
						}
					}
					// The auction type indexes STATE_VALUE, so it must lie between 0 and 4.
					holder.state.setImageResource(STATE_VALUE[focus.auction.getAuctionType()]);
					
				}else{
					if(focus.topic == null)
						return convertView;
					
					holder.imageHead.setDefaultImageResId(R.drawable.default_image);
					holder.imageHead.setImageUrl(
							StringUtil.imgUrl(focus.topic.banner),
							HttpNetwork.imageLoader());
					holder.tv1.setText(focus.topic.title);
					holder.tv2.setText("" + focus.topic.num_auction_log);
					holder.tv3.setText(" " + focus.topic.num_bail);
				}
				holder.btnFocus.setClickable(true);
				holder.btnFocus.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v)
					{
						// Nothing is sent until the dialog's confirm listener runs.
						ToastUtil.showAlertDialog(MeFocusList.this, "系统提醒",
								"确定要取消关注吗？", new View.OnClickListener() {
									@Override
									public void onClick(View view)
									{
										HttpRequest.FocusOption focusOption = new HttpRequest.FocusOption();
										// The server call identifies the item by pid and type,
										// while the local removal below matches the focus record
										// id.
										focusOption.deleteFocus(pid,
												type);
										HttpNetwork.getInstance().request(
												focusOption,
												new HttpNetwork.NetResponseCallback() {

													@Override
													public void onResponse(
															HttpRequestPacket request,
															HttpResponsePacket response)
													{
														// If the response failed, or no row has this id any
														// more, nothing is removed and the message toast
														// below runs instead.
														if(response.code == HttpNetwork.SUCCESS_RESPONCE_CODE && list != null)
														{
															// The return right after remove is required:
															// continuing the for-each over the modified list
															// would throw ConcurrentModificationException.
															for(FocusInfo item : list)
															{
																if(item.id == focusId)
																{
																	list.remove(item);
																	adapter.notifyDataSetChanged();
																	if(adapter.getCount() == 0){
																		noFocusView.setVisibility(View.VISIBLE);
																		focusList.setVisibility(View.GONE);
																	}else{
																		noFocusView.setVisibility(View.GONE);
																		focusList.setVisibility(View.VISIBLE);
																	}
																	return;
																}
															}
														}
														// A refused unfollow keeps its row and shows the server's message.
														ToastUtil.showToast(response.message);
													}
												},
												new HttpNetwork.NetErrorCallback() {

													@Override
													public void onError(
															HttpRequestPacket request,
															String errorMsg)
													{
														ToastUtil.showToast(errorMsg);
													}
												});
									}
								});
					}
				});
			}
			return convertView;
		}
	}
}
