/*
 * Keeps a key-phrase text field and its charset in step with the stored values.
 * initializeKeyPhraseData loads the stored phrase and charset name when the content is set.
 * onResume refills the field and onPause empties it, so the phrase sits in the view only while the
 * screen is in front. Two flags record edits: a text watcher sets one when the user types, and the
 * charset dialog sets the other when a charset is picked. getKeyPhrase and getKeyPhraseCharset
 * override the base class so that typed text wins over the stored phrase.
 */
package com.jt18565.kyss;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jt18565.aAdv.prop.PropertiesProvider;
import com.jt18565.aAdv.ui.dialog.CharsetSelecter;
import com.jt18565.kyss.fs.fileview.ImageToggleButton;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

import util.InvalidArgumentException;

public abstract class AbstractKeyPhraseEditingActivity extends AbstractKyssActivity {
	/**
	 * Null until initializeKeyPhraseData runs or the user picks a charset.
	 */
	private Charset keyPhraseCharset = null;
	private boolean keyPhraseCharsetChanded = false;
	private boolean keyPhaseChanged = false;
	private CharsetSelecter charsetSelecter = null;
	
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		final TextView tv = (TextView) this.findViewById(R.id.key_phrase_view_key_phrase);
		if (tv != null) {
			tv.addTextChangedListener(new TextWatcher() {
				// Starts true, so afterTextChanged marks nothing until onTextChanged has seen a
				// real change.
				private boolean doNotRaiseKeyPhaseChanged = true;
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// A call that neither removed (before) nor inserted (count) characters is not
					// an edit. Typing one letter gives before=0 and count=1, which sets the flag.
					doNotRaiseKeyPhaseChanged = (before == 0) && (count == 0);
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s ) {
					if (!doNotRaiseKeyPhaseChanged) {
						AbstractKeyPhraseEditingActivity.this.setKeyPhaseChanged(true);
					}
				}
			});
		}
		this.initializeKeyPhraseData();
	}

	@Override
	public void onResume() {
		super.onResume();
		this.restopreKeyPhraseView();
	}

	/**
	 * Refills the field from the stored phrase; a lookup failure is logged and leaves the field
	 * empty.
	 */
	protected void restopreKeyPhraseView() {
		final TextView tv = (TextView) this.findViewById(R.id.key_phrase_view_key_phrase);
		if (tv != null) {
			if (this.isKeyPhraseSet()) {
				try {
					tv.setText(super.getKeyPhrase());
				} catch (InvalidArgumentException ex) {
					com.jt18565.aAdv.util.log.Log.w(KyssConstants.getLogTag(), this.getClass().getSimpleName() + "$onStart", ex);
					tv.setText(null);
				}
			}
			else {
				tv.setText(null);
			}
			// setText runs the text watcher, which can mark the phrase as changed. Resetting the
			// flag after it keeps these fills by code from counting as user edits.
			this.setKeyPhaseChanged(false);
		}
	}
	
	@Override
	public void onPause() {
		// Runs before super.onPause so the field is emptied as the activity leaves the foreground.
		this.removeKeyPhraseFromView();
		super.onPause();
	}
	
	protected void removeKeyPhraseFromView() {
		final TextView tv = (TextView) this.findViewById(R.id.key_phrase_view_key_phrase);
		if (tv != null) {
			tv.setText(null);
			// Reset after setText for the same reason as in restopreKeyPhraseView.
			this.setKeyPhaseChanged(false);
		}
	}

	@Override
	protected Charset getKeyPhraseCharset() {
		return this.keyPhraseCharset;
	}
	
	/**
	 * Also shows the charset name in the code-page field when that field exists.
	 */
	protected void setKeyPhraseCharset(Charset keyPhraseCharset) {
		this.keyPhraseCharset = keyPhraseCharset;
		final TextView tv = (TextView) this.findViewById(R.id.key_phrase_view_code_page_name);
		if (tv != null) {
			tv.setText(keyPhraseCharset.name());
		}
	}

	/**
	 * Text in the field takes precedence; an empty field falls back to the stored phrase from the
	 * base class.
	 */
	@Override
	protected String getKeyPhrase() throws InvalidArgumentException {
		String rval;
		final TextView tv = (TextView) this.findViewById(R.id.key_phrase_view_key_phrase);
		final CharSequence chars = tv.getText();
		if ((chars != null) && (chars.length() > 0)) {
			com.jt18565.aAdv.util.log.Log.i(KyssConstants.getLogTag(), "AbstractKeyPhraseEditingActivity$getKeyPhrase key is taken from the text field");
			rval = chars.toString();
		}
		else {
			rval = super.getKeyPhrase();
		}
		return rval;
	}

	protected boolean isKeyPhaseChanged() {
		return this.keyPhaseChanged;
	}
	
	protected void setKeyPhaseChanged(boolean value) {
		this.keyPhaseChanged = value;	
	}
	
	protected void initializeKeyPhraseData() {
		try {
			// If the stored phrase cannot be fetched, this throws before the charset is read, and
			// the catch below handles it.
			final String keyPhrase = super.getKeyPhrase();
			final TextView tv = (TextView) this.findViewById(R.id.key_phrase_view_key_phrase);
			if (tv != null) {
				tv.setText(keyPhrase);
			}
			// A missing property means the platform default charset. If super.getKeyPhrase throws
			// first, these lines are skipped and the charset keeps its previous value, or the
			// default if it has none yet.
			final String charsetName = PropertiesProvider.getValue(KyssConstants.KEY_PHRASE_CODE_PAGE, null);
			if (charsetName == null) {
				this.keyPhraseCharset = Charset.defaultCharset();
			}
			else {
				this.keyPhraseCharset = Charset.forName(charsetName);
			}
			final TextView tvCP = (TextView) this.findViewById(R.id.key_phrase_view_code_page_name);
			if (tvCP != null) {
				tvCP.setText(this.keyPhraseCharset.name());
			}
		}
		catch(Exception ex) {
			com.jt18565.aAdv.util.log.Log.w(KyssConstants.getLogTag(), "initializeKeyPhraseData", ex);
			String message = "Error while initializing: " + ex.getLocalizedMessage();
			// A bad or unsupported charset name, or a charset not yet set, is recovered by switching to the default.
			if ((ex instanceof IllegalCharsetNameException) || (ex instanceof UnsupportedCharsetException) || (this.keyPhraseCharset == null)) {
				this.keyPhraseCharset = Charset.defaultCharset();
				message += "\r\n" + this.keyPhraseCharset.name() + " will be used!";
			}
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	public void onShowKeyPhrase(View v) {
		com.jt18565.aAdv.util.log.Log.d(KyssConstants.getLogTag(), "onShowKeyPhrase");
		if (v instanceof ImageToggleButton) {
			final ImageToggleButton tb = (ImageToggleButton) v;
			final TextView tv = (TextView) this.findViewById(R.id.key_phrase_view_key_phrase);
			if (tv != null) {
				if (tb.getState().equals(ImageToggleButton.ToggleState.On)) {
					// On: XOR flips the password-variation bit. Otherwise, OR sets it so the text
					// is shown hidden.
					final int itype = tv.getInputType();
					tv.setInputType(itype ^ android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				else {
					final int itype = tv.getInputType();
					tv.setInputType(itype | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);					
				}
			}
		}
	}
	
	public void onKeyPhraseCodePage(View v) {
		// Opens the shared selector on the current charset; a choice updates the charset and its
		// label and sets the changed flag.
		final CharsetSelecter cs = this.getCharsetSelecter()
				.setCurrentCharset(this.getKeyPhraseCharset())
				.setAppearence(R.string.input_key_phrase_code_page_title, R.string.dialog_button_ok, R.string.dialog_button_cancel)
				.setCharsetChosenListener(new com.jt18565.aAdv.ui.dialog.CharsetSelecter.CharsetChosenListener() {
					@Override
					public void onCharsetChosen(final Charset charset) {
						AbstractKeyPhraseEditingActivity.this.setKeyPhraseCharset(charset);
						AbstractKeyPhraseEditingActivity.this.setKeyPhraseCharsetChanded(true);
					}
				});
		cs.selectCharset(this);
	}

	/**
	 * Created on first use and reused afterwards, so every dialog shares one instance.
	 */
	protected CharsetSelecter getCharsetSelecter() {
		if (this.charsetSelecter == null) {
			this.charsetSelecter = new CharsetSelecter();
		}
		return this.charsetSelecter;
	}

	public boolean isKeyPhraseCharsetChanded() {
		return keyPhraseCharsetChanded;
	}

	public void setKeyPhraseCharsetChanded(boolean keyPhraseCharsetChanded) {
		this.keyPhraseCharsetChanded = keyPhraseCharsetChanded;
	}

}
