/*
 * Shows the user's saved delivery addresses in a pull-to-refresh list and lets them add, edit,
 * delete or set a default, or, in choose mode, pick one to return to the caller. Loading goes
 * through request, which fills the inner adapter and switches between the list and the empty view.
 * The set-default and delete actions confirm in a dialog, call the server, then change the
 * adapter's list in place instead of reloading. A broadcast receiver registered in initView only
 * sets needRefresh, and updateView turns that flag into a reload; onDestroy unregisters the
 * receiver.
 */
package com.talvedex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvibex.activity.BaseActivity;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpNetwork.NetErrorCallback;
import com.lanvibex.http.HttpNetwork.NetResponseCallback;
import com.lanvibex.http.HttpRequestPacket;
import com.lanvibex.http.HttpResponsePacket;
import com.lanvibex.util.SizeUtil;
import com.lanvibex.util.ToastUtil;
import com.talvedex.Global;
import com.talvedex.R;
import com.talvedex.model.AddressModel;
import com.talvedex.packet.HttpRequest;
import com.talvedex.packet.HttpStruct.AddressInfo;

import java.util.ArrayList;

public class MeAddressManager extends BaseActivity{	
	
	/**
	 * Intent extra keys: ADDRESS_OPTION carries this screen's mode and is reused for
	 * MeAddAddress's mode, while ADDRESS_INFO carries one AddressInfo to MeAddAddress or back to
	 * the caller.
	 */
	public static final String ADDRESS_OPTION = "address_option";
	public static final String ADDRESS_INFO = "address_info";
	
	View noAddress;
	ListView listview;
	SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Holds ADDRESS_OPTION_SHOW or ADDRESS_OPTION_CHOOSE, with SHOW as the default when the extra
	 * is absent; it decides the title and what a row tap does.
	 */
	int option;
	public static final int ADDRESS_OPTION_SHOW = 1;
	public static final int ADDRESS_OPTION_CHOOSE = 2;
	AddressItemAdapter adapter;
	
	/**
	 * Time in milliseconds of the last load started by a pull, used to throttle pull-to-refresh.
	 */
	long loadTime;
	
