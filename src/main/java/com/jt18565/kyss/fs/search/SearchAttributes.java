/*
 * A file-search form fragment. onCreateView restores a SearchConditionsModified object, first from
 * the saved bundle and then from PropertiesProvider, inflates the layout and wires the section
 * toggles, pickers and search button; onViewCreated then copies the restored values into the
 * widgets. Date and time pickers report back through onDatePicked and onTimeSet, which write into
 * the shared searchConditions field through the updateModifiedDate helpers and refresh the
 * matching text field. Pressing search reads the remaining widgets in getSearchConditions, rejects
 * an empty form in checkConditions and hands the result to the OnSearchCommenceListener. The
 * conditions are parked in PropertiesProvider when the view is destroyed, removed when the
 * fragment detaches, and also saved in the instance-state bundle with the three section-visibility
 * flags.
 */
package com.jt18565.kyss.fs.search;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.jt18565.aAdv.async.CalendarDialogFragment;
import com.jt18565.aAdv.async.MessageDialog;
import com.jt18565.aAdv.async.TimePickerFragment;
import com.jt18565.aAdv.prop.PropertiesProvider;
import com.jt18565.aAdv.ui.UiAdv;
import com.jt18565.aAdv.ui.vidget.TimeView;
import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.AbstractKyssActivity;
import com.jt18565.kyss.KyssConstants;
import com.jt18565.kyss.R;
import com.jt18565.kyss.fs.fileview.ImageToggleButton;
import com.jt18565.kyss.task.HelpTask;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.DateFormat;

import util.InvalidArgumentException;
import util.jAdv.JAdv;

/**
 * Implements both picker listener interfaces so that CalendarDialogFragment and TimePickerFragment
 * results arrive in onDatePicked and onTimeSet, each tagged with the id of the text field that
 * opened the picker.
 */
public class SearchAttributes extends AbstractKyssFragment implements TimeView.OnTimeSetListener, CalendarDialogFragment.OnDatePickedListener {

    /**
     * Bundle keys for the three section flags, written in onSaveInstanceState and read back in
     * onCreateView; the conditions object itself is stored under the name of
     * KyssConstants.SEARCH_CONDITIONS instead.
     */
    private static final String SA_IS_DATE_VISIBLE = "saIsDateVisible";
    private static final String SA_IS_TIME_VISIBLE = "saIsTimeVisible";
    private static final String SA_IS_SIZE_VISIBLE = "saIsSizeVisible";

    /**
     * Single mutable state shared by the click listeners, the picker callbacks and
     * getSearchConditions; onCreateView may replace the whole object, so listeners reach it
     * through SearchAttributes.this rather than holding their own reference.
     */
    protected SearchConditionsModified searchConditions = new SearchConditionsModified();
    /**
     * Remember whether the user opened a section even when no value is entered in it yet, so a
     * recreated view can show the same sections as before.
     */
    protected boolean isDateVisible = false;
    protected boolean isTimeVisible = false;
    protected boolean isSizeVisible = false;
    /**
     * Both formatters follow the device's date and time settings and are assigned in onCreateView,
     * so onViewCreated and the picker callbacks depend on onCreateView having run first.
     */
    protected DateFormat dateFormatter;
    protected DateFormat timeFormatter;

    /**
     * Cache for getDateStandard, shared by every instance; once filled it is never recomputed.
     */
    private static String datetimeStandard = null;

    /**
     * The listener to inform about search conditions
     */
    private OnSearchCommenceListener onSearchCommenceListener;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SearchAttributes() {
    }

