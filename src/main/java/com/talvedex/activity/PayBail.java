/*
 * Bail payment screen for either a topic or a single auction item, passed as intent extras; a
 * topic wins when both are present. It shows the amount, reveals the protocol text on demand, and
 * on confirm asks the server for a bail order, then hands the order id to OrderDetailActivity as a
 * bail order. The WeChat app must be installed and support the API before any order is requested.
 */
package com.talvedex.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanvibex.activity.BaseActivity;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpRequestPacket;
import com.lanvibex.http.HttpResponsePacket;
import com.lanvibex.util.MoneyUtil;
import com.lanvibex.util.ToastUtil;
import com.talvedex.R;
import com.talvedex.packet.HttpRequest;
import com.talvedex.packet.HttpStruct;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 缴纳保证金
 * 
 */
public class PayBail extends BaseActivity {
	private HttpStruct.Auction auction;
	private HttpStruct.Topic topic;

	private TextView tv_protocol;
	private TextView tv_title;

	@Override
	protected void initView() {
		setContentView(R.layout.pay_bail);
		setupTitle("缴纳保证金");

		topic = (HttpStruct.Topic) getIntent().getSerializableExtra("topic");
		auction = (HttpStruct.Auction) getIntent().getSerializableExtra("auction");
		// With neither extra there is nothing to pay for, so the screen closes before any view is
		// touched.
		if (topic == null && auction == null) {
			finish();
			return;
		}

		tv_protocol = (TextView) findViewById(R.id.pay_bail_protocol_content);
		tv_title = (TextView) findViewById(R.id.pay_bail_title);
		tv_protocol.setVisibility(View.GONE);

		if (topic != null) {
			// The amount is shown with two decimals and again as MoneyUtil.toChinese text, e.g.
			// 500 appears as 500.00.
			tv_title.setText(String.format("本专场需要缴纳¥%.2f （ %s）保证金", topic.bailprice, MoneyUtil.toChinese(topic.bailprice)));
		} else {
			tv_title.setText(String.format("本单品需要缴纳¥%.2f （ %s）保证金", auction.bailprice, MoneyUtil.toChinese(auction.bailprice)));
		}

		findViewById(R.id.pay_bail_protocol_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tv_protocol.setVisibility(View.VISIBLE);
			}
		});

		findViewById(R.id.pay_bail_ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IWXAPI api = WXAPIFactory.createWXAPI(PayBail.this, "YOUR_WECHAT_APP_ID");
				// 判断是否安装微信
				if (api.isWXAppInstalled() && api.isWXAppSupportAPI()) {

					HttpRequest.ProduceBailOrder request;
					// The first argument tells the server what the id refers to: 2 goes with a
					// topic id, 1 with an auction id.
					if (topic != null) {
						request = new HttpRequest.ProduceBailOrder(2, topic.id);
					} else {
						request = new HttpRequest.ProduceBailOrder(1, auction.id);
					}

					HttpNetwork.getInstance().request(request, new HttpNetwork.NetResponseCallback() {
						@Override
						public void onResponse(HttpRequestPacket request, HttpResponsePacket response) {
							if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE) {
								HttpStruct.OrderInfo orderInfo = (HttpStruct.OrderInfo) response.getData(request.getResponseType());
								Intent intent = new Intent(PayBail.this, OrderDetailActivity.class);
								intent.putExtra("order_id", orderInfo.id);
								intent.putExtra("order_type", OrderDetailActivity.ORDER_TYPE_BAIL);
								// The order's result goes on to whoever is waiting on this screen.
								intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
								startActivity(intent);
							} else if (response.code == -5 || response.code == -7) {
								startActivity(new Intent(PayBail.this, UserVerification.class));
							}
							// Whatever the code, the server's message is shown and this screen
							// closes once a response arrives.
							ToastUtil.showToast(response.message);
							finish();
						}
					}, new HttpNetwork.NetErrorCallback() {
						@Override
						public void onError(HttpRequestPacket request, String errorMsg) {
							// A network error only shows a toast and leaves the screen open for
							// another try.
							ToastUtil.showToast(errorMsg);
						}
					});
				} else {
					ToastUtil.showDailogTip("温馨提示", "您未安装微信，无法用微信钱包支付保证金。请联系青禾网官方 000-00000000");
				}
			}
		});
	}
}