	@Override
	protected void initView() {
		setContentView(R.layout.me_address_manager);
		
		if(getIntent()!=null){
			option = getIntent().getIntExtra(ADDRESS_OPTION, ADDRESS_OPTION_SHOW);
		}
		
		ImageButton rightBtn = new ImageButton(this);
		rightBtn.setImageResource(R.drawable.address_add_icon);
		rightBtn.setBackgroundColor(Color.TRANSPARENT);
		rightBtn.setPadding(10, 10, 10, 10);
		rightBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(MeAddressManager.this, MeAddAddress.class);
				// The add button always opens MeAddAddress in add mode, whatever this screen's
				// own mode is.
				intent.putExtra(ADDRESS_OPTION, MeAddAddress.ADDRESS_OPTION_ADD);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				startActivity(intent);
			}
		});
		
		// Only the title text differs between the modes; both modes get the add button.
		if(option == ADDRESS_OPTION_SHOW){
			setupTitle("地址管理", rightBtn);
		}else if(option == ADDRESS_OPTION_CHOOSE){
			setupTitle("地址选择", rightBtn);
		}
		
		// These settings run after the button has been handed to setupTitle, so this padding and
		// background are the ones the button ends up with.
		LayoutParams lps = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		rightBtn.setLayoutParams(lps);
		rightBtn.setPadding(SizeUtil.dip2px(10), 0, SizeUtil.dip2px(10), 0);
		rightBtn.setBackgroundColor(0xff79211d);
		
		// Starting at 0 lets the first pull always pass the 10-second check, because the automatic
		// load below does not set loadTime.
		loadTime = 0;
		needRefresh = false;
		
		listview = (ListView)this.findViewById(R.id.list_address);
		noAddress = this.findViewById(R.id.linearlayout_no_address);
		swipeRefreshLayout = (SwipeRefreshLayout)this.findViewById(R.id.topic_swipe_refresh);
		swipeRefreshLayout.setColorSchemeResources(R.color.tint_bar, R.color.yellow, R.color.orange, R.color.green);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			@Override
			public void onRefresh() {
				// A pull within 10 seconds of the last pulled load only stops the spinner; for
				// example, a pull 4000 ms after the last one gives 4000 < 10000 and sends no
				// request.
				if (System.currentTimeMillis() - loadTime < 10000) {
					swipeRefreshLayout.setRefreshing(false);
				} else {
					loadTime = System.currentTimeMillis();
					request(true);
				}
			}

		});
		
		adapter = new AddressItemAdapter();
		listview.setAdapter(adapter);
		
		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In show mode a tap opens the row for editing; in choose mode it hands the row
				// back to the caller.
				if(option == ADDRESS_OPTION_SHOW){
					AddressInfo info = (AddressInfo)listview.getAdapter().getItem(position);
					Intent intent = new Intent(MeAddressManager.this, MeAddAddress.class);
					intent.putExtra(ADDRESS_INFO, info);
					// Editing an existing address sends the row's info with the edit option. The
					// add button sends the add option and no info.
					intent.putExtra(ADDRESS_OPTION, MeAddAddress.ADDRESS_OPTION_EDIT);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					startActivity(intent);
				}else if(option == ADDRESS_OPTION_CHOOSE){
					AddressInfo info = (AddressInfo)listview.getAdapter().getItem(position);
					// The launching intent is reused as the result data, so the caller gets its
					// own extras back plus ADDRESS_INFO, under ORDER_CHOOSE_ADDRESS_RESULT, before
					// onBackClick closes the screen.
					Intent intent = MeAddressManager.this.getIntent();
					intent.putExtra(ADDRESS_INFO, info);
					MeAddressManager.this.setResult(Global.ORDER_CHOOSE_ADDRESS_RESULT, intent);
					onBackClick();
				}
			}
		});
		
		// The spinner is started by hand because a load started from code does not show it by
		// itself.
		swipeRefreshLayout.setRefreshing(true);
		request(true);
		
		// The receiver only raises a flag, so the reload waits until updateView runs.
		receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				needRefresh = true;
			}
		};
		this.registerReceiver(receiver, new IntentFilter(Global.RECIVER_ADDRESS_CHANGE));
	}

	/**
	 * Cleared before reloading, so several broadcasts that arrive before updateView runs produce a
	 * single reload.
	 */
	boolean needRefresh;
	BroadcastReceiver receiver;
	
	@Override
	protected void updateView() {
		if(needRefresh){
			needRefresh = false;

			swipeRefreshLayout.setRefreshing(true);
			request(true);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Nulling the field after unregistering keeps a second pass from unregistering it again.
		if(receiver != null){
			this.unregisterReceiver(receiver);
			receiver = null;
		}
	}
		
	/********************** 网络编程 ********************/
		
	void request(final boolean head){		
		// Passing head as true replaces the adapter's rows, and false appends to them; every call
		// in this class passes true.
		HttpRequest.GetAddressList request = new HttpRequest.GetAddressList();
		HttpNetwork.getInstance().request(request, new NetResponseCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void onResponse(HttpRequestPacket request, HttpResponsePacket response) {

				if(response.code == HttpNetwork.SUCCESS_RESPONCE_CODE){
					// A null payload is treated as an empty list, so the empty view still shows.
					ArrayList<AddressInfo> addresslist = (ArrayList<AddressInfo>)response.getData(request.getResponseType());
					if(addresslist==null){
						addresslist = new ArrayList<AddressInfo>();
					}
					
					if(head){
						adapter.setList(addresslist);
					}else{
						adapter.addList(addresslist);
					}
					
		    		if(adapter.getCount() == 0){
		    			noAddress.setVisibility(View.VISIBLE);
		        		listview.setVisibility(View.GONE);
		    		}else{
		    			noAddress.setVisibility(View.GONE);
		        		listview.setVisibility(View.VISIBLE);
		    		}
				}else{
					ToastUtil.showToast(response.message);
				}
				
				// Both the success branch and the server-error branch reach this line, so the
				// spinner always stops once a response arrives.
				swipeRefreshLayout.setRefreshing(false);
			}
		}, new HttpNetwork.NetErrorCallback() {
			@Override
			public void onError(HttpRequestPacket request, String errorMsg) {
				swipeRefreshLayout.setRefreshing(false);				
				ToastUtil.showToast(errorMsg);
			}
		});		
	}
		
	/*****************   Adapter  ****************/
			
	class AddressItemAdapter extends BaseAdapter{
		/**
		 * The adapter keeps its own list: setList copies rows in with clear and addAll, and the
		 * default and delete callbacks change this list directly.
		 */
		ArrayList<AddressInfo> list = new ArrayList<AddressInfo>();
		
		/**
		 * A null argument is ignored, leaving the current rows in place.
		 */
		public void setList(ArrayList<AddressInfo> list) {
			if(list != null){
				this.list.clear();
				this.list.addAll(list);
				this.notifyDataSetChanged();
			}
		}
		
		public void addList(ArrayList<AddressInfo> list){
			if(list != null){
				this.list.addAll(list);
				this.notifyDataSetChanged();
			}
		}
		
		@Override
		public int getCount() {
			return list.size();
		}
		
		@Override
		public Object getItem(int position) {
			return list.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Holder pattern: the row's views are looked up once at inflation, stored in the tag,
			// and reused when the row is recycled.
			ViewHolder holder = null;
			if(convertView == null){
				convertView = MeAddressManager.this.getLayoutInflater().inflate(R.layout.item_address, null);
				holder = new ViewHolder();				
				holder.mainAddress = (TextView)convertView.findViewById(R.id.text_main_address);
				holder.subAddress = (TextView)convertView.findViewById(R.id.text_sub_address);
				holder.infoText = (TextView)convertView.findViewById(R.id.text_info);
				holder.textMemo = (TextView)convertView.findViewById(R.id.text_memo);
				holder.setDefault = (LinearLayout)convertView.findViewById(R.id.btn_set_default);
				holder.setDefaultBtn = (Button)convertView.findViewById(R.id.btn_set_default_btn);
				holder.deleteAddress = (LinearLayout)convertView.findViewById(R.id.btn_delete_address);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			AddressInfo info = (AddressInfo)getItem(position);
			// The id is captured at bind time, so this row's listeners act on this address even
			// though the listener objects are rebuilt on every bind.
			final int addressId = info.id;
			if(info != null){
				holder.mainAddress.setText(AddressModel.getAddressValue(info.province, info.city, info.district));
				holder.subAddress.setText(info.address);
				holder.infoText.setText(info.reciver+" "+info.phoneno);
				holder.textMemo.setText(info.memo);
				
				// A def value of 1 marks the default address; that row's button shows the default
				// state and is made non-clickable.
				if(info.def == 1){
					holder.setDefault.setClickable(false);
					holder.setDefaultBtn.setBackgroundResource(R.drawable.me_address_default_btn);
					holder.setDefaultBtn.setText("默认地址");
				}else{
					holder.setDefault.setClickable(true);
					holder.setDefaultBtn.setBackgroundResource(R.drawable.me_address_setdefault_btn);
					holder.setDefaultBtn.setText("设为默认");
					holder.setDefault.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							// The request is sent only from the dialog's confirm listener.
							ToastUtil.showAlertDialog(MeAddressManager.this, "系统提醒", "确定要设置该地址为默认地址吗？", new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									HttpRequest.AddressOption request = new HttpRequest.AddressOption();
									request.defaultAddress(addressId);
									HttpNetwork.getInstance().request(request, new NetResponseCallback() {
										@Override
										public void onResponse(HttpRequestPacket request, HttpResponsePacket response) {
											if(response.code == HttpNetwork.SUCCESS_RESPONCE_CODE){
												// On success, the local rows are updated so only the
												// chosen id keeps def 1; for example, with rows 5
												// (default) and 7, choosing 7 sets 5 to 0 and 7 to 1
												// without reloading.
												for (AddressInfo i : list) {
													if(i.id == addressId){
														i.def = 1;
													}else{
														i.def = 0;
													}
												}
												AddressItemAdapter.this.notifyDataSetChanged();
											} else {
												ToastUtil.showToast(response.message);
											}
										}
									}, new NetErrorCallback() {
										@Override
										public void onError(HttpRequestPacket request, String errorMsg) {
											ToastUtil.showToast(errorMsg);
										}
									});
								}
							});
						}
					});
				}
				
				// Every row gets a delete action, whether or not it is the default.
				holder.deleteAddress.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ToastUtil.showAlertDialog(MeAddressManager.this, "系统提醒", "确定要删除该地址吗？", new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								HttpRequest.AddressOption request = new HttpRequest.AddressOption();
								request.deleteAddress(addressId);
								HttpNetwork.getInstance().request(request, new NetResponseCallback() {
									@Override
									public void onResponse(HttpRequestPacket request, HttpResponsePacket response) {
										// Only the first matching row is removed, and the method
										// returns at once, so the for-each loop never takes
										// another step over the changed list.
										if(response.code == HttpNetwork.SUCCESS_RESPONCE_CODE && list != null){
											for (AddressInfo i : list) {
												if(i.id == addressId){
													list.remove(i);
													notifyDataSetChanged();
													
													// The empty-view check is repeated here because a
													// deletion can remove the last row.
													if(list.size() == 0){
										    			noAddress.setVisibility(View.VISIBLE);
										        		listview.setVisibility(View.GONE);
										    		}else{
										    			noAddress.setVisibility(View.GONE);
										        		listview.setVisibility(View.VISIBLE);
										    		}
													
													return;
												}
											}
										}
										// Reached when the server reports failure or when no row
										// has the deleted id.
										ToastUtil.showToast(response.message);
									}
								}, new NetErrorCallback() {
									
									@Override
									public void onError(HttpRequestPacket request, String errorMsg) {										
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

		/**
		 * Caches one row's views so getView does not look them up again.
		 */
		class ViewHolder{
			TextView mainAddress;
			TextView subAddress;
			TextView infoText;
			TextView textMemo;
			LinearLayout setDefault;
			Button setDefaultBtn;
			LinearLayout deleteAddress;
		}
		
	}
	
}
