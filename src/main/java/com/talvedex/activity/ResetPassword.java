/*
 * Password change screen. The submit button requires both the old and the new password and sends
 * them in one EditPassword request. On a success code it drops the TCP connection, blanks the
 * stored password, opens Login and closes every activity through finishAll so the user signs in
 * again. Server and network errors are shown as toasts and leave the form open. The forget button
 * forwards the current user's mobile to ForgetPasswordSet and does nothing when no user info is
 * loaded.
 */
package com.talvedex.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lanvibex.activity.BaseActivity;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpRequestPacket;
import com.lanvibex.http.HttpResponsePacket;
import com.lanvibex.tcp.TCPNetwork;
import com.lanvibex.util.Config;
import com.lanvibex.util.ToastUtil;
import com.talvedex.Global;
import com.talvedex.R;
import com.talvedex.packet.HttpRequest;

public class ResetPassword extends BaseActivity {
	EditText oldPass, newPass;
	
	@Override 
	protected void initView() {
		setContentView(R.layout.password_reset);
		oldPass=(EditText) findViewById(R.id.edit_old_password);
		newPass=(EditText) findViewById(R.id.edit_new_password);
		setupTitle("修改密码");
		setupRightBtn("提交", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String opass = oldPass.getText().toString();
				String npass = newPass.getText().toString();
				// The old password is checked first, so with both fields empty only the
				// old-password prompt appears.
				if(TextUtils.isEmpty(opass))
					ToastUtil.showToast("请输入旧密码");
				else if(TextUtils.isEmpty(npass))
					ToastUtil.showToast("请输入新密码");
				else {
					HttpRequest.EditPassword editPassword = new HttpRequest.EditPassword(opass, npass);
					HttpNetwork.getInstance().request(editPassword, new HttpNetwork.NetResponseCallback() {
						@Override
						public void onResponse(HttpRequestPacket request,
								HttpResponsePacket response) {
							if(response.code==HttpNetwork.SUCCESS_RESPONCE_CODE) {
								// The TCP link from the old session is closed and the stored
								// password blanked before Login opens, so Login starts without
								// either.
								TCPNetwork.getInstance().disconnect();
								Config.getInstance().set("password", "");
								startActivity(new Intent(ResetPassword.this, Login.class));
								finishAll();
								ToastUtil.showToast("密码修改成功，请重新登录");
							} else
								ToastUtil.showToast(response.message);
						} }, new HttpNetwork.NetErrorCallback() {
						@Override
						public void onError(HttpRequestPacket request,
								String errorMsg) {
							ToastUtil.showToast(errorMsg); 
						}
					});
				}
			}
		});
		findViewById(R.id.btn_forget).setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View v) {
				// Without Global.userInfo there is no mobile to pass on, so the tap is ignored.
				if(Global.userInfo != null) {
					Intent intent = new Intent(ResetPassword.this, ForgetPasswordSet.class);
					intent.putExtra("mobile", Global.userInfo.mobile);
					startActivity(intent);
				}
			}
		});
	}
}
