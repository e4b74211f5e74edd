/*
 * Base activity that supplies encryption setup, key phrase expiry, help display and the survival
 * of background tasks across configuration changes. getEncrypter builds a GostEncrypterImpl from
 * one of three sources, in this order of preference: an explicit pass phrase, a raw key from
 * getKey, or the stored key phrase. Key phrase expiry compares the time since the last UI access
 * with the retention settings. It is checked on create, start and resume, and every 10 seconds by
 * a sentry thread that runs only between onResume and onPause. Running tasks are tracked in a
 * list. On a configuration change, resumable tasks are shut down into the saved bundle, and
 * resumeTask rebuilds them by reflection from the stored class names and ids.
 */
package com.jt18565.kyss;

import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import com.jt18565.aAdv.async.AbstractInteractiveAsyncTask;
import com.jt18565.aAdv.async.MessageDialog;
import com.jt18565.aAdv.async.TaskResumingObject;
import com.jt18565.aAdv.licensing.EULAEnforcer;
import com.jt18565.aAdv.prop.NamedProperty;
import com.jt18565.aAdv.prop.PropertiesProvider;
import com.jt18565.aAdv.ui.AbstractActivity;
import com.jt18565.aAdv.ui.LastUIAccessTimeHolder;
import com.jt18565.aAdv.util.io.FileAdv;
import com.jt18565.aAdv.util.io.ResourceExtractor;
import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.widget.WidgetProperty_Retain;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import util.InvalidArgumentException;
import util.cipher.Encrypter;
import util.cipher.EncryptionException;
import util.cipher.GostEncrypterImpl;
import util.jAdv.JAdv;
import util.jAdv.StackTraceDumper;
import util.jAdv.StrAdv;
import util.reflect.RAdv;

public abstract class AbstractKyssActivity extends AbstractActivity implements TaskResumingObject {

	/**
	 * Bundle key for info about currently running tasks.
	 */
	public static final String BK_TASK_CLASS_NAMES = "com.jt18565.kyss.TaskClassNames";

	/**
	 * Tasks registered through addRunningTask and removed through removeRunningTask.
	 * onSaveInstanceState empties the list when the activity is changing configurations.
	 */
	private List<AbstractInteractiveAsyncTask<?, ?, ?>> runningTasks = new ArrayList<AbstractInteractiveAsyncTask<?, ?, ?>>();

	/**
	 * Dialog to dismiss in {@link #onSaveInstanceState(Bundle)}.
	 */
	private DialogFragment dialogToDissmiss;

	/**
	 * Matches case-insensitively; Locale.US keeps lowercasing independent of the device locale.
	 * For example, "Notes.TXT.CYT" matches here and in isFileEncrypted, while "a.cyt" matches only
	 * isFileEncrypted. A null file gives false.
	 */
	public static boolean isFileEncryptedText(File f) {
		return f != null && f.getName().toLowerCase(Locale.US).endsWith(".txt.cyt");
	}

	public static boolean isFileEncrypted(File f) {
		return f != null && f.getName().toLowerCase(Locale.US).endsWith(".cyt");
	}

	/**
	 * @return key, or {@code null}. If not {@code null}, it will be used for
	 *         decryption, otherwise, pass phrase will be used.
	 */
	protected byte[] getKey() throws InvalidArgumentException {
		// Returns null here, so getEncrypter falls back to the stored key phrase unless an
		// override supplies a key.
		return null;
	}

	/**
	 * Key phrase sentry thread
	 */
	private KeyPhraseSentry keyPhraseSentry;

	/**
	 * Interrupts any previous sentry before replacing it, so the field refers to only one live
	 * sentry. onResume calls this after its own timeout check.
	 */
	protected void startKeyPhraseSentry() {
		if (keyPhraseSentry != null) keyPhraseSentry.interrupt();
		keyPhraseSentry = new KeyPhraseSentry();
		keyPhraseSentry.start();
	}

	protected void stopKeyPhraseSentry() {
		if (keyPhraseSentry != null) keyPhraseSentry.interrupt();
		keyPhraseSentry = null;
	}

