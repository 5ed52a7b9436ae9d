/*
 * Drives the Me tab and the screens it opens under Robolectric, against StubServer, which is
 * started once for the class and stopped after it. Each test logs in through StubServer, then
 * builds MainFrame or a single screen and clicks views by id. Started activities are followed by
 * rebuilding them from the Intent the shadow recorded, so next() chains one screen to the next.
 * Anything that waits on the server is polled with StubServer.await, while idle() advances the
 * paused main looper so that posted callbacks run. Along the way the tests save screenshots under
 * target/screens and check toasts, view texts and the Intents each screen starts.
 */
package com.talvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.android.volley.toolbox.NetworkImageView;
import com.getui.demo.PushDemoReceiver;
import com.lanvibex.uiextention.UpdateDialog;
import com.lanvibex.util.Config;
import com.lanvibex.util.DateUtil;
import com.lorvetix.fragment.CameraFragment;
import com.talvedex.activity.AboutUs;
import com.talvedex.activity.AuctionDetailActivity;
import com.talvedex.activity.LookBigAvaterActivity;
import com.talvedex.activity.MainFrame;
import com.talvedex.activity.MeEditUserInfo;
import com.talvedex.activity.MeOrderPage;
import com.talvedex.activity.MeSet;
import com.talvedex.activity.MeSuggest;
import com.talvedex.activity.MeSystemMessage;
import com.talvedex.activity.NotificationDetalsActivity;
import com.talvedex.activity.NotificationManagerActivity;
import com.talvedex.activity.SelectPicture;
import com.talvedex.activity.Splash;
import com.talvedex.activity.UserVerification;
import com.talvedex.adapter.NotificationPageAdapter;
import com.yiyipai.entity.Notification;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;

