/*
 * Copies a bundled database from assets into the app's database folder when the file is not there
 * yet, then opens the copy read-only.
 */
package com.lanvibex.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 打开随应用发布的只读数据库：assets 中的 "名称.db" 第一次使用时复制到应用的数据库目录。
 */
public class SqliteUtil {

	private String assetName;

	public SqliteUtil(String dbName) {
		// Only the asset name is fixed here; the file name comes from openDatabase's argument, so
		// the two can differ.
		assetName = dbName + ".db";
	}

	public SQLiteDatabase openDatabase(Context context, String dbName) {
		File dbFile = context.getDatabasePath(dbName + ".db");
		if (!dbFile.exists()) {
			dbFile.getParentFile().mkdirs();
			try {
				InputStream in = context.getAssets().open(assetName);
				OutputStream out = new FileOutputStream(dbFile);
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
				out.close();
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
				// A failed copy removes the partial file, so the next call tries the copy again
				// instead of opening a truncated file.
				dbFile.delete();
			}
		}
		return SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
	}
}
