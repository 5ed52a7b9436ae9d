// Stand-in for ShareSDK's Platform: a third-party sign-in/share platform. Nothing reaches a real
// platform. The account a user would sign in with is set by a run or test with Platform.setAccount(...);
// showUser then "signs in" with it (or reports onError when none is set), and share(...) only keeps the
// content as ShareSDK.getLastShare().
package cn.sharesdk.framework;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;

public abstract class Platform {
	public static final int ACTION_USER_INFOR = 8;

	/** A third-party account as the platform would report it. */
	public static class Account {
		public final String id;
		public final String name;
		public final String gender;
		public final String icon;

		public Account(String id, String name, String gender, String icon) {
			this.id = id;
			this.name = name;
			this.gender = gender;
			this.icon = icon;
		}
	}

	/**
	 * Content of one share; public fields so a run/test can read the last share. Only the title,
	 * text, image path and extInfo are kept; the other setters drop their value.
	 */
	public static class ShareParams {
		public String title;
		public String text;
		public String imagePath;
		public String extInfo;

		public void setTitle(String title) {
			this.title = title;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setUrl(String url) {
		}

		public void setImageData(Bitmap imageData) {
		}

		public void setShareType(int shareType) {
		}

		public void setExtInfo(String extInfo) {
			this.extInfo = extInfo;
		}
	}

	/** The account each platform (by name) would sign in with; set by a run/test. */
	private static final HashMap<String, Account> accounts = new HashMap<String, Account>();
	/** The accounts a platform is signed in with (what isValid/getDb report), kept until removeAccount. */
	private static final HashMap<String, Account> signedIn = new HashMap<String, Account>();

	/** Sets (or, with null, clears) the account a sign-in on the named platform answers with. */
	public static synchronized void setAccount(String platformName, Account account) {
		if (account == null) {
			accounts.remove(platformName);
			signedIn.remove(platformName);
		} else {
			accounts.put(platformName, account);
		}
	}

	private PlatformActionListener listener;

	protected Platform(Context context) {
	}

	public abstract String getName();

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/** Single sign-on through the platform's app or not: there is no app, so nothing changes. */
	public void SSOSetting(boolean disable) {
	}

	public boolean isValid() {
		synchronized (Platform.class) {
			return signedIn.containsKey(getName());
		}
	}

	public PlatformDb getDb() {
		synchronized (Platform.class) {
			return new PlatformDb(signedIn.get(getName()));
		}
	}

	public void removeAccount() {
		synchronized (Platform.class) {
			signedIn.remove(getName());
		}
	}

	/** Signs in with the account set for this platform and reports its user info; onError when none is set. */
	public void showUser(String account) {
		Account a;
		synchronized (Platform.class) {
			a = accounts.get(getName());
			if (a != null) {
				signedIn.put(getName(), a);
			}
		}
		if (listener == null) {
			return;
		}
		if (a == null) {
			listener.onError(this, ACTION_USER_INFOR, new IllegalStateException("no " + getName() + " account"));
			return;
		}
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("id", a.id);
		res.put("name", a.name);
		res.put("gender", a.gender);
		res.put("icon", a.icon);
		listener.onComplete(this, ACTION_USER_INFOR, res);
	}

	/** Nothing is sent: the content is kept as the last share. */
	public void share(ShareParams params) {
		ShareSDK.keepShare(params);
	}
}