/** The Me tab's second part: profile, verification, settings, update, messages and push. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeProfileTest {

	/**
	 * One server serves every test in the class, so logins and data left by one test are still
	 * there for the next.
	 */
	@BeforeClass
	public static void server() throws Exception {
		StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	private static void idle() {
		// The main looper is paused under Robolectric, so posted work runs only when the test
		// advances it; this runs everything due within the next 100 ms of virtual time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** MainFrame on its Me tab, as the logged-in user opens it. */
	private static MainFrame meTab() throws Exception {
		// setup() takes the activity through create, start and resume. The tab click then loads
		// the profile, and a non-empty name shows that the reply has been applied.
		MainFrame main = Robolectric.buildActivity(MainFrame.class).setup().get();
		main.findViewById(R.id.main_icon_me).performClick();
		idle();
		TextView name = main.findViewById(R.id.text_name);
		StubServer.await(() -> name.getText().length() > 0);
		return main;
	}

	/** Starts the activity the given one started last, with that Intent. */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity removes the recorded Intent, so the following call sees the start
		// after it; callers that still need the Intent for receiveResult peek at it first.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails at once if the screen started something else, instead of failing later on a
		// missing view.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The title bar's right button (setupRightBtn). */
	private static void clickRightButton(Activity activity) {
		// Relies on the right button being the first child of the title bar's right container.
		FrameLayout right = activity.findViewById(R.id.title_right_rootView);
		right.getChildAt(0).performClick();
	}

	@Test
	public void profileEditsShowOnTheMeTab() throws Exception {
		StubServer.login("13810300001", "123456");
		MainFrame main = meTab();
		assertEquals("林间客", ((TextView) main.findViewById(R.id.text_name)).getText().toString());

		main.findViewById(R.id.btn_nickname).performClick();
		// Peeked, not taken, so the same request can be answered with receiveResult once the
		// editor has closed.
		Intent request = shadowOf(main).peekNextStartedActivity();
		MeEditUserInfo edit = next(main, MeEditUserInfo.class);
		AppStart.shot(edit, "target/screens/me2-edit-nickname.png");
		((EditText) edit.findViewById(R.id.edt_input)).setText("林中客");
		clickRightButton(edit);
		StubServer.await(edit::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());

		// The name is awaited after a RESULT_CANCELED result, so the test expects the Me tab to
		// reload the profile whatever the result code is.
		shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
		TextView name = main.findViewById(R.id.text_name);
		StubServer.await(() -> name.getText().toString().equals("林中客"));

		// The birthday from its date picker.
		main.findViewById(R.id.btn_birth).performClick();
		edit = next(main, MeEditUserInfo.class);
		edit.findViewById(R.id.btn_birth).performClick();
		AppStart.shot(edit, "target/screens/me2-edit-birthday.png");
		// The date picker appears as a popup window and not a dialog, so it is found through the
		// application shadow's latest popup.
		View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((NumberPicker) picker.findViewById(R.id.year)).setValue(1991);
		picker.findViewById(R.id.date_ensure).performClick();
		clickRightButton(edit);
		StubServer.await(edit::isFinishing);
		// The stored birthday is multiplied by 1000 before formatting, so it is held in seconds;
		// with only the year changed to 1991, the date reads 1991-01-01.
		assertEquals("1991-01-01", DateUtil.getBirthString(Global.userInfo.birthday * 1000));

		// An unchanged field sends nothing: the screen just closes.
		main.findViewById(R.id.btn_mail).performClick();
		edit = next(main, MeEditUserInfo.class);
		clickRightButton(edit);
		// Nothing is sent to the server, so the screen is already finishing right after the click,
		// and no await is needed.
		assertTrue(edit.isFinishing());

		main.findViewById(R.id.btn_look_head).performClick();
		LookBigAvaterActivity avatar = next(main, LookBigAvaterActivity.class);
		AppStart.shot(avatar, "target/screens/me2-avatar.png");
		assertEquals("查看头像", ((TextView) avatar.findViewById(R.id.title_title)).getText().toString());
		// A non-null drawable shows that the avatar image was fetched and set.
		assertTrue(((NetworkImageView) avatar.findViewById(R.id.niv_image)).getDrawable() != null);
	}

	@Test
	public void verificationUploadsThePhotosAndSendsTheirStoredNames() throws Exception {
		StubServer.login("13810300001", "123456");
		MainFrame main = meTab();
		main.findViewById(R.id.btn_verification).performClick();
		UserVerification form = next(main, UserVerification.class);
		form.findViewById(R.id.user_verfication_person_ok).performClick();
		// All fields are empty, so the form refuses to submit and stays open.
		assertEquals("请填写好每一项资料再提交", ShadowToast.getTextOfLatestToast());

		type(form, R.id.user_verification_person_realname, "林青");
		type(form, R.id.user_verification_person_phone, "13810300001");
		type(form, R.id.user_verification_person_id, "110101199001011234");
		type(form, R.id.user_verification_person_address, "北京市东城区一号");
		takePhoto(form, R.id.user_verification_person_front);
		takePhoto(form, R.id.user_verification_person_back);
		AppStart.shot(form, "target/screens/me2-verification.png");
		form.findViewById(R.id.user_verfication_person_ok).performClick();
		// The form closes only after both photos have been uploaded and the form has been
		// submitted, so this waits on several server round trips.
		StubServer.await(form::isFinishing);
		assertEquals("认证资料已提交，请等待审核", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Sets the text directly, without key events, which is enough for screens that read the field
	 * when a button is pressed.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Taps a photo slot and takes a picture with the camera, through SelectPicture. */
	private static void takePhoto(Activity form, int slot) {
		// Each slot opens SelectPicture, and the camera request is answered on that picker.
		form.findViewById(slot).performClick();
		SelectPicture picker = next(form, SelectPicture.class);
		picker.findViewById(R.id.btn_take_photo).performClick();
		Intent camera = shadowOf(picker).getNextStartedActivity();
		// The picker has to ask for a camera capture, and not for a gallery pick.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// A 640x480 solid-colour bitmap is returned as the "data" extra, which is where
		// ACTION_IMAGE_CAPTURE puts its small result when no output URI is given.
		Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff3a6ea5);
		shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
	}

	@Test
	public void settingsShowAboutTakeFeedbackRateAndCheckTheVersion() throws Exception {
		StubServer.login("13810300001", "123456");
		MainFrame main = meTab();
		main.findViewById(R.id.btn_set).performClick();
		MeSet set = next(main, MeSet.class);
		AppStart.shot(set, "target/screens/me2-set.png");
		// Taken after MeSet has started, so the Me tab is captured as it stands behind the
		// settings screen.
		AppStart.shot(main, "target/screens/me2-me-tab.png");

		set.findViewById(R.id.btn_about_us).performClick();
		AboutUs about = next(set, AboutUs.class);
		WebView page = about.findViewById(R.id.aboutus_content);
		// The About page is put into the WebView with loadDataWithBaseURL once the server replies,
		// so the test polls the shadow until that call has happened.
		StubServer.await(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.startsWith("<h3>关于我们</h3>"));

		set.findViewById(R.id.btn_help).performClick();
		MeSuggest suggest = next(set, MeSuggest.class);
		AppStart.shot(suggest, "target/screens/me2-suggest.png");
		// An empty feedback is refused with a toast, and nothing is sent.
		clickRightButton(suggest);
		assertEquals("请先输入需要反馈的内容", ShadowToast.getTextOfLatestToast());
		type(suggest, R.id.edit_suggest, "希望增加拍品的视频介绍");
		clickRightButton(suggest);
		StubServer.await(suggest::isFinishing);
		assertEquals("感谢您宝贵的反馈意见", ShadowToast.getTextOfLatestToast());

		set.findViewById(R.id.btn_mark).performClick();
		// The rating button must hand off to a market view Intent for this package, not open a
		// screen of the app.
		Intent market = shadowOf(set).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.talvedex", market.getDataString());

		// The server's newest version is the one installed.
		set.findViewById(R.id.btn_test).performClick();
		StubServer.await(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aNewerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		// An installed app older than the server's newest version.
		Application app = RuntimeEnvironment.getApplication();
		// Sets the installed package's versionCode to 0, so the version the server reports counts
		// as newer and MainFrame starts the update dialog by itself, without any tab click.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
		StubServer.login("13810300001", "123456");
		MainFrame main = Robolectric.buildActivity(MainFrame.class).setup().get();
		StubServer.await(() -> shadowOf(main).peekNextStartedActivity() != null);
		UpdateDialog dialog = next(main, UpdateDialog.class);
		assertEquals("1. 首页与拍卖会\n2. 专场竞拍与保证金\n3. 消息通知",
				((TextView) dialog.findViewById(R.id.update_dialog_message)).getText().toString());
		AppStart.shot(dialog, "target/screens/me2-update.png");

		dialog.findViewById(R.id.update_dialog_ok_btn).performClick();
		// The dialog stays open while the package downloads and closes once the install Intent has
		// been started.
		StubServer.await(dialog::isFinishing);
		Intent install = shadowOf(dialog).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install Intent's data URI is a file path; the file's bytes must equal what the
		// server returned for the download.
		byte[] apk = Files.readAllBytes(new File(install.getData().getPath()).toPath());
		assertEquals("stand-in update package /download/talvedex-1.apk", new String(apk, StandardCharsets.UTF_8));
	}

	@Test
	public void notificationsPageAndOpeningOneMarksItRead() throws Exception {
		StubServer.login("13810300002", "123456");
		MainFrame main = meTab();
		TextView unread = main.findViewById(R.id.tv_notiy_count);
		// The unread badge is shown only once the count has arrived from the server.
		StubServer.await(() -> unread.getVisibility() == View.VISIBLE);
		assertEquals("6", unread.getText().toString());

		main.findViewById(R.id.btn_message).performClick();
		Intent request = shadowOf(main).peekNextStartedActivity();
		NotificationManagerActivity messages = next(main, NotificationManagerActivity.class);
		// Finds the records page by its fragment class among the activity's fragments.
		View records = page(messages, CameraFragment.class);
		ListView list = records.findViewById(R.id.notify_list);
		TextView more = records.findViewById(R.id.tv_load);
		StubServer.await(() -> "点击加载更多数据".equals(more.getText().toString()));
		// One adapter row is not a record, so the first page of 10 records gives a count of 11.
		assertEquals(10, list.getAdapter().getCount() - 1);
		AppStart.shot(messages, "target/screens/me2-notifications.png");
		// Tapped twice before the page came: it is added once.
		more.performClick();
		// The second tap lands while the first page is still loading; 10 plus a page of 2 gives
		// 12, not 14.
		more.performClick();
		StubServer.await(() -> "数据加载完成".equals(more.getText().toString()));
		assertEquals(12, list.getAdapter().getCount() - 1);

		// The newest names lot 102; the next an order. Both are tapped before either's read-state
		// call runs, and each call marks its own.
		List<Runnable> readCalls = new ArrayList<>();
		// AsyncTasks are queued into readCalls instead of running, so both rows are tapped before
		// any read-state task runs; reset() then restores normal execution and forEach runs them
		// in tap order.
		ShadowPausedAsyncTask.overrideExecutor(readCalls::add);
		row(list, 0).findViewById(R.id.line_go).performClick();
		Intent lot = shadowOf(messages).getNextStartedActivity();
		assertEquals(AuctionDetailActivity.class.getName(), lot.getComponent().getClassName());
		assertEquals(102, lot.getIntExtra("auction_id", 0));
		row(list, 1).findViewById(R.id.line_go).performClick();
		assertEquals(MeOrderPage.class.getName(), shadowOf(messages).getNextStartedActivity().getComponent().getClassName());
		ShadowPausedAsyncTask.reset();
		readCalls.forEach(Runnable::run);

		// Back on the Me tab the two are read.
		shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
		// Six unread, less the two opened, leaves 4.
		StubServer.await(() -> "4".equals(unread.getText().toString()));

		messages.findViewById(R.id.tv_notification).performClick();
		// The tab click switches the activity to the notices page, whose list is found through its
		// fragment class.
		ListView notices = page(messages, NotificationPageAdapter.MessageFragment.class).findViewById(R.id.notify_list);
		StubServer.await(() -> notices.getAdapter().getCount() == 2);
		// A further second of looper time lets the page finish its posted work before the
		// screenshot is taken.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AppStart.shot(messages, "target/screens/me2-notices.png");
		// Both are tapped before either's read-state call runs, and each call marks its own.
		List<Runnable> noticeCalls = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(noticeCalls::add);
		row(notices, 1).findViewById(R.id.line_go).performClick();
		// The start from the first tapped notice is taken and discarded, so the next() that
		// follows sees the detail screen opened by the second tap.
		shadowOf(messages).getNextStartedActivity();
		row(notices, 0).findViewById(R.id.line_go).performClick();
		NotificationDetalsActivity detail = next(messages, NotificationDetalsActivity.class);
		ShadowPausedAsyncTask.reset();
		noticeCalls.forEach(Runnable::run);
		// After both queued calls have run, every notice returned by requestNews("2") must report
		// isFState() as true.
		for (Notification notice : NotificationPageAdapter.requestNews("2")) {
			assertTrue(notice.isFState());
		}
		AppStart.shot(detail, "target/screens/me2-notice-detail.png");
		assertEquals("恭喜您成为VIP会员", ((TextView) detail.findViewById(R.id.tx_title)).getText().toString());
	}

	private static View page(NotificationManagerActivity messages, Class<?> type) {
		// Throws an AssertionError naming the class when no fragment matches, instead of returning
		// null.
		for (Fragment f : messages.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return f.getView();
			}
		}
		throw new AssertionError("no page " + type.getSimpleName());
	}

	private static View row(ListView list, int position) {
		// A fresh row view is built from the adapter with no convertView, so its click listeners
		// can be used without the ListView having laid out any rows.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void systemMessagesLoadTheNextPageAtTheEnd() throws Exception {
		StubServer.login("13810300002", "123456");
		MeSystemMessage screen = Robolectric.buildActivity(MeSystemMessage.class).setup().get();
		ListView list = screen.findViewById(R.id.list_message);
		// The screen loads its first page of 10 by itself on create.
		StubServer.await(() -> list.getAdapter().getCount() == 10);
		AppStart.shot(screen, "target/screens/me2-system-messages.png");
		assertEquals("春季书画专场今日开拍，欢迎参与。", ((TextView) row(list, 0).findViewById(R.id.text_message)).getText().toString());

		// Robolectric does not scroll, so the test selects the last row and then calls the list's
		// own scroll listener with SCROLL_STATE_IDLE, as a real fling that settles at the end
		// would.
		list.setSelection(9);
		idle();
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// A second page of 2 brings the count to 12.
		StubServer.await(() -> list.getAdapter().getCount() == 12);
	}

	@Test
	public void pushRecordsTheClientIdAndOpensWhatItNames() throws Exception {
		StubServer.login("13810300002", "123456");
		Application app = RuntimeEnvironment.getApplication();
		// No phone-state permission (so no SIM serial), and the broadcast starts no threads of its own.
		ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
		phone.setReadPhoneStatePermission(false);
		// Counts Volley NetworkDispatcher threads before the broadcast; each started RequestQueue
		// adds dispatchers, so an equal count afterwards means the receiver started no queue of
		// its own.
		long dispatchers = volleyDispatchers();
		app.sendBroadcast(getui(10002).putExtra("clientid", "cid-10302"));
		// The receiver reports the client id to the server, and the test polls the server's record
		// for uid 10302 until it holds that id.
		StubServer.await(() -> "cid-10302".equals(pushToken("10302")));
		phone.setReadPhoneStatePermission(true);
		assertEquals(dispatchers, volleyDispatchers());

		// MainFrame is not running: the lot opens through Splash, which logs in with the saved account.
		PushDemoReceiver.exitStore = false;
		// Splash logs in with the account saved in Config, so the saved username and password must
		// be set before the payload arrives.
		Config.getInstance().set("username", "13810300002");
		Config.getInstance().set("password", "123456");
		app.sendBroadcast(payload("{\"Type\":1,\"Id\":101}"));
		// Each screen in the chain is built from the Intent the previous step started: Splash
		// first, then MainFrame, which opens the lot.
		Robolectric.buildActivity(Splash.class, awaitStarted(Splash.class)).setup();
		Robolectric.buildActivity(MainFrame.class, awaitStarted(MainFrame.class)).setup();
		Intent lot = awaitStarted(AuctionDetailActivity.class);
		assertEquals(101, lot.getIntExtra("auction_id", 0));
		assertTrue(lot.getBooleanExtra("belong_room", false));

		// With MainFrame running, the orders open at once.
		app.sendBroadcast(payload("{\"Type\":3,\"Id\":0}"));
		awaitStarted(MeOrderPage.class);
	}

	private static long volleyDispatchers() {
		// Lists every live thread and counts only those that are NetworkDispatcher instances.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
	}

	/** A broadcast as the Getui service sends it. */
	private static Intent getui(int action) {
		// The "action" extra picks the kind of message; in this file 10002 carries a client id and
		// 10001 a payload.
		return new Intent("com.igexin.sdk.action.YOUR_GETUI_APP_ID").putExtra("action", action);
	}

	private static Intent payload(String json) {
		// The payload goes as UTF-8 bytes, together with task and message ids.
		return getui(10001).putExtra("payload", json.getBytes(StandardCharsets.UTF_8))
				.putExtra("taskid", "task-1").putExtra("messageid", "msg-1");
	}

	private static String pushToken(String uid) {
		try {
			// The request fails while the server has no token for the uid; returning null then
			// keeps the await polling, so it does not end the test.
			return StubServer.get("/stub/push?uid=" + uid);
		} catch (Exception none) {
			return null;
		}
	}

	/** The next activity started, waiting through timers and replies. */
	private static Intent awaitStarted(Class<? extends Activity> type) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StubServer.await(() -> {
			// Every poll advances the main looper by 100 ms, so delayed starts, such as a splash
			// timer, get time to fire.
			idle();
			return shadowOf(app).peekNextStartedActivity() != null;
		});
		// Read from the Application's shadow, since these starts come from the receiver and from
		// screens the test holds no reference to.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}
}
