/*
 * A TextView that calls setLastTime on the shared LastUIAccessTimeHolder instance on every touch,
 * every key press and every loss of focus. It then passes each event on to the stock TextView, so
 * display and editing behave as usual.
 */
package com.jt18565.aAdv.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

public class TextViewAdv extends TextView {

	public TextViewAdv(Context context) {
		super(context);
	}

	public TextViewAdv(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextViewAdv(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		// Gaining focus is ignored here; only focus loss counts as an interaction.
		if (!focused)
			LastUIAccessTimeHolder.getInstance().setLastTime();
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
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

}
