/*
 * Stores string, int and boolean settings in the app's private "config" preferences through one
 * lazily created instance. Every read and write looks the preferences up again from the
 * application object, so the application must already be created.
 */
package com.lanvibex.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvedex.TalvedexApplication;

/**
 * 本地配置：保存在应用的 SharedPreferences 中，下次启动时仍可读取。
 */
public class Config {

	private static Config instance;

	public static synchronized Config getInstance() {
		if (instance == null)
			instance = new Config();
		return instance;
	}

	private SharedPreferences prefs() {
		return TalvedexApplication.getInstance().getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	/** 未保存过的键返回 "" */
	public String get(String key) {
		return prefs().getString(key, "");
	}

	public void set(String key, String value) {
		// commit writes to disk on the calling thread before it returns, and its success flag is
		// dropped.
		prefs().edit().putString(key, value).commit();
	}

	public int getInt(String key, int defValue) {
		return prefs().getInt(key, defValue);
	}

	public void setInt(String key, int value) {
		prefs().edit().putInt(key, value).commit();
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs().getBoolean(key, defValue);
	}

	public void setBoolean(String key, boolean value) {
		prefs().edit().putBoolean(key, value).commit();
	}
}
