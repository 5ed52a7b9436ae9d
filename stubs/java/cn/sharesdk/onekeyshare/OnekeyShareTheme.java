// Stand-in for ShareSDK's OnekeyShareTheme: the look of the share picker (no picker is drawn).
package cn.sharesdk.onekeyshare;

public enum OnekeyShareTheme {
	CLASSIC
}
