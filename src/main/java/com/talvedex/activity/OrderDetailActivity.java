/*
 * Shows and changes one order, keeping the order and its delivery address in fields that each
 * server reply overwrites. updateView starts loadOrder at the first page. loadOrder walks the list
 * pages until an entry with orderId turns up and hands it to showOrder, which fills the views and
 * picks what is visible from orderType and the order's state. The user's changes (choosing an
 * address, confirming receipt) go through option, which on success reloads the order the same way,
 * so the screen shows the server's copy rather than a local edit.
 */
package com.talvedex.activity;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.lanvibex.activity.BaseActivity;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpNetwork.NetErrorCallback;
import com.lanvibex.http.HttpNetwork.NetResponseCallback;
import com.lanvibex.http.HttpRequestPacket;
import com.lanvibex.http.HttpResponsePacket;
import com.lanvibex.util.DateUtil;
import com.lanvibex.util.StringUtil;
import com.lanvibex.util.ToastUtil;
import com.talvedex.Global;
import com.talvedex.R;
import com.talvedex.model.AddressModel;
import com.talvedex.packet.HttpRequest.GetOrderList;
import com.talvedex.packet.HttpRequest.OrderOption;
import com.talvedex.packet.HttpStruct;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;

/**
 * One order, by the "order_id" extra; "order_type" 1 is an auction order, 2 a bail order. The
 * order is looked up in the user's order list of that kind, page by page, since no request reads
 * a single order. An unpaid order is paid with WeChat; an auction order needs a delivery address
 * first. A shipped auction order can be marked received. Changes are broadcast with
 * Global.RECIVER_ORDER_CHANGE.
 */
public class OrderDetailActivity extends BaseActivity {

	/**
	 * Values of the order_type extra. loadOrder, isPaid and the status text treat any value other
	 * than the bail one as an auction order, while the address panel and the shipped view need
	 * exactly the auction value.
	 */
	static final int ORDER_TYPE_AUCTION = 1;
	static final int ORDER_TYPE_BAIL = 2;

	/**
	 * Matched against OrderInfo.id on each loaded page, and it names the order in each OrderOption
	 * sent.
	 */
	int orderId;
	int orderType;
	/**
	 * Null until the first successful load; showOrder compares its state with the reloaded one to
	 * decide whether to broadcast.
	 */
	HttpStruct.OrderInfo order;
	/**
	 * Shown for auction orders and required by pay for them. It is set only from the server's
	 * order, so it keeps its last value when a reload comes back without an address.
	 */
	HttpStruct.AddressInfo address;

	TextView textOrderId, textOrderStatus, textTime;
	NetworkImageView imageHead;
	TextView textTitle, textPrice, textTotalPrice, textPay;
	TextView textReceiver, textPhone, textAddress;
	View viewAddress, hasAddress, noAddress;
	View hasPay, noPay, sendView;
	CheckBox payCheckWeixin;

