/*
 * Resolves and creates folders under the app's own storage area, and deletes files by path.
 */
package com.lanvibex.util;

import android.content.Context;

import java.io.File;

import com.talvedex.TalvedexApplication;

public class FileUtil {

	/**
	 * 应用的存储目录下的子目录（sub 以 "/" 结尾，如 "temp/"），不存在时创建。优先用外部存储。
	 */
	public static String getStorePath(String sub) {
		Context context = TalvedexApplication.getInstance();
		File root = context.getExternalFilesDir(null);
		// getExternalFilesDir returns null when external storage is not available, so internal
		// storage is used instead.
		if (root == null)
			root = context.getFilesDir();
		String path = root.getAbsolutePath() + "/" + sub;
		new File(path).mkdirs();
		return path;
	}

	/** 分享等用的临时图片文件 */
	public static String getTmpFile() {
		// The name is fixed, so each call gives the same path and a new save overwrites the last
		// one.
		return getStorePath("temp/") + "tmp.jpg";
	}

	/** 文件不存在时什么也不做 */
	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}
}
