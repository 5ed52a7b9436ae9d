/*
 * Backs a list of auctions where each row shows picture, name, bid count, price and a time line,
 * and has two tap targets. Callers fill the list through setAuctions, which replaces the rows, or
 * addAuctions, which appends them. Both then redraw the list. A tap on the row body opens the
 * auction's detail screen. A tap on the row's button runs requestTopic, which shows a loading
 * dialog, fetches the auction's topic by its tid, and opens one of two topic screens depending on
 * the topic's type.
 */
package com.talvedex.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpRequestPacket;
import com.lanvibex.http.HttpResponsePacket;
import com.lanvibex.util.DateUtil;
import com.lanvibex.util.StringUtil;
import com.lanvibex.util.ToastUtil;
import com.google.gson.Gson;
import com.talvedex.R;
import com.talvedex.activity.AuctionDetailActivity;
import com.talvedex.activity.AuctionRoom2;
import com.talvedex.activity.TopicAuctions;
import com.talvedex.packet.HttpRequest;
import com.talvedex.packet.HttpStruct.Auction;
import com.talvedex.packet.HttpStruct.Topic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Auction list adapter. type picks the state-badge scheme: 1 uses the review-status drawables, 2
 * and 3 use the time-based drawables, and any other value hides the badge. getView then hides
 * the badge in every case, so no row shows one.
 */
public class GoodAuctionAdpater extends BaseAdapter {
	
	private Context mContext;
	/**
	 * Backing rows, read by getView and both click handlers by position; public, so outside code
	 * can read or change it without a redraw.
	 */
	public List<Auction> mAuctions = new ArrayList<Auction>();
	/**
	 * Only one loading dialog is kept; requestTopic closes the previous one before showing a new
	 * one.
	 */
	private Dialog loadDialog;
	/**
	 * Badge scheme chosen by setType; stays 1 unless changed, and is read on every getView.
	 */
	private int type = 1;
	/**
	 * Replaces all rows with the given ones, in their iteration order, then redraws.
	 */
	public void setAuctions(Collection<Auction> auctions) {
		this.mAuctions.clear();
		this.mAuctions.addAll(auctions);
		notifyDataSetChanged();
	}
	
	public void setType(int type){
		this.type = type;
	}

	public GoodAuctionAdpater(Context context) {
		this.mContext = context;
	}
	
	
	/**
	 * Appends after the existing rows, as for a next page, then redraws.
	 */
	public void addAuctions(Collection<Auction> auctions) {
		this.mAuctions.addAll(auctions);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mAuctions.size();
	}

	@Override
	public Object getItem(int poistion) {
		return mAuctions.get(poistion);
	}

	@Override
	public long getItemId(int poistion) {
		return poistion;
	}

