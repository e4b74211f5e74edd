/*
 * Shows one text file for reading and editing, decrypting it with the key phrase when
 * isFileEncryptedText says it is encrypted and writing it back in the chosen file charset.
 * onCreate takes the file, the charsets and the key-phrase settings from the intent or the saved
 * bundle, and updateText loads, decrypts and decodes the file into the editor. New, refresh, back
 * and up all go through CheckOutChangesTask, which asks in the background whether to save and then
 * carries out the chosen WhatToDo on the UI thread. A key-phrase timeout or reset clears the
 * editor and can keep the edits in fileChangedData, so that updateText restores them once the same
 * key phrase is typed again. The search view highlights matches with spans and scrolls to the
 * chosen one.
 */
package com.jt18565.kyss;

import android.app.Activity;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.jt18565.aAdv.async.AbstractInteractiveAsyncTask;
import com.jt18565.aAdv.async.MessageDialog;
import com.jt18565.aAdv.async.MessageDialog.ButtonProp;
import com.jt18565.aAdv.async.MessageDialog.ButtonType;
import com.jt18565.aAdv.async.MessageDialog.DialogResult;
import com.jt18565.aAdv.async.MessageDialog.ResultType;
import com.jt18565.aAdv.async.TaskResumingObject;
import com.jt18565.aAdv.prop.PropertiesProvider;
import com.jt18565.aAdv.ui.EditTextAdv;
import com.jt18565.aAdv.ui.SearchViewAdv;
import com.jt18565.aAdv.ui.UiAdv;
import com.jt18565.aAdv.ui.dialog.CharsetSelecter;
import com.jt18565.aAdv.util.log.Log;
import com.jt18565.aAdv.util.text.TextAdv;
import com.jt18565.aAdv.util.text.WordPosition;
import com.jt18565.kyss.task.HelpTask;
import com.jt18565.kyss.widget.WidgetProperty_PrivatePassword;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;

import util.InvalidArgumentException;
import util.cipher.Encrypter;
import util.cipher.EncryptionException;
import util.cipher.MessageAuthenticationException;
import util.jAdv.JAdv;

/**
 * Holds the open file, its directory and its charset. The textChanged flag drives the save prompts
 * and the disableInput flag drives the Save menu item. The widget id and privatePassword choose
 * which stored key phrase applies.
 */
@SuppressWarnings("deprecation")
public class FileViewActivity extends AbstractKeyPhraseEditingActivity {

    /**
     * Action passed to CheckOutChangesTask and returned by it, or replaced by DO_NOTHING when the
     * user cancels or a save fails; onPostExecute acts on the value that comes back.
     */
    protected enum WhatToDo {NAVIGATE_UP, FINISH, NEW_FILE, REFRESH, DO_NOTHING};

    // bundle keys (BK)
    protected static final String BK_DISABLE_INPUT = "disableInput";
    /**
     * Keys under which onSaveInstanceState stores state and onCreate reads it back; on restore
     * each key is optional.
     */
    protected static final String BK_FILE_CHARSET = "fileCharset";
    protected static final String BK_FILE_PARTH = "filePath";
    protected static final String BK_PARENT_DIR = "parentDir";
    protected static final String BK_TEXT_CHANGED = "textChanged";




    /**
     * Edits kept across a pause or a key-phrase reset: the key phrase typed at that moment, the
     * editor text and the cursor offset. updateText uses it once and then sets it back to null.
     */
    private class FileChangedData {public CharSequence keyPhrase; public CharSequence text; public int cursorPosition;};

	private File file;
	private File parentDir;
	private Charset fileCharset;
	private boolean disableInput = true;
	/**
	 * Read from the intent or from the properties in onCreate, and returned by
	 * getKeyPhrasRetantion as a boxed Short.
	 */
	private Short keyPhraseRetaintion;
	/**
	 * Set by the TextWatcher on every edit, including setText called from code, so any code that
	 * replaces the text sets this flag again afterwards.
	 */
	private boolean textChanged = false;
	/**
	 * Starting values until onCreate reads the widget id and private-password choice from the
	 * intent.
	 */
	private boolean privatePassword = new WidgetProperty_PrivatePassword(0).getDefaultValue();
	private int widgetId = super.getWidgetIdForKeyPhrase();
	/**
	 * Edits conserved by onPause or onKeyPhraseReset, waiting for updateText to restore them.
	 */
	private FileChangedData fileChangedData;
	/**
	 * True only while onCreate has just loaded the file, so that onStart skips its key-phrase
	 * reset; onStart clears it.
	 */
	private boolean updateTextHasAlreadyBeenCalledOnCreate = false;
	/**
	 * Set when onKeyPhraseReset ran from the creation sequence; it blocks further resets until
	 * onResume clears it.
	 */
	private boolean keyPhraseResetHasAlreadyBeenCalledOnCreate = false;
	/**
	 * Kept so that goToTheLine can collapse the search view after a jump.
	 */
	protected MenuItem searchItem;

