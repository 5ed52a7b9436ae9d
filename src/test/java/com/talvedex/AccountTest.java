/*
 * Drives the account screens under Robolectric against StubServer, which runs once for the whole
 * class. Each test starts an activity, types into its fields and clicks its buttons. It then uses
 * next to wait for and check the class of the following started activity, and awaitToast to wait
 * for replies shown as toasts. Config, Global and the Platform accounts keep their values between
 * tests, which is why freshPhone clears the sign-in accounts first. Some steps save screenshots
 * under target/screens through AppStart.shot.
 */
package com.talvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.lanvibex.activity.BaseActivity;
import com.lanvibex.tcp.TCPNetwork;
import com.lanvibex.util.Config;
import com.talvedex.activity.ForgetPasswordMobile;
import com.talvedex.activity.ForgetPasswordSet;
import com.talvedex.activity.Login;
import com.talvedex.activity.MainFrame;
import com.talvedex.activity.MeSet;
import com.talvedex.activity.Register;
import com.talvedex.activity.RegisterFinish;
import com.talvedex.activity.RegisterVerify;
import com.talvedex.activity.ResetPassword;
import com.talvedex.activity.Splash;
import com.talvedex.activity.UserVerification;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;

/** The account jobs (log in, third-party sign-in, register, bind, passwords, log out) on their screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {

	/**
	 * Runs once before all tests, so every screen that calls the network gets replies.
	 */
	@BeforeClass
	public static void server() throws Exception {
		StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	/** The sign-in stand-in outlives a test: each test starts as a phone that never signed in. */
	@Before
	public void freshPhone() {
		Platform.setAccount(Wechat.NAME, null);
		Platform.setAccount(QQ.NAME, null);
	}

	@Test
	public void logsInWithAccountAndPassword() throws Exception {
		// The saved username should fill the account field when Login opens.
		Config.getInstance().set("username", "13800010101");
		Login login = start(Login.class, null);
		EditText account = login.findViewById(R.id.login_account);
		assertEquals("13800010101", account.getText().toString());
		click(login, R.id.iv_delete_acount);
		assertEquals("", account.getText().toString());
		// Clearing the field also hides its delete icon.
		assertEquals(View.GONE, login.findViewById(R.id.iv_delete_acount).getVisibility());
		click(login, R.id.login_login_btn);
		// Empty fields are rejected without a server call, so the toast is already there after the
		// click and needs no waiting.
		assertEquals("请输入帐号和密码", ShadowToast.getTextOfLatestToast());

		type(login, R.id.login_account, "13800010101");
		type(login, R.id.login_password, "wrong");
		click(login, R.id.login_login_btn);
		// A wrong password is answered by the server, so the test polls for the toast instead of
		// reading it at once.
		awaitToast("帐号或密码错误");
		type(login, R.id.login_password, "acct10101");
		click(login, R.id.login_login_btn);
		next(MainFrame.class);
		assertEquals("10101", Global.uid);
		// A successful login sets Global.uid and stores the password in Config.
		assertEquals("acct10101", Config.getInstance().get("password"));
		AppStart.shot(login, "target/screens/acct-login.png");
	}

	@Test
	public void signsInWithWechatOrQq() throws Exception {
		Login login = start(Login.class, null);
		click(login, R.id.login_by_qq);
		// freshPhone left no QQ account, so the sign-in fails on the spot.
		assertEquals("第三方登录失败", ShadowToast.getTextOfLatestToast());
		// What the platform reports when the user backs out of its sign-in page.
		login.onCancel(new QQ(login), Platform.ACTION_USER_INFOR);
		// Runs the posted cancel handling so its toast appears.
		idle();
		assertEquals("用户取消第三方登录", ShadowToast.getTextOfLatestToast());

		// An account the server doesn't know leads to Register, which shows its bind title.
		Platform.setAccount(QQ.NAME, new Platform.Account("qq-acct-unknown", "QQ新友", "f", ""));
		click(login, R.id.login_by_qq);
		Register bind = start(Register.class, next(Register.class));
		assertEquals("绑定手机号码", ((TextView) bind.findViewById(R.id.title_title)).getText().toString());

		Platform.setAccount(Wechat.NAME, new Platform.Account("wx-acct-10101", "微信藏友", "m", ""));
		click(login, R.id.login_by_wechat);
		next(MainFrame.class);
		// The third_login flag is what lets Splash sign in again below.
		assertTrue(Config.getInstance().getBoolean("third_login", false));
		// The next start signs in again by itself.
		start(Splash.class, null);
		next(MainFrame.class);
		assertEquals("10101", Global.uid);
	}

	@Test
	public void registersANewAccount() throws Exception {
		Login login = start(Login.class, null);
		click(login, R.id.register_login);
		Register register = start(Register.class, next(Register.class));
		type(register, R.id.register_mobile_edit, "1390000010");
		clickRight(register);
		// "1390000010" has only ten digits and is rejected before any request.
		assertEquals("请填写正确的手机号码！", ShadowToast.getTextOfLatestToast());
		type(register, R.id.register_mobile_edit, "13800010102");
		clickRight(register);
		awaitToast("该用户已经注册,可以直接登录");

		RegisterVerify verify = toVerify(register, "13900000101");
		assertEquals("已发送验证码至：13900000101", ((TextView) verify.findViewById(R.id.register_verify_tip)).getText().toString());
		// The resend countdown runs on a real Timer, so the test waits real time for at least one
		// tick. The label then reads 5x秒, meaning 50 to 59 seconds remain, and the button stays
		// disabled.
		Thread.sleep(1200);
		idle();
		Button resend = verify.findViewById(R.id.register_verify_resend);
		assertFalse(resend.isEnabled());
		assertTrue(resend.getText().toString().matches("5\\d秒"));
		assertCountdownStopsWithItsScreen(RegisterVerify.class, verify.getIntent());
		String code = StubServer.sms("13900000101");
		// Picks a code that surely differs from the real one: 111111 if the real code is 000000,
		// otherwise 000000.
		type(verify, R.id.reigster_verify_code, code.equals("000000") ? "111111" : "000000");
		clickRight(verify);
		awaitToast("验证码错误");
		AppStart.shot(verify, "target/screens/acct-register-verify.png");

		type(verify, R.id.reigster_verify_code, code);
		clickRight(verify);
		RegisterFinish finish = start(RegisterFinish.class, next(RegisterFinish.class));
		type(finish, R.id.register_finish_name, "新藏友");
		type(finish, R.id.register_finish_pass, "pass0101");
		AppStart.shot(finish, "target/screens/acct-register-finish.png");
		clickRight(finish);
		Intent main = next(MainFrame.class);
		assertEquals("13900000101", Global.userInfo.mobile);
		assertEquals("pass0101", Config.getInstance().get("password"));
		start(MainFrame.class, main);
		// After registration, the new user's main screen moves on to UserVerification.
		next(UserVerification.class);
	}

	@Test
	public void bindsASignInToARegisteredNumber() throws Exception {
		Platform.setAccount(QQ.NAME, new Platform.Account("qq-acct-10102", "钱二的QQ", "m", ""));
		Login login = start(Login.class, null);
		click(login, R.id.login_by_qq);
		Register register = start(Register.class, next(Register.class));
		RegisterVerify verify = toVerify(register, "13800010102");
		type(verify, R.id.reigster_verify_code, StubServer.sms("13800010102"));
		clickRight(verify);
		next(MainFrame.class);
		assertEquals("10102", Global.uid);
		// The platform account id is stored in Config as uuid.
		assertEquals("qq-acct-10102", Config.getInstance().get("uuid"));
		// From now on the QQ account signs in to that user.
		Global.uid = "";
		click(start(Login.class, null), R.id.login_by_qq);
		next(MainFrame.class);
		assertEquals("10102", Global.uid);
	}

	@Test
	public void registersWithASignIn() throws Exception {
		Platform.setAccount(Wechat.NAME, new Platform.Account("wx-acct-new", "微信新友", "f", ""));
		Login login = start(Login.class, null);
		click(login, R.id.login_by_wechat);
		Register register = start(Register.class, next(Register.class));
		RegisterVerify verify = toVerify(register, "13900000102");
		type(verify, R.id.reigster_verify_code, StubServer.sms("13900000102"));
		clickRight(verify);
		RegisterFinish finish = start(RegisterFinish.class, next(RegisterFinish.class));
		// The name field is prefilled with the sign-in nickname.
		assertEquals("微信新友", ((EditText) finish.findViewById(R.id.register_finish_name)).getText().toString());
		type(finish, R.id.register_finish_pass, "pass0102");
		clickRight(finish);
		next(MainFrame.class);
		assertEquals("13900000102", Global.userInfo.mobile);
		assertEquals("wx-acct-new", Config.getInstance().get("uuid"));
		assertTrue(Config.getInstance().getBoolean("third_login", false));
	}

	@Test
	public void showsTheUserAgreement() throws Exception {
		Register register = start(Register.class, null);
		TextView line = register.findViewById(R.id.register_protocol_text);
		Spanned text = (Spanned) line.getText();
		// Characters 8 to 15 of the agreement line carry a fully opaque colour span and a
		// clickable span. Clicking it loads the agreement text from the server.
		assertEquals(0xFF, Color.alpha(text.getSpans(8, 15, ForegroundColorSpan.class)[0].getForegroundColor()));
		text.getSpans(8, 15, ClickableSpan.class)[0].onClick(line);
		TextView content = register.findViewById(R.id.register_protocol_content);
		StubServer.await(() -> content.getText().toString().startsWith("用户协议"));
		// Advances the main looper clock by one second before the screenshot.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AppStart.shot(register, "target/screens/acct-register.png");
	}

	@Test
	public void resetsAForgottenPassword() throws Exception {
		Login login = start(Login.class, null);
		click(login, R.id.btn_forget);
		ForgetPasswordMobile mobile = start(ForgetPasswordMobile.class, next(ForgetPasswordMobile.class));
		type(mobile, R.id.register_mobile_edit, "13900000199");
		clickRight(mobile);
		awaitToast("该号码还未注册,请先注册");
		type(mobile, R.id.register_mobile_edit, "13800010103");
		clickRight(mobile);
		Intent toSet = next(ForgetPasswordSet.class);
		ForgetPasswordSet set = start(ForgetPasswordSet.class, toSet);
		// ForgetPasswordSet sends the code itself when it opens, so only the number is passed to
		// it.
		awaitToast("验证码已发送");
		type(set, R.id.reigster_verify_code, StubServer.sms("13800010103"));
		type(set, R.id.forget_new_password, "new10103");
		AppStart.shot(set, "target/screens/acct-forget-password-set.png");
		clickRight(set);
		Intent relogin = next(Login.class);
		// The screens under it are closed; it stays the top one until it finishes.
		assertSame(set, BaseActivity.topActivity());
		Login again = start(Login.class, relogin);
		awaitToast("密码修改成功，请重新登录");
		assertCountdownStopsWithItsScreen(ForgetPasswordSet.class, toSet);

		type(again, R.id.login_account, "13800010103");
		// After the reset, the old password is refused.
		type(again, R.id.login_password, "acct10103");
		click(again, R.id.login_login_btn);
		awaitToast("帐号或密码错误");
		type(again, R.id.login_password, "new10103");
		click(again, R.id.login_login_btn);
		next(MainFrame.class);
	}

	@Test
	public void changesThePassword() throws Exception {
		StubServer.login("13800010104", "acct10104");
		MeSet me = start(MeSet.class, null);
		click(me, R.id.btn_set_password);
		ResetPassword reset = start(ResetPassword.class, next(ResetPassword.class));
		click(reset, R.id.btn_forget);
		// The forget button on ResetPassword passes the logged-in mobile as the "mobile" extra.
		assertEquals("13800010104", next(ForgetPasswordSet.class).getStringExtra("mobile"));

		type(reset, R.id.edit_old_password, "wrong");
		type(reset, R.id.edit_new_password, "new10104");
		clickRight(reset);
		awaitToast("旧密码错误");
		type(reset, R.id.edit_old_password, "acct10104");
		AppStart.shot(reset, "target/screens/acct-password-reset.png");
		clickRight(reset);
		next(Login.class);
		awaitToast("密码修改成功，请重新登录");
		// A successful change also finishes MeSet, not only ResetPassword.
		assertTrue(me.isFinishing());
		// Called with the new password once the change has gone through.
		StubServer.login("13800010104", "new10104");
	}

	@Test
	public void logsOut() throws Exception {
		Config.getInstance().set("username", "13800010101");
		Config.getInstance().set("password", "acct10101");
		Platform.setAccount(Wechat.NAME, new Platform.Account("wx-acct-10101", "微信藏友", "m", ""));
		click(start(Login.class, null), R.id.login_by_wechat);
		next(MainFrame.class);
		// The TCP link is checked as connected first, so the later isConnected check shows that
		// logout closed it.
		assertTrue(TCPNetwork.getInstance().connect());

		MeSet me = start(MeSet.class, null);
		AppStart.shot(me, "target/screens/acct-me-set.png");
		click(me, R.id.btn_logout);
		// A new task without the screens of the logged-out user.
		assertTrue((next(Login.class).getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// Login is the only screen started; nothing follows it.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(me.isFinishing());
		assertFalse(TCPNetwork.getInstance().isConnected());
		assertEquals("", Config.getInstance().get("password"));
		assertFalse(Config.getInstance().getBoolean("third_login", true));
		// Logout clears the saved password, the third_login flag and the Wechat sign-in.
		assertFalse(new Wechat(me).isValid());

		// With firstLauncher false and no saved sign-in, Splash must lead to Login.
		Config.getInstance().setBoolean("firstLauncher", false);
		start(Splash.class, null);
		next(Login.class);
	}

	/** A code screen's resend countdown, once started, ends when the screen is destroyed. */
	private static void assertCountdownStopsWithItsScreen(Class<? extends Activity> type, Intent intent) {
		// Resets the stored send time before building the screen, so a value from an earlier test
		// does not carry over.
		Config.getInstance().setInt("last_send_code", 0);
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
		// Reads the timer by its field name; renaming mTimer in the screen breaks this helper.
		Timer countdown = ReflectionHelpers.getField(screen.get(), "mTimer");
		screen.pause().stop().destroy();
		// Timer.schedule throws IllegalStateException once the timer is cancelled, so the throw
		// proves that destroying the screen stopped it.
		assertThrows(IllegalStateException.class, () -> countdown.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 1000));
	}

	/** Enters a mobile on Register and goes on to its code screen, which asks for the code. */
	private static RegisterVerify toVerify(Register register, String mobile) throws Exception {
		type(register, R.id.register_mobile_edit, mobile);
		clickRight(register);
		RegisterVerify verify = start(RegisterVerify.class, next(RegisterVerify.class));
		awaitToast("验证码已发送");
		return verify;
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start, resume and visible, so its views are
		// laid out and its start-up requests are sent.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits (server replies, timers) for the next screen the app starts; it must be of this type. */
	private static Intent next(Class<? extends Activity> type) throws Exception {
		// A one-slot array because the lambda cannot assign a local variable.
		Intent[] next = new Intent[1];
		StubServer.await(() -> {
			// Each poll moves the main looper clock forward 100 ms, so posted replies and timers
			// run. StubServer.await repeats until a started activity turns up.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return next[0] != null;
		});
		// Fails if the app started a different screen from the one expected.
		assertEquals(type.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	private static void awaitToast(String text) throws Exception {
		// Only the latest toast counts; a matching toast followed by another one won't satisfy the
		// wait.
		StubServer.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Runs the work the click posted on the main looper.
		idle();
	}

	/** The title bar's button (下一步, 提交, 完成). */
	private static void clickRight(Activity activity) {
		((ViewGroup) activity.findViewById(R.id.title_right_rootView)).getChildAt(0).performClick();
		idle();
	}

	private static void idle() {
		// Runs only the tasks due now, without moving the looper clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
