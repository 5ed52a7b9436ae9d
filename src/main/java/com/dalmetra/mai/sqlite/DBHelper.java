/*
 * Creates and versions a local SQLite database with one sale-history table holding an integer _id,
 * a name and an integer cid; a version change drops the table and recreates it empty.
 */
package com.dalmetra.mai.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	private static final String DBNAME = "HISTORYDB";
	private static final int VERSION = 2;

	public DBHelper(Context context) {
		super(context, DBNAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// 拍卖历史记录表
		StringBuilder sql = new StringBuilder();
		sql.append("create table sellhistory");
		sql.append("(");
		sql.append("_id");
		sql.append(" integer,");
		sql.append("name");
		sql.append(" varchar(100),");
		sql.append("cid");
		sql.append(" integer");
		sql.append(")");
		db.execSQL(sql.toString());

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every stored row is lost here, because the old and new version numbers are never
		// consulted.
		db.execSQL("drop table sellhistory");
		onCreate(db);
	}
}
