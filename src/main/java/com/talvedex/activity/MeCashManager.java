/*
 * Shows the user's deposit orders in four swipeable tabs and loads them page by page from the
 * server. initView builds one list page per tab and keeps per-tab paging state in the maps keyed
 * by tab index. Tapping a title or swiping the pager calls anmiToPage, which moves the cursor,
 * recolours the titles and starts the tab's first load. request fetches either a fresh first page
 * (pull-to-refresh) or the next page (scrolling to the end), and the response is handed to
 * handleData and that tab's adapter. Every request reads currIndex, so it always targets the tab
 * on screen when it is sent.
 */
package com.talvedex.activity;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.lanvibex.activity.BaseActivity;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpRequestPacket;
import com.lanvibex.http.HttpResponsePacket;
import com.lanvibex.uiextention.FixedViewPager;
import com.lanvibex.util.DateUtil;
import com.lanvibex.util.SizeUtil;
import com.lanvibex.util.StringUtil;
import com.lanvibex.util.ToastUtil;
import com.talvedex.Global;
import com.talvedex.R;
import com.talvedex.packet.HttpRequest;
import com.talvedex.packet.HttpStruct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Loading state for each tab, keyed by tab index 0..3 and filled in initView before any request
 * runs.
 */
public class MeCashManager extends BaseActivity {
	
	TextView			canUseCash;
	TextView			cannotUseCash;
	
	FixedViewPager viewPager; //切换的视图
	LinearLayout  titles; //导航的标题

	View    cursorView; //选择的光标
	float             cursorWidth; //光标宽度
	float             offset; //偏移

	int               currIndex; //当前显示的viewpager;
	
	ArrayList<View>   views; //viewpager的各个分页
	ArrayList<ListView> listviews;
	ArrayList<LinearLayout> linearlayouts; 
	
	/**
	 * Next page number to ask for when scrolling loads more; it goes up by one after each
	 * successful response.
	 */
	Map<Integer, Integer> LOAD_PAGE=new HashMap<Integer, Integer>();
	/**
	 * Set to 1 once a response comes back empty, which stops scroll-triggered loading until a head
	 * refresh resets it to 0.
	 */
	Map<Integer, Integer> LOAD_OVER=new HashMap<Integer, Integer>();
	/**
	 * Time in milliseconds of the last accepted pull-to-refresh, used for the 10-second throttle.
	 */
	Map<Integer, Long> LOAD_TIME=new HashMap<Integer, Long>();
	/**
	 * Set to 1 after a tab's first automatic load, so revisiting the tab does not reload it.
	 */
	Map<Integer, Integer> LOAD_INIT=new HashMap<Integer, Integer>();
	
	ArrayList<OrderItemAdapter> adapters=new ArrayList<OrderItemAdapter>();
	ArrayList<SwipeRefreshLayout> refreshs = new ArrayList<SwipeRefreshLayout>();
	
