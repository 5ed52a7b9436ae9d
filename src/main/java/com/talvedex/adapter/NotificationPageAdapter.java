package com.talvedex.adapter;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.Gson;
import com.lanvibex.activity.BaseFragment;
import com.lanvibex.util.HttpUtil;
import com.lanvibex.util.ToastUtil;
import com.lorvetix.fragment.CameraFragment;
import com.talvedex.Global;
import com.talvedex.R;
import com.talvedex.TalvedexApplication;
import com.yiyipai.entity.Notification;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The two pages of the notification screen: 0 开拍 (CameraFragment, news type 1), 1 通知
 * (MessageFragment, news type 2).
 */
public class NotificationPageAdapter extends FragmentPagerAdapter {

	public NotificationPageAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		if (position == 0) {
			return new CameraFragment();
		}
		return new MessageFragment();
	}

	@Override
	public int getCount() {
		return 2;
	}

	/**
	 * Reads every row of the user's news list of the given type from the WU service, ten a page,
	 * until total rows are read. Blocking; call it off the UI thread. A reply that is not the
	 * expected JSON (including "error") throws JSONException.
	 */
	public static List<Notification> requestNews(String type) throws IOException, JSONException {
		List<Notification> list = new ArrayList<Notification>();
		Gson gson = new Gson();
		int page = 1;
		int total;
		do {
			JSONObject params = new JSONObject();
			params.put("uid", Integer.parseInt(Global.uid));
			params.put("type", type);
			params.put("page", "" + page);
			params.put("rows", 10);
			String result = HttpUtil.requestHttpData(TalvedexApplication.WU_HOST + "/User/GetUserNewsList", params);
			// Content may come as an object or as JSON text, as CameraFragment reads it.
			JSONObject content = new JSONObject(new JSONObject(result).getString("Content"));
			total = content.getInt("total");
			if (total == 0) {
				break;
			}
			JSONArray rows = new JSONArray(content.getString("rows"));
			if (rows.length() == 0) {
				break;
			}
			for (int i = 0; i < rows.length(); i++) {
				list.add(gson.fromJson(rows.getJSONObject(i).toString(), Notification.class));
			}
			page++;
		} while (list.size() < total);
		return list;
	}

	/**
	 * 通知列表. A row opens NotificationDetalsActivity through NotificationMessageAdapter, which also
	 * marks it read.
	 */
	public static class MessageFragment extends BaseFragment {
		private SwipeRefreshLayout mSwipeRefreshLayout;
		private ListView notify_list;
		private LinearLayout no_message;
		private List<Notification> datas = new ArrayList<Notification>();
		private NotificationMessageAdapter adapter;
		private RequestAsynctask rAsync;

		@Override
		public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.camera_fragment, container, false);
			mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.notif_swiperefresh);
			mSwipeRefreshLayout.setColorSchemeResources(R.color.tint_bar, R.color.yellow, R.color.orange, R.color.green);
			mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					load();
				}
			});
			notify_list = (ListView) view.findViewById(R.id.notify_list);
			no_message = (LinearLayout) view.findViewById(R.id.linearlayout_no_order);
			adapter = new NotificationMessageAdapter(datas, getActivity());
			notify_list.setAdapter(adapter);
			load();
			return view;
		}

		private void load() {
			mSwipeRefreshLayout.setRefreshing(true);
			rAsync = new RequestAsynctask();
			rAsync.execute();
		}

		class RequestAsynctask extends AsyncTask<Void, Void, List<Notification>> {

			@Override
			protected List<Notification> doInBackground(Void... params) {
				try {
					return requestNews("2");
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(List<Notification> result) {
				mSwipeRefreshLayout.setRefreshing(false);
				if (result == null) {
					ToastUtil.showToast("服务器异常");
					return;
				}
				// The adapter holds datas itself, so it is refilled in place.
				datas.clear();
				datas.addAll(result);
				adapter.notifyDataSetChanged();
				no_message.setVisibility(datas.size() == 0 ? View.VISIBLE : View.GONE);
			}
		}

		@Override
		public void onDestroyView() {
			if (rAsync != null && !rAsync.isCancelled()) {
				rAsync.cancel(true);
			}
			super.onDestroyView();
		}
	}
}
