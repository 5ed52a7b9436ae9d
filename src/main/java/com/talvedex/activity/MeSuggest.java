/*
 * Feedback screen: the title bar's right button sends the typed text to the server. Empty input is
 * refused locally with a toast and no request is made.
 */
package com.talvedex.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lanvibex.activity.BaseActivity;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpRequestPacket;
import com.lanvibex.http.HttpResponsePacket;
import com.lanvibex.util.ToastUtil;
import com.talvedex.R;
import com.talvedex.packet.HttpRequest;

public class MeSuggest extends BaseActivity {
	
	EditText editSuggest;
	
	@Override
	protected void initView() {
		setContentView(R.layout.me_suggest);
		editSuggest = (EditText) findViewById(R.id.edit_suggest);
		setupTitle("意见反馈");
		setupRightBtn("反馈", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendSuggest();
			}
		});
	}

	void sendSuggest() {
		String strSuggest = editSuggest.getText().toString();
		// isEmpty is true for zero-length text, but whitespace-only text passes and is sent.
		if(TextUtils.isEmpty(strSuggest)) {
			ToastUtil.showToast("请先输入需要反馈的内容");
		}else { 
			HttpRequest.SendSuggest suggest = new HttpRequest.SendSuggest(strSuggest);
			// The catch covers only exceptions thrown while the request is being issued; network
			// and server failures arrive through the two callbacks.
			try {
				HttpNetwork.getInstance().request(suggest, new HttpNetwork.NetResponseCallback() {
					@Override
					public void onResponse(final HttpRequestPacket request, final HttpResponsePacket response) {
						// An accepted feedback closes the page and thanks the user. A refused one
						// keeps the page open with the server's message, as a network error keeps
						// it open with a failure toast.
						if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE) {
							onBackClick();
							ToastUtil.showToast("感谢您宝贵的反馈意见");
						} else {
							ToastUtil.showToast(response.message);
						}
					}
				}, new HttpNetwork.NetErrorCallback() {
					@Override
					public void onError(HttpRequestPacket request, String errorMsg) {
						ToastUtil.showToast("反馈失败");
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