    /**
     * Registering for the options menu lets this fragment take part in the menu; the onHelp
     * override below is the menu-related hook shown here.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(KyssConstants.getLogTag(), getClass().getSimpleName() + "$onCreate");
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i(KyssConstants.getLogTag(), "SearchAttributes$onCreateView");

        // Assigned on every view creation, so a new view picks up the device's current date and
        // time settings.
        this.dateFormatter = android.text.format.DateFormat.getDateFormat(getActivity());
        this.timeFormatter = android.text.format.DateFormat.getTimeFormat(getActivity());

        // Restores the conditions and the section flags only for keys actually present, so a
        // partly filled bundle leaves the remaining fields at their defaults.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KyssConstants.SEARCH_CONDITIONS.getName())) {
                this.searchConditions = (SearchConditionsModified) savedInstanceState.getSerializable(KyssConstants.SEARCH_CONDITIONS.getName());
            }
            if (savedInstanceState.containsKey(SA_IS_DATE_VISIBLE)) {
                this.isDateVisible = savedInstanceState.getBoolean(SA_IS_DATE_VISIBLE);
            }
            if (savedInstanceState.containsKey(SA_IS_TIME_VISIBLE)) {
                this.isTimeVisible = savedInstanceState.getBoolean(SA_IS_TIME_VISIBLE);
            }
            if (savedInstanceState.containsKey(SA_IS_SIZE_VISIBLE)) {
                this.isSizeVisible = savedInstanceState.getBoolean(SA_IS_SIZE_VISIBLE);
            }
        }

        // The value held in PropertiesProvider overrides what the bundle restored, and the current
        // object is passed as the second argument; on InvalidArgumentException the field keeps the
        // bundle or default value.
        try {
            this.searchConditions = PropertiesProvider.getValue(KyssConstants.SEARCH_CONDITIONS, this.searchConditions);
        } catch (InvalidArgumentException ae) {
            Log.w(KyssConstants.getLogTag(), "SearchAttributes$onCreateView", ae);
        }

        final View root = inflater.inflate(R.layout.search_conditions_fragment, container, false);

        View view;
        // The two width-enforcer views get the longest formatted date so the from and to columns
        // are wide enough for any month's date in the current format.
        view = root.findViewById(R.id.search_conditions_dt_width_enforcer_from);
        if (view!=null && view instanceof TextView) {
            ((TextView)view).setText(getDateStandard(this.dateFormatter));
        }
        view = root.findViewById(R.id.search_conditions_dt_width_enforcer_to);
        if (view!=null && view instanceof TextView) {
            ((TextView)view).setText(getDateStandard(this.dateFormatter));
        }

        // The mask toggle writes its state straight into the conditions and shows the help text
        // only while mask mode is on; with the toggle off, getSearchConditions later wraps the
        // typed text in asterisks.
        view = root.findViewById(R.id.search_conditions_use_mask_value);
        if (view!=null && view instanceof ImageToggleButton) {
            ((ImageToggleButton)view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v instanceof ImageToggleButton) {
                        if (((ImageToggleButton)v).isChecked()) {
                            SearchAttributes.this.searchConditions.setUseMask(true);
                        } else {
                            SearchAttributes.this.searchConditions.setUseMask(false);
                        }
                        View view = root.findViewById(R.id.search_conditions_mask_help_text);
                        if (view!=null) {
                            if (SearchAttributes.this.searchConditions.isUseMask()) {
                                view.setVisibility(View.VISIBLE);
                            } else {
                                view.setVisibility(View.GONE);
                            }
                        }

                    }
                }
            });
            // Only the checked case is applied here; when mask mode is off the toggle and help
            // text are left in whatever state the layout gives them.
            if (this.searchConditions.isUseMask()) {
                ((ImageToggleButton)view).setChecked(true);
                view = root.findViewById(R.id.search_conditions_mask_help_text);
                if (view!=null) {
                    view.setVisibility(View.VISIBLE);
                }

            }
        }

        // Opening the date section only reveals the table; closing it clears all four date and
        // time fields and drops both bounds, so hidden values can never narrow the search.
        view = root.findViewById(R.id.search_conditions_modif_date_value);
        if (view!=null && view instanceof ImageToggleButton) {
            ((ImageToggleButton)view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View tableView = root.findViewById(R.id.search_conditions_modif_date_table);
                    if (v instanceof ImageToggleButton &&  tableView!=null) {
                        if (((ImageToggleButton)v).isChecked()) {
                            SearchAttributes.this.isDateVisible = true;
                            tableView.setVisibility(View.VISIBLE);
                        } else {
                            SearchAttributes.this.isDateVisible = false;
                            View localView = root.findViewById(R.id.search_conditions_modif_date_from_value);
                            if (localView!=null && localView instanceof TextView) {
                                ((TextView)localView).setText("");
                            }
                            localView = root.findViewById(R.id.search_conditions_modif_date_to_value);
                            if (localView!=null && localView instanceof TextView) {
                                ((TextView)localView).setText("");
                            }
                            localView = root.findViewById(R.id.search_conditions_modif_time_from_value);
                            if (localView!=null && localView instanceof TextView) {
                                ((TextView)localView).setText("");
                            }
                            localView = root.findViewById(R.id.search_conditions_modif_time_to_value);
                            if (localView!=null && localView instanceof TextView) {
                                ((TextView)localView).setText("");
                            }
                            // Passing null clears the timestamp and its time flag together, see
                            // updateModifiedDateFrom(Date).
                            SearchAttributes.this.updateModifiedDateFrom(null);
                            SearchAttributes.this.updateModifiedDateTo(null);
                            tableView.setVisibility(View.GONE);
                        }
                    }
                }
            });
            // The section starts open if the user had it open or if either date bound already
            // holds a value, for example after the conditions came back from PropertiesProvider.
            if (this.isDateVisible || this.searchConditions.isModifiedFromSet() || this.searchConditions.isModifiedToSet()) {
                ((ImageToggleButton)view).setChecked(true);
                View dateTableView = root.findViewById(R.id.search_conditions_modif_date_table);
                if (dateTableView!=null) {
                    dateTableView.setVisibility(View.VISIBLE);
                }
            }
        }
        // Closing the time row keeps the chosen dates but moves both bounds back to midnight and
        // clears the time flags, so getSearchConditions stretches the upper bound to the whole day
        // again.
        view = root.findViewById(R.id.search_conditions_modif_time_value);
        if (view!=null && view instanceof ImageToggleButton) {
            ((ImageToggleButton)view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View tableView = root.findViewById(R.id.search_conditions_modif_time_row);
                    if (v instanceof ImageToggleButton &&  tableView!=null) {
                        if (((ImageToggleButton)v).isChecked()) {
                            SearchAttributes.this.isTimeVisible = true;
                            tableView.setVisibility(View.VISIBLE);
                        } else {
                            SearchAttributes.this.isTimeVisible = false;
                            View localView = root.findViewById(R.id.search_conditions_modif_time_from_value);
                            if (localView!=null && localView instanceof TextView) {
                                ((TextView)localView).setText("");
                            }
                            localView = root.findViewById(R.id.search_conditions_modif_time_to_value);
                            if (localView!=null && localView instanceof TextView) {
                                ((TextView)localView).setText("");
                            }
                            SearchAttributes.this.resetModifiedDateFromTime();
                            SearchAttributes.this.resetModifiedDateToTime();
                            tableView.setVisibility(View.GONE);
                        }
                    }
                }
            });
            // The time row is reopened only when both the date and time sections were open, or
            // when a time bound is actually set.
            if ((this.isDateVisible && this.isTimeVisible) || this.searchConditions.isTimeFromSet() || this.searchConditions.isTimeToSet()) {
                ((ImageToggleButton)view).setChecked(true);
                View timeTableView = root.findViewById(R.id.search_conditions_modif_time_row);
                if (timeTableView!=null) {
                    timeTableView.setVisibility(View.VISIBLE);
                }
            }
        }
        // Closing the size section clears both text fields and both size limits;
        // getSearchConditions also reads the size fields only while this toggle is checked.
        view = root.findViewById(R.id.search_conditions_size_value);
        if (view!=null && view instanceof ImageToggleButton) {
            ((ImageToggleButton)view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View tableView = root.findViewById(R.id.search_conditions_size_table);
                    if (v instanceof ImageToggleButton &&  tableView!=null) {
                        if (((ImageToggleButton)v).isChecked()) {
                            SearchAttributes.this.isSizeVisible = true;
                            tableView.setVisibility(View.VISIBLE);
                        } else {
                            SearchAttributes.this.isSizeVisible = false;
                            View localView = root.findViewById(R.id.search_conditions_size_from_value);
                            if (localView!=null && localView instanceof TextView) {
                                ((TextView)localView).setText("");
                            }
                            localView = root.findViewById(R.id.search_conditions_size_to_value);
                            if (localView!=null && localView instanceof TextView) {
                                ((TextView)localView).setText("");
                            }
                            SearchAttributes.this.searchConditions.setNoLessThen(null);
                            SearchAttributes.this.searchConditions.setNoLongerThen(null);
                            tableView.setVisibility(View.GONE);
                        }
                    }
                }
            });
            if (this.isSizeVisible || this.searchConditions.isNoLessThenSet() || this.searchConditions.isNoLongerThenSet()) {
                ((ImageToggleButton)view).setChecked(true);
                View sizeTableView = root.findViewById(R.id.search_conditions_size_table);
                if (sizeTableView!=null) {
                    sizeTableView.setVisibility(View.VISIBLE);
                }
            }
        }


        // Each picker is seeded with the stored value or, when none is set, the current date or
        // time, and is given this fragment's tag plus the field's own id; that id is what
        // onDatePicked and onTimeSet switch on to decide which bound to update.
        view = root.findViewById(R.id.search_conditions_modif_date_from_value);
        if (view!=null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CalendarDialogFragment dialogFragment = CalendarDialogFragment.newInstance(getModifiedDateFrom().getTime(),
                            getResources().getString(R.string.search_fragment_tag),
                            R.id.search_conditions_modif_date_from_value);
                    dialogFragment.show(getFragmentManager());
                }
            });
        }

        view = root.findViewById(R.id.search_conditions_modif_date_to_value);
        if (view!=null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CalendarDialogFragment dialogFragment = CalendarDialogFragment.newInstance(getModifiedDateTo().getTime(),
                            getResources().getString(R.string.search_fragment_tag),
                            R.id.search_conditions_modif_date_to_value);
                    dialogFragment.show(getFragmentManager());
                }
            });
        }

        // Time pickers start from the full stored timestamp, or from the current moment when no
        // bound is set.
        view = root.findViewById(R.id.search_conditions_modif_time_from_value);
        if (view!=null) {
            Log.i(KyssConstants.getLogTag(), "Setting time from onClickListener ");
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TimePickerFragment dialogFragment = TimePickerFragment.newInstance(getModifiedTimeFrom().getTime(),
                            getResources().getString(R.string.search_fragment_tag),
                            R.id.search_conditions_modif_time_from_value);
                    dialogFragment.show(getFragmentManager());
                }
            });
        }

        view = root.findViewById(R.id.search_conditions_modif_time_to_value);
        if (view!=null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TimePickerFragment dialogFragment = TimePickerFragment.newInstance(getModifiedTimeTo().getTime(),
                            getResources().getString(R.string.search_fragment_tag),
                            R.id.search_conditions_modif_time_to_value);
                    dialogFragment.show(getFragmentManager());
                }
            });
        }

        // Nothing happens without a registered listener; otherwise the keyboard is hidden, the
        // conditions are rebuilt from the widgets and passed on only if checkConditions accepts
        // them.
        view = root.findViewById(R.id.search_conditions_search);
        if (view!=null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getOnSearchCommenceListener()!=null) {
                        UiAdv.hideSoftKeyboard(v);
                        SearchConditionsModified searchConditions = getSearchConditions();
                        if (checkConditions(searchConditions))
                            getOnSearchCommenceListener().onSearchCommence(searchConditions);
                    }
                }
            });
        }

        // The hosting activity becomes the listener whenever it implements the interface; this
        // runs on every view creation, replacing any listener set earlier.
        if (getActivity() instanceof OnSearchCommenceListener) {
            this.setOnSearchCommenceListener((OnSearchCommenceListener) getActivity());
        }

        return root;
    }

    /**
     * Rejects a form where the name pattern, both date bounds and both size limits are all null,
     * showing an OK-only message dialog; case sensitivity and the search-in choice alone do not
     * count as conditions. Returns true when at least one of those five values is present.
     */
    protected boolean checkConditions(final SearchConditionsModified searchConditions) {
        boolean rc = true;
        if (searchConditions.getFileNamePattern() == null
                && searchConditions.getModifiedFrom() == null
                && searchConditions.getModifiedTo() == null
                && searchConditions.getNoLessThen() == null
                && searchConditions.getNoLongerThen() == null) {
            MessageDialog.Builder dialogBuilder = new MessageDialog.Builder(getActivity());
            dialogBuilder.setMessageView(R.string.search_conditions_err_msg);
            dialogBuilder.addButtonView(MessageDialog.ButtonType.NEUTRAL, getActivity().getResources().getString(R.string.dialog_button_ok), true, true);
            // The callback object is only handed to MessageDialog.newInstance; its result is not
            // read here.
            MessageDialog.DialogResult<Integer> cancelCallback =
                    new MessageDialog.DialogResult<Integer>();
            MessageDialog dialogFragment = MessageDialog.newInstance(dialogBuilder, cancelCallback);
            dialogFragment.show(getActivity().getFragmentManager(), "dialog_err_msg");
            rc = false;
        }
        return rc;
    }

