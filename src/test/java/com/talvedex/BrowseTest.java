/*
 * Drives the app's browsing screens under Robolectric against the stub server, checking which
 * activity each tap starts, the extras it carries, and what lists show once their data arrives.
 * Each test logs in through StubServer and builds the activity it needs. It then alternates
 * between simulated clicks or touches and StubServer.await on a condition, since replies are
 * handled after work on other threads. Shared helpers find the page a ViewPager is showing, scroll
 * list rows into view and read their texts, dispatch synthetic drag gestures, and advance the main
 * looper while drawing frames so that scroll animations progress. The static stub server is
 * started before the class and stopped after it.
 */
package com.talvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

import com.google.gson.Gson;
import com.lanvibex.util.DateUtil;
import com.talvedex.activity.AuctionDetailActivity;
import com.talvedex.activity.AuctionRoom;
import com.talvedex.activity.AuctionRoom2;
import com.talvedex.activity.Login;
import com.talvedex.activity.MainFrame;
import com.talvedex.activity.PayBail;
import com.talvedex.activity.SearchMyActivity;
import com.talvedex.activity.SearchSellHistory;
import com.talvedex.activity.TopicAuctions;
import com.talvedex.activity.TopicHistoryList;
import com.talvedex.activity.WebActivity;
import com.talvedex.packet.HttpStruct;
import com.talvedex.wxapi.WXEntryActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Browsing from the app's start against the stub server: the home, hall and topic tabs, the topic
 * calendar, a topic's lots, search with its history, and sharing (issue 6).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp")
public class BrowseTest {

