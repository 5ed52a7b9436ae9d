/*
 * Shows the signed-in user's news list in a pull-to-refresh ListView, one page of ten rows at a
 * time. initListViewDatas starts a RequestAsynctask. Its background step calls request() with the
 * current page, and its onPostExecute parses the reply on the UI thread, appends rows to datas and
 * updates the adapter, footer and empty view. page and datas are shared by both steps.
 * Pull-to-refresh resets page to 1, while a footer tap fetches the page that the last successful
 * reply advanced to.
 */
package com.lorvetix.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvibex.activity.BaseFragment;
import com.lanvibex.util.HttpUtil;
import com.lanvibex.util.ToastUtil;
import com.google.gson.Gson;
import com.talvedex.Global;
import com.talvedex.TalvedexApplication;
import com.talvedex.R;
import com.talvedex.adapter.CameralAdapter;
import com.yiyipai.entity.Notification;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 记录Fragment
 */
public class CameraFragment extends BaseFragment implements View.OnClickListener {
	private SwipeRefreshLayout mSwipeRefreshLayout;

	private RequestAsynctask rAsync;
	private ListView notify_list;
	private CameralAdapter ca;
	private LinearLayout no_order;
	private List<Notification>datas = new ArrayList<Notification>();
	/**
	 * Next page to request; it starts at 1 and grows only after a reply that added rows.
	 */
	private int page = 1;
	private View view;
	private View viewFooter;
	private TextView tv_load;
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.camera_fragment, null);
		initView();
		return view;
	}

	private void initView() {
		mSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.notif_swiperefresh);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.tint_bar, R.color.yellow,
				R.color.orange, R.color.green);

		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				page=1;
				initListViewDatas();
			}
		});

		notify_list = (ListView)view.findViewById(R.id.notify_list);


		// The footer is added before setAdapter is first called in onPostExecute, as older
		// ListView versions require for footers.
		viewFooter = getActivity().getLayoutInflater().inflate(R.layout.now_loading, null);
		no_order = (LinearLayout) view.findViewById(R.id.linearlayout_no_order);
		tv_load = (TextView) viewFooter.findViewById(R.id.tv_load);
		notify_list.addFooterView(viewFooter);
		tv_load.setOnClickListener(this);
		page=1;
		initListViewDatas();

	}

	private void initListViewDatas() {
		mSwipeRefreshLayout.setRefreshing(true);
		// Only the newest task is kept: one still pending is cancelled first, so two never
		// fetch the same page, and onDestroyView cancels the one left.
		if (rAsync != null) {
			rAsync.cancel(true);
		}
		rAsync = new RequestAsynctask();
		rAsync.execute("");
	}
	public String request() throws IOException {
		JSONObject params = new JSONObject();
		try {
			params.put("uid",Integer.parseInt(Global.uid));
			params.put("type","1");
			params.put("page",""+page);
			params.put("rows", 10);
		} catch (Exception e) {
		}

		String path = TalvedexApplication.WU_HOST+"/User/GetUserNewsList";

		return HttpUtil.requestHttpData(path, params);
	}

	@Override
	public void onClick(View v) {
		initListViewDatas();
	}

	class RequestAsynctask extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			// Stays empty if the request throws; parsing "" in onPostExecute then throws
			// JSONException and shows the error toast.
			String content = "";
			try {
				content = request();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return content;
		}

		@Override
		protected void onPostExecute(String result) {
			mSwipeRefreshLayout.setRefreshing(false);
			try {
				if ("error".equals(result)) {
					ToastUtil.showToast("服务器出现异常");
					return;
				}
				// The payload arrives as a JSON string under Content, so it is parsed a second
				// time to reach total and rows.
				JSONObject jo = new JSONObject(result);
				String Content = jo.getString("Content");
				JSONObject joContent = new JSONObject(Content);
				int total = joContent.getInt("total");
					if(total != 0) {
						String rows = joContent.getString("rows");
						JSONArray ja = new JSONArray(rows);
					if (ja.length() != 0) {
						// Clearing only once a new first page has rows keeps the old list visible
						// until then.
						if (page == 1)
							datas.clear();
						for (int i = 0; i < ja.length(); i++) {
							 jo = ja.getJSONObject(i);
							Gson gson = new Gson();
							Notification n = gson.fromJson(jo.toString(), Notification.class);
							// FPassKey holds its own JSON; its Type and Id are copied onto the
							// Notification.
							JSONObject pa = new JSONObject(n.getFPassKey());
							n.setType(pa.getInt("Type"));
							n.setID(pa.getInt("Id"));
							datas.add(n);
						}
						viewFooter.setVisibility(View.VISIBLE);
						no_order.setVisibility(View.GONE);
						if (page == 1) {
							ca = new CameralAdapter(datas, getActivity());
							notify_list.setAdapter(ca);
						} else {
							ca.notifyDataSetChanged();
						}
						// Example: total 25 with ten rows per page gives sizes 10, 20, then 25,
						// which matches total and sets the done text; page then becomes 4.
						if (datas.size() == total)
							tv_load.setText("数据加载完成");
						else
							tv_load.setText("点击加载更多数据");
						// A failed or empty reply never reaches this line, so the next footer tap
						// retries the same page.
						page++;
						} else {
							// Rows are empty but total is non-zero: on page 1 the list is shown as
							// empty, clearing any adapter items; on later pages it only reports
							// that all data is loaded.
							if (ca.getCount() == 0) {
								if (page == 1) {
									viewFooter.setVisibility(View.GONE);
									no_order.setVisibility(View.VISIBLE);
								} else {
									tv_load.setText("数据加载完成");
									ToastUtil.showToast("数据加载完成");
								}
							} else {
								if (page == 1) {
									ca.notification.clear();
									ca.notifyDataSetChanged();
									viewFooter.setVisibility(View.GONE);
									no_order.setVisibility(View.VISIBLE);
								} else {
									tv_load.setText("数据加载完成");
									ToastUtil.showToast("数据加载完成");
								}
							}
						}
					}else{
						viewFooter.setVisibility(View.GONE);
						no_order.setVisibility(View.VISIBLE);
					}
				
			} catch (JSONException e) {
				ToastUtil.showToast("服务器异常");
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public void onDestroyView() {
		// cancel(true) makes AsyncTask skip onPostExecute, so a late reply does not touch the
		// destroyed views.
		if (rAsync != null && !rAsync.isCancelled()) {
			rAsync.cancel(true);
		}
		super.onDestroyView();
	}
}
