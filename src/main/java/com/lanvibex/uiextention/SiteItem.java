package com.lanvibex.uiextention;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvedex.R;

/**
 * One row of a settings or form list: a label, a value text on the right, an optional arrow and
 * an optional divider line below. With controltype "check" the row also shows a check mark while
 * it is checked. Clicks go to the row itself, so android:onClick on the row works.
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

		TextView textLabel = (TextView) findViewById(R.id.textview);
		textRight = (TextView) findViewById(R.id.righttxt);
		imageCheck = (ImageView) findViewById(R.id.check);
		View arrow = findViewById(R.id.arrow);
		View lineBottom = findViewById(R.id.line_bottom);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SiteItem);
		textLabel.setText(a.getString(R.styleable.SiteItem_text));
		lineBottom.setVisibility(a.getBoolean(R.styleable.SiteItem_showbottomline, true) ? View.VISIBLE : View.GONE);
		arrow.setVisibility(a.getBoolean(R.styleable.SiteItem_showarrow, true) ? View.VISIBLE : View.GONE);
		controlType = a.getInt(R.styleable.SiteItem_controltype, CONTROL_TEXT);
		a.recycle();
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
