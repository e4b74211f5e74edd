/*
 * SearchView that updates LastUIAccessTimeHolder on key presses and when its action view expands
 * or collapses. After collapsing, it also notifies an optional listener.
 */
package com.jt18565.aAdv.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.SearchView;

/**
 * SearchView that notifies a listener when its action view is collapsed
 * and records the last UI access time.
 *
 */
public class SearchViewAdv extends SearchView {

	public interface OnActionViewCollapsedListener {
		public void onActionViewCollapsed();
	}

	/**
	 * Optional; when null, collapsing only updates the time.
	 */
	private OnActionViewCollapsedListener onActionViewCollapsedListener;

	public OnActionViewCollapsedListener getOnActionViewCollapsedListener() {
		return onActionViewCollapsedListener;
	}

	public void setOnActionViewCollapsedListener(
			OnActionViewCollapsedListener onActionViewCollapsedListener) {
		this.onActionViewCollapsedListener = onActionViewCollapsedListener;
	}

	public SearchViewAdv(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SearchViewAdv(Context context) {
		super(context);
	}

	//LastUIAccessTime support:
    @Override
    public void onActionViewCollapsed() {
        LastUIAccessTimeHolder.getInstance().setLastTime();
        super.onActionViewCollapsed();
        // Called after super, so the listener sees the view already collapsed.
        if (onActionViewCollapsedListener != null) {
            onActionViewCollapsedListener.onActionViewCollapsed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LastUIAccessTimeHolder.getInstance().setLastTime();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActionViewExpanded() {
        // Expansion notifies no listener; it only updates the time.
        LastUIAccessTimeHolder.getInstance().setLastTime();
        super.onActionViewExpanded();
    }
}
