/*
 * Collects an auction item's name, description, four prices and up to three photos, then submits
 * them in two stages. Photos arrive from SelectPicture through onSelectFinish and are scaled and
 * saved as temp files. Their paths fill filepaths, and the three slots show those images followed
 * by one add slot. On confirm the form is checked, an Auction is filled, and the files are
 * uploaded under keys img0, img1 and so on. onPostResult then attaches the returned filenames and
 * request() posts the auction. One progress dialog spans both stages and is closed by the callback
 * that ends the flow.
 */
package com.talvedex.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanvibex.activity.BaseActivity;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpRequestPacket;
import com.lanvibex.http.HttpResponsePacket;
import com.lanvibex.util.FileUpload;
import com.lanvibex.util.FileUtil;
import com.lanvibex.util.ImageUtil;
import com.lanvibex.util.SystemUtil;
import com.lanvibex.util.ToastUtil;
import com.talvedex.Global;
import com.talvedex.R;
import com.talvedex.packet.HttpRequest;
import com.talvedex.packet.HttpStruct;
import com.talvedex.upload.HttpPostUpload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuctionSongpai extends BaseActivity implements SelectPicture.SelectPictureListener, HttpPostUpload.UploadListener {

	@Override
    protected void initView() {
        setContentView(R.layout.auction_songpai);
        setupTitle("我要送拍");

        et_name = (EditText) findViewById(R.id.auction_songpai_name);
        et_desc = (EditText) findViewById(R.id.auction_songpai_desc);
        et_keepprice = (EditText) findViewById(R.id.auction_songpai_keepprice);
        et_startprice = (EditText) findViewById(R.id.auction_songpai_startprice);
        et_marketprice = (EditText) findViewById(R.id.auction_songpai_marketprice);
        et_addprice = (EditText) findViewById(R.id.auction_songpai_addprice);
        
        et_startprice.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				// isDigitsOnly rejects a decimal point or minus sign, so such input leaves the
				// increment field as it was.
				if (!TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text)) {
					double price = Double.parseDouble(text);
					// bid increment: 10% of the start price, rounded down to tens, kept within 10..500
					int tens = (int) (0.1 * price / 10.0);
					// Example: start price 2350 gives 23.5, cast to 23, then 230. Start price 50
					// gives 0, raised to 10. Start price 8000 gives 800, capped at 500.
					int addprice = tens * 10;
					if (addprice < 10) {
						addprice = 10;
					}
					if (addprice > 500) {
						addprice = 500;
					}
					et_addprice.setText(String.valueOf(addprice));
				}
			}
		});
        int[] picId = { 
	        R.id.auction_songpai_pic_0,
	        R.id.auction_songpai_pic_1,
	        R.id.auction_songpai_pic_2 };
        int[] defId = {
        	R.id.auction_songpai_pic_def_0,
        	R.id.auction_songpai_pic_def_1,
        	R.id.auction_songpai_pic_def_2 };
        int[] rootId = {
        	R.id.auction_songpai_pic_root_0,
        	R.id.auction_songpai_pic_root_1,
        	R.id.auction_songpai_pic_root_2
        };
        // Each slot's tag holds its index, so the two shared listeners can tell which slot was
        // touched.
        for (int i = 0; i < 3; i++) {
        	iv_picture[i] = (ImageView)findViewById(picId[i]);
        	iv_default[i] = (ImageView)findViewById(defId[i]);
        	v_root[i] = findViewById(rootId[i]);
        	iv_picture[i].setTag(i); 	
        	iv_picture[i].setOnLongClickListener(picLongClick);
        	iv_picture[i].setOnClickListener(picClick);
        }
        // With no photos yet, slot 0 shows the add icon and slots 1 and 2 are hidden.
        updatePictureView();
	}
	
	EditText et_name;
	EditText et_desc;
	EditText et_keepprice;
	EditText et_startprice;
	EditText et_marketprice;
	EditText et_addprice;
	
	/**
	 * Slot views are indexed 0..2 like filepaths. The order of filepaths also sets the img keys
	 * used for upload, and defaultIndex of -1 means no cover photo is chosen.
	 */
	View[] v_root = new View[3];
	ImageView[] iv_default = new ImageView[3];
	ImageView[] iv_picture = new ImageView[3];
	List<String> filepaths = new ArrayList<String>();
	int defaultIndex = -1;
	
	private View.OnClickListener picClick = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			int index = (Integer)v.getTag();
			// The slot whose index equals the photo count is the add slot. Its tag is at most 2,
			// so picking only starts while fewer than three photos exist. The result returns
			// through the static listener to onSelectFinish.
			if (index == filepaths.size()) {
				SelectPicture.g_listener = AuctionSongpai.this;
				startActivity(new Intent(AuctionSongpai.this, SelectPicture.class));
			} else {
				defaultIndex = index;
				updatePictureView();
			}
		}
	};
	
	private View.OnLongClickListener picLongClick = new View.OnLongClickListener() {	
		@Override
		public boolean onLongClick(View v) {
			int index = (Integer)v.getTag();
			// Returning false on the add slot leaves the long press unconsumed.
			if (index == filepaths.size()) {
				return false;
			}
			// Later photos shift down one slot after the removal, so the cover resets to the first
			// photo instead of following the one that moved.
			String path = filepaths.remove(index);
			FileUtil.deleteFile(path);
			if (filepaths.size() > 0) {
				defaultIndex = 0;
			} else {
				defaultIndex = -1;
			}
			updatePictureView();
			return true;
		}
	};
	
	void updatePictureView() {
		for (int i = 0; i < 3; i++) {
			// Slots up to the photo count are shown. Example: with one photo, slot 0 shows it,
			// slot 1 shows the add icon and slot 2 is invisible. With three photos, no add slot
			// appears.
			if (i > filepaths.size()) {
				v_root[i].setVisibility(View.INVISIBLE);
			} else {
				v_root[i].setVisibility(View.VISIBLE);
				iv_picture[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
				if (i == filepaths.size()) {
					iv_picture[i].setImageResource(R.drawable.auction_songpai_add);
				} else {
					// Each refresh decodes every photo again, sampled down to about 200x200 for
					// the thumbnail.
					iv_picture[i].setImageBitmap(ImageUtil.decodeSampledBitmapFromFile(filepaths.get(i), 200, 200));
				}
				iv_default[i].setVisibility(defaultIndex == i ? View.VISIBLE : View.GONE);
			}
		}
	}
	
	@Override
	public void onBackClick() {
		// The screen only closes after the user confirms in the dialog.
		ToastUtil.showAlertDialog(this, "温馨提示", "您确定要放弃送拍拍品吗？", new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// The hardware back key goes through the same confirmation as the title back button.
		onBackClick();
	}
	
	public void onBtnClick(View btn) {
		if (btn.getId() == R.id.auction_songpai_ok) {
			String name = et_name.getText().toString();
			String desc = et_desc.getText().toString();
			String keepPrice = et_keepprice.getText().toString();
			String startPrice = et_startprice.getText().toString();
			String marketPrice = et_marketprice.getText().toString();
			String addprice = et_addprice.getText().toString();
			// Fields are checked top to bottom. The first empty one shows a toast, gets the
			// keyboard, and stops the submit.
			if (TextUtils.isEmpty(name)) {
				ToastUtil.showToast("请填写宝贝名称");
				SystemUtil.showSoftInput(et_name);
				return;
			}
			if (TextUtils.isEmpty(desc)) {
				ToastUtil.showToast("请简单描述下宝贝");
				SystemUtil.showSoftInput(et_desc);
				return;
			}
			if (TextUtils.isEmpty(keepPrice)) {
				ToastUtil.showToast("请设置宝贝的保留价");
				SystemUtil.showSoftInput(et_keepprice);
				return;
			}
			if (TextUtils.isEmpty(startPrice)) {
				ToastUtil.showToast("请设置宝贝的起拍价");
				SystemUtil.showSoftInput(et_startprice);
				return;
			}
			if (TextUtils.isEmpty(marketPrice)) {
				ToastUtil.showToast("请设置宝贝的市场价");
				SystemUtil.showSoftInput(et_marketprice);
				return;
			}
			if (TextUtils.isEmpty(addprice)) {
				ToastUtil.showToast("请设置宝贝的加价幅度");
				SystemUtil.showSoftInput(et_addprice);
				return;
			}
			if (filepaths.size() == 0) {
				ToastUtil.showToast("请至少上传一张宝贝图片");
				return;
			}
			// Any earlier dialog is closed first, so repeated taps don't stack dialogs.
			ToastUtil.closeDialog(progressDialog);
			progressDialog = ToastUtil.showProgressDialog(this, "正在上传宝贝");
			Map<String, String> files = new HashMap<String, String>();
			for (int i = 0; i < filepaths.size(); i++) {
				// These keys must match the "img" + defaultIndex key that onPostResult uses to
				// find the cover.
				files.put("img" + i, filepaths.get(i));
			}
			// Kept in a field because the picture names are added later, when the upload reports
			// back in onPostResult.
			auction = new HttpStruct.Auction();
			auction.keepprice = Double.parseDouble(keepPrice);
			auction.marketprice = Double.parseDouble(marketPrice);
			auction.startprice = Double.parseDouble(startPrice);
			auction.addprice = Double.parseDouble(addprice);
			auction.seller_id = Integer.parseInt(Global.uid);
			auction.seller_name = Global.userInfo.name;
			auction.goodsname = name;
			auction.detail = new HttpStruct.AuctionAtt();
			auction.detail.content = desc;
			// Progress comes back through onProgressUpdate and the result through onPostResult.
			FileUpload.upload_auction(FileUpload.UploadType.Upload_Img, files, this);
		}
	}
	
	@Override
	public void onSelectCancel() {
	
	}

	@Override
	public void onSelectFinish(Bitmap bitmap) {
		if (bitmap == null) {
			ToastUtil.showToast("获取图像失败~");
		} else {
			// The photo is scaled to fit within 1200x1200. The source bitmap is then recycled, and
			// the scaled copy is saved to a temp file whose path is kept.
			Bitmap zoomed = ImageUtil.zoomImg(bitmap, 1200, 1200);
			bitmap.recycle();
			String filePath = ImageUtil.saveBitmapToTemp(zoomed);
			filepaths.add(filePath);
			updatePictureView();
		}
	}
	
	
	ProgressDialog progressDialog;
	HttpStruct.Auction auction;
	
	@Override
	public void onProgressUpdate(long finishSize, long totalSize, Object obj) {
		if (progressDialog != null) {
			progressDialog.setProgressNumberFormat("%dkb / %dkb");
			// Sizes are shown in kilobytes.
			progressDialog.setMax((int)totalSize / 1024);
			progressDialog.setProgress((int)finishSize / 1024);
		}
	}
	
	@Override
	public void onPostResult(Object obj, HashMap<String, String> filenames) {
		// A null or empty map is treated as a failed upload.
		if (filenames != null && filenames.size() > 0) {
			auction.albums = new ArrayList<HttpStruct.AuctionAlbums>();
			for (String key : filenames.keySet()) {
				// If no cover was picked, photo img0 becomes the cover.
				if (defaultIndex < 0) {
					defaultIndex = 0;
				}
				String filename = filenames.get(key);
				// Example: with defaultIndex 1, the server filename for key "img1" becomes
				// goods_pic. Every filename is also added to albums, in the map's iteration order.
				String defaultKey = "img" + defaultIndex;
				if (defaultKey.equals(key)) {
					auction.goods_pic = filename;
				}
				auction.albums.add(HttpStruct.AuctionAlbums.createAuctionPic(filename));
			}
			request();
		} else {
			ToastUtil.showToast("上传宝贝图片失败，请重新再试");
			ToastUtil.closeDialog(progressDialog);
		}
	}
	
	private void request() {
		// The topic id comes from the launching intent and falls back to 0 when it is absent.
		int tid = getIntent().getIntExtra("tid", 0);	
		HttpRequest.CreateTopicAuction cmd = new HttpRequest.CreateTopicAuction(tid, auction);	
		HttpNetwork.NetResponseCallback onSuccess = new HttpNetwork.NetResponseCallback() {		
			@Override
			public void onResponse(HttpRequestPacket request, HttpResponsePacket response) {
				// The server message is shown either way, but only the success code closes the
				// screen.
				ToastUtil.showToast(response.message);
				ToastUtil.closeDialog(progressDialog);
				if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE) {
					AuctionSongpai.this.finish();
				}
			}
		};
		HttpNetwork.NetErrorCallback onError = new HttpNetwork.NetErrorCallback() {		
			@Override
			public void onError(HttpRequestPacket request, String errorMsg) {
				ToastUtil.showToast("送拍失败，请重新再试");
				ToastUtil.closeDialog(progressDialog);
			}
		};
		HttpNetwork.getInstance().request(cmd, onSuccess, onError);
	}
}
