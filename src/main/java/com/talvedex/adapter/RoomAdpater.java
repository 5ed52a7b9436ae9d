/*
 * Backs a list of topics in which each row shows a network banner, a title and a short brief.
 * setTopics replaces the data and addTopics appends to it; both redraw. getView inflates a fresh
 * row on every call, without using the recycled view.
 */
package com.talvedex.adapter;

import android.annotation.SuppressLint;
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
import com.talvedex.packet.HttpStruct.Topic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RoomAdpater extends BaseAdapter{
	
	private Context context;
	/**
	 * Internal copy of whatever collections were handed to setTopics or addTopics, in their
	 * iteration order.
	 */
	private List<Topic> topics = new ArrayList<Topic>();
	public void setTopics(Collection<Topic> topics) {
		this.topics.clear();
		this.topics.addAll(topics);
		notifyDataSetChanged();
	}
	
	public void addTopics(Collection<Topic> topics){
		this.topics.addAll(topics);
		notifyDataSetChanged();
	}
	
	public RoomAdpater(Context context){
		this.context = context;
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

	@SuppressLint("InflateParams") 
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row per call means no previous banner can remain, so a topic without a banner
		// shows only the default image.
		View v = LayoutInflater.from(context).inflate(R.layout.room_list_item, null);
		ViewHolder vh = new ViewHolder();
		vh.iv_banner = (NetworkImageView) v.findViewById(R.id.topic_list_item_banner);
		vh.tv_title = (TextView)v.findViewById(R.id.room_list_item_title);
		vh.tv_subtitle = (TextView)v.findViewById(R.id.room_grid_item_sub_title);
		v.setTag(vh);
		
		Topic topic = (Topic)getItem(position);
		
		vh.iv_banner.setDefaultImageResId(R.drawable.default_image);
		if(!StringUtil.isNullOrEmpty(topic.banner)){
			vh.iv_banner.setImageUrl(StringUtil.imgUrl(topic.banner), HttpNetwork.imageLoader());
			
		}
		vh.tv_title.setText(topic.title);
		vh.tv_subtitle.setText(topic.brief);
		
		return v;
	}
	
	private class ViewHolder{
		private NetworkImageView iv_banner;
		private TextView tv_title;
		private TextView tv_subtitle;
	}

}
