/*
 * A Spinner that calls setLastTime on the shared LastUIAccessTimeHolder instance whenever the user
 * interacts with it: on a dialog item click, a touch event, a key press, or a loss of focus. Each
 * override does this first and then hands the event to the stock Spinner, so normal spinner
 * behaviour is unchanged. A dialog click also hides the soft keyboard through UiAdv. The
 * constructors only forward to the superclass.
 */
package com.jt18565.aAdv.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Spinner;

public class SpinnerAdv extends Spinner {

	public SpinnerAdv(Context context) {
		super(context);
	}

	public SpinnerAdv(Context context, int mode) {
		super(context, mode);
	}

	public SpinnerAdv(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SpinnerAdv(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SpinnerAdv(Context context, AttributeSet attrs, int defStyle,
			int mode) {
		super(context, attrs, defStyle, mode);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The time is set, and the keyboard hidden, before super.onClick runs its normal selection
		// and dismiss handling.
		LastUIAccessTimeHolder.getInstance().setLastTime();
		UiAdv.hideSoftKeyboard(this);
		super.onClick(dialog, which);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		LastUIAccessTimeHolder.getInstance().setLastTime();
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LastUIAccessTimeHolder.getInstance().setLastTime();
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		// Only losing focus sets the time; gaining focus passes through untouched.
		if (!gainFocus)
			LastUIAccessTimeHolder.getInstance().setLastTime();
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}
}
