/*
 * Lets the user type a key phrase, checks it against the minimum-length setting, and stores it for
 * the widget tied to this activity, together with the chosen character set name. The OK and Cancel
 * handlers both hide the soft keyboard before finishing. The options menu adds a help entry and
 * passes other items to the superclass. When the key phrase times out, the entered text is cleared
 * and the user is told.
 */
package com.jt18565.kyss;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jt18565.aAdv.async.MessageDialog;
import com.jt18565.aAdv.prop.PropertiesProvider;
import com.jt18565.aAdv.ui.UiAdv;
import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.task.HelpTask;

/**
 * Activity for editing key phrase.
 * 
 */
public class KeyPhraseViewActivity extends AbstractKeyPhraseEditingActivity {

    /** @see com.jt18565.aAdv.ui.AbstractActivity#onCreate(android.os.Bundle) */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set here because onStart and the handlers look up the key phrase
        // field by id.
        setContentView(R.layout.key_phrase_activity);
    }

    /** @see android.app.Activity#onStart */
    @Override
    public void onStart() {
        super.onStart();

        View focusView = findViewById(R.id.key_phrase_view_key_phrase);
        if (focusView != null && focusView instanceof EditText) {
            focusView.requestFocus();
        }
    }

    /**
     * On cancel handler - hides soft keyboard and finishes.
     * 
     * @param v
     *            button view
     */
    public void onCancel(View v) {
        // The keyboard is hidden through whichever view has focus; if nothing is focused, this
        // step is skipped.
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            com.jt18565.aAdv.ui.UiAdv.hideSoftKeyboard(currentFocus);
        }
        finish();
    }

    /**
     * On OK handler - memorize value and finish.
     * 
     * @param v
     *            button view
     */
    public void onOK(View v) {
        try {
            // The minimum length is read from the private property store, and the setting's
            // default of 24 is used when no value is stored.
            int min_key_len = PropertiesProvider.getValue(this,
                    KyssConstants.PRIVATE_PROPERTY_STORE,
                    KyssConstants.SETTING_MIN_KEY_LEN,
                    KyssConstants.SETTING_MIN_KEY_LEN.getDefaultValue())
                    .intValue();

            TextView view = (TextView) findViewById(R.id.key_phrase_view_key_phrase);
            if (view != null) {
                CharSequence key_phrase = view.getText();

                // is there any text entered in key phrase field at all or is it
                // too short?
                if (key_phrase == null
                        || key_phrase.length() < min_key_len) {
                    String text = getResources().getString(
                            R.string.error_key_phrase_length, min_key_len);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // The phrase is stored under the property instance for this activity's widget
                    // id, so each widget keeps its own phrase.
                    PropertiesProvider.putValue(
                            KeyPhraseProperty
                                    .getInstance(getWidgetIdForKeyPhrase()),
                            key_phrase.toString());

                    // save chosen key phrase character set if any
                    if (getKeyPhraseCharset() != null) {
                        // Without a chosen charset, nothing is written here, so any code page
                        // stored earlier is left as it was.
                        PropertiesProvider.putValue(
                                KyssConstants.KEY_PHRASE_CODE_PAGE,
                                getKeyPhraseCharset().name());
                    }
                }
            }
        } catch (Exception e) {
            // After the exception is logged and shown, execution continues below and the activity
            // still finishes.
            Log.w(KyssConstants.getLogTag(), "onOK", e);
            String text = "Error while memorizing changed data: "
                    + e.getLocalizedMessage();
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }

        // finish activity
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            com.jt18565.aAdv.ui.UiAdv.hideSoftKeyboard(currentFocus);
        }
        finish();
    }

    /** @see android.app.Activity#onCreateOptionsMenu(android.view.Menu) */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.key_phrase_menu, menu);

        return true;
    }

    /** @see com.jt18565.kyss.AbstractKeyPhraseEditingActivity#onOptionsItemSelectedAdv(android.view.MenuItem) */
    @Override
    public boolean onOptionsItemSelectedAdv(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
        case R.id.menu_key_phrase_help:
            onHelp();
            break;
        default:
            // Items not handled here go to the superclass, and its return value becomes the
            // result.
            result = super.onOptionsItemSelectedAdv(item);
        }

        return result;
    }

    /**
     * Called whenever help menu item is selected.
     */
    protected void onHelp() {
        // Help opens directly unless it must be extracted first; extraction runs as a HelpTask on
        // the shared thread pool with the help path and the "KeyPhrase" topic.
        if (!doesHelpToBeExtracted()) {
            launchHelp("KeyPhrase");
        } else {
            new HelpTask(this)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            getHelpPath(), "KeyPhrase");
        }
    }

    /** @see com.jt18565.kyss.AbstractKeyPhraseEditingActivity#onKeyPhraseTimeout(boolean, int) */
    @Override
    protected void onKeyPhraseTimeout(boolean attemptToConserveChanges, int callingContext) {
        // The superclass handler runs in both branches, but the field is cleared and the message
        // shown only when a phrase was set and a content view exists.
        if (isKeyPhraseSet()) {
            super.onKeyPhraseTimeout(attemptToConserveChanges, callingContext);
            if (isContentViewSet()) {
                TextView view = (TextView) findViewById(R.id.key_phrase_view_key_phrase);
                if (view != null) {
                    view.setText(null);
                    // The changed flag is reset so that clearing the field is not counted as an
                    // edit by the user.
                    setKeyPhaseChanged(false);
                }
                MessageDialog
                        .messageBox(this, R.string.key_phrase_timeout_title, R.string.key_phrase_timeout_message);
                // The options menu is rebuilt so its items match the cleared key phrase.
                invalidateOptionsMenu();
            }
        } else {
            super.onKeyPhraseTimeout(attemptToConserveChanges, callingContext);
        }
        Log.i(KyssConstants.getLogTag(), getClass().getSimpleName()
                + "$onKeyPhraseTimeouted");
    }
}
