package com.talvedex.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvibex.activity.BaseActivity;
import com.talvedex.R;

//账单
public class MeCashDetailList extends BaseActivity{
	
	ListView listview;
	
	@Override
	protected void initView() {
		setContentView(R.layout.me_cash_detail_list);
		
		setupTitle("我的账单");
		
		listview = (ListView)this.findViewById(R.id.listview_cash_detail);
	}
	
	@Override
	protected void updateView() {
	}
	
	/**
	 * getCount returns 0, so a ListView using this adapter asks for no rows.
	 */
	class CashDetailAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			if(convertView == null){
				convertView = MeCashDetailList.this.getLayoutInflater().inflate(R.layout.item_cash_detail, null);
				holder = new ViewHolder();
				
				// Views are cached in the holder on inflation. No data is bound, and the row is
				// returned as inflated or recycled.
				holder.viewtime = convertView.findViewById(R.id.linearlayout_time);
				holder.textTime = (TextView)convertView.findViewById(R.id.text_time);
				holder.imageHead = (ImageView)convertView.findViewById(R.id.image_head);
				holder.textTitle = (TextView)convertView.findViewById(R.id.text_title);
				holder.textInfo = (TextView)convertView.findViewById(R.id.text_info);
				holder.textPrice = (TextView)convertView.findViewById(R.id.text_price);
				holder.textStatus = (TextView)convertView.findViewById(R.id.text_status);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			return convertView;
		}
		
	}
	
	class ViewHolder{
		View viewtime;
		TextView textTime;
		ImageView imageHead;
		TextView textTitle;
		TextView textInfo;
		TextView textPrice;
		TextView textStatus;
	}
}
