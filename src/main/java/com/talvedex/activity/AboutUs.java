/*
 * Shows an about-us page whose HTML the server returns for the article key APP_ABOUTUS, loading it
 * into a WebView once the response arrives.
 */
package com.talvedex.activity;

import android.webkit.WebView;

import com.lanvibex.activity.BaseActivity;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpRequestPacket;
import com.lanvibex.http.HttpResponsePacket;
import com.talvedex.R;
import com.talvedex.packet.HttpRequest;

public class AboutUs extends BaseActivity {

	WebView content;

	@Override
	protected void initView() {
		setContentView(R.layout.aboutus);
		setupTitle("关于我们");
		content = (WebView) findViewById(R.id.aboutus_content);

		HttpNetwork.getInstance().request(new HttpRequest.GetArticle("APP_ABOUTUS"), new HttpNetwork.NetResponseCallback() {

			@Override
			public void onResponse(HttpRequestPacket request, HttpResponsePacket response) {
				// The data is read as the type the request declares and cast to the HTML string;
				// with a null base URL, relative links in that HTML have nothing to resolve
				// against.
				String html = (String) response.getData(request.getResponseType());
				content.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			}
		});
	}

}