	/**
	 * Wakes every 10 seconds and runs the timeout check with KPT_CONTEXT_SENTRY and
	 * attemptToConserveChanges set to true. An interrupt during sleep throws InterruptedException,
	 * which ends the loop. The check runs on this background thread, so checkIfKeyPhraseTimeouted
	 * posts the timeout handler to the UI thread.
	 */
	private class KeyPhraseSentry extends Thread {
		public KeyPhraseSentry() {
			super("KeyPhraseSentry");
		}

		@Override
		public void run() {
			try {
				while (!interrupted()) {
					sleep(10 * 1000/*10 sec*/);
					// Skips the check if an interrupt arrived after the sleep finished.
					if (!isInterrupted())
						checkIfKeyPhraseTimeouted(true, KPT_CONTEXT_SENTRY);
				}
			} catch (InterruptedException e) {
				if (BuildConfig.DEBUG) {
					Log.i(KyssConstants.getLogTag(), getClass().getSimpleName() + ".KeyPhraseSentry interrupted");
				}
			}
		}
	}

	/**
	 * Charset used to serialize key phrase.
	 */
	protected Charset getKeyPhraseCharset() throws InvalidArgumentException {
		String strCharset = PropertiesProvider.getValue(KyssConstants.KEY_PHRASE_CODE_PAGE, "");
		// An unset or empty code page property falls back to the platform default charset. A name
		// that Charset cannot resolve is rethrown as InvalidArgumentException.
		if (StrAdv.isEmpty(strCharset)) return Charset.defaultCharset();
		try {
			return Charset.forName(strCharset);
		} catch (Exception e) {
			throw new InvalidArgumentException("Error while grtting key phrase charset", e);
		}
	}

	protected String getKeyPhrase() throws InvalidArgumentException {
		// Reads the KeyPhraseProperty keyed by getWidgetIdForKeyPhrase; a missing value yields "".
		return PropertiesProvider.getValue(KeyPhraseProperty.getInstance(getWidgetIdForKeyPhrase()), "");
	}

	protected boolean isKeyPhraseSet() {
		// True if a phrase is stored for this widget id, or if the key phrase view on the current
		// layout holds at least one character.
		return KyssConstants.isKeyPhraseSet(getWidgetIdForKeyPhrase()) || isKeyPhraseEntered();
	}

	protected boolean isKeyPhraseEntered() {
		boolean res = false;
		View v = findViewById(R.id.key_phrase_view_key_phrase);
		// The view exists only on layouts that include it; in that case findViewById returns null
		// and the result stays false.
		if (v != null && v instanceof TextView) {
			CharSequence s = ((TextView) v).getText();
			if (s != null) res = s.length() > 0;
		}
		return res;
	}

	protected Encrypter getEncrypter() throws InvalidArgumentException, EncryptionException {
		return getEncrypter(null, null);
	}

