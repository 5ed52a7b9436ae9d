/*
 * Holds app-wide mutable state for the logged-in user, plus shared constants for activity request
 * and result codes and broadcast actions.
 */
package com.talvedex;

import com.talvedex.packet.HttpStruct;

public class Global {
	/**
	 * Logged-in user id as a decimal string; empty when logged out.
	 */
	public static String uid = "";
	/**
	 * MeFragment.request replaces this with each successful user info reply, and MeFragment's edit
	 * entries read fields from it.
	 */
	public static HttpStruct.UserInfo userInfo;
	public static String uname;
	public static int isVip;

	/**
	 * 验证码重发间隔（秒）
	 */
	public static int AuthSendTime = 60;

	/**
	 * 分页加载的起始页
	 */
	public static int LOAD_PAGE_BEGIN = 0;

	// startActivityForResult 的请求码与结果码
	public static final int ADDRESS_EDIT_REQUEST = 101;
	public static final int ADDRESS_CHOOSE_REQUEST = 102;
	public static final int ORDER_BAIL_PAY_REQUEST = 103;

	/**
	 * Result codes start at 201 and request codes at 101, so no request code here equals a result
	 * code.
	 */
	public static final int ADDRESS_EDIT_RESULT = 201;
	public static final int ADDRESS_CHOOSE_RESULT = 202;
	public static final int ORDER_CHOOSE_ADDRESS_RESULT = 203;
	public static final int ORDER_BAIL_PAY_RESULT = 204;

	// 广播
	public static final String RECIVER_ADDRESS_CHANGE = "com.talvedex.RECIVER_ADDRESS_CHANGE";
	public static final String RECIVER_FOCUS_CHANGE = "com.talvedex.RECIVER_FOCUS_CHANGE";
	public static final String RECIVER_ORDER_CHANGE = "com.talvedex.RECIVER_ORDER_CHANGE";
}
