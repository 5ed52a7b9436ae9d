/*
 * Lists saved search names from HistoryDao. Tapping an entry finishes the screen with result code
 * 2 and the entry's name and cid as string extras, and the footer row deletes all history.
 * HistoryAdapter reads the datas field on every call, so replacing that list and calling
 * notifyDataSetChanged is enough to refresh the rows.
 */
package com.talvedex.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvibex.activity.BaseActivity;
import com.lanvibex.util.AllAnimationUtil;
import com.dalmetra.mai.sqlite.HistoryDao;
import com.dalmetra.mai.view.ScrollBackListView;
import com.talvedex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 搜索历史
 */
public class SearchSellHistory extends BaseActivity {
	/*** 搜索历史数据库操作 */
	private HistoryDao hDao;
	/*** 历史数据源 */
	private List<HashMap<String, String>> datas = new ArrayList<HashMap<String, String>>();
	/*** 历史数据列表 */
	private ScrollBackListView lv_history;
	/*** 展现历史数据 */
	private LinearLayout line_display;
	/*** 没有历史数据 */
	private TextView tv_no_resource;
	/*** 列表尾部清空栏 */
	private View viewFooter;
	/*** 清空历史 */
	private LinearLayout line_delete;
	/*** 创建历史数据适配器 */
	private HistoryAdapter hAdapter;

	@Override
	protected void initView() {
		setContentView(R.layout.activity_search_sell_history);
		setupTitle("历史记录");
		line_display = (LinearLayout) findViewById(R.id.line_display);
		tv_no_resource = (TextView) findViewById(R.id.tv_no_resource);
		lv_history = (ScrollBackListView) findViewById(R.id.lv_history);
		viewFooter = getLayoutInflater()
				.inflate(R.layout.foot_history_delete, null);
		lv_history.addFooterView(viewFooter);
		line_delete = (LinearLayout) viewFooter.findViewById(R.id.line_delete);
		hDao = new HistoryDao(this);
		// This replaces the empty list the field started with; the size check below then picks
		// between the list and the "no history" text.
		datas = hDao.getAllSellHistory();
		hAdapter = new HistoryAdapter();
		lv_history.setAdapter(hAdapter);
		if (datas.size() == 0) {
			tv_no_resource.setVisibility(View.VISIBLE);
			viewFooter.setVisibility(View.GONE);
			line_display.setVisibility(View.GONE);
		} else {
			tv_no_resource.setVisibility(View.GONE);
		}
		line_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hDao.deleteSellHistory();
				// datas is reloaded after the delete, so the adapter, which reads the field
				// directly, shows the now-empty result.
				datas = hDao.getAllSellHistory();
				hAdapter.notifyDataSetChanged();
				tv_no_resource.setVisibility(View.VISIBLE);
				viewFooter.setVisibility(View.GONE);
				line_display.setVisibility(View.GONE);
			}
		});
		lv_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				@SuppressWarnings("unchecked")
				HashMap<String, String> data = (HashMap<String, String>) parent
						.getItemAtPosition(position);
				String name = data.get("name");
				String cid = data.get("cid");
				Intent intent = new Intent();
				intent.putExtra("name", name);
				intent.putExtra("cid", cid);
				// The caller parses the cid extra with Integer.parseInt, so each stored entry
				// needs a numeric cid.
				setResult(2, intent);
				finish();
			}
		});
	}

	public class HistoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv_name;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.history_item, null);
				tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				// The tag holds the TextView itself instead of a holder object.
				convertView.setTag(tv_name);
			} else {
				tv_name = (TextView) convertView.getTag();
			}
			AllAnimationUtil.InitAnima();
			// Math.random()*4 is rounded to 0–4; for example, 0.3 gives 1.2, rounded to 1, the
			// left animation. A result of 0 (a draw below 0.125) matches no case, so that row gets
			// no animation.
			int number = (int) Math.round(Math.random() * (5 - 1));
			switch (number) {
			case 1:
				convertView.startAnimation(AllAnimationUtil.taLeft);
				break;
			case 2:
				convertView.startAnimation(AllAnimationUtil.taRight);
				break;
			case 3:
				convertView.startAnimation(AllAnimationUtil.taBlow);
				break;
			case 4:
				convertView.startAnimation(AllAnimationUtil.taTop);
				break;
			}
			tv_name.setText(datas.get(position).get("name"));
			return convertView;
		}
	}
}
