/*
 * Shows the signed-in user's avatar at full size, loading Global.userInfo.head through
 * StringUtil.imgUrl and the shared Volley image loader, with a back button that closes the screen.
 */
package com.talvedex.activity;

import android.view.View;
import android.widget.Button;

import com.android.volley.toolbox.NetworkImageView;
import com.lanvibex.activity.BaseActivity;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.util.StringUtil;
import com.talvedex.Global;
import com.talvedex.R;

/**
 * 查看大图
 */
public class LookBigAvaterActivity extends BaseActivity 
{

	private Button title_back_btn;
	private NetworkImageView niv_image;
	@Override
	protected void initView() {
		setContentView(R.layout.activity_look_big_avater);
		niv_image=(NetworkImageView) findViewById(R.id.niv_image);

		title_back_btn=(Button) findViewById(R.id.title_back_btn);
		setupTitle("\u67e5\u770b\u5934\u50cf");
		
		niv_image.setDefaultImageResId(R.drawable.default_avatar);
		// Global.userInfo must be set, as it is after a successful login, or this line throws
		// NullPointerException; default_avatar shows until the image loads.
		niv_image.setImageUrl(StringUtil.imgUrl(Global.userInfo.head), HttpNetwork.imageLoader());
		
		title_back_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
				
			}
		});
		
	}
	
	
	
}
