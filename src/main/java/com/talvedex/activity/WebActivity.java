package com.talvedex.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvibex.activity.BaseActivity;
import com.talvedex.R;

/**
 * Shows a web page: the "url" extra when present, otherwise the "content" extra as HTML. The
 * "title" extra goes to the title bar.
 */
public class WebActivity extends BaseActivity {

	WebView webView;

	@Override
	protected void initView() {
		setContentView(R.layout.web);
		setupTitle(getIntent().getStringExtra("title"));
		webView = (WebView) findViewById(R.id.web_view);

		String url = getIntent().getStringExtra("url");
		if (url != null) {
			// Links followed from the page stay in this view instead of opening a browser.
			webView.setWebViewClient(new WebViewClient());
			webView.loadUrl(url);
		} else {
			webView.loadDataWithBaseURL(null, getIntent().getStringExtra("content"), "text/html", "UTF-8", null);
		}
	}

}
