// Stand-in for ShareSDK's WXMediaMessage: a message coming from WeChat, with its content object.
package cn.sharesdk.wechat.utils;

public class WXMediaMessage {
	public Object mediaObject;

	public WXMediaMessage(Object mediaObject) {
		this.mediaObject = mediaObject;
	}
}
