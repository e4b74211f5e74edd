/*
 * ImageView that updates LastUIAccessTimeHolder on touch, hover and key-down events and when it
 * loses focus. It then hands each event to the superclass unchanged.
 */
package com.jt18565.aAdv.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ImageViewAdv extends ImageView {
    public ImageViewAdv(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ImageViewAdv(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewAdv(Context context) {
        super(context);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // Gaining focus doesn't count as access; only losing it does.
        if (!gainFocus) {
            LastUIAccessTimeHolder.getInstance().setLastTime();
        }
        super.onFocusChanged(gainFocus,direction,previouslyFocusedRect);
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        // Hover events count too, so a pointer moving over the view without a click updates the
        // time.
        LastUIAccessTimeHolder.getInstance().setLastTime();
        return super.onHoverEvent(event);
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
