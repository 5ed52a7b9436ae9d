/*
 * Shows one notification passed in the intent as the serializable extra "notification": its title,
 * content and send time fill three text views. Below them a fixed list of six label rows is bound
 * through a SimpleAdapter, and the back button just finishes the screen.
 */
package com.talvedex.activity;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lanvibex.activity.BaseActivity;
import com.lanvibex.util.ToastUtil;
import com.talvedex.R;
import com.yiyipai.entity.Notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationDetalsActivity extends BaseActivity {
	private List<Map<String, String>> data = new ArrayList<>();
	private ListView lv_server;

	private TextView title;
	private TextView message;
	private TextView time;
	private Button title_back_btn;

	private Notification notification;

	@Override
	protected void initView() {
		setContentView(R.layout.activity_notification_detals);
		lv_server = (ListView) findViewById(R.id.lv_server);
		title_back_btn=(Button)findViewById(R.id.title_back_btn);
		message = (TextView) findViewById(R.id.tx_message);
		title = (TextView) findViewById(R.id.tx_title);
		time = (TextView) findViewById(R.id.tx_time);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("message", "免保证金:");
		HashMap<String, String> map1 = new HashMap<String, String>();
		map1.put("message", "免除拍卖佣金:");
		HashMap<String, String> map2 = new HashMap<String, String>();
		map2.put("message", "高大上\"V\"字图标:");
		// Six rows come from three maps: map2 is added four times, so the last four rows share one
		// map instance and show the same label.
		data.add(map);
		data.add(map1);
		data.add(map2);
		data.add(map2);
		data.add(map2);
		data.add(map2);
		// SimpleAdapter copies each row's "message" value into the tv_server view of
		// notification_server_item.
		SimpleAdapter sa = new SimpleAdapter(NotificationDetalsActivity.this, data, R.layout.notification_server_item, new String[]{"message"}, new int[]{R.id.tv_server});
		// A divider height of zero runs the rows together with no line between them.
		lv_server.setDividerHeight(0);
		lv_server.setAdapter(sa);
		
		title_back_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		// Any failure here, such as a missing extra, only shows a toast. The texts
		// keep their layout defaults.
		try {

			notification = (Notification) getIntent().getSerializableExtra("notification");
			// Reading the fields here is where an absent extra first throws, before any text has
			// been set.
			Log.i("notification123", "1111" + notification.getFContent() + "1111" + notification.getFTitle() + "ffff" + notification.getFSendTime());
			message.setText(notification.getFContent());
			title.setText(notification.getFTitle());
			time.setText(notification.getFSendTime());
		} catch (Exception e) {
			ToastUtil.showToast(e.getLocalizedMessage());
		}
	}
}
