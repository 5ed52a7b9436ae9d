/*
 * Opens a OnekeyShare dialog with a title, text, a fixed site link, and an image or a view. A
 * Bitmap is first written to a temp file, with the launcher icon used when it is null, and its
 * path is passed on. Every public entry point ends in the private share method, which fills the
 * common fields and shows the dialog.
 */
package com.lanvibex.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.wechat.friends.Wechat;

import com.lanvibex.util.FileUtil;
import com.lanvibex.util.ImageUtil;
import com.lanvibex.util.ToastUtil;
import com.talvedex.R;

public class Share {
	private Context context;
	
	public Share(Context context) {
		this.context = context;
	}

	public void share(String tittle, String content, Bitmap img, String extInfo) {
		if (img == null) {
			img = ImageUtil.loadBitmap(R.drawable.ic_launcher);
		}
		String imgPath = FileUtil.getTmpFile();
		// When the bitmap cannot be saved, sharing stops here with a toast, so the dialog never
		// opens from this path without an image.
		if (ImageUtil.saveBitmap(img, imgPath)) {
			share(tittle, content, imgPath, extInfo);
		} else {
			ToastUtil.showToast("分享失败，请检查SD卡");
		}
	}

	public void share(String tittle, String content, String imgPath,
			String extInfo) {
		OnekeyShare oks = new OnekeyShare();
		oks.setImagePath(imgPath);
		share(oks, tittle, "http://www.shareapp.example", content, extInfo);
	}

	public void share(View view, String tittle, String content, String extInfo) {
		OnekeyShare oks = new OnekeyShare();
		oks.setViewToShare(view);
		share(oks, tittle, "http://www.shareapp.example", content, extInfo);
	}

	private void share(OnekeyShare oks, String tittle, String url,
			String content, final String extInfo) {
		oks.setNotification(R.drawable.ic_launcher,
				context.getString(R.string.app_name));

		oks.setTitle(tittle);
		oks.setTitleUrl(url);
		oks.setText(content);
		oks.setUrl(url);
		// The title also serves as the site name and venue name, and one link is used for the
		// title, the content and the site.
		oks.setSite(tittle);
		oks.setSiteUrl(url);

		oks.setVenueName(tittle);
		oks.setVenueDescription(content);
		oks.setSilent(false);
		oks.setTheme(OnekeyShareTheme.CLASSIC);

		oks.setDialogMode();

		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {

			@Override
			public void onShare(Platform platform,
					Platform.ShareParams paramsToShare) {
				// extInfo is used only when the chosen platform is Wechat, and for it the share
				// type is changed to 7.
				if (Wechat.NAME.equals(platform.getName())) {
					// 其他平台都只需要在oks中设置文本即可
					paramsToShare.setShareType(7);
					paramsToShare.setExtInfo(extInfo);
				}
			}
		});
		oks.show(context);
	}
}
