/*
 * EditText that records user activity in LastUIAccessTimeHolder on key presses, touches, text
 * changes, focus loss and editor actions. It also lets callers observe the saving and restoring of
 * its instance state. Its constructors install an internal editor-action listener through the
 * superclass. The overridden setOnEditorActionListener only stores the caller's listener, and the
 * internal listener calls it after updating the time.
 */
package com.jt18565.aAdv.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Edit text extension with instance state save/restore listeners.
 * It also supports last UI access time accummulation.
 *
 */
public class EditTextAdv extends EditText {
	private TextView.OnEditorActionListener externalOnEditorActionListener;
	/**
	 * Returns false when no external listener is set, so the widget's default handling of the
	 * action goes on.
	 */
	private TextView.OnEditorActionListener innerOnEditorActionListener =
			new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v,
						int actionId, KeyEvent event) {
                    LastUIAccessTimeHolder.getInstance().setLastTime();
					return getExternalOnEditorActionListener() != null ?
                            getExternalOnEditorActionListener().onEditorAction(v, actionId, event) : false;
				}

			};

	public EditTextAdv(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		super.setOnEditorActionListener(innerOnEditorActionListener);
	}

	public EditTextAdv(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnEditorActionListener(innerOnEditorActionListener);
	}

	public EditTextAdv(Context context) {
		super(context);
		super.setOnEditorActionListener(innerOnEditorActionListener);
	}


	/**
	 * Notified after the instance state has been restored.
	 */
	public interface OnRestoreInstanceStateListener {
		public void onRestoreInstanceState(Parcelable state);
	}

	/**
	 * Notified after the instance state has been saved.
	 */
	public interface OnSaveInstanceStateListener {
		public void onSaveInstanceState(Parcelable state);
	}

	private OnSaveInstanceStateListener onSaveInstanceStateListener;
	private OnRestoreInstanceStateListener onRestoreInstanceStateListener;

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
		// Runs after super has applied the state, so the listener sees the restored text.
		if (onRestoreInstanceStateListener != null) {
			onRestoreInstanceStateListener.onRestoreInstanceState(state);
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable ls = super.onSaveInstanceState();
		if (onSaveInstanceStateListener != null) {
			// The listener receives the same Parcelable that is returned, after super has built
			// it.
			onSaveInstanceStateListener.onSaveInstanceState(ls);
		}
		return ls;
	}

	public OnSaveInstanceStateListener getOnSaveInstanceStateListener() {
		return onSaveInstanceStateListener;
	}

	public void setOnSaveInstanceStateListener(
			OnSaveInstanceStateListener onSaveInstanceStateListener) {
		this.onSaveInstanceStateListener = onSaveInstanceStateListener;
	}

	public OnRestoreInstanceStateListener getOnRestoreInstanceStateListener() {
		return onRestoreInstanceStateListener;
	}

	public void setOnRestoreInstanceStateListener(
			OnRestoreInstanceStateListener onRestoreInstanceStateListener) {
		this.onRestoreInstanceStateListener = onRestoreInstanceStateListener;
	}

	//LastUIAccessTime support:

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LastUIAccessTimeHolder.getInstance().setLastTime();
        return super.onKeyDown(keyCode, event);
    }

    @Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Only losing focus counts as access; gaining focus leaves the time unchanged.
		if (!focused) {
            LastUIAccessTimeHolder.getInstance().setLastTime();
		}
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
        LastUIAccessTimeHolder.getInstance().setLastTime();
		return super.onTouchEvent(event);
	}

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // This also fires for text set from code, so programmatic changes update the time too.
        LastUIAccessTimeHolder.getInstance().setLastTime();
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

    @Override
	public void setOnEditorActionListener(TextView.OnEditorActionListener l) {
		// Passing null drops the external listener while the inner one stays installed.
		this.externalOnEditorActionListener = l;
	}

	protected TextView.OnEditorActionListener getExternalOnEditorActionListener() {
		return externalOnEditorActionListener;
	}

	protected void setExternalOnEditorActionListener(TextView.OnEditorActionListener externalOnEditorActionListener) {
		// Has the same effect as setOnEditorActionListener.
		this.externalOnEditorActionListener = externalOnEditorActionListener;
	}
}
