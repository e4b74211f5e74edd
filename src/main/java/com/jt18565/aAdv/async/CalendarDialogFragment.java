/*
 * Shows a month calendar in a dialog and passes the day the user confirms to a receiver. The
 * nested `Builder` lays out a title row with year and month shift buttons and a label, a
 * `CalendarView`, and OK and Cancel buttons. On OK, `Builder` reads the highlighted day from the
 * `CalendarView`, stores it and calls its inner listener. The fragment forwards that to a fragment
 * found by tag, or else to its activity, together with `targetViewId`. The highlighted date, the
 * target tag and the view id go into the saved-state bundle and are read back in `onCreateDialog`.
 * Both date lookups in `Builder` go through the dialog that `create()` stores, so they only work
 * after `create()`.
 */
package com.jt18565.aAdv.async;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.jt18565.aAdv.ui.TextViewAdv;
import com.jt18565.aAdv.ui.graphics.GrAdv;
import com.jt18565.aAdv.ui.vidget.CalendarView;
import com.jt18565.aAdv.util.AAdvConstants;
import com.jt18565.aAdv.util.calendar.CAdv;
import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.R;

import java.sql.Date;
import java.util.Calendar;

public class CalendarDialogFragment extends DialogFragment {
    /**
     * Public callback; `targetViewId` tells one receiver which of its views started this picker.
     */
    public interface OnDatePickedListener {
        void onDatePicked(int targetViewId, Date lnewDate);
    }
    
    /**
     * Link from `Builder` to the fragment that owns it, carrying only the picked date.
     */
    protected interface InnerOnDatePickedListener {
        void onDatePicked(Date lnewDate);
    }
    
    protected static class Builder extends AlertDialog.Builder {
        /**
         * Describes one month: `minDate` and `maxDate` are its first and last day with the time
         * fields cleared, and `month` is zero-based as in `Calendar`.
         */
        protected static class MonthAttributes {
            public String monthName;
            public Calendar minDate;
            public Calendar maxDate;
            public int month;
            public int year;
        }

        /**
         * The ids double as view ids for the title-row buttons; they start at 1 because view ids
         * must be positive.
         */
        protected enum ButtonType {
            OK(1),
            CANCEL(2),
            YEAR_UP(3),
            YEAR_DOWN(4),
            MONTH_UP(5),
            MONTH_DOWN(6);
            
            private int id;
            
            private ButtonType(int id) {
                this.id = id;
            }
            
            public int intValue() { return id; }
            
            /**
             * Returns the largest id, 6 with the current constants, so views that are not buttons
             * can take ids above it without clashing.
             */
            public static int getMaxId() {
                int lid = 0;
                for(ButtonType lc : values())
                    if(lc.intValue() > lid)
                        lid = lc.intValue();
                
                return lid;
            }
        }
        
        /**
         * Stays null until `create()` runs; `extractSelectedDate` and `shiftCalendarView` look
         * views up through it.
         */
        private AlertDialog dialog = null;
        /**
         * Before `create()`, this is the day the calendar opens on (null means today). After OK,
         * it is the day the user picked.
         */
        private Date date;
        private int calendarId;
        private int titleTextId;
        
        private InnerOnDatePickedListener listener;
        
        public Builder(Context context) {
            super(context);
        }
        
        public Builder(Context context, int theme) {
            super(context, theme);
        }

        /**
         * Works on clones, so the caller's calendar is not changed. `clear()` drops the time
         * fields, so `minDate` is midnight on day 1. For a February in a leap year, `month` is 1
         * and `getActualMaximum` gives `maxDate` the 29th.
         */
        protected MonthAttributes getMonthAttributes(Calendar ldate) {
            MonthAttributes lres = new MonthAttributes();
            lres.year = ldate.get(Calendar.YEAR);
            lres.month = ldate.get(Calendar.MONTH);
            lres.minDate = (Calendar)ldate.clone();
            lres.minDate.clear();
            lres.minDate.set(lres.year, lres.month, 1);
            lres.maxDate = (Calendar)ldate.clone();
            lres.maxDate.clear();
            lres.maxDate.set(lres.year, lres.month, ldate.getActualMaximum(Calendar.DAY_OF_MONTH));
            lres.monthName = CAdv.getMonthName(ldate);
            
            return lres;
        }
        
