// Stand-in for ShareSDK's per-platform user record (Platform.getDb()): the signed-in account's id, name,
// gender and icon, or nulls while the platform has no signed-in account.
package cn.sharesdk.framework;

public class PlatformDb {
	private final Platform.Account account;

	PlatformDb(Platform.Account account) {
		this.account = account;
	}

	public String getUserId() {
		return account == null ? null : account.id;
	}

	public String getUserName() {
		return account == null ? null : account.name;
	}

	public String getUserGender() {
		return account == null ? null : account.gender;
	}

	public String getUserIcon() {
		return account == null ? null : account.icon;
	}
}
