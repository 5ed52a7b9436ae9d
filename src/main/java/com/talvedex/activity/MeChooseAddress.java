/*
 * Lets the user pick a province, then a city, then an area from lists supplied by AddressModel,
 * and returns the picks to the caller. The fields state, city and area hold the selected ids, with
 * -1 meaning not chosen, and upid is the parent id of the list on screen. changeState shows the
 * list for a level, or ends the activity once a level has no entries or all three levels are done.
 * The state and city labels act as breadcrumbs that reset the picks below them.
 */
package com.talvedex.activity;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvibex.activity.BaseActivity;
import com.lanvibex.util.SizeUtil;
import com.talvedex.Global;
import com.talvedex.R;
import com.talvedex.model.AddressModel;

import java.util.ArrayList;

public class MeChooseAddress extends BaseActivity {
	
	/**
	 * Levels go up by one per pick; LEVEL_CHOOSE is never listed and means the choice is complete.
	 */
	public static final int LEVEL_STATE=1;
	public static final int LEVEL_CITY=2;
	public static final int LEVEL_AREA=3;
	public static final int LEVEL_CHOOSE=4;
	public static final String ADDRESS_STATE="state";
	public static final String ADDRESS_CITY="city";
	public static final String ADDRESS_AREA="area";
	
	TextView textState;
	TextView textCity;
	ListView listview;
	
	AddressItemAdapter adapter;
	
	int state;
	int city;
	int area;
	int upid;

	@Override
	protected void initView() {
		setContentView(R.layout.me_choose_address);
		setupTitle("选择地区");
		
		textState=(TextView)findViewById(R.id.text_state);
		textCity=(TextView)findViewById(R.id.text_city);
		listview=(ListView)findViewById(R.id.listview);
		
		// Preselected ids arrive under the same keys that are written back in the result.
		if(getIntent()!=null){
			state=getIntent().getIntExtra(ADDRESS_STATE, -1);
			city=getIntent().getIntExtra(ADDRESS_CITY, -1);
			area=getIntent().getIntExtra(ADDRESS_AREA, -1);
		}else{
			state=-1;
			city=-1;
			area=-1;
		}
		textState.setVisibility(View.GONE);
		textCity.setVisibility(View.GONE);
		// Going back to the province list clears every pick.
		textState.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				state=-1;
				city=-1;
				area=-1;
				upid=0;
				changeState(LEVEL_STATE, upid);
			}
		});
		textCity.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				city=-1;
				area=-1;
				upid=state;
				changeState(LEVEL_CITY, upid);
			}
		});
		
		// Picks the starting level from the preset ids. With only a province set, the province
		// list is shown again, so the user picks downward from the top. With a province and a city
		// set, the city list under that province is shown. With all three set, the area list under
		// the city is shown.
		if(state==-1){
			adapter=new AddressItemAdapter(LEVEL_STATE);
			upid=0;
		}else if(city==-1){
			adapter=new AddressItemAdapter(LEVEL_STATE);
			upid=0;
		}else if(area==-1){
			adapter=new AddressItemAdapter(LEVEL_CITY);
			upid=state;
		}else {
			adapter=new AddressItemAdapter(LEVEL_AREA);
			upid=city;
		}
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AddressModel.AddressItem item=(AddressModel.AddressItem)adapter.getItem(position);
				if(adapter.level==LEVEL_STATE){
					state=item.id;
				}else if(adapter.level==LEVEL_CITY){
					city=item.id;
				}else if(adapter.level==LEVEL_AREA){
					area=item.id;
				}
				// The picked item becomes the parent for the next level, and the adapter's level
				// is read before changeState changes it.
				upid=item.id;
				changeState(adapter.level+1, upid);
			}
		});
		
		changeState(adapter.level, upid);
	}
	
	void changeState(int level, int upid){
		// The list is fetched before the level check, so a level-4 call still queries AddressModel
		// but always ends in the result branch.
		ArrayList<AddressModel.AddressItem> list=AddressModel.getAddressList(level, upid);
		if(level==LEVEL_STATE){
			textState.setVisibility(View.GONE);
			textCity.setVisibility(View.GONE);
		}else if(level==LEVEL_CITY){
			textState.setText(AddressModel.getStateValue(state));
			textState.setVisibility(View.VISIBLE);
			textCity.setVisibility(View.GONE);
		}else if(level==LEVEL_AREA){
			textState.setText(AddressModel.getStateValue(state));
			textState.setVisibility(View.VISIBLE);
			textCity.setText(AddressModel.getCityValue(city));
			textCity.setVisibility(View.VISIBLE);
		}
		// An empty level ends the choice early; for example, picking a city with no areas returns
		// right away with area still -1.
		if(list!=null && list.size()>0 && level<LEVEL_CHOOSE){
			adapter.level=level;
			adapter.setList(list);
		}else{
			// The result reuses the launching intent with the three ids added, under result code
			// ADDRESS_CHOOSE_RESULT.
			Intent intent=getIntent();
			intent.putExtra("state", state);
			intent.putExtra("city", city);
			intent.putExtra("area", area);
			this.setResult(Global.ADDRESS_CHOOSE_RESULT, intent);
			onBackClick();
		}
	}
	
	/**
	 * The level field is changed by changeState on each step, so one adapter serves all three
	 * levels.
	 */
	class AddressItemAdapter extends BaseAdapter{
		
		ArrayList<AddressModel.AddressItem> list=new ArrayList<AddressModel.AddressItem>();
		int level;
		
		public AddressItemAdapter(int level){
			super();
			this.level=level;
		}

		public void setList(ArrayList<AddressModel.AddressItem> list){
			if(list!=null){
				this.list.clear();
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
			ViewHolder holder;
			if(convertView==null){
				convertView=getLayoutInflater().inflate(R.layout.item_choose_address, null);
				holder=new ViewHolder();
				holder.textAddress=(TextView)convertView.findViewById(R.id.text_address);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			AddressModel.AddressItem item=(AddressModel.AddressItem)getItem(position);
			holder.textAddress.setText(item.name);
			// Rows are indented by 15, 30 or 45 dp by level, and the id currently chosen at that
			// level gets a grey background.
			if(level==LEVEL_STATE){
				holder.textAddress.setPadding(SizeUtil.dip2px(15), 0, 0, 0);
				if(state!=-1 && state==item.id){
					holder.textAddress.setBackgroundColor(0xffcdcdcd);
				}else{
					holder.textAddress.setBackgroundColor(Color.TRANSPARENT);
				}
			}else if(level==LEVEL_CITY){
				holder.textAddress.setPadding(SizeUtil.dip2px(30), 0, 0, 0);
				if(city!=-1 && city==item.id){
					holder.textAddress.setBackgroundColor(0xffcdcdcd);
				}else{
					holder.textAddress.setBackgroundColor(Color.TRANSPARENT);
				}
			}else if(level==LEVEL_AREA){
				holder.textAddress.setPadding(SizeUtil.dip2px(45), 0, 0, 0);
				if(area!=-1 && area==item.id){
					holder.textAddress.setBackgroundColor(0xffcdcdcd);
				}else{
					holder.textAddress.setBackgroundColor(Color.TRANSPARENT);
				}
			}
			return convertView;
		}
	}
	
	class ViewHolder{
		TextView textAddress;
	}
}
