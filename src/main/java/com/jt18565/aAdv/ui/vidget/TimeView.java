/*
 * Builds a time picker as a three-row table: a row of up buttons, a row with editable hour, minute
 * and optional second fields plus an AM/PM label, and a row of down buttons. The chosen time lives
 * in one Calendar field. setValue copies a given Calendar into it and rewrites every field. The
 * buttons change it through increaseValue, which then calls setValue, and text watchers write
 * typed digits straight back into it. An inner InputFilter limits each field to digits within a
 * numeric range, and init fixes whether seconds and AM/PM appear from the constructor argument and
 * the system 24-hour setting.
 */
package com.jt18565.aAdv.ui.vidget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.jt18565.aAdv.ui.ButtonAdv;
import com.jt18565.aAdv.ui.TextViewAdv;
import com.jt18565.aAdv.ui.graphics.GrAdv;
import com.jt18565.aAdv.util.text.TextAdv;
import com.jt18565.kyss.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import util.jAdv.StrAdv;

public class TimeView extends TableLayout{

    /**
     * Read from the system setting in init, except in the layout editor, where it stays false so
     * previews always show the 12-hour layout with AM/PM.
     */
    private boolean is24HourFormat = false;
    /**
     * Only the boolean constructor sets this, before init runs, so the choice of columns, buttons
     * and fields is fixed for the life of the view.
     */
    private boolean showSeconds = false;

    /**
     * Column 0 and the last column are empty spacers. init recomputes this count; for example,
     * 24-hour mode with seconds gives 5+1+1 = 7 columns, indexes 0..6.
     */
    private int numberOfColumns = 8;
    /**
     * Each separator sits in the column just after its field (2 after hours, 4 after minutes). The
     * AM/PM label gets an invisible separator at amPmColumn-1.
     */
    private int hoursColumn = 1;
    private int minutesColumn = 3;
    private int secondsColumn = 5;
    private int amPmColumn = 7;
    
    
    /**
     * The live time. It stays null until setValue runs at the end of init, so no text watcher may
     * fire before then.
     */
    private Calendar value=null;
    private int valuesTextAppearenceId = android.R.style.TextAppearance_DeviceDefault_Medium;
    
    private final String goUpButtonsTag = "GoUpButtonsRow";
    private final String valuesTag = "ValuesRow";
    private EditText etHours=null;
    private EditText etMinutes=null;
    private EditText etSeconds=null;
    private TextView tvAmPm=null;
    private ConstrainedNumberInputFilter hoursFilter = null;
    private ConstrainedNumberInputFilter minutesFilter = null;
    /**
     * Every text view in the values row, hidden width spacers included, so
     * setValuesTextAppearenceId can restyle them together.
     */
    private List<TextView> valuesTextViews = new ArrayList<TextView>();
    
    
    public TimeView(Context context) {
        super(context);
        init();
    }
    public TimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TimeView(Context context, boolean showSeconds) {
        super(context);
        // Assigned before init because init reads it to decide columns, buttons and fields.
        this.showSeconds    = showSeconds;
        init();
    }
    
