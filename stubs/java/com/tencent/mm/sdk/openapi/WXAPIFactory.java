// Stand-in for the WeChat SDK's WXAPIFactory: makes the IWXAPI. WeChat stands present (installed and
// supporting the API), but nothing reaches it. Whoever stands in for WeChat (a run/test) starts the
// handling activity with EXTRA_RESP_TYPE (and EXTRA_ERR_CODE, EXTRA_ERR_STR) for a response, or with
// EXTRA_REQ for a request (see cn.sharesdk.wechat.utils.WechatHandlerActivity); handleIntent hands it to onResp/onReq. A payment never succeeds: a payment
// response (type RESP_TYPE_PAY) that claims success is answered as not paid (ERR_NOT_PAID).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {
	public static final String EXTRA_REQ = "wxapi_req";
	public static final String EXTRA_RESP_TYPE = "wxapi_resp_type";
	public static final String EXTRA_ERR_CODE = "wxapi_err_code";
	public static final String EXTRA_ERR_STR = "wxapi_err_str";
	public static final int RESP_TYPE_PAY = 5;
	public static final int ERR_NOT_PAID = -2;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean isWXAppInstalled() {
				return true;
			}

			@Override
			public boolean isWXAppSupportAPI() {
				return true;
			}

			/** Nothing reaches WeChat, so no payment is ever made: the request is refused. */
			@Override
			public boolean sendReq(BaseReq req) {
				return false;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null) {
					return false;
				}
				if (intent.hasExtra(EXTRA_RESP_TYPE)) {
					int type = intent.getIntExtra(EXTRA_RESP_TYPE, 0);
					int errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
					String errStr = intent.getStringExtra(EXTRA_ERR_STR);
					if (type == RESP_TYPE_PAY && errCode == 0) {
						errCode = ERR_NOT_PAID;
						errStr = "未支付";
					}
					handler.onResp(new BaseResp(type, errCode, errStr));
					return true;
				}
				if (intent.hasExtra(EXTRA_REQ)) {
					handler.onReq(new BaseReq());
					return true;
				}
				return false;
			}
		};
	}
}
