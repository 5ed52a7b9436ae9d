/*
 * Edits a single address field in one text box: the caller passes the field key, the current value
 * and a title as extras, and the title serves as both the hint and the screen title. On confirm,
 * non-empty text is returned with the same field key as the activity result, and the screen
 * closes.
 */
package com.talvedex.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.lanvibex.activity.BaseActivity;
import com.lanvibex.uiextention.EditDelete;
import com.lanvibex.util.ToastUtil;
import com.talvedex.Global;
import com.talvedex.R;

public class MeEditAddress extends BaseActivity{
	
	/**
	 * Extra keys that are read from the launching intent and written back into the result intent.
	 */
	public static final String ADDRESS_FIELD = "address_field";
	public static final String ADDRESS_VALUE = "address_value";
	public static final String ADDRESS_TITLE = "address_title";
	
	/**
	 * This screen never checks these itself; whatever key arrives under ADDRESS_FIELD is returned
	 * unchanged.
	 */
	public static final String ADDRESS_FIELD_NAME = "address_name";
	public static final String ADDRESS_FIELD_PHONE = "address_phone";
	public static final String ADDRESS_FIELD_CODE = "address_code";
	public static final String ADDRESS_FIELD_ADDRESS = "address_address";
	public static final String ADDRESS_FIELD_MEMO = "address_memo";
	
	EditDelete edit;
	String field;
	String value;
	String title;
	
	@Override
	protected void initView()
	{
		setContentView(R.layout.me_edit_address);
		edit = (EditDelete) findViewById(R.id.edit_input);
		if (getIntent() != null) {
			field = getIntent().getStringExtra(ADDRESS_FIELD);
			value = getIntent().getStringExtra(ADDRESS_VALUE);
			title = getIntent().getStringExtra(ADDRESS_TITLE);
		}
		edit.setHint(title);
		edit.setText(value);
		setupTitle(title);

		setupRightBtn("确定", new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				String input = edit.getText();
				// Empty input is rejected with a toast naming the field by its title, and the
				// screen stays open.
				if (TextUtils.isEmpty(input)) {
					ToastUtil.showToast("请输入" + title);
				} else {
					if (getIntent() != null) {
						// The launching intent is reused as the result data, so any other extras
						// the caller sent come back too, with ADDRESS_VALUE overwritten by the
						// input.
						Intent intent = getIntent();
						intent.putExtra(ADDRESS_FIELD, field);
						intent.putExtra(ADDRESS_VALUE, input);
						// The result code is Global.ADDRESS_EDIT_RESULT rather than RESULT_OK, so
						// callers must compare against it.
						setResult(Global.ADDRESS_EDIT_RESULT,intent);
						onBackClick();
					}
				}
			}
		});
	}
}