    /**
     * The main activity to inform about search Conditions of the filesystem
     */
    public interface OnSearchCommenceListener {
        void onSearchCommence(SearchConditionsModified searchConditions);
    }

    /**
     * The declaration order must match the item order of the search-in spinner, because positions
     * and ordinals are converted directly in both directions, in getSearchConditions and in
     * onViewCreated.
     */
    public enum SearchIn {
        CURRENT_AND_SUB,
        CURRENT_ONLY,
        FROM_ROOT
    }

    /**
     * Writes the widget values into the shared searchConditions field, then returns the object
     * produced by JAdv.clone with the upper date bound stretched. Any exception is logged and null
     * is returned.
     */
    protected SearchConditionsModified getSearchConditions() {
        try {


            // This is the field itself, not a copy, so everything set below also changes the
            // stored state saved by onSaveInstanceState and onDestroyView.
            SearchConditionsModified searchConditions = this.searchConditions;

            // The pattern is cleared first so an emptied text field removes an old pattern instead
            // of keeping it.
            searchConditions.setFileNamePattern(null);
            View view = getActivity().findViewById(R.id.search_conditions_mask);
            if (view != null && view instanceof TextView) {
                CharSequence cs = ((TextView) view).getText();
                if (cs != null && cs.length() > 0) {
                    // In mask mode the text is used as typed; otherwise it is wrapped, so typing
                    // log gives the pattern *log*.
                    if (searchConditions.isUseMask()) {
                        searchConditions.setFileNamePattern(cs.toString());
                    } else {
                        searchConditions.setFileNamePattern("*" + cs.toString() + "*");
                    }
                }
            }
            view = getActivity().findViewById(R.id.search_conditions_case_sensitive_value);
            if (view != null) {
                searchConditions.setCaseSensitive(((ImageToggleButton) view).isChecked());
            }

            // The spinner position is used directly as an index into SearchIn.values(), so
            // position 1 selects CURRENT_ONLY.
            view = getActivity().findViewById(R.id.search_conditions_search_in_value);
            if (view != null && view instanceof Spinner) {
                int selected = ((Spinner) view).getSelectedItemPosition();
                searchConditions.setSearchIn(SearchIn.values()[selected]);
            }
            // Both limits are reset before reading, so a closed size section or empty fields leave
            // them null.
            searchConditions.setNoLessThen(null);
            searchConditions.setNoLongerThen(null);
            view = getActivity().findViewById(R.id.search_conditions_size_value);
            if (view != null && view instanceof ImageToggleButton) {
                if (((ImageToggleButton) view).isChecked()) {
                    view = getActivity().findViewById(R.id.search_conditions_size_from_value);
                    if (view != null && view instanceof TextView) {
                        CharSequence cs = ((TextView) view).getText();
                        if (cs != null && cs.length() > 0) {
                            try {
                                // Text that does not parse as a long is logged and leaves that
                                // limit null, so 12kb is ignored while 1024 gives a limit of 1024.
                                searchConditions.setNoLessThen(Long.valueOf(cs.toString()));
                            } catch (NumberFormatException nfe) {
                                Log.w(KyssConstants.getLogTag(), "Error on converting " + cs + " into number", nfe);
                            }
                        }
                    }
                    view = getActivity().findViewById(R.id.search_conditions_size_to_value);
                    if (view != null && view instanceof TextView) {
                        CharSequence cs = ((TextView) view).getText();
                        if (cs != null && cs.length() > 0) {
                            try {
                                searchConditions.setNoLongerThen(Long.valueOf(cs.toString()));
                            } catch (NumberFormatException nfe) {
                                Log.w(KyssConstants.getLogTag(), "Error on converting " + cs + " into number", nfe);
                            }

                        }
                    }
                }
            }
            // The end-of-range stretching below is applied to the result of JAdv.clone, not to the
            // field.
            SearchConditionsModified rc = JAdv.clone(searchConditions);
            // Stretch the upper bound so that the whole end minute or day is included
            if (rc.getModifiedTo()!=null) {
                // With a picked time only the seconds are raised, so 14:30 reaches the end of that
                // minute; with a date alone the whole time of day is raised, so the bound covers
                // the entire day.
                if (rc.isTimeToSet()) {
                    rc.setModifiedTo(SearchConditionsModified.adjustSecondsToMaximum(rc.getModifiedTo()));
                } else {
                    rc.setModifiedTo(SearchConditionsModified.adjustTimeToMaximum(rc.getModifiedTo()));
                }
            }
            return rc;
        } catch (Exception ex) {
            Log.w(KyssConstants.getLogTag(), "getSearchConditions " , ex);
        }
        return null;
    }

