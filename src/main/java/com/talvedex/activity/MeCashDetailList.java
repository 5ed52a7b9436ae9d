/*
 * Lists the user's paid bail orders as bills, each with its time, name, order number, amount and a
 * frozen or unfrozen status. initView starts at page LOAD_PAGE_BEGIN, and each non-empty page asks
 * for the next, so the pages arrive one after another and are appended in order to the shared
 * bills list that the adapter reads.
 */
package com.talvedex.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvibex.activity.BaseActivity;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpRequestPacket;
import com.lanvibex.http.HttpResponsePacket;
import com.lanvibex.util.DateUtil;
import com.talvedex.Global;
import com.talvedex.R;
import com.talvedex.packet.HttpRequest;
import com.talvedex.packet.HttpStruct;

import java.util.ArrayList;

//账单
public class MeCashDetailList extends BaseActivity{
	
	ListView listview;
	CashDetailAdapter adapter;
	// 保证金的缴纳记录：已付款的保证金订单
	ArrayList<HttpStruct.OrderInfo> bills = new ArrayList<HttpStruct.OrderInfo>();
	
	@Override
	protected void initView() {
		setContentView(R.layout.me_cash_detail_list);
		
		setupTitle("我的账单");
		
		listview = (ListView)this.findViewById(R.id.listview_cash_detail);
		adapter = new CashDetailAdapter();
		listview.setAdapter(adapter);
		request(Global.LOAD_PAGE_BEGIN);
	}
	
	/**
	 * Reads the bail orders page by page until an empty page and keeps the paid ones.
	 */
	void request(final int page){
		// All order states are requested, and unpaid ones are dropped below. A null or empty page
		// ends the chain, and the next page is asked for only after the current one arrives.
		HttpNetwork.getInstance().request(new HttpRequest.GetOrderList(3, HttpRequest.GetOrderList.CA_STATE_ALL, page), new HttpNetwork.NetResponseCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void onResponse(HttpRequestPacket request, HttpResponsePacket response) {
				ArrayList<HttpStruct.OrderInfo> orders = (ArrayList<HttpStruct.OrderInfo>)response.getData(request.getResponseType());
				if(orders != null && orders.size() > 0){
					for(HttpStruct.OrderInfo order : orders){
						// Keeps every order whose state is not CA_STATE_NO_PAY.
						if(order.state != HttpRequest.GetOrderList.CA_STATE_NO_PAY){
							bills.add(order);
						}
					}
					// Notifying after each page lets rows appear as pages arrive rather than after
					// the last one.
					adapter.notifyDataSetChanged();
					request(page + 1);
				}
			}
		});
	}
	
	@Override
	protected void updateView() {
	}
	
	/**
	 * One row per paid bail order in bills.
	 */
	class CashDetailAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return bills.size();
		}

		@Override
		public Object getItem(int position) {
			return bills.get(position);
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
				
				// Views are cached in the holder on inflation and bound below.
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
			HttpStruct.OrderInfo bill = bills.get(position);
			// addtime is in seconds; the long literal keeps the product from overflowing, because
			// 1,500,000,000 × 1000 is far above the int maximum of about 2.1 billion.
			holder.textTime.setText(DateUtil.getTimestampString(bill.addtime * 1000L));
			holder.textTitle.setText(bill.object_name);
			holder.textInfo.setText("订单编号：" + bill.ordersn);
			holder.textPrice.setText("¥" + bill.amount);
			// An order still in CA_STATE_NO_DONE shows as frozen, and any other kept state shows
			// as unfrozen.
			holder.textStatus.setText(bill.state == HttpRequest.GetOrderList.CA_STATE_NO_DONE ? "已冻结" : "已解冻");
			
			return convertView;
		}
		
	}
	
	/**
	 * Caches one bill row's views, looked up once when the row is inflated.
	 */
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
