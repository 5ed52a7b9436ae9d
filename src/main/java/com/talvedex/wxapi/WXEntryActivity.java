/*
 * Receives WeChat callbacks for the app and routes users who open a shared message to the matching
 * screen. onCreate and onNewIntent pass the intent to the WeChat API, which calls back onReq or
 * onResp. The ShareSDK handler base calls onGetMessageFromWXReq and onShowMessageFromWXReq. share
 * sends a WeChat message through ShareSDK with a ShareInfo JSON string as extInfo. When that
 * message is opened, onShowMessageFromWXReq parses the string back and hands it to jumpActivity.
 */
package com.talvedex.wxapi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

import com.google.gson.Gson;
import com.talvedex.Global;
import com.talvedex.activity.AuctionDetailActivity;
import com.talvedex.activity.AuctionRoom;
import com.talvedex.activity.Login;
import com.talvedex.activity.MainFrame;
import com.talvedex.activity.TopicAuctions;
import com.talvedex.packet.HttpStruct;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;

public class WXEntryActivity  extends WechatHandlerActivity implements IWXAPIEventHandler {
	private IWXAPI api;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		api.handleIntent(getIntent(), this);

	}

	@Override
	public void onGetMessageFromWXReq(WXMediaMessage msg) {
		// Brings the app up through its own launcher intent; the message itself is not read.
		Intent iLaunchMyself = getPackageManager().getLaunchIntentForPackage(getPackageName());
		startActivity(iLaunchMyself);
	}

	@Override
	public void onShowMessageFromWXReq(WXMediaMessage msg) {
		if (msg != null && msg.mediaObject != null
				&& (msg.mediaObject instanceof WXAppExtendObject)) {
			WXAppExtendObject appExtend = (WXAppExtendObject) msg.mediaObject;
			HttpStruct.ShareInfo info;
			// An empty or missing extInfo yields null info, which jumpActivity sends to MainFrame
			// for a signed-in user.
			if( appExtend != null && !TextUtils.isEmpty(appExtend.extInfo)) {
				info = new Gson().fromJson(appExtend.extInfo,HttpStruct.ShareInfo.class);
			}
			else
			{
				info = null;
			}
			jumpActivity(this,info);
		}
	}

	/**
	 * extInfo comes back when the shared message is opened, so it must be ShareInfo
	 * JSON for jumpActivity to route on it.
	 */
	public static void share(Context context, String title, String text,Bitmap img,String extInfo)
	{
		ShareSDK.initSDK(context);
		String name = Wechat.NAME;
		HashMap<String, Object> devInfo = new HashMap<String, Object>();
		devInfo.put("BypassApproval", false);
		ShareSDK.setPlatformDevInfo(name, devInfo);

		Wechat.ShareParams sp = new Wechat.ShareParams();
	    sp.setTitle(title);
		sp.setText(text);

		sp.setShareType(7);
		sp.setUrl("http://www.site.example/");
		sp.setExtInfo(extInfo);
		sp.setImageData(img);

// 执行图文分享
		Platform plat = ShareSDK.getPlatform(Wechat.NAME);

		// All three callbacks are empty, so the share's outcome is not reported to the caller.
		plat.setPlatformActionListener(new PlatformActionListener () {

			@Override
			public void onError(Platform arg0, int arg1, Throwable arg2) {
			}

			@Override
			public void onComplete(Platform arg0, int arg1,
					HashMap<String, Object> arg2) {
			}

			@Override
			public void onCancel(Platform arg0, int arg1) {
			}});  // 设置分享事件回调

		plat.share(sp);
	}

	/**
	 * Picks one target in priority order: Login when no user is signed in (passing info along as
	 * extInfo), MainFrame when info is null, then topic, then auction, then MainFrame. A topic
	 * whose type is neither 1 nor 2 leaves intent null and nothing starts, even if an auction is
	 * also set.
	 */
	public static void  jumpActivity(Context context, HttpStruct.ShareInfo info)
	{
		Intent intent = null;
		if(TextUtils.isEmpty(Global.uid))
		{
			intent = new Intent(context,Login.class);
			intent.putExtra("extInfo",info);

		}else if(info == null) {
				intent = new Intent(context, MainFrame.class);
				// CLEAR_TOP reuses MainFrame if it is already in the task, closing the activities
				// above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}else if(info.topic != null)
		{
			if(info.topic.type == 1) {
				intent = new Intent(context, TopicAuctions.class);
				intent.putExtra("topic", info.topic);
			}else if(info.topic.type == 2) {
				intent = new Intent(context, AuctionRoom.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("topic", info.topic);
			}
		}else if(info.auction != null)
		{
			intent = new Intent(context, AuctionDetailActivity.class);
			intent.putExtra("auction_id",info.auction.id);
		}else
		{
			intent = new Intent(context,MainFrame.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		if(intent != null)
		{
			context.startActivity(intent);
		}
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls see the new intent before it is dispatched.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq baseReq) { }

	@Override
	public void onResp(BaseResp baseResp) {

		// Only type 5 responses are handled; the dialog shows the SDK's errStr and errCode as
		// given, and every other type is ignored.
		switch (baseResp.getType()) {
			case 5: // pay result
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("微信支付");
				builder.setMessage(baseResp.errStr + ";code=" + baseResp.errCode);
				builder.show();
				break;
		}
	}
}