    /**
     * Returns the longest formatted date of the year, used to size the date fields.
     */
    private static String getDateStandard(DateFormat dateFormatter) {
        // Formats day 28 of each of the twelve months in a fixed year and keeps the longest
        // string, so a format that spells out month names is sized for its widest month. The
        // result ignores the formatter passed in on later calls.
        if (datetimeStandard == null) {

            java.sql.Date dt = JAdv.sqlDMY(28,1,2013);
            String result = dateFormatter.format(dt);
            for (int i=2; i < 13; i++) {
                dt = JAdv.sqlDMY(28,i,2013);
                String temp = dateFormatter.format(dt);
                if (temp.length() > result.length()) {
                    result = temp;
                }
            }
            datetimeStandard = result;
        }
        return datetimeStandard;
    }

    /**
     * Gives the time picker its starting value: the stored lower bound with its date and time, or
     * the current moment when none is set.
     */
    protected Timestamp getModifiedTimeFrom() {
        return this.searchConditions.getModifiedFrom() == null ? JAdv.sqlNow() : this.searchConditions.getModifiedFrom();
    }

    protected Timestamp getModifiedTimeTo() {
        return this.searchConditions.getModifiedTo() == null ? JAdv.sqlNow() : this.searchConditions.getModifiedTo();
    }

