// Stand-in for ShareSDK's OnekeyShare: the one-step share picker. No picker is shown; show() shares to
// Wechat, hands the content to the ShareContentCustomizeCallback, and keeps it as ShareSDK.getLastShare().
// Nothing is sent.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

public class OnekeyShare {
	private final Platform.ShareParams params = new Platform.ShareParams();
	private ShareContentCustomizeCallback callback;

	public void setImagePath(String imagePath) {
		params.imagePath = imagePath;
	}

	public void setViewToShare(View view) {
	}

	public void setTitle(String title) {
		params.title = title;
	}

	public void setTitleUrl(String titleUrl) {
	}

	public void setText(String text) {
		params.text = text;
	}

	public void setUrl(String url) {
	}

	public void setSite(String site) {
	}

	public void setSiteUrl(String siteUrl) {
	}

	public void setVenueName(String venueName) {
	}

	public void setVenueDescription(String venueDescription) {
	}

	/** Notification, editing page, theme and dialog mode only change the picker's UI, which is not drawn. */
	public void setNotification(int icon, String title) {
	}

	public void setSilent(boolean silent) {
	}

	public void setTheme(OnekeyShareTheme theme) {
	}

	public void setDialogMode() {
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		this.callback = callback;
	}

	public void show(Context context) {
		ShareSDK.initSDK(context);
		Platform platform = ShareSDK.getPlatform(Wechat.NAME);
		if (callback != null) {
			callback.onShare(platform, params);
		}
		platform.share(params);
	}
}
