/*
 * Loads, shrinks and saves bitmaps. Files are decoded at a reduced sample size, bitmaps are scaled
 * down onto a new canvas, and results are written as JPEG or PNG, with temp files placed in
 * FileUtil's temp/ store folder.
 */
package com.lanvibex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import com.talvedex.TalvedexApplication;

public class ImageUtil {

	/**
	 * 按目标尺寸抽样解码图片文件，得到不小于 reqWidth x reqHeight 的缩略图。
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the image's width and height into options and allocates no
		// pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		int inSampleSize = 1;
		if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
			int halfHeight = options.outHeight / 2;
			int halfWidth = options.outWidth / 2;
			// The sample size doubles while half the image still covers the request: 4000x3000 for
			// 400x300 goes 2, 4, 8 and stops at 8 because 2000/8 is 250, so the image decodes at
			// 500x375.
			while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 等比缩小到 width x height 以内（不放大）。总是返回新的 Bitmap，调用者可回收原图。
	 */
	public static Bitmap zoomImg(Bitmap bm, int width, int height) {
		// The scale is capped at 1 so small images keep their size: 1000x500 into 200x200 gives
		// 0.2 and a 200x100 result.
		float scale = Math.min(1f, Math.min((float) width / bm.getWidth(), (float) height / bm.getHeight()));
		int w = Math.max(1, Math.round(bm.getWidth() * scale));
		int h = Math.max(1, Math.round(bm.getHeight() * scale));
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(bm, null, new Rect(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
		return result;
	}

	/** 存为临时 jpg 文件，每次一个新文件，返回路径；失败返回 null */
	public static String saveBitmapToTemp(Bitmap bm) {
		try {
			// createTempFile picks a unique name in that folder, so earlier temp images are not
			// replaced.
			File file = File.createTempFile("img", ".jpg", new File(FileUtil.getStorePath("temp/")));
			if (saveBitmap(bm, file.getAbsolutePath()))
				return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/** 按文件后缀存为 png 或 jpg */
	public static boolean saveBitmap(Bitmap bm, String path) {
		Bitmap.CompressFormat format = path.endsWith(".png") ? Bitmap.CompressFormat.PNG
				: Bitmap.CompressFormat.JPEG;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			// Quality 90 applies to JPEG; PNG output is lossless and ignores it.
			return bm.compress(format, 90, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static Bitmap loadBitmap(int resId) {
		return BitmapFactory.decodeResource(TalvedexApplication.getInstance().getResources(), resId);
	}
}
