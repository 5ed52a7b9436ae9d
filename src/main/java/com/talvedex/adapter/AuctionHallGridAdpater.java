/*
 * Grid adapter for a topic hall that leaves the first topic out of the grid: getCount is one less
 * than the list size, and getView reads the topic one place later. Each cell shows the topic's
 * title, brief and logo. setTopics replaces the list and invalidates the data set.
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
 * 拍卖大厅适配器
 *
 */
public class AuctionHallGridAdpater extends BaseAdapter{
	
	private Context mContext;
	
	private List<HttpStruct.Topic> topics=new ArrayList<HttpStruct.Topic>();
	
	public  AuctionHallGridAdpater(Context context) {
		this.mContext=context;
	}
	
	
	
	public void setTopics(Collection<HttpStruct.Topic> list){
		this.topics.clear();
		topics.addAll(list);
		notifyDataSetInvalidated();
	}



	// 第一个专题不在网格中显示
	@Override
	public int getCount() {
		// For example, 5 topics give 4 cells, and an empty list gives 0 rather than -1.
		return topics.size()>0?topics.size()-1:0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for any position outside the topic list.
		return position>=0 && position<topics.size()?topics.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder h=null;
		if(view==null){
			view=LayoutInflater.from(mContext).inflate(R.layout.auction_grid_item, null);
			h=new ViewHolder();
			h.iv=(NetworkImageView) view.findViewById(R.id.auction_grid_item_image);
			h.tv=(TextView) view.findViewById(R.id.auction_grid_item_title);
			h.tv_subtitle=(TextView) view.findViewById(R.id.auction_grid_item_sub_title);
			view.setTag(h);
		}else{
			h=(ViewHolder) view.getTag();
		}
		
		// Cell position p shows topic p+1, so cell 0 shows the second topic.
		HttpStruct.Topic topic=topics.get(position+1);
		h.tv.setText(topic.title);
		h.tv_subtitle.setText(topic.brief);
		h.iv.setDefaultImageResId(R.drawable.default_image);
		h.iv.setImageUrl(StringUtil.imgUrl(topic.logo), HttpNetwork.imageLoader());
		
		return view;
	}
	
	private class  ViewHolder{
		private NetworkImageView iv;
		private TextView tv;
		private TextView tv_subtitle;
		
	}

}
