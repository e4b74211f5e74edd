/*
 * Static UI helpers for showing and hiding the soft keyboard, showing one shared toast hint next
 * to a view, enabling or disabling a whole view tree, and scrolling a container to a given line of
 * a TextView. The hint helpers share a single Toast field guarded by one lock, so showing a new
 * hint first cancels the old one.
 */
package com.jt18565.aAdv.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.KyssConstants;
import com.jt18565.kyss.R;

import java.util.LinkedList;

public class UiAdv {

	/**
	 * The last toast shown by popUpHint, kept so that the next hint or hideHint can cancel it.
	 */
	private static Toast hint = null;
	/**
	 * Lock object that popUpHint and hideHint synchronize on before touching hint.
	 */
	private static Short hintSyncMonitor = new Short((short) 0);

	public static void hideSoftKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) v.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public static void showSoftKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) v.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(v, 0);
	}

	public static boolean popUpHint(Context lcontext, View lview, String lhint) {
		boolean result = false;
		// Null or empty text shows nothing and returns false; any other text returns true.
		if (lhint != null && lhint.length() > 0) {
			result = true;
			synchronized (hintSyncMonitor) {
				int[] llocation = new int[2];
				if (hint != null)
					hint.cancel();
				lview.getLocationOnScreen(llocation);
				// Offsets are measured from the right and bottom screen edges to match the
				// BOTTOM|RIGHT gravity. For example, on a 1080 px wide screen with the view at
				// x=300, lxOff is 780, which puts the toast's right edge at the view's left edge.
				int lxOff = Resources.getSystem().getDisplayMetrics().widthPixels
						- llocation[0];
				int lyOff = Resources.getSystem().getDisplayMetrics().heightPixels
						- llocation[1];
				LayoutInflater inflater = (LayoutInflater) lcontext
						.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				// The layout is inflated without a parent because the toast owns it.
				View layout = inflater.inflate(R.layout.hint, null);

				TextView text = (TextView) layout.findViewById(R.id.hint_text);
				text.setText(lhint);

				hint = new Toast(lcontext);
				hint.setGravity(Gravity.BOTTOM | Gravity.RIGHT, lxOff, lyOff);
				hint.setDuration(Toast.LENGTH_LONG);
				hint.setView(layout);
				hint.show();
			}
		}
		return result;
	}

	/**
	 * Cancels the current hint but keeps the reference, so a second call just cancels it again.
	 */
	public static void hideHint() {
		synchronized (hintSyncMonitor) {
			if (hint != null)
				hint.cancel();
		}
	}

	/**
	 * Applies the same flag to v and to every descendant, using an explicit stack instead of
	 * recursion; nested groups are pushed and processed as they are popped.
	 */
	public static void setEnabled(View v, boolean enabled) {
		v.setEnabled(enabled);
		if (v instanceof ViewGroup) {
			final LinkedList<ViewGroup> lvgs = new LinkedList<ViewGroup>();
			lvgs.push((ViewGroup) v);
			while (!lvgs.isEmpty()) {
				final ViewGroup lvg = lvgs.pop();
				for (int i = 0; i < lvg.getChildCount(); i++) {
					final View childAt = lvg.getChildAt(i);
					childAt.setEnabled(enabled);
					if (childAt instanceof ViewGroup) {
						lvgs.push((ViewGroup) childAt);
					}
				}
			}
		}
	}

	public static void scrollToLine(final View lscrollView,
			final TextView ltextView, int line) {
		// The line's top is read from the text view's current layout at call time, so the text
		// view must already have a layout. Only the scroll itself is deferred, by posting it to
		// the scroll view's queue; x is always 0.
		final int ly = ltextView.getLayout().getLineTop(line);
		lscrollView.post(new Runnable() {
			@Override
			public void run() {
				lscrollView.scrollTo(0, ly);
				Log.d(KyssConstants.getLogTag(), "scrollToLine to " + ly);
			}
		});
	}
}