    /**
     * Gives the calendar its starting value: the date part of the stored lower bound, or today
     * when none is set.
     */
    protected java.sql.Date getModifiedDateFrom() {
        return this.searchConditions.getModifiedFrom() == null ? JAdv.sqlToday() : JAdv.sqlGetDate(this.searchConditions.getModifiedFrom());
    }

    /**
     * A null date clears both the bound and its time flag. When no bound exists yet, the picked
     * date's own millisecond value becomes the bound; otherwise the stored timestamp is handed to
     * JAdv.sqlDateTime together with the new date rather than being replaced outright.
     */
    protected void updateModifiedDateFrom(final Date date) {
        if (date == null) {
            this.searchConditions.setModifiedFrom(null);
            this.searchConditions.setTimeFromSet(false);
        } else {

            if (this.searchConditions.getModifiedFrom() == null) {
                this.searchConditions.setModifiedFrom(new Timestamp(date.getTime()));
            } else {
                this.searchConditions.setModifiedFrom(JAdv.sqlDateTime(date, this.searchConditions.getModifiedFrom()));
            }
        }
    }

    /**
     * Keeps the date part and sets the time of day, using today when no date was chosen; for
     * example a bound at midnight on the 5th with 14:30:00 picked becomes 14:30:00 on the 5th. The
     * time flag is then set so the upper-bound logic treats the time as deliberate.
     */
    protected void updateModifiedDateFrom(final int hourOfDay, final int minute, final int second) {
        if (this.searchConditions.getModifiedFrom() == null) {
            this.searchConditions.setModifiedFrom(JAdv.sqlDateTime(JAdv.sqlToday(),hourOfDay,minute,second));
        } else {
            this.searchConditions.setModifiedFrom(JAdv.sqlDateTime(JAdv.sqlGetDate(this.searchConditions.getModifiedFrom()),hourOfDay,minute,second));
        }
        this.searchConditions.setTimeFromSet(true);
    }

