/*
 * Settings screen whose buttons route through onBtnClick by view id. Most buttons only pick an
 * activity intent, which is started after the switch with a fade transition. A failure to start
 * it, such as no app handling the market link, is caught there and shown as a toast. The version
 * check runs asynchronously and opens an update dialog only for a newer version code. Logout
 * clears the stored login, the third-party account and push service before returning to Login.
 */
package com.talvedex.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.lanvibex.activity.BaseActivity;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpRequestPacket;
import com.lanvibex.http.HttpResponsePacket;
import com.lanvibex.tcp.TCPNetwork;
import com.lanvibex.uiextention.UpdateDialog;
import com.lanvibex.util.Config;
import com.lanvibex.util.ToastUtil;
import com.igexin.sdk.PushManager;
import com.talvedex.Global;
import com.talvedex.TalvedexApplication;
import com.talvedex.R;
import com.talvedex.packet.HttpRequest;
import com.talvedex.packet.HttpStruct;

public class MeSet extends BaseActivity {

	@Override
	protected void initView() {
		setContentView(R.layout.me_set);
		setupTitle("设置");
	}

	public void onBtnClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.btn_set_password:
			intent = new Intent(this, ResetPassword.class);
			break;

		case R.id.btn_about_us:
			intent = new Intent(this, AboutUs.class);
			break;

		case R.id.btn_test:
			// Leaves intent null, so nothing is started after the switch.
			checkVersion();
			break;

		case R.id.btn_mark:
			try {
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} catch (Exception e) {
				ToastUtil.showToast("您尚未安装应用市场，请先安装再进行评分！");
				e.printStackTrace();
			}
			break;

		case R.id.btn_help:
			intent = new Intent(this, MeSuggest.class);
			break;

		case R.id.btn_logout: {
			// Drops the TCP connection before clearing credentials and user globals.
			TCPNetwork.getInstance().disconnect();

			Config.getInstance().set("password", "");
			Config.getInstance().setBoolean("third_login", false);
			// The stored login type picks the platform whose account is removed: 1, also the
			// default, means Wechat and any other value QQ.
			int uuidtype = Config.getInstance().getInt("uuid_type", 1);
			Platform plat = ShareSDK.getPlatform(uuidtype == 1 ? Wechat.NAME : QQ.NAME);
			
			Global.uid = "";
			Global.userInfo = null;
			if (plat != null) {
				plat.removeAccount();
			}
			
			PushManager.getInstance().stopService(this);
			
			intent = new Intent(this, Login.class);
			// CLEAR_TASK takes effect only with NEW_TASK; together they close MainFrame as well.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// Closes the activities before the Login intent is started after the switch.
			finishAll();
		}
			break;

		default:
			break;
		}

		if (intent != null) {
			try {
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				startActivity(intent);
			} catch (Exception e) {
				ToastUtil.showToast(e.getLocalizedMessage());
			}
		}
	}

	public void checkVersion() {
		HttpNetwork.getInstance().request(new HttpRequest.GetVersion(), new HttpNetwork.NetResponseCallback() {
			@Override
			public void onResponse(HttpRequestPacket request, HttpResponsePacket response) {
				if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE) {
					HttpStruct.Version version = (HttpStruct.Version) response.getData(request.getResponseType());
					// Compares the server's version number with the installed version code; a
					// missing version counts as up to date.
					if (version != null && version.version > TalvedexApplication.getInstance().getVersionCode()) {
						Intent intent = new Intent(MeSet.this, UpdateDialog.class);
						intent.putExtra("version", version);
						MeSet.this.startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						ToastUtil.showToast("检测到新版本");
					} else {
						ToastUtil.showToast("当前已是最新版本");
					}
				} else {
					ToastUtil.showToast(response.message);
				}
			}
		});
	}
}
