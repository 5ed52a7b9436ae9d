/*
 * Drives the Me tab's screens (orders, bail orders and bills, bids, follows, addresses) against
 * StubServer's seed data. Screens are started with start, which keeps no controller; only tests
 * that need a later pause and resume hold one. tab reaches a tabbed screen's private listviews.
 * row builds each row anew through the adapter, so find, click and texts also work on rows that
 * are not on screen. texts flattens a row into "text|" pieces that assertions match by fragment,
 * and confirm answers the app's alert dialog. Before each test, freshAddressDb drops
 * AddressModel's static database.
 */
package com.talvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvibex.http.HttpNetwork;
import com.lanvibex.uiextention.EditDelete;
import com.talvedex.activity.AuctionDetailActivity;
import com.talvedex.activity.MeAddAddress;
import com.talvedex.activity.MeAddressManager;
import com.talvedex.activity.MeCashDetailList;
import com.talvedex.activity.MeCashManager;
import com.talvedex.activity.MeChooseAddress;
import com.talvedex.activity.MeEditAddress;
import com.talvedex.activity.MeFocusList;
import com.talvedex.activity.MeOrderPage;
import com.talvedex.activity.MePaiMaiPage;
import com.talvedex.activity.OrderDetailActivity;
import com.talvedex.activity.PayBail;
import com.talvedex.activity.TopicAuctions;
import com.talvedex.activity.UserVerification;
import com.talvedex.packet.HttpRequest;
import com.talvedex.packet.HttpStruct;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

