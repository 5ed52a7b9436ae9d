/*
 * Exercises the live auction room screens against StubServer's room socket on port StubServer.port
 * + 1. The screen connects through TCPNetwork's singleton, and other participants are raw sockets
 * opened by join(). Each test logs in, opens a room screen through open() with a serialized Topic
 * on top of a bare hall activity registered in BaseActivity. It then drives events by having User
 * connections send JSON lines. RoomController's static instance is cleared before each test. After
 * each test the screen is destroyed, the hall removed, TCPNetwork disconnected and every User
 * socket closed. Checks read view texts, toasts, dialogs, drawable ids and the packets other users
 * receive.
 */
package com.talvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.getui.demo.PushDemoReceiver;
import com.google.gson.JsonParser;
import com.lanvibex.activity.BaseActivity;
import com.lanvibex.tcp.TCPNetwork;
import com.talvedex.activity.AuctionDetailActivity;
import com.talvedex.activity.AuctionRoom;
import com.talvedex.activity.AuctionRoom2;
import com.talvedex.activity.PayBail;
import com.talvedex.activity.TalkAuction;
import com.talvedex.activity.TopicAuctions;
import com.talvedex.activity.WebActivity;
import com.talvedex.controller.RoomController;
import com.talvedex.packet.HttpStruct;

import org.junit.After;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.sharesdk.framework.ShareSDK;

