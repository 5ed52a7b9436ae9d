/*
 * Backs a list view with topic rows. Callers replace or extend the rows through setTopics and
 * addTopics, and each call refreshes the list. getView fills a recycled or newly inflated row from
 * the topic at that position, and a ViewHolder kept in the row's tag holds the child views so
 * recycling skips the lookups. A tap on a row opens one of two screens, chosen by the topic's
 * type, and the time label depends on where the current clock falls against the topic's start and
 * end.
 */
package com.talvedex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.util.DateUtil;
import com.lanvibex.util.StringUtil;
import com.talvedex.TalvedexApplication;
import com.talvedex.R;
import com.talvedex.activity.AuctionRoom2;
import com.talvedex.activity.TopicAuctions;
import com.talvedex.packet.HttpStruct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TopicAdpater extends BaseAdapter {

	private Context context;
	/**
	 * Rows in display order. setTopics and addTopics copy the caller's elements into this separate
	 * list, so later changes to the caller's collection do not reach the adapter.
	 */
	private List<HttpStruct.Topic> topics;

	public TopicAdpater(Context context) {
		this.context = context;
		topics = new ArrayList<HttpStruct.Topic>();
	}

	/**
	 * Clearing before adding means an empty collection leaves no rows. notifyDataSetChanged then
	 * makes the list redraw.
	 */
	public void setTopics(Collection<HttpStruct.Topic> topics) {
		this.topics.clear();
		this.topics.addAll(topics);
		this.notifyDataSetChanged();
	}

	/**
	 * Appends after the rows already held, with no check for duplicates, then redraws.
	 */
	public void addTopics(Collection<HttpStruct.Topic> topics) {
		this.topics.addAll(topics);
		this.notifyDataSetChanged();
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
		// The row position serves as the id, so ids shift whenever rows are replaced or inserted.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final HttpStruct.Topic topic = (HttpStruct.Topic) getItem(position);
		ViewHolder holder = null;
		if (convertView != null) {
			// A recycled row carries the ViewHolder that was stored in its tag when it was first
			// inflated.
			holder = (ViewHolder) convertView.getTag();
		} else {
			LayoutInflater inflater = LayoutInflater.from(context);
			// Inflated with no parent, which is why the lint warning for this call is suppressed.
			convertView = inflater.inflate(R.layout.topic_list_item, null);
			holder = new ViewHolder();
			holder.item = (FrameLayout) convertView.findViewById(R.id.item1);
			holder.iv_banner = (NetworkImageView) convertView
					.findViewById(R.id.topic_list_item_banner);
			holder.tv_bail_count = (TextView) convertView
					.findViewById(R.id.topic_list_item_bail_num);
			holder.tv_sign_count = (TextView) convertView
					.findViewById(R.id.topic_list_item_sign_num);
			holder.tv_title = (TextView) convertView
					.findViewById(R.id.topic_list_item_title);
			holder.tv_time = (TextView) convertView
					.findViewById(R.id.topic_list_item_time);
			holder.topic_img = (ImageView) convertView
					.findViewById(R.id.img_topic);
			holder.room_img = (ImageView) convertView
					.findViewById(R.id.img_room);
			convertView.setTag(holder);
		}

		// The listener is set on every bind because it captures this position's topic; set once, a
		// recycled row would open the topic it showed before. Type 1 opens TopicAuctions, type 2
		// opens AuctionRoom2, and any other type does nothing.
		holder.item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(topic.type==1){
					Intent intent = new Intent(context, TopicAuctions.class);
					intent.putExtra("topic", topic);
					context.startActivity(intent);
				}else if(topic.type==2){
					Intent intent = new Intent(context, AuctionRoom2.class);
					intent.putExtra("topic", topic);
					context.startActivity(intent);
				}
				
			}
		});
		// The default drawable shows until a banner URL is set and loaded.
		holder.iv_banner.setDefaultImageResId(R.drawable.default_image);
		if (!StringUtil.isNullOrEmpty(topic.banner)) {

			holder.iv_banner.setImageUrl(StringUtil.imgUrl(topic.banner),
					HttpNetwork.imageLoader());
		}
		holder.tv_title.setText(topic.title);
		// Integer counts become text by joining them to an empty string.
		holder.tv_bail_count.setText(topic.num_auction_log+"");
		holder.tv_sign_count.setText(topic.num_bail+"");
		// Type 1 shows the topic badge; every other type shows the room badge.
		if(topic.type==1){
			holder.topic_img.setVisibility(View.VISIBLE);
			holder.room_img.setVisibility(View.GONE);
		}else{
			holder.topic_img.setVisibility(View.GONE);
			holder.room_img.setVisibility(View.VISIBLE);
		}
		// Topic times are in seconds, so the clock in milliseconds is divided by 1000. For
		// example, 1700000000123 ms becomes 1700000000 s. A future start shows the start time, a
		// past end shows the end time, and a running topic shows when it ends.
		if (topic.starttime > TalvedexApplication.currentTimeMillis() / 1000) {
			holder.tv_time.setBackgroundResource(R.drawable.topic_list_item_time_red_bg);
			holder.tv_time.setText(DateUtil.formatDate(topic.starttime,
					DateUtil.READY_TIME));
			Log.d("topic.starttime", "111111111111111111"+ topic.starttime+"111111111111111111111");
		} else if (topic.starttime < TalvedexApplication.currentTimeMillis() / 1000 && topic.endtime < TalvedexApplication.currentTimeMillis() / 1000) {
			Log.d("topic.endtime", "111111111111111111"+ topic.endtime+"111111111111111111111");
			holder.tv_time.setBackgroundResource(R.drawable.topic_list_item_time_red_bg);
			holder.tv_time.setText(DateUtil.formatDate(topic.endtime,
					DateUtil.END_TIME));
		} else {
			holder.tv_time.setBackgroundResource(R.drawable.topic_list_item_time_red_bg);
			holder.tv_time.setText(DateUtil.formatDate(topic.endtime,
					DateUtil.BID_TIME));
		}	
		return convertView;
	}

	/**
	 * Caches the views of one inflated row so getView skips findViewById on recycled rows.
	 */
	private class ViewHolder {
		private FrameLayout item;
		private NetworkImageView iv_banner;
		private TextView tv_bail_count;
		private TextView tv_title;
		private TextView tv_time;
		private TextView tv_sign_count;
		private ImageView topic_img,room_img;
	}
}