	/**
	 * If {@code passPhrase} is empty, the key from {@link #getKey()} or the
	 * stored key phrase is used.
	 */
	public Encrypter getEncrypter(String passPhrase, Charset passPhraseCharset) throws InvalidArgumentException, EncryptionException {
		GostEncrypterImpl e = new GostEncrypterImpl();
		e.setEncryptionWay(GostEncrypterImpl.EncryptionWay.GAMMA_FEEDBACK);
		e.setFileReadStep(32000);
		e.setFeedBackStep(32000);
		// A non-empty explicit pass phrase takes priority. Its own length is used as the minimum,
		// so any non-empty phrase passes the length rule.
		if (passPhrase != null && passPhrase.length() > 0) {
			e.setMinKeyPhraseLength(passPhrase.length());
			e.initializeKey(passPhrase, passPhraseCharset);
		} else {
			byte[] decryptionKey = getKey();
			if (decryptionKey != null && decryptionKey.length > 0) {
				// A supplied key shorter than 40 bytes is rejected with the localized key length
				// error. A null or empty key falls through to the stored key phrase.
				if (decryptionKey.length < 40) {
					throw new EncryptionException(getResources().getString(R.string.error_key_length));
				}
				e.setKey(decryptionKey);
			} else {
				// The minimum length comes from KYSS.properties and defaults to the property's
				// default value. For example, with a minimum of 8, a stored phrase of 6 characters
				// throws the phrase length error, while 8 or more initializes the key.
				int minPassPhraseLen = PropertiesProvider.getValue(this, "KYSS.properties", KyssConstants.SETTING_MIN_KEY_LEN, KyssConstants.SETTING_MIN_KEY_LEN.getDefaultValue());
				String pp = getKeyPhrase();
				if (!StrAdv.isEmpty(pp)) {
					if (pp.length() >= minPassPhraseLen) {
						e.setMinKeyPhraseLength(minPassPhraseLen);
						e.initializeKey(pp, getKeyPhraseCharset());
					} else {
						// Key phrase is too short
						throw new EncryptionException(getResources().getString(R.string.error_key_phrase_length, minPassPhraseLen));
					}
				} else {
					// Key phrase is empty
					throw new EncryptionException(getResources().getString(R.string.error_key_phrase_empty));
				}
			}
		}
		return e;
	}

	public String getHelpFilePath() {
		// Resolves to <help dir>/html/UserGuide.html; launchHelp and doesHelpToBeExtracted both
		// rely on this path.
		return getHelpPath() + "/" + "html/UserGuide.html";
	}

	public String getHelpPath() {
		// Prefers app-specific external storage and uses internal files only when
		// getExternalFilesDir(null) returns null.
		if ((getExternalFilesDir(null)) != null) {
			return getExternalFilesDir(null).getPath() + "/" + "Help";
		} else {
			return getFilesDir().getPath() + "/" + "Help";
		}
	}

