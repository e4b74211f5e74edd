/*
 * A vertical LinearLayout built in code, with a centred message label above a single-line text
 * field, for use as the body of an input dialog. Every constructor runs InitView, so both child
 * views exist before any setter is called. The setters and the listener method forward directly to
 * the label or the field.
 */
package com.jt18565.aAdv.ui.dialog;

import android.content.Context;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jt18565.aAdv.ui.TextViewAdv;

public class InputTextView extends LinearLayout {

	/**
	 * Both children are created by InitView and never replaced afterwards.
	 */
	private TextView messageView = null;
	private EditText inputView = null;

	public InputTextView(Context context) {
		super(context);
		InitView(context);
	}

	public InputTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		InitView(context);
	}

	public InputTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		InitView(context);
	}

	/**
	 * Builds both children with the same layout params: full width and content height.
	 */
	protected void InitView(Context context) {
		// Horizontal padding in raw pixels, not density-scaled.
		final int p = 4;
		setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// A TextViewAdv, so touches and key presses on the message also call setLastTime.
		messageView = new TextViewAdv(context);
		messageView.setTextAppearance(context,
				android.R.style.TextAppearance_DeviceDefault);
		messageView.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		messageView.setPadding(p, 0, p, 2);
		addView(messageView, lp);

		inputView = new EditText(context);
		// Plain text with suggestions turned off; together with single-line mode this keeps the
		// input on one scrolling line.
		inputView.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		inputView.setSingleLine(true);
		inputView.setHorizontallyScrolling(true);
		addView(inputView, lp);
	}

	public void setMessage(CharSequence lmsg) {
		messageView.setText(lmsg);
	}

	public void setInputText(CharSequence text) {
		inputView.setText(text);
	}

	public CharSequence getInputText() {
		// Returns the whole current text, from 0 to its length, as a CharSequence taken from the
		// field's editable text.
		return inputView.getText().subSequence(0, inputView.getText().length());
	}

	/**
	 * The watcher is attached to the edit field, so it sees only changes to the input text and not
	 * to the message.
	 */
	public void addTextChangedListener(TextWatcher listener) {
		inputView.addTextChangedListener(listener);
	}

}
