/*
 * A ContentObserver that, on each change notification, reads the newest inbox message and puts the
 * first run of digits it finds into a code field.
 */
package com.lanvibex.util;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 监听短信，收到新短信时取出其中的验证码填入输入框。
 */
public class SmsContent extends ContentObserver {

	private Activity activity;
	private EditText codeEdit;

	public SmsContent(Activity activity, Handler handler, EditText codeEdit) {
		// onChange is delivered through this handler and writes to codeEdit, so the handler should
		// belong to the main thread.
		super(handler);
		this.activity = activity;
		this.codeEdit = codeEdit;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		Cursor cursor = null;
		try {
			// 收件箱中最新的一条
			cursor = activity.getContentResolver().query(Uri.parse("content://sms/inbox"),
					new String[] { "body" }, null, null, "date desc");
			if (cursor != null && cursor.moveToFirst()) {
				String body = cursor.getString(0);
				// A run longer than six digits gives its first six, and a message with no run of
				// four or more digits leaves the field unchanged.
				Matcher matcher = Pattern.compile("\\d{4,6}").matcher(body == null ? "" : body);
				if (matcher.find()) {
					codeEdit.setText(matcher.group());
					codeEdit.setSelection(codeEdit.getText().length());
				}
			}
		} catch (SecurityException e) {
			// 没有读短信权限
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
}
