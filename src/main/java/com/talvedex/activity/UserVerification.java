/*
 * Runs the identity verification screen, where a user submits either personal details with two ID
 * photos or company details with three certificate photos. Tapping a photo slot records its tag in
 * current_pic_tag and opens SelectPicture, and onSelectFinish saves the returned bitmap as a temp
 * file for that slot. Submitting a tab fills mUserExtand and, if verify() passes, uploads that
 * tab's photos under keys img1 to img5, which match the slot tags. onPostResult then swaps the
 * local paths for the names returned by the upload and calls request(), which closes the screen
 * only on a success code.
 */
package com.talvedex.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanvibex.activity.BaseActivity;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpRequestPacket;
import com.lanvibex.http.HttpResponsePacket;
import com.lanvibex.util.FileUpload;
import com.lanvibex.util.FileUtil;
import com.lanvibex.util.ImageUtil;
import com.lanvibex.util.ToastUtil;
import com.talvedex.Global;
import com.talvedex.R;
import com.talvedex.packet.HttpRequest;
import com.talvedex.packet.HttpStruct;
import com.talvedex.upload.HttpPostUpload;

import java.util.HashMap;
import java.util.Map;

/**
 * The activity is both the picture picker's listener and the upload listener, so every callback
 * lands on this instance and shares its fields.
 */
public class UserVerification extends BaseActivity implements SelectPicture.SelectPictureListener,HttpPostUpload.UploadListener{

    View person_root,company_root;
    Button tab_left,tab_right;
    ProgressDialog progressDialog;

    //注册用户的信息
    HttpStruct.UserExtand mUserExtand;

    //企业用户信息
    EditText c_name,c_contact,c_phone,c_business_no,c_represent,c_addr;
    ImageView c_business_pic,c_tax_pic,c_org_pic;
    /**
     * Local temp-file paths of the chosen company photos. They are null until a picture is picked
     * and are replaced, with the old file deleted, on each new pick.
     */
    String c_business_file,c_tax_file,c_org_file;
    //个人信息	
    EditText p_realname,p_phone,p_id,p_address;
    ImageView p_front,p_back;
    /**
     * Temp-file paths of the ID front and back photos, managed the same way as the company paths.
     */
    String p_front_file,p_back_file;
    
    int current_pic_tag = 0; //当前点击的图片

	@Override
	protected void initView() {
		setContentView(R.layout.user_verification);
		setupTitle("用户认证");

		person_root = findViewById(R.id.user_verfication_person_root);
		company_root = findViewById(R.id.user_verfication_company_root);
		// The person tab starts selected, matching the initial tab states set just below.
		person_root.setVisibility(View.VISIBLE);
		company_root.setVisibility(View.GONE);
		
		tab_left = (Button)findViewById(R.id.user_verification_person_tab);
		tab_right = (Button)findViewById(R.id.user_verification_company_tab);
		tab_left.setSelected(true);
		tab_right.setSelected(false);
		tab_left.setBackgroundResource(R.drawable.user_verification_tab_left);
		tab_right.setBackgroundDrawable(null);
		tab_left.setOnClickListener(tabClick);
		tab_right.setOnClickListener(tabClick);
		
		//company
		c_name = (EditText) findViewById(R.id.user_verification_company_name);
		c_contact = (EditText) findViewById(R.id.user_verification_company_contact);
		c_phone = (EditText) findViewById(R.id.user_verification_company_phone);
		c_addr = (EditText) findViewById(R.id.user_verification_company_address);
		c_represent = (EditText) findViewById(R.id.user_verification_company_represent);
		c_business_no = (EditText) findViewById(R.id.user_verification_company_business_no);
		c_business_pic = (ImageView)findViewById(R.id.user_verification_company_business_pic);
		c_tax_pic = (ImageView)findViewById(R.id.user_verification_company_tax_pic);
		c_org_pic = (ImageView)findViewById(R.id.user_verification_company_org_pic);
		// Tags 1 to 5 identify the photo slots. onSelectFinish uses them to pick which path field
		// to update, and the upload keys img1 to img5 follow the same numbering.
		c_business_pic.setTag(3);
		c_business_pic.setOnClickListener(picClick);
		c_tax_pic.setTag(4);
		c_tax_pic.setOnClickListener(picClick);
		c_org_pic.setTag(5);
		c_org_pic.setOnClickListener(picClick);
		
		//person
		p_realname = (EditText)findViewById(R.id.user_verification_person_realname);
		p_address = (EditText)findViewById(R.id.user_verification_person_address);
		p_phone = (EditText)findViewById(R.id.user_verification_person_phone);
		p_id = (EditText)findViewById(R.id.user_verification_person_id);
		p_front = (ImageView)findViewById(R.id.user_verification_person_front);
		p_back = (ImageView)findViewById(R.id.user_verification_person_back);
		p_front.setTag(1);
		p_front.setOnClickListener(picClick);
		p_back.setTag(2);
		p_back.setOnClickListener(picClick);
		
		// All paths are still null here, so every slot shows the add placeholder.
		updatePictureView();
	}