	@Override
	public View getView(final int poistion, View container, ViewGroup root) {
		ViewHolder vh;
		// A recycled row carries its ViewHolder as its tag, so the child views are looked up only
		// once per inflated row.
		if (container != null) {
			vh = (ViewHolder) container.getTag();
		} else {
			container = LayoutInflater.from(this.mContext).inflate(
					R.layout.good_auctions_item, null);
			vh = new ViewHolder();
			vh.iv_icon = (NetworkImageView) container
					.findViewById(R.id.topic_auctions_item_icon1);
			vh.tv_name = (TextView) container
					.findViewById(R.id.topic_auctions_item_name1);
			vh.tv_price = (TextView) container
					.findViewById(R.id.topic_auctions_item_price1);
			vh.tv_num_bail = (TextView) container
					.findViewById(R.id.topic_auctions_item_num_bail1);
			vh.tv_time = (TextView) container
					.findViewById(R.id.topic_auctions_item_time1);
			vh.iv_state = (ImageView) container
					.findViewById(R.id.topic_auctions_item_state1);
			vh.bt_canpai = (Button) container
					.findViewById(R.id.btn_canpai);
			vh.item = (RelativeLayout) container
					.findViewById(R.id.item);
			container.setTag(vh);
		}
		final Auction auction = (Auction) getItem(poistion);
		// Listeners are set again on every bind because a recycled row would otherwise still point
		// at the position it showed before.
		vh.bt_canpai.setClickable(true);
		vh.bt_canpai.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestTopic(poistion);
			}
		});
		
		//点击进入详情
		vh.item.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reads the row again at tap time by the captured position, so the tap uses
				// whatever the list holds at that position when tapped.
				Auction auction = mAuctions.get(poistion);
				Gson mGson = new Gson();
				mGson.toJson(auction);
				// The detail screen gets the auction's gid, not its id, plus a flag set to true.
				Intent intent = new Intent(mContext,AuctionDetailActivity.class);
				intent.putExtra("auction_id", auction.gid);
				intent.putExtra("belong_room", true);
				mContext.startActivity(intent);
			}
		});

		// The default picture shows while a URL loads and when no URL is set.
		vh.iv_icon.setDefaultImageResId(R.drawable.default_image);
		vh.iv_icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
		if (!StringUtil.isNullOrEmpty(auction.goods_pic)) {
			vh.iv_icon.setImageUrl(StringUtil.imgUrl(auction.goods_pic), HttpNetwork.imageLoader());
			

		} else {
			// Clears a recycled row's picture, so the default image applies.
			vh.iv_icon.setImageUrl(null, HttpNetwork.imageLoader());
		}
		vh.tv_name.setText(auction.goodsname);
		vh.tv_num_bail.setText(auction.auctioncount+" ");
		// Shows the current price once bidding has moved it above zero, otherwise the start price;
		// e.g. nowprice 0 and startprice 500 give "¥ 500".
		vh.tv_price.setText("¥ "+(auction.nowprice>0 ? auction.nowprice : auction.startprice));
		// The time line depends on getAuctionType. For 1 it shows the start time, or a fixed label
		// when starttime is 0. For 2 it shows the end time, or a fixed label when endtime is 0.
		// Any other value formats endtime with the end pattern.
		int state = auction.getAuctionType();
		if (state == 1) {
			vh.tv_time.setText(auction.starttime==0 ? "等待开始" : DateUtil.formatDate(auction.starttime, DateUtil.READY_TIME));
		} else if (state == 2) {
			vh.tv_time.setText(auction.endtime==0 ? "正在竞拍" : DateUtil.formatDate(auction.endtime, DateUtil.BID_TIME));
		} else {
			vh.tv_time.setText(DateUtil.formatDate(auction.endtime, DateUtil.END_TIME));
		}
		if(type == 2){
			int[] statres = new int[]{R.drawable.auction_state_waiting,R.drawable.auction_state_biding,R.drawable.auction_state_end};
			vh.iv_state.setVisibility(View.VISIBLE);
			// Time-based badge index: a start time with no end time gives 1 (bidding drawable),
			// both times set gives 2 (ended drawable), and anything else gives 0 (waiting
			// drawable); e.g. starttime 100, endtime 0 → index 1.
			if(auction.starttime > 0 && auction.endtime ==  0){
				state = 1;
			}else if(auction.starttime > 0 && auction.endtime > 0){
				state = 2;
			}else {
				state = 0;
			}
			vh.iv_state.setImageResource(statres[state]);
		}else if(type == 3){
			int[] statres = new int[]{R.drawable.auction_state_waiting,R.drawable.auction_state_biding,R.drawable.auction_state_end};
			vh.iv_state.setVisibility(View.VISIBLE);
			if(auction.starttime > 0 && auction.endtime ==  0){
				state = 1;
			}else if(auction.starttime > 0 && auction.endtime > 0){
				state = 2;
			}else {
				state = 0;
			}
			vh.iv_state.setImageResource(statres[state]);
		}else if(type == 1){
			int[] statres = new int[]{R.drawable.auction_state_sh_ing,R.drawable.auction_state_sh_pass,R.drawable.auction_state_sh_fail,R.drawable.auction_state_end};
			// Review badge index: status 1 → 0 (in review), 2 → 1 (passed) but 3 (ended) once both
			// times are set, 3 → 2 (failed), and any other status falls back to 0.
			if (auction.status == 1) {
				state = 0;
			} else if (auction.status == 2) {
				state = 1;
				if(auction.starttime > 0 && auction.endtime > 0){
					state = 3;
				}
			}else if (auction.status == 3) {
				state = 2;
			} else {
				state = 0;
			}
			vh.iv_state.setVisibility(View.VISIBLE);
			vh.iv_state.setImageResource(statres[state]);
		} else {
			vh.iv_state.setVisibility(View.GONE);
		}
		vh.iv_state.setVisibility(View.GONE);
		return container;
	}
	
	/**
	 * Child views of one inflated row, stored as the row's tag.
	 */
	private class ViewHolder {
		private NetworkImageView iv_icon;
		private TextView tv_name;
		private TextView tv_price;
		private TextView tv_num_bail;
		private TextView tv_time;
		private ImageView iv_state;
		private Button bt_canpai;
		private RelativeLayout item;
	}

	/**
	 * Shows a cancelable loading dialog, then asks the server for the topic of the auction at this
	 * position using its tid. On success it reads the first topic returned. Type 2 opens the room
	 * screen with the topic. Any other type opens the topic auction list with the topic and this
	 * auction's id. A non-success code only closes the dialog. A network error shows the error
	 * message and closes it.
	 */
	protected void requestTopic(int poistion) {
		ToastUtil.closeDialog(loadDialog);
		loadDialog = ToastUtil.showLoadDialog(this.mContext, "正在进入...",
				true);
		final Auction auction = (Auction) getItem(poistion);
		HttpNetwork.getInstance().request(
				new HttpRequest.GetTopicid(auction.tid),
				new HttpNetwork.NetResponseCallback() {

					@Override
					public void onResponse(HttpRequestPacket request,
							HttpResponsePacket response) {
						ToastUtil.closeDialog(loadDialog);
						if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE) {
							List<Topic> topics = response.getData(request
									.getResponseType());
							Topic topic = topics.get(0);
							if(topic.type == 2){
								Intent intent = new Intent(mContext, AuctionRoom2.class);
								intent.putExtra("topic", topic);
								mContext.startActivity(intent);
							}else {
								Intent intent = new Intent(mContext, TopicAuctions.class);
								intent.putExtra("auction_id",auction.id);
								intent.putExtra("topic", topic);
								mContext.startActivity(intent);
							}
						}
					}
				}, new HttpNetwork.NetErrorCallback() {
					@Override
					public void onError(HttpRequestPacket request, String errorMsg) {
						ToastUtil.showToast(errorMsg);
						ToastUtil.closeDialog(loadDialog);
					}
				});
	}
}
