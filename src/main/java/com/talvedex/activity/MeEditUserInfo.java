/*
 * Edits one field of the logged-in user's profile held in Global.userInfo. The launching intent
 * names the field, its title and its current value. Text fields use the input box, sex uses a pair
 * of checkable items, and birthday uses a date popup, each keeping a pending value. saveClick
 * sends an EditUserInfo request carrying only that field, and only when the pending value differs
 * from the stored one. Global.userInfo is updated, and the screen closes, only after a success
 * response. Unchanged or empty text just closes the screen.
 */
package com.talvedex.activity;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioGroup;

import com.lanvibex.activity.BaseActivity;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpRequestPacket;
import com.lanvibex.http.HttpResponsePacket;
import com.lanvibex.uiextention.EditDelete;
import com.lanvibex.uiextention.PopupWindowDate;
import com.lanvibex.uiextention.SiteItem;
import com.lanvibex.util.DateUtil;
import com.lanvibex.util.ToastUtil;
import com.talvedex.Global;
import com.talvedex.R;
import com.talvedex.packet.HttpRequest;
import com.talvedex.packet.HttpStruct;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class MeEditUserInfo extends BaseActivity
{
	/**
	 * initView calls getExtras() and fieldName.equals with no null checks, so callers must supply
	 * the extras, at least FIELD_NAME.
	 */
	public static String	TITLE_NAME	= "title_name";
	public static String	FIELD_VALUE	= "field_value";
	public static String	FIELD_NAME	= "field_name";

	/**
	 * Field keys; each value also serves as the key written into the request's info map.
	 */
	public static String	FIELD_NAME_NICK		= "name";
	public static String	FIELD_NAME_REAL		= "realname";
	public static String	FIELD_NAME_SEX		= "sex";
	public static String	FIELD_NAME_BIRTH	= "birthday";
	public static String	FIELD_NAME_MOBILE	= "tel";
	public static String	FIELD_NAME_MAIL		= "mail";

	String					titleName;
	String					fieldName;
	String					fieldValue;
	/**
	 * Pending sex and birthday choices. birth is in seconds, like Global.userInfo.birthday, and is
	 * multiplied by 1000 wherever a millisecond date is needed.
	 */
	int						sex;
	long					birth;

	EditDelete				edit;
	SiteItem				siteBirth;
	SiteItem				siteMan;
	SiteItem				siteWoman;
	RadioGroup				groupSex;

	@Override
	protected void initView()
	{
		setContentView(R.layout.me_edit_user_info);
		edit = (EditDelete)findViewById(R.id.edit_input);
		siteBirth = (SiteItem)findViewById(R.id.btn_birth);
		siteMan = (SiteItem)findViewById(R.id.btn_sex_man);
		siteWoman = (SiteItem)findViewById(R.id.btn_sex_woman);
		groupSex = (RadioGroup)findViewById(R.id.group_sex);

		setupRightBtn("保存", new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				saveClick();
			}

		});

		titleName = getIntent().getExtras().getString(TITLE_NAME);
		fieldName = getIntent().getExtras().getString(FIELD_NAME);
		fieldValue = getIntent().getExtras().getString(FIELD_VALUE);
		setupTitle(titleName);
		edit.setText(fieldValue);
		edit.setHint(titleName);

		// Sex and birthday hide the text box, and their pending value starts from Global.userInfo
		// rather than from the FIELD_VALUE extra.
		if (fieldName.equals(FIELD_NAME_SEX)) {
			edit.setVisibility(View.GONE);
			groupSex.setVisibility(View.VISIBLE);

			sex = Global.userInfo.sex;
			// Any value other than SEX_MAN checks the woman item.
			if (sex == HttpStruct.UserInfo.SEX_MAN) {
				siteMan.setChecked(true);
				siteWoman.setChecked(false);
			} else {
				siteMan.setChecked(false);
				siteWoman.setChecked(true);
			}
		} else if (fieldName.equals(FIELD_NAME_BIRTH)) {
			edit.setVisibility(View.GONE);
			siteBirth.setVisibility(View.VISIBLE);

			birth = Global.userInfo.birthday;
			siteBirth.setText(DateUtil.getBirthString(birth * 1000));
		}
	}

	@Override
	protected void updateView()
	{
	}

	void saveClick()
	{
		final String editValue = edit.getText();
		// For text fields, an empty box or unchanged text falls through to finish() without a
		// request, so an emptied field is never sent. For sex and birthday, the hidden box still
		// holds FIELD_VALUE, so only the pending value decides.
		if ((fieldName.equals(FIELD_NAME_BIRTH) && (birth != Global.userInfo.birthday))
				|| (fieldName.equals(FIELD_NAME_SEX) && (sex != Global.userInfo.sex))
				|| (!TextUtils.isEmpty(editValue) && !editValue.equals(fieldValue))) {
			/*
			 * Case 1: birthday changed Case 2: sex changed Case 3: other info
			 * changed
			 */
			HttpRequest.EditUserInfo editInfo = new HttpRequest.EditUserInfo();

			if (fieldName.equals(FIELD_NAME_NICK)) {
				editInfo.info.put(FIELD_NAME_NICK, editValue);
			} else if (fieldName.equals(FIELD_NAME_REAL)) {
				editInfo.info.put(FIELD_NAME_REAL, editValue);
			} else if (fieldName.equals(FIELD_NAME_SEX)) {
				// Numeric values are sent as strings, and birth goes in seconds; for example,
				// 1990-01-01 00:00 UTC is sent as "631152000".
				editInfo.info.put(FIELD_NAME_SEX, "" + sex);
			} else if (fieldName.equals(FIELD_NAME_BIRTH)) {
				editInfo.info.put(FIELD_NAME_BIRTH, "" + birth);
			} else if (fieldName.equals(FIELD_NAME_MOBILE)) {
				editInfo.info.put(FIELD_NAME_MOBILE, editValue);
			} else if (fieldName.equals(FIELD_NAME_MAIL)) {
				editInfo.info.put(FIELD_NAME_MAIL, editValue);
			}

			HttpNetwork.getInstance().request(editInfo,
					new HttpNetwork.NetResponseCallback() {

						@Override
						public void onResponse(HttpRequestPacket request,
								HttpResponsePacket response)
						{
							// The local copy changes only on success. The server's message is
							// toasted either way, so a failed save leaves the screen open for
							// another try.
							if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE) {
								if (fieldName.equals(FIELD_NAME_NICK)) {
									Global.userInfo.name = editValue;
								} else if (fieldName.equals(FIELD_NAME_REAL)) {
									Global.userInfo.realname = editValue;
								} else if (fieldName.equals(FIELD_NAME_SEX)) {
									Global.userInfo.sex = sex;
								} else if (fieldName.equals(FIELD_NAME_BIRTH)) {
									Global.userInfo.birthday = birth;
								} else if (fieldName.equals(FIELD_NAME_MOBILE)) {
									Global.userInfo.tel = editValue;
								} else if (fieldName.equals(FIELD_NAME_MAIL)) {
									Global.userInfo.mail = editValue;
								}
								onBackClick();
							}
							ToastUtil.showToast(response.message);
						}
					}, new HttpNetwork.NetErrorCallback() {

						@Override
						public void onError(HttpRequestPacket request,
								String errorMsg)
						{
							ToastUtil.showToast(errorMsg);
						}
					});
		} else {
			finish();
		}
	}

	/**
	 * Changes only the pending sex or birth value and its display; nothing is sent until saveClick
	 * compares it with Global.userInfo.
	 */
	public void onBtnClick(View view)
	{
		switch (view.getId()) {
		case R.id.btn_birth:
			chooseBirth();
			break;
		case R.id.btn_sex_man:
			siteMan.setChecked(true);
			siteWoman.setChecked(false);
			sex = HttpStruct.UserInfo.SEX_MAN;
			break;
		case R.id.btn_sex_woman:
			siteMan.setChecked(false);
			siteWoman.setChecked(true);
			sex = HttpStruct.UserInfo.SEX_WOMAN;
			break;
		}
	}

	/**
	 * Opens a date popup seeded with the pending birthday. The chosen date replaces birth and its
	 * label, but saving still needs the save button.
	 */
	void chooseBirth()
	{
		// birth is stored in seconds
		Date date = new Date(birth * 1000);
		PopupWindowDate popupDate = new PopupWindowDate(this, date);
		popupDate.setTag(1);
		popupDate.setTitle("生日");
		popupDate.setOnSelectedListener(new PopupWindowDate.OnSelectedListener() {

			@Override
			public void onSelected(int tag, Date date)
			{

				Calendar calendar = GregorianCalendar.getInstance();
				calendar.setTime(date);

				// Integer division drops the milliseconds; for example, 631152000123 ms becomes
				// 631152000 s.
				birth = calendar.getTimeInMillis() / 1000;
				siteBirth.setText(DateUtil.getBirthString(birth * 1000));
			}
		});

		popupDate.showAtLocation(findViewById(R.id.main_frame), Gravity.CENTER,
				0, 0);
	}

}
