// Stand-in for ShareSDK's WechatHandlerActivity: the activity WeChat starts when a user opens a message
// the app shared (or WeChat asks the app for content). There is no WeChat: whoever stands in for it (a
// run/test) starts the subclass with EXTRA_MESSAGE = MESSAGE_SHOW (with EXTRA_EXT_INFO, the shared
// extInfo) or MESSAGE_GET; onCreate/onNewIntent hand it to onShowMessageFromWXReq/onGetMessageFromWXReq.
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WechatHandlerActivity extends Activity {
	/** The request extra IWXAPI.handleIntent also hands to onReq. */
	public static final String EXTRA_MESSAGE = WXAPIFactory.EXTRA_REQ;
	public static final String EXTRA_EXT_INFO = "wechat_ext_info";
	public static final String MESSAGE_SHOW = "show";
	public static final String MESSAGE_GET = "get";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handleMessage(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleMessage(intent);
	}

	private void handleMessage(Intent intent) {
		if (intent == null) {
			return;
		}
		WXMediaMessage msg = new WXMediaMessage(new WXAppExtendObject(intent.getStringExtra(EXTRA_EXT_INFO)));
		if (MESSAGE_SHOW.equals(intent.getStringExtra(EXTRA_MESSAGE))) {
			onShowMessageFromWXReq(msg);
		} else if (MESSAGE_GET.equals(intent.getStringExtra(EXTRA_MESSAGE))) {
			onGetMessageFromWXReq(msg);
		}
	}

	/** WeChat asks the app for content to send. */
	public void onGetMessageFromWXReq(WXMediaMessage msg) {
	}

	/** A message the app shared is opened in WeChat. */
	public void onShowMessageFromWXReq(WXMediaMessage msg) {
	}
}
