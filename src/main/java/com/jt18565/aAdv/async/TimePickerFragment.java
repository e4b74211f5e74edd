/*
 * Shows a modal dialog wrapping a TimeView seeded from an epoch-millisecond time, and on OK
 * reports the chosen hour, minute and second to a listener. A static newInstance sets the seed
 * time, an optional fragment tag and a target view id. onCreateDialog builds the dialog, first
 * overriding those fields from any saved Bundle. onSaveInstanceState writes the picker's current
 * value under the same keys, so a recreated dialog reopens on what the user had dialled rather
 * than the original seed.
 */
package com.jt18565.aAdv.async;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.jt18565.aAdv.ui.vidget.TimeView;
import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.KyssConstants;
import com.jt18565.kyss.R;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment {

    /**
     * Bundle keys shared by onSaveInstanceState and extractSavedData; renaming one stops state
     * saved under the old key from being restored.
     */
    private static final String TPF_TIME = "tpfTimeSet";
    private static final String TPF_FRAGMENT = "tpfFragment";
    private static final String TPF_TARGET_ID = "tpfTargetId";
    /**
     * Epoch milliseconds the picker starts on; set by newInstance and replaced by a saved value
     * when one exists.
     */
    protected long defaultTime;
    protected TimeView timePicker;
    protected String fragmentToSetTimeTag;
    protected int targetViewId;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Restore the picker state, if any, before building the dialog

        extractSavedData(savedInstanceState);

        // Converts the millis to local calendar fields; for example a defaultTime of 0 shows the
        // epoch instant in the device's time zone.
        final  Calendar lc = Calendar.getInstance();
        lc.setTimeInMillis(defaultTime);

        timePicker = new TimeView(getActivity());
        timePicker.setValuesTextAppearenceId(R.style.TimeViewValuesFontStyle);
        timePicker.setValue(lc);

        AlertDialog.Builder lbuilder = new AlertDialog.Builder(getActivity());
        lbuilder.setTitle(R.string.time_picker_dialog_title);
        lbuilder.setPositiveButton(getActivity().getResources().getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i(KyssConstants.getLogTag(), "TimePickerDialog Positive button clicked ");

                // Resolves the receiver in order: first the fragment found by the stored tag, if
                // it implements OnTimeSetListener, then the hosting activity, if it does. If
                // neither does, the choice is dropped without error.
                TimeView.OnTimeSetListener onTimeSetListener = null;

                if (fragmentToSetTimeTag != null) {
                    Fragment lf = getActivity().getFragmentManager().findFragmentByTag(fragmentToSetTimeTag);

                    if (lf instanceof TimeView.OnTimeSetListener) {
                        onTimeSetListener = (TimeView.OnTimeSetListener) lf;
                    }
                }

                if (onTimeSetListener == null) {
                    if (getActivity() instanceof TimeView.OnTimeSetListener) {
                        onTimeSetListener = (TimeView.OnTimeSetListener) getActivity();
                    }
                }

                if (onTimeSetListener != null) {
                    // Reads hour of day (0-23), minute and second from the picker's Calendar and
                    // echoes back targetViewId, which lets a listener serving several views tell
                    // which one asked.
                    onTimeSetListener.onTimeSet(TimePickerFragment.this.timePicker, targetViewId,
                            TimePickerFragment.this.timePicker.getValue().get(Calendar.HOUR_OF_DAY),
                            TimePickerFragment.this.timePicker.getValue().get(Calendar.MINUTE),
                            TimePickerFragment.this.timePicker.getValue().get(Calendar.SECOND));
                }
            }
        });

        // Empty handler: cancelling only dismisses the dialog and notifies no listener.
        lbuilder.setNegativeButton(getActivity().getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        lbuilder.setView(timePicker);
        return lbuilder.create();
    }

    protected void extractSavedData(Bundle savedInstanceState) {
        // Each key is applied only when present, so a null or empty Bundle leaves the values set
        // by newInstance untouched.
        if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
            if (savedInstanceState.containsKey(TPF_TIME)) {
                this.defaultTime = savedInstanceState.getLong(TPF_TIME);
            }
            if (savedInstanceState.containsKey(TPF_FRAGMENT)) {
                this.fragmentToSetTimeTag = savedInstanceState.getString(TPF_FRAGMENT);
            }
            if (savedInstanceState.containsKey(TPF_TARGET_ID)) {
                this.targetViewId = savedInstanceState.getInt(TPF_TARGET_ID);
            }
        }

    }
    /**
     * Leaves the tag null and targetViewId at 0, so only the activity can receive the result and
     * it sees view id 0.
     */
    public static TimePickerFragment newInstance(long ldefaultTime) {
        TimePickerFragment lf = new TimePickerFragment();
        lf.defaultTime = ldefaultTime;
        return lf;
    }

    public static TimePickerFragment newInstance(long ldefaultTime,int targetViewId) {
        TimePickerFragment lf = new TimePickerFragment();
        lf.defaultTime = ldefaultTime;
        lf.targetViewId = targetViewId;
        return lf;
    }

    public static TimePickerFragment newInstance(long ldefaultTime, String fragmentToSetTimeTag,int targetViewId) {
        TimePickerFragment lf = new TimePickerFragment();
        lf.fragmentToSetTimeTag = fragmentToSetTimeTag;
        lf.targetViewId = targetViewId;
        lf.defaultTime = ldefaultTime;
        return lf;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the picker's current value, not defaultTime, so unconfirmed edits survive
        // recreation.
        outState.putLong(TPF_TIME, timePicker.getValue().getTimeInMillis());
        outState.putString(TPF_FRAGMENT, fragmentToSetTimeTag);
        outState.putInt(TPF_TARGET_ID, targetViewId);
        super.onSaveInstanceState(outState);
    }

    public void show(FragmentManager lfm) {
        this.show(lfm, "TimePicker");
    }
}