    private void init(){
        if (isInEditMode() == false){
            is24HourFormat      = DateFormat.is24HourFormat(getContext());
        }
        // Range the hours field accepts: 0..23 in 24-hour mode, 1..12 otherwise. The watchers also
        // use its minimum as the value of an empty field.
        if (is24HourFormat) hoursFilter = new ConstrainedNumberInputFilter(0, 23);
        else hoursFilter = new ConstrainedNumberInputFilter(1, 12);
        minutesFilter = new ConstrainedNumberInputFilter(0, 59);
        
        // secondsColumn+2 is 7, the same as the default, so the AM/PM column stays at 7 whether or
        // not seconds are shown.
        if (showSeconds == true)amPmColumn = secondsColumn+2; 
        if (is24HourFormat){
            if (showSeconds == true)numberOfColumns = secondsColumn+1+1;
            else numberOfColumns = minutesColumn+1+1;
        }
        else {
            // 12-hour mode always ends one column after AM/PM, giving 7+1+1 = 9 columns with or
            // without seconds.
            numberOfColumns = amPmColumn+1+1;
        }
        // Only the two outer spacer columns stretch and shrink, so the fields keep their natural
        // width and stay centred.
        setColumnStretchable(0, true);
        setColumnStretchable(numberOfColumns-1, true);
        setColumnShrinkable(0, true);
        setColumnShrinkable(numberOfColumns-1, true);
        setPadding(GrAdv.dpToPixels(1), GrAdv.dpToPixels(2), GrAdv.dpToPixels(1), GrAdv.dpToPixels(2));
        TableRow ltr;
        TableRow.LayoutParams lrowPrms;
        Button lb;
        
            
            //go up
            ltr = new TableRow(getContext());
            ltr.setTag(goUpButtonsTag);
            
            // TableRow.LayoutParams(int) puts the child at that column index; the leading spacer
            // takes column 0.
            lrowPrms = new TableRow.LayoutParams(0);
            ltr.addView(new Space(getContext()), lrowPrms);
            
            lrowPrms = new TableRow.LayoutParams(hoursColumn);
            lb = new ButtonAdv(getContext(),null,android.R.attr.buttonStyleSmall);
            lb.setPadding(0, 0, 0, 0); 
            lb.setBackgroundResource(R.drawable.go_up);
            lb.setFocusableInTouchMode(true);
            lb.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // HOUR_OF_DAY is used in both modes, so in 12-hour mode stepping from 11 AM
                    // gives 12 PM and the AM/PM label follows.
                    increaseValue(Calendar.HOUR_OF_DAY, 1);
                }
            });
            ltr.addView(lb, lrowPrms);

            lrowPrms = new TableRow.LayoutParams(minutesColumn);
            lb = new ButtonAdv(getContext(),null,android.R.attr.buttonStyleSmall);
            lb.setPadding(0, 0, 0, 0); 
            lb.setBackgroundResource(R.drawable.go_up);
            lb.setFocusableInTouchMode(true);
            lb.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Calendar.add carries over, so 59 minutes plus one becomes 0 and the hour
                    // goes up.
                    increaseValue(Calendar.MINUTE, 1);
                }
            });
            ltr.addView(lb, lrowPrms);

            if(showSeconds == true){
                lrowPrms = new TableRow.LayoutParams(secondsColumn);
                lb = new ButtonAdv(getContext(),null,android.R.attr.buttonStyleSmall);
                lb.setPadding(0, 0, 0, 0); 
                lb.setBackgroundResource(R.drawable.go_up);
                lb.setFocusableInTouchMode(true);
                lb.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        increaseValue(Calendar.SECOND, 1);
                    }
                });
                ltr.addView(lb, lrowPrms);
            }
            if (is24HourFormat == false){
                lrowPrms = new TableRow.LayoutParams(amPmColumn);
                lb = new ButtonAdv(getContext(),null,android.R.attr.buttonStyleSmall);
                lb.setPadding(0, 0, 0, 0); 
                lb.setBackgroundResource(R.drawable.go_up);
                lb.setFocusableInTouchMode(true);
                lb.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        increaseValue(Calendar.AM_PM, 1);
                    }
                });
                ltr.addView(lb, lrowPrms);
            }
            // The trailing spacer fills the last column, which init made stretchable.
            lrowPrms = new TableRow.LayoutParams(numberOfColumns-1);
            ltr.addView(new Space(getContext()), lrowPrms);
            
        addView(ltr);
        

        
        //value line

            ltr = new TableRow(getContext());
            ltr.setTag(valuesTag);

            TextView ltv;
            
            int lpaddingTop    = GrAdv.dpToPixels(2);
            
            int lpaddingBottom = GrAdv.dpToPixels(2);
            
            int lpaddingLeft   = GrAdv.dpToPixels(2);
            
            int lpaddingRight  = GrAdv.dpToPixels(2);
            
            // The hidden spacer and the EditText share these params. Both are pinned to the cell's
            // top and stretched across its width, so the EditText lies over the spacer and the
            // cell is at least two digits wide.
            RelativeLayout.LayoutParams linCellParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            linCellParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            linCellParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            linCellParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            
            lrowPrms = new TableRow.LayoutParams(hoursColumn);
            
            RelativeLayout lcell = new RelativeLayout(getContext());
            
                // invisible "00" keeps the cell wide enough for two digits
                ltv = new TextViewAdv(getContext());
                // In the layout editor the text appearance is skipped, so previews use the default
                // style.
                if (isInEditMode() == false) ltv.setTextAppearance(getContext(), valuesTextAppearenceId);
                ltv.setGravity(Gravity.CENTER);
                ltv.setPadding(lpaddingLeft, lpaddingTop, lpaddingRight, lpaddingBottom);
                ltv.setText("00");
                ltv.setVisibility(View.INVISIBLE);
                valuesTextViews.add(ltv);
                lcell.addView(ltv,linCellParams);
            
                etHours = new EditText(getContext());
                if (isInEditMode() == false) etHours.setTextAppearance(getContext(), valuesTextAppearenceId);
                etHours.setGravity(Gravity.CENTER);
                etHours.setPadding(lpaddingLeft, lpaddingTop, lpaddingRight, lpaddingBottom);
                // Placeholder set before the watcher is attached. value is still null here, so a
                // watcher firing now would fail; setValue at the end of init replaces this text.
                etHours.setText("12");            
                etHours.setInputType(InputType.TYPE_CLASS_NUMBER);
                // Attached to the current Editable; setValue attaches it again after each setText.
                etHours.getEditableText().setFilters(new InputFilter[] { hoursFilter });
                // Selecting all on focus makes the first typed digit replace the whole field,
                // which the filter then checks as a fresh value.
                etHours.setSelectAllOnFocus(true);
                etHours.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                etHours.addTextChangedListener(new TextWatcher() {
    
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before,int count) {}
    
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
    
                    @Override
                    public void afterTextChanged(Editable s) {
                        // Empty text counts as the filter minimum (0 or 1), so clearing the field
                        // still leaves a valid hour in value.
                        int lv = getHoursFilter().getMinValue();
                        if(s!=null && s.length()>0) lv = Integer.valueOf(s.toString()); 
                        
                        if (isIt24HourFormat() == true){ 
                            // Writes straight into the live Calendar, not a copy, so getValue sees
                            // typed text at once.
                            getValueRef().set(Calendar.HOUR_OF_DAY, lv);
                        }
                        else{
                            // Calendar.HOUR runs 0..11, so the displayed 12 is stored as 0.
                            // Setting HOUR keeps the current AM/PM; for example, 12 while PM is
                            // stored as HOUR_OF_DAY 12.
                            if (lv == 12) lv = 0;
                            getValueRef().set(Calendar.HOUR, lv);
                        }
                    }
                });
                valuesTextViews.add(etHours);
                lcell.addView(etHours,linCellParams);
            
            ltr.addView(lcell,lrowPrms);
            
            // The separator goes in the column right after the hours.
            lrowPrms = new TableRow.LayoutParams(hoursColumn+1);
            ltv = new TextViewAdv(getContext());
            if (isInEditMode() == false) ltv.setTextAppearance(getContext(), valuesTextAppearenceId);
            ltv.setGravity(Gravity.CENTER);
            ltv.setPadding(lpaddingLeft, lpaddingTop, lpaddingRight, lpaddingBottom);
            ltv.setText(":");
            valuesTextViews.add(ltv);
            ltr.addView(ltv, lrowPrms);

            lrowPrms = new TableRow.LayoutParams(minutesColumn);
            lcell = new RelativeLayout(getContext());
            
                ltv = new TextViewAdv(getContext());
                if (isInEditMode() == false) ltv.setTextAppearance(getContext(), valuesTextAppearenceId);
                ltv.setGravity(Gravity.CENTER);
                ltv.setPadding(lpaddingLeft, lpaddingTop, lpaddingRight, lpaddingBottom);
                ltv.setText("00");
                ltv.setVisibility(View.INVISIBLE);
                valuesTextViews.add(ltv);
                lcell.addView(ltv,linCellParams);
            
                etMinutes = new EditText(getContext());
                if (isInEditMode() == false) etMinutes.setTextAppearance(getContext(), valuesTextAppearenceId);
                etMinutes.setGravity(Gravity.CENTER);
                etMinutes.setPadding(lpaddingLeft, lpaddingTop, lpaddingRight, lpaddingBottom);
                etMinutes.setText("32");
                etMinutes.setInputType(InputType.TYPE_CLASS_NUMBER);
                etMinutes.setSelectAllOnFocus(true);
                etMinutes.setFocusable(true);
                // The keyboard action moves on to seconds when they are shown, otherwise it
                // finishes.
                if(showSeconds == true)etMinutes.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                else etMinutes.setImeOptions(EditorInfo.IME_ACTION_DONE);
                etMinutes.addTextChangedListener(new TextWatcher() {
    
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before,int count) {}
    
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
    
                    @Override
                    public void afterTextChanged(Editable s) {
                        int lv = getMinutesFilter().getMinValue();
                        if(s!=null && s.length()>0) lv = Integer.valueOf(s.toString()); 
                    
                        getValueRef().set(Calendar.MINUTE, lv);
                    }
                });
                valuesTextViews.add(etMinutes);
                lcell.addView(etMinutes,linCellParams);
            
            ltr.addView(lcell,lrowPrms);

            if(showSeconds == true){
                lrowPrms = new TableRow.LayoutParams(minutesColumn+1);
                ltv = new TextViewAdv(getContext());
                if (isInEditMode() == false) ltv.setTextAppearance(getContext(), valuesTextAppearenceId);
                ltv.setGravity(Gravity.CENTER);
                ltv.setPadding(lpaddingLeft, lpaddingTop, lpaddingRight, lpaddingBottom);
                ltv.setText(":");
                valuesTextViews.add(ltv);
                ltr.addView(ltv, lrowPrms);

                lrowPrms = new TableRow.LayoutParams(secondsColumn);
                lcell = new RelativeLayout(getContext());
                
                    ltv = new TextViewAdv(getContext());
                    if (isInEditMode() == false) ltv.setTextAppearance(getContext(), valuesTextAppearenceId);
                    ltv.setGravity(Gravity.CENTER);
                    ltv.setPadding(lpaddingLeft, lpaddingTop, lpaddingRight, lpaddingBottom);
                    ltv.setText("00");
                    ltv.setVisibility(View.INVISIBLE);
                    valuesTextViews.add(ltv);
                    lcell.addView(ltv,linCellParams);
                
                    etSeconds = new EditText(getContext());
                    if (isInEditMode() == false) etSeconds.setTextAppearance(getContext(), valuesTextAppearenceId);
                    etSeconds.setGravity(Gravity.CENTER);
                    etSeconds.setPadding(lpaddingLeft, lpaddingTop, lpaddingRight, lpaddingBottom);
                    etSeconds.setText("44");
                    etSeconds.setInputType(InputType.TYPE_CLASS_NUMBER);
                    etSeconds.setSelectAllOnFocus(true);
                    etSeconds.setFocusable(true);
                    etSeconds.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    etSeconds.addTextChangedListener(new TextWatcher() {
        
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before,int count) {}
        
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
        
                        @Override
                        public void afterTextChanged(Editable s) {
                            // Seconds share the 0..59 range, so the minutes filter supplies the
                            // empty-field value, 0.
                            int lv = getMinutesFilter().getMinValue();
                            if(s!=null && s.length()>0) lv = Integer.valueOf(s.toString()); 
                            
                            getValueRef().set(Calendar.SECOND, lv);
                        }
                    });
                    valuesTextViews.add(etSeconds);
                    lcell.addView(etSeconds,linCellParams);
                
                ltr.addView(lcell,lrowPrms);
            }
            if (is24HourFormat == false){
                // Invisible separator that spaces the AM/PM label like the other fields.
                lrowPrms = new TableRow.LayoutParams(amPmColumn-1);
                ltv = new TextViewAdv(getContext());
                if (isInEditMode() == false) ltv.setTextAppearance(getContext(), valuesTextAppearenceId);
                ltv.setGravity(Gravity.CENTER);
                ltv.setPadding(lpaddingLeft, lpaddingTop, lpaddingRight, lpaddingBottom);
                ltv.setText(":");
                ltv.setVisibility(View.INVISIBLE);
                valuesTextViews.add(ltv);
                ltr.addView(ltv, lrowPrms);
                
                lrowPrms = new TableRow.LayoutParams(amPmColumn);
                tvAmPm = new TextViewAdv(getContext());
                
                if (isInEditMode() == false) tvAmPm.setTextAppearance(getContext(), valuesTextAppearenceId);
                tvAmPm.setGravity(Gravity.CENTER);
                tvAmPm.setPadding(lpaddingLeft, lpaddingTop, lpaddingRight, lpaddingBottom);
                // Placeholder; setValue replaces it with the locale's short AM/PM name.
                tvAmPm.setText("PM");
                valuesTextViews.add(tvAmPm);
                ltr.addView(tvAmPm, lrowPrms);
            }

        addView(ltr);


        //go down
        ltr = new TableRow(getContext());
        ltr.setTag(goUpButtonsTag);

        lrowPrms = new TableRow.LayoutParams(hoursColumn);
        lb = new ButtonAdv(getContext(),null,android.R.attr.buttonStyleSmall);
        lb.setPadding(0, 0, 0, 0); 
        lb.setBackgroundResource(R.drawable.go_down);
        lb.setFocusableInTouchMode(true);
        lb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going below hour 0 moves the date back through Calendar.add; for example, 00:30
                // becomes 23:30 on the previous day.
                increaseValue(Calendar.HOUR_OF_DAY,-1);
            }
        });
        ltr.addView(lb, lrowPrms);
 
        lrowPrms = new TableRow.LayoutParams(minutesColumn);
        lb = new ButtonAdv(getContext(),null,android.R.attr.buttonStyleSmall);
        lb.setPadding(0, 0, 0, 0); 
        lb.setBackgroundResource(R.drawable.go_down);
        lb.setFocusableInTouchMode(true);
        lb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                increaseValue(Calendar.MINUTE,-1);
            }
        });
        ltr.addView(lb, lrowPrms);
 
        if(showSeconds == true){
            lrowPrms = new TableRow.LayoutParams(secondsColumn);
            lb = new ButtonAdv(getContext(),null,android.R.attr.buttonStyleSmall);
            lb.setPadding(0, 0, 0, 0); 
            lb.setBackgroundResource(R.drawable.go_down);
            lb.setFocusableInTouchMode(true);
            lb.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    increaseValue(Calendar.SECOND,-1);
                }
            });
            ltr.addView(lb, lrowPrms);
        }
        if (is24HourFormat == false){
            lrowPrms = new TableRow.LayoutParams(amPmColumn);
            lb = new ButtonAdv(getContext(),null,android.R.attr.buttonStyleSmall);
            lb.setPadding(0, 0, 0, 0); 
            lb.setBackgroundResource(R.drawable.go_down);
            lb.setFocusableInTouchMode(true);
            lb.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    increaseValue(Calendar.AM_PM,-1);

                }
            });
            ltr.addView(lb, lrowPrms);
        }

        addView(ltr);
        
        // Must come last. setValue writes to etHours, etMinutes and, when they exist, etSeconds
        // and tvAmPm, which are all created above, and this call is the first assignment of value.
        setValue(Calendar.getInstance());
        
    }

    

    /**
     * Changes one calendar field in place, then passes value to setValue, which clones it and
     * refreshes all the text.
     */
    protected void increaseValue(int  lcalendarFieald, int lvalue) {
        // AM/PM just toggles, whatever the direction
        if (lcalendarFieald == Calendar.AM_PM){
            int lv = value.get(lcalendarFieald);
            if (lv == Calendar.AM) lv=Calendar.PM;
            else lv = Calendar.AM;
            value.set(lcalendarFieald, lv);
        }
        else{
            // add, not roll, so overflow carries into the next larger field; for example, 23:59
            // plus one minute becomes 00:00 of the next day.
            value.add(lcalendarFieald, lvalue);
        }
        setValue(value);
    }
    
    
    
    /**
     * Stores a clone, so later changes to the caller's Calendar don't reach this view. Each
     * setText below also fires that field's watcher, which writes the same number back into the
     * new clone.
     */
    public void setValue(Calendar lvalue) {
        value = (Calendar) lvalue.clone();
        int lv;
        if (is24HourFormat){
            lv = value.get(Calendar.HOUR_OF_DAY);
        }
        else{
            // HOUR gives 0..11, and 0 is shown as 12, so both midnight and noon read 12, told
            // apart by the AM/PM label.
            lv = value.get(Calendar.HOUR);
            if (lv == 0) lv = 12;
        }
        // Only 24-hour mode pads the hours to two digits, so 7 becomes "07"; minutes and seconds
        // are always padded.
        if(is24HourFormat) etHours.setText(StrAdv.extendLeft(String.valueOf(lv),2,'0'));
        else etHours.setText(String.valueOf(lv));
        // setText gives the view a new Editable, so the filter is attached again after each call.
        etHours.getEditableText().setFilters(new InputFilter[] { hoursFilter });
        
        lv = value.get(Calendar.MINUTE);
        etMinutes.setText(StrAdv.extendLeft(String.valueOf(lv),2,'0'));
        etMinutes.getEditableText().setFilters(new InputFilter[] { minutesFilter });

        if (showSeconds == true){
            lv = value.get(Calendar.SECOND);
            etSeconds.setText(StrAdv.extendLeft(String.valueOf(lv),2,'0'));
            etSeconds.getEditableText().setFilters(new InputFilter[] { minutesFilter });
        }
        else{
            // With seconds hidden, the stored time is cut to whole minutes.
            value.set(Calendar.SECOND, 0);
        }
        
        if (is24HourFormat == false){
            // Short AM/PM name in the default locale, so the label text follows the device
            // language.
            tvAmPm.setText(value.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.getDefault()));
        }

        
    }

    /**
     * Live reference used by the watchers. Changes made through it skip setValue, so the fields
     * are not refreshed.
     */
    protected Calendar getValueRef() {
        return value;
    }
    
    /**
     * Returns a copy, so callers can change the view's time only through setValue.
     */
    public Calendar getValue() {
        return (Calendar)value.clone();
    }
    
    
    public boolean isIt24HourFormat() {
        return is24HourFormat;
    }
    
    protected ConstrainedNumberInputFilter getHoursFilter() {
        return hoursFilter;
    }
    
    protected ConstrainedNumberInputFilter getMinutesFilter() {
        return minutesFilter;
    }

    /**
     * Lets an edit through only if the field text stays all digits, within minValue..maxValue, and
     * no longer than the longer of the two bounds written in decimal.
     */
    protected class ConstrainedNumberInputFilter implements InputFilter {
        
        private int minValue  = Integer.MIN_VALUE;
        private int maxValue  = Integer.MAX_VALUE;

        public ConstrainedNumberInputFilter(int minValue, int maxValue) {
            this.minValue = minValue;
            this.maxValue = maxValue;
        }
        
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if(dest == null || source == null) return null;
            // Candidate field text. Each retry overwrites the part the previous try inserted.
            StringBuilder lsb = new StringBuilder(dest);
            CharSequence lkeptValue;
            int loriginalDend = dend;
            // shorten the inserted text from the end until the result fits the range
            while (end >= start) { 
                // Example with range 1..12: the field is "1" and a "5" is typed at the end, giving
                // "15", which is too large. The next pass tries "" and gets "1", so the 5 is
                // dropped.
                lkeptValue = source.subSequence(start, end);
                
                if(lkeptValue.length() == 0 || TextAdv.isAllDigits(lkeptValue)) {
                    lsb.replace(dstart, dend, lkeptValue.toString());
                    Integer lnewV = minValue;
                    // An empty field counts as the lowest value, as the watchers read it.
                    if (lsb.length() > 0) lnewV = Integer.valueOf(lsb.toString()); 
                    // Length limit example: for 0..23 both bounds have at most two digits, so
                    // "007" is refused even though it is 7, while "07" passes.
                    if (lnewV >= minValue && lnewV <= maxValue
                            && (lsb.length()<=String.valueOf(maxValue).length() || lsb.length()<=String.valueOf(minValue).length())) return lkeptValue;
                }
                end--;
                // Moves the end of the replaced region over what this pass inserted, so the next
                // replace swaps it for the shorter prefix.
                dend = dstart+lkeptValue.length();
            }
            // Reached when even removing the insertion fails. For example, with 1..12, deleting
            // "1" from "10" would leave "0"; returning the deleted "1" keeps the field as "10".
            return dest.subSequence(dstart, loriginalDend);
        }

        public int getMinValue() {
            return minValue;
        }
        
        public int getMaxValue() {
            return maxValue;
        }

    }
    
    /**
     * Callback carrying a time as hour of day, minute and second, plus an int id.
     */
    public static interface OnTimeSetListener {

       void onTimeSet(TimeView view, int targetViewId, int hourOfDay, int minute, int second);
   }

    public int getValuesTextAppearenceId() {
        return valuesTextAppearenceId;
    }

    /**
     * Restyles every value view, hidden spacers included, so the spacers keep the two-digit width
     * in the new style. Unlike init, this also runs in the layout editor.
     */
    public void setValuesTextAppearenceId(int valuesTextAppearenceId) {
        this.valuesTextAppearenceId = valuesTextAppearenceId;
        for(TextView lv : valuesTextViews){
            lv.setTextAppearance(getContext(), valuesTextAppearenceId);
        }
    }

}
