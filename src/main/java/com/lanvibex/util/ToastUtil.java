/*
 * Shows toasts and dialogs. Toasts go through the application context, loading and progress
 * dialogs are built on a given context, and tip dialogs pick the current screen themselves. The
 * caller owns each returned dialog and closes it with closeDialog, which accepts null and so pairs
 * with showLoadDialog returning null.
 */
package com.lanvibex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvibex.activity.AuctionRoom2BaseActivity;
import com.lanvibex.activity.BaseActivity;
import com.talvedex.R;
import com.talvedex.TalvedexApplication;

public class ToastUtil {

	public static void showToast(String msg) {
		show(msg, Toast.LENGTH_SHORT);
	}

	public static void showToastLong(String msg) {
		show(msg, Toast.LENGTH_LONG);
	}

	private static void show(String msg, int duration) {
		// 例如 e.getLocalizedMessage() 可能为 null
		if (msg == null)
			return;
		// The application context lets a toast be shown without a current screen.
		Toast.makeText(TalvedexApplication.getInstance(), msg, duration).show();
	}

	/** 加载中对话框，不可取消 */
	public static Dialog showLoadingDialog(Context context, String msg) {
		return showLoadDialog(context, msg, false);
	}

	/** 加载中对话框；cancelable 时返回键可取消（触发 OnCancelListener） */
	public static Dialog showLoadDialog(Context context, String msg, boolean cancelable) {
		// 重连时没有前台界面则不显示
		if (context == null)
			return null;
		Dialog dialog = new Dialog(context, R.style.loading_dialog);
		dialog.setContentView(R.layout.loading_dialog);
		TextView tipTextView = (TextView) dialog.findViewById(R.id.tipTextView);
		tipTextView.setText(msg);
		// The spinner animation starts on the image view when the dialog is built.
		dialog.findViewById(R.id.img).startAnimation(
				AnimationUtils.loadAnimation(context, R.anim.loading_anim));
		dialog.setCancelable(cancelable);
		// Touching outside never closes the dialog, even when cancelable is true; only the back
		// key can.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}

	/** 上传进度对话框，调用者设置 max 和 progress */
	public static ProgressDialog showProgressDialog(Context context, String msg) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMessage(msg);
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}

	/**
	 * 确定/取消对话框。确定：关闭后调用 okListener（可为 null）；取消：只关闭。
	 */
	public static Dialog showAlertDialog(Context context, String title, String message,
			final View.OnClickListener okListener) {
		final Dialog alertDialog = new AlertDialog.Builder(context).create();
		// The dialog is shown before its window content is replaced, so the custom layout
		// overrides the one the AlertDialog sets up while showing.
		alertDialog.show();
		Window window = alertDialog.getWindow();
		window.setContentView(R.layout.alert_dialog_ok_cancel);
		((TextView) window.findViewById(R.id.alert_dialog_title)).setText(title);
		((TextView) window.findViewById(R.id.alert_dialog_content)).setText(message);
		window.findViewById(R.id.alert_dialog_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing first means okListener runs with the dialog already closed, so it can
				// open another one.
				alertDialog.dismiss();
				if (okListener != null)
					okListener.onClick(v);
			}
		});
		window.findViewById(R.id.alert_dialog_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		return alertDialog;
	}

	/**
	 * 只有一个确定按钮的提示框，显示在当前界面上。
	 */
	public static Dialog showDailogTip(String title, String message) {
		// No context is passed in; topActivity chooses which screen owns the dialog.
		final Dialog alertDialog = new AlertDialog.Builder(topActivity()).create();
		alertDialog.show();
		Window window = alertDialog.getWindow();
		window.setContentView(R.layout.alert_dialog_tip);
		((TextView) window.findViewById(R.id.alert_dialog_tip_title)).setText(title);
		((TextView) window.findViewById(R.id.alert_dialog_tip_content)).setText(message);
		window.findViewById(R.id.alert_dialog_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		return alertDialog;
	}

	/**
	 * 当前界面。AuctionRoom2 只记在 AuctionRoom2BaseActivity 的列表中，它在前台（窗口可见）时用它，
	 * 否则用 BaseActivity 的栈顶。
	 */
	private static Activity topActivity() {
		Activity room = AuctionRoom2BaseActivity.topActivity();
		// A room that is finishing, or whose window is not visible, falls back to the top of the
		// BaseActivity stack.
		if (room != null && !room.isFinishing()
				&& room.getWindow().getDecorView().getWindowVisibility() == View.VISIBLE)
			return room;
		return BaseActivity.topActivity();
	}

	/** 可传 null；已关闭或界面已销毁时忽略 */
	public static void closeDialog(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			try {
				// dismiss can throw when the owning screen is already gone; the error is only
				// printed.
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