        @Override
        public AlertDialog create() {
            // Falls back to the current time when no date was set.
            Calendar ltheDay = Calendar.getInstance();
            if(date != null)
                ltheDay.setTimeInMillis(date.getTime());
            
            MonthAttributes lmtha = getMonthAttributes(ltheDay);
            
            final LinearLayout ltopLevelContainer = new LinearLayout(getContext());
            ltopLevelContainer.setOrientation(LinearLayout.VERTICAL);
            ltopLevelContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            
            // Counts up from 7 (`getMaxId` 6 plus 1); the title label takes 7 and the calendar 8
            // below.
            int nonButtonId = Builder.ButtonType.getMaxId() + 1; //for any other view.
            
            // Add the title view.
            TableLayout lctl = new TableLayout(getContext());
            lctl.setPadding(0, 0, 0, 0);
            lctl.setColumnShrinkable(0, true);
            lctl.setColumnShrinkable(1, true);
            lctl.setColumnShrinkable(3, true);
            lctl.setColumnShrinkable(4, true);
            lctl.setColumnStretchable(2, true);
            TableRow ltr = new TableRow(getContext());
            ltr.setPadding(0, 0, 0, 0);
            ltr.setBackgroundResource(R.drawable.calendar_title);
            
            // Each shift button gets its `ButtonType` id and moves the shown month by one year or
            // one month through `shiftCalendarView`.
            Button lb = new Button(getContext(), null, android.R.attr.buttonStyleSmall);
            lb.setText("<<");
            lb.setId(Builder.ButtonType.YEAR_DOWN.intValue());
            lb.setTextAppearance(getContext(), R.style.CalendarTitleStyle);
            lb.setPadding(0, 0, 0, 0);
            lb.setBackgroundResource(R.drawable.calendar_button);
            lb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shiftCalendarView(Calendar.YEAR, -1);
                }
            });
            ltr.addView(lb);
            
            lb = new Button(getContext(), null, android.R.attr.buttonStyleSmall);
            lb.setText("<");
            lb.setId(Builder.ButtonType.MONTH_DOWN.intValue());
            lb.setTextAppearance(getContext(), R.style.CalendarTitleStyle);
            lb.setPadding(0, 0, 0, 0);
            lb.setBackgroundResource(R.drawable.calendar_button);
            lb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shiftCalendarView(Calendar.MONTH, -1);
                    Log.d(AAdvConstants.getLogTag(), "Prev month: " + GrAdv.pixelsToDp(v.getHeight()) + " " + GrAdv.pixelsToDp(v.getWidth()));
                }
            });
            ltr.addView(lb);

            TextView lv = new TextViewAdv(getContext());
            // Kept in a field so `shiftCalendarView` can find the label again and rewrite it after
            // a shift.
            this.titleTextId = nonButtonId++;
            lv.setId(this.titleTextId);
            lv.setTextAppearance(getContext(), R.style.CalendarTitleStyle);
            lv.setGravity(Gravity.CENTER);
            lv.setPadding(2, 1, 2, 1);
            lv.setText(lmtha.monthName + " " + lmtha.year);
            lv.setSingleLine();
            lv.setHorizontallyScrolling(false);
            ltr.addView(lv);
            
            lb = new Button(getContext(), null, android.R.attr.buttonStyleSmall);
            lb.setText(">");
            lb.setId(Builder.ButtonType.MONTH_UP.intValue());
            lb.setTextAppearance(getContext(), R.style.CalendarTitleStyle);
            lb.setPadding(0, 0, 0, 0);
            lb.setBackgroundResource(R.drawable.calendar_button);
            lb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shiftCalendarView(Calendar.MONTH, 1);
                }
            });
            ltr.addView(lb);
            
            lb = new Button(getContext(), null, android.R.attr.buttonStyleSmall);
            lb.setText(">>");
            lb.setId(Builder.ButtonType.YEAR_UP.intValue());
            lb.setTextAppearance(getContext(), R.style.CalendarTitleStyle);
            lb.setPadding(0, 0, 0, 0);
            lb.setBackgroundResource(R.drawable.calendar_button);
            lb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shiftCalendarView(Calendar.YEAR, 1);
                }
            });
            ltr.addView(lb);
            lctl.addView(ltr);
            
            // The title row is 40 dp tall, converted to pixels for the layout params.
            LinearLayout.LayoutParams ltlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, GrAdv.dpToPixels(40));
            ltopLevelContainer.addView(lctl, ltlp);
            
            CalendarView lcv = new CalendarView(getContext());
            // Stored so `extractSelectedDate` and `shiftCalendarView` can find the calendar inside
            // the built dialog.
            this.calendarId = nonButtonId++;
            lcv.setId(this.calendarId);
            lcv.setSelectedDayOfMonthBackgroundDrawableId(R.drawable.calendar_selected_day);
            // The calendar opens on the chosen or default day.
            lcv.setDateSet(ltheDay.getTimeInMillis());
            
            LinearLayout.LayoutParams ltlp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ltopLevelContainer.addView(lcv, ltlp2);
            
            this.setView(ltopLevelContainer);
            
            // `extractSelectedDate` must come first; otherwise `getDate` would still return the
            // opening date, not the picked one.
            this.setPositiveButton(R.string.calendar_dialog_positive_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface ldialog, int which) {
                    extractSelectedDate();
                    if(getOnDatePickedListener() != null)
                        getOnDatePickedListener().onDatePicked(getDate());
                    ldialog.dismiss();
                }
            });
            
            // Cancel only closes the dialog; the listener is not called and `date` keeps its
            // value.
            this.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface ldialog, int which) {
                    ldialog.dismiss();
                }
            });
            
            this.setTitle(R.string.calendar_dialog_title);
            
            // The built dialog is kept because the later click handlers look up views through it.
            dialog = super.create();
            
            return dialog;
        }
        
        public Date getDate() {
            return date;
        }
        
        public void setDate(Date date) {
            this.date = date;
        }
        
        public InnerOnDatePickedListener getOnDatePickedListener() {
            return listener;
        }

        public void setOnDatePickedListener(InnerOnDatePickedListener listener) {
            this.listener = listener;
        }
        
        public AlertDialog getDialog() {
            return dialog;
        }
        
        public int getCalendarId() {
            return calendarId;
        }
        
        /**
         * If the calendar view is not found, `date` keeps its previous value. The conversion goes
         * through `getTimeInMillis`, so the result carries whatever time of day `getDateSet`
         * holds.
         */
        protected void extractSelectedDate() {
            View lv = dialog.findViewById(getCalendarId());
            if(lv != null && lv instanceof CalendarView)
                setDate(new java.sql.Date(((CalendarView)lv).getDateSet().getTimeInMillis()));
        }
        
        public int getTitleTextId() {
            return titleTextId;
        }
        
        /**
         * Builds the target month from day 1 of the month now shown, so the day of month cannot
         * spill into another month. `Calendar.add` carries into the year: from January, `MONTH`,
         * -1 gives December of the year before.
         */
        protected void shiftCalendarView(int lcalendarField, int lamount) {
            View lv = getDialog().findViewById(getCalendarId());
            if(lv != null && lv instanceof CalendarView) {
                CalendarView lc = (CalendarView)lv;
                Calendar ltheDate = Calendar.getInstance();
                ltheDate.clear();
                ltheDate.set(lc.getCurrentYear(), lc.getCurrentMonth(), 1);
                ltheDate.add(lcalendarField, lamount);
                MonthAttributes lmthsA = getMonthAttributes(ltheDate);
                lc.setCurrentYear(lmthsA.year);
                lc.setCurrentMonth(lmthsA.month);
                
                //trigger and update of the calendar visuals.
                lc.updateCalendarData();
                
                lv = getDialog().findViewById(getTitleTextId());
                if(lv != null && lv instanceof TextView)
                    ((TextView)lv).setText(lmthsA.monthName + " " + lmthsA.year);
            }
        }
    }
    
    /**
     * Bundle keys for the three values that `onSaveInstanceState` writes and `extractSavedData`
     * reads back.
     */
    private static final String SELECTED_DATE = "cdfSelectedDate";
    private static final String TARGET_FRAGMENT = "cdfTargetFragment";
    private static final String TARGET_VIEW = "cdfTargetView";

    /**
     * Epoch milliseconds of the day to open on. This field and the two below are set by
     * `newInstance`, not through fragment arguments. On recreation, they are refilled only from
     * `savedInstanceState`.
     */
    private long defaultDate;
    protected String fragmentToSetDateTag;
    protected int targetViewId;
    private Builder builder;
    
    /**
     * With no tag and target id 0, a picked date can only reach the activity.
     */
    public static CalendarDialogFragment newInstance(long ldefaultDate) {
        CalendarDialogFragment ld = new CalendarDialogFragment();
        ld.defaultDate = ldefaultDate;
        return ld;
    }
    
    public static CalendarDialogFragment newInstance(long ldefaultDate, int targetViewId) {
        CalendarDialogFragment ld = new CalendarDialogFragment();
        ld.targetViewId = targetViewId;
        ld.defaultDate = ldefaultDate;
        return ld;
    }
    
    public static CalendarDialogFragment newInstance(long ldefaultDate, String fragmentToSetDateTag, int targetViewId) {
        CalendarDialogFragment ld = new CalendarDialogFragment();
        ld.fragmentToSetDateTag = fragmentToSetDateTag;
        ld.targetViewId = targetViewId;
        ld.defaultDate = ldefaultDate;
        return ld;
    }
    
    /**
     * Only delegates; a cancel reports nothing to the listeners.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Runs before the builder is made, so a restored date overrides the one passed to
        // `newInstance`.
        extractSavedData(savedInstanceState);
        
        builder = new Builder(getActivity());
        builder.setOnDatePickedListener(new InnerOnDatePickedListener() {
            @Override
            public void onDatePicked(Date ld) {
                OnDatePickedListener onDateSetListener = null;
                // The fragment with the saved tag is looked up at pick time. It only receives the
                // date if it implements `OnDatePickedListener`; otherwise the activity is tried,
                // and if neither qualifies the date is dropped.
                if (fragmentToSetDateTag != null) {
                    Fragment lf = getActivity().getFragmentManager().findFragmentByTag(fragmentToSetDateTag);
                    if (lf instanceof OnDatePickedListener)
                        onDateSetListener = (OnDatePickedListener) lf;
                }
                
                if (onDateSetListener == null
                        && getActivity() instanceof OnDatePickedListener)
                    onDateSetListener = (OnDatePickedListener) getActivity();
                
                if (onDateSetListener != null)
                    onDateSetListener.onDatePicked(targetViewId, ld);
            }
        });
        // Always non-null here, so `onSaveInstanceState` can read `getDate()` even if OK was never
        // pressed.
        builder.setDate(new Date(defaultDate));
        return builder.create();
    }
    
    /**
     * A null or empty bundle, or a missing key, leaves the matching field as it was.
     */
    protected void extractSavedData(Bundle savedInstanceState) {
        // Update with saved state.
        if(savedInstanceState != null && !savedInstanceState.isEmpty()) {
            if(savedInstanceState.containsKey(SELECTED_DATE))
                defaultDate = savedInstanceState.getLong(SELECTED_DATE);
            if (savedInstanceState.containsKey(TARGET_FRAGMENT))
                fragmentToSetDateTag = savedInstanceState.getString(TARGET_FRAGMENT);
            if(savedInstanceState.containsKey(TARGET_VIEW))
                targetViewId = savedInstanceState.getInt(TARGET_VIEW);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the day currently highlighted, not just the last confirmed one, so a rotation
        // keeps the user's unfinished choice. It relies on `onCreateDialog` having set `builder`.
        this.builder.extractSelectedDate();
        outState.putLong(SELECTED_DATE, builder.getDate().getTime());
        outState.putInt(TARGET_VIEW, targetViewId);
        outState.putString(TARGET_FRAGMENT, fragmentToSetDateTag);
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Always uses the tag `"CalendarDialog"`.
     */
    public void show(FragmentManager lfm) {
        super.show(lfm, "CalendarDialog");
    }
}
