/*
 * Adapts a list of drop-down menu entries, each an icon resource, a title and an integer tag, to
 * item_drop_menu rows. The entries are copied into the adapter's own list when it is built, and
 * each entry's tag is reported as its item id.
 */
package com.talvedex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvedex.R;

import java.util.ArrayList;
import java.util.Collection;

public class DropMenuAdapter extends BaseAdapter{
	
	private Context mContext;
	private ArrayList<MenuData> mMenus = new ArrayList<DropMenuAdapter.MenuData>();

	public DropMenuAdapter(Context mContext, Collection<MenuData> mMenus) {
		this.mContext = mContext;
		// addAll copies the entries into this adapter's own list, so later changes to the caller's
		// collection don't reach it; the MenuData objects themselves are shared.
		this.mMenus.addAll(mMenus);
	}

	@Override
	public int getCount() {
		return mMenus.size();
	}

	@Override
	public Object getItem(int position) {
		return mMenus.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is the tag, not the position, so click callbacks receiving an id get the
		// tag; entries with the same tag share an id.
		return mMenus.get(position).tag;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Views are recycled: a row is inflated only when the ListView passes none, otherwise the
		// holder stored in its tag is reused.
		if(null == convertView){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_drop_menu, null);
			viewHolder = new ViewHolder();
			viewHolder.tv_title = (TextView) convertView.findViewById(R.id.drop_menu_title);
			viewHolder.iv_icon = (ImageView) convertView.findViewById(R.id.drop_menu_icon);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		MenuData data = (MenuData) getItem(position);
		viewHolder.tv_title.setText(data.title);
		viewHolder.iv_icon.setImageResource(data.iconRes);
		return convertView;
	}
	
	private class ViewHolder{
		private ImageView iv_icon;
		private TextView tv_title;
	}
	
	public static class MenuData{
		public int iconRes;
		public String title;
		public int tag;
		public MenuData(int icon_res, String title, int tag){
			this.iconRes = icon_res;
			this.title = title;
			this.tag = tag;
		}
	}

}
