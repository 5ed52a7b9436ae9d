/*
 * Second step of sign-up or phone binding. It sends an SMS code to the mobile from the Intent,
 * counts down until a resend is allowed, and checks the code the user enters. The send throttle is
 * shared through the last_send_code entry in Config, in epoch seconds, which both resendCode and
 * the one-second Timer in startCount read. So reopening the screen within the window sends nothing
 * and resumes the countdown. A verified code either binds the third-party identity to an existing
 * account or moves on to RegisterFinish with the mobile and any ThirdLogin. An SMS content
 * observer is registered in initView and removed in onDestroy.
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
import com.lanvibex.util.Config;
import com.lanvibex.util.SmsContent;
import com.lanvibex.util.ToastUtil;
import com.lanvibex.util.UIHandlerUtil;
import com.talvedex.Global;
import com.talvedex.R;
import com.talvedex.packet.HttpRequest;
import com.talvedex.packet.HttpStruct;

import java.util.Timer;
import java.util.TimerTask;

public class RegisterVerify extends BaseActivity {
	EditText mCodeEdit;
	Button mSendBtn;
	Timer mTimer;
	String mobile;
	HttpRequest.ThirdLogin mThirdLogin = null;
	boolean mRegistered = false;
	private SmsContent sContent;
	private Uri SMS_INBOX = Uri.parse("content://sms/");
	/**
	 * Handed to SmsContent; here it only prints a line when it receives a message.
	 */
	public Handler smsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			System.out.println("smsHandler 执行了.....");
		}
	};
	
	@Override 
	protected void initView() {
		setContentView(R.layout.register_verify);
		mobile = getIntent().getStringExtra("mobile");
		// Registered true sends verifyCode into bindThird, which reads mThirdLogin.uuid and type,
		// so a ThirdLogin extra must come with it.
		mRegistered = getIntent().getBooleanExtra("Registered", false);
		mThirdLogin = (HttpRequest.ThirdLogin) getIntent().getSerializableExtra("ThirdLogin");
		if(mThirdLogin==null)
			setupTitle("注册");
		else 
			setupTitle("绑定手机号码");
		setupRightBtn("下一步", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = mCodeEdit.getText().toString();
				if(TextUtils.isEmpty(code))
					ToastUtil.showToast("请先填写验证码");
				else
					verifyCode(mobile, code);
			}
		});
		mCodeEdit=(EditText) findViewById(R.id.reigster_verify_code);
		mSendBtn=(Button) findViewById(R.id.register_verify_resend);
		// Stays disabled until the countdown posts the resend label.
		mSendBtn.setEnabled(false);
		mSendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resendCode(mobile);
			}
		});
		// resendCode sends only if the window since last_send_code has passed, and startCount then
		// runs regardless so the label follows any earlier send. startCount cancels whatever timer
		// resendCode may just have started, so only one timer ticks.
		resendCode(mobile);
		startCount();
		TextView tv=(TextView) findViewById(R.id.register_verify_tip);
		tv.setText("已发送验证码至："+mobile);
		//填充验证码
		initGetCodeParams();
	}
	
	// 监听短信收件箱，用于自动填充验证码
	private void initGetCodeParams() {
		sContent = new SmsContent(this, smsHandler, mCodeEdit);
		getContentResolver().registerContentObserver(SMS_INBOX, true, sContent);
	}
	
	private void verifyCode(final String mobile, final String code) {
		HttpNetwork.getInstance().request(new HttpRequest.VerifyCode(mobile, code),
				new HttpNetwork.NetResponseCallback() {
					@Override
					public void onResponse(HttpRequestPacket request,
							HttpResponsePacket response) {
						if(response.code==HttpNetwork.SUCCESS_RESPONCE_CODE) {
							if(mRegistered) //已注册，需要绑定第三方登录
								bindThird();
							else {
								Intent intent = new Intent(RegisterVerify.this, RegisterFinish.class);
								intent.putExtra("mobile", RegisterVerify.this.mobile);
								if(mThirdLogin != null)
									intent.putExtra("ThirdLogin", mThirdLogin);
								startActivity(intent);
								// Finishing here means leaving RegisterFinish does not return to
								// this code screen.
								finish();
							}
						} else
							ToastUtil.showToast(response.message);
					}
				});
	}
	
	private void startCount() {
		mSendBtn.setEnabled(false);
		// Cancelling first keeps a single timer running, and a cancelled java.util.Timer cannot be
		// scheduled again, hence the new instance.
		if(mTimer!=null)
			mTimer.cancel();
		mTimer=new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer thread every second after a one-second delay, with pass being
				// seconds since the last send. Example: if the window minus pass is 15, the label
				// reads 15秒. At equality it reads 0秒, and only once pass exceeds the window does
				// the button switch to 重发 and become enabled.
				final int pass=((int)(System.currentTimeMillis()/1000))-Config.getInstance().getInt("last_send_code", 0);
				if(Global.AuthSendTime-pass<0) {
					// Widget changes are passed as Handler callbacks through UIHandlerUtil instead
					// of touching mSendBtn from the Timer thread.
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
							mSendBtn.setText((Global.AuthSendTime-pass)+"秒");
							return false;
						}
					});
				}
			}
		}, 1000, 1000);
	}
	
	private void resendCode(String mobile) {
		int last = Config.getInstance().getInt("last_send_code", 0);
		int now = (int) (System.currentTimeMillis()/1000);
		if(now-last>=Global.AuthSendTime) {
			// The timestamp is written before the request goes out, so the wait starts even if the
			// send later fails.
			Config.getInstance().setInt("last_send_code", now);
			startCount();
			HttpNetwork.getInstance().request(new HttpRequest.GetVerificationCode(mobile),
					new HttpNetwork.NetResponseCallback() {
						@Override
						public void onResponse(HttpRequestPacket request,
								HttpResponsePacket response) {
							// Only the server message is shown, and the response does not touch
							// the countdown.
							ToastUtil.showToast(response.message);
						}
					});
		}
	}
	
	private void bindThird() {
		final HttpRequest.BindWithThird bind = new HttpRequest.BindWithThird();
		bind.mobile = mobile;
		bind.thirdUUID = mThirdLogin.uuid;
		bind.thirdType = mThirdLogin.type;
		HttpNetwork.getInstance().request(bind,
				new HttpNetwork.NetResponseCallback() {
					@Override
					public void onResponse(HttpRequestPacket request,
							HttpResponsePacket response) {
						// Success is judged by whether user data came back, not by response.code.
						// Network failures go to the separate error callback instead.
						HttpStruct.UserInfo ret = (HttpStruct.UserInfo) response.getData(request.getResponseType());
						if(ret != null) {
							Global.uid = String.valueOf(ret.id);
							Global.userInfo = ret;
							Config.getInstance().set("uuid", bind.thirdUUID);
							Config.getInstance().setInt("uuid_type", bind.thirdType);
							Config.getInstance().setBoolean("third_login", true);
							Intent intent = new Intent(RegisterVerify.this, MainFrame.class);
							startActivity(intent);
							finishAll();
						} else {
							// A refused bind keeps this screen open and says why.
							ToastUtil.showToast(response.message);
						}
					}},
					new HttpNetwork.NetErrorCallback() {
						@Override
						public void onError(HttpRequestPacket request, String errorMsg) {
							ToastUtil.showToast(errorMsg);
						}});
	}
	
	@Override
	protected void onDestroy() {
		// Undoes the registration made in initGetCodeParams.
		getContentResolver().unregisterContentObserver(sContent);
		// The countdown stops with the screen.
		if (mTimer != null)
			mTimer.cancel();
		super.onDestroy();
	}
}