/** The Me tab's jobs of orders, bails, bids, follows and addresses, against the stub server's seed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeOrdersTest {

	/**
	 * Runs once for the whole class; every test logs in itself before opening a screen.
	 */
	@BeforeClass
	public static void server() throws Exception {
		StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	@Before
	public void freshAddressDb() throws Exception {
		// AddressModel keeps its database open in a static; each test has a new application (and files).
		Field db = Class.forName("com.talvedex.model.AddressModel").getDeclaredField("db");
		// The field is private and static, so it is opened by reflection and read with a null
		// instance.
		db.setAccessible(true);
		if (db.get(null) != null) {
			((android.database.sqlite.SQLiteDatabase) db.get(null)).close();
		}
		// With the field cleared, AddressModel opens a database again within the new test's
		// application.
		db.set(null, null);
	}

	@Test
	public void ordersConfirmReceiptAndOrderDetail() throws Exception {
		StubServer.login("13800000001", "123456");
		// 我的 → 全部, then 待收货
		MeOrderPage page = start(MeOrderPage.class, new Intent().putExtra(MeOrderPage.CURRENT_INDEX_KEY, 0));
		// Tab 0 is the all-orders list, and its row for the order shows it as shipped.
		ListView all = tab(page, 0);
		StubServer.await(() -> find(all, "青玉谷纹璧") >= 0);
		assertTrue(texts(row(all, find(all, "青玉谷纹璧"))).contains("已发货|"));
		((ViewGroup) page.findViewById(R.id.linearlayout_title)).getChildAt(3).performClick();
		// The fourth title child switches to tab 3, the orders waiting for receipt.
		ListView toReceive = tab(page, 3);
		StubServer.await(() -> find(toReceive, "青玉谷纹璧") >= 0);
		View row = row(toReceive, find(toReceive, "青玉谷纹璧"));
		assertTrue(texts(row).contains("已发货|"));
		assertEquals("确认收货|", texts(row.findViewById(R.id.btn_info_status)));
		row.findViewById(R.id.btn_info_status).performClick();
		confirm("确定收到拍品了吗？");
		// After the receipt is confirmed, the order leaves the to-receive list. The page's empty
		// view, found two parents up from the list, must then show.
		StubServer.await(() -> toReceive.getAdapter().getCount() == 0);
		assertEquals(View.VISIBLE, ((View) toReceive.getParent().getParent()).findViewById(R.id.linearlayout_no_order).getVisibility());

		((ViewGroup) page.findViewById(R.id.linearlayout_title)).getChildAt(0).performClick();
		// Back on the all tab, the same order must show as completed, with total ¥3330.0 and the
		// received state at the row's end.
		StubServer.await(() -> texts(row(all, find(all, "青玉谷纹璧"))).contains("|交易成功|"));
		assertTrue(texts(row(all, find(all, "青玉谷纹璧"))).endsWith("¥3330.0|已收货|"));
		shot(page, "me1-orders");

		// The lot won online has an unpaid order, sent to the default address until another is chosen.
		click(all, "青花缠枝纹盘");
		Intent open = shadowOf(page).getNextStartedActivity();
		// Order type 1 marks this lot's order; the bail orders below carry type 2.
		assertEquals(1, open.getIntExtra("order_type", 0));
		// The controller is kept so the screen can later be paused and resumed.
		ActivityController<OrderDetailActivity> detailer = Robolectric.buildActivity(OrderDetailActivity.class, open).setup();
		OrderDetailActivity detail = detailer.get();
		StubServer.await(() -> text(detail, R.id.text_order_status).equals("待付款"));
		assertEquals("青花缠枝纹盘|成交价 ¥1100.0|", texts(detail.findViewById(R.id.text_title).getParent()));
		// The total of ¥1130.0 is 30 above the ¥1100.0 hammer price.
		assertEquals("¥1130.0", text(detail, R.id.text_total_price));
		assertEquals("北京市 北京市 东城区 东四北大街1号", text(detail, R.id.text_address));
		detail.findViewById(R.id.view_address).performClick();
		ShadowActivity.IntentForResult choose = shadowOf(detail).getNextStartedActivityForResult();
		MeAddressManager chooser = start(MeAddressManager.class, choose.intent);
		ListView addresses = chooser.findViewById(R.id.list_address);
		StubServer.await(() -> find(addresses, "文三路90号") >= 0);
		click(addresses, "文三路90号");
		// The chooser's own result code and intent are handed back, as the system would do when it
		// finishes.
		shadowOf(detail).receiveResult(choose.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		StubServer.await(() -> text(detail, R.id.text_address).equals("浙江省 杭州市 西湖区 文三路90号"));

		detail.findViewById(R.id.btn_pay).performClick();
		// Paying is expected to fail here, with a toast, and the order stays unpaid.
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		// Pausing and resuming reloads the order, and the chosen address must survive the reload.
		detailer.pause().resume();
		StubServer.await(() -> text(detail, R.id.text_address).contains("文三路90号"));
		assertEquals("待付款", text(detail, R.id.text_order_status));
		shot(detail, "me1-order-detail");
	}

	@Test
	public void payBailMakesAnUnpaidOrderAndSendsTheUnverifiedToVerification() throws Exception {
		StubServer.login("13800000001", "123456");
		HttpStruct.Auction lot = new HttpStruct.Auction();
		lot.id = 806;
		lot.bailprice = 50;
		PayBail pay = start(PayBail.class, new Intent().putExtra("auction", lot));
		// The amount 50 appears as ¥50.00 followed by the amount in Chinese numerals.
		assertEquals("本单品需要缴纳¥50.00 （ 伍拾元整）保证金", text(pay, R.id.pay_bail_title));
		View agreement = pay.findViewById(R.id.pay_bail_protocol_content);
		// The agreement text starts hidden, and its button shows it.
		assertEquals(View.GONE, agreement.getVisibility());
		pay.findViewById(R.id.pay_bail_protocol_btn).performClick();
		assertEquals(View.VISIBLE, agreement.getVisibility());
		shot(pay, "me1-pay-bail");
		pay.findViewById(R.id.pay_bail_ok_btn).performClick();
		StubServer.await(pay::isFinishing);
		Intent order = shadowOf(pay).getNextStartedActivity();
		// The bail creates an order of type 2, which PayBail opens itself as it finishes.
		assertEquals(2, order.getIntExtra("order_type", 0));
		// The order's result goes back to the screen that opened this one (a lot waits for it).
		assertTrue((order.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		OrderDetailActivity detail = start(OrderDetailActivity.class, order);
		// The new bail order is unpaid and totals the bail, ¥50.0.
		StubServer.await(() -> text(detail, R.id.text_order_status).equals("未付款"));
		assertEquals("寿山石印章", text(detail, R.id.text_title));
		assertEquals("¥50.0", text(detail, R.id.text_total_price));

		// This second user is not verified, so paying the topic's bail sends them to
		// UserVerification with a toast instead.
		StubServer.login("13800000002", "654321");
		HttpStruct.Topic topic = new HttpStruct.Topic();
		topic.id = 80;
		topic.bailprice = 500;
		PayBail payTopic = start(PayBail.class, new Intent().putExtra("topic", topic));
		assertEquals("本专场需要缴纳¥500.00 （ 伍佰元整）保证金", text(payTopic, R.id.pay_bail_title));
		payTopic.findViewById(R.id.pay_bail_ok_btn).performClick();
		StubServer.await(payTopic::isFinishing);
		assertEquals(UserVerification.class.getName(), shadowOf(payTopic).getNextStartedActivity().getComponent().getClassName());
		assertEquals("缴纳保证金前请先完成用户认证", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bailOrdersByStateAndTheBillOfPayments() throws Exception {
		StubServer.login("13800000001", "123456");
		MeCashManager cash = start(MeCashManager.class, new Intent());
		ListView all = tab(cash, 0);
		StubServer.await(() -> find(all, "紫砂石瓢壶") >= 0);
		// The all tab lists each bail order with its amount and its state at the row's end:
		// thawed, frozen or unpaid.
		assertTrue(texts(row(all, find(all, "紫砂石瓢壶"))).endsWith("¥100.0|已解冻|"));
		assertTrue(texts(row(all, find(all, "端石抄手砚"))).endsWith("已冻结|"));
		assertTrue(texts(row(all, find(all, "文房雅玩专场"))).endsWith("¥500.0|未付款|"));
		shot(cash, "me1-bail-orders");
		click(all, "文房雅玩专场");
		// Tapping a bail order opens its detail as an order of type 2.
		Intent open = shadowOf(cash).getNextStartedActivity();
		assertEquals(OrderDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(2, open.getIntExtra("order_type", 0));

		MeCashDetailList bills = start(MeCashDetailList.class, new Intent());
		ListView list = bills.findViewById(R.id.listview_cash_detail);
		StubServer.await(() -> find(list, "紫砂石瓢壶") >= 0 && find(list, "端石抄手砚") >= 0);
		assertTrue(texts(row(list, find(list, "端石抄手砚"))).endsWith("¥100.0|已冻结|"));
		// The bill lists paid bails only, so the unpaid topic bail has no row.
		assertEquals(-1, find(list, "文房雅玩专场"));
		shot(bills, "me1-bills");
	}

	@Test
	public void myBidsByStateAndOpeningALot() throws Exception {
		StubServer.login("13800000001", "123456");
		MePaiMaiPage bids = start(MePaiMaiPage.class, new Intent());
		ListView all = tab(bids, 0);
		StubServer.await(() -> find(all, "紫砂石瓢壶") >= 0);
		// The row for an ongoing lot reads, in order, its time label, state, name, price and bail.
		assertTrue(texts(row(all, find(all, "端石抄手砚"))).contains("结束|竞拍中|端石抄手砚|¥500.0|保证金: ¥100.0|"));
		assertTrue(texts(row(all, find(all, "青花缠枝纹盘"))).endsWith("已拍得|"));
		assertTrue(texts(row(all, find(all, "紫砂石瓢壶"))).endsWith("未拍得|"));
		shot(bids, "me1-bids");

		((ViewGroup) bids.findViewById(R.id.linearlayout_title)).getChildAt(3).performClick();
		// Tab 3 holds only lots lost: the lost lot is there, the won one is not.
		ListView lost = tab(bids, 3);
		StubServer.await(() -> find(lost, "紫砂石瓢壶") >= 0);
		assertEquals(-1, find(lost, "青花缠枝纹盘"));
		click(lost, "紫砂石瓢壶");
		Intent open = shadowOf(bids).getNextStartedActivity();
		assertEquals(AuctionDetailActivity.class.getName(), open.getComponent().getClassName());
		// Tapping the row opens the lot's detail with its id as "auction_id".
		assertEquals(801, open.getIntExtra("auction_id", 0));
	}

	@Test
	public void followsOpenAndUnfollowUnlessRefused() throws Exception {
		StubServer.login("13800000001", "123456");
		MeFocusList focus = start(MeFocusList.class, new Intent());
		ListView list = focus.findViewById(R.id.list_focus);
		StubServer.await(() -> find(list, "文房雅玩专场") >= 0);
		View coming = row(list, find(list, "寿山石印章"));
		// A lot not yet started shows when it starts and the waiting icon, while an ended one
		// shows its end time.
		assertTrue(text(coming, R.id.text_time).endsWith("开始"));
		assertEquals(R.drawable.auction_state_waiting, shadowOf(((ImageView) coming.findViewById(R.id.auction_state)).getDrawable()).getCreatedFromResId());
		assertTrue(text(row(list, find(list, "青花缠枝纹盘")), R.id.text_time).startsWith("结束时间"));
		shot(focus, "me1-follows");

		click(list, "寿山石印章");
		assertEquals(806, shadowOf(focus).getNextStartedActivity().getIntExtra("auction_id", 0));
		click(list, "文房雅玩专场");
		Intent topic = shadowOf(focus).getNextStartedActivity();
		assertEquals(TopicAuctions.class.getName(), topic.getComponent().getClassName());
		// A followed topic opens the topic's lot list, with the topic in the "topic" extra.
		assertEquals(80, ((HttpStruct.Topic) topic.getSerializableExtra("topic")).id);

		row(list, find(list, "青花缠枝纹盘")).findViewById(R.id.btn_focus).performClick();
		confirm("确定要取消关注吗？");
		// After the confirmed unfollow, the row leaves the list.
		StubServer.await(() -> find(list, "青花缠枝纹盘") < 0);

		// Unfollowed meanwhile elsewhere: the server refuses, and the row stays.
		HttpRequest.FocusOption elsewhere = new HttpRequest.FocusOption();
		elsewhere.deleteFocus(802, 1);
		boolean[] done = new boolean[1];
		// The unfollow is sent around the screen, so the screen still shows the row that the next
		// tap acts on.
		HttpNetwork.getInstance().request(elsewhere, (request, response) -> done[0] = true);
		StubServer.await(() -> done[0]);
		row(list, find(list, "端石抄手砚")).findViewById(R.id.btn_focus).performClick();
		confirm("确定要取消关注吗？");
		// The server refuses the second unfollow; the screen shows the refusal toast and keeps the
		// row.
		StubServer.await(() -> "还没有关注".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(find(list, "端石抄手砚") >= 0);
	}

	@Test
	public void addressesAddEditDefaultAndDelete() throws Exception {
		StubServer.login("13800000002", "654321");
		ActivityController<MeAddressManager> manager = Robolectric.buildActivity(MeAddressManager.class,
				new Intent(RuntimeEnvironment.getApplication(), MeAddressManager.class)
						.putExtra(MeAddressManager.ADDRESS_OPTION, MeAddressManager.ADDRESS_OPTION_SHOW)).setup();
		ListView list = manager.get().findViewById(R.id.list_address);
		StubServer.await(() -> find(list, "天河路200号") >= 0);
		// The seeded address is the first row and shows both the default mark and the delete
		// action.
		assertEquals("李华 13800000002|广东省 广州市 天河区|天河路200号||默认地址|删除|", texts(row(list, 0)));

		((ViewGroup) manager.get().findViewById(R.id.title_right_rootView)).getChildAt(0).performClick();
		MeAddAddress add = start(MeAddAddress.class, shadowOf(manager.get()).getNextStartedActivity());
		// Saving an empty form is refused on the first field, the name.
		add.findViewById(R.id.btn_save).performClick();
		assertEquals("请输入收货人姓名", ShadowToast.getTextOfLatestToast());
		edit(add, R.id.btn_name, "赵六");
		edit(add, R.id.btn_phone, "13900000003");
		edit(add, R.id.btn_code, "518000");
		add.findViewById(R.id.btn_save).performClick();
		// With name, phone and postcode filled, the region is the next field refused.
		assertEquals("请选择所在地区", ShadowToast.getTextOfLatestToast());
		// The region: province, city, district from the regions the app ships.
		add.findViewById(R.id.btn_area).performClick();
		ShadowActivity.IntentForResult area = shadowOf(add).getNextStartedActivityForResult();
		MeChooseAddress chooser = start(MeChooseAddress.class, area.intent);
		ListView regions = chooser.findViewById(R.id.listview);
		// The chooser starts with four top-level regions.
		assertEquals(4, regions.getAdapter().getCount());
		click(regions, "广东省");
		click(regions, "深圳市");
		shot(chooser, "me1-choose-region");
		click(regions, "南山区");
		// Picking a district, the third level, closes the chooser with its result.
		assertTrue(chooser.isFinishing());
		shadowOf(add).receiveResult(area.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertEquals("广东省 深圳市 南山区", text(add.findViewById(R.id.btn_area), R.id.righttxt));
		edit(add, R.id.btn_address, "科技园路1号");
		shot(add, "me1-add-address");
		add.findViewById(R.id.btn_save).performClick();
		StubServer.await(add::isFinishing);
		// Pausing and resuming makes the manager reload, and only then does the new address
		// appear.
		manager.pause().resume();
		StubServer.await(() -> find(list, "科技园路1号") >= 0);

		row(list, find(list, "科技园路1号")).findViewById(R.id.btn_set_default).performClick();
		confirm("确定要设置该地址为默认地址吗？");
		// Setting a new default moves the mark: the new row shows it, and the old one offers to be
		// set as default again.
		StubServer.await(() -> texts(row(list, find(list, "科技园路1号"))).contains("|默认地址|"));
		assertTrue(texts(row(list, find(list, "天河路200号"))).contains("|设为默认|"));

		click(list, "科技园路1号");
		// Tapping an address opens the same MeAddAddress screen, filled for editing.
		MeAddAddress change = start(MeAddAddress.class, shadowOf(manager.get()).getNextStartedActivity());
		edit(change, R.id.btn_memo, "前台代收");
		change.findViewById(R.id.btn_save).performClick();
		StubServer.await(change::isFinishing);
		manager.pause().resume();
		StubServer.await(() -> texts(row(list, find(list, "科技园路1号"))).contains("|前台代收|"));

		row(list, find(list, "天河路200号")).findViewById(R.id.btn_delete_address).performClick();
		confirm("确定要删除该地址吗？");
		// After the confirmed delete, the old address's row is gone.
		StubServer.await(() -> find(list, "天河路200号") < 0);
		shot(manager.get(), "me1-addresses");
	}

	/** A screenshot once the screen has laid out what it shows. */
	private static void shot(Activity screen, String name) throws Exception {
		// Runs everything posted to the main looper without advancing its clock, so layout
		// finishes before the capture.
		shadowOf(Looper.getMainLooper()).idle();
		AppStart.shot(screen, "target/screens/" + name + ".png");
	}

	/** Fills one field of an address through MeEditAddress, as a tap on its row does. */
	private static void edit(MeAddAddress add, int rowId, String value) throws Exception {
		// The row opens MeEditAddress for a result. An empty value is refused first, with a toast
		// built from the intent's "address_title"; then the value is entered and confirmed.
		add.findViewById(rowId).performClick();
		ShadowActivity.IntentForResult field = shadowOf(add).getNextStartedActivityForResult();
		MeEditAddress editor = start(MeEditAddress.class, field.intent);
		View ok = ((ViewGroup) editor.findViewById(R.id.title_right_rootView)).getChildAt(0);
		((EditDelete) editor.findViewById(R.id.edit_input)).setText("");
		ok.performClick();
		assertEquals("请输入" + field.intent.getStringExtra("address_title"), ShadowToast.getTextOfLatestToast());
		((EditDelete) editor.findViewById(R.id.edit_input)).setText(value);
		ok.performClick();
		// The editor's result is handed back by hand, after which the row's right-hand text must
		// show the value.
		shadowOf(add).receiveResult(field.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertEquals(value, text(add.findViewById(rowId), R.id.righttxt));
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setClass aims the intent at the screen, so intents built with no component (such as new
		// Intent()) still work. No controller is kept, so these screens are never paused or
		// destroyed.
		return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
	}

	/** The list of a tabbed screen's page. */
	@SuppressWarnings("unchecked")
	private static ListView tab(Activity screen, int index) throws Exception {
		// Reads the screen's private listviews field, so the screen class must declare that field
		// itself.
		Field lists = screen.getClass().getDeclaredField("listviews");
		lists.setAccessible(true);
		return ((List<ListView>) lists.get(screen)).get(index);
	}

	/** A list's row as its adapter makes it. */
	private static View row(ListView list, int position) {
		// Each call builds a new view for the adapter's current data with no view to reuse, so a
		// row is fetched again inside every await instead of being kept.
		return list.getAdapter().getView(position, null, list);
	}

	/** The position of the first row showing the text, or -1. */
	private static int find(ListView list, String text) {
		// Works on the adapter's items rather than on child views, so rows scrolled out of view
		// are found as well.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (texts(row(list, i)).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	private static void click(ListView list, String text) {
		int i = find(list, text);
		// The position is passed as both position and id, and the item listener gets a freshly
		// built row as its view.
		list.performItemClick(row(list, i), i, i);
	}

	/** The texts a view shows, each followed by "|", skipping views that are gone. */
	private static String texts(Object view) {
		StringBuilder out = new StringBuilder();
		// A GONE view and all its children add nothing; a view that is only INVISIBLE still adds
		// its text.
		if (view instanceof View && ((View) view).getVisibility() == View.GONE) {
			return "";
		}
		// A TextView adds its text and a "|", and a ViewGroup adds its children's pieces in order.
		// For example, a row with texts A, B and C and a GONE child gives "A|B|C|".
		if (view instanceof TextView) {
			out.append(((TextView) view).getText()).append('|');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out.toString();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Answers the confirmation dialog with OK. */
	private static void confirm(String message) {
		// Takes the most recently shown dialog and checks its message before tapping OK.
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(message, ((TextView) dialog.findViewById(R.id.alert_dialog_content)).getText().toString());
		dialog.findViewById(R.id.alert_dialog_ok).performClick();
	}
}
