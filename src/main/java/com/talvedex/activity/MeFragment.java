/*
 * Shows the logged-in user's name and avatar and the unread news count, and turns button clicks
 * into the matching Me screens. Once the view exists, onActivityCreated binds the views, sizes the
 * status bar placeholder and starts two loads. One is the user info request through HttpNetwork,
 * which stores its result in Global.userInfo. The other is an AsyncTask that counts unread news.
 * The edit entries in onBtnClick read Global.userInfo, so they rely on that load having filled it,
 * and the count task is cancelled in onDestroyView so it never updates a destroyed view.
 */
package com.talvedex.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.lanvibex.activity.BaseFragment;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpRequestPacket;
import com.lanvibex.http.HttpResponsePacket;
import com.lanvibex.util.MadeUtil;
import com.lanvibex.util.StringUtil;
import com.lanvibex.util.ToastUtil;
import com.talvedex.Global;
import com.talvedex.R;
import com.talvedex.adapter.NotificationPageAdapter;
import com.talvedex.packet.HttpRequest;
import com.talvedex.packet.HttpStruct;
import com.yiyipai.entity.Notification;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

/**
 * 我的: the logged-in user and the entries to the Me screens. Clicks arrive through MainFrame's
 * onBtnClick. Every screen is started for a result, so MainFrame reloads this page when it
 * returns.
 */
public class MeFragment extends BaseFragment {

	private LinearLayout line_state;
	private NetworkImageView imageHead;
	private TextView textName;
	private TextView tv_notiy_count;
	/**
	 * The running unread-count task, kept so onDestroyView can cancel it.
	 */
	private CountAsynctask cAsync;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.me_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		imageHead = (NetworkImageView) getView().findViewById(R.id.btn_look_head);
		imageHead.setDefaultImageResId(R.drawable.default_avatar);
		textName = (TextView) getView().findViewById(R.id.text_name);
		tv_notiy_count = (TextView) getView().findViewById(R.id.tv_notiy_count);
		// The badge stays hidden until the count task reports at least one unread item.
		tv_notiy_count.setVisibility(View.GONE);

		line_state = (LinearLayout) getView().findViewById(R.id.line_state);
		// Both calls switch on the same API level check. On 4.4 and later the bar is translucent
		// and the placeholder takes its height; below that the placeholder is hidden.
		MadeUtil.setTranslucentStatus(getActivity());
		MadeUtil.solveScreenStateAdpater(line_state, getActivity());

