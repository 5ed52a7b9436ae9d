/*
 * Binds auction rows for a list: picture, name, auction count, price, a time line chosen by the
 * auction's progress, and a state badge chosen by the adapter's type. setAuctions replaces the
 * backing list and addAuctions appends to it, and each then calls notifyDataSetChanged so the list
 * redraws. Rows are recycled through a ViewHolder stored in each row's tag. Type 1 shows review
 * badges, types 2 and 3 show progress badges, and any other type hides the badge.
 */
package com.talvedex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.util.DateUtil;
import com.lanvibex.util.StringUtil;
import com.talvedex.R;
import com.talvedex.packet.HttpStruct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 *
 * @description 话题拍卖列表适配器
 */
public class AuctionAdpater extends BaseAdapter {
	private Context mContext;

	private List<HttpStruct.Auction> mAuctions = new ArrayList<HttpStruct.Auction>();
	/**
	 * Badge mode, 1 by default. setType does not redraw the list, so set it before the rows are
	 * shown.
	 */
	private int type = 1;

	public AuctionAdpater(Context mcontext) {
		mContext = mcontext;
	}

	public void setAuctions(Collection<HttpStruct.Auction> list) {
		mAuctions.clear();
		mAuctions.addAll(list);
		notifyDataSetChanged();
	}

	public void setType(int type) {
		this.type = type;
	}

	public void addAuctions(Collection<HttpStruct.Auction> list) {
		mAuctions.addAll(list);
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
	public View getView(int poistion, View container, ViewGroup root) {
		ViewHolder holder = null;
		// A recycled row already carries its holder in its tag; a new row is inflated and its
		// child views are looked up once.
		if (container != null) {
			holder = (ViewHolder) container.getTag();
		} else {
			container = LayoutInflater.from(mContext).inflate(
					R.layout.topic_auctions_item, null);
			holder = new ViewHolder();
			holder.iv_icon = (NetworkImageView) container
					.findViewById(R.id.topic_auctions_item_icon);
			holder.tv_name = (TextView) container
					.findViewById(R.id.topic_auctions_item_name);
			holder.tv_price = (TextView) container
					.findViewById(R.id.topic_auctions_item_price);
			holder.tv_num_bail = (TextView) container
					.findViewById(R.id.topic_auctions_item_num_bail);
			holder.tv_time = (TextView) container
					.findViewById(R.id.topic_auctions_item_time);
			holder.iv_state = (ImageView) container
					.findViewById(R.id.topic_auctions_item_state);

			container.setTag(holder);
		}

		HttpStruct.Auction auction = (HttpStruct.Auction) getItem(poistion);
		holder.iv_icon.setDefaultImageResId(R.drawable.default_image);
		holder.iv_icon.setScaleType(ImageView.ScaleType.CENTER_CROP);

		// A null URL, when goods_pic is null or empty, clears a recycled row's picture so the
		// default image resource applies.
		if (!StringUtil.isNullOrEmpty(auction.goods_pic)) {
			holder.iv_icon.setImageUrl(StringUtil.imgUrl(auction.goods_pic), HttpNetwork.imageLoader());
		} else {
			holder.iv_icon.setImageUrl(null, HttpNetwork.imageLoader());
		}

		holder.tv_name.setText(auction.goodsname);
		// Concatenating the empty string makes the int a String, so setText does not treat it as a
		// resource id.
		holder.tv_num_bail.setText(auction.auctioncount + "");

		// Shows the current price once it is positive, else the start price; e.g. nowprice 0 and
		// startprice 50 show "¥ 50".
		holder.tv_price
				.setText("¥ "
						+ (auction.nowprice > 0 ? auction.nowprice
								: auction.startprice));

		// State 1 is waiting, 2 is bidding, and any other value is handled as ended by both the
		// time text and the badge.
		int state = auction.getAuctionType();
		if (state == 1) {
			// A zero start time shows fixed text in place of a date, and so does a zero end time
			// while bidding.
			holder.tv_time
					.setText(auction.starttime == 0 ? "等待开始" : DateUtil
							.formatDate(auction.starttime, DateUtil.READY_TIME));
		} else if (state == 2) {
			holder.tv_time
					.setText(auction.endtime == 0 ? "正在竞拍" : DateUtil
							.formatDate(auction.endtime, DateUtil.BID_TIME));
		} else {
			holder.tv_time.setText(DateUtil.formatDate(auction.endtime,
					DateUtil.END_TIME));
		}

		// 状态图层处理
		if (this.type == 2) {
			// Types 2 and 3 choose the same progress badges.
			int[] IMAGE = { R.drawable.auction_state_waiting,
					R.drawable.auction_state_biding,
					R.drawable.auction_state_end };

			// Progress badge index into IMAGE from the row's state: 0 waiting, 1 bidding, 2 ended.
			int code = 0;
			holder.iv_state.setVisibility(View.VISIBLE);

			if (state == 2) {// 竞拍中
				code = 1;
			} else if (state != 1) {// 正式结束
				code = 2;
			} else {
				code = 0;
			}

			holder.iv_state.setImageResource(IMAGE[code]);

		} else if (this.type == 3) {

			int[] IMAGE = { R.drawable.auction_state_waiting,
					R.drawable.auction_state_biding,
					R.drawable.auction_state_end };

			int code = 0;
			holder.iv_state.setVisibility(View.VISIBLE);

			if (state == 2) {// 竞拍中
				code = 1;
			} else if (state != 1) {// 正式结束
				code = 2;
			} else {
				code = 0;
			}

			holder.iv_state.setImageResource(IMAGE[code]);
		} else if (this.type == 1) {

			int[] IMAGE = { R.drawable.auction_state_sh_ing,
					R.drawable.auction_state_sh_pass,
					R.drawable.auction_state_sh_fail,
					R.drawable.auction_state_end };

			// Review badge index. Status 2 past bidding shows the ended badge (index 3).
			// Any other status keeps index 0.
			int code = 0;

			if (auction.status == 1) {// 审核中
				code = 0;
			} else if (auction.status == 2) {// 审核通过
				code = 1;
				// A passed auction that is neither waiting nor bidding shows the ended badge; e.g.
				// status 2 with state 3 gives index 3.
				if (state != 1 && state != 2) {
					code = 3;
				}
			} else if (auction.status == 3) {// 审核失败
				code = 2;
			}

			holder.iv_state.setVisibility(View.VISIBLE);
			holder.iv_state.setImageResource(IMAGE[code]);
		} else {
			// Other types hide the badge, which also hides one left visible on a recycled row.
			holder.iv_state.setVisibility(View.GONE);
		}

		return container;
	}

	/**
	 * Child views of one row, cached in the row's tag so getView skips the lookups.
	 */
	private class ViewHolder {
		private NetworkImageView iv_icon;
		private TextView tv_name;
		private TextView tv_price;
		private TextView tv_num_bail;
		private TextView tv_time;
		private ImageView iv_state;
	}

}
