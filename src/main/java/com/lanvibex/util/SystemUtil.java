/*
 * Shows or hides the soft keyboard for a view through the InputMethodManager of
 * BaseActivity.topActivity(), so a top activity must exist when either is called. Hiding uses the
 * view's window token.
 */
package com.lanvibex.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lanvibex.activity.BaseActivity;

public class SystemUtil {

	public static void showSoftInput(View view)
	{
		  InputMethodManager imm = (InputMethodManager) BaseActivity.topActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	      imm.showSoftInput(view,0);
	}
	public static void hideSoftInput(View view)
	{
	      InputMethodManager imm = (InputMethodManager) BaseActivity.topActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
