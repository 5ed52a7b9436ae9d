package com.talvedex.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.lanvibex.activity.BaseActivity;
import com.talvedex.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bottom menu that gets one picture from the camera or the gallery and hands it to g_listener:
 * onSelectFinish with the bitmap (null when it could not be read), or onSelectCancel. The caller
 * owns the bitmap. The listener is cleared once it has been called.
 */
public class SelectPicture extends BaseActivity {

	public interface SelectPictureListener {
		void onSelectCancel();

		void onSelectFinish(Bitmap bitmap);
	}

	public static SelectPictureListener g_listener;

	static final int REQUEST_TAKE_PHOTO = 1;
	static final int REQUEST_PICK_PHOTO = 2;
	/**
	 * Gallery pictures are decoded at no less than this size, the largest the callers scale to.
	 */
	static final int MAX_SIZE = 1200;

	@Override
	protected void initView() {
		setContentView(R.layout.select_picture_menu);

		findViewById(R.id.btn_take_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without EXTRA_OUTPUT the camera returns its picture in the "data" extra.
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_TAKE_PHOTO);
			}
		});
		findViewById(R.id.btn_pick_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_PICK_PHOTO);
			}
		});
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

	@Override
	public void onBackPressed() {
		cancel();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK || data == null) {
			cancel();
			return;
		}
		Bitmap bitmap = null;
		if (requestCode == REQUEST_TAKE_PHOTO) {
			if (data.getExtras() != null) {
				bitmap = (Bitmap) data.getExtras().get("data");
			}
		} else if (requestCode == REQUEST_PICK_PHOTO) {
			bitmap = decodeUri(data.getData());
		}
		SelectPictureListener listener = g_listener;
		g_listener = null;
		if (listener != null) {
			listener.onSelectFinish(bitmap);
		}
		finish();
	}

	void cancel() {
		SelectPictureListener listener = g_listener;
		g_listener = null;
		if (listener != null) {
			listener.onSelectCancel();
		}
		finish();
	}

	/**
	 * Reads the picture twice: bounds first, then the pixels halved while both sides stay at or
	 * above MAX_SIZE. Null when it cannot be read.
	 */
	Bitmap decodeUri(Uri uri) {
		if (uri == null) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();

			int inSampleSize = 1;
			while (options.outWidth / (inSampleSize * 2) >= MAX_SIZE && options.outHeight / (inSampleSize * 2) >= MAX_SIZE) {
				inSampleSize *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = inSampleSize;
			in = getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
