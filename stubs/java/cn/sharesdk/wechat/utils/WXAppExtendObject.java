// Stand-in for ShareSDK's WXAppExtendObject: an app message's content, whose extInfo the app put into the
// share (ShareParams.extInfo) and gets back when the message is opened.
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject {
	public String extInfo;

	public WXAppExtendObject(String extInfo) {
		this.extInfo = extInfo;
	}
}
