/*
 * Last step of sign-up. It collects a nickname and password for the mobile number passed in the
 * Intent. It then registers either a plain account or, when a ThirdLogin extra is present, that
 * third-party identity against the mobile. The right-hand button checks that both fields are
 * non-empty and calls register. On a success code with user data, it fills Global.uid and
 * Global.userInfo, saves login details in Config, opens MainFrame and closes the activity stack
 * with finishAll. Back, by key or by button, asks for confirmation before leaving.
 */
package com.talvedex.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.lanvibex.activity.BaseActivity;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpRequestPacket;
import com.lanvibex.http.HttpResponsePacket;
import com.lanvibex.util.Config;
import com.lanvibex.util.ToastUtil;
import com.talvedex.Global;
import com.talvedex.R;
import com.talvedex.packet.HttpRequest;
import com.talvedex.packet.HttpStruct;

public class RegisterFinish extends BaseActivity {
	EditText mNameEdit, mPassEdit;
	String mobile;
	HttpRequest.ThirdLogin mThirdLogin;
	@Override 
	protected void initView() {
		setContentView(R.layout.register_finish);
		// RegisterVerify supplies both the mobile and, when binding a third-party login, the
		// ThirdLogin extra.
		mobile = getIntent().getStringExtra("mobile");
		mThirdLogin = (HttpRequest.ThirdLogin) getIntent().getSerializableExtra("ThirdLogin");
		setupRightBtn("完成", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = mNameEdit.getText().toString();
				String pass = mPassEdit.getText().toString();
				if(TextUtils.isEmpty(name) || TextUtils.isEmpty(pass)) {
					ToastUtil.showToast("请填写昵称和密码");
				} else {
					register(mobile, name, pass);
				}
			}
		});
		mNameEdit=(EditText) findViewById(R.id.register_finish_name);
		mPassEdit=(EditText) findViewById(R.id.register_finish_pass);
		// On the third-party path the nickname is pre-filled from the provider map's name entry,
		// and the user can still edit it before submitting.
		if(mThirdLogin != null) {
			setupTitle("绑定手机号");
			String name = mThirdLogin.info.get("name");
			mNameEdit.setText(name);
		} else
			setupTitle("注册");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		// Returning true consumes the back key, so the activity is not finished directly and can
		// only close through the dialog's confirm listener.
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 按返回按钮时
			onBackClick();
			res = true;
		} else
			res = super.onKeyDown(keyCode, event);
		return res;
	}
	
	@Override 
	public void onBackClick() {
		// finish runs only from the confirm listener, so dismissing the dialog keeps the form and
		// its input.
		ToastUtil.showAlertDialog(this, "温馨提示", "您确定要放弃注册吗？", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void register(final String mobile, final String name, final String pass) {
		if (mThirdLogin != null) {
			final HttpRequest.RegisterWithThird cmd = new HttpRequest.RegisterWithThird();
			cmd.mobile = mobile;
			cmd.password = pass;
			cmd.thirdType = mThirdLogin.type;
			cmd.thirdUUID = mThirdLogin.uuid;
			// thirdInfos is the same map object as mThirdLogin.info, so the two puts below also
			// change the map this activity holds. The typed nickname replaces the provider's name
			// and is also sent as realname.
			cmd.thirdInfos = mThirdLogin.info;
			cmd.thirdInfos.put("name", name);
			cmd.thirdInfos.put("realname", name);
			HttpNetwork.getInstance().request(cmd,
					new HttpNetwork.NetResponseCallback() {
						@Override
						public void onResponse(HttpRequestPacket request,
							HttpResponsePacket response) {
							if(response.code==HttpNetwork.SUCCESS_RESPONCE_CODE) {
								HttpStruct.UserInfo ret = (HttpStruct.UserInfo) response.getData(request.getResponseType());
								if(ret != null) {
									Global.uid = String.valueOf(ret.id);
									Global.userInfo = ret;
									// The third-party path stores the uuid, its type and a
									// third_login flag in Config rather than a password.
									Config.getInstance().set("uuid", cmd.thirdUUID);
									Config.getInstance().setInt("uuid_type", cmd.thirdType);
									Config.getInstance().setBoolean("third_login", true);
									Intent intent = new Intent(RegisterFinish.this, MainFrame.class);
									startActivity(intent);
								}
								// finishAll runs on any success code, including when no user data
								// came back. The toast after it shows the server message for both
								// success and failure.
								finishAll();
							} 
							ToastUtil.showToast(response.message);
						}
					});
		} else {
			HttpRequest.Register register = new HttpRequest.Register();
			register.account=mobile;
			register.name=name;
			register.password=pass;
			HttpNetwork.getInstance().request(register,
					new HttpNetwork.NetResponseCallback() {
						@Override
						public void onResponse(HttpRequestPacket request,
								HttpResponsePacket response) {
							if(response.code==HttpNetwork.SUCCESS_RESPONCE_CODE) {
								HttpStruct.UserInfo ret = (HttpStruct.UserInfo) response.getData(request.getResponseType());
								if(ret != null) {
									Global.uid=String.valueOf(ret.id);
									Global.userInfo=ret;
									// The plain path stores the mobile as username and the
									// password itself in Config, and sets the verification extra
									// to true for MainFrame.
									Config.getInstance().set("username", mobile);
									Config.getInstance().set("password", pass);
									Intent intent = new Intent(RegisterFinish.this, MainFrame.class);
									intent.putExtra("verification", true);
									startActivity(intent);
								}
								finishAll();
							}
							ToastUtil.showToast(response.message);
						}
					});
		}
	}
	
}
