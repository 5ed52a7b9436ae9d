// Stand-in for ShareSDK's entry class: hands out the platforms (Wechat, QQ) and keeps the last share
// (ShareSDK.getLastShare()), since nothing is sent anywhere.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import java.util.HashMap;

public class ShareSDK {
	private static Context context;
	private static Platform.ShareParams lastShare;

	public static void initSDK(Context ctx) {
		context = ctx.getApplicationContext();
	}

	/** Platform app keys and options: there is no platform to configure. */
	public static void setPlatformDevInfo(String name, HashMap<String, Object> devInfo) {
	}

	public static Platform getPlatform(String name) {
		if (Wechat.NAME.equals(name)) {
			return new Wechat(context);
		}
		if (QQ.NAME.equals(name)) {
			return new QQ(context);
		}
		return null;
	}

	static synchronized void keepShare(Platform.ShareParams params) {
		lastShare = params;
	}

	public static synchronized Platform.ShareParams getLastShare() {
		return lastShare;
	}
}
