/*
 * Edits a shipping address, either a new one or an existing one, as chosen by the ADDRESS_OPTION
 * extra. All changes go into infoClone, a copy of the passed AddressInfo, while addressInfo stays
 * untouched as the baseline for finding changed fields. Each row opens MeEditAddress or
 * MeChooseAddress for a result; onActivityResult writes the returned value into infoClone and
 * calls updateView to redraw the rows. saveAddress checks the required fields and sends either the
 * whole address or only the changed fields. On success it broadcasts Global.RECIVER_ADDRESS_CHANGE
 * and goes back.
 */
package com.talvedex.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.lanvibex.activity.BaseActivity;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpRequestPacket;
import com.lanvibex.http.HttpResponsePacket;
import com.lanvibex.uiextention.SiteItem;
import com.lanvibex.util.ToastUtil;
import com.talvedex.Global;
import com.talvedex.R;
import com.talvedex.model.AddressModel;
import com.talvedex.packet.HttpRequest;
import com.talvedex.packet.HttpStruct;

import java.util.HashMap;

public class MeAddAddress extends BaseActivity {

	/**
	 * Intent key for the mode. When it is absent the screen behaves as ADDRESS_OPTION_ADD.
	 */
	public static final String ADDRESS_OPTION = "address_option";

	public static final int ADDRESS_OPTION_ADD = 1;
	public static final int ADDRESS_OPTION_EDIT = 2;

	/**
	 * Intent key for the parcelable AddressInfo to edit; for a new address it may be absent.
	 */
	public static final String ADDRESS_INFO = "address_info";

	SiteItem siteName;
	SiteItem sitePhone;
	SiteItem siteCode;
	SiteItem siteArea;
	SiteItem siteAddress;
	SiteItem siteMemo;
	/**
	 * Working copy shown on screen and filled by the child screens; saveAddress reads it, not
	 * addressInfo.
	 */
	HttpStruct.AddressInfo infoClone;

	HttpStruct.AddressInfo addressInfo;
	/**
	 * Any value other than ADDRESS_OPTION_ADD shows the edit title, but saveAddress sends a
	 * request only for ADD or EDIT.
	 */
	int optionType;

