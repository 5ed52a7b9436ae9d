/*
 * Gives single-call access to the sellhistory table: each method opens a writable database through
 * DBHelper, runs one statement, then closes both the database and the helper, so no connection is
 * kept between calls.
 */
package com.dalmetra.mai.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HistoryDao {

	private DBHelper helper;
	private SQLiteDatabase db;
	private Context context;

	public HistoryDao(Context context) {
		this.context = context;
		helper = new DBHelper(context);
	}

	public void addHistory(String name, int cid) {
		db = helper.getWritableDatabase();
		// Values bind by position to _id, name and cid; _id gets null and cid is sent as its
		// decimal text.
		db.execSQL("insert into sellhistory values(?,?,?)", new String[] { null,
				name, String.valueOf(cid) });
		db.close();
		helper.close();
	}

	public List<HashMap<String, String>> getAllSellHistory() {

		List<HashMap<String, String>> datas = new ArrayList<HashMap<String, String>>();

		db = helper.getWritableDatabase();
		Cursor cursor = db.rawQuery("select * from sellhistory", null);

		while (cursor.moveToNext()) {
			HashMap<String, String> data = new HashMap<String, String>();
			// Columns are read by index in table order, 1 for name and 2 for cid, and cid goes
			// back to text, e.g. 7 becomes "7".
			String name = cursor.getString(1);
			int cid = cursor.getInt(2);
			data.put("name", name);
			data.put("cid", cid + "");
			datas.add(data);
		}
		cursor.close();
		db.close();
		helper.close();
		return datas;

	}

	public void deleteSellHistory() {

		db = helper.getWritableDatabase();
		db.execSQL("delete from sellhistory");
		db.close();
		helper.close();

	}

	public boolean existHistoryName(String name) {
		db = helper.getWritableDatabase();
		Cursor cursor = db.rawQuery("select * from sellhistory where name=?",
				new String[] { name });

		boolean exists = false;
		// One matching row is enough for true, so duplicate names do not change the result.
		if (cursor.moveToFirst()) {
			exists = true;
		}
		cursor.close();
		db.close();
		helper.close();
		return exists;
	}

}