    /**
     * Reads the widget id, the private-password choice and the retention before super.onCreate, in
     * this order: setPrivatePassword reads the widget id and setKeyPhraseRetention reads
     * privatePassword. A fresh start loads the file named by the intent. A recreation rebuilds
     * state from the bundle and resumes a pending task.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(KyssConstants.getLogTag(),"FileViewActivity#onCreate: started");
        // FLAG_SECURE keeps this window out of screenshots and non-secure displays while it shows
        // decrypted text.
        getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
        final Intent intent = getIntent();
        setWidgetId(intent);
        Log.i(KyssConstants.getLogTag(), getClass().getSimpleName()+"$onCreate got widgetId = "+getWidgetId());
        setPrivatePassword(intent);
        Log.i(KyssConstants.getLogTag(), getClass().getSimpleName()+"$onCreate got privatePassword = "+isPrivatePassword());
        setKeyPhraseRetention(intent);
        Log.i(KyssConstants.getLogTag(), getClass().getSimpleName()+"$onCreate got keyPharseRetention = "+getKeyPhrasRetantion());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_view_activity);
        // Reset here; only the file-loading branch below sets it, for onStart to see.
        updateTextHasAlreadyBeenCalledOnCreate = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            getActionBar().setDisplayHomeAsUpEnabled(true);

        final TextView tv = (TextView)findViewById(R.id.file_view_text);
        // Any edit, typed by the user or set by code, marks the text as changed, and that flag is
        // what raises the save prompt.
        tv.addTextChangedListener( new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override public void afterTextChanged(Editable s) {
                setTextChanged(true);
                Log.i(KyssConstants.getLogTag(),"FileViewActivity: afterTextChanged");
            }
        });

        TextView tv1 = (TextView) findViewById(R.id.key_phrase_view_key_phrase);
        if (tv1 != null)
        {
            // Pressing Done in the key phrase field reloads the file with the new key only when
            // there are no unsaved edits. Otherwise it returns false and leaves the action to the
            // default handling.
            tv1.setOnEditorActionListener( new OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        Log.d(KyssConstants.getLogTag(),"FileViewActivity$key_phrase_view$onEditorAction");
                        if(!FileViewActivity.this.isTextChanged() ) {
                            onRefresh(v);
                            UiAdv.hideSoftKeyboard(v);
                            return true;
                        }
                    }
                    return false;
                }

            });
        }

        // A search intent carries no file: the query is only logged and the key phrase controls
        // are hidden.
        if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            Log.d(KyssConstants.getLogTag(),query);
            enableControls(false);
        }
        if(savedInstanceState==null) {
            if(!Intent.ACTION_SEARCH.equals(intent.getAction())) {
                String keyCodePage;
                Charset charSet;
                // The file charset is the platform default unless the intent names one. An unknown
                // name is logged and the default stays; the key phrase charset is handled the same
                // way.
                fileCharset = Charset.defaultCharset();
                if (intent.hasExtra("com.jt18565.kyss.KeyCodePage")) {
                    try {
                        keyCodePage = intent.getStringExtra("com.jt18565.kyss.KeyCodePage");
                        charSet = Charset.forName(keyCodePage);
                        setKeyPhraseCharset(charSet);
                    }catch (Exception ex) {
                        Log.w(KyssConstants.getLogTag(), "Error while settting key phrase code page ", ex);
                    }
                }
                if (intent.hasExtra("com.jt18565.kyss.FileCodePage")) {
                    try {
                        keyCodePage = intent.getStringExtra("com.jt18565.kyss.FileCodePage");
                        charSet = Charset.forName(keyCodePage);
                        setFileCharset(charSet);
                    }catch (Exception ex) {
                        Log.w(KyssConstants.getLogTag(), "Error while settting file code page ", ex);
                    }
                }
                // With no usable Uri an error dialog appears whose button finishes the activity,
                // and input stays disabled.
                Uri fileUri = extractUriFromIntent(intent);
                if(fileUri==null) {
                    MessageDialog.messageBox(this, R.string.error_file_open_title, R.string.error_file_open_message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FileViewActivity.this.finish();
                        }});
                    setDisableInput(true);
                }else{
                    File file = new File(fileUri.getPath());
                    // A directory Uri starts a new file there, so a later save asks for a name
                    // inside it. A regular file is loaded at once, and the flag tells onStart not
                    // to reset the key phrase on top of this load.
                    if (file.isDirectory()) {
                        parentDir = file;
                        newFile();
                    } else {
                        this.file = file;
                        parentDir = file.getParentFile();
                        enableControls(false);
                        updateTextHasAlreadyBeenCalledOnCreate = true;
                        updateText();
                    }
                }
            }
        }else{
            // Restore branch: each value is taken from the bundle only when its key is present.
            if(savedInstanceState.containsKey(BK_DISABLE_INPUT)  ) {
                setDisableInput(savedInstanceState.getBoolean(BK_DISABLE_INPUT));
            }
            fileCharset =Charset.defaultCharset();
            if(savedInstanceState.containsKey(BK_FILE_CHARSET)  ) {
                // The stored name comes from fileCharset.name(), written by onSaveInstanceState.
                fileCharset = Charset.forName(savedInstanceState.getString(BK_FILE_CHARSET));
            }
            // With a file, the title is its name and the key controls follow its encryption.
            // Without a file the activity was editing a new file, so the key controls are shown.
            if(savedInstanceState.containsKey(BK_FILE_PARTH)  ) {
                file = new File(savedInstanceState.getString(BK_FILE_PARTH));        
                setTitle(file.getName());
                enableControls(false);
            }else{
                setTitle(R.string.file_view_name);
                enableControls(true);
            }
            if(savedInstanceState.containsKey(BK_PARENT_DIR)  ) {
                parentDir = new File(savedInstanceState.getString(BK_PARENT_DIR));                        
            }
            // Stays null when the bundle has no flag, and then the listener leaves textChanged
            // alone.
            Boolean textChanged = null; 
            if(savedInstanceState.containsKey(BK_TEXT_CHANGED)  ) {
                textChanged = savedInstanceState.getBoolean(BK_TEXT_CHANGED);
            } 
            final TextView fileTextView = (TextView)findViewById(R.id.file_view_text);                        
            ((EditTextAdv) fileTextView).setOnRestoreInstanceStateListener(new EditTextAdv.OnRestoreInstanceStateListener() {
                @Override
                public void onRestoreInstanceState(Parcelable state) {
                    if(finalTextChanged != null)
                        setTextChanged(finalTextChanged);
                }
                protected Boolean finalTextChanged;
                protected EditTextAdv.OnRestoreInstanceStateListener init(Boolean textChanged) {
                    this.finalTextChanged = textChanged;
                    return this;
                } 
            }.init(textChanged));
            // Editor enablement and the Save item follow the restored disableInput; after that,
            // any interrupted task resumes through resumeTask.
            fileTextView.setEnabled(!isDisableInput());
            invalidateOptionsMenu();
            resumeTask(savedInstanceState);
        }
        Log.i(KyssConstants.getLogTag(),"FileViewActivity#onCreate: done");
    }

    /**
     * Starts from the superclass's shared key-phrase widget id and takes the intent's widget id
     * when the extra is present. An extra of another type yields INVALID_APPWIDGET_ID.
     */
    protected void setWidgetId(Intent intent) {
        widgetId = super.getWidgetIdForKeyPhrase();
        if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            try{
                widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                Log.i(KyssConstants.getLogTag(),"FileViewActivity$setWidgetId "+widgetId);
            }catch (Exception ex) {
                Log.w(KyssConstants.getLogTag(), "Error while settting widgetId ", ex);
            }
        }
    }

    /**
     * The default comes from the widget property for the current widget id, so setWidgetId must
     * run first; a PrivatePassword extra in the intent overrides it.
     */
    public void setPrivatePassword(Intent intent) {
        privatePassword = new WidgetProperty_PrivatePassword(getWidgetId()).getDefaultValue();
        if (intent.hasExtra("com.jt18565.kyss.PrivatePassword")) {
            try{
            privatePassword = intent.getBooleanExtra("com.jt18565.kyss.PrivatePassword",privatePassword);
            }catch (Exception ex) {
                Log.w(KyssConstants.getLogTag(), "Error while settting widgetId ", ex);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState); 
        outState.putBoolean(BK_DISABLE_INPUT, isDisableInput());   
        outState.putBoolean(BK_TEXT_CHANGED, isTextChanged());
        if(this.fileCharset!=null)
            outState.putString(BK_FILE_CHARSET, fileCharset.name());
        if(this.file!=null)
            outState.putString(BK_FILE_PARTH, file.getPath());
        if(this.parentDir!=null)
            outState.putString(BK_PARENT_DIR, parentDir.getPath());   
    }


    @Override
    public void onStart() {
        Log.i(KyssConstants.getLogTag(),"FileViewActivity#onStart: started");
        super.onStart();
        if(isFileEncryptedText(file)
                && !isKeyPhraseSet()
                && !updateTextHasAlreadyBeenCalledOnCreate
                && !isDisableInput()
                )
            onKeyPhraseReset(false, KPT_CONTEXT_CREATION_SEQUENCE);
        updateTextHasAlreadyBeenCalledOnCreate = false;
        Log.i(KyssConstants.getLogTag(),"FileViewActivity#onStart: done");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(KyssConstants.getLogTag(),"FileViewActivity#onStop: done");
    }

    @Override
    public void onPause()
    {
        if(isKeyPhraseSet() && isTextChanged() || isNew()&&isKeyPhaseChanged())
        {
            fileChangedData = conserveChanges();
        }
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Clears the reset guard so that a later timeout can reset the editor again.
        keyPhraseResetHasAlreadyBeenCalledOnCreate = false;
    }

    private boolean isNew() {
        return file==null;
    }

    /**
     * Returns the intent's data Uri first, then the first extra that is a Uri, and otherwise null.
     * A null intent or an intent without extras gives null.
     */
    private Uri extractUriFromIntent(Intent i)
    {
        if(i==null)
            return null;
        if ( i.getData()!=null)
            return i.getData();
        if (i.getExtras() == null || i.getExtras().isEmpty() )
            return null;
        for(String key : i.getExtras().keySet())
        {
            Serializable extra = i.getExtras().getSerializable(key);
            if(extra == null)
                continue;
            if(extra instanceof Uri)
            {
                return (Uri) extra;
            }
        }
        return null;
    }

    /**
     * Shows the key phrase controls and the refresh button when creating a new file or when the
     * file is encrypted text, and hides them otherwise. Views missing from the layout are skipped.
     */
    private void enableControls(boolean create) {
        int visibility = create||isFileEncryptedText(file) ? View.VISIBLE : View.GONE;
        for(int id : new int[] {R.id.key_phrase_view_key_phrase, R.id.key_phrase_view_show_key,
                R.id.key_phrase_view_set_code_page, R.id.key_phrase_view_code_page_name, R.id.file_view_refresh } )
        {
            final View view = findViewById(id);
            if(view!=null)
                view.setVisibility(visibility);
        }
    }

    /**
     * Reloads the editor from the file, decrypting it when it is encrypted, or restores conserved
     * edits. Input is disabled first and enabled again only for authenticated content, so the Save
     * item stays off after a failure. memorizeData runs first, so a newly typed key phrase or
     * charset is stored before it is used.
     */
    protected void updateText()
    {
        memorizeData();
        disableInput = true;
        if(file!=null)
        {
            FileInputStream fis = null; 
            try {
                Log.i(KyssConstants.getLogTag(),"FileViewActivity#updateText started "+System.currentTimeMillis());
                setTitle( file.getName());
                final File file1 = file;
                fis = new FileInputStream(file1);
                // The buffer is sized to the whole file, and the file is read with a single read
                // call.
                byte [] bytes = new byte[(int) file1.length()];
                fis.read(bytes);
                byte [] bytes1;
                int length = bytes.length;

                int p = 0;
                boolean changed = false;

                boolean fileAuthenticated;
                if( isFileEncryptedText(file1) ) {
                    // Decrypts into a buffer the size of the ciphertext; decryptChunk returns the
                    // plaintext length.
                    Encrypter en = getEncrypter();
                    bytes1 = new byte[bytes.length];
                    try {
                        length = en.decryptChunk(bytes,0,bytes.length,bytes1);
                        fileAuthenticated = true;
                    }catch (MessageAuthenticationException ex)
                    {
                        // authentication failed: show the decrypted data up to the last non-zero byte
                        for(int i = bytes1.length-1; i>=0;i--)
                            if(bytes1[i]!=0)
                            {
                                // Example: for a buffer 72,105,0,0 the loop stops at i=1, so
                                // length becomes 2. An all-zero buffer leaves length at the
                                // ciphertext size.
                                length = i + 1;
                                break;
                            }
                        // The unauthenticated text is still shown but stays read-only, and a
                        // dialog tells the user.
                        fileAuthenticated = false;
                    }
                    Log.i(KyssConstants.getLogTag(),"FileViewActivity#updateText file decrypted "+System.currentTimeMillis());
                }else {
                    fileAuthenticated = true;
                    bytes1 = bytes;
                }
                CharSequence chseqSegment;
                // Without conserved edits, the decoded bytes become the text, with zeros stripped
                // by TextAdv.removeZeros. With conserved edits, their text and cursor replace the
                // file content and count as unsaved.
                if( fileChangedData == null )
                {
                    String cpt = new String(bytes1,0,length,fileCharset);
                    chseqSegment = TextAdv.removeZeros(cpt,fileCharset);
                }else{
                    chseqSegment = fileChangedData.text;
                    p = fileChangedData.cursorPosition;
                    changed = true;
                    fileChangedData = null;
                }
                TextView tv = (TextView) findViewById(R.id.file_view_text);
                tv.setText(chseqSegment,BufferType.EDITABLE);
                tv.setHint(R.string.new_file_text);
                // A cursor offset of 0 means nothing to restore; selection and scrolling happen
                // only for a nonzero conserved offset.
                if(p!=0)
                {
                    ScrollView scroll = (ScrollView) findViewById(R.id.file_view_text_scroll);
                    int line = tv.getLayout().getLineForOffset(p);
                    ((EditText) tv).setSelection(p);
                    UiAdv.scrollToLine(scroll, tv, line);
                }
                Log.i(KyssConstants.getLogTag(),"FileViewActivity#updateText text set "+System.currentTimeMillis());
                // textChanged is set after setText because the watcher has just marked it true.
                disableInput = !fileAuthenticated;
                tv.setEnabled(!disableInput);
                setTextChanged(changed);
                invalidateOptionsMenu();
                if(!fileAuthenticated)
                    MessageDialog.messageBox(this, getResources().getString(R.string.dialog_mac_title),
                            getResources().getString(R.string.dialog_mac_message,file.getName()));

            } catch (Exception ex) {
                Log.w(KyssConstants.getLogTag(),"updateText",ex);
                TextView tv = (TextView) findViewById(R.id.file_view_text);
                if(tv!=null) {
                    tv.setText(null);
                    tv.setHint("Error while opening file: "+ex.getLocalizedMessage());
                    tv.setEnabled(false);
                    setTextChanged(false);
                    Log.i(KyssConstants.getLogTag(),"updateText: text disabled");
                }
                invalidateOptionsMenu();
                if(ex instanceof EncryptionException)
                    MessageDialog.messageBox(this, getResources().getString(R.string.error_title), ex.getLocalizedMessage() );
            }finally
            {
                if(fis!=null)
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.w(KyssConstants.getLogTag(),"updateText",e);
                }
            }
        }else{
            // A new file with conserved edits gets them back only when the key phrase typed now
            // equals the one recorded with them. On a mismatch an EncryptionException shows an
            // error and the data stays for another attempt.
            if(fileChangedData != null)
            {
                try {
                    String currentKeyPhrase = getKeyPhrase();
                    if ( ! JAdv.equals( currentKeyPhrase , fileChangedData.keyPhrase) )
                        throw new EncryptionException( getResources().getString(R.string.error_key_is_wrong) );
                    TextView tv = (TextView) findViewById(R.id.file_view_text);
                    tv.setText(fileChangedData.text,BufferType.EDITABLE);
                    tv.setHint(R.string.new_file_text);
                    Log.i(KyssConstants.getLogTag(),"FileViewActivity#updateText text set "+System.currentTimeMillis());
                    disableInput = false;
                    tv.setEnabled(true);
                    setTextChanged(true);
                    ((EditText) tv).setSelection(fileChangedData.cursorPosition);
                    ScrollView scroll = (ScrollView) findViewById(R.id.file_view_text_scroll);
                    int line = tv.getLayout().getLineForOffset(fileChangedData.cursorPosition);
                    UiAdv.scrollToLine(scroll, tv, line);
                    fileChangedData = null;
                    invalidateOptionsMenu();
                }catch (Exception ex)
                {
                    Log.w(KyssConstants.getLogTag(),"updateText",ex);
                    if(ex instanceof EncryptionException)
                        MessageDialog.messageBox(this, getResources().getString(R.string.error_title), ex.getLocalizedMessage() );
                }
            }else{
                // Nothing to load: disableInput follows the editor's current enabled state.
                TextView tv = (TextView) findViewById(R.id.file_view_text);
                disableInput = tv==null || !tv.isEnabled();
                invalidateOptionsMenu();
            }
        }
        Log.i(KyssConstants.getLogTag(),"FileViewActivity#updateText done "+System.currentTimeMillis());
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(super.onPrepareOptionsMenu(menu))
        {
            MenuItem item = menu.findItem(R.id.menu_file_view_save);
            item.setEnabled( ! isDisableInput() );
            Log.i(KyssConstants.getLogTag(),"FileViewActivity$onPrepareOptionsMenu: finding EXTRA_HIDE_NEW!");
            if (getIntent() != null) {
                if(getIntent().hasExtra("com.jt18565.kyss.HideNewButton")) {
                    boolean hide = getIntent().getBooleanExtra("com.jt18565.kyss.HideNewButton", false);
                    item = menu.findItem(R.id.menu_file_view_new);
                    item.setVisible(!hide);
                }else{
                    Log.i(KyssConstants.getLogTag(),"FileViewActivity$onPrepareOptionsMenu: no EXTRA_HIDE_NEW!");
                }
            }else{
                Log.i(KyssConstants.getLogTag(),"FileViewActivity$onPrepareOptionsMenu: no inyent!");
            }
            return true;
        }
        return false;
    }

    /**
     * Stores a changed, non-empty key phrase under the property for getWidgetIdForKeyPhrase, and
     * stores a changed key phrase charset, clearing each changed flag afterwards. An empty field
     * is not stored and its flag stays set. Failures are only logged.
     */
    private void memorizeData() {
        try{
            if(isKeyPhaseChanged())
            {
                TextView tv = (TextView) findViewById(R.id.key_phrase_view_key_phrase);
                if(tv!=null)
                {
                    CharSequence chs = tv.getText();
                    if(chs!=null && chs.length()>0)
                    {
                        PropertiesProvider.putValue(KeyPhraseProperty.getInstance( getWidgetIdForKeyPhrase() ),chs.toString());
                        setKeyPhaseChanged(false);
                    }
                }
            }
            if(isKeyPhraseCharsetChanded() && getKeyPhraseCharset()!=null)
            {
                PropertiesProvider.putValue(KyssConstants.KEY_PHRASE_CODE_PAGE, getKeyPhraseCharset().name());
                setKeyPhraseCharsetChanded(false);
            }
        }catch(Exception ex)
        {
            Log.w(KyssConstants.getLogTag(),"memorizeData",ex);
        }
    }

    /**
     * The intent's retention value is used only with a private password. Otherwise the shared
     * value comes from KYSS.properties, falling back to its default when the lookup throws.
     */
    protected void setKeyPhraseRetention(Intent intent) {
        if(intent!=null && intent.hasExtra("com.jt18565.kyss.RetainPassword") && isPrivatePassword())
            keyPhraseRetaintion = intent.getExtras().getShort("com.jt18565.kyss.RetainPassword");
        else
            try {
                keyPhraseRetaintion = PropertiesProvider.getValue(this, "KYSS.properties",
                        KyssConstants.SHARED_KEY_PHRASE_RETENTION);
            } catch (InvalidArgumentException e) {
                Log.w(KyssConstants.getLogTag(),"Error while getting key phrase retention",e);
                keyPhraseRetaintion = KyssConstants.SHARED_KEY_PHRASE_RETENTION.getDefaultValue();
            }
    }

    protected Charset getFileCharset() {
        return fileCharset;
    }

    protected void setFileCharset(Charset fileCharset) {
        this.fileCharset = fileCharset;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.file_view_menu, menu);
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchItem = menu.findItem(R.id.menu_file_view_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        searchView.setQueryRefinementEnabled(true);
        SearchViewAdv svAdv = (SearchViewAdv) searchView;
        svAdv.setOnActionViewCollapsedListener(new SearchViewAdv.OnActionViewCollapsedListener() {

            @Override
            public void onActionViewCollapsed() {
                clearSuggestionsAndSpans();
            }
        });
        searchView.setOnQueryTextListener( new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.d(KyssConstants.getLogTag(),"onQueryTextSubmit: "+query);
                goToTheLine(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.d(KyssConstants.getLogTag(),"onQueryTextChange: "+newText);
                // Example: "ab" clears the highlights, while "abc" highlights every match without
                // scrolling.
                if(newText!=null && newText.length()>2)
                    suggestSomething(newText,false);
                else
                    clearSuggestionsAndSpans();
                // Returning false lets the SearchView go on with its default handling of the
                // change.
                return false;
            }
        });
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                Log.d(KyssConstants.getLogTag(),"onSuggestionClick: "+position);
                // The position indexes the suggestions last stored by suggestSomething, read here
                // through a new provider instance.
                WordPosition wp =  new ContextSuggestionsProviderImpl().getWordPosition(position);
                if(wp!=null)
                    goToTheLine(wp);
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelectedAdv(MenuItem item)
    {

        boolean result = true;

        switch(item.getItemId())
        {
        case R.id.menu_file_view_new:
            onNewFile();
            break;
        case R.id.menu_file_view_save:
            onSaveFile();
            break;
        case R.id.menu_file_view_code_page:
            onFileCodePage();
            break;
        case R.id.menu_file_view_help:
            onHelp();
            break;
        default:
            result = super.onOptionsItemSelectedAdv(item);
        };
        return result;
    }

    /**
     * Name proposed in the file name dialog of CheckOutChangesTask.
     */
    public static String makeDefaultNewFileName() {
        return "NewFile.txt.cyt";
    }


    /**
     * Finds every occurrence of the text, colours each one yellow and labels it with its layout
     * line and an excerpt for the suggestion list, then stores the list in the provider. The spans
     * are swapped on the UI queue: the spans of the previous suggestions are removed and the new
     * ones set. When nothing matches, everything is cleared.
     */
    protected void suggestSomething(final String suggest, boolean suggestFirstOccurenceByDefault) {
        final TextView tv = (TextView)findViewById(R.id.file_view_text);
        final ScrollView scroll = (ScrollView) findViewById(R.id.file_view_text_scroll); 
        // Line separator for the excerpt: a charset whose display name starts with "windows", such
        // as windows-1252, uses CRLF; any other uses LF.
        String lineSeparator = "\n";
        if(fileCharset.displayName().startsWith("windows"))
            lineSeparator = "\r\n";
        if(tv!=null && scroll!=null)
        {
            // Matching uses space, CR, LF, tab and the listed punctuation as delimiters; the final
            // false is passed through to TextAdv.findAll.
            final List<WordPosition> newSuggestions = TextAdv.findAll(tv.getText().toString(),suggest , 0, " \r\n\t:;.!?", false);
             final List<WordPosition> oldSuggestions;
            ContextSuggestionsProviderImpl csp = new ContextSuggestionsProviderImpl();
            if(!newSuggestions.isEmpty())
            {

                if(tv.getEditableText()instanceof Spannable)
                {
                    Log.d(KyssConstants.getLogTag(),"suggestSomething: "+JAdv.toString(newSuggestions));
                    String resourcePrefix = getResources().getString(R.string.file_view_search_prefix);
                    for(WordPosition s : newSuggestions)
                    {
                        s.formatter =  new ForegroundColorSpan(Color.YELLOW);
                        s.line = tv.getLayout().getLineForOffset(s.start);
                        s.context = new StringBuilder(resourcePrefix).append(" ").append(1+s.line).append(": ").
                            append(TextAdv.getLine(tv.getText().toString(), s.start, 40, lineSeparator)).toString();
                    }
                    oldSuggestions = csp.updateSuggestions(newSuggestions);
                    tv.post(new Runnable() {

                        @Override
                        public void run() {
                            for(WordPosition s : oldSuggestions) 
                                tv.getEditableText().removeSpan(s.formatter);
                            // end is treated as inclusive: a match at 10..12 gets a span from 10
                            // to 13, which covers three characters.
                            for(WordPosition s : newSuggestions)
                                tv.getEditableText().setSpan(s.formatter, s.start, s.end+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            tv.invalidate();
                            
                        }
                    });

                }
                // Scrolls to the first match only when asked; the search listener passes false.
                if(suggestFirstOccurenceByDefault)
                    UiAdv.scrollToLine(scroll, tv, newSuggestions.get(0).line);
            }else{
                    clearSuggestionsAndSpans(tv, csp);
            }
        }

    }

    /**
     * Clears the stored suggestions, and their spans as well when the editor exists.
     */
    protected void clearSuggestionsAndSpans()
    {
        final TextView tv = (TextView)findViewById(R.id.file_view_text);
        if(tv!=null)
        {
            clearSuggestionsAndSpans(tv, new ContextSuggestionsProviderImpl());
        }else{
            new ContextSuggestionsProviderImpl().clearSuggestions();
        }
    }

    /**
     * Takes the stored list out of the provider, then removes its spans on the UI queue and
     * redraws.
     */
    protected void clearSuggestionsAndSpans(final TextView tv, ContextSuggestionsProviderImpl csp) {
        final List<WordPosition> oldSuggestions = csp.clearSuggestions();
        if (tv.getEditableText() instanceof Editable) {
            tv.post(new Runnable() {

                @Override
                public void run() {
                    for(final WordPosition s : oldSuggestions)
                        tv.getEditableText().removeSpan(s.formatter);
                    tv.invalidate(); 
                }
            });
        }
    }

    /**
     * Jumps to the first case-insensitive match of the typed text, lowercasing both sides with the
     * default locale. Example: "Foo" found at offset 30 selects 30 to 33.
     */
    protected void goToTheLine(String suggestion)
    {
        clearSuggestionsAndSpans();
        final TextView tv = (TextView)findViewById(R.id.file_view_text);
        final ScrollView scroll = (ScrollView) findViewById(R.id.file_view_text_scroll); 
        if(tv!=null && scroll!=null)
        {
            String fullText = tv.getText().toString().toLowerCase(Locale.getDefault());
            int p = fullText.indexOf(suggestion.toLowerCase(Locale.getDefault()));
            if(p>-1)
            {
                int line = tv.getLayout().getLineForOffset(p);
                goToTheLine(line, p, p+suggestion.length(), tv, scroll);
            }
        }
    }

    /**
     * Jumps to a stored suggestion; end+1 turns its inclusive end into the exclusive end that
     * setSelection expects.
     */
    protected void goToTheLine(WordPosition suggestion)
    {
        clearSuggestionsAndSpans();
        final TextView tv = (TextView)findViewById(R.id.file_view_text);
        final ScrollView scroll = (ScrollView) findViewById(R.id.file_view_text_scroll);
        if(tv!=null && scroll!=null)
        {
            goToTheLine(suggestion.line,suggestion.start,suggestion.end+1,tv,scroll);
        }

    }
    /**
     * Scrolls the line into view and selects the range. The two posts run in order on the UI
     * queue: first the search view collapses, then the view scrolls, selects and moves focus to
     * the editor.
     */
    protected void goToTheLine(int line, int start, int end, TextView tv, ScrollView scroll) {
        int y = tv.getLayout().getLineTop(line);
        Rect scrollBounds = new Rect();
        // line below the visible area: scroll to its bottom instead of its top
        if(scroll.getChildVisibleRect(tv, scrollBounds, null) && y > scrollBounds.bottom)
        {
            // Example: a line top at 1200 with the visible bottom at 900 scrolls to the line's
            // bottom instead.
            y = tv.getLayout().getLineBottom(line);
        }
        final int y1 = y;
        scroll.post(new Runnable() { @Override public void run() { if ( searchItem!=null ) searchItem.collapseActionView(); }});
        scroll.post(new Runnable() { @Override public void run() { scroll.scrollTo(0, y1);
        if(tv instanceof EditText)
            ((EditText)tv).setSelection(start,end);
        scroll.requestFocus();
        tv.requestFocus();
        Log.d(KyssConstants.getLogTag(),"goToTheLine(WP): Scrolled to "+y1); }});
    }
    @Override
    protected void onDestroy() {
        // Clears the stored suggestions before the activity goes away.
        new ContextSuggestionsProviderImpl().clearSuggestions();
        super.onDestroy();
    }

    /**
     * Goes through the save prompt; newFile runs in onPostExecute unless the user cancels or the
     * save fails.
     */
    protected void onNewFile() {
        new CheckOutChangesTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,WhatToDo.NEW_FILE);
    }

    /**
     * Resets to an empty, editable, unnamed file in parentDir. textChanged is cleared after
     * setText because the watcher has just set it.
     */
    protected void newFile() {
        fileChangedData = null;
        file = null;
        TextView tv = (TextView) findViewById(R.id.file_view_text);
        tv.setText("",BufferType.EDITABLE);
        tv.setEnabled(true);
        tv.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE );
        setTitle( R.string.file_view_name);
        setTextChanged(false);
        setDisableInput(false);
        enableControls(true);
        invalidateOptionsMenu();
    }

    /**
     * Saves without the question; DO_NOTHING makes onPostExecute take no further action.
     */
    protected void onSaveFile() {
        new SaveTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,WhatToDo.DO_NOTHING);
    }



    /**
     * Encodes the editor text with fileCharset, encrypts it when the file is encrypted text, and
     * overwrites the file. It runs on a task's background thread, so the toasts go through
     * runOnUiThread. Returns true only when the write completed.
     */
    protected boolean saveFile() {
        memorizeData();
        EditText view = (EditText)findViewById(R.id.file_view_text);
        CharSequence text = view.getText().subSequence(0, view.getText().length());
        CharBuffer cb = CharBuffer.wrap(text);
        // The encoder may leave spare capacity in the backing array, so only the bytes from
        // arrayOffset up to limit are text.
        ByteBuffer bb = fileCharset.encode(cb);
        int limit = bb.limit();
        FileOutputStream fos = null;
        try{
            int offset;        
            byte[] array;
            int len;
            if(isFileEncryptedText(file)) {
                Encrypter en = getEncrypter();
                // encryptChunk returns a new array holding the whole output, which is written from
                // index 0.
                array = en.encryptChunk(bb.array(), bb.arrayOffset(), limit);
                offset = 0;
                len = array.length;
            }else{
                offset = bb.arrayOffset();
                len = limit;
                array = bb.array();
            }
            // false opens the file for overwriting, which truncates the old content.
            fos = new FileOutputStream(file, false);
            fos.write(array, offset, len);
            // Cleared only after the write succeeds, so a failed save still triggers the next
            // prompt.
            setTextChanged(false);
            runOnUiThread( new Runnable() {
                public void run() {
                    Toast.makeText(FileViewActivity.this, R.string.file_saved_message, Toast.LENGTH_SHORT).show();
                }});
            return true;
        }catch (Exception ex)
        {
            Log.w(KyssConstants.getLogTag(),"Error while saving file",ex);
            runOnUiThread( new Runnable() {
                public void run() {
                    Toast.makeText(FileViewActivity.this, "Error: "+ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }});
        }finally {
            if (fos != null)
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

        }
        return false;
    }

    /**
     * Asks whether to save unsaved edits before carrying out a WhatToDo. The dialogs are called
     * from doWorkInBackground and return the user's choice, so that thread waits for it; the
     * action itself runs in onPostExecute on the UI thread. The args are kept so the task can be
     * written to and restored from a Bundle across recreation.
     */
    protected class CheckOutChangesTask extends AbstractInteractiveAsyncTask<WhatToDo, Object, WhatToDo>
    {

        public CheckOutChangesTask(Activity activity) {
            super(activity);
        }



        @Override
        protected WhatToDo doWorkInBackground(WhatToDo ... params) {
            Log.i(KyssConstants.getLogTag(), getClass().getSimpleName()+"$doInBackground: started");
            setArgs(params); 
            if(isTextChanged() )
            {
                ResultType q = messageDialog(R.string.save_file_title,R.string.save_file_message,
                        new ButtonProp(getActivity(),ButtonType.POSITIVE,R.string.dialog_button_yes,true,true),
                        new ButtonProp(getActivity(),ButtonType.NEGATIVE,R.string.dialog_button_no,true,true),
                        new ButtonProp(getActivity(),ButtonType.NEUTRAL,R.string.dialog_button_cancel,true,true));
                if(q.equals(ResultType.BUTTON_POSITIVE))
                {
                    // A cancelled name dialog leaves the file null, which returns DO_NOTHING.
                    if (getFile() == null)
                        setFile(obtainNewFileName());
                    if (getFile() != null)
                        if (saveFile()) {
                            Log.i(KyssConstants.getLogTag(), getClass().getSimpleName()+"$doInBackground: done!");
                            return params[0];
                        }else{
                            Log.i(KyssConstants.getLogTag(), getClass().getSimpleName()+"$doInBackground: done!");
                            return WhatToDo.DO_NOTHING;
                        }
                    else{
                        Log.i(KyssConstants.getLogTag(), getClass().getSimpleName()+"$doInBackground: done!");
                        return WhatToDo.DO_NOTHING;
                    }
                }else if(q.equals(ResultType.BUTTON_NEGATIVE))
                {
                    setFileChangedData( null );    
                    Log.i(KyssConstants.getLogTag(), getClass().getSimpleName()+"$doInBackground: done!");
                    return params[0];
                }else {
                    Log.i(KyssConstants.getLogTag(), getClass().getSimpleName()+"$doInBackground: done!");
                    return WhatToDo.DO_NOTHING;
                }
            }else{
                Log.i(KyssConstants.getLogTag(), getClass().getSimpleName()+"$doInBackground: done!");
                return params[0];
            }
        }

        @Override
        protected void onPostExecute(WhatToDo params) {
            super.onPostExecute(params);
            if(params.equals(WhatToDo.FINISH))
            {
                Log.d(KyssConstants.getLogTag(),"FileViewActivity: about to finish");
                FileViewActivity.this.finish();
            }else if ( params.equals(WhatToDo.NAVIGATE_UP)) {
                Log.d(KyssConstants.getLogTag(),"FileViewActivity: about to navigate to FileBrowserActivity");
                FileViewActivity.this.finish();
            }else if( params.equals(WhatToDo.REFRESH) )
            {
                Log.d(KyssConstants.getLogTag(),"FileViewActivity: about to refresh");
                FileViewActivity.this.updateText();
            }else if( params.equals(WhatToDo.NEW_FILE) )
            {
                Log.d(KyssConstants.getLogTag(),"FileViewActivity: about to make new file");
                FileViewActivity.this.newFile();
            }
            Log.i(KyssConstants.getLogTag(), getClass().getSimpleName()+"$onPostExecute: done!");

        }

        /**
         * Repeats the name dialog until the user cancels, which returns null, or a file is chosen.
         * An existing file is returned once overwriting is confirmed, and a new one is first
         * created empty. Declining to overwrite, or an IO error, asks again with an adjusted
         * message and keeps the last name typed as the default.
         */
        protected File obtainNewFileName() {
            String title = getActivity().getResources().getString(R.string.input_file_name_title);
            String message = getActivity().getResources().getString(R.string.input_file_name_message);
            String defaultFileName = makeDefaultNewFileName();
            File result = null; 
            while (true) {
                DialogResult<String> dg = inputDialog(title, message, defaultFileName,
                        new ButtonProp(getActivity(),ButtonType.POSITIVE,R.string.dialog_button_ok,true,true),
                        new ButtonProp(getActivity(),ButtonType.NEGATIVE,R.string.dialog_button_cancel,true,true));
                if(!dg.getResultType().equals(ResultType.BUTTON_POSITIVE))
                    break;
                try {
                    defaultFileName =  dg.getResult();
                    // The name is resolved inside parentDir; when parentDir is null, the File
                    // constructor treats the name as a plain path.
                    result = new File(getParentDir(), defaultFileName);
                    if(result.exists())
                    {
                        ResultType rt = messageDialog(R.string.input_file_name_title, R.string.input_file_name_message_exists_do_you_want_to_overwrite,
                                new ButtonProp(getActivity(),ButtonType.POSITIVE,R.string.dialog_button_yes,true,true),
                                new ButtonProp(getActivity(),ButtonType.NEGATIVE,R.string.dialog_button_no,true,true));
                        if(!rt.equals(ResultType.BUTTON_POSITIVE))
                            message = getActivity().getResources().getString(R.string.input_file_name_message_another);
                        else
                            return result;
                    }else if(result.createNewFile())
                        return result;
                    else
                        throw new IOException("Cannot create file");
                } catch (IOException ex1) {
                    Log.w(KyssConstants.getLogTag(), "Error while choosing file name", ex1);
                    message = getActivity().getResources().getString(R.string.input_file_name_message_err)
                            + ": "
                            + ex1.getLocalizedMessage()
                            + " \r\n" + getActivity().getResources().getString(R.string.input_file_name_message_another);
                    result = null;
                }
            }
            return null;
        }

        /**
         * Arguments of the current run, stored so that toBundle can save them.
         */
        private WhatToDo[] args;
        protected WhatToDo[] getArgs() {
            return args;
        }

        protected void setArgs(WhatToDo[] args) {
            this.args = args;
        }



        @Override
        public AbstractInteractiveAsyncTask<WhatToDo, Object, WhatToDo> execute(
                Bundle byBundle) {
            fromBundle(byBundle);
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
            return this;
        }



        /**
         * Base key for the args; makeBundleKey derives the key actually used.
         */
        public static final String BK_ARGS = "FBA_ARGS";
        @Override
        public void fromBundle(Bundle bundle) {
            // Uses the same lock as toBundle, so reading and writing the args do not interleave.
            synchronized(synchMonitor)
            {
                args = (WhatToDo[]) bundle.getSerializable( makeBundleKey( BK_ARGS ) );   
            }
        }



        @Override
        public void toBundle(Bundle bundle) {
            synchronized(synchMonitor)
            {
                bundle.putSerializable(makeBundleKey(BK_ARGS), args);   
            }
        }



        @Override
        public TaskResumingObject getTaskResumingObject() {
            return FileViewActivity.this;
        }

    }

    /**
     * Save action: it skips the question and always saves, asking for a name when the file is new.
     * On success the title shows the file's name and the given action is returned; a cancelled
     * name or a failed save gives DO_NOTHING.
     */
    protected class SaveTask extends CheckOutChangesTask 
    {

        public SaveTask(Activity activity) {
            super(activity);
        }



        @Override
        protected WhatToDo doWorkInBackground(WhatToDo... args) {
            setArgs(args);
            if (getFile() == null)
                setFile(obtainNewFileName());
            if (getFile() != null)
                if (saveFile()) {
                    final Activity activity = getActivity();
                    final String fileName = getFile().getName();
                    activity.runOnUiThread( new Runnable() {
                            @Override
                            public void run() {
                                    activity.setTitle(fileName);
                            }});

                    return args[0];
                }else
                    return WhatToDo.DO_NOTHING;
            else{
                return WhatToDo.DO_NOTHING;
            }
        }
    }

    protected File getFile() {
        return file;
    }

    protected void setFile(File file) {
        this.file = file;
    }

    protected File getParentDir() {
        return parentDir;
    }

    protected void setParentDir(File parentDir) {
        this.parentDir = parentDir;
    }

    /**
     * Refresh reloads the file through the save prompt, so unsaved edits are offered for saving
     * first.
     */
    public void onRefresh(View view) {
        new CheckOutChangesTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,WhatToDo.REFRESH);
    }

    @Override
    public void onKeyPhraseCodePage(View view) {
        getCharsetSelecter().setCurrentCharset(getKeyPhraseCharset()).
        setAppearence(R.string.input_key_phrase_code_page_title, R.string.dialog_button_ok, R.string.dialog_button_cancel).
        setCharsetChosenListener(new CharsetSelecter.CharsetChosenListener() {
            @Override
            public void onCharsetChosen(Charset charset) {
                setKeyPhraseCharset(charset);
                setKeyPhraseCharsetChanded(true);
                updateText();
                Toast.makeText(FileViewActivity.this,  new StringBuilder( FileViewActivity.this.getResources().getString(R.string.input_code_page_set)) .
                        append(charset.name()).toString(),  Toast.LENGTH_SHORT).show();
            }}).selectCharset(this);
    }

    /**
     * A newly chosen file charset reloads the text decoded with it. It is kept in the instance
     * bundle but not stored as a property.
     */
    protected void onFileCodePage() {
        getCharsetSelecter().setCurrentCharset(getFileCharset()).
        setAppearence(R.string.input_file_code_page_title, R.string.dialog_button_ok, R.string.dialog_button_cancel).
        setCharsetChosenListener(new CharsetSelecter.CharsetChosenListener() {
            @Override
            public void onCharsetChosen(Charset charset) {
                setFileCharset(charset);
                updateText();
                Toast.makeText(FileViewActivity.this,  new StringBuilder( FileViewActivity.this.getResources().getString(R.string.input_code_page_set)) .
                        append(charset.name()).toString(),  Toast.LENGTH_SHORT).show();
            }}).selectCharset(this);
    }

    protected boolean isTextChanged() {
        return textChanged;
    }

    protected void setTextChanged(boolean textChanged) {
        this.textChanged = textChanged;
    }

    @Override
    public void onBackPressed() {
        Log.i(KyssConstants.getLogTag(), getClass().getSimpleName()+"$onBackPressed");
        new CheckOutChangesTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,WhatToDo.FINISH);
    }

    /**
     * Help topic CreateNewTXTCYT, which HelpTask extracts first when doesHelpToBeExtracted says
     * so.
     */
    protected void onHelp() {
        if(!doesHelpToBeExtracted())
            launchHelp("CreateNewTXTCYT");
        else
            new HelpTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,getHelpPath(),"CreateNewTXTCYT");
    }

    @Override
    public boolean onNavigateUp() {
        View v = getCurrentFocus();
        if(v!=null)
            UiAdv.hideSoftKeyboard(v);
        new CheckOutChangesTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,WhatToDo.NAVIGATE_UP);
        return false ;
    }

    /**
     * Read by the Save menu item, by onStart and by onSaveInstanceState.
     */
    public boolean isDisableInput() {
        return disableInput;
    }

    public void setDisableInput(boolean disableInput) {
        this.disableInput = disableInput;
    }


    @Override
    protected Short getKeyPhrasRetantion() {
        return keyPhraseRetaintion;
    }

    private int getWidgetId() {
        return widgetId;
    }

    @Override
    protected int getWidgetIdForKeyPhrase() {
        return isPrivatePassword() ? getWidgetId() : super.getWidgetIdForKeyPhrase();
    }

    public boolean isPrivatePassword() {
        return privatePassword;
    }

    @Override
    protected void onKeyPhraseTimeout(boolean attemptToconserveChanges, int callContext) {
        if(this.isKeyPhraseSet())
        {
            super.onKeyPhraseTimeout(attemptToconserveChanges, callContext);
            Log.i(KyssConstants.getLogTag(), getClass().getSimpleName()+"$onKeyPhraseTimeout key was set");
            if(isContentViewSet())
                onKeyPhraseReset(attemptToconserveChanges, callContext);
        }else
            super.onKeyPhraseTimeout(attemptToconserveChanges, callContext);
        Log.i(KyssConstants.getLogTag(), getClass().getSimpleName()+"$onKeyPhraseTimeouted");
    }

    /**
     * Wipes the key phrase field and the editor for new or encrypted files, disables input and
     * tells the user. With attemptToConservehanges and unsaved edits, the edits are kept in
     * fileChangedData unless no key phrase had been typed. Does nothing while the
     * creation-sequence guard is set.
     */
    protected void onKeyPhraseReset(boolean attemptToConservehanges, int callContext) {
        if(!keyPhraseResetHasAlreadyBeenCalledOnCreate)
        {
            Log.i(KyssConstants.getLogTag(), getClass().getSimpleName()+"$onKeyPhraseReset content view was set");
            if(getFile()==null || isFileEncryptedText(getFile()))
            {
                Log.i(KyssConstants.getLogTag(), getClass().getSimpleName()+"$onKeyPhraseReset file is new or encrypted");
                boolean changesToBeSaved = attemptToConservehanges && isTextChanged();
                if(changesToBeSaved)
                {
                    fileChangedData = conserveChanges();
                    if(fileChangedData.keyPhrase==null || fileChangedData.keyPhrase.length()==0)
                        fileChangedData = null; 
                }
                // The key phrase changed flag is cleared together with the field.
                TextView tv = (TextView) findViewById(R.id.key_phrase_view_key_phrase);
                if(tv!=null) {
                    tv.setText(null);
                    setKeyPhaseChanged(false);
                }
                tv = (TextView) findViewById(R.id.file_view_text);
                if(tv!=null) {
                    // textChanged is set to false after setText because the watcher has just set
                    // it.
                    tv.setText(null);
                    tv.setHint(getResources().getString(R.string.key_phrase_timeout_message));
                    tv.setEnabled(false);
                    setTextChanged(false);
                }
                MessageDialog.messageBox(this, R.string.key_phrase_timeout_title, R.string.key_phrase_timeout_message);
                invalidateOptionsMenu();
                // KPT_CONTEXT_CREATION_SEQUENCE comes from onStart. The flag then blocks a second
                // reset until onResume clears it.
                keyPhraseResetHasAlreadyBeenCalledOnCreate = callContext==KPT_CONTEXT_CREATION_SEQUENCE;
            }
        }
    }

    /**
     * Captures the key phrase field text, the editor text and its selection start. A view missing
     * from the layout leaves its fields null or 0.
     */
    private FileChangedData conserveChanges() {
        FileChangedData fcd = new FileChangedData();
        TextView tv = (TextView) findViewById(R.id.key_phrase_view_key_phrase);
        if(tv!=null) {
            fcd.keyPhrase = tv.getText();
        }
        tv = (TextView) findViewById(R.id.file_view_text);
        if(tv!=null) {
            fcd.text = tv.getText();
            fcd.cursorPosition = tv.getSelectionStart();
        }
        return fcd;
    }

    protected FileChangedData getFileChangedData() {
        return fileChangedData;
    }

    protected void setFileChangedData(FileChangedData fileChangedData) {
        this.fileChangedData = fileChangedData;
    }
}
