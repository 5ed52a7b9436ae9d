/*
 * Second step of a password reset, for the number passed as the "mobile" extra. It sends an SMS
 * code, counts down until a resend is allowed, and watches the SMS store through SmsContent, which
 * is given the code field. On submit it verifies the code and then resets the password. The resend
 * limit is kept as a seconds timestamp under "last_send_code" in Config, so it also holds if the
 * screen is reopened.
 */
package com.talvedex.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvibex.activity.BaseActivity;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpRequestPacket;
import com.lanvibex.http.HttpResponsePacket;
import com.lanvibex.tcp.TCPNetwork;
import com.lanvibex.util.Config;
import com.lanvibex.util.SmsContent;
import com.lanvibex.util.ToastUtil;
import com.lanvibex.util.UIHandlerUtil;
import com.talvedex.Global;
import com.talvedex.R;
import com.talvedex.packet.HttpRequest;

import java.util.Timer;
import java.util.TimerTask;

public class ForgetPasswordSet extends BaseActivity {

	@Override
	protected void initView() {
		setContentView(R.layout.forget_password_set);
		setupTitle("重置密码");
		setupRightBtn("提交", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = mCodeEdit.getText().toString();
				if (TextUtils.isEmpty(code)) {
					ToastUtil.showToast("请先填写验证码");
					return;
				}
				String password = editPassword.getText().toString();
				if (TextUtils.isEmpty(password)) {
					ToastUtil.showToast("请输入新密码");
					return;
				}
				verifyCode(mobile, code, password);
			}
		});
		mobile = getIntent().getExtras().getString("mobile");
		mCodeEdit = (EditText) findViewById(R.id.reigster_verify_code);
		mSendBtn = (Button) findViewById(R.id.register_verify_resend);
		editPassword = (EditText) findViewById(R.id.forget_new_password);
		// The resend button stays disabled until the countdown finds the wait has passed.
		mSendBtn.setEnabled(false);
		mSendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resendCode(mobile);
			}
		});
		// The countdown starts before resendCode. If a code was sent recently, no new one goes
		// out, but the remaining wait is still shown.
		startCount();
		TextView tv = (TextView) findViewById(R.id.register_verify_tip);
		tv.setText("已发送验证码至：" + mobile);
		resendCode(mobile);
		initGetCodeParams();
	}

	private SmsContent sContent;

	private void initGetCodeParams() {
		sContent = new SmsContent(this, smsHandler, mCodeEdit);
		getContentResolver().registerContentObserver(SMS_INBOX, true, sContent);
	}

	public Handler smsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			System.out.println("smsHandler 执行了.....");
		}
	};

	private Uri SMS_INBOX = Uri.parse("content://sms/");

	private void verifyCode(final String mobile, String code, final String password) {
		HttpRequest.VerifyCode cmd = new HttpRequest.VerifyCode(mobile, code);
		HttpNetwork.getInstance().request(cmd, new HttpNetwork.NetResponseCallback() {
			@Override
			public void onResponse(HttpRequestPacket request, HttpResponsePacket response) {
				// The reset request is only sent after the code is verified, so a wrong code never
				// changes the password.
				if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE) {
					HttpRequest.ResetPassword cmd = new HttpRequest.ResetPassword(mobile, password);
					HttpNetwork.getInstance().request(cmd, new HttpNetwork.NetResponseCallback() {
						@Override
						public void onResponse(HttpRequestPacket request, HttpResponsePacket response) {
							if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE) {
								// After a reset, the old session is dropped. The TCP link closes,
								// the saved password is cleared and other screens close, before
								// Login opens.
								TCPNetwork.getInstance().disconnect();
								Config.getInstance().set("password", "");
								BaseActivity.finishAllExceptTop();
								ForgetPasswordSet.this.finish();
								startActivity(new Intent(ForgetPasswordSet.this, Login.class));
								ToastUtil.showToast("密码修改成功，请重新登录");
							} else {
								ToastUtil.showToast(response.message);
							}
						}
					}, new HttpNetwork.NetErrorCallback() {					
						@Override
						public void onError(HttpRequestPacket request, String errorMsg) {
							ToastUtil.showToast(errorMsg);
						}
					});
				} else {
					ToastUtil.showToast(response.message);
				}
			}
		});
	}

	EditText mCodeEdit;
	Button mSendBtn;
	Timer mTimer;
	String mobile;

	private void startCount() {
		mSendBtn.setEnabled(false);
		// Cancelling the old timer keeps only one countdown ticking.
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer thread once a second, starting after one second. The remaining
				// time comes from the stored timestamp, not a counter, so restarts stay
				// consistent. Example: 15 seconds after a send, the button reads (AuthSendTime −
				// 15)秒.
				final int now = (int) (System.currentTimeMillis() / 1000);
				final int pass = now - Config.getInstance().getInt("last_send_code", 0);
				int left = Global.AuthSendTime - pass;
				if (left < 0) {
					// Button changes go through UIHandlerUtil because this code runs off the main
					// thread.
					UIHandlerUtil.sendEmptyMessage(0, new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							mSendBtn.setText("重发");
							mSendBtn.setEnabled(true);
							return false;
						}
					});
				} else {
					UIHandlerUtil.sendEmptyMessage(0, new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							mSendBtn.setText((Global.AuthSendTime - pass) + "秒");
							return false;
						}
					});
				}
			}
		}, 1000, 1000);
	}

	private void resendCode(final String mobile) {
		int last = Config.getInstance().getInt("last_send_code", 0);
		int now = (int) (System.currentTimeMillis() / 1000);
		// The timestamp is saved and the countdown restarted before the request, so a new send is
		// blocked right away. Inside the wait, this method does nothing.
		if (now - last >= Global.AuthSendTime) {
			Config.getInstance().setInt("last_send_code", now);
			startCount();
			HttpRequest.GetVerificationCode cmd = new HttpRequest.GetVerificationCode(mobile);
			HttpNetwork.getInstance().request(cmd, new HttpNetwork.NetResponseCallback() {
				@Override
				public void onResponse(HttpRequestPacket request, HttpResponsePacket response) {
					ToastUtil.showToast(response.message);
				}
			});
		}
	}

	EditText editPassword;

	@Override
	protected void onDestroy() {
		getContentResolver().unregisterContentObserver(sContent);
		// The countdown stops with the screen.
		if (mTimer != null)
			mTimer.cancel();
		super.onDestroy();
	}
}
