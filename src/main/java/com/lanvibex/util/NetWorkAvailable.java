/*
 * Reports whether any network known to the ConnectivityManager is in the CONNECTED state. It scans
 * getAllNetworkInfo in order and stops at the first match. A missing service or a null list yields
 * false. Each entry inspected prints its index, state and type name to standard output.
 */
package com.lanvibex.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkAvailable {
	/**
	 * 检测是否有网络；
	 */
	public static boolean  isNetworkAvailable(Activity act) {
	    Context context = act.getApplicationContext();
	    // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
	    ConnectivityManager connectivity = (ConnectivityManager) context
	            .getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (connectivity == null) {
	        return false;
	    } else {
	        // 获取网络连接管理的对象
	        NetworkInfo[] info = connectivity.getAllNetworkInfo();
	        if (info != null) {
	            for (int i = 0; i < info.length; i++) {
	            	System.out.println(i+"===状态==="+info[i].getState());
	            	System.out.println(i+"===类型==="+info[i].getTypeName());
	                // Only CONNECTED counts; CONNECTING or any other state moves on to the next
	                // entry.
	                if (info[i].getState() == NetworkInfo.State.CONNECTED) {
	                    return true;
	                }
	            }
	        }
	    }
	    return false;
	}
}
