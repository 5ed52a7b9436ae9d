/*
 * Collects a mobile number either to register or, when a ThirdLogin extra is present, to bind a
 * number to that third-party login. The right button checks the format with StringUtil.isMobile,
 * then checkMobile asks the server and passes the response code to jumptoVerify, which decides
 * whether RegisterVerify opens. A clickable span in the protocol text fetches the registration
 * article and fades it in.
 */
package com.talvedex.activity;

import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvibex.activity.BaseActivity;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpRequestPacket;
import com.lanvibex.http.HttpResponsePacket;
import com.lanvibex.util.StringUtil;
import com.lanvibex.util.ToastUtil;
import com.talvedex.R;
import com.talvedex.packet.HttpRequest;

public class Register extends BaseActivity {
	EditText mMobileEdit;
	TextView mProtocolText;
	HttpRequest.ThirdLogin mThirdLogin = null;

	@Override
	protected void initView() {
		setContentView(R.layout.register);
		mThirdLogin = (HttpRequest.ThirdLogin) getIntent().getSerializableExtra("ThirdLogin");
		if (mThirdLogin != null) {
			setupTitle("绑定手机号码");
		} else {
			setupTitle("注册");
		}
		setupRightBtn("下一步", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String mobile = mMobileEdit.getText().toString();
				if (StringUtil.isMobile(mobile)) {
					checkMobile(mobile);
				} else {
					ToastUtil.showToast("请填写正确的手机号码！");
				}
			}
		});

		mMobileEdit = (EditText) findViewById(R.id.register_mobile_edit);
		mMobileEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

			}
		});

		mProtocolText = (TextView) findViewById(R.id.register_protocol_text);
		ClickableSpan clickSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				getProtocol();
			}
		};
		SpannableString span = new SpannableString("注册即表示您同意青禾网用户协议。违反协议的用户可能会被限制使用，请查看协议并约束行为。");
		// Characters 8 to 14 (the end index 15 is exclusive), the seven naming the user agreement,
		// get both the link color and the click handler.
		span.setSpan(new ForegroundColorSpan(0xFF369BDD), 8, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(clickSpan, 8, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// LinkMovementMethod is what delivers taps to the ClickableSpan; without it the span would
		// be drawn but never clicked.
		mProtocolText.setMovementMethod(LinkMovementMethod.getInstance());
		mProtocolText.setText(span);
	}

	private void getProtocol() {
		HttpNetwork.getInstance().request(new HttpRequest.GetArticle("APP_REGISTER_PROTOCOL"), new HttpNetwork.NetResponseCallback() {
			@Override
			public void onResponse(HttpRequestPacket request, HttpResponsePacket response) {
				TextView tv = (TextView) findViewById(R.id.register_protocol_content);
				// Starting at alpha 0 lets the text fade in over 1000 ms once it is set.
				tv.setAlpha(0);
				String content = (String) response.getData(request.getResponseType());
				tv.setText(content);
				tv.animate().alpha(1).setDuration(1000).start();
			}
		});
	}

	void jumptoVerify(int code, final String mobile) {
		// Code 0 always goes on; code -2 goes on only in the third-party flow, so -2 without
		// ThirdLogin falls to the toast below, as does any other code.
		if (code == 0 || (code == -2 && mThirdLogin != null)) {
			Intent intent = new Intent(this, RegisterVerify.class);
			intent.putExtra("mobile", mobile);
			if (mThirdLogin != null) {
				intent.putExtra("ThirdLogin", mThirdLogin);
			}
			// Registered is true only when the server answered -2.
			intent.putExtra("Registered", code == -2);
			startActivity(intent);
			finish();
		}
		else {
			ToastUtil.showToast("该用户已经注册,可以直接登录");
		}
	}

	private void checkMobile(final String mobile) {
		HttpNetwork.getInstance().request(new HttpRequest.CheckMobile(mobile), new HttpNetwork.NetResponseCallback() {
			@Override
			public void onResponse(HttpRequestPacket request, HttpResponsePacket response) {
				jumptoVerify(response.code, mobile);
			}
		});
	}
}
