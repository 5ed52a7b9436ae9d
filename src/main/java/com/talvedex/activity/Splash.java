/*
 * Shows the launch screen, fades in its artwork and labels, and uses checkAndLogin to decide where
 * to go next. When saved credentials exist, a login request is sent and the navigation step runs
 * from the response or error callback. When none exist, a plain timer runs it instead. requestTime
 * is set before the request and read by both callbacks, so the screen stays up for STOP_TIME ms
 * however fast or slow the server answers.
 */
package com.talvedex.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvibex.activity.BaseActivity;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpRequestPacket;
import com.lanvibex.http.HttpResponsePacket;
import com.lanvibex.util.Config;
import com.lanvibex.util.StringUtil;
import com.lanvibex.util.ToastUtil;
import com.lanvibex.util.UIHandlerUtil;
import com.talvedex.Global;
import com.talvedex.R;
import com.talvedex.packet.HttpRequest;
import com.talvedex.packet.HttpStruct;

/**
 * Launch screen: fades in the artwork, tries an automatic login from saved credentials, and after
 * at least STOP_TIME ms opens MainFrame, Welcome or Login.
 */
public class Splash extends BaseActivity {

	/**
	 * Minimum time in milliseconds that the splash stays visible. The delays on both the timer
	 * path and the request path are measured against it.
	 */
	public static int STOP_TIME = 3500;
	/**
	 * Time the login request was sent, used by both network callbacks to work out how much of
	 * STOP_TIME is left.
	 */
	private long requestTime;

