/*
 * Shows the app's stored settings in a form and writes the edited values back to the
 * KYSS.properties store through PropertiesProvider. onCreate inflates the layout and ties the
 * sort-by spinner to the case-sensitive toggle. onStart then calls updateValues, which fills each
 * widget from its NamedProperty or that property's default. onOk first runs checkOutData on the
 * two numeric fields. Only if that passes does it write every widget's value back and close.
 * onCancel closes without writing anything. Widgets that are missing or of an unexpected type are
 * skipped in both directions, so the form and the store need not match field for field.
 */
package com.jt18565.kyss;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jt18565.aAdv.async.MessageDialog;
import com.jt18565.aAdv.prop.ListNamedProperty;
import com.jt18565.aAdv.prop.NamedProperty;
import com.jt18565.aAdv.prop.PropertiesProvider;
import com.jt18565.aAdv.ui.UiAdv;
import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.fs.fileview.ImageToggleButton;

import util.InvalidArgumentException;
import util.LogicalCheckException;
import util.jAdv.JAdv;

public class SettingsActivity extends AbstractKyssActivity {
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.d(KyssConstants.getLogTag(), "SettingsActivity:onCreate");
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call, or every lookup returns null
        // and every block below is skipped.
        setContentView(R.layout.settings_activity);
        //Attach a listener to the 'sort by' spinner to be able to enable/disable the 'case sensitive' toggle button
        View valueV = findViewById(R.id.settings_explorer_sort_by_value);
        if (valueV != null && valueV instanceof Spinner) {
            ((Spinner)valueV).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The toggle is looked up on each event rather than kept in a field, so the
                    // handler needs only the activity.
                    View caseSensitiveValueV = findViewById(R.id.settings_explorer_sort_by_casesencitive_value);
                    if (caseSensitiveValueV != null) {
                        // Spinner positions are compared directly with SortBy values, so the order
                        // of the spinner entries must follow those int values. Only the position
                        // equal to NAME enables the toggle. Every other position greys it out,
                        // since case only matters for name sorting.
                        if (position == KyssConstants.SortBy.NAME.intValue()) {
                            caseSensitiveValueV.setEnabled(true);
                        }
                        else {
                            caseSensitiveValueV.setEnabled(false);
                        }
                    }
                    
                }
                
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Having no selection is treated like a non-name sort, so the toggle stays
                    // disabled.
                    View caseSensitiveValueV = findViewById(R.id.settings_explorer_sort_by_casesencitive_value);
                    if (caseSensitiveValueV != null) {
                        caseSensitiveValueV.setEnabled(false);
                    }
                }
            });
        }
    }

    @Override
    public void onStart() {
        Log.d(KyssConstants.getLogTag(), "SettingsActivity:onStart");
        super.onStart();
        // Runs on every start, not only the first. Returning to this screen reloads the stored
        // values and drops any unsaved edits. The listener set in onCreate is already attached
        // when the sort-by selection is applied here.
        updateValues();
    }

    /**
     * Each block finds one widget, starts from the property's default value and asks
     * PropertiesProvider for the stored value, passing that default as the fallback. On
     * InvalidArgumentException it logs a warning and keeps the default. It then pushes the value
     * into the widget: a check state, a spinner position or decimal text.
     */
    private void updateValues() {
        // Must be the same name that onOk writes to; otherwise saved settings would never be read
        // back.
        final String fileName = "KYSS.properties";
                
        // Get the corresponding checkbox and set it appropriately
        View valueV = findViewById(R.id.settings_general_close_on_return_value);
        if (valueV != null && valueV instanceof ImageToggleButton) {
            NamedProperty<Boolean> prop = KyssConstants.SETTING_RETURN_CLOSES_APP;
            Boolean value = prop.getDefaultValue();
            try {
                value = PropertiesProvider.getValue(this, fileName, prop, value);
            }
            catch (InvalidArgumentException e) {
                Log.w(KyssConstants.getLogTag(), "Error while getting " + prop.getName(), e);
            }
            ((ImageToggleButton)valueV).setChecked(value);
        }

        // Get the corresponding checkbox and set it appropriately
        valueV = findViewById(R.id.settings_explorer_show_hidden_value);
        if (valueV != null && valueV instanceof ImageToggleButton) {
            NamedProperty<Boolean> prop = KyssConstants.SETTING_SHOW_HIDDEN_FILES;
            Boolean value = prop.getDefaultValue();
            try {
                value = PropertiesProvider.getValue(this, fileName, prop, value);
            }
            catch (InvalidArgumentException e) {
                Log.w(KyssConstants.getLogTag(), "Error while getting " + prop.getName(), e);
            }
            ((ImageToggleButton)valueV).setChecked(value);
        }

        // Get the corresponding checkbox and set it appropriately
        valueV = findViewById(R.id.settings_explorer_open_on_touch_value);
        if (valueV != null && valueV instanceof ImageToggleButton) {
            NamedProperty<Boolean> prop = KyssConstants.SETTING_OPEN_ON_TOUCH;
            Boolean value = prop.getDefaultValue();
            try {
                value = PropertiesProvider.getValue(this, fileName, prop, value);
            }
            catch (InvalidArgumentException e) {
                Log.w(KyssConstants.getLogTag(), "Error while getting " + prop.getName(), e);
            }
            ((ImageToggleButton)valueV).setChecked(value);
        }

        // Get the corresponding checkbox and set it appropriately
        valueV = findViewById(R.id.settings_explorer_single_check_value);
        if (valueV != null && valueV instanceof ImageToggleButton) {
            NamedProperty<Boolean> prop = KyssConstants.SETTING_SINGLE_FILE_SELECTION;
            Boolean value = prop.getDefaultValue();
            try {
                value = PropertiesProvider.getValue(this, fileName, prop, value);
            }
            catch (InvalidArgumentException e) {
                Log.w(KyssConstants.getLogTag(), "Error while getting " + prop.getName(), e);
            }
            ((ImageToggleButton)valueV).setChecked(value);
        }

        // Get the corresponding spinner and set it appropriately
        valueV = findViewById(R.id.settings_explorer_sort_by_value);
        if (valueV != null && valueV instanceof Spinner) {
            // Sort-by is stored as a list rather than a single value, with a default holding only
            // NAME. Unlike the other blocks, any Exception falls back to this default.
            UniqueIntList def = new UniqueIntList(KyssConstants.SortBy.NAME);
            NamedProperty<UniqueIntList> prop = KyssConstants.SETTING_SORT_BY;
            try {
                def = PropertiesProvider.getValue(this, fileName, prop, def);
            }
            catch (Exception e) {
                Log.w(KyssConstants.getLogTag(), "Error while getting " + prop.getName(), e);
            }
            ((Spinner)valueV).setSelection(def.get(0).intValue());
        }

        // Get the corresponding checkbox and set it appropriately
        valueV = findViewById(R.id.settings_explorer_sort_by_casesencitive_value);
        if (valueV != null && valueV instanceof ImageToggleButton) {
            NamedProperty<Boolean> prop = KyssConstants.SETTING_SORT_CASE_SENSITIVE;
            Boolean value = prop.getDefaultValue();
            try {
                value = PropertiesProvider.getValue(this, fileName, prop, value);
            }
            catch (InvalidArgumentException e) {
                Log.w(KyssConstants.getLogTag(), "Error while getting " + prop.getName(), e);
            }
            ((ImageToggleButton)valueV).setChecked(value);
        }

        // Get the corresponding checkbox and set it appropriately
        valueV = findViewById(R.id.settings_explorer_sort_asc_value);
        if (valueV != null && valueV instanceof ImageToggleButton) {
            NamedProperty<Boolean> prop = KyssConstants.SETTING_SORT_ASCENDING;
            Boolean value = prop.getDefaultValue();
            try {
                value = PropertiesProvider.getValue(this, fileName, prop, value);
            }
            catch (InvalidArgumentException e) {
                Log.w(KyssConstants.getLogTag(), "Error while getting " + prop.getName(), e);
            }
            ((ImageToggleButton)valueV).setChecked(value);
        }

        // Get the corresponding spinner and set it appropriately
        valueV = findViewById(R.id.settings_explorer_folders_place_value);
        if (valueV != null && valueV instanceof Spinner) {
            NamedProperty<Integer> prop = KyssConstants.SETTING_FOLDERS_PLACE;
            // The default comes from the same constant as prop, so it is the value shown when
            // nothing is stored yet.
            Integer def = KyssConstants.SETTING_FOLDERS_PLACE.getDefaultValue();
            try {
                def = PropertiesProvider.getValue(this, fileName, prop, def);
            }
            catch (InvalidArgumentException e) {
                Log.w(KyssConstants.getLogTag(), "Error while getting " + prop.getName(), e);
            }
            ((Spinner)valueV).setSelection(def.intValue());
        }

        // Get the corresponding spinner and set it appropriately
        valueV = findViewById(R.id.settings_zip_unzip_compression_value);
        if (valueV != null && valueV instanceof Spinner) {
            NamedProperty<Integer> prop = KyssConstants.SETTING_ZIP_COMPRESSION;
            Integer def = prop.getDefaultValue();
            try {
                def = PropertiesProvider.getValue(this, fileName, prop, def);
            }
            catch (InvalidArgumentException e) {
                Log.w(KyssConstants.getLogTag(), "Error while getting " + prop.getName(), e);
            }
            ((Spinner)valueV).setSelection(def.intValue());
        }

        valueV = findViewById(R.id.settings_cryptography_kp_length_value);
        if (valueV != null && valueV instanceof EditText) {
            NamedProperty<Integer> prop = KyssConstants.SETTING_MIN_KEY_LEN;
            Integer def = prop.getDefaultValue();
            try {
                def = PropertiesProvider.getValue(this, fileName, prop, def);
            }
            catch (InvalidArgumentException e) {
                Log.w(KyssConstants.getLogTag(), "Error while getting " + prop.getName(), e);
            }
            ((EditText)valueV).setText(def.toString());
        }

        valueV = findViewById(R.id.settings_cryptography_kp_retention_value);
        if (valueV != null && valueV instanceof EditText) {
            NamedProperty<Short> prop = KyssConstants.SHARED_KEY_PHRASE_RETENTION;
            // Retention is a Short, so both the stored value and the edited text must fit in
            // -32768..32767.
            Short def = prop.getDefaultValue();
            try {
                def = PropertiesProvider.getValue(this, fileName, prop, def);
            }
            catch (InvalidArgumentException e) {
                Log.w(KyssConstants.getLogTag(), "Error while getting " + prop.getName(), e);
            }
            ((EditText)valueV).setText(def.toString());
        }
    }

    /**
     * Nothing is written unless checkOutData returns true; on failure the screen stays open behind
     * an error dialog. Each setting is saved in its own try, so an error on one is logged and the
     * rest are still saved. The View argument is not used.
     */
    public void onOk(final View v) {
        Log.i(KyssConstants.getLogTag(), "SettingsActivity:onOK ");
        if (checkOutData()) {
            // Must match the name used in updateValues.
            final String fileName = "KYSS.properties";
                    
            View valueV = findViewById(R.id.settings_general_close_on_return_value);
            if (valueV != null && valueV instanceof ImageToggleButton) {
                NamedProperty<Boolean> prop = KyssConstants.SETTING_RETURN_CLOSES_APP;
                try {
                    // The check state is boxed into a Boolean to fit NamedProperty<Boolean>.
                    Boolean newValue = ((ImageToggleButton)valueV).isChecked();
                    PropertiesProvider.putValue(this, fileName, prop, newValue);
                }
                catch (InvalidArgumentException e) {
                    Log.w(KyssConstants.getLogTag(), "Error while setting " + prop.getName(), e);
                }
            }
            
            valueV = findViewById(R.id.settings_explorer_show_hidden_value);
            if (valueV != null && valueV instanceof ImageToggleButton) {
                NamedProperty<Boolean> prop = KyssConstants.SETTING_SHOW_HIDDEN_FILES;
                try {
                    Boolean newValue = ((ImageToggleButton)valueV).isChecked();
                    PropertiesProvider.putValue(this, fileName, prop, newValue);
                }
                catch (InvalidArgumentException e) {
                    Log.w(KyssConstants.getLogTag(), "Error while setting " + prop.getName(), e);
                }
            }
            
            valueV = findViewById(R.id.settings_explorer_open_on_touch_value);
            if (valueV != null && valueV instanceof ImageToggleButton) {
                NamedProperty<Boolean> prop = KyssConstants.SETTING_OPEN_ON_TOUCH;
                try {
                    Boolean newValue = ((ImageToggleButton)valueV).isChecked();
                    PropertiesProvider.putValue(this, fileName, prop, newValue);
                }
                catch (InvalidArgumentException e) {
                    Log.w(KyssConstants.getLogTag(), "Error while setting " + prop.getName(), e);
                }
            }
            
            valueV = findViewById(R.id.settings_explorer_single_check_value);
            if (valueV != null && valueV instanceof ImageToggleButton) {
                NamedProperty<Boolean> prop = KyssConstants.SETTING_SINGLE_FILE_SELECTION;
                try {
                    Boolean newValue = ((ImageToggleButton)valueV).isChecked();
                    PropertiesProvider.putValue(this, fileName, prop, newValue);
                }
                catch (InvalidArgumentException e) {
                    Log.w(KyssConstants.getLogTag(), "Error while setting " + prop.getName(), e);
                }
            }
            
            // Get the corresponding spinner and store its selection
            valueV = findViewById(R.id.settings_explorer_sort_by_value);
            if (valueV != null && valueV instanceof Spinner) {
                // Sort-by is a read-modify-write: the stored list is loaded first so that earlier
                // entries stay behind the new choice.
                ListNamedProperty<Integer, UniqueIntList> prop = KyssConstants.SETTING_SORT_BY;
                UniqueIntList currentValue = new UniqueIntList(KyssConstants.SortBy.NAME);
                try {
                    // If reading fails, the list holding only NAME is used as the base, and the
                    // new choice is still written.
                    currentValue = PropertiesProvider.getValue(this, fileName, prop, currentValue);
                }
                catch (Exception e) {
                    Log.w(KyssConstants.getLogTag(), "Error while getting current value of " + prop.getName(), e);
                }
                try {
                    Integer newSelectedValue = ((Spinner)valueV).getSelectedItemPosition();
                    // Inserting at index 0 makes the new choice the element that updateValues
                    // reads with get(0). For example, with a stored list starting with NAME and
                    // spinner position 2, the list passed to putValue starts with 2. How an equal
                    // entry already in the list is handled depends on UniqueValueList.add.
                    currentValue.add(0, newSelectedValue);
                    PropertiesProvider.putValue(this, fileName, prop, currentValue);
                    Log.d(KyssConstants.getLogTag(), "SettingsActivity onOK: " + prop.getName() + "=" + JAdv.toString(currentValue));
                }
                catch (Exception e) {
                    Log.w(KyssConstants.getLogTag(), "Error while setting new value of " + prop.getName(), e);
                }
            }
            
            valueV = findViewById(R.id.settings_explorer_sort_by_casesencitive_value);
            if (valueV != null && valueV instanceof ImageToggleButton) {
                NamedProperty<Boolean> prop = KyssConstants.SETTING_SORT_CASE_SENSITIVE;
                try {
                    Boolean newValue = ((ImageToggleButton)valueV).isChecked();
                    PropertiesProvider.putValue(this, fileName, prop, newValue);
                }
                catch (InvalidArgumentException e) {
                    Log.w(KyssConstants.getLogTag(), "Error while setting " + prop.getName(), e);
                }
            }
            
            valueV = findViewById(R.id.settings_explorer_sort_asc_value);
            if (valueV != null && valueV instanceof ImageToggleButton) {
                NamedProperty<Boolean> prop = KyssConstants.SETTING_SORT_ASCENDING;
                try {
                    Boolean newValue = ((ImageToggleButton)valueV).isChecked();
                    PropertiesProvider.putValue(this, fileName, prop, newValue);
                }
                catch (InvalidArgumentException e) {
                    Log.w(KyssConstants.getLogTag(), "Error while setting " + prop.getName(), e);
                }
            }
            
            valueV = findViewById(R.id.settings_explorer_folders_place_value);
            if (valueV != null && valueV instanceof Spinner) {
                NamedProperty<Integer> prop = KyssConstants.SETTING_FOLDERS_PLACE;
                try {
                    // The spinner position itself is the stored value, matching how updateValues
                    // restores it with setSelection.
                    Integer newValue = ((Spinner)valueV).getSelectedItemPosition();
                    PropertiesProvider.putValue(this, fileName, prop, newValue);
                }
                catch (InvalidArgumentException e) {
                    Log.w(KyssConstants.getLogTag(), "Error while setting " + prop.getName(), e);
                }
            }
            
            valueV = findViewById(R.id.settings_zip_unzip_compression_value);
            if (valueV != null && valueV instanceof Spinner) {
                NamedProperty<Integer> prop = KyssConstants.SETTING_ZIP_COMPRESSION;
                try {
                    Integer newValue = ((Spinner)valueV).getSelectedItemPosition();
                    PropertiesProvider.putValue(this, fileName, prop, newValue);
                }
                catch (InvalidArgumentException e) {
                    Log.w(KyssConstants.getLogTag(), "Error while setting " + prop.getName(), e);
                }
            }
            
            valueV = findViewById(R.id.settings_cryptography_kp_length_value);
            if (valueV != null && valueV instanceof EditText) {
                NamedProperty<Integer> prop = KyssConstants.SETTING_MIN_KEY_LEN;
                try {
                    // Already validated by checkOutData()
                    Integer newValue = Integer.valueOf(((EditText)valueV).getText().toString());
                    PropertiesProvider.putValue(this, fileName, prop, newValue);
                }
                catch (InvalidArgumentException e) {
                    Log.w(KyssConstants.getLogTag(), "Error while getting " + prop.getName(), e);
                }
            }
            
            valueV = findViewById(R.id.settings_cryptography_kp_retention_value);
            if (valueV != null && valueV instanceof EditText) {
                NamedProperty<Short> prop = KyssConstants.SHARED_KEY_PHRASE_RETENTION;
                try {
                    // Already validated by checkOutData()
                    Short newValue = Short.valueOf(((EditText)valueV).getText().toString());
                    // The text is parsed again here rather than taking the value from
                    // checkOutData, so validation and parsing must stay in step.
                    PropertiesProvider.putValue(this, fileName, prop, newValue);
                }
                catch (InvalidArgumentException e) {
                    Log.w(KyssConstants.getLogTag(), "Error while getting " + prop.getName(), e);
                }
            }

            // Hides the keyboard that an edited text field may have opened, before the activity
            // goes away.
            View focusV = getCurrentFocus();
            if (focusV != null) {
                UiAdv.hideSoftKeyboard(focusV);
            }
            // Called only after every write has been attempted.
            finish();
        }
    }

    /**
     * Discards edits: nothing is written, and the stored values are loaded again the next time the
     * screen starts.
     */
    public void onCancel(final View v) {
        Log.i(KyssConstants.getLogTag(), "SettingsActivity:onCancel ");
        View focusV = getCurrentFocus();
        if (focusV != null) {
            UiAdv.hideSoftKeyboard(focusV);
        }
        finish();
    }
    
    /**
     * Validates the key-length and retention fields in that order and stops at the first one that
     * fails. Returns false after showing an error dialog and focusing the offending field, or true
     * if both hold positive numbers. A field whose widget is missing is not checked.
     */
    private boolean checkOutData() {
        boolean result = true;
        // The on-screen title of the field being checked, used only to name it in the log and the
        // error dialog.
        CharSequence fieldName = null;
        // Holds the field under check when an exception is thrown, so the catch block can give it
        // focus.
        View srcV = null;
        try {
            View valueV = findViewById(R.id.settings_cryptography_kp_length_title);
            if (valueV != null && valueV instanceof TextView) {
                fieldName = ((TextView)valueV).getText();
            }
            srcV = findViewById(R.id.settings_cryptography_kp_length_value);
            if (srcV != null && srcV instanceof EditText) {
                CharSequence newValue = ((EditText)srcV).getText();
                // Empty text is rejected with its own message before parsing, instead of failing
                // inside Integer.valueOf.
                if (newValue == null || newValue.length() == 0) {
                    throw (new LogicalCheckException(getResources().getString(R.string.error_setting_int_number)));
                }
                // Text that is not digits, or lies outside the int range, throws
                // NumberFormatException, which the catch below handles like a logic error.
                Integer newIntValue = Integer.valueOf(newValue.toString()); // This should raise an exception if it's not an integer
                // Zero and negatives are rejected, so "0" or "-5" fail even though they parse.
                if (newIntValue.intValue() <= 0) {
                    throw (new LogicalCheckException(getResources().getString(R.string.error_setting_int_number)));
                }
            }
            // Cleared so that, if the retention title is missing, the error does not carry the
            // key-length field's name.
            fieldName = null;
            valueV = findViewById(R.id.settings_cryptography_kp_retention_title);
            if (valueV != null && valueV instanceof TextView) {
                fieldName = ((TextView)valueV).getText();
            }
            srcV = findViewById(R.id.settings_cryptography_kp_retention_value);
            if (srcV != null && srcV instanceof EditText) {
                CharSequence newValue = ((EditText)srcV).getText();
                if (newValue == null || newValue.length() == 0) {
                    throw (new LogicalCheckException(getResources().getString(R.string.error_setting_int_number)));
                }
                // Short.parseShort enforces -32768..32767. For example, "40000" fails to parse,
                // while "0" parses but fails the positive check below.
                Integer newIntValue = Integer.valueOf(Short.parseShort(newValue.toString())); // This should raise an exception if it's not a short integer
                if (newIntValue.intValue() <= 0) {
                    throw (new LogicalCheckException(getResources().getString(R.string.error_setting_int_number)));
                }
            }
        }
        catch (Exception e) {
            // Any exception ends validation here, so if the key length is bad the retention field
            // is not checked at all.
            result = false;
            // fieldName may be null if the title view was not found.
            Log.w(KyssConstants.getLogTag(), "Error while getting \"" + fieldName + "\"", e);
            if (srcV != null) {
                // Puts the cursor on the field that failed so the user can correct it straight
                // away.
                srcV.requestFocus();
            }
            // The message is built from error_setting_message with two arguments, the field title
            // and the exception's message, so parse errors and range errors both reach the user.
            MessageDialog.messageBox(this, getResources().getString(R.string.error_title),
                    getResources().getString(R.string.error_setting_message, fieldName, e.getMessage()));
        }
        // True only when neither field threw during the checks.
        return (result);
    }

}
