package com.lanvibex.uiextention;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvedex.R;

/**
 * One row of a settings or form list: an optional icon, a label, a value text on the right, an
 * optional arrow and divider lines. With controltype "check" the row also shows a check mark
 * while it is checked. Clicks go to the row itself, so android:onClick on the row works.
 */
public class SiteItem extends LinearLayout {

	/** Values of the controltype attribute (attrs.xml). */
	private static final int CONTROL_TEXT = 0;
	private static final int CONTROL_CHECK = 1;

	private TextView textRight;
	private ImageView imageCheck;
	private int controlType;

	public SiteItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.item_site, this, true);

		ImageView imageIcon = (ImageView) findViewById(R.id.img);
		TextView textLabel = (TextView) findViewById(R.id.textview);
		textRight = (TextView) findViewById(R.id.righttxt);
		imageCheck = (ImageView) findViewById(R.id.check);
		View arrow = findViewById(R.id.arrow);
		View lineTop = findViewById(R.id.line_top);
		View lineBottom = findViewById(R.id.line_bottom);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SiteItem);
		Drawable icon = a.getDrawable(R.styleable.SiteItem_src);
		Drawable checkedIcon = a.getDrawable(R.styleable.SiteItem_srced);
		textLabel.setText(a.getString(R.styleable.SiteItem_text));
		textRight.setText(a.getString(R.styleable.SiteItem_righttext));
		lineTop.setVisibility(a.getBoolean(R.styleable.SiteItem_showtopline, false) ? View.VISIBLE : View.GONE);
		lineBottom.setVisibility(a.getBoolean(R.styleable.SiteItem_showbottomline, true) ? View.VISIBLE : View.GONE);
		arrow.setVisibility(a.getBoolean(R.styleable.SiteItem_showarrow, true) ? View.VISIBLE : View.GONE);
		// leftdiv and rightdiv indent the divider lines from the row's edges.
		int leftDiv = a.getDimensionPixelSize(R.styleable.SiteItem_leftdiv, 0);
		int rightDiv = a.getDimensionPixelSize(R.styleable.SiteItem_rightdiv, 0);
		controlType = a.getInt(R.styleable.SiteItem_controltype, CONTROL_TEXT);
		boolean checked = a.getBoolean(R.styleable.SiteItem_checked, false);
		a.recycle();

		if (icon != null) {
			imageIcon.setImageDrawable(icon);
		} else {
			imageIcon.setVisibility(View.GONE);
		}
		// The check mark is srced when given, otherwise the hook.
		if (checkedIcon != null) {
			imageCheck.setImageDrawable(checkedIcon);
		} else {
			imageCheck.setImageResource(R.drawable.hook);
		}
		((LayoutParams) lineTop.getLayoutParams()).setMargins(leftDiv, 0, rightDiv, 0);
		((LayoutParams) lineBottom.getLayoutParams()).setMargins(leftDiv, 0, rightDiv, 0);
		setChecked(checked);
	}

	/**
	 * Sets the value shown on the right. Null shows nothing.
	 */
	public void setText(String text) {
		textRight.setText(text);
	}

	public void setChecked(boolean checked) {
		imageCheck.setVisibility(controlType == CONTROL_CHECK && checked ? View.VISIBLE : View.GONE);
	}
}