	public void launchHelp(String idx) {
		try {
			// idx becomes the URL fragment, so the viewer opens at that anchor of the user guide.
			String helpUrl = "file://" + getHelpFilePath() + "#" + idx;
			Uri data = Uri.parse(helpUrl);

			if (BuildConfig.DEBUG) {
				Log.d(KyssConstants.getLogTag(), "AbstractKyssActivity launchHelp: " + data.toString());
			}
			Intent curIntent = new Intent();
			curIntent.setAction(Intent.ACTION_VIEW);
			curIntent.setDataAndType(data, "multipart/related");
			// First attempt: any activity that handles the file URI as "multipart/related". The
			// query is made first so that the next fallback can be tried when nothing matches.
			List<ResolveInfo> activities = getPackageManager().queryIntentActivities(curIntent, 0);
			if (!activities.isEmpty()) {
				startActivity(curIntent);
			} else {
				if (BuildConfig.DEBUG) {
					Log.d(KyssConstants.getLogTag(), "AbstractKyssActivity launchHelp: there is no chrome");
				}
				Intent browserIntent = new Intent();
				browserIntent.setAction(Intent.ACTION_VIEW);
				browserIntent.setDataAndType(data, "text/html");
				// Second attempt: restricts the text/html intent to the com.android.browser
				// package.
				browserIntent.setPackage("com.android.browser");
				activities = getPackageManager().queryIntentActivities(browserIntent, 0);
				if (!activities.isEmpty()) {
					startActivity(browserIntent);
				} else {
					if (BuildConfig.DEBUG) {
						Log.d(KyssConstants.getLogTag(),
								"AbstractKyssActivity launchHelp: there is no com.android.browser");
					}
					// Last attempt: derives the MIME type from the file extension ("html" here)
					// and starts the intent without a package or a prior query. If no activity
					// handles it, the ActivityNotFoundException is caught below.
					String ext = MimeTypeMap.getFileExtensionFromUrl(getHelpFilePath());
					if (ext != null) ext = ext.toLowerCase(Locale.getDefault());
					String mimeType = FileAdv.getMimeType(ext);
					Intent viewIntent = new Intent();
					viewIntent.setAction(Intent.ACTION_VIEW);
					viewIntent.setDataAndType(data, mimeType);
					startActivity(viewIntent);
				}
			}
		} catch (Exception e) {
			Log.w(KyssConstants.getLogTag(), "onOpenFile", e);
			// A missing handler gets its own message; any other failure shows the generic message
			// followed by the exception text.
			if (e instanceof ActivityNotFoundException) {
				Toast.makeText(this, R.string.file_msg_opening_no_app, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, getResources().getString(R.string.file_msg_opening_error) + " " + e.getLocalizedMessage(),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Returns false only when the help file exists and the stored checksum equals the checksum of
	 * the R.raw.html resource. A missing file, a null checksum, a mismatch or any exception leaves
	 * the result true.
	 */
	public boolean doesHelpToBeExtracted() {
		boolean res = true;
		File helpFile = new File(getHelpFilePath());
		if (!helpFile.exists()) {
			if (BuildConfig.DEBUG) {
				Log.d(KyssConstants.getLogTag(), "AbstractKyssActivity doesHelpToBeExtracted: there is no help file "
						+ helpFile.getAbsolutePath());
			}
		} else {
			try {
				Long resCheckSum = PropertiesProvider.getValue(this, "KYSS.properties",
						KyssConstants.HELP_RESOURCE_CHECK_SUM, 0L);
				if (resCheckSum == null) {
					if (BuildConfig.DEBUG) {
						Log.d(KyssConstants.getLogTag(), "AbstractKyssActivity doesHelpToBeExtracted: there is no checksum");
					}
				} else {
					ResourceExtractor re = new ResourceExtractor();
					long checkSum = re.getResourceChecksum(this, R.raw.html);
					if (checkSum != resCheckSum) {
						if (BuildConfig.DEBUG) {
							Log.d(KyssConstants.getLogTag(),
									"AbstractKyssActivity doesHelpToBeExtracted: " + checkSum + " " + resCheckSum);
						}
					} else {
						res = false;
					}
				}
			} catch (Exception e) {
				Log.w(KyssConstants.getLogTag(), "AbstractKyssActivity doesHelpToBeExtracted", e);
			}
		}
		return res;
	}

	@Override
	public void addRunningTask(AbstractInteractiveAsyncTask<?, ?, ?> t) {
		// Duplicates are ignored, so a task appears at most once in the list.
		if (!runningTasks.contains(t)) runningTasks.add(t);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.i(KyssConstants.getLogTag(), getClass().getSimpleName() + "$onSaveInstanceState " + JAdv.sqlNow() + " "
				+ isChangingConfigurations() + " " + isFinishing());
		// Tasks are bundled only for configuration changes such as rotation. On other saves they
		// stay in the list.
		if (!runningTasks.isEmpty() && isChangingConfigurations()) {
			HashSet<Pair<String, Integer>> classNames = new HashSet<Pair<String, Integer>>();
			for (int i = 0; i < runningTasks.size(); ++i) {
				try {
					// Every task is removed from the list; the i-- keeps the index at 0, so each
					// pass takes the new head. Resumable tasks write their state into outState and
					// record their class name with their task id. Other tasks are only shut down.
					AbstractInteractiveAsyncTask<?, ?, ?> t = runningTasks.remove(i--);
					if (t.isResumable()) {
						t.shutDown(outState);
						classNames.add(new Pair<String, Integer>(t.getClass().getName(), t.getTaskId()));
					} else {
						t.shutDown();
					}
					Log.i(KyssConstants.getLogTag(),
							getClass().getSimpleName() + "$onSaveInstanceState: " + t.getClass().getSimpleName()
									+ " has been bundled!");
				} catch (Exception e) {
					Log.w(KyssConstants.getLogTag(), getClass().getSimpleName() + "$onSaveInstanceState: bundling error!", e);
				}
			}
			// The key is written only if at least one resumable task was bundled, so resumeTask
			// finds nothing otherwise.
			if (!classNames.isEmpty()) outState.putSerializable(BK_TASK_CLASS_NAMES, classNames);
		}
		if (dialogToDissmiss != null) {
			// Dismissed before the state is saved, so that the dialog is not restored with the
			// recreated activity.
			dialogToDissmiss.dismiss();
			dialogToDissmiss = null;
			Log.i(KyssConstants.getLogTag(), getClass().getSimpleName() + "$onSaveInstanceState: dialog dissmissed");
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Calling contexts passed to checkIfKeyPhraseTimeouted and on to onKeyPhraseTimeout: 1 from
	 * the sentry thread, 2 from onCreate, onStart and onResume.
	 */
	protected static final int KPT_CONTEXT_SENTRY = 1;
	protected static final int KPT_CONTEXT_CREATION_SEQUENCE = 2;

	protected void resumeTask(Bundle savedInstanceState) {
		resumeTask(this, savedInstanceState);
	}

	/**
	 * Owner is the object whose inner task classes may be recreated; the single-argument overload
	 * passes this activity.
	 */
	public void resumeTask(Object owner, Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			return;
		} else {
			if (BuildConfig.DEBUG)
				Log.i(KyssConstants.getLogTag(),
						getClass().getSimpleName() + "$resumeTask: bundle is not null: " + savedInstanceState);
		}
		@SuppressWarnings("unchecked")
		HashSet<Pair<String, Integer>> classNames = (HashSet<Pair<String, Integer>>) savedInstanceState
				.getSerializable(BK_TASK_CLASS_NAMES);
		if (classNames == null || classNames.isEmpty()) {
			return;
		}
		for (Pair<String, Integer> className : classNames) {
			try {
				if (BuildConfig.DEBUG)
					Log.i(KyssConstants.getLogTag(), getClass().getSimpleName() + "$resumeTask: " + className);
				/**
				 * Attempts to get an instance of a task.
				 */
				AbstractInteractiveAsyncTask<?, ?, ?> task = null;
				Class<?> taskCls = Class.forName(className.first);
				// Top-level and static nested task classes need a constructor taking this
				// activity's class. Non-static inner classes are rebuilt only when they are
				// declared in the owner's class, using an (owner, activity) constructor. Any other
				// class leaves task null and is skipped.
				if (!taskCls.isMemberClass() || JAdv.isDefined(taskCls.getModifiers(), Modifier.STATIC)) {
					/**
					 * Top-level or static class: instantiate it with this
					 * activity as the only argument.
					 */
					Constructor<?> ctor = RAdv.findConstructor(taskCls, new Class<?>[] { getClass() });
					task = (AbstractInteractiveAsyncTask<?, ?, ?>) ctor.newInstance(new Object[] { this });
				} else {
					if (taskCls.getDeclaringClass().equals(owner.getClass())) {
						/**
						 * Task class is an inner class of the owner:
						 * instantiate it with the owner and this activity.
						 */
						Constructor<?> ctor = RAdv.findConstructor(taskCls,
								new Class<?>[] { owner.getClass(), getClass() });
						task = (AbstractInteractiveAsyncTask<?, ?, ?>) ctor.newInstance(new Object[] { owner, this });
					}
				}
				/**
				 * Gets execute(Bundle) method and invokes it.
				 */
				if (task != null) {
					// Restores the saved id before execute(Bundle) so that the task can locate its
					// own state in the bundle.
					task.setTaskId(className.second);
					Method execute = RAdv.findMethod(taskCls, "execute", new Class<?>[] { Bundle.class });
					execute.invoke(task, new Object[] { savedInstanceState });
					if (BuildConfig.DEBUG)
						Log.i(KyssConstants.getLogTag(), getClass().getSimpleName() + "$resumeTask: " + className
								+ " execute invoked");
				}
			} catch (Exception e) {
				// Failures are logged per task, so one task that cannot be rebuilt does not stop
				// the rest.
				Log.w(KyssConstants.getLogTag(), getClass().getSimpleName() + "$resumeTask", e);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		KyssConstants.getKyssInstance();

		EULAEnforcer licenseEnforcer = new EULAEnforcer();
		// The license text is read from R.raw.license using the windows-1251 encoding, before the
		// first timeout check.
		licenseEnforcer.enforceEULA(this, R.raw.license, "windows-1251",
				R.string.dialog_eula_title, R.string.dialog_eula_button_i_agree, R.string.dialog_eula_button_i_do_not_agree);
		checkIfKeyPhraseTimeouted(false, KPT_CONTEXT_CREATION_SEQUENCE);
	}

	@Override
	protected void onStart() {
		super.onStart();

		checkIfKeyPhraseTimeouted(false, AbstractKyssActivity.KPT_CONTEXT_CREATION_SEQUENCE);
	}

	private void launchSettingsActivity() {
		Intent curIntent = new Intent();
		curIntent.setClass(this, SettingsActivity.class);
		curIntent.setAction(Intent.ACTION_EDIT);
		startActivity(curIntent);
	}

	protected void onSettings() {
		launchSettingsActivity();
	}

	protected void onDumpStackTraces() {
		dumpStackTraces();
	}

	private void dumpStackTraces() {
		try {
			// If external storage is unavailable, getExternalFilesDir returns null; the resulting
			// exception is caught and only logged.
			StackTraceDumper.dumpStackTraces(new File(getExternalFilesDir(null).getPath() + "/kyss_stack_traces.txt"));
		} catch (Exception e) {
			Log.w(KyssConstants.getLogTag(), "Error while dumping stack traces", e);
		}
	}

	protected void onKeyPhrase() {
		Intent curIntent = new Intent();
		curIntent.setClass(this, KeyPhraseViewActivity.class);
		curIntent.setAction(Intent.ACTION_EDIT);
		startActivity(curIntent);
	}

	@Override
	public boolean onOptionsItemSelectedAdv(MenuItem item) {
		// Handled items return true. Unknown ids are passed to the superclass, whose result is
		// returned.
		boolean res = true;
		switch (item.getItemId()) {
		case R.id.menu_key_phrase:
			onKeyPhrase();
			break;
		case R.id.menu_settings:
			onSettings();
			break;
		case R.id.menu_dump_stacktrace:
			onDumpStackTraces();
			break;
		case R.id.menu_show_specials:
			onShowSpecials();
			break;
		default:
			// Invoke the superclass to handle built-in items
			res = super.onOptionsItemSelectedAdv(item);
			break;
		}
		return res;
	}

	private void onShowSpecials() {
		// Assumes the application context is an XEncryptorApp; it shows getBorn() as text in a
		// message box.
		MessageDialog.messageBox(this, "Specials", ((XEncryptorApp) getApplicationContext()).getBorn().toString());
	}

	@Override
	public List<AbstractInteractiveAsyncTask<?, ?, ?>> getRunningTasks() {
		return runningTasks;
	}

	@Override
	public void removeRunningTask(AbstractInteractiveAsyncTask<?, ?, ?> task) {
		runningTasks.remove(task);
	}

	public DialogFragment getDialogToDissmiss() {
		return dialogToDissmiss;
	}

	/**
	 * The dialog set here is dismissed and cleared at the next onSaveInstanceState.
	 */
	public void setDialogToDissmiss(DialogFragment diaolgToDissmiss) {
		this.dialogToDissmiss = diaolgToDissmiss;
	}

	@Override
	protected void onResume() {
		// Checks for a timeout first and then starts the sentry, so an expiry that happened while
		// paused is handled at once rather than up to 10 seconds later.
		checkIfKeyPhraseTimeouted(false, AbstractKyssActivity.KPT_CONTEXT_CREATION_SEQUENCE);
		startKeyPhraseSentry();
		super.onResume();
		if (BuildConfig.DEBUG) Log.i(KyssConstants.getLogTag(), "AbstractKyssActivity$onResume done for "
				+ getClass().getSimpleName());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stopping here means that no timeout checks run from the sentry while the activity is
		// paused.
		stopKeyPhraseSentry();
		if (BuildConfig.DEBUG) Log.i(KyssConstants.getLogTag(), "AbstractKyssActivity$onPause done for "
				+ getClass().getSimpleName());
	}

	protected Short getKeyPhrasRetantion() {
		Short timeout;
		try {
			// checkIfKeyPhraseTimeouted multiplies this value by 60, so it is treated as minutes.
			// A read error falls back to the property's default value.
			timeout = PropertiesProvider.getValue(this, "KYSS.properties",
					KyssConstants.SHARED_KEY_PHRASE_RETENTION);
		} catch (InvalidArgumentException e) {
			timeout = KyssConstants.SHARED_KEY_PHRASE_RETENTION.getDefaultValue();
			Log.w(KyssConstants.getLogTag(),
					getClass().getSimpleName() + "$getKeyPhrasRetantion: Error while getting key phrase retention time",
					e);
		}
		return timeout;
	}

	protected int getWidgetIdForKeyPhrase() {
		return 0;
	}

	protected void onKeyPhraseTimeout(boolean attemptToConserveChanges, int callingContext) {
		try {
			// Clears only the phrase stored for this activity's widget id; both parameters are
			// unused here.
			PropertiesProvider.removeValue(KeyPhraseProperty.getInstance(getWidgetIdForKeyPhrase()));
		} catch (InvalidArgumentException e) {
			Log.w(KyssConstants.getLogTag(),
					"AbstractKyssActivity$onKeyPhraseTimeout: Error while removing kwy phrase", e);
		}
	}

	protected void checkIfKeyPhraseTimeouted(boolean attemptToConverveChanges, int callingContext) {
		// delta is the time since the last UI access in whole seconds, truncated by integer
		// division. For example, with a retention of 5, tout is 300 s; a last access 310 s ago
		// gives delta 310, and 300 <= 310 triggers the timeout. A retention of 0 triggers it on
		// every call.
		long now = System.currentTimeMillis();
		long lat = LastUIAccessTimeHolder.getInstance().getLastTime();
		long delta = (now - lat) / 1000;
		long tout = getKeyPhrasRetantion();
		tout *= 60;
		if (BuildConfig.DEBUG) {
			Log.i(KyssConstants.getLogTag(),
					getClass().getSimpleName() + "$checkIfKeyPhraseTimeouted ret=" + tout + "s" + " elapsed=" + delta
							+ "s");
		}
		if (tout <= delta) {
			// The sentry calls this method from its own thread, so the handler is posted to the UI
			// thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					onKeyPhraseTimeout(attemptToConverveChanges, callingContext);
				}
			});
		}
		Set<NamedProperty<?>> props = PropertiesProvider.getInstance().keySubset("key_phrase");
		Iterator<NamedProperty<?>> iter = props.iterator();
		while (iter.hasNext()) {
			NamedProperty<?> p = iter.next();
			if (p instanceof KeyPhraseProperty) {
				int appWidgetId = ((KeyPhraseProperty) p).getId();
				// Other widgets' phrases are expired using their own WidgetProperty_Retain minutes
				// but the same delta. They are removed directly on the calling thread, without
				// calling onKeyPhraseTimeout.
				if (appWidgetId != getWidgetIdForKeyPhrase()) {
					try {
						tout = PropertiesProvider.getValue(this, "KYSS.properties",
								new WidgetProperty_Retain(appWidgetId));
					} catch (InvalidArgumentException e) {
						tout = KyssConstants.SHARED_KEY_PHRASE_RETENTION.getDefaultValue();
						if (BuildConfig.DEBUG) {
							Log.i(KyssConstants.getLogTag(), "Error while geting a property", e);
						}
					}
					tout *= 60;
					if (tout <= delta) {
						try {
							PropertiesProvider.removeValue(p);
						} catch (InvalidArgumentException e) {
							if (BuildConfig.DEBUG) {
								Log.i(KyssConstants.getLogTag(), "Error while removing a value", e);
							}
						}
					}
				}
			}
		}
	}
}