    /**
     * Moves an existing bound back to 00:00:00 of the same day and clears the flag; with no bound
     * only the flag is cleared.
     */
    protected void resetModifiedDateFromTime() {
        if (this.searchConditions.getModifiedFrom() != null) {
            this.searchConditions.setModifiedFrom(JAdv.sqlDateTime(JAdv.sqlGetDate(this.searchConditions.getModifiedFrom()),0,0,0));
        }
        this.searchConditions.setTimeFromSet(false);
    }

    /**
     * Counterpart of getModifiedDateFrom for the upper bound.
     */
    protected java.sql.Date getModifiedDateTo() {
        return this.searchConditions.getModifiedTo() == null ? JAdv.sqlToday() : JAdv.sqlGetDate(this.searchConditions.getModifiedTo());
    }

    /**
     * Same rules as updateModifiedDateFrom(Date), applied to the upper bound and its time flag.
     */
    protected void updateModifiedDateTo(final Date date) {
        if (date == null) {
            this.searchConditions.setModifiedTo(null);
            this.searchConditions.setTimeToSet(false);
        } else {

            if (this.searchConditions.getModifiedTo() == null) {
                this.searchConditions.setModifiedTo(new Timestamp(date.getTime()));
            } else {
                this.searchConditions.setModifiedTo(JAdv.sqlDateTime(date, this.searchConditions.getModifiedTo()));
            }
        }
    }


