// Stand-in for the WeChat SDK's PayReq: a payment request handed to IWXAPI.sendReq (never paid here).
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
}
