/*
 * Shows a plain-text auction introduction passed in the "content" intent extra; updateView is
 * empty, so the text is set once in initView.
 */
package com.talvedex.activity;

import android.widget.TextView;

import com.lanvibex.activity.BaseActivity;
import com.talvedex.R;

public class AuctionIntroduce extends BaseActivity {

	@Override
	protected void initView() {
		setContentView(R.layout.auction_introduce);
		setupTitle("拍卖介绍");
		String text = getIntent().getStringExtra("content");
		TextView tv = (TextView) findViewById(R.id.auction_introduce_text);
		tv.setText(text);
	}

	@Override
	protected void updateView() {

	}

}
