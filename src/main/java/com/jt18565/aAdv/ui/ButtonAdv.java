package com.jt18565.aAdv.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.KyssConstants;

/**
 * This class extends standard button behaviour in regards of
 * last UI acess holder and some additional events/arguments stuff.
 *
 */
public class ButtonAdv extends Button {
	/**
	 * Field initializers run after super, so the inner listener exists by the time the
	 * constructors register it.
	 */
	private InnerOnCliclListener innerOnClickListener = new InnerOnCliclListener();
	private View.OnClickListener externalOnClickListener;
	private boolean focusGainedControlFlag = false;
	public ButtonAdv(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        //clicks always go through the inner listener:
        super.setOnClickListener(innerOnClickListener);
	}

	public ButtonAdv(Context context, AttributeSet attrs) {
		super(context, attrs);
        //clicks always go through the inner listener:
        super.setOnClickListener(innerOnClickListener);
	}

	public ButtonAdv(Context context) {
		super(context);
        //clicks always go through the inner listener:
        super.setOnClickListener(innerOnClickListener);
	}

    protected boolean isFocusGainedControlFlag() {
        return focusGainedControlFlag;
    }

    protected void setFocusGainedControlFlag(boolean focusGainedControlFlag) {
        this.focusGainedControlFlag = focusGainedControlFlag;
    }

    @Override
	public boolean onTouchEvent(MotionEvent event) {
        LastUIAccessTimeHolder.getInstance().setLastTime();
        //user clicked and button gained focus:
        focusGainedControlFlag = false;
        // Clearing the flag first means only focus gained during this touch triggers the extra
        // click; focus gained earlier by key navigation is ignored.
        boolean ldone = super.onTouchEvent(event);
        //call lickListener if all events are passed in onTouchEvent, especially focus gained one:
        if (focusGainedControlFlag && isFocusableInTouchMode()) {
            // In touch mode the first tap on an unfocused focusable button only takes focus, so
            // the click is performed here.
            performClick();
        }
		return ldone;
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Focus gain hides the soft keyboard; only focus loss counts as UI access here, since
        // touches are recorded already.
        focusGainedControlFlag = gainFocus;
		if (gainFocus) {
			UiAdv.hideSoftKeyboard(this);
		} else {
            LastUIAccessTimeHolder.getInstance().setLastTime();
        }
	}

	@Override
	public void setOnClickListener(View.OnClickListener l) {
        Log.d(KyssConstants.getLogTag(),"setOnClickListener: "+(l != null ? l.getClass().getName() : "null"));
		// Only stores the listener and never calls super, so the inner listener stays registered
		// and wraps every click.
		externalOnClickListener = l;
	}

	protected View.OnClickListener getOnClickListener() {
		return externalOnClickListener;
	}

	protected class InnerOnCliclListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
            LastUIAccessTimeHolder.getInstance().setLastTime();
            //button applyes static focus when user clicks it, do not call it twice:
            setFocusGainedControlFlag(false);
			if (getOnClickListener() != null) {
                try {
                    // Exceptions from the external listener are logged and swallowed, so a failing
                    // handler does not break touch handling.
                    getOnClickListener().onClick(v);
                } catch (Exception le) {
                    Log.w(KyssConstants.getLogTag(), "Error while executing OnClickListener", le);
                }
			}
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LastUIAccessTimeHolder.getInstance().setLastTime();
        return super.onKeyDown(keyCode, event);
    }
}
