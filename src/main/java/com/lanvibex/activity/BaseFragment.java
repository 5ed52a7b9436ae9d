package com.lanvibex.activity;

import android.support.v4.app.Fragment;

/**
 * Fragment基类
 */
public class BaseFragment extends Fragment {
	// 界面显示时调用
	public void onFragmentShow() {

	}
}