/** The live auction room: AuctionRoom2 (hall), AuctionRoom (ad, follow list) and TalkAuction, against the stub room server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoomTest {

	/**
	 * The open room's controller, so leave() can destroy it; tests that destroy it themselves set
	 * it to null so it is not destroyed twice.
	 */
	private ActivityController<? extends Activity> screen;
	private Activity hall;
	/**
	 * Every User opened by join(), closed after each test; a CopyOnWriteArrayList so it can be
	 * added to and walked safely.
	 */
	private final List<User> users = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void server() throws Exception {
		StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	/** RoomController is a static singleton bound to the TCPNetwork of its time; each test's app has a new one. */
	@Before
	public void freshRoomController() throws Exception {
		// getDeclaredField with setAccessible lets the test write the static field whatever its
		// access; null makes the next getInstance() build a controller on the current TCPNetwork.
		Field instance = RoomController.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@After
	public void leave() throws Exception {
		// Null when the test has already taken the screen through pause, stop and destroy.
		if (screen != null) {
			screen.pause().stop().destroy();
		}
		BaseActivity.removeActivity(hall);
		TCPNetwork.getInstance().disconnect();
		for (User u : users) {
			u.socket.close();
		}
	}

	@Test
	public void entersTheRoomFromTheHallAndLeavesIt() throws Exception {
		StubServer.login("13800000001", "123456");
		Activity room = open(AuctionRoom2.class, 70, "夏季瓷器专场", 10002);
		StubServer.await(() -> "青花缠枝莲纹盘".equals(text(room, R.id.auction_room_auction_name)));
		assertEquals("夏季瓷器专场", text(room, R.id.title_title));
		assertEquals("即将开始", text(room, R.id.auction_room_time_text));
		assertEquals("底价：￥800.0", text(room, R.id.auction_room_start_price));
		assertEquals("加价：￥50.0", text(room, R.id.auction_room_add_price));
		assertEquals("空", text(room, R.id.auction_room_cur_user));
		// The latest dialog must already be dismissed by the time the lot is shown.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		AppStart.shot(room, "target/screens/room-enter.png");

		User other = join("10002", 70);
		room.findViewById(R.id.title_back_btn).performClick();
		assertTrue(room.isFinishing());
		screen.pause().stop().destroy();
		screen = null;
		// Real time, not looper time, for the screen's leave to reach the server over the socket
		// before the next chat is sent.
		Thread.sleep(300);
		other.send(102, "{\"roomId\":70,\"message\":\"还有人吗\"}");
		// The echo back to the sender shows that the server has relayed the chat to the room.
		StubServer.await(() -> other.got(102) != null);
		idle(300);
		// The screen has left, so the relayed chat must not reach the controller's chat list.
		assertTrue(RoomController.getInstance().getChats().isEmpty());
	}

	@Test
	public void aFailedConnectionShowsItsMessageAndCloses() throws Exception {
		StubServer.login("13800000001", "123456");
		int closed;
		// Binds a free port and closes it at once, leaving a port with no listener, so the
		// connection is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		// Built only for its effect; the room screen opened next connects to this address.
		new TCPNetwork("127.0.0.1", closed);
		Activity room = open(AuctionRoom.class, 70, "夏季瓷器专场", 10002);
		StubServer.await(() -> "连接服务器失败，请检查网络连接".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(room.isFinishing());
	}

	@Test
	public void aRoomLeftWhileConnectingShowsNoDialog() throws Exception {
		StubServer.login("13800000001", "123456");
		// A server that takes the connection and never answers.
		try (ServerSocket silent = new ServerSocket(0)) {
			new TCPNetwork("127.0.0.1", silent.getLocalPort());
			Activity room = open(AuctionRoom2.class, 70, "夏季瓷器专场", 10002);
			room.findViewById(R.id.title_back_btn).performClick();
			screen.pause().stop().destroy();
			screen = null;
			// The connection completes after the screen is gone, which is when a late dialog could
			// appear.
			StubServer.await(() -> TCPNetwork.getInstance().isConnected());
			idle(100);
			assertTrue(dialog() == null || !dialog().isShowing());
		}
	}

	@Test
	public void aPushedRoomReplacesTheOpenOneAndStaysEntered() throws Exception {
		StubServer.login("13800000001", "123456");
		Activity room = open(AuctionRoom2.class, 70, "夏季瓷器专场", 10002);
		StubServer.await(() -> "青花缠枝莲纹盘".equals(text(room, R.id.auction_room_auction_name)));
		// A push names room 72 while the app is in front: the open room screen is reloaded with it.
		PushDemoReceiver.exitStore = true;
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.igexin.sdk.action.YOUR_GETUI_APP_ID")
				.putExtra("action", 10001).putExtra("payload", "{\"Type\":0,\"Id\":72}".getBytes(StandardCharsets.UTF_8))
				.putExtra("taskid", "task-1").putExtra("messageid", "msg-1"));
		// The open room screen starts its replacement and finishes itself.
		StubServer.await(() -> shadowOf(room).peekNextStartedActivity() != null);
		PushDemoReceiver.exitStore = false;
		assertTrue(room.isFinishing());
		ActivityController<AuctionRoom2> reloaded = Robolectric.buildActivity(AuctionRoom2.class,
				shadowOf(room).getNextStartedActivity()).setup();
		assertEquals("文房清供专场", text(reloaded.get(), R.id.title_title));
		// The reloaded screen's dialog is dismissed once it has entered room 72.
		StubServer.await(() -> !dialog().isShowing());

		// The screen it replaced goes after the new one entered room 72, which it leaves alone.
		User seller = join("10002", 72);
		// The old screen is destroyed only after the new one is in room 72, and screen then points
		// at the new one so leave() destroys it.
		screen.pause().stop().destroy();
		screen = reloaded;
		Thread.sleep(300);
		seller.send(102, "{\"roomId\":72,\"message\":\"欢迎光临\"}");
		// Exactly one chat reaching the shared controller shows that the old screen's teardown did
		// not take the new screen out of room 72.
		StubServer.await(() -> RoomController.getInstance().getChats().size() == 1);
	}

	@Test
	public void theLotsPriceLeaderStateAndCountdownFollowTheServer() throws Exception {
		StubServer.login("13800000002", "654321");
		Activity room = open(AuctionRoom2.class, 71, "秋季玉器专场", 10002);
		// The auction here runs only while a second user is in the room.
		User bidder = join("10001", 71);
		StubServer.await(() -> "倒计时".equals(text(room, R.id.auction_room_time_text)));
		assertEquals("白玉平安扣", text(room, R.id.auction_room_auction_name));
		assertEquals(R.drawable.auction_state_biding, icon(room));
		String second = text(room, R.id.auction_room_time_second);
		// The countdown digit must fall below the value first read, which shows that it ticks.
		StubServer.await(() -> Integer.parseInt(text(room, R.id.auction_room_time_second)) < Integer.parseInt(second));

		// Command 1005 is a bid, for lot 711 in room 71.
		bidder.send(1005, "{\"rid\":71,\"gid\":711,\"price\":600}");
		StubServer.await(() -> "藏家小王".equals(text(room, R.id.auction_room_cur_user)));
		assertEquals("￥600.0", text(room, R.id.auction_room_cur_price));
		StubServer.await(() -> "青玉山子".equals(text(room, R.id.auction_room_auction_name)));
		assertEquals("即将开始", text(room, R.id.auction_room_time_text));
		// The next lot starts with no bid, so the price shows "￥0" and the state icon turns to
		// waiting.
		assertEquals("￥0", text(room, R.id.auction_room_cur_price));
		assertEquals(R.drawable.auction_state_waiting, icon(room));
		StubServer.await(() -> "已结束".equals(text(room, R.id.auction_room_time_text)));
		assertEquals(R.drawable.auction_state_end, icon(room));
	}

	@Test
	public void chatIsRefusedWhenEmptyAndReachesBothUsers() throws Exception {
		StubServer.login("13800000001", "123456");
		Activity talk = open(TalkAuction.class, 72, "文房清供专场", 10002);
		User seller = join("10002", 72);
		// Waits until a dialog exists and has been dismissed, so the screen has entered the room
		// before the send button is tried.
		StubServer.await(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());

		talk.findViewById(R.id.auction_room_send_btn).performClick();
		// An empty message is refused on the screen with a toast, and nothing goes to the socket.
		assertEquals("发送内容不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) talk.findViewById(R.id.auction_room_chat_edit)).setText("请问端砚有底款吗");
		talk.findViewById(R.id.auction_room_send_btn).performClick();
		StubServer.await(() -> seller.got(102) != null);
		assertEquals("请问端砚有底款吗", seller.got(102).get("message").getAsString());
		// The chat reaches the seller carrying the sender's nickname from the server.
		assertEquals("藏家小王", seller.got(102).get("nickname").getAsString());

		seller.send(102, "{\"roomId\":72,\"message\":\"有的，稍后拍照\"}");
		ListView list = talk.findViewById(R.id.auction_room_list);
		// Row 0 is the header, so the two messages bring the count to 3.
		StubServer.await(() -> list.getAdapter().getCount() == 3);
		assertEquals("请问端砚有底款吗", row(list, 1));
		assertEquals("有的，稍后拍照", row(list, 2));
		idle(100);
		AppStart.shot(talk, "target/screens/room-talk.png");
	}

	@Test
	public void olderChatLoadsTenAtATime() throws Exception {
		StubServer.login("13800000001", "123456");
		Activity room = open(AuctionRoom.class, 73, "紫砂壶专场", 10002);
		// The header view is kept and its text read again later, so the test expects position 0 to
		// give back the same header view each time.
		View head = ((ListView) room.findViewById(R.id.auction_room_list)).getAdapter().getView(0, null, null);
		// The room starts with 15 older records.
		StubServer.await(() -> "还有15条历史记录".equals(text(head, R.id.auction_room_list_head_text)));
		ListView list = room.findViewById(R.id.auction_room_list);

		head.performClick();
		// A click on the header loads 10 of them: records 6 to 15 follow the header, for a count
		// of 11, and 5 are left.
		StubServer.await(() -> list.getAdapter().getCount() == 11);
		assertEquals("第6条留言", row(list, 1));
		assertEquals("还有5条历史记录", text(head, R.id.auction_room_list_head_text));

		SwipeRefreshLayout pull = room.findViewById(R.id.auction_room_list_swiperefresh);
		pull(pull);
		// Pulling loads the last 5: 1 + 10 + 5 = 16, with record 1 now first.
		StubServer.await(() -> list.getAdapter().getCount() == 16);
		assertEquals("第1条留言", row(list, 1));
		assertEquals("没有历史记录了", text(head, R.id.auction_room_list_head_text));
		assertFalse(pull.isRefreshing());

		pull(pull);
		// With no history left, a further pull must stop the refresh by itself within 1100 ms and
		// add no rows.
		idle(1100);
		assertFalse(pull.isRefreshing());
		assertEquals(16, list.getAdapter().getCount());
	}

	@Test
	public void bidsFreelyAndByOneIncrementAndTheOtherUserSeesTheLeader() throws Exception {
		StubServer.login("13800000001", "123456");
		Activity room = open(AuctionRoom2.class, 74, "古籍善本专场", 0);
		User other = join("10002", 74);
		StubServer.await(() -> "倒计时".equals(text(room, R.id.auction_room_time_text)));
		// The bid buttons sit in a layer that the more button shows.
		room.findViewById(R.id.auction_room_more_btn).performClick();
		assertEquals(View.VISIBLE, room.findViewById(R.id.auction_room_more_layer).getVisibility());

		room.findViewById(R.id.auction_room_free_btn).performClick();
		// The hint gives the lowest bid the screen accepts.
		assertEquals("不低于:￥1000.00", hint());
		bid("500");
		assertEquals("出价无效，不能低于当前最高价+加价。", ShadowToast.getTextOfLatestToast());
		// The warning for over three increments goes with the amount; "." is no amount.
		room.findViewById(R.id.auction_room_free_btn).performClick();
		EditText amount = dialog().findViewById(R.id.alert_dialog_num_edit_editor);
		amount.setText("20000");
		// Twenty thousand is more than three increments over the current price, so the warning
		// line shows while that amount is typed.
		assertEquals(View.VISIBLE, dialog().findViewById(R.id.alert_dialog_tishi).getVisibility());
		amount.setText("");
		assertEquals(View.GONE, dialog().findViewById(R.id.alert_dialog_tishi).getVisibility());
		// Clears the toasts, so the next assert cannot pass on the toast left by the refused 500.
		ShadowToast.reset();
		bid(".");
		assertEquals("出价无效，不能低于当前最高价+加价。", ShadowToast.getTextOfLatestToast());
		room.findViewById(R.id.auction_room_free_btn).performClick();
		bid("1000");
		StubServer.await(() -> "出价￥1000.00成功".equals(ShadowToast.getTextOfLatestToast()));
		// Command 1013 is the leader update the server sends to the rest of the room.
		StubServer.await(() -> other.got(1013) != null);
		assertEquals("藏家小王", other.got(1013).getAsJsonObject("bid").get("currentUname").getAsString());

		other.send(1005, "{\"rid\":74,\"gid\":741,\"price\":1100}");
		StubServer.await(() -> "古韵斋".equals(text(room, R.id.auction_room_cur_user)));
		assertEquals("￥1100.0", text(room, R.id.auction_room_cur_price));

		// The other user outbids again before this screen hears of it: its add-one is refused by the server.
		other.clear();
		other.send(1005, "{\"rid\":74,\"gid\":741,\"price\":1200}");
		// Busy-waits on the other user's own 1005 reply, so the server has accepted 1200 while the
		// screen's looper has not yet run and it still shows 1100.
		while (other.got(1005) == null) {
			Thread.sleep(20);
		}
		room.findViewById(R.id.auction_room_add_one_btn).performClick();
		// Add-one proposes 1100 + 100 = 1200 from the price the screen still shows.
		assertEquals("出价：￥1200.00", ((EditText) dialog().findViewById(R.id.alert_dialog_num_edit_editor)).getText().toString());
		dialog().findViewById(R.id.alert_dialog_num_edit_ok).performClick();
		// The server already holds 1200, so its minimum is 1200 + 100 = 1300 and the bid is
		// refused.
		StubServer.await(() -> "出价￥1200.00失败，出价不能低于￥1300.00".equals(ShadowToast.getTextOfLatestToast()));

		other.clear();
		// By now the screen has the 1200 price, so add-one offers 1300 and it succeeds.
		room.findViewById(R.id.auction_room_add_one_btn).performClick();
		dialog().findViewById(R.id.alert_dialog_num_edit_ok).performClick();
		StubServer.await(() -> "出价￥1300.00成功".equals(ShadowToast.getTextOfLatestToast()));
		StubServer.await(() -> other.got(1013) != null);
		// The leader update shows uid 10001, this test's logged-in user.
		assertEquals("10001", other.got(1013).getAsJsonObject("bid").get("currentUid").getAsString());
		assertEquals("藏家小王", text(room, R.id.auction_room_cur_user));
		AppStart.shot(room, "target/screens/room-bid.png");
	}

	@Test
	public void eachLotEndsWonLostOrUnsold() throws Exception {
		StubServer.login("13800000001", "123456");
		Activity room = open(AuctionRoom.class, 76, "冬季杂项专场", 0);
		User other = join("10002", 76);
		StubServer.await(() -> "倒计时".equals(text(room, R.id.auction_room_time_text)));
		room.findViewById(R.id.auction_room_more_btn).performClick();
		room.findViewById(R.id.auction_room_free_btn).performClick();
		// Nobody has bid on this lot, so the lowest bid is the starting price of 300.
		assertEquals("不低于:￥300.00", hint());
		bid("300");
		// The test user leads when time runs out, so the deal dialog announces the win.
		StubServer.await(() -> tip().startsWith("恭喜您"));
		assertEquals("恭喜您，成功竞得“竹雕笔筒”，最后成交价为“￥300.00”,稍后请前往我的订单处理。", tip());

		StubServer.await(() -> "铜手炉".equals(text(room, R.id.auction_room_auction_name)) && "倒计时".equals(text(room, R.id.auction_room_time_text)));
		// The other user bids on the second lot, and the deal dialog reports it as lost to that
		// user.
		other.send(1005, "{\"rid\":76,\"gid\":762,\"price\":500}");
		StubServer.await(() -> tip().startsWith("很遗憾"));
		assertEquals("很遗憾，“铜手炉”被用户“古韵斋”拍走，最后成交价为“￥500.00”", tip());

		// No one bids on the third lot, so it goes unsold and the room ends.
		StubServer.await(() -> tip().startsWith("真可惜"));
		assertEquals("真可惜，绝世佳作“木雕摆件”流拍了~", tip());
		assertEquals("已结束", text(room, R.id.auction_room_time_text));
		assertEquals(R.drawable.auction_state_end, icon(room));
	}

	@Test
	public void theRoomMenuErrorsAndLinks() throws Exception {
		StubServer.login("13800000001", "123456");
		Activity room = open(AuctionRoom2.class, 75, "青铜器专场", 10002);
		User seller = join("10002", 75);
		StubServer.await(() -> "倒计时".equals(text(room, R.id.auction_room_time_text)));
		ListView menu = room.findViewById(R.id.auction_room_menu);
		// The title bar's menu button is the first child of its right container.
		View more = ((ViewGroup) room.findViewById(R.id.title_right_rootView)).getChildAt(0);
		more.performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		// Closed, and opened again while the closing runs (a frame drawn): it stays open.
		more.performClick();
		View decor = room.getWindow().getDecorView();
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		more.performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());

		menu.performItemClick(null, 0, menu.getItemIdAtPosition(0));
		assertEquals(75, topicOf(started(room, PayBail.class)).id);
		menu.performItemClick(null, 1, menu.getItemIdAtPosition(1));
		Intent rules = started(room, WebActivity.class);
		assertEquals("竞拍规则", rules.getStringExtra("title"));
		// The rules page shows the topic content that open() set.
		assertEquals("本场为现场拍卖，按加价幅度出价，出价前请先缴纳保证金。", rules.getStringExtra("content"));
		menu.performItemClick(null, 2, menu.getItemIdAtPosition(2));
		// Sharing completes off the click, so the last share is polled until its title is the
		// topic's.
		StubServer.await(() -> ShareSDK.getLastShare() != null && "青铜器专场".equals(ShareSDK.getLastShare().title));

		// No bail paid for this topic: the server refuses the bid and the screen offers to pay it.
		room.findViewById(R.id.auction_room_more_btn).performClick();
		room.findViewById(R.id.auction_room_add_one_btn).performClick();
		dialog().findViewById(R.id.alert_dialog_num_edit_ok).performClick();
		// Waits until the newest dialog is the confirmation dialog with a content view, and not
		// the number dialog.
		StubServer.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_content) != null);
		assertEquals("您尚未缴纳保证金，不能在专场拍卖中发言且不能参与竞拍！点击确定前往缴纳保证金。", text(dialog(), R.id.alert_dialog_content));
		dialog().findViewById(R.id.alert_dialog_ok).performClick();
		assertEquals(75, topicOf(started(room, PayBail.class)).id);

		// The seller may not bid in his own room.
		seller.send(1005, "{\"rid\":75,\"gid\":751,\"price\":1500}");
		StubServer.await(() -> seller.got(1005) != null);
		// The server replies to the seller's own socket with the error, instead of relaying a bid.
		assertEquals("卖家不能参与竞价", seller.got(1005).get("error").getAsString());

		room.findViewById(R.id.auction_room_auction_pic).performClick();
		Intent detail = started(room, AuctionDetailActivity.class);
		// Tapping the picture opens the current lot, 751, marked as belonging to the room.
		assertEquals(751, detail.getIntExtra("auction_id", 0));
		assertTrue(detail.getBooleanExtra("belong_room", false));
		room.findViewById(R.id.auction_room_topic_btn).performClick();
		assertEquals(75, topicOf(started(room, TopicAuctions.class)).id);
	}

	// ---- helpers ----

	/** Starts a room screen with the "topic" extra its callers pass, over the app's main screen (MainFrame's place). */
	private Activity open(Class<? extends Activity> type, int id, String title, int sellerId) {
		// A bare Activity placed in BaseActivity's activity list to take MainFrame's place under
		// the room; leave() removes it again.
		hall = Robolectric.buildActivity(Activity.class).setup().get();
		BaseActivity.addActivity(hall);
		HttpStruct.Topic topic = new HttpStruct.Topic();
		topic.id = id;
		// Every room in these tests uses topic type 2.
		topic.type = 2;
		topic.title = title;
		topic.seller_id = sellerId;
		topic.content = "本场为现场拍卖，按加价幅度出价，出价前请先缴纳保证金。";
		topic.banner = "topic/" + id + "/banner.jpg";
		// The Topic goes in as a Serializable extra; topicOf() reads it back from the Intents the
		// screen starts.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("topic", topic);
		screen = Robolectric.buildActivity(type, intent).setup();
		return screen.get();
	}

	/** Types an amount into the open number dialog and confirms it. */
	private static void bid(String amount) {
		((EditText) dialog().findViewById(R.id.alert_dialog_num_edit_editor)).setText(amount);
		// Reads dialog() again after setText, so it uses whichever dialog is the latest at that
		// moment.
		dialog().findViewById(R.id.alert_dialog_num_edit_ok).performClick();
	}

	/** The hint of the open number dialog. */
	private static String hint() {
		return ((EditText) dialog().findViewById(R.id.alert_dialog_num_edit_editor)).getHint().toString();
	}

	private static Dialog dialog() {
		// Null until some dialog has been created in the test.
		return ShadowDialog.getLatestDialog();
	}

	/** The text of the latest deal dialog, or "". */
	private static String tip() {
		Dialog d = ShadowDialog.getLatestDialog();
		TextView content = d == null ? null : d.findViewById(R.id.alert_dialog_tip_content);
		// Returns "" when there is no dialog, or when the latest one has no tip view, so polls
		// with startsWith never dereference null.
		return content == null ? "" : content.getText().toString();
	}

	private static Intent started(Activity activity, Class<?> type) {
		// Takes the Intent from the queue, so a later call sees only the starts that follow.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return next;
	}

	private static HttpStruct.Topic topicOf(Intent intent) {
		return (HttpStruct.Topic) intent.getSerializableExtra("topic");
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static int icon(Activity activity) {
		ImageView state = activity.findViewById(R.id.auction_room_auction_state);
		// The shadow gives the resource id the drawable was loaded from, which is compared with
		// R.drawable ids.
		return shadowOf(state.getDrawable()).getCreatedFromResId();
	}

	/** The message shown in chat row position (the list header is row 0). */
	private static String row(ListView list, int position) {
		// The row view is built fresh from the adapter and its text read from the chat item view.
		return text(list.getAdapter().getView(position, null, list), R.id.auction_room_chat_item_text);
	}

	/** The user pulls the chat list down. */
	private static void pull(SwipeRefreshLayout layout) throws Exception {
		// SwipeRefreshLayout keeps its listener in a private mListener field, read here by
		// reflection.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		// Sets refreshing first, as a real pull would, so the test can check that the screen
		// clears it again.
		layout.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
	}

	private static void idle(long millis) throws Exception {
		// Real time for socket reader threads to post to the main looper, then looper time for
		// those posts to run.
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Another user in the room over a second connection, speaking the wire format. */
	private User join(String uid, int roomId) throws Exception {
		User user = new User(uid);
		users.add(user);
		// Command 1000 enters the room; the 1009 reply confirms the entry before join() returns.
		user.send(1000, "{\"roomId\":" + roomId + "}");
		StubServer.await(() -> user.got(1009) != null);
		return user;
	}

	private static class User {
		final Socket socket;
		final Writer out;
		final List<JsonObject> packets = new CopyOnWriteArrayList<>();

		User(String uid) throws Exception {
			// The room server listens on the port after the HTTP one.
			socket = new Socket("127.0.0.1", StubServer.port + 1);
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			// One JSON object per line; the thread ends quietly when the socket closes or a line
			// fails to parse, and as a daemon it never holds up the JVM.
			Thread reader = new Thread(() -> {
				try {
					for (String line; (line = in.readLine()) != null; ) {
						packets.add(JsonParser.parseString(line).getAsJsonObject());
					}
				} catch (Exception closed) {
				}
			});
			reader.setDaemon(true);
			reader.start();
			// The first packet, command 999, identifies the connection by uid.
			send(999, "{\"uid\":\"" + uid + "\"}");
		}

		void send(int command, String content) throws Exception {
			// The content is inserted raw, so callers must pass valid JSON; the flush sends each
			// packet at once.
			out.write("{\"command\":" + command + ",\"content\":" + content + "}\n");
			out.flush();
		}

		/** The content of the latest packet with this command, or null. */
		JsonObject got(int command) {
			JsonObject found = null;
			// Walks every packet and keeps the last match, so the newest packet with that command
			// wins.
			for (JsonObject p : packets) {
				if (p.get("command").getAsInt() == command) {
					found = p.getAsJsonObject("content");
				}
			}
			return found;
		}

		void clear() {
			// Drops everything received so far, so later got() calls see only newer packets.
			packets.clear();
		}
	}
}
