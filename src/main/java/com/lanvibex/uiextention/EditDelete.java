/*
 * Pairs an inflated text box with a clear button: a text watcher shows the button only while the
 * box holds text, and a click on the button empties the box, which fires the watcher again and so
 * hides the button.
 */
package com.lanvibex.uiextention;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.talvedex.R;

/**
 * A text box with a clear button. The button shows only while there is text, and a tap on it
 * empties the box.
 */
public class EditDelete extends LinearLayout {

	private EditText edtInput;
	private View btnDelete;

	public EditDelete(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		LayoutInflater.from(context).inflate(R.layout.edittext_delete, this, true);
		edtInput = (EditText) findViewById(R.id.edt_input);
		btnDelete = findViewById(R.id.btn_delete);
		// Hidden until the first text change, since the watcher only runs when the text changes.
		btnDelete.setVisibility(View.GONE);

		btnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				edtInput.setText("");
			}
		});

		edtInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				btnDelete.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
			}
		});
	}

	public String getText() {
		return edtInput.getText().toString();
	}

	public void setText(String text) {
		// Goes through the watcher as well, so non-empty text shows the clear button and an empty
		// string hides it.
		edtInput.setText(text);
	}

	public void setHint(String hint) {
		edtInput.setHint(hint);
	}
}
