/*
 * Drives the lot screens under Robolectric against StubServer, which is started once for the class
 * and stopped after it. Each test logs in through StubServer, opens a screen with open or detail,
 * and waits with StubServer.await until the views show the server's replies. open records each
 * controller in started so that close can tear the screen down after the test. pull, scrollToEnd
 * and scrollToEndWhileAway call listeners that the screens register, read by reflection, in place
 * of real gestures. send issues requests straight through HttpNetwork, either to set server state
 * (another bidder's bid) or to fetch the pages a list should have loaded, which assertPages and
 * idsOf compare.
 */
package com.talvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.google.gson.Gson;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpResponsePacket;
import com.talvedex.activity.AuctionDetailActivity;
import com.talvedex.activity.AuctionFilter;
import com.talvedex.activity.AuctionIntroduce;
import com.talvedex.activity.AuctionList;
import com.talvedex.activity.AuctionManager;
import com.talvedex.activity.AuctionSongpai;
import com.talvedex.activity.PayBail;
import com.talvedex.activity.PictureViewer;
import com.talvedex.activity.SelectPicture;
import com.talvedex.packet.HttpRequest;
import com.talvedex.packet.HttpStruct;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The lot jobs against the stub server: detail, follow, bid, pictures, lists and filter, my lots, sending a lot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LotTest {

	/**
	 * Controllers of every screen opened in the current test, in opening order. JUnit builds a new
	 * instance for each test method, so the list only ever holds that test's screens.
	 */
	private final List<ActivityController<?>> started = new ArrayList<>();

	/**
	 * Runs once before any test in the class, so every test talks to the same running server.
	 */
	@BeforeClass
	public static void server() throws Exception {
		StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	@After
	public void close() {
		// Stops the screens' timers (the bid-log poll, the album play).
		for (ActivityController<?> c : started) {
			// Drives each screen through the rest of its lifecycle in order (pause, then stop,
			// then destroy), so repeating work it started stops before the next test.
			c.pause().stop().destroy();
		}
	}

	/**
	 * setup() carries the activity through create, start and resume. The controller is recorded
	 * for close, and idle lets the first posted work and layout run before the activity is
	 * returned.
	 */
	private <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		started.add(c);
		idle();
		return c.get();
	}

	private <T extends Activity> T open(Class<T> type) throws Exception {
		// An intent aimed at the screen itself with no extras, for screens that need none or whose
		// empty case is being tested.
		return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	private AuctionDetailActivity detail(int id) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuctionDetailActivity.class);
		// The detail screen takes the lot's id as the int extra "auction_id". The other screens'
		// item taps are checked against the same key.
		intent.putExtra("auction_id", id);
		return open(AuctionDetailActivity.class, intent);
	}

	/** Lets posted work, layout passes and short timers run. */
	private static void idle() throws Exception {
		// The real sleep gives background network threads time to post their results to the main
		// looper. idleFor then advances the main looper's clock by 100 ms and runs every task that
		// has become due.
		Thread.sleep(30);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int drawableOf(ImageView view) {
		// Returns the resource id the drawable was created from, so an icon can be compared with
		// an R.drawable constant instead of with pixels.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/**
	 * The one-element array lets the callback lambda store the reply. await blocks the test thread
	 * until the callback has fired, and the reply is then returned.
	 */
	private static HttpResponsePacket send(com.lanvibex.http.HttpRequestPacket request) throws Exception {
		HttpResponsePacket[] reply = new HttpResponsePacket[1];
		HttpNetwork.getInstance().request(request, (cmd, response) -> reply[0] = response);
		StubServer.await(() -> reply[0] != null);
		return reply[0];
	}

	private static void pull(SwipeRefreshLayout layout) {
		// Calls the layout's private refresh listener directly. This runs the same handler a
		// pull-down gesture would, without any touch events.
		ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
	}

	/** Scrolls the list to its last row, as a user's fling to the end does: touch, fling, then idle. */
	private static void scrollToEnd(ListView list) throws Exception {
		// Moving the selection to the last row makes the list's visible range reach its end, and
		// idle lets that layout pass happen before the scroll states are delivered.
		list.setSelection(list.getCount() - 1);
		idle();
		// The screens start loading the next page from this listener. It is read from the list's
		// private field because the test cannot fling.
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
		for (int state : new int[] { AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL,
				AbsListView.OnScrollListener.SCROLL_STATE_FLING, AbsListView.OnScrollListener.SCROLL_STATE_IDLE }) {
			listener.onScrollStateChanged(list, state);
		}
	}

	/** A fling to the end while the server is away, so the next page fails to come; then the server is back. */
	private static void scrollToEndWhileAway(ListView list) throws Exception {
		// Taking the server down before the scroll makes the next-page request fail. The 300 ms
		// sleep plus idle let that failure arrive and be handled before the server comes back up.
		StubServer.down();
		scrollToEnd(list);
		Thread.sleep(300);
		idle();
		StubServer.up();
	}

	private static View rowNamed(ListView list, String name) throws Exception {
		// A ListView only has child views for its visible rows, so the loop selects each position
		// in turn and searches the rows laid out at that moment. If no row shows the name, the
		// method throws AssertionError.
		for (int i = 0; i < list.getCount(); i++) {
			list.setSelection(i);
			idle();
			for (int k = 0; k < list.getChildCount(); k++) {
				View row = list.getChildAt(k);
				if (name.equals(text(row, R.id.topic_auctions_item_name))) {
					return row;
				}
			}
		}
		throw new AssertionError("no row " + name);
	}

	@Test
	public void detailShowsTheLotRefreshesOnAPullAndAMissingLotShowsItsEmptyView() throws Exception {
		StubServer.login("13800010201", "123456");
		AuctionDetailActivity a = detail(501);
		// The lot loads asynchronously, so the title is awaited before any other field is read.
		StubServer.await(() -> "青花缠枝莲纹碗".equals(text(a, R.id.text_title)));
		assertEquals("正在进行", text(a, R.id.text_head_status));
		assertEquals("起拍价   ¥2000.0", text(a, R.id.text_start_price));
		assertEquals("保留价    有", text(a, R.id.text_keep_price));
		assertEquals("运费   ¥30.0", text(a, R.id.text_freight));
		View leader = ((ViewGroup) a.findViewById(R.id.auction_logs)).getChildAt(0);
		assertEquals("领先", text(leader, R.id.text_status));
		assertEquals(2, ((ViewGroup) a.findViewById(R.id.view_att_detail)).getChildCount());
		assertEquals(2, ((ViewGroup) a.findViewById(R.id.view_detail_page)).getChildCount());
		assertEquals(3, ((ViewPager) a.findViewById(R.id.index_viewpager)).getAdapter().getCount());
		ImageView cover = (ImageView) ((ViewGroup) a.findViewById(R.id.index_viewpager)).getChildAt(0);
		// Waits until the pager's first page holds a decoded image 320 px wide. The share check
		// below then expects the file handed to the share call to decode to that same width.
		StubServer.await(() -> cover.getDrawable().getIntrinsicWidth() == 320);
		AppStart.shot(a, "target/screens/lot-detail.png");
		// The share carries the lot's own picture.
		((ViewGroup) a.findViewById(R.id.title_right_rootView)).getChildAt(0).performClick();
		// The condition itself idles the main looper on each poll, because the share work posts
		// steps back to the main thread.
		StubServer.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return ShareSDK.getLastShare() != null && "青花缠枝莲纹碗".equals(ShareSDK.getLastShare().title);
		});
		assertEquals(320, BitmapFactory.decodeFile(ShareSDK.getLastShare().imagePath).getWidth());

		// Strips the suffix from the viewer-count label to get the number, e.g. "12人围观" gives 12.
		// After a pull the label must read one more, "13人围观".
		int seen = Integer.parseInt(text(a, R.id.text_join).replace("人围观", ""));
		pull((SwipeRefreshLayout) a.findViewById(R.id.topic_swipe_refresh));
		StubServer.await(() -> text(a, R.id.text_join).equals((seen + 1) + "人围观"));

		// Lot 699 is expected to be missing. The screen must then show its empty view and a toast,
		// and hide the content view.
		AuctionDetailActivity missing = detail(699);
		StubServer.await(() -> missing.findViewById(R.id.linearlayout_no_auction).getVisibility() == View.VISIBLE);
		assertEquals("拍品不存在", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, missing.findViewById(R.id.view_content).getVisibility());
	}

	@Test
	public void followingALotTurnsItsIconAndTellsTheOtherScreens() throws Exception {
		StubServer.login("13800010203", "123456");
		AuctionDetailActivity a = detail(502);
		StubServer.await(() -> "紫砂石瓢壶".equals(text(a, R.id.text_title)));
		ImageView focus = a.findViewById(R.id.btn_focus);
		// The lot starts unfollowed for this login; a tap changes the icon only once the server's
		// reply arrives.
		assertEquals(R.drawable.auction_unfocused, drawableOf(focus));
		focus.performClick();
		StubServer.await(() -> drawableOf(focus) == R.drawable.auction_focused);
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast sent by the application must carry the follow-change action, which
		// other screens listen for.
		assertEquals(Global.RECIVER_FOCUS_CHANGE, broadcasts.get(broadcasts.size() - 1).getAction());

		// The server keeps the follow: the lot opens followed, and a tap there unfollows it.
		AuctionDetailActivity again = detail(502);
		ImageView focus2 = again.findViewById(R.id.btn_focus);
		StubServer.await(() -> "紫砂石瓢壶".equals(text(again, R.id.text_title)) && drawableOf(focus2) == R.drawable.auction_focused);
		focus2.performClick();
		StubServer.await(() -> drawableOf(focus2) == R.drawable.auction_unfocused);
		// Exactly two broadcasts are expected in total, one for the follow and one for the
		// unfollow. This relies on the application's broadcast list starting empty for each test.
		assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
	}

	@Test
	public void bidStepsByTheIncrementIsRefusedWhenOutbidAndTheLogShowsTheLeaderFirst() throws Exception {
		StubServer.login("13800010201", "123456");
		AuctionDetailActivity a = detail(503);
		// The proposed bid is awaited because it is only filled in once the lot's data has loaded.
		StubServer.await(() -> "¥1700.0".equals(text(a, R.id.text_will_add_price)));
		assertEquals(View.VISIBLE, a.findViewById(R.id.auction_has_pay_view).getVisibility());
		// Each + adds the lot's increment and each − subtracts it, but never below the starting
		// proposal: 1700 → 1800 → 1700 → 1700, so the second − changes nothing.
		a.findViewById(R.id.btn_add).performClick();
		assertEquals("¥1800.0", text(a, R.id.text_will_add_price));
		a.findViewById(R.id.btn_del).performClick();
		a.findViewById(R.id.btn_del).performClick();
		assertEquals("¥1700.0", text(a, R.id.text_will_add_price));

		// Another bidder bids 1700 first, so this bid is refused.
		StubServer.login("13800010203", "123456");
		// Code 0 is the success code of a bid reply. This bid moves the current price to 1700
		// before this user bids.
		assertEquals(0, send(new HttpRequest.UserBid(503, 1700)).code);
		StubServer.login("13800010201", "123456");
		// A bid of 1700 against a current price of 1700 is refused, and the refusal arrives as a
		// toast.
		a.findViewById(R.id.btn_add_price).performClick();
		StubServer.await(() -> "出价低于当前价格，请重新出价".equals(ShadowToast.getTextOfLatestToast()));

		// The log refreshes by itself every 3 s while bidding runs.
		ViewGroup logs = a.findViewById(R.id.auction_logs);
		// No refresh is triggered here; the test waits for the log's own 3 s poll to put the other
		// bidder's 1700 at the top.
		StubServer.await(() -> "¥1700.0".equals(text(logs.getChildAt(0), R.id.text_price)));
		assertEquals("领先", text(logs.getChildAt(0), R.id.text_status));
		assertEquals("¥ 1700.0", text(a, R.id.text_now_price));

		// One increment lifts the proposal to 1800, above the current 1700. After that bid, the
		// new row leads, the earlier leader is marked as out, and the log header counts three
		// bids.
		a.findViewById(R.id.btn_add).performClick();
		a.findViewById(R.id.btn_add_price).performClick();
		StubServer.await(() -> "¥1800.0".equals(text(logs.getChildAt(0), R.id.text_price)));
		assertEquals("出价成功", ShadowToast.getTextOfLatestToast());
		assertEquals("出局", text(logs.getChildAt(1), R.id.text_status));
		assertEquals("收***陈", text(logs.getChildAt(0), R.id.text_name));
		assertEquals("出价记录(3)", text(a, R.id.text_auction_log));
		AppStart.shot(a, "target/screens/lot-bid.png");
	}

	@Test
	public void aSellerCannotBidAndABidNeedsTheBail() throws Exception {
		StubServer.login("13800010202", "123456");
		// getErrorString turns a reply's code into the message the screen would show. Here the
		// seller of lot 501 bids on it.
		assertEquals("卖家不能参与竞价", HttpRequest.UserBid.getErrorString(send(new HttpRequest.UserBid(501, 9000)).code));
		StubServer.login("13800010203", "123456");
		assertEquals("您尚未缴纳保证金，不能参与竞拍", HttpRequest.UserBid.getErrorString(send(new HttpRequest.UserBid(502, 9000)).code));
		// Lot 511 is outside its bidding window, so the refusal differs from the bail refusal
		// above even for the same user.
		assertEquals("拍卖尚未开始或已经结束", HttpRequest.UserBid.getErrorString(send(new HttpRequest.UserBid(511, 9000)).code));

		// On the lot's screen the pay button waits for the bail's result, and a paid bail shows the bid panel.
		AuctionDetailActivity a = detail(502);
		StubServer.await(() -> "紫砂石瓢壶".equals(text(a, R.id.text_title)));
		assertEquals(View.VISIBLE, a.findViewById(R.id.auction_no_pay_view).getVisibility());
		a.findViewById(R.id.btn_pay).performClick();
		// Tapping pay starts PayBail for a result, and the check runs after StubServer.await
		// because the start happens asynchronously.
		StubServer.await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult pay = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(PayBail.class.getName(), pay.intent.getComponent().getClassName());
		// Handing back ORDER_BAIL_PAY_RESULT is what switches the screen from the pay panel to the
		// bid panel.
		shadowOf(a).receiveResult(pay.intent, Global.ORDER_BAIL_PAY_RESULT, new Intent());
		assertEquals(View.VISIBLE, a.findViewById(R.id.auction_has_pay_view).getVisibility());
	}

	@Test
	public void picturesSwipeAndTurnAndNoPicturesSayTheyFailed() throws Exception {
		AuctionDetailActivity a = detail(501);
		ViewGroup album = a.findViewById(R.id.index_viewpager);
		StubServer.await(() -> album.getChildCount() > 0);
		// Tapping the cover starts the picture viewer with all three picture URLs in the "imgURLs"
		// string array.
		album.getChildAt(0).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(3, next.getStringArrayExtra("imgURLs").length);
		// Pages let go and made again leave the pager its two pages, the shown one and its neighbour.
		for (int page : new int[] { 2, 0, 2 }) {
			((ViewPager) album).setCurrentItem(page, false);
		}
		// The jumps 2, 0, 2 skip the smooth scroll. Afterwards the pager must hold exactly two
		// child pages, which shows that pages left behind were removed rather than kept.
		assertEquals(2, album.getChildCount());

		// The viewer is opened with the very intent the detail screen started, so it gets the same
		// URL array.
		PictureViewer viewer = open(PictureViewer.class, next);
		ViewPager pager = viewer.findViewById(R.id.picture_viewpager);
		pager.setCurrentItem(1);
		idle();
		ImageView photo = (ImageView) pager.getChildAt(1);
		StubServer.await(() -> photo.getDrawable() != null && photo.getDrawable().getIntrinsicWidth() == 320);
		// The matrix is copied because getImageMatrix hands back the view's live matrix. Turning
		// right and then left must restore exactly this copy.
		Matrix upright = new Matrix(photo.getImageMatrix());
		viewer.findViewById(R.id.picture_viewer_turn_right).performClick();
		assertNotEquals(upright, photo.getImageMatrix());
		viewer.findViewById(R.id.picture_viewer_turn_left).performClick();
		assertEquals(upright, photo.getImageMatrix());
		AppStart.shot(viewer, "target/screens/lot-pictures.png");

		// Opened with no URLs, the viewer shows a load-failure toast and finishes itself at once.
		PictureViewer none = open(PictureViewer.class);
		assertEquals("图片加载失败", ShadowToast.getTextOfLatestToast());
		assertTrue(none.isFinishing());
	}

	/**
	 * Opens the screen's date popup, sets its year wheel to the current year minus yearsBack, and
	 * confirms. With yearsBack 1 for the start and 2 for the end, the end falls before the start.
	 */
	private static void pickDate(Activity list, int id, int yearsBack) throws Exception {
		list.findViewById(id).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		NumberPicker year = popup.getContentView().findViewById(R.id.year);
		year.setValue(Calendar.getInstance().get(Calendar.YEAR) - yearsBack);
		popup.getContentView().findViewById(R.id.date_ensure).performClick();
	}

	/** The list of the pager's page at a position (the adapter adds pages in no fixed order). */
	private static ListView pageAt(ViewPager pager, int position) {
		// Pager children are not stored in page order, so each child's layout params are checked
		// for their private position field instead.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if ((int) ReflectionHelpers.getField(page.getLayoutParams(), "position") == position) {
				return page.findViewById(R.id.auction_list);
			}
		}
		throw new AssertionError("no page " + position);
	}

	/** Where the list holds the lot with the id, or -1. */
	private static int positionOf(ListView list, int id) {
		// Compares the ids of the adapter's items, not the visible rows, so lots scrolled out of
		// view still count.
		for (int i = 0; i < list.getCount(); i++) {
			if (((HttpStruct.Auction) list.getItemAtPosition(i)).id == id) {
				return i;
			}
		}
		return -1;
	}

	/** Scrolls the list to its end page by page until it holds the lot with the id (the other areas' lots come first). */
	private static void scrollUntil(ListView list, int id) throws Exception {
		// Each round remembers the current count and waits for it to grow after a scroll to the
		// end, so the loop stops only once the lot with the id has been loaded.
		StubServer.await(() -> list.getCount() > 0);
		while (positionOf(list, id) < 0) {
			int loaded = list.getCount();
			scrollToEnd(list);
			StubServer.await(() -> list.getCount() > loaded);
		}
	}

	/**
	 * Loads a page (6 lots). A scroll to the end that fails loads nothing; the next one appends the
	 * next page (secondPage asks the server for it) once, however often the scroll state changes.
	 */
	private static void assertPages(ListView list, com.lanvibex.http.HttpRequestPacket secondPage) throws Exception {
		// First page of 6. The failed scroll must leave the count at 6, and the next scroll must
		// bring it to 12.
		StubServer.await(() -> list.getCount() == 6);
		scrollToEndWhileAway(list);
		assertEquals(6, list.getCount());
		scrollToEnd(list);
		StubServer.await(() -> list.getCount() == 12);
		// After the sleep and idle the count must still be 12. This proves the touch, fling and
		// idle states together appended the page only once.
		Thread.sleep(300);
		idle();
		assertEquals(12, list.getCount());
		List<HttpStruct.Auction> lots = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			lots.add((HttpStruct.Auction) list.getItemAtPosition(i));
		}
		// Twelve distinct ids means the second page repeats no lot of the first.
		assertEquals(12, idsOf(lots).size());
		// The lots at positions 6 to 11 must be exactly the ones the server returns for
		// secondPage.
		assertEquals(idsOf(send(secondPage).getData(secondPage.getResponseType())), idsOf(lots.subList(6, 12)));
	}

	@Test
	public void listTabsPageAndTheFilterPanelOpensTheFilteredLots() throws Exception {
		AuctionList list = open(AuctionList.class);
		ViewPager pages = list.findViewById(R.id.viewpager_content);
		// Pages count from 0, so GetAuctionList(0, 1) asks for tab 0's second page.
		assertPages(pageAt(pages, 0), new HttpRequest.GetAuctionList(0, 1));
		list.findViewById(R.id.auction_list_tab_2).performClick();
		idle();
		// Tab 2 holds lots whose state is 2, the state the bidding icon goes with; scrolling until
		// 501, 502 and 503 appear loads enough pages to check.
		ListView bidding = pageAt(pages, 2);
		for (int id : new int[] { 501, 502, 503 }) {
			scrollUntil(bidding, id);
		}
		for (int i = 0; i < bidding.getCount(); i++) {
			assertEquals(2, ((HttpStruct.Auction) bidding.getItemAtPosition(i)).state);
		}
		assertEquals(R.drawable.auction_state_biding, drawableOf(rowNamed(bidding, "紫砂石瓢壶").findViewById(R.id.topic_auctions_item_state)));
		AppStart.shot(list, "target/screens/lot-list.png");

		((ViewGroup) list.findViewById(R.id.title_right_rootView)).getChildAt(0).performClick();
		idle();
		// The button at the title bar's right opens the filter panel in place.
		assertEquals(View.VISIBLE, list.findViewById(R.id.auction_list_menu_root).getVisibility());
		list.findViewById(R.id.auction_list_ok_btn).performClick();
		// With no conditions filled in, the search is refused.
		assertEquals("请填写筛选条件后再搜索", ShadowToast.getTextOfLatestToast());
		pickDate(list, R.id.auction_list_start_date, 1);
		pickDate(list, R.id.auction_list_end_date, 2);
		assertEquals("截至日期必须大于起始日期，请重新选择", ShadowToast.getTextOfLatestToast());
		// The refused end date is reset to its unset label, so only the start date remains as a
		// condition.
		assertEquals("不限", text(list, R.id.auction_list_end_date));
		AppStart.shot(list, "target/screens/lot-list-filter.png");
		list.findViewById(R.id.auction_list_ok_btn).performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(AuctionFilter.class.getName(), next.getComponent().getClassName());

		AuctionFilter found = open(AuctionFilter.class, next);
		ListView lots = found.findViewById(R.id.auction_list);
		// A copy: the screen pages through the extra's own filter.
		HttpRequest.AuctionFilter secondPage = new Gson().fromJson(new Gson().toJson(next.getSerializableExtra("filter")),
				HttpRequest.AuctionFilter.class);
		// Asks for the second page of the same search.
		secondPage.page = 1;
		assertPages(lots, secondPage);
		// The screen's filter carries the chosen start date as minDate, and every lot found must
		// start no earlier than it.
		int minDate = ((HttpRequest.AuctionFilter) next.getSerializableExtra("filter")).minDate;
		for (int i = 0; i < lots.getCount(); i++) {
			assertTrue(((HttpStruct.Auction) lots.getItemAtPosition(i)).starttime >= minDate);
		}
		// Tapping the first row must open the detail of that same lot.
		lots.performItemClick(lots.getChildAt(0), 0, 0);
		assertEquals(((HttpStruct.Auction) lots.getItemAtPosition(0)).id,
				shadowOf(found).getNextStartedActivity().getIntExtra("auction_id", 0));
	}

	/** Every page the filter finds. */
	private static List<HttpStruct.Auction> filtered(String key, String price) throws Exception {
		// Only key and spjg_key are set; page stays at whatever HttpRequest.AuctionFilter starts
		// it at.
		HttpRequest.AuctionFilter filter = new HttpRequest.AuctionFilter();
		filter.key = key;
		filter.spjg_key = price;
		List<HttpStruct.Auction> lots = new ArrayList<>();
		// Requests page after page until the first empty one, so the result holds every match
		// across all pages.
		for (List<HttpStruct.Auction> page; !(page = send(filter).getData(filter.getResponseType())).isEmpty(); filter.page++) {
			lots.addAll(page);
		}
		return lots;
	}

	private static Set<Integer> idsOf(List<HttpStruct.Auction> lots) {
		Set<Integer> ids = new HashSet<>();
		for (HttpStruct.Auction lot : lots) {
			ids.add(lot.id);
		}
		return ids;
	}

	@Test
	public void theFilterMatchesKeyAndPrice() throws Exception {
		// 老坑 is only in the description of this area's 端砚 (521).
		List<HttpStruct.Auction> lots = filtered("老坑", "");
		assertEquals(1, lots.size());
		assertEquals("端砚", lots.get(0).goodsname);
		Set<Integer> ids = idsOf(filtered("砚", ""));
		assertTrue(ids.contains(521));
		assertFalse(ids.contains(522));

		// 竹雕笔筒 (522) is at 400, 端砚 (521) at 700.
		lots = filtered("", "-500");
		for (HttpStruct.Auction lot : lots) {
			assertTrue(lot.nowprice <= 500);
		}
		assertTrue(idsOf(lots).contains(522));
		assertFalse(idsOf(lots).contains(521));
	}

	/**
	 * AuctionManager reads the topic from the "topic" extra, and only its id is set here.
	 */
	private static Intent myLots(int topicId) {
		HttpStruct.Topic topic = new HttpStruct.Topic();
		topic.id = topicId;
		return new Intent(RuntimeEnvironment.getApplication(), AuctionManager.class).putExtra("topic", topic);
	}

	@Test
	public void myLotsShowTheirReviewBadgesPageAndOpen() throws Exception {
		StubServer.login("13800010202", "123456");
		AuctionManager mine = open(AuctionManager.class, myLots(51));
		ListView list = mine.findViewById(R.id.auction_manager_list);
		// The seller's lots in topic 51 come 6 per page.
		StubServer.await(() -> list.getCount() == 6);
		AppStart.shot(mine, "target/screens/lot-mine.png");
		// The page that failed to come is asked for again (the server, back, needs the login again).
		scrollToEndWhileAway(list);
		// The scroll that follows is expected to take the count from 6 to 9, so the failed page is
		// requested again with the renewed login.
		StubServer.login("13800010202", "123456");
		scrollToEnd(list);
		StubServer.await(() -> list.getCount() == 9);
		// Each review state has its own icon: under review, passed, ended and refused.
		assertEquals(R.drawable.auction_state_sh_ing, drawableOf(rowNamed(list, "行书扇面").findViewById(R.id.topic_auctions_item_state)));
		assertEquals(R.drawable.auction_state_sh_pass, drawableOf(rowNamed(list, "山水小品").findViewById(R.id.topic_auctions_item_state)));
		assertEquals(R.drawable.auction_state_end, drawableOf(rowNamed(list, "端砚").findViewById(R.id.topic_auctions_item_state)));
		View refused = rowNamed(list, "仿古青铜爵");
		assertEquals(R.drawable.auction_state_sh_fail, drawableOf(refused.findViewById(R.id.topic_auctions_item_state)));
		// Even a refused lot opens its detail screen, with its id, 532, as the "auction_id" extra.
		list.performItemClick(refused, list.getPositionForView(refused), 0);
		assertEquals(532, shadowOf(mine).getNextStartedActivity().getIntExtra("auction_id", 0));
	}

	/**
	 * Taps submit and checks that the latest toast names the first missing field.
	 */
	private static void expectRefusal(AuctionSongpai form, String message) {
		form.findViewById(R.id.auction_songpai_ok).performClick();
		assertEquals(message, ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The slot tap makes the screen register its SelectPicture.g_listener. Calling that listener
	 * with a 400×300 bitmap of one colour stands in for the picker returning a photo.
	 */
	private static void pick(AuctionSongpai form, int slot, int color) {
		form.findViewById(slot).performClick();
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		photo.eraseColor(color);
		SelectPicture.g_listener.onSelectFinish(photo);
	}

	@Test
	public void sendingALotChecksTheFormUploadsThePhotosAndListsItUnderReview() throws Exception {
		StubServer.login("13800010201", "123456");
		AuctionManager mine = open(AuctionManager.class, myLots(51));
		// This user has no lots in topic 51 yet, so the empty view shows.
		StubServer.await(() -> mine.findViewById(R.id.linearlayout_no_auction).getVisibility() == View.VISIBLE);
		((ViewGroup) mine.findViewById(R.id.title_right_rootView)).getChildAt(0).performClick();
		Intent send = shadowOf(mine).getNextStartedActivity();
		// The topic's id is passed on to the form as "tid".
		assertEquals(51, send.getIntExtra("tid", 0));

		AuctionSongpai form = open(AuctionSongpai.class, send);
		expectRefusal(form, "请填写宝贝名称");
		((EditText) form.findViewById(R.id.auction_songpai_name)).setText("寿山石印章");
		expectRefusal(form, "请简单描述下宝贝");
		((EditText) form.findViewById(R.id.auction_songpai_desc)).setText("芙蓉石方章一枚");
		expectRefusal(form, "请设置宝贝的保留价");
		((EditText) form.findViewById(R.id.auction_songpai_keepprice)).setText("0");
		expectRefusal(form, "请设置宝贝的起拍价");
		((EditText) form.findViewById(R.id.auction_songpai_startprice)).setText("1000.5");
		expectRefusal(form, "请设置宝贝的市场价");
		((EditText) form.findViewById(R.id.auction_songpai_marketprice)).setText("3000");
		expectRefusal(form, "请设置宝贝的加价幅度");
		((EditText) form.findViewById(R.id.auction_songpai_startprice)).setText("1000");
		assertEquals("100", text(form, R.id.auction_songpai_addprice));
		expectRefusal(form, "请至少上传一张宝贝图片");

		pick(form, R.id.auction_songpai_pic_0, Color.RED);
		pick(form, R.id.auction_songpai_pic_1, Color.GREEN);
		pick(form, R.id.auction_songpai_pic_2, Color.BLUE);
		// Filling a slot reveals the next one, so after three photos the third root is visible.
		assertEquals(View.VISIBLE, form.findViewById(R.id.auction_songpai_pic_root_2).getVisibility());
		// A long press on a photo marks it as the default; a plain tap on another filled slot
		// moves the mark there.
		form.findViewById(R.id.auction_songpai_pic_0).performLongClick();
		assertEquals(View.VISIBLE, form.findViewById(R.id.auction_songpai_pic_def_0).getVisibility());
		form.findViewById(R.id.auction_songpai_pic_1).performClick();
		assertEquals(View.VISIBLE, form.findViewById(R.id.auction_songpai_pic_def_1).getVisibility());
		assertEquals(View.GONE, form.findViewById(R.id.auction_songpai_pic_def_0).getVisibility());

		form.findViewById(R.id.auction_songpai_ok).performClick();
		// On success the form finishes itself and shows the sent-for-review toast.
		StubServer.await(form::isFinishing);
		assertEquals("送拍成功，请等待审核", ShadowToast.getTextOfLatestToast());

		// The lots list does not reload by itself, so a pull refresh fetches the new lot.
		pull((SwipeRefreshLayout) mine.findViewById(R.id.swipe_refresh));
		ListView list = mine.findViewById(R.id.auction_manager_list);
		StubServer.await(() -> list.getCount() == 1);
		idle();
		View row = list.getChildAt(0);
		assertEquals("寿山石印章", text(row, R.id.topic_auctions_item_name));
		assertEquals(R.drawable.auction_state_sh_ing, drawableOf(row.findViewById(R.id.topic_auctions_item_state)));
		HttpStruct.Auction lot = (HttpStruct.Auction) list.getItemAtPosition(0);
		assertEquals(2, lot.albums.size());
		assertEquals(lot.albums.get(1).origin, lot.goods_pic);
		// The stored increment is the 100 the form derived from the starting price.
		assertEquals(100.0, lot.addprice, 0);
	}

	@Test
	public void theIntroductionShowsTheContentItIsGiven() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuctionIntroduce.class)
				.putExtra("content", "竞拍前请先缴纳保证金，按加价幅度出价。");
		// The screen shows whatever text arrives in the "content" extra under a fixed title.
		AuctionIntroduce intro = open(AuctionIntroduce.class, intent);
		assertEquals("拍卖介绍", text(intro, R.id.title_title));
		assertEquals("竞拍前请先缴纳保证金，按加价幅度出价。", text(intro, R.id.auction_introduce_text));
	}
}