	@BeforeClass
	public static void server() throws Exception {
		StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	@Test
	public void homeAdsOpenWhatTheirUrlsNameAndTheButtonsLeadOn() throws Exception {
		MainFrame main = main("13800000001", "123456");
		ViewPager ads = main.findViewById(R.id.index_viewpager);
		// The ad pager fills after the server replies; four ads are expected, and the indicator
		// row must hold one child per ad.
		StubServer.await(() -> ads.getAdapter().getCount() == 4);
		assertEquals(4, ((ViewGroup) main.findViewById(R.id.index_indicate_root)).getChildCount());
		AppStart.shot(main, "target/screens/browse-home.png");

		// Each ad is tapped in turn. The four lead to a room, a topic's lots, a lot's detail and a
		// web page, each checked by the extra that screen reads.
		Intent room = tapAd(main, ads, 0);
		assertEquals(AuctionRoom.class.getName(), room.getComponent().getClassName());
		assertEquals(20, topicOf(room).id);
		Intent topic = tapAd(main, ads, 1);
		assertEquals(TopicAuctions.class.getName(), topic.getComponent().getClassName());
		assertEquals(2, topic.getIntExtra(TopicAuctions.TOPIC_ID, 0));
		Intent lot = tapAd(main, ads, 2);
		assertEquals(AuctionDetailActivity.class.getName(), lot.getComponent().getClassName());
		assertEquals(208, lot.getIntExtra("auction_id", 0));
		Intent web = tapAd(main, ads, 3);
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://www.shareapp.example/", web.getStringExtra("url"));

		main.findViewById(R.id.index_auction_list).performClick();
		// The auction-list button starts TopicHistoryList. The calendar button starts nothing
		// checked here; it is judged by the auction tab being checked and its grid showing.
		assertEquals(TopicHistoryList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.index_topic_calendar).performClick();
		idle();
		assertTrue(((RadioButton) main.findViewById(R.id.main_icon_auction)).isChecked());
		assertTrue(main.findViewById(R.id.auction_gridview).isShown());
	}

	@Test
	public void hallShowsTheRoomsOpensOneAndRefreshesTheUser() throws Exception {
		// Set to 0 first so that the later assertion of 1 shows the value was refreshed from the
		// server.
		Global.isVip = 0;
		MainFrame main = main("13800000002", "654321");
		main.findViewById(R.id.main_icon_auction).performClick();
		AdapterView<?> grid = main.findViewById(R.id.auction_gridview);
		// A tap on the big picture (the grid's header) before the rooms came opens nothing.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.picture).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
		// Two header cells, then the rooms of the first page after the first one.
		StubServer.await(() -> grid.getAdapter().getCount() > 2);
		assertEquals(1, Global.isVip);
		List<String> cells = shown(grid, R.id.auction_grid_item_title);
		// At most four room titles are visible in one view of the grid.
		assertTrue(cells.size() + 1 <= 5);
		AppStart.shot(main, "target/screens/browse-hall.png");

		// Grid positions are offset by the two header cells, so the title at index cell sits at
		// position 2 + cell; for example, the third title is at position 4. This relies on the
		// grid showing from its top.
		int cell = cells.indexOf("当代书画拍卖会");
		grid.performItemClick(grid.getChildAt(2 + cell), 2 + cell, 0);
		HttpStruct.Topic room = topicOf(started(main, AuctionRoom2.class));
		assertEquals(20, room.id);
		// Running rooms come first, ending soonest first: room 20 runs, so the first room runs and ends no later.
		main.findViewById(R.id.picture).performClick();
		HttpStruct.Topic first = topicOf(started(main, AuctionRoom2.class));
		// Seconds, to compare with the topic's starttime and endtime.
		long now = System.currentTimeMillis() / 1000;
		assertEquals(2, first.type);
		assertTrue(first.starttime <= now && now < first.endtime && first.endtime <= room.endtime);

		ShadowToast.reset();
		SwipeRefreshLayout swipe = main.findViewById(R.id.auction_swipe_refresh);
		// A downward drag from y 10 to 800 pulls the refresh spinner.
		drag(swipe, 10, 800);
		assertTrue(swipe.isRefreshing());
		// The spinner's settling animation, which hands the pull to the listener, does not end
		// under Robolectric's drawing: the listener is called as it would.
		ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
		StubServer.await(() -> "刷新完成".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(swipe.isRefreshing());
	}

	@Test
	public void topicTabPagesAndOpensTopicsRoomsAndLots() throws Exception {
		MainFrame main = main("13800000001", "123456");
		main.findViewById(R.id.main_icon_topic).performClick();
		// Tapping the topic tab switches the main frame's pager. page reads the fragment that is
		// actually on screen after the scroll has settled.
		ViewPager pager = main.findViewById(R.id.viewpager_content);
		ListView all = page(pager).findViewById(R.id.topic_list);
		// 5 + 1 means five topics of the first page plus one extra row, such as the load-more
		// footer.
		StubServer.await(() -> all.getCount() == 5 + 1);
		AppStart.shot(main, "target/screens/browse-topics.png");
		// Loads every page before reading, so the ordering check below covers all the topics.
		loadAll(all);
		// Timed topics and rooms together: running (ending soonest first), coming (starting soonest first), ended (latest first).
		assertEquals(Arrays.asList("秋季书法专场", "当代书画拍卖会", "名家国画专场", "紫砂杂件拍卖会", "篆刻印章专场", "杂件雅玩专场",
				"文房宣纸专场", "书法小品专场"), only(scrolledThrough(all, R.id.topic_list_item_title), TOPICS));

		// row scrolls the list until the matching title is on screen, so the clicks below reach
		// views that are laid out.
		View running = row(all, R.id.topic_list_item_title, "秋季书法专场");
		running.findViewById(R.id.item1).performClick();
		HttpStruct.Topic calligraphy = topicOf(started(main, TopicAuctions.class));
		assertEquals(2, calligraphy.id);
		// For a running topic, the row's time field shows its endtime in the DateUtil.BID_TIME
		// format.
		assertEquals(DateUtil.formatDate(calligraphy.endtime, DateUtil.BID_TIME),
				((TextView) running.findViewById(R.id.topic_list_item_time)).getText().toString());
		row(all, R.id.topic_list_item_title, "当代书画拍卖会").findViewById(R.id.item1).performClick();
		assertEquals(20, topicOf(started(main, AuctionRoom2.class)).id);

		main.findViewById(R.id.topic_fragment_tab_1).performClick();
		ListView past = page(pager).findViewById(R.id.topic_list);
		StubServer.await(() -> past.getCount() > 1);
		assertEquals(Arrays.asList("文房宣纸专场", "书法小品专场"), only(scrolledThrough(past, R.id.topic_list_item_title), TOPICS));

		main.findViewById(R.id.topic_fragment_tab_2).performClick();
		ListView good = page(pager).findViewById(R.id.topic_list);
		// 4 + 1 means four lots plus one extra row.
		StubServer.await(() -> good.getCount() == 4 + 1);
		assertEquals(Arrays.asList("行书条幅", "工笔花鸟", "行草手卷", "紫砂提梁壶"), shown(good, R.id.topic_auctions_item_name1));
		AppStart.shot(main, "target/screens/browse-good-lots.png");
		// The list's own item click has no topic here: the row's tap below opens the lot.
		good.performItemClick(good.getChildAt(0), 0, 0);
		assertNull(shadowOf(main).getNextStartedActivity());
		good.getChildAt(0).findViewById(R.id.item).performClick();
		assertEquals(201, started(main, AuctionDetailActivity.class).getIntExtra("auction_id", 0));
		good.getChildAt(2).findViewById(R.id.btn_canpai).performClick();
		// Awaited rather than read at once, because this button's start may come after a server
		// reply.
		assertEquals(20, topicOf(awaitStarted(main, AuctionRoom2.class)).id);
	}

	@Test
	public void topicCalendarListsEachStateAndPagesOnScroll() throws Exception {
		StubServer.login("13800000001", "123456");
		TopicHistoryList calendar = Robolectric.buildActivity(TopicHistoryList.class,
				new Intent(RuntimeEnvironment.getApplication(), TopicHistoryList.class)).setup().get();
		ViewPager pager = calendar.findViewById(R.id.viewpager_content);
		View page = page(pager);
		ListView all = page.findViewById(R.id.topic_list);
		SwipeRefreshLayout spinner = page.findViewById(R.id.topic_list_swiperefresh);
		// Exactly 5 here: this list has no extra row, because it loads more pages on scroll.
		StubServer.await(() -> all.getCount() == 5);
		AppStart.shot(calendar, "target/screens/browse-calendar.png");
		// A page that failed to come (the server away) is the one the next scroll asks for.
		StubServer.down();
		drag(all, 600, 10);
		StubServer.await(() -> !spinner.isRefreshing());
		StubServer.up();
		// Scrolled to its end, the list loads the next page, until a page comes back empty.
		int before;
		// Keeps dragging while the last drag added rows or the last row is not yet visible. The
		// loop therefore stops only after a drag at the very end adds nothing.
		do {
			before = all.getCount();
			drag(all, 600, 10);
			StubServer.await(() -> !spinner.isRefreshing());
		} while (all.getCount() > before || all.getLastVisiblePosition() < all.getCount() - 1);
		assertTrue(all.getCount() > 5);
		assertEquals(Arrays.asList("秋季书法专场", "名家国画专场", "篆刻印章专场", "杂件雅玩专场", "文房宣纸专场", "书法小品专场"),
				only(scrolledThrough(all, R.id.topic_list_item_title), TOPICS));

		// The expected titles for each tab, filtered through TOPICS. Index 0 is empty because tab
		// 0 is the list already checked above, and the loop starts at 1.
		String[][] tabs = { {}, { "篆刻印章专场", "杂件雅玩专场" }, { "文房宣纸专场", "书法小品专场" }, { "秋季书法专场", "名家国画专场" } };
		int[] ids = { R.id.topic_history_tab_0, R.id.topic_history_tab_1, R.id.topic_history_tab_2, R.id.topic_history_tab_3 };
		for (int tab = 1; tab < 4; tab++) {
			calendar.findViewById(ids[tab]).performClick();
			ListView list = page(pager).findViewById(R.id.topic_list);
			StubServer.await(() -> list.getCount() > 0);
			assertEquals(Arrays.asList(tabs[tab]), only(scrolledThrough(list, R.id.topic_list_item_title), TOPICS));
		}
	}

	@Test
	public void topicLotsFollowAndBail() throws Exception {
		StubServer.login("13800000001", "123456");
		// As the home's "topic:2" ad opens it: only the id is given.
		TopicAuctions topic = Robolectric.buildActivity(TopicAuctions.class, new Intent(RuntimeEnvironment.getApplication(), TopicAuctions.class)
				.putExtra(TopicAuctions.TOPIC_ID, 2).putExtra(TopicAuctions.TOPIC_TYPE, 1)).setup().get();
		ListView lots = topic.findViewById(R.id.topic_auctions_list);
		TextView title = topic.findViewById(R.id.topic_auctions_title);
		// 1 + 3 means a header row and three lots. The title being filled shows the topic was
		// fetched from its id alone.
		StubServer.await(() -> lots.getCount() == 1 + 3 && "秋季书法专场".equals(title.getText().toString()));
		assertEquals("送拍机构：古韵斋", ((TextView) topic.findViewById(R.id.topic_auctions_seller_name)).getText().toString());
		assertEquals(Arrays.asList("行书条幅", "楷书中堂", "隶书横批"), shown(lots, R.id.topic_auctions_item_name));
		Button bail = topic.findViewById(R.id.btn_pay_bail);
		assertEquals("已缴纳保证金", bail.getText().toString());
		assertFalse(bail.isEnabled());
		AppStart.shot(topic, "target/screens/browse-topic-lots.png");

		// Position 1 skips the header. belong_room defaults to true in the read below, so false
		// proves the screen set it to false.
		lots.performItemClick(lots.getChildAt(1), 1, 0);
		Intent lot = shadowOf(topic).getNextStartedActivity();
		assertEquals(201, lot.getIntExtra("auction_id", 0));
		assertFalse(lot.getBooleanExtra("belong_room", true));

		View follow = topic.findViewById(R.id.btn_focus);
		// The same button toggles the follow state; the two toasts confirm following and then
		// unfollowing.
		follow.performClick();
		StubServer.await(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
		follow.performClick();
		StubServer.await(() -> "已取消关注".equals(ShadowToast.getTextOfLatestToast()));

		// Topic 5 is one whose bail is not yet paid, so its button stays enabled and leads to
		// PayBail with that topic.
		TopicAuctions unpaid = Robolectric.buildActivity(TopicAuctions.class, new Intent(RuntimeEnvironment.getApplication(), TopicAuctions.class)
				.putExtra(TopicAuctions.TOPIC_ID, 5).putExtra(TopicAuctions.TOPIC_TYPE, 1)).setup().get();
		Button pay = unpaid.findViewById(R.id.btn_pay_bail);
		StubServer.await(() -> ((ListView) unpaid.findViewById(R.id.topic_auctions_list)).getCount() == 1 + 3
				&& "名家国画专场".equals(((TextView) unpaid.findViewById(R.id.topic_auctions_title)).getText().toString()));
		assertEquals("报名交保证金", pay.getText().toString());
		pay.performClick();
		assertEquals(5, topicOf(started(unpaid, PayBail.class)).id);
	}

	@Test
	public void searchSuggestsPagesShowsNothingFoundAndKeepsHistory() throws Exception {
		MainFrame main = main("13800000001", "123456");
		main.findViewById(R.id.main_icon_topic).performClick();
		idle();
		main.findViewById(R.id.tv_search).performClick();
		// The search screen is built from the very intent that MainFrame's search tap started.
		SearchMyActivity search = Robolectric.buildActivity(SearchMyActivity.class, started(main, SearchMyActivity.class)).setup().get();
		ListView results = search.findViewById(R.id.auction_list);
		// 书法 at first, page by page: lots being bid on, then waiting ones, then ended ones.
		StubServer.await(() -> results.getCount() == 5 + 1);
		loadAll(results);
		assertEquals(Arrays.asList("行书条幅", "楷书中堂", "隶书横批", "行草手卷", "书法扇面", "草书斗方", "篆书对联"),
				only(scrolledThrough(results, R.id.topic_auctions_item_name1), CALLIGRAPHY));

		EditText key = search.findViewById(R.id.tv_type);
		key.setText("书");
		ListView suggestions = search.findViewById(R.id.lv_key);
		StubServer.await(() -> suggestions.isShown() && suggestions.getCount() > 0);
		AppStart.shot(search, "target/screens/browse-search-suggest.png");
		List<String> names = shown(suggestions, R.id.tv_key);
		assertTrue(names.stream().allMatch(name -> name.contains("书")));
		int pick = names.indexOf("篆书对联");
		suggestions.performItemClick(suggestions.getChildAt(pick), pick, pick);
		// Picking a suggestion hides the suggestion list and runs the search: one lot plus the
		// extra row.
		StubServer.await(() -> results.getCount() == 1 + 1 && !suggestions.isShown());
		assertEquals(Arrays.asList("篆书对联"), shown(results, R.id.topic_auctions_item_name1));

		search.findViewById(R.id.line_type).performClick();
		idle();
		// The category picker is shown in a PopupWindow, reached through the application's shadow;
		// the third entry is tapped.
		ListView categories = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_popup);
		categories.getChildAt(2).findViewById(R.id.tv_title).performClick();
		StubServer.await(() -> results.getCount() == 2 + 1);
		assertEquals("篆刻", ((TextView) search.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("请输入篆刻名称", key.getHint().toString());
		assertEquals(Arrays.asList("青田石印章", "寿山石闲章"), shown(results, R.id.topic_auctions_item_name1));

		// Searched before its suggestions came: they stay hidden when they do.
		key.setText("石");
		search.findViewById(R.id.btn_search).performClick();
		StubServer.await(() -> results.getCount() == 2 + 1);
		// The real sleep and the idle give the late suggestion reply time to arrive and be
		// handled, so the hidden check covers it.
		Thread.sleep(300);
		idle();
		assertFalse(suggestions.isShown());

		key.setText("无此拍品");
		search.findViewById(R.id.btn_search).performClick();
		StubServer.await(() -> search.findViewById(R.id.linearlayout_no_order).isShown());
		AppStart.shot(search, "target/screens/browse-search-empty.png");

		search.findViewById(R.id.tv_history).performClick();
		Intent open = started(search, SearchSellHistory.class);
		SearchSellHistory history = Robolectric.buildActivity(SearchSellHistory.class, open).setup().get();
		ListView past = history.findViewById(R.id.lv_history);
		assertEquals(Arrays.asList("篆书对联"), shown(past, R.id.tv_name));
		past.performItemClick(past.getChildAt(0), 0, 0);
		// The history screen's result code and intent are fed back to the search screen by hand,
		// using the intent that started it.
		assertEquals(2, shadowOf(history).getResultCode());
		shadowOf(search).receiveResult(open, 2, shadowOf(history).getResultIntent());
		StubServer.await(() -> results.getCount() == 1 + 1);
		assertEquals("篆书对联", key.getText().toString());
		// Restoring a past search also restores the category it was made under, not the one
		// selected before.
		assertEquals("书法", ((TextView) search.findViewById(R.id.tv_title)).getText().toString());

		// A second history screen, built from the same intent, is cleared with its delete button
		// and then shows its empty state.
		SearchSellHistory again = Robolectric.buildActivity(SearchSellHistory.class, open).setup().get();
		again.findViewById(R.id.line_delete).performClick();
		idle();
		assertTrue(again.findViewById(R.id.tv_no_resource).isShown());
		assertFalse(again.findViewById(R.id.line_display).isShown());
	}

	@Test
	public void sharesCarryTheirContentAndWeChatOpensWhatWasShared() throws Exception {
		MainFrame main = main("13800000001", "123456");
		main.findViewById(R.id.index_share_btn).performClick();
		Platform.ShareParams app = ShareSDK.getLastShare();
		assertEquals("艺易拍", app.title);
		assertEquals("艺术品交易平台", app.text);
		assertTrue(new File(app.imagePath).length() > 0);
		// The plain app share carries an empty JSON object as extInfo, unlike topic shares.
		assertEquals("{}", app.extInfo);

		String topicShare = shareTopic(2);
		// A topic share's extInfo is a ShareInfo in JSON, which WXEntryActivity reads back to pick
		// the screen to open.
		assertEquals(2, new Gson().fromJson(topicShare, HttpStruct.ShareInfo.class).topic.id);
		assertEquals("秋季书法专场", ShareSDK.getLastShare().title);
		assertEquals(TopicAuctions.class.getName(), fromWeChat(topicShare).getComponent().getClassName());
		assertEquals(2, topicOf(fromWeChat(topicShare)).id);
		// Topic 20 is a room, so it opens AuctionRoom rather than TopicAuctions.
		assertEquals(AuctionRoom.class.getName(), fromWeChat(shareTopic(20)).getComponent().getClassName());

		// A lot share is built by hand, carrying only the auction id.
		HttpStruct.ShareInfo lot = new HttpStruct.ShareInfo();
		lot.auction = new HttpStruct.Auction();
		lot.auction.id = 208;
		Intent detail = fromWeChat(new Gson().toJson(lot));
		assertEquals(AuctionDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(208, detail.getIntExtra("auction_id", 0));

		// With an empty uid, opening a share leads to Login. After signing in, the shared topic is
		// opened.
		Global.uid = "";
		Intent login = fromWeChat(topicShare);
		assertEquals(Login.class.getName(), login.getComponent().getClassName());
		Login signIn = Robolectric.buildActivity(Login.class, login).setup().get();
		((EditText) signIn.findViewById(R.id.login_account)).setText("13800000001");
		((EditText) signIn.findViewById(R.id.login_password)).setText("123456");
		signIn.findViewById(R.id.login_login_btn).performClick();
		assertEquals(2, topicOf(awaitStarted(signIn, TopicAuctions.class)).id);
	}

	/** The titles of the topics this area seeds, and the names of its 书法 lots. */
	private static final List<String> TOPICS = Arrays.asList("秋季书法专场", "篆刻印章专场", "文房宣纸专场", "名家国画专场",
			"杂件雅玩专场", "书法小品专场", "当代书画拍卖会", "紫砂杂件拍卖会");
	private static final List<String> CALLIGRAPHY = Arrays.asList("行书条幅", "楷书中堂", "隶书横批", "草书斗方", "篆书对联",
			"行草手卷", "书法扇面");

	/** Taps a list's "load more" footer until the end is reported; only a full page of five is followed by more. */
	private static void loadAll(ListView list) throws Exception {
		// The footer's tv_load view is found through the list, so the footer must already be a
		// laid-out row.
		TextView more = list.findViewById(R.id.tv_load);
		// Cleared so that an end toast left over from an earlier step cannot stop the loop before
		// it starts.
		ShadowToast.reset();
		while (!"数据加载完成".equals(ShadowToast.getTextOfLatestToast())) {
			int before = list.getCount();
			more.performClick();
			StubServer.await(() -> list.getCount() > before || "数据加载完成".equals(ShadowToast.getTextOfLatestToast()));
			if (list.getCount() > before) {
				// Rows come five to a page after the extra row, so the count before each load is
				// 5n + 1; for example, 6 then 11.
				assertEquals(0, (before - 1) % 5);
				assertTrue(list.getCount() - before <= 5);
			}
		}
	}

	/** The texts of one view of a list's rows, scrolled through from top to bottom. */
	private static List<String> scrolledThrough(ListView list, int textId) {
		List<String> texts = new ArrayList<>();
		// Each row is scrolled into view before it is read, so rows below the screen are included.
		// Rows without the text view, such as headers or footers, are skipped.
		for (int i = 0; i < list.getCount(); i++) {
			TextView text = at(list, i).findViewById(textId);
			if (text != null) {
				texts.add(text.getText().toString());
			}
		}
		// Scrolls back to the top so that callers see the list from its start afterwards.
		at(list, 0);
		return texts;
	}

	/** The row of a list showing text, scrolled to. */
	private static View row(ListView list, int textId, String text) {
		for (int i = 0; i < list.getCount(); i++) {
			TextView shown = at(list, i).findViewById(textId);
			if (shown != null && text.equals(shown.getText().toString())) {
				// at is called again to return the row's view at the current scroll.
				return at(list, i);
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	/** A list's row at position, scrolled to the top. */
	private static View at(ListView list, int position) {
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// setSelection brings the position to the top, so its child index is the position minus
		// the first visible position; for example, position 7 with first visible 7 is child 0.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The texts in keep, in the order they come. */
	private static List<String> only(List<String> texts, List<String> keep) {
		List<String> kept = new ArrayList<>(texts);
		// retainAll keeps the order of texts, along with any repeats, and drops every title not in
		// keep.
		kept.retainAll(keep);
		return kept;
	}

	/** Shares topic id from its lots' screen, as the title bar's share icon does; answers the share's extInfo. */
	private static String shareTopic(int id) throws Exception {
		TopicAuctions topic = Robolectric.buildActivity(TopicAuctions.class, new Intent(RuntimeEnvironment.getApplication(), TopicAuctions.class)
				.putExtra(TopicAuctions.TOPIC_ID, id).putExtra(TopicAuctions.TOPIC_TYPE, 1)).setup().get();
		TextView title = topic.findViewById(R.id.topic_auctions_title);
		StubServer.await(() -> title.getText().length() > 0);
		// Kept by reference, so the wait below ends on a new share object rather than on changed
		// contents.
		Platform.ShareParams before = ShareSDK.getLastShare();
		((ViewGroup) topic.findViewById(R.id.title_right_rootView)).getChildAt(0).performClick();
		// The share fires only once the topic's image is loaded, which needs the looper clock to
		// run.
		awaitOnClock(() -> ShareSDK.getLastShare() != before);
		return ShareSDK.getLastShare().extInfo;
	}

	/** WeChat hands the shared message back: the screen WXEntryActivity opens. */
	private static Intent fromWeChat(String extInfo) {
		// Builds the entry activity as it would be opened to show a shared message, with extInfo
		// as its payload.
		WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class, new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
				.putExtra(WechatHandlerActivity.EXTRA_MESSAGE, WechatHandlerActivity.MESSAGE_SHOW)
				.putExtra(WechatHandlerActivity.EXTRA_EXT_INFO, extInfo)).setup().get();
		return shadowOf(wx).getNextStartedActivity();
	}

	/** Logs in as Splash does and opens MainFrame. */
	private static MainFrame main(String account, String password) throws Exception {
		StubServer.login(account, password);
		MainFrame main = Robolectric.buildActivity(MainFrame.class).setup().get();
		idle();
		return main;
	}

	/** Swipes the ad carousel to an ad and taps it; answers the screen it opens. */
	private static Intent tapAd(Activity main, ViewPager ads, int index) throws Exception {
		// Jumps without smooth scrolling, so page finds the chosen ad once it has settled.
		ads.setCurrentItem(index, false);
		page(ads).performClick();
		// A null type skips the class check, because the ads lead to different screens.
		return awaitStarted(main, null);
	}

	private static Intent awaitStarted(Activity from, Class<?> type) throws Exception {
		// A one-element array lets the lambda store the intent it popped.
		Intent[] next = new Intent[1];
		StubServer.await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		if (type != null) {
			assertEquals(type.getName(), next[0].getComponent().getClassName());
		}
		return next[0];
	}

	private static Intent started(Activity from, Class<?> type) {
		// Unlike awaitStarted, this expects the start to have happened already; with nothing
		// started, next is null and getComponent throws.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return next;
	}

	private static HttpStruct.Topic topicOf(Intent intent) {
		return (HttpStruct.Topic) intent.getSerializableExtra("topic");
	}

	/** The page a pager shows now, once its scroll has settled. */
	private static View page(ViewPager pager) {
		settle(pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Pages are laid side by side, so the page on screen is the child whose left edge
			// equals the pager's horizontal scroll.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page shown");
	}

	/** The texts a list or grid shows in one view of its rows, top to bottom. */
	private static List<String> shown(ViewGroup list, int textId) {
		idle();
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = list.getChildAt(i).findViewById(textId);
			// Rows that are hidden, such as a footer set to gone, are left out.
			if (text != null && list.getChildAt(i).isShown()) {
				texts.add(text.getText().toString());
			}
		}
		return texts;
	}

	/** A finger drawn down (or up) over a view, from y to y. */
	private static void drag(View view, int fromY, int toY) {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
		// Twenty moves 50 ms apart, then the up event at 1100 ms. From 10 to 800, each move
		// advances (800 − 10) / 20 = 39.5 px.
		for (int step = 1; step <= 20; step++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 50, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * step / 20f, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, toY, 0));
		settle(view);
	}

	/** Lets two seconds pass on screen: scrolls run as frames are drawn. */
	private static void settle(View view) {
		View root = view.getRootView();
		// Clamped to at least 1, as in AppStart.shot, so that a view with no size can still be
		// drawn.
		Bitmap frame = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		// Twenty steps of 100 ms make two seconds; drawing after each step lets animations that
		// advance on drawing move on.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			root.draw(new Canvas(frame));
		}
	}

	/** Waits for the condition while the clock runs, for work that Volley's image loader posts with a delay. */
	private static void awaitOnClock(Callable<Boolean> condition) throws Exception {
		StubServer.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.call();
		});
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