	private View.OnClickListener tabClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the two tabs use this listener, so any view other than tab_left is treated as
			// the company tab.
			if(v == tab_left){
				tab_left.setSelected(true);
				tab_right.setSelected(false);
				person_root.setVisibility(View.VISIBLE);
				company_root.setVisibility(View.GONE);
				tab_left.setBackgroundResource(R.drawable.user_verification_tab_left);
				tab_right.setBackgroundDrawable(null);
			}
			else{
				tab_right.setSelected(true);
				tab_left.setSelected(false);
				person_root.setVisibility(View.GONE);
				company_root.setVisibility(View.VISIBLE);
				tab_right.setBackgroundResource(R.drawable.user_verfication_tab_right);
				tab_left.setBackgroundDrawable(null);
			}
		}
	};
	private View.OnClickListener picClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag must be stored before the picker opens, because onSelectFinish reads it to
			// know which slot the picture belongs to.
			current_pic_tag = (Integer)v.getTag();
			// The listener is handed over through a static field because startActivity cannot pass
			// a callback object to SelectPicture.
			SelectPicture.g_listener = UserVerification.this;
			startActivity(new Intent(UserVerification.this, SelectPicture.class));
		}
	};
	
	@Override
	public void onBackClick() {
		// The screen finishes only when the user confirms the dialog. Cancelling leaves all
		// entered data in place.
		ToastUtil.showAlertDialog(this, "温馨提示", "您确定要放弃上传认证资料吗？", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// Routes the hardware back key through the same confirmation as the title-bar back button.
		onBackClick();
	}
	
	public void onBtnClick(View btn) {
		// Each submit builds a fresh mUserExtand, so fields from the other tab never carry over.
		// account_type is 1 for a person and 2 for a company.
		if(btn.getId() == R.id.user_verfication_person_ok){
			//提交个人认证信息
			mUserExtand = new HttpStruct.UserExtand();
			mUserExtand.account_type = 1;
			// Global.uid must hold a decimal integer, because Integer.parseInt throws on anything
			// else.
			mUserExtand.uid = Integer.parseInt(Global.uid);
			mUserExtand.per_name = p_realname.getText().toString();
			mUserExtand.per_contact = p_phone.getText().toString();
			mUserExtand.per_ic = p_id.getText().toString();
			mUserExtand.addr_detail = p_address.getText().toString();
			// At this point the picture fields hold local paths. They are overwritten with the
			// uploaded names in onPostResult before request() sends them.
			mUserExtand.per_positive_pic = p_front_file;
			mUserExtand.per_negative_pic = p_back_file;
			
			// verify() alone decides whether to go on. When it returns false, only a toast is
			// shown and nothing is uploaded.
			if(!mUserExtand.verify()){
				ToastUtil.showToast("请填写好每一项资料再提交");
			}
			else{
				// Any earlier dialog is closed before the reference is replaced, so no dialog is
				// left open without a handle.
				ToastUtil.closeDialog(progressDialog);
				progressDialog = ToastUtil.showProgressDialog(this, "正在上传资料");
				
				Map<String, String> files = new HashMap<>();
				// The keys must match the ones onPostResult checks, or the uploaded names never
				// reach mUserExtand.
				files.put("img1", p_front_file);
				files.put("img2", p_back_file);
				FileUpload.upload_auction(FileUpload.UploadType.Upload_Img, files, this);
			}
		}
		else if(btn.getId() == R.id.user_verfication_company_ok){
			mUserExtand = new HttpStruct.UserExtand();
			mUserExtand.account_type = 2;
			mUserExtand.uid = Integer.parseInt(Global.uid);
			mUserExtand.com_name = c_name.getText().toString();
			mUserExtand.com_contact = c_contact.getText().toString();
			mUserExtand.com_phone = c_phone.getText().toString();
			mUserExtand.com_business_no = c_business_no.getText().toString();
			mUserExtand.com_legal_represent = c_represent.getText().toString();
			mUserExtand.addr_detail = c_addr.getText().toString();
			mUserExtand.com_business_pic = c_business_file;
			mUserExtand.com_tax_pic = c_tax_file;
			mUserExtand.com_org_pic = c_org_file;
			
			if(!mUserExtand.verify()){
				ToastUtil.showToast("请填写好每一项资料再提交");
			}
			else{
				ToastUtil.closeDialog(progressDialog);
				progressDialog = ToastUtil.showProgressDialog(this, "正在上传资料");
				
				Map<String, String> files = new HashMap<>();
				files.put("img3", c_business_file);
				files.put("img4", c_tax_file);
				files.put("img5", c_org_file);
				
				FileUpload.upload_auction(FileUpload.UploadType.Upload_Img, files, this);

			}
		}
	}

	@Override
	public void onSelectCancel() {
	}
	@Override
	public void onSelectFinish(Bitmap bitmap) {
		if(bitmap == null){
			ToastUtil.showToast("获取图像失败~");
		}
		else{
			//zoom
			Bitmap tempBm = ImageUtil.zoomImg(bitmap, 800, 800);
			bitmap.recycle();
			String filePath = ImageUtil.saveBitmapToTemp(tempBm);
			// The previous temp file for the slot is deleted before its path is replaced. A tag
			// outside 1 to 5 leaves every slot unchanged.
			if(current_pic_tag == 1){
				deleteTmp(p_front_file);
				p_front_file = filePath;
			}
			else if(current_pic_tag == 2){
				deleteTmp(p_back_file);
				p_back_file = filePath;
			}
			else if(current_pic_tag == 3){
				deleteTmp(c_business_file);
				c_business_file = filePath;
			}
			else if(current_pic_tag == 4){
				deleteTmp(c_tax_file);
				c_tax_file = filePath;
			}
			else if(current_pic_tag == 5){
				deleteTmp(c_org_file);
				c_org_file = filePath;
			}
			updatePictureView();
		}
	}
	private void deleteTmp(String file){
		// An empty or null path means no picture was picked, so there is nothing to delete.
		if(!TextUtils.isEmpty(file)){
			FileUtil.deleteFile(file);
		}
	}

	/**
	 * Rebuilds all five thumbnails from the current paths, decoding each at about 200×200. An
	 * empty path shows the add placeholder instead.
	 */
	void updatePictureView(){
		if(!TextUtils.isEmpty(p_front_file)){
			p_front.setImageBitmap(ImageUtil.decodeSampledBitmapFromFile(p_front_file, 200, 200));
		}
		else{
			p_front.setImageResource(R.drawable.auction_songpai_add);
		}
		if(!TextUtils.isEmpty(p_back_file)){
			p_back.setImageBitmap(ImageUtil.decodeSampledBitmapFromFile(p_back_file, 200, 200));
		}
		else{
			p_back.setImageResource(R.drawable.auction_songpai_add);
		}
		if(!TextUtils.isEmpty(c_business_file)){
			c_business_pic.setImageBitmap(ImageUtil.decodeSampledBitmapFromFile(c_business_file, 200, 200));
		}
		else{
			c_business_pic.setImageResource(R.drawable.auction_songpai_add);
		}
		if(!TextUtils.isEmpty(c_tax_file)){
			c_tax_pic.setImageBitmap(ImageUtil.decodeSampledBitmapFromFile(c_tax_file, 200, 200));
		}
		else{
			c_tax_pic.setImageResource(R.drawable.auction_songpai_add);
		}
		if(!TextUtils.isEmpty(c_org_file)){
			c_org_pic.setImageBitmap(ImageUtil.decodeSampledBitmapFromFile(c_org_file, 200, 200));
		}
		else{
			c_org_pic.setImageResource(R.drawable.auction_songpai_add);
		}
	}
	
	
	@Override
	public void onProgressUpdate(long sendSize, long totalSize, Object tag) {
		if (progressDialog != null) {
			// Sizes arrive in bytes and are shown in kilobytes. For example, a totalSize of
			// 2,560,000 gives a max of 2500.
			progressDialog.setProgressNumberFormat("%dkb / %dkb");
			progressDialog.setMax((int)totalSize/1024);
			progressDialog.setProgress((int)sendSize/1024);
		}
		
	}
	@Override
	public void onPostResult(Object tag,HashMap<String, String> filenames) {
		// A null or empty result counts as a failed upload. The dialog is closed and nothing is
		// sent, so the user can submit again.
		if(filenames != null && filenames.size() > 0){
			// Only keys present in the result overwrite their fields. Any field without a returned
			// name keeps its local path.
			for(String key : filenames.keySet()){
				String val = filenames.get(key);
				if("img1".equals(key)){
					mUserExtand.per_positive_pic = val;
				}
				else if("img2".equals(key)){
					mUserExtand.per_negative_pic = val;
				}
				else if("img3".equals(key)){
					mUserExtand.com_business_pic = val;
				}
				else if("img4".equals(key)){
					mUserExtand.com_tax_pic = val;
				}
				else if("img5".equals(key)){
					mUserExtand.com_org_pic = val;
				}
			}
			request();
		}
		else{
			ToastUtil.showToast("上传资料图片失败，请重新再试");
			ToastUtil.closeDialog(progressDialog);
		}
	}
	
	/**
	 * Sends the verification packet built from mUserExtand, which by now holds the uploaded
	 * picture names.
	 */
	private void request(){
		HttpRequest.VerificationUser cmd = new HttpRequest.VerificationUser(mUserExtand);
        HttpNetwork.getInstance().request(cmd, new HttpNetwork.NetResponseCallback() {
            @Override
            public void onResponse(HttpRequestPacket request, HttpResponsePacket response) {
                // The server's message is shown whatever the code. The screen closes only on
                // SUCCESS_RESPONCE_CODE and otherwise stays open for another try.
                ToastUtil.showToast(response.message);
				ToastUtil.closeDialog(progressDialog);
				if(response.code == HttpNetwork.SUCCESS_RESPONCE_CODE){
					finish();
				}
            }
        }, new HttpNetwork.NetErrorCallback() {
            @Override
            public void onError(HttpRequestPacket request, String errorMsg) {
                ToastUtil.showToast("提交认证资料失败，请重新再试");
				ToastUtil.closeDialog(progressDialog);
            }
        });
	}
	
}
