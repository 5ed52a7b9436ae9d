// Stand-in for the WeChat SDK's BaseResp: WeChat's answer to a request of the app, by type (5 = payment),
// with errCode 0 for success and a negative code otherwise.
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
	public int errCode;
	public String errStr;
	private final int type;

	public BaseResp(int type, int errCode, String errStr) {
		this.type = type;
		this.errCode = errCode;
		this.errStr = errStr;
	}

	public int getType() {
		return type;
	}
}