	@Override
	protected void initView() {
		setContentView(R.layout.me_cash_manager);
		setupTitle("保证金订单");

		canUseCash = (TextView) this.findViewById(R.id.text_can_use_cash);
		cannotUseCash = (TextView) this.findViewById(R.id.text_cannot_use_cash);
		
		viewPager=(FixedViewPager)findViewById(R.id.viewpager_content);
		cursorView=findViewById(R.id.view_cursor);
		titles=(LinearLayout)findViewById(R.id.linearlayout_title);
		// Each title child is assumed to be a TextView whose position matches its pager page.
		for(int i=0;i<titles.getChildCount();i++){
			final int pageIndex=i;
			TextView textTitle=(TextView)titles.getChildAt(i);
			textTitle.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Tapping the tab already shown does nothing.
					if(MeCashManager.this.currIndex!=pageIndex){
						MeCashManager.this.viewPager.setCurrentItem(pageIndex);
						MeCashManager.this.anmiToPage(pageIndex);
					}
				}
			});
		}
		
		views=new ArrayList<View>();
		listviews=new ArrayList<ListView>();
		linearlayouts=new ArrayList<LinearLayout>();
		
		LayoutInflater inflater=getLayoutInflater();
		// Exactly four pages are built, matching the four order states in getCurState and the
		// quarter-screen cursor width.
		for(int i=0;i<4;i++){
			final int pageIndex=i;
			LOAD_PAGE.put(pageIndex, Global.LOAD_PAGE_BEGIN);
			LOAD_OVER.put(pageIndex, 0);
			LOAD_INIT.put(pageIndex, 0);
			LOAD_TIME.put(pageIndex, 0L);
			// Each page gets its own list, empty-state layout, refresh layout and adapter, stored
			// at the same index in the parallel lists.
			View view=inflater.inflate(R.layout.me_order_item, null);
			final ListView listOrder=(ListView)view.findViewById(R.id.listview_order);
			LinearLayout noOrder=(LinearLayout)view.findViewById(R.id.linearlayout_no_order);
			final SwipeRefreshLayout swipeRefreshLayout=(SwipeRefreshLayout)view.findViewById(R.id.topic_swipe_refresh);
			swipeRefreshLayout.setColorSchemeResources(R.color.tint_bar,R.color.yellow,R.color.orange,R.color.green);
			swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				
				@Override
				public void onRefresh() {
					//10秒内不重复刷新
					long time=MeCashManager.this.LOAD_TIME.get(pageIndex);
					// A pull within 10000 ms of the last accepted one only stops the spinner. For
					// example, pulls at t=0 and t=4000 ms give one request, and a pull at t=12000
					// ms is accepted.
					if(System.currentTimeMillis()-time<10000){
						swipeRefreshLayout.setRefreshing(false);
					}else{
						time=System.currentTimeMillis();
						MeCashManager.this.LOAD_TIME.put(pageIndex, time);
						MeCashManager.this.request(true);
					}
				}
			});
			refreshs.add(swipeRefreshLayout);
			
			views.add(view);
			listviews.add(listOrder);
			linearlayouts.add(noOrder);
			
			OrderItemAdapter orderAdapter=new OrderItemAdapter();
			adapters.add(orderAdapter);
			listOrder.setAdapter(orderAdapter);
			listOrder.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView list, int state) {
					OrderItemAdapter adapter=adapters.get(pageIndex);
					int loadOver=LOAD_OVER.get(pageIndex);
					// Loads the next page when scrolling settles with the last row visible. An
					// empty adapter never triggers this, so the first page must come from initLoad
					// or a refresh.
					if(loadOver==0 && adapter.getCount()>0 && list.getLastVisiblePosition()>=(adapter.getCount()-1)){
						MeCashManager.this.request(false);
					}
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					
				}
			});
			listOrder.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					OrderItemAdapter adapter=adapters.get(pageIndex);
					HttpStruct.OrderInfo orderInfo=(HttpStruct.OrderInfo)adapter.getItem(position);
					Intent intent=new Intent(MeCashManager.this, OrderDetailActivity.class);
					intent.putExtra("order_id", orderInfo.id);
					intent.putExtra("order_type", OrderDetailActivity.ORDER_TYPE_BAIL);
					MeCashManager.this.startActivity(intent);
					MeCashManager.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			});
		}
		
		// Cursor geometry in pixels. On a 1080 px screen where 60 dp is 180 px, each slot is 270
		// px, offset is (270-180)/2 = 45, and the cursor is 180 px wide with a 45 px left margin.
		cursorWidth=(float)(SizeUtil.getScreenWidth()/4.0);
		offset=(float)((cursorWidth-SizeUtil.dip2px(60))/2.0);
		currIndex=0;
		
		LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)cursorView.getLayoutParams();
		params.width=(int)(cursorWidth-2.0f*offset);
		params.setMargins((int)offset, 0, 0, 0);
		cursorView.setLayoutParams(params);
		
		viewPager.setAdapter(new OrderPagerAdapter(views));
		viewPager.setCurrentItem(currIndex);
		viewPager.setOnPageChangeListener(new OrderPageChangeListener());
		anmiToPage(currIndex);
	}

	@Override
	protected void updateView() {

	}

	public void onBtnClick(View view) {
		switch (view.getId()) {
		}
	}
	
	/**
	 * Serves the prebuilt page views. Each view is added to the container when shown and removed
	 * when destroyed, and since the pager object is the view itself, isViewFromObject is a plain
	 * identity check.
	 */
	class OrderPagerAdapter extends PagerAdapter{
		private ArrayList<View> views;
		
		public OrderPagerAdapter(ArrayList<View> views){
			this.views=views;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(views.get(position),0);
			return views.get(position);
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==object;
		}
	}
	
	class OrderPageChangeListener implements ViewPager.OnPageChangeListener{
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Skips work when the page is already current, for example after a title tap has
			// already called anmiToPage.
			if(currIndex!=position){
				anmiToPage(position);
			}
		}
	}
	
	int getCurState(){
		// Maps tab 0..3 to the all, unpaid, frozen and done states; any other index falls back to
		// all.
		return currIndex==0?HttpRequest.GetOrderList.CA_STATE_ALL:currIndex==1?HttpRequest.GetOrderList.CA_STATE_NO_PAY:currIndex==2?HttpRequest.GetOrderList.CA_STATE_NO_DONE:currIndex==3?HttpRequest.GetOrderList.CA_STATE_DONE:HttpRequest.GetOrderList.CA_STATE_ALL;
	}
	
	/**
	 * Sends a list request for the current tab. When head is true it asks for page 0 and replaces
	 * the list; otherwise it asks for LOAD_PAGE and appends. The index is captured now so the
	 * callbacks update the right tab even if the user switches tabs before the reply arrives.
	 */
	void request(final boolean head){
		final int index=currIndex;
		final int page=LOAD_PAGE.get(index);
		HttpRequest.GetOrderList request=new HttpRequest.GetOrderList(3, getCurState(), head?0:page);
		HttpNetwork.getInstance().request(request, new HttpNetwork.NetResponseCallback() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void onResponse(HttpRequestPacket request, HttpResponsePacket response) {
				if(response.code==HttpNetwork.SUCCESS_RESPONCE_CODE){
					ArrayList<HttpStruct.OrderInfo> orders=(ArrayList<HttpStruct.OrderInfo>)response.getData(request.getResponseType());
					// A head refresh resets paging before the increment below. The counter
					// restarts at LOAD_PAGE_BEGIN and becomes LOAD_PAGE_BEGIN+1, while the request
					// itself was sent with page 0.
					if(head){
						LOAD_PAGE.put(index, Global.LOAD_PAGE_BEGIN);
						LOAD_OVER.put(index, 0);
					}
					int page=LOAD_PAGE.get(index);
					page++;
					LOAD_PAGE.put(index, page);
					handleData(orders, index, head);
					// An empty or null page means there is nothing more to load, so further scroll
					// loads are blocked.
					if(orders==null || orders.size()==0){
						LOAD_OVER.put(index, 1);
						ToastUtil.showToast("已全部加载");
					}
					OrderItemAdapter adapter=adapters.get(index);
					// Switches between the list and the empty-state layout from the adapter's
					// total count, so an empty later page does not hide rows already loaded.
					if(adapter.getCount()==0){
						LinearLayout noOrder=linearlayouts.get(index);
						noOrder.setVisibility(View.VISIBLE);
						ListView listOrder=listviews.get(index);
						listOrder.setVisibility(View.GONE);
					}else{
						LinearLayout noOrder=linearlayouts.get(index);
						noOrder.setVisibility(View.GONE);
						ListView listOrder=listviews.get(index);
						listOrder.setVisibility(View.VISIBLE);
					}
				}else{
					ToastUtil.showToast(response.message);
				}
				// The spinner is stopped whether the server code was success or not; the error
				// path below does the same without touching paging state.
				SwipeRefreshLayout swipe=MeCashManager.this.refreshs.get(index);
				swipe.setRefreshing(false);
			}
		}, new HttpNetwork.NetErrorCallback() {
			
			@Override
			public void onError(HttpRequestPacket request, String errorMsg) {
				MeCashManager.this.refreshs.get(index).setRefreshing(false);
				ToastUtil.showToast(errorMsg);
			}
		});
	}
	
	void handleData(ArrayList<HttpStruct.OrderInfo> orders, int index, boolean head){
		// A null result on a head refresh becomes an empty list, so the old rows are still
		// cleared.
		if(orders==null){
			orders=new ArrayList<HttpStruct.OrderInfo>();
		}
		OrderItemAdapter adapter=adapters.get(index);
		if(head){
			adapter.setList(orders);
		}else{
			adapter.addList(orders);
		}
	}
	
	/**
	 * The translation start has to be computed from the old currIndex before it is overwritten;
	 * moving from tab 0 to 2 animates x from 0 to 2*cursorWidth. FillAfter keeps the cursor at its
	 * end position, because the layout margin stays at tab 0.
	 */
	void anmiToPage(int page){
		Animation animation=new TranslateAnimation(cursorWidth*currIndex, cursorWidth*page, 0.0f, 0.0f);
		currIndex=page;
		animation.setFillAfter(true);
		animation.setDuration(300);
		cursorView.startAnimation(animation);
		
		for(int i=0;i<titles.getChildCount();i++){
			TextView textview=(TextView)titles.getChildAt(i);
			if(i==currIndex){
				textview.setTextColor(0xffaf1c15);
			}else{
				textview.setTextColor(0xff7d7d7d);
			}
		}
		
		// currIndex is already updated here, so the initial request and its state filter target
		// the newly shown tab.
		initLoad(page);
	}
	
	void initLoad(int index){
		// The first load for a tab is a head request, and the spinner is turned on by hand because
		// it was not started by a pull.
		int load=LOAD_INIT.get(index);
		if(load==0){
			LOAD_INIT.put(index, 1);
			request(true);
			SwipeRefreshLayout swipe=refreshs.get(index);
			swipe.setRefreshing(true);
		}
	}
	
	/**
	 * Holds one tab's orders; setList copies the given items into its own list, and addList
	 * appends them for paging.
	 */
	class OrderItemAdapter extends BaseAdapter{
		
		ArrayList<HttpStruct.OrderInfo> list=new ArrayList<HttpStruct.OrderInfo>();
		
		public void setList(ArrayList<HttpStruct.OrderInfo> list){
			if(list!=null){
				this.list.clear();
				this.list.addAll(list);
				notifyDataSetChanged();
			}
		}
		
		public void addList(ArrayList<HttpStruct.OrderInfo> list){
			if(list!=null){
				this.list.addAll(list);
				notifyDataSetChanged();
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
			ViewHolder viewHolder;
			if(convertView==null){
				// Row views are recycled; the ViewHolder in the tag saves repeated findViewById
				// calls.
				convertView=getLayoutInflater().inflate(R.layout.item_cash_order, null);
				viewHolder=new ViewHolder();
				viewHolder.imageHead=(NetworkImageView)convertView.findViewById(R.id.image_head);
				viewHolder.textTitle=(TextView)convertView.findViewById(R.id.text_title);
				viewHolder.textTime=(TextView)convertView.findViewById(R.id.text_time);
				viewHolder.textPrice=(TextView)convertView.findViewById(R.id.text_price);
				viewHolder.textStatus=(TextView)convertView.findViewById(R.id.text_info_status);
				convertView.setTag(viewHolder);
			}else{
				viewHolder=(ViewHolder)convertView.getTag();
			}
			HttpStruct.OrderInfo orderInfo=(HttpStruct.OrderInfo)getItem(position);
			if(orderInfo!=null){
				int id=orderInfo.id;
				
				viewHolder.imageHead.setDefaultImageResId(R.drawable.default_image);
				viewHolder.imageHead.setImageUrl(StringUtil.imgUrl(orderInfo.object_image), HttpNetwork.imageLoader());
				viewHolder.textTitle.setText(orderInfo.object_name);
				// addtime is multiplied by 1000 to convert seconds to the milliseconds that
				// DateUtil takes.
				viewHolder.textTime.setText("成交时间 "+DateUtil.getTimestampString(orderInfo.addtime*1000L));
				viewHolder.textPrice.setText("¥"+orderInfo.amount);
				// States at or above CA_STATE_DONE all read as released.
				if(orderInfo.state==HttpRequest.GetOrderList.CA_STATE_NO_PAY){
					viewHolder.textStatus.setText("未付款");
				}else if(orderInfo.state==HttpRequest.GetOrderList.CA_STATE_NO_DONE){
					viewHolder.textStatus.setText("已冻结");
				}else if(orderInfo.state>=HttpRequest.GetOrderList.CA_STATE_DONE){
					viewHolder.textStatus.setText("已解冻");
				}
			}
			return convertView;
		}
		
	}
	
	class ViewHolder{
		NetworkImageView imageHead;
		TextView textTitle;
		TextView textTime;
		TextView textPrice;
		TextView textStatus;
	}
}
