/*
 * Adds the shared crypto-task behaviour on top of the file task with double progress: a progress
 * dialog whose cancel button cancels the task, a file-exists dialog offering rename, skip and
 * overwrite for one file or for all, and the key phrase with its charset plus an ignore-MAC flag.
 * The key phrase and the charset name are saved through PropertiesProvider under properties built
 * from the task id, while the ignore-MAC flag goes into the Bundle. The values only come back if
 * toBundle and fromBundle see the same task id. The bundle methods and the flag accessors lock on
 * synchMonitor; the key phrase accessors do not.
 */
package com.jt18565.kyss.task.crypto;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.jt18565.aAdv.async.MessageDialog.ButtonProp;
import com.jt18565.aAdv.async.MessageDialog.ButtonType;
import com.jt18565.aAdv.async.MessageDialog.DialogResult;
import com.jt18565.aAdv.async.MessageDialog.DoubleProgress;
import com.jt18565.aAdv.async.MessageDialog.InvalidControlSetException;
import com.jt18565.aAdv.prop.PropertiesProvider;
import com.jt18565.aAdv.util.AAdvConstants;
import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.KyssConstants;
import com.jt18565.kyss.R;
import com.jt18565.kyss.task.fs.AbstractFileTask;

import java.io.File;
import java.nio.charset.Charset;

import util.InvalidArgumentException;

public abstract class AbstractCryptoTask extends AbstractFileTask<DoubleProgress> {
	/**
	 * Raw key name; it is always passed through makeBundleKey before it touches the Bundle.
	 */
	public static final String BK_IGNORE_MAK = "FBA_ignoret" + "MAC";
	/**
	 * When true, a MAC failure is not reported again; the MAC error dialog's ignore choice sets
	 * it.
	 */
	private boolean ignoreMAC = false;
	private String keyPhrase;
	private Charset keyPhraseCharset;
	
	@Override
	protected void onPreExecute() {
		Log.i(AAdvConstants.getLogTag(), AbstractCryptoTask.class.getSimpleName() + "$" + "onPreExecute");
		super.onPreExecute();
		// Only the POSITIVE_FOR_ALL slot is customised: it shows the system cancel label and calls
		// cancel(true), so the user can stop the task from the progress dialog.
		progressDialog(getProgressDialogTitle(), true, true, true, new ButtonProp[] { 
			new ButtonProp(ButtonType.POSITIVE),
			new ButtonProp(ButtonType.NEGATIVE),
			new ButtonProp(ButtonType.NEUTRAL),
			new ButtonProp(ButtonType.POSITIVE_FOR_ALL, getActivity().getResources().getString(android.R.string.cancel), true, new View.OnClickListener() {
				public void onClick(View v) {
					cancel(true);
				}
			}, true),
			new ButtonProp(ButtonType.NEGATIVE_FOR_ALL),
			new ButtonProp(ButtonType.NEUTRAL_FOR_ALL) });
	}

	/**
	 * Asks for another name for an existing destination, pre-filled with afterText: OK uses the
	 * typed name, skip or overwrite act on one file, and the two labelled for-all buttons act on
	 * the rest of the batch; POSITIVE_FOR_ALL keeps its defaults.
	 */
	protected DialogResult<String> showFileExistsDialog(String mainText, String afterText) throws InvalidControlSetException {
		return showTextInputFragment(mainText, afterText, new ButtonProp(ButtonType.POSITIVE, getActivity().getResources().getString(android.R.string.ok), false), 
				new ButtonProp(ButtonType.NEGATIVE, getActivity().getResources().getString(R.string.dialog_button_skip), false), 
				new ButtonProp(ButtonType.NEUTRAL, getActivity().getResources().getString(R.string.dialog_button_overwrite), false), 
				new ButtonProp(ButtonType.POSITIVE_FOR_ALL), 
				new ButtonProp(ButtonType.NEGATIVE_FOR_ALL, getActivity().getResources().getString(R.string.dialog_button_skip_all), false), 
				new ButtonProp(ButtonType.NEUTRAL_FOR_ALL, getActivity().getResources().getString(R.string.dialog_button_overwrite_all), false));		
	}

	public AbstractCryptoTask(Activity activity) {
		super(activity);
	}

	public AbstractCryptoTask(Activity activity, File dstDir) {
		// Passes null as the middle argument of the parent constructor.
		super(activity, null, dstDir);
	}

	@Override
	public void toBundle(Bundle state){
		synchronized (synchMonitor) {
			super.toBundle(state);
			try {
				PropertiesProvider.putValue(new KeyPhraseProperty(getTaskId()), getKeyPhrase());
				// getKeyPhraseCharset() must not be null here, because a NullPointerException is
				// not caught by the InvalidArgumentException handler.
				PropertiesProvider.putValue(new KeyPhraseCodePageProperty(getTaskId()), getKeyPhraseCharset().name());
			} catch (InvalidArgumentException e) {
				Log.w(KyssConstants.getLogTag(), "Error while saving state", e);
			}
			// Written after the try block, so the flag is still saved when storing a property
			// fails.
			state.putBoolean(makeBundleKey(BK_IGNORE_MAK), ignoreMAC);
		}
	}

	@Override
	protected void fromBundle(Bundle state){
		synchronized (synchMonitor) {
			super.fromBundle(state);
			try {
				setKeyPhrase(PropertiesProvider.getValue(new KeyPhraseProperty(getTaskId())));
				String charsetName = PropertiesProvider.getValue(new KeyPhraseCodePageProperty(getTaskId()));
				// With no saved name, the current charset is kept; an unknown name makes
				// Charset.forName throw, which is not caught here.
				if(charsetName != null)
					setKeyPhraseCharset(Charset.forName(charsetName));
			} catch (InvalidArgumentException e) {
				Log.w(KyssConstants.getLogTag(), "Error while saving state", e);
			}
			ignoreMAC = state.getBoolean(makeBundleKey(BK_IGNORE_MAK), false);
		}
	}

	public boolean isIgnoreMAC() {
		synchronized (synchMonitor) {
			return ignoreMAC;
		}
	}

	public void setIgnoreMAC(boolean ignoreMAC) {
		synchronized (synchMonitor) {
			this.ignoreMAC = ignoreMAC;
		}
	}

	protected String getKeyPhrase() {
		return keyPhrase;
	}

	protected void setKeyPhrase(String keyPhrase) {
		this.keyPhrase = keyPhrase;
	}

	protected Charset getKeyPhraseCharset() {
		return keyPhraseCharset;
	}

	protected void setKeyPhraseCharset(Charset keyPhraseCharset) {
		this.keyPhraseCharset = keyPhraseCharset;
	}
}