		request();
		requestGetTuiNoReaderMessageCount();
	}

	@Override
	public void onDestroyView() {
		if (cAsync != null && !cAsync.isCancelled()) {
			// A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the badge of a
			// destroyed view is not touched; passing true also interrupts the worker thread.
			cAsync.cancel(true);
		}
		super.onDestroyView();
	}

	/**
	 * Reloads the user into Global.userInfo and shows it. A failed reply keeps what is shown.
	 */
	public void request() {
		// The stored uid, name and VIP flag form the request, and the reply is decoded into the
		// type the request names.
		HttpRequest.GetUserInfo getUserInfo = new HttpRequest.GetUserInfo(Global.uid, Global.uname, Global.isVip);
		HttpNetwork.getInstance().request(getUserInfo, new HttpNetwork.NetResponseCallback() {

			@Override
			public void onResponse(HttpRequestPacket request, HttpResponsePacket response) {
				if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE) {
					HttpStruct.UserInfo userInfo = (HttpStruct.UserInfo) response.getData(request.getResponseType());
					// A success without data leaves Global.userInfo and the screen as they were.
					if (userInfo != null) {
						Global.userInfo = userInfo;
						showUserInfo();
					}
				} else {
					// ToastUtil skips a null message, so a failure without one shows nothing.
					ToastUtil.showToast(response.message);
				}
			}
		});
	}

	void showUserInfo() {
		textName.setText(Global.userInfo.name);
		// imgUrl leaves full http or https addresses as they are and prefixes bare file names with
		// the server's Uploads path.
		imageHead.setImageUrl(StringUtil.imgUrl(Global.userInfo.head), HttpNetwork.imageLoader());
	}

	/**
	 * 未读消息数: the unread rows of the user's news list (the list CameraFragment shows), shown
	 * in tv_notiy_count and hidden when there are none.
	 */
	public void requestGetTuiNoReaderMessageCount() {
		cAsync = new CountAsynctask();
		// Each call replaces cAsync with a new task, so onDestroyView cancels only the latest one.
		cAsync.execute();
	}

	class CountAsynctask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// This is a blocking network read, allowed here because doInBackground runs off
				// the main thread.
				List<Notification> list = NotificationPageAdapter.requestNews("1");
				int count = 0;
				for (Notification n : list) {
					// Rows whose isFState is false count as unread: a list of 5 with 2 such rows
					// shows 2.
					if (!n.isFState()) {
						count++;
					}
				}
				return count;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The count shown stays as it was when the list could not be read.
			return null;
		}

		@Override
		protected void onPostExecute(Integer count) {
			// Returning null rather than 0 is what lets a failed read leave the badge alone, since
			// 0 would hide it.
			if (count == null) {
				return;
			}
			if (count > 0) {
				tv_notiy_count.setText(String.valueOf(count));
				tv_notiy_count.setVisibility(View.VISIBLE);
			} else {
				tv_notiy_count.setVisibility(View.GONE);
			}
		}
	}

	public void onBtnClick(View v) {
		Intent intent = null;
		// Every entry starts with request code 0; an id not listed leaves intent null, so nothing
		// starts.
		switch (v.getId()) {
		case R.id.btn_look_head:
			intent = new Intent(getActivity(), LookBigAvaterActivity.class);
			break;
		case R.id.btn_nickname:
			intent = editIntent("昵称", MeEditUserInfo.FIELD_NAME_NICK, Global.userInfo.name);
			break;
		case R.id.btn_name:
			intent = editIntent("真实姓名", MeEditUserInfo.FIELD_NAME_REAL, Global.userInfo.realname);
			break;
		case R.id.btn_sex:
			// Sex and birthday pass an empty current value, while the text fields pass the stored
			// one.
			intent = editIntent("性别", MeEditUserInfo.FIELD_NAME_SEX, "");
			break;
		case R.id.btn_birth:
			intent = editIntent("生日", MeEditUserInfo.FIELD_NAME_BIRTH, "");
			break;
		case R.id.btn_phone:
			intent = editIntent("手机", MeEditUserInfo.FIELD_NAME_MOBILE, Global.userInfo.tel);
			break;
		case R.id.btn_mail:
			intent = editIntent("邮箱", MeEditUserInfo.FIELD_NAME_MAIL, Global.userInfo.mail);
			break;
		case R.id.btn_verification:
			intent = new Intent(getActivity(), UserVerification.class);
			break;
		// The order entries open MeOrderPage on its tabs 0..3: all, unpaid, unshipped, unreceived.
		case R.id.btn_order:
			intent = orderIntent(0);
			break;
		case R.id.btn_pay:
			intent = orderIntent(1);
			break;
		case R.id.btn_deliver:
			intent = orderIntent(2);
			break;
		case R.id.btn_receive:
			intent = orderIntent(3);
			break;
		case R.id.btn_paimai:
			intent = new Intent(getActivity(), MePaiMaiPage.class);
			break;
		case R.id.btn_focus:
			intent = new Intent(getActivity(), MeFocusList.class);
			break;
		case R.id.btn_cash:
			intent = new Intent(getActivity(), MeCashManager.class);
			break;
		case R.id.btn_cash_turn_in:
		// Both cash flow buttons open the same detail list, with no extra to tell them apart.
		case R.id.btn_cash_turn_out:
			intent = new Intent(getActivity(), MeCashDetailList.class);
			break;
		case R.id.btn_reciver:
			intent = new Intent(getActivity(), MeAddressManager.class);
			intent.putExtra(MeAddressManager.ADDRESS_OPTION, MeAddressManager.ADDRESS_OPTION_SHOW);
			break;
		case R.id.btn_message:
			intent = new Intent(getActivity(), NotificationManagerActivity.class);
			break;
		case R.id.btn_set:
			intent = new Intent(getActivity(), MeSet.class);
			break;
		}
		if (intent != null) {
			startActivityForResult(intent, 0);
		}
	}

	Intent editIntent(String title, String field, String value) {
		// Packs the screen title, the field key and its current value for MeEditUserInfo.
		Intent intent = new Intent(getActivity(), MeEditUserInfo.class);
		intent.putExtra(MeEditUserInfo.TITLE_NAME, title);
		intent.putExtra(MeEditUserInfo.FIELD_NAME, field);
		intent.putExtra(MeEditUserInfo.FIELD_VALUE, value);
		return intent;
	}

	Intent orderIntent(int index) {
		Intent intent = new Intent(getActivity(), MeOrderPage.class);
		intent.putExtra(MeOrderPage.CURRENT_INDEX_KEY, index);
		return intent;
	}
}