	@Override
	protected void initView() {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		ImageView img1 = (ImageView) findViewById(R.id.splash_image_1);

		ImageView img2 = (ImageView) findViewById(R.id.splash_image_2);
		ImageView img3 = (ImageView) findViewById(R.id.splash_image_3);

		TextView label1 = (TextView) findViewById(R.id.splash_label_1);
		TextView label2 = (TextView) findViewById(R.id.splash_label_2);
		TextView label3 = (TextView) findViewById(R.id.splash_label_3);
		TextView label4 = (TextView) findViewById(R.id.splash_label_4);
		// The images fade from transparent to opaque over 500, 1500 and 2500 ms, so they appear
		// one after another.
		AlphaAnimation ani = new AlphaAnimation(0f, 1f);
		ani.setDuration(500);
		img1.startAnimation(ani);
		ani = new AlphaAnimation(0f, 1f);
		ani.setDuration(1500);
		img2.startAnimation(ani);
		ani = new AlphaAnimation(0f, 1f);
		ani.setDuration(2500);
		img3.startAnimation(ani);

		ani = new AlphaAnimation(0f, 1f);
		ani.setDuration(1000);
		label1.startAnimation(ani);
		ani = new AlphaAnimation(0f, 1f);
		ani.setDuration(2000);
		label2.startAnimation(ani);
		// label2, label3 and label4 all get the same AlphaAnimation instance, so all three run
		// with the final 2000 ms duration.
		ani.setDuration(2000);
		label3.startAnimation(ani);
		ani.setDuration(2000);
		label4.startAnimation(ani);

		// With no usable saved credentials no request is sent, so this timer is the only way out;
		// the firstLauncher flag (default true) chooses Welcome over Login.
		if (!checkAndLogin()) {
			UIHandlerUtil.sendEmptyMessageDelayed(0, STOP_TIME, new Handler.Callback() {

				@Override
				public boolean handleMessage(Message arg0) {
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					if (Config.getInstance().getBoolean("firstLauncher", true)) {
						startActivity(new Intent(Splash.this, Welcome.class));
						finish();
					} else {
						startActivity(new Intent(Splash.this, Login.class));
						finish();
					}
					return true;
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back does not return to another screen here: it finishes the activity and then kills the
		// app's own process.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			int pid = android.os.Process.myPid();
			if (pid != 0) {
				android.os.Process.killProcess(pid);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void updateView() {
	}

	/**
	 * Returns true only when a login request was actually sent. On false the caller has to start
	 * its own timer. The third-party branch needs a non-empty uuid and a uuid_type of exactly 1 or
	 * 2, and any other type counts as no credentials.
	 */
	private boolean checkAndLogin() {
		HttpRequestPacket cmd; // 发送给服务器的自动登录请求数据包
		boolean lastThirdLogin = Config.getInstance().getBoolean("third_login", false); // true第三方登录
		if (lastThirdLogin) { // 第三方登录
			String uuid = Config.getInstance().get("uuid"); // 已保存的uuid
			int type = Config.getInstance().getInt("uuid_type", 0); // 已保存的登录类型
			if (TextUtils.isEmpty(uuid) || (type != 1 && type != 2))
				return false;
			cmd = new HttpRequest.ThirdLogin(uuid, type, null);
		} else { // 非第三方登录
			String username = Config.getInstance().get("username"); // 已保存的用户名
			String pwd = Config.getInstance().get("password"); // 已保存的密码
			if (StringUtil.isNullOrEmpty(username) || StringUtil.isNullOrEmpty(pwd))
				return false;
			HttpRequest.LoginRequest login = new HttpRequest.LoginRequest();
			login.account = username;
			login.password = pwd;
			cmd = login;
		}

		// Recorded before the request goes out, so the time spent waiting for the server is
		// counted toward STOP_TIME.
		requestTime = System.currentTimeMillis();
		HttpNetwork.getInstance().request(cmd, new HttpNetwork.NetResponseCallback() {

			@Override
			public void onResponse(final HttpRequestPacket requst, final HttpResponsePacket response) {
				// Delay still needed to reach STOP_TIME. A reply after 1200 ms leaves 3500 - 1200
				// = 2300 ms. A reply after 4000 ms gives -500, which is clamped to 0 so the next
				// screen opens at once.
				long remain = STOP_TIME - System.currentTimeMillis() + requestTime;
				if (remain < 0)
					remain = 0;
				UIHandlerUtil.sendEmptyMessageDelayed(0, (int) remain, new Handler.Callback() {

					@Override
					public boolean handleMessage(Message msg) {
						// Login succeeds only when the response code matches and the body parses
						// into a non-null UserInfo for the request's response type. Every other
						// outcome goes to Login.
						if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE) {
							HttpStruct.UserInfo ret = (HttpStruct.UserInfo) response.getData(requst.getResponseType());
							if (ret != null) {
								// The global user state is filled before MainFrame starts, so
								// MainFrame can read it immediately.
								Global.uid = ret.id;
								Global.userInfo = ret;

								Intent intent = new Intent(Splash.this, MainFrame.class);
								// The jumpMethod extra is passed on to MainFrame; "autoroom"
								// copies every extra, "auctionDetail" only the lot id (default -1)
								// and the boolean belong_room, and "orderDetail" selects index 0.
								String jumpMethod = getIntent().getStringExtra("jumpMethod");
								if ("autoroom".equals(jumpMethod)) {
									intent.putExtras(getIntent().getExtras());
								} else if ("auctionDetail".equals(jumpMethod)) {
									intent.putExtra("auction_id", getIntent().getIntExtra("auction_id", -1));
									intent.putExtra("belong_room", getIntent().getBooleanExtra("belong_room", false));
								} else if ("orderDetail".equals(jumpMethod)) {
									intent.putExtra("MeOrderPage.CURRENT_INDEX_KEY", 0);
								}
								intent.putExtra("jumpMethod", jumpMethod);
								startActivity(intent);
								finish();
							} else {
								jumpLogin();
							}
						} else {
							jumpLogin();
						}
						// The server message is shown as a toast on every branch, success
						// included.
						ToastUtil.showToast(response.message);
						return false;
					}
				});
			};
		}, new HttpNetwork.NetErrorCallback() {

			@Override
			public void onError(HttpRequestPacket cmd, String errorMsg) {
				// The failure toast appears straight away, but leaving the screen still waits out
				// the rest of STOP_TIME.
				ToastUtil.showToast("登录失败，服务器未响应");
				long remain = STOP_TIME - System.currentTimeMillis() + requestTime;
				if (remain < 0)
					remain = 0;
				UIHandlerUtil.sendEmptyMessageDelayed(0, (int) remain, new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						jumpLogin();
						return false;
					}
				});
			}
		});
		return true;
	}

	/**
	 * Used on every failed auto-login. It goes straight to Login and never to Welcome, whatever
	 * the firstLauncher flag holds.
	 */
	private void jumpLogin() {
		startActivity(new Intent(Splash.this, Login.class));
		finish();
	}
}