	@Override
	protected void initView() {
		setContentView(R.layout.order_detail);
		setupTitle("订单详情");

		orderId = getIntent().getIntExtra("order_id", 0);
		orderType = getIntent().getIntExtra("order_type", ORDER_TYPE_AUCTION);

		textOrderId = (TextView) findViewById(R.id.text_order_id);
		textOrderStatus = (TextView) findViewById(R.id.text_order_status);
		textTime = (TextView) findViewById(R.id.text_time);
		imageHead = (NetworkImageView) findViewById(R.id.image_head);
		imageHead.setDefaultImageResId(R.drawable.default_image);
		textTitle = (TextView) findViewById(R.id.text_title);
		textPrice = (TextView) findViewById(R.id.text_price);
		textTotalPrice = (TextView) findViewById(R.id.text_total_price);
		textPay = (TextView) findViewById(R.id.text_pay);
		textReceiver = (TextView) findViewById(R.id.text_receiver);
		textPhone = (TextView) findViewById(R.id.text_phone);
		textAddress = (TextView) findViewById(R.id.text_address);
		viewAddress = findViewById(R.id.view_address);
		hasAddress = findViewById(R.id.linearlayout_has_address);
		noAddress = findViewById(R.id.btn_no_address);
		hasPay = findViewById(R.id.linearlayout_has_pay);
		noPay = findViewById(R.id.linearlayout_no_pay);
		sendView = findViewById(R.id.order_send_view);
		payCheckWeixin = (CheckBox) findViewById(R.id.pay_check_weixin);

		// Shared by the address panel and the empty-address button; the chosen address arrives in
		// onActivityResult under ADDRESS_CHOOSE_REQUEST.
		View.OnClickListener chooseAddress = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OrderDetailActivity.this, MeAddressManager.class);
				intent.putExtra(MeAddressManager.ADDRESS_OPTION, MeAddressManager.ADDRESS_OPTION_CHOOSE);
				startActivityForResult(intent, Global.ADDRESS_CHOOSE_REQUEST);
			}
		};
		viewAddress.setOnClickListener(chooseAddress);
		noAddress.setOnClickListener(chooseAddress);

		findViewById(R.id.btn_pay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pay();
			}
		});

		findViewById(R.id.text_receive).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ToastUtil.showAlertDialog(OrderDetailActivity.this, "系统提醒", "确定收到拍品了吗？", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reached only after the dialog is confirmed; it sends state 4
						// (JP_STATE_DONE) for this order.
						OrderOption orderOption = new OrderOption(orderId);
						orderOption.editStatus(GetOrderList.JP_STATE_DONE);
						option(orderOption);
					}
				});
			}
		});
	}

	/**
	 * Runs on every return to the screen, so the state shown after paying in WeChat is the
	 * server's.
	 */
	@Override
	protected void updateView() {
		// Starts from the first page each time; the entry found replaces order in showOrder.
		loadOrder(Global.LOAD_PAGE_BEGIN);
	}

	/**
	 * Pages through the order list by recursion. Each reply either shows the matching entry, stops
	 * with a toast on an empty page or an error, or asks for page + 1. For example, an order on
	 * the third page takes three requests, the first two ending in loadOrder(page + 1). The only
	 * stop besides a match is an empty page.
	 */
	void loadOrder(final int page) {
		// Auction orders are list kind 1, bail orders kind 3.
		GetOrderList orderList = orderType == ORDER_TYPE_BAIL ? new GetOrderList(3, GetOrderList.CA_STATE_ALL, page)
				: new GetOrderList(1, GetOrderList.JP_STATE_ALL, page);
		HttpNetwork.getInstance().request(orderList, new NetResponseCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void onResponse(HttpRequestPacket request, HttpResponsePacket response) {
				if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE) {
					// GetOrderList.getResponseType gives an ArrayList of OrderInfo, hence the
					// unchecked cast.
					ArrayList<HttpStruct.OrderInfo> orders = (ArrayList<HttpStruct.OrderInfo>) response.getData(request.getResponseType());
					// An empty page means the list ran out without a match, so the order is
					// reported missing.
					if (orders == null || orders.size() == 0) {
						ToastUtil.showToast("订单不存在");
						return;
					}
					for (HttpStruct.OrderInfo info : orders) {
						if (info.id == orderId) {
							showOrder(info);
							return;
						}
					}
					loadOrder(page + 1);
				} else {
					ToastUtil.showToast(response.message);
				}
			}
		}, new NetErrorCallback() {
			@Override
			public void onError(HttpRequestPacket request, String errorMsg) {
				ToastUtil.showToast(errorMsg);
			}
		});
	}

	boolean isPaid(HttpStruct.OrderInfo info) {
		// An order counts as paid in any state but its kind's unpaid one, which is 1 for both
		// kinds; an auction order in state 3 (shipped), for example, is paid.
		return orderType == ORDER_TYPE_BAIL ? info.state != GetOrderList.CA_STATE_NO_PAY : info.state != GetOrderList.JP_STATE_NO_PAY;
	}

	void showOrder(HttpStruct.OrderInfo info) {
		// A state the server changed since the last load (e.g. paid in WeChat) is passed on to
		// the order lists.
		if (order != null && order.state != info.state) {
			sendBroadcast(new Intent(Global.RECIVER_ORDER_CHANGE));
		}
		order = info;
		// Hidden by the layout until the order is found.
		findViewById(R.id.order_info).setVisibility(View.VISIBLE);

		textOrderId.setText("订单编号：" + info.ordersn);
		// addtime is in seconds. Multiplying by the long 1000L keeps the product from overflowing
		// int, which 1,500,000,000 × 1000 would.
		textTime.setText("成交时间  " + DateUtil.getTimestampString(info.addtime * 1000L));
		imageHead.setImageUrl(StringUtil.imgUrl(info.object_image), HttpNetwork.imageLoader());
		textTitle.setText(info.object_name);
		textPrice.setText("成交价 ¥" + info.price);
		textTotalPrice.setText("¥" + info.amount);

		// A state not tested falls into the last branch of its kind, so it reads 已解冻 for a bail
		// order and 交易成功 for an auction order.
		if (orderType == ORDER_TYPE_BAIL) {
			if (info.state == GetOrderList.CA_STATE_NO_PAY) {
				textOrderStatus.setText("未付款");
			} else if (info.state == GetOrderList.CA_STATE_NO_DONE) {
				textOrderStatus.setText("已冻结");
			} else {
				textOrderStatus.setText("已解冻");
			}
		} else {
			if (info.state == GetOrderList.JP_STATE_NO_PAY) {
				textOrderStatus.setText("待付款");
			} else if (info.state == GetOrderList.JP_STATE_NO_SEND) {
				textOrderStatus.setText("待发货");
			} else if (info.state == GetOrderList.JP_STATE_NO_RECEIVE) {
				textOrderStatus.setText("已发货");
			} else {
				textOrderStatus.setText("交易成功");
			}
		}

		if (isPaid(info)) {
			noPay.setVisibility(View.GONE);
			hasPay.setVisibility(View.VISIBLE);
			textPay.setText("已付款 ¥" + info.amount);
			if (orderType == ORDER_TYPE_BAIL) {
				// Tells a caller waiting on a bail payment that it went through.
				setResult(Global.ORDER_BAIL_PAY_RESULT, getIntent());
			}
		} else {
			noPay.setVisibility(View.VISIBLE);
			hasPay.setVisibility(View.GONE);
		}
		// A reply without an address leaves the previous address and its view as they were.
		if (info.address != null) {
			address = info.address;
			showAddress();
		}
		// Only auction orders are delivered; their address is chosen before paying.
		viewAddress.setVisibility(orderType == ORDER_TYPE_AUCTION ? View.VISIBLE : View.GONE);
		// Once the order is paid, the address can no longer be changed from here.
		viewAddress.setClickable(!isPaid(info));
		// The shipped view appears only for an auction order in state 3 (JP_STATE_NO_RECEIVE).
		sendView.setVisibility(orderType == ORDER_TYPE_AUCTION && info.state == GetOrderList.JP_STATE_NO_RECEIVE ? View.VISIBLE : View.GONE);
	}

	void showAddress() {
		hasAddress.setVisibility(View.VISIBLE);
		noAddress.setVisibility(View.GONE);
		textReceiver.setText(address.reciver);
		textPhone.setText(address.phoneno);
		textAddress.setText(AddressModel.getAddressValue(address.province, address.city, address.district) + " " + address.address);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Acts only on a chosen address and ignores other request codes, results or a null intent.
		// The address is not shown here but sent to the server, and it appears when the reload
		// after option returns it.
		if (requestCode == Global.ADDRESS_CHOOSE_REQUEST && resultCode == Global.ORDER_CHOOSE_ADDRESS_RESULT && data != null) {
			HttpStruct.AddressInfo info = data.getParcelableExtra(MeAddressManager.ADDRESS_INFO);
			OrderOption orderOption = new OrderOption(orderId);
			orderOption.editAddress(info.id);
			option(orderOption);
		}
	}

	/**
	 * Asks WeChat to pay. The outcome comes back to WXEntryActivity; this screen shows the
	 * server's state of the order when it is resumed.
	 */
	void pay() {
		// The checks run in order: the address (auction orders only), then the WeChat checkbox,
		// then whether WeChat is installed and supports the API. The first that fails shows its
		// message and stops the payment.
		if (orderType == ORDER_TYPE_AUCTION && address == null) {
			ToastUtil.showToast("请选择收货地址");
			return;
		}
		if (!payCheckWeixin.isChecked()) {
			ToastUtil.showToast("请选择支付方式");
			return;
		}
		IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		// 判断是否安装微信
		if (api.isWXAppInstalled() && api.isWXAppSupportAPI()) {
			// A false return means the request did not reach WeChat; whether the payment succeeds
			// is not known here.
			if (!api.sendReq(new PayReq())) {
				ToastUtil.showToast("支付失败");
			}
		} else {
			ToastUtil.showDailogTip("温馨提示", "您未安装微信，无法用微信钱包支付。");
		}
	}

	/**
	 * Sends a change of the order; on success reloads it and broadcasts the change.
	 */
	void option(OrderOption orderOption) {
		HttpNetwork.getInstance().request(orderOption, new NetResponseCallback() {
			@Override
			public void onResponse(HttpRequestPacket request, HttpResponsePacket response) {
				if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE) {
					// Reloads from the first page, so the state and address on screen come from
					// the server.
					loadOrder(Global.LOAD_PAGE_BEGIN);
					sendBroadcast(new Intent(Global.RECIVER_ORDER_CHANGE));
				} else {
					ToastUtil.showToast(response.message);
				}
			}
		}, new NetErrorCallback() {
			@Override
			public void onError(HttpRequestPacket request, String errorMsg) {
				ToastUtil.showToast(errorMsg);
			}
		});
	}
}