    /**
     * Same rules as the lower-bound time setter, applied to the upper bound; setting the time flag
     * here makes getSearchConditions stretch only the seconds.
     */
    protected void updateModifiedDateTo(final int hourOfDay, final int minute, final int second) {
        if (this.searchConditions.getModifiedTo() == null) {
            this.searchConditions.setModifiedTo(JAdv.sqlDateTime(JAdv.sqlToday(),hourOfDay,minute,second));
        } else {
            this.searchConditions.setModifiedTo(JAdv.sqlDateTime(JAdv.sqlGetDate(this.searchConditions.getModifiedTo()),hourOfDay,minute,second));
        }
        this.searchConditions.setTimeToSet(true);
    }

    /**
     * Same as resetModifiedDateFromTime for the upper bound; after the reset getSearchConditions
     * stretches this bound to the end of the day again.
     */
    protected void resetModifiedDateToTime() {
        if (this.searchConditions.getModifiedTo() != null) {
            this.searchConditions.setModifiedTo(JAdv.sqlDateTime(JAdv.sqlGetDate(this.searchConditions.getModifiedTo()),0,0,0));
        }
        this.searchConditions.setTimeToSet(false);
    }


    public OnSearchCommenceListener getOnSearchCommenceListener() {return this.onSearchCommenceListener;}

    public void setOnSearchCommenceListener(final OnSearchCommenceListener onSearchCommenceListener) {this.onSearchCommenceListener=onSearchCommenceListener;}

