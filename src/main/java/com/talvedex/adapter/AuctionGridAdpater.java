/*
 * Grid adapter for topics: each cell shows the topic's title and its banner picture, loaded
 * through the shared image loader. setTopics replaces the whole list and then calls
 * notifyDataSetInvalidated instead of notifyDataSetChanged.
 */
package com.talvedex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.util.StringUtil;
import com.talvedex.R;
import com.talvedex.packet.HttpStruct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 专题网格适配器
 * 
 */
public class AuctionGridAdpater extends BaseAdapter {

	private Context mContext;

	/**
	 * Backing list, read by position in getCount, getItem and getView.
	 */
	private List<HttpStruct.Topic> topics = new ArrayList<HttpStruct.Topic>();

	public AuctionGridAdpater(Context context) {
		this.mContext = context;
	}

	public void setTopics(Collection<HttpStruct.Topic> list) {
		topics.clear();
		topics.addAll(list);
		notifyDataSetInvalidated();
	}

	@Override
	public int getCount() {
		return topics.size();
	}

	@Override
	public Object getItem(int position) {
		return topics.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder h = null;
		// New cells are inflated and their views cached in the tag; recycled cells reuse that
		// holder.
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(
					R.layout.auction_grid_item, null);
			h = new ViewHolder();
			h.iv = (NetworkImageView) view
					.findViewById(R.id.auction_grid_item_image);
			h.tv = (TextView) view.findViewById(R.id.auction_grid_item_title);
			view.setTag(h);
		} else {
			h = (ViewHolder) view.getTag();
		}

		HttpStruct.Topic topic = topics.get(position);
		h.tv.setText(topic.title);

		// The default image shows while the banner loads.
		h.iv.setDefaultImageResId(R.drawable.default_image);
		h.iv.setImageUrl(StringUtil.imgUrl(topic.banner),
				HttpNetwork.imageLoader());

		return view;
	}

	private class ViewHolder {
		private NetworkImageView iv;
		private TextView tv;
	}

}
