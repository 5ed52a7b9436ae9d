package com.lanvibex.uiextention;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talvedex.R;

import java.util.Calendar;
import java.util.Date;

/**
 * A popup with year, month and day pickers. Confirming hands the picked day (at 00:00 local
 * time) and the caller's tag to the OnSelectedListener; cancelling or tapping outside just
 * closes it.
 *
 * It holds its PopupWindow rather than extending it: with the generic findViewById of newer
 * SDKs, callers' showAtLocation(findViewById(...), ...) would be ambiguous between PopupWindow's
 * View and IBinder overloads.
 */
public class PopupWindowDate {

	private static final int MIN_YEAR = 1900;
	private static final int MAX_YEAR = 2100;

	public interface OnSelectedListener {
		void onSelected(int tag, Date date);
	}

	private NumberPicker pickerYear;
	private NumberPicker pickerMonth;
	private NumberPicker pickerDay;
	private TextView textTitle;
	private PopupWindow popupWindow;
	private int tag;
	private OnSelectedListener onSelectedListener;

	public PopupWindowDate(Activity context, Date date) {
		View view = LayoutInflater.from(context).inflate(R.layout.wheel_date_layout, null);
		popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		textTitle = (TextView) view.findViewById(R.id.wheel_text_title);
		pickerYear = (NumberPicker) view.findViewById(R.id.year);
		pickerMonth = (NumberPicker) view.findViewById(R.id.month);
		pickerDay = (NumberPicker) view.findViewById(R.id.day);

		// A background is needed for a tap outside to close the popup.
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setOutsideTouchable(true);

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		pickerYear.setMinValue(MIN_YEAR);
		pickerYear.setMaxValue(MAX_YEAR);
		pickerYear.setWrapSelectorWheel(false);
		pickerYear.setValue(calendar.get(Calendar.YEAR));
		pickerMonth.setMinValue(1);
		pickerMonth.setMaxValue(12);
		pickerMonth.setValue(calendar.get(Calendar.MONTH) + 1);
		pickerDay.setMinValue(1);
		updateDayRange();
		pickerDay.setValue(calendar.get(Calendar.DAY_OF_MONTH));

		// The pickers are turned only, never typed into, so no soft keyboard comes up.
		pickerYear.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		pickerMonth.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		pickerDay.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		NumberPicker.OnValueChangeListener monthChange = new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updateDayRange();
			}
		};
		pickerYear.setOnValueChangedListener(monthChange);
		pickerMonth.setOnValueChangedListener(monthChange);

		view.findViewById(R.id.date_ensure).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				if (onSelectedListener != null) {
					onSelectedListener.onSelected(tag, getDate());
				}
			}
		});
		view.findViewById(R.id.date_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public void setTitle(String title) {
		textTitle.setText(title);
	}

	public void setOnSelectedListener(OnSelectedListener listener) {
		this.onSelectedListener = listener;
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		popupWindow.showAtLocation(parent, gravity, x, y);
	}

	/**
	 * Limits the day picker to the length of the picked month, e.g. 29 for February 2016.
	 */
	private void updateDayRange() {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(pickerYear.getValue(), pickerMonth.getValue() - 1, 1);
		pickerDay.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	private Date getDate() {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(pickerYear.getValue(), pickerMonth.getValue() - 1, pickerDay.getValue());
		return calendar.getTime();
	}
}