    /**
     * When the activity reports that help does not need extracting, help is launched directly;
     * otherwise a HelpTask runs on the shared thread-pool executor with the activity's help path.
     * Both casts assume the host is an AbstractKyssActivity.
     */
    @Override
    protected void onHelp() {
        if (!((AbstractKyssActivity) getActivity()).doesHelpToBeExtracted()) {
            ((AbstractKyssActivity) getActivity()).launchHelp("SearchConditions");
        } else {
            HelpTask helpTask = new HelpTask(getActivity());
            helpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ((AbstractKyssActivity) getActivity()).getHelpPath(), "SearchAttributes");
        }
    }

    /**
     * Stores the conditions object and the three section flags under the keys onCreateView reads
     * back.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KyssConstants.SEARCH_CONDITIONS.getName(), this.searchConditions);
        outState.putBoolean(SA_IS_DATE_VISIBLE, this.isDateVisible);
        outState.putBoolean(SA_IS_TIME_VISIBLE, this.isTimeVisible);
        outState.putBoolean(SA_IS_SIZE_VISIBLE, this.isSizeVisible);
        Log.i(KyssConstants.getLogTag(), "SearchAttributes$onSaveInstanceState");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(KyssConstants.getLogTag(), "SearchAttributes$onActivityCreated");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(KyssConstants.getLogTag(), "SearchAttributes$onConfigurationChanged");
    }



    /**
     * Parks the conditions in PropertiesProvider, where the next onCreateView of this fragment
     * picks them up; a failure is only logged.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            PropertiesProvider.putValue(KyssConstants.SEARCH_CONDITIONS, this.searchConditions);
        } catch (InvalidArgumentException ae) {
            Log.w(KyssConstants.getLogTag(), "SearchAttributes$onDestroyView", ae);
        }
        Log.i(KyssConstants.getLogTag(), "SearchAttributes$onDestroyView");
    }

    /**
     * Removes the parked conditions once the fragment leaves its activity, so a later instance
     * starts from its bundle or defaults.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        try {
            PropertiesProvider.removeValue(KyssConstants.SEARCH_CONDITIONS);
        } catch (InvalidArgumentException ae) {
            Log.w(KyssConstants.getLogTag(), "SearchAttributes$onDestroyView", ae);
        }
        Log.i(KyssConstants.getLogTag(), "SearchAttributes$onDetach");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(KyssConstants.getLogTag(), "SearchAttributes$onStart");
    }


    @Override
    public void onStop() {
        super.onStop();
        Log.i(KyssConstants.getLogTag(), "SearchAttributes$onStop");
    }

    /**
     * Pushes the restored conditions into the widgets; every value is written only when its set
     * flag is true, so unset values leave the layout defaults in place.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(KyssConstants.getLogTag(), "SearchAttributes$onViewCreated");

        View internalView;
        if (this.searchConditions.isFileNamePatternSet()) {
            internalView = view.findViewById(R.id.search_conditions_mask);
            if (internalView != null) {
                ((TextView) internalView).setText(this.searchConditions.getFileNamePattern());
            }
        }
        internalView = view.findViewById(R.id.search_conditions_case_sensitive_value);
        if (internalView != null) {
            ((ImageToggleButton) internalView).setChecked(this.searchConditions.isCaseSensitive());
        }
        // The stored enum ordinal becomes the spinner position, the reverse of the conversion in
        // getSearchConditions.
        if (this.searchConditions.isSearchInSet()) {
            internalView = view.findViewById(R.id.search_conditions_search_in_value);
            if (internalView != null) {
                ((Spinner) internalView).setSelection(this.searchConditions.getSearchIn().ordinal());
            }
        }
        // Both date fields show only the date part of their timestamps, while the time fields
        // below format the same timestamps again with the time formatter.
        if (this.searchConditions.isModifiedFromSet()) {
            internalView = view.findViewById(R.id.search_conditions_modif_date_from_value);
            if (internalView != null) {
                ((TextView) internalView).setText(this.dateFormatter.format(this.searchConditions.getModifiedFrom()));
            }
        }
        if (this.searchConditions.isModifiedToSet()) {
            internalView = view.findViewById(R.id.search_conditions_modif_date_to_value);
            if (internalView != null) {
                ((TextView) internalView).setText(this.dateFormatter.format(this.searchConditions.getModifiedTo()));
            }
        }

        if (this.searchConditions.isTimeFromSet()) {
            internalView = view.findViewById(R.id.search_conditions_modif_time_from_value);
            if (internalView != null) {
                ((TextView) internalView).setText(this.timeFormatter.format(this.searchConditions.getModifiedFrom()));
            }
        }
        if (this.searchConditions.isTimeToSet()) {
            internalView = view.findViewById(R.id.search_conditions_modif_time_to_value);
            if (internalView != null) {
                ((TextView) internalView).setText(this.timeFormatter.format(this.searchConditions.getModifiedTo()));
            }
        }

        if (this.searchConditions.isNoLessThenSet()) {
            internalView = view.findViewById(R.id.search_conditions_size_from_value);
            if (internalView != null) {
                ((TextView) internalView).setText(this.searchConditions.getNoLessThen().toString());
            }
        }

        if (this.searchConditions.isNoLongerThenSet()) {
            internalView = view.findViewById(R.id.search_conditions_size_to_value);
            if (internalView != null) {
                ((TextView) internalView).setText(this.searchConditions.getNoLongerThen().toString());
            }
        }
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        Log.i(KyssConstants.getLogTag(), "SearchAttributes$onViewStateRestored");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(KyssConstants.getLogTag(), "SearchAttributes$onDestroy");
    }

    /**
     * A target id matching neither time field updates nothing; otherwise the matching bound is
     * updated and the text field shows the bound as stored, with its date part taken from the
     * existing bound or today.
     */
    @Override
    public void onTimeSet(final TimeView view, final int targetViewId, final int hourOfDay, final int minute, final int second) {
        Timestamp storedDate = null;
        if (targetViewId == R.id.search_conditions_modif_time_to_value) {
            updateModifiedDateTo(hourOfDay, minute, second);
            storedDate = this.searchConditions.getModifiedTo();
        } else if (targetViewId == R.id.search_conditions_modif_time_from_value) {
            updateModifiedDateFrom(hourOfDay, minute, second);
            storedDate = this.searchConditions.getModifiedFrom();
        }
        if (storedDate != null) {
            // The field is looked up through the activity rather than this fragment's root view.
            View localView = getActivity().findViewById(targetViewId);
            if (localView instanceof TextView) {
                ((TextView) localView).setText(this.timeFormatter.format(storedDate));
            }

        }
    }

    /**
     * Routes the picked date to the lower or upper bound by target id. A null date clears that
     * bound and leaves storedDate null, so the text field is not rewritten; an unknown id changes
     * nothing.
     */
    @Override
    public void onDatePicked(final int targetViewId, final java.sql.Date date) {
        java.sql.Date storedDate = null;
        if (targetViewId == R.id.search_conditions_modif_date_from_value) {
            updateModifiedDateFrom(date);
            storedDate = date;
        } else if (targetViewId == R.id.search_conditions_modif_date_to_value) {
            updateModifiedDateTo(date);
            storedDate = date;
        }
        if (storedDate != null) {
            View view = getActivity().findViewById(targetViewId);
            if (view instanceof TextView) {
                ((TextView) view).setText(this.dateFormatter.format(storedDate));
            }
        }
    }
}