	@Override
	protected void initView() {
		setContentView(R.layout.me_add_address);

		siteName = (SiteItem) findViewById(R.id.btn_name);
		sitePhone = (SiteItem) findViewById(R.id.btn_phone);
		siteCode = (SiteItem) findViewById(R.id.btn_code);
		siteArea = (SiteItem) findViewById(R.id.btn_area);
		siteAddress = (SiteItem) findViewById(R.id.btn_address);
		siteMemo = (SiteItem) findViewById(R.id.btn_memo);

		if (getIntent() != null) {
			addressInfo = (HttpStruct.AddressInfo) getIntent().getParcelableExtra(ADDRESS_INFO);
			optionType = getIntent().getIntExtra(ADDRESS_OPTION, ADDRESS_OPTION_ADD);
		}
		if (addressInfo != null) {
			try {
				// Cloning keeps the original intact for getChangeMap. If cloning throws, infoClone
				// stays null and the blank address below is used instead.
				infoClone = (HttpStruct.AddressInfo) addressInfo.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		if (infoClone == null) {
			infoClone = new HttpStruct.AddressInfo();
			// No region yet: -1 is what MeChooseAddress takes for a level not chosen.
			infoClone.province = infoClone.city = infoClone.district = -1;
		}

		if (optionType == ADDRESS_OPTION_ADD) {
			setupTitle("新建地址");
		} else {
			setupTitle("编辑地址");
		}
	}

	@Override
	protected void updateView() {
		if (infoClone != null) {
			siteName.setText(infoClone.reciver);
			sitePhone.setText(infoClone.phoneno);
			siteCode.setText(infoClone.postcode);
			// The three region codes become one display string through AddressModel.
			siteArea.setText(AddressModel.getAddressValue(infoClone.province, infoClone.city, infoClone.district));
			siteAddress.setText(infoClone.address);
			siteMemo.setText(infoClone.memo);
		}
	}

	/**
	 * Checks run in order, and the first empty field shows its prompt and stops the save. The memo
	 * is optional and is never checked.
	 */
	void saveAddress() {
		if (TextUtils.isEmpty(infoClone.reciver)) {
			ToastUtil.showToast("请输入收货人姓名");
			return;
		}
		if (TextUtils.isEmpty(infoClone.phoneno)) {
			ToastUtil.showToast("请输入手机号码");
			return;
		}
		if (TextUtils.isEmpty(infoClone.postcode)) {
			ToastUtil.showToast("请输入邮编");
			return;
		}
		// A fresh address starts with province -1 and fails here until a region is chosen; a
		// result without a "state" extra gives 0 and fails as well.
		if (infoClone.province <= 0) {
			ToastUtil.showToast("请选择所在地区");
			return;
		}
		if (TextUtils.isEmpty(infoClone.address)) {
			ToastUtil.showToast("请输入详细地址");
			return;
		}

		HttpRequest.AddressOption requestOption = null;
		if (optionType == ADDRESS_OPTION_ADD) {
			requestOption = new HttpRequest.AddressOption();
			// Adding sends the whole copy.
			requestOption.addAddress(infoClone);
		}else if(optionType == ADDRESS_OPTION_EDIT){
			// Editing sends only the fields that differ from the original, keyed by the address
			// id. An empty map leaves requestOption null.
			HashMap<String, String> editMap = HttpStruct.AddressInfo.getChangeMap(addressInfo, infoClone);
			if(editMap.size()>0){
				requestOption = new HttpRequest.AddressOption();
				requestOption.editAddress(editMap, addressInfo.id);
			}
		}
		
		// Success broadcasts the change and goes back; a non-success code shows the server's
		// message and a network error shows its text, and in both cases the screen stays open.
		if(requestOption != null){
			HttpNetwork.getInstance().request(requestOption, new HttpNetwork.NetResponseCallback() {
				@Override
				public void onResponse(HttpRequestPacket request, HttpResponsePacket response) {
					if(response.code ==HttpNetwork.SUCCESS_RESPONCE_CODE){
						Intent intent=new Intent(Global.RECIVER_ADDRESS_CHANGE);
						MeAddAddress.this.sendBroadcast(intent);
						onBackClick();
					}else{
						ToastUtil.showToast(response.message);
					}
				}
			}, new HttpNetwork.NetErrorCallback() {
				@Override
				public void onError(HttpRequestPacket request, String errorMsg) {
					ToastUtil.showToast(errorMsg);
				}
			});
		}else{
			// No request is needed, for example an edit with nothing changed, so the screen just
			// closes.
			finish();
		}
	}

	/**
	 * The text rows all open MeEditAddress with a field key, the current value and a title. The
	 * same field key comes back in the result and selects which member of infoClone to update.
	 * Save leaves intent null, so nothing is launched.
	 */
	public void onBtnClick(View view) {
		Intent intent = null;
		switch (view.getId()) {
		case R.id.btn_name: {
			intent = new Intent(this, MeEditAddress.class);
			intent.putExtra("address_field", "address_name");
			intent.putExtra("address_value", infoClone.reciver);
			intent.putExtra("address_title", "收货人姓名");
		}
			break;
		case R.id.btn_phone: {
			intent = new Intent(this, MeEditAddress.class);
			intent.putExtra("address_field", "address_phone");
			intent.putExtra("address_value", infoClone.phoneno);
			intent.putExtra("address_title", "手机号码");
		}
			break;
		case R.id.btn_code: {
			intent = new Intent(this, MeEditAddress.class);
			intent.putExtra("address_field", "address_code");
			intent.putExtra("address_value", infoClone.postcode);
			intent.putExtra("address_title", "邮编");
		}
			break;
		case R.id.btn_area: {
			Intent chooseIntent = new Intent(this, MeChooseAddress.class);
			// Region codes travel under the keys "state", "city" and "area", with -1 meaning a
			// level not yet chosen.
			chooseIntent.putExtra("state", infoClone.province);
			chooseIntent.putExtra("city", infoClone.city);
			chooseIntent.putExtra("area", infoClone.district);

			// 设置界面动画
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			// The region picker uses its own request code, so onActivityResult can tell its result
			// from a text edit.
			startActivityForResult(chooseIntent, Global.ADDRESS_CHOOSE_REQUEST);
		}
			break;
		case R.id.btn_address: {
			intent = new Intent(this, MeEditAddress.class);
			intent.putExtra("address_field", "address_address");
			intent.putExtra("address_value", infoClone.address);
			intent.putExtra("address_title", "详细地址");
		}
			break;
		case R.id.btn_memo: {
			intent = new Intent(this, MeEditAddress.class);
			intent.putExtra("address_field", "address_memo");
			intent.putExtra("address_value", infoClone.memo);
			intent.putExtra("address_title", "备注");
		}
			break;
		case R.id.btn_save: {
			saveAddress();
		}
			break;
		}

		if (intent != null) {
			startActivityForResult(intent, Global.ADDRESS_EDIT_REQUEST);
			// 设置界面动画
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Global.ADDRESS_EDIT_REQUEST) {
			if (resultCode == Global.ADDRESS_EDIT_RESULT) {
				if (data != null) {
					String field = data.getStringExtra("address_field");
					String value = data.getStringExtra("address_value");
					// The keys match those sent by onBtnClick. An unrecognised key changes
					// nothing, but the rows are still redrawn.
					if (field.equals("address_name")) {
						infoClone.reciver = value;
					} else if (field.equals("address_phone")) {
						infoClone.phoneno = value;
					} else if (field.equals("address_code")) {
						infoClone.postcode = value;
					} else if (field.equals("address_address")) {
						infoClone.address = value;
					} else if (field.equals("address_memo")) {
						infoClone.memo = value;
					}
					updateView();
				}
			}
		} else {
			if (requestCode == Global.ADDRESS_CHOOSE_REQUEST) {
				// 调用城市选择
				if (resultCode == Global.ADDRESS_CHOOSE_RESULT) {
					if (data != null) {
						// A missing extra gives 0, which saveAddress treats as no region chosen.
						int state = data.getIntExtra("state", 0);
						int city = data.getIntExtra("city", 0);
						int area = data.getIntExtra("area", 0);
						infoClone.province = state;
						infoClone.city = city;
						infoClone.district = area;
						updateView();
					}
				}
			}
		}
	}
}
