/*
 * First step of a password reset. The user enters a mobile number, and "next" checks its format,
 * asks the server whether it is registered, and, if so, opens ForgetPasswordSet with the number as
 * the "mobile" extra.
 */
package com.talvedex.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.lanvibex.activity.BaseActivity;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpRequestPacket;
import com.lanvibex.http.HttpResponsePacket;
import com.lanvibex.util.StringUtil;
import com.lanvibex.util.ToastUtil;
import com.talvedex.R;
import com.talvedex.packet.HttpRequest;

public class ForgetPasswordMobile extends BaseActivity {

	@Override
	protected void initView() {
		setContentView(R.layout.forget_password_mobile);
		setupTitle("忘记密码");
		setupRightBtn("下一步", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String mobile = editMobile.getText().toString();
				// An invalid number is rejected locally, before any request is made.
				if (StringUtil.isMobile(mobile)) {
					checkMobile(mobile);
				} else {
					ToastUtil.showToast("请填写正确的手机号码！");
				}
			}
		});
		editMobile = (EditText) findViewById(R.id.register_mobile_edit);
	}

	EditText editMobile;

	private void checkMobile(final String mobile) {
		HttpRequest.CheckMobile cmd = new HttpRequest.CheckMobile(mobile);
		HttpNetwork.getInstance().request(cmd, new HttpNetwork.NetResponseCallback() {
			@Override
			public void onResponse(HttpRequestPacket request, HttpResponsePacket response) {
				jumptoVerify(response.code, mobile);
			}
		});
	}

	void jumptoVerify(int code, String mobile) {
		// Code 0 means unregistered and -2 is taken as registered, which lets the flow go on; any
		// other code shows a generic error.
		if (code == 0) {
			ToastUtil.showToast("该号码还未注册,请先注册");
		} else if (code == -2) {// 跳转验证码
			jumptoSetPassword(mobile);
		} else {
			ToastUtil.showToast("出现异常");
		}
	}

	void jumptoSetPassword(String mobile) {
		Intent intent = new Intent(this, ForgetPasswordSet.class);
		intent.putExtra("mobile", mobile);
		startActivity(intent);
		// Replaces the default screen change with a fade.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
}
