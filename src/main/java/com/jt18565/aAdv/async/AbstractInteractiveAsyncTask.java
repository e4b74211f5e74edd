/*
 * Runs Android background work that can stop to ask the user through MessageDialog dialogs and
 * report progress to one, while coordinating with earlier tasks of the same concrete class.
 * doInBackground first blocks while an earlier same-class instance that was shut down is still
 * working, runs the subclass's doWorkInBackground, then lowers the shared per-class flag and wakes
 * waiters. The blocking dialog helpers post their UI work to the activity's UI thread and poll a
 * DialogResult from the calling thread until a button or an error completes it. The current dialog
 * is kept in progressProvider, updated by onProgressUpdate and dismissed by shutDown, onCancelled
 * or onPostExecute; the last two also unregister the task from its resuming object.
 */
package com.jt18565.aAdv.async;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.widget.Toast;

import com.jt18565.aAdv.async.MessageDialog.ButtonProp;
import com.jt18565.aAdv.async.MessageDialog.ButtonType;
import com.jt18565.aAdv.async.MessageDialog.DialogResult;
import com.jt18565.aAdv.async.MessageDialog.InvalidControlSetException;
import com.jt18565.aAdv.async.MessageDialog.ResultType;
import com.jt18565.aAdv.util.AAdvConstants;
import com.jt18565.aAdv.util.log.Log;

import java.util.HashMap;
import java.util.Map;

import util.io.TaskStopMonitor;
import util.jAdv.JAdv;

/**
 * Subclasses implement doWorkInBackground, because doInBackground is final so the same-class wait
 * and flag handling always wrap the work.
 */
public abstract class AbstractInteractiveAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	/**
	 * Shared by every instance of every subclass; the constructor takes one id from it per task.
	 */
	protected static IdGenerator idGenerator = new IdGenerator();
	/**
	 * Holds one monitor per concrete runtime class, so only tasks of the same subclass wait for
	 * each other; the map is guarded by synchronizing on it, and entries are never removed here.
	 */
	protected static final Map<Class<?>, DoInBackgroundMonitor> waitUntilDoneInBackgroundMonitors = new HashMap<Class<?>, AbstractInteractiveAsyncTask.DoInBackgroundMonitor>();

	/**
	 * Every dialog, resource and toast helper reads this through getActivity, so after setActivity
	 * the next call uses the new activity.
	 */
	private Activity activity;
	/**
	 * Set by shutDown and never reset here; together with isCancelled it makes isStopped true.
	 */
	private boolean shutDown = false;
	private boolean resuming = false;
	private boolean resumable = true;
	/**
	 * Assigned once in the constructor and used as the first part of every makeBundleKey key.
	 */
	private Integer taskId;
	/** Whether doInBackground is running; read and written under this class's DoInBackgroundMonitor. */
	private boolean inBackground = false;

	/**
	 * Reports stopped when its own stop state is set or when this task isStopped, so code that
	 * only polls the monitor also ends after shutDown or a cancel.
	 */
	protected TaskStopMonitor stopMonitor;

	/**
	 * Lock guarding progressProvider in shutDown, onCancelled and onPostExecute; created with new,
	 * so each task locks its own object rather than a shared cached Short.
	 */
	protected final Short synchMonitor = new Short((short) 0);
	/**
	 * The dialog currently shown for this task, set by the progressDialog helpers and
	 * waitforDialog, and null once dismissed.
	 */
	private MessageDialog progressProvider = null;

	/**
	 * The class monitor is registered first, so every later lookup by getClass finds an entry; the
	 * task is added to the resuming object only when getTaskResumingObject returns non-null.
	 */
	public AbstractInteractiveAsyncTask(final Activity actv) {
		registerDoInBAckgroundMonitor();
		this.activity = actv;

		stopMonitor = new TaskStopMonitor() {
			@Override
			public synchronized boolean isStopped() {
				return super.isStopped() || AbstractInteractiveAsyncTask.this.isStopped();
			}
		};

		if (getTaskResumingObject() != null) {
			getTaskResumingObject().addRunningTask(this);
		}
		this.setTaskId(idGenerator.getNextId());
	}

	/**
	 * Adds the entry only if absent, so all instances of a class share the monitor created by the
	 * first one.
	 */
	private void registerDoInBAckgroundMonitor() {
		synchronized (waitUntilDoneInBackgroundMonitors) {
			if (!waitUntilDoneInBackgroundMonitors.containsKey(getClass())) {
				waitUntilDoneInBackgroundMonitors.put(getClass(), new DoInBackgroundMonitor());
			}
		}
	}

	/**
	 * The entry exists because the constructor registered it. No notify is needed here, because
	 * waiters only care about the flag being dropped. The flag is raised only while this instance
	 * is in doInBackground, checked under the monitor its finally lowers the flag under, so a task
	 * that has left its background work never leaves the flag up.
	 */
	private void raiseWaitingUntilDoneInBackgroundFlag() {
		DoInBackgroundMonitor lm;
		synchronized (waitUntilDoneInBackgroundMonitors) {
			lm = waitUntilDoneInBackgroundMonitors.get(getClass());
		}

		synchronized (lm) {
			if (inBackground) {
				lm.setShuttingDown(true);
			}
		}
	}

	/**
	 * Clears this task's inBackground and the class-wide flag together under the monitor, then
	 * notifyAll wakes every same-class task blocked in waitIfPreviousThreadIsStillShuttingDown.
	 */
	private void dropWaitingUntilDoneInBackgroundFlag() {
		DoInBackgroundMonitor lm;
		synchronized (waitUntilDoneInBackgroundMonitors) {
			lm = waitUntilDoneInBackgroundMonitors.get(getClass());
		}

		if (lm != null) {
			synchronized (lm) {
				inBackground = false;
				lm.setShuttingDown(false);
				lm.notifyAll();
			}
		}
	}

	/**
	 * Blocks only while an earlier instance of the same class is flagged as shutting down; an
	 * instance shut down before it got here does not wait. An interrupt ends the wait quietly and
	 * the task goes ahead.
	 */
	private void waitIfPreviousThreadIsStillShuttingDown() {
		DoInBackgroundMonitor lm;
		synchronized (waitUntilDoneInBackgroundMonitors) {
			lm = waitUntilDoneInBackgroundMonitors.get(getClass());
		}

		if (lm != null) {
			synchronized (lm) {
				// inBackground is set under the monitor before the check, so a shutDown arriving
				// from now on can raise the flag for this task.
				inBackground = true;
				if (lm.isShuttingDown() && !isShutDown()) {
					try {
						// A single wait: any wakeup, from the notifyAll in
						// dropWaitingUntilDoneInBackgroundFlag or otherwise, lets the task
						// continue without checking the flag again.
						lm.wait();
					} catch (final InterruptedException le) {
					}
				}
			}
		}
	}

	/**
	 * Subclass work, run on the background thread after any same-class wait; it may call the
	 * blocking dialog helpers, which poll on this thread.
	 */
	protected abstract Result doWorkInBackground(Params... params);

	/**
	 * Prefixes a value name with the task id and class name so several tasks can store state in
	 * one Bundle without clashing; for id 3, class com.example.T and name "count" the key is
	 * "3_com.example.T_count".
	 */
	protected String makeBundleKey(final String lvalueName) {
		return getTaskId() + "_" + getClass().getName() + "_" + lvalueName;
	}

	@Override
	protected final Result doInBackground(final Params... params) {
		// Example: task A of some class is shut down while working, which raises the flag; task B
		// of the same class then reaches here and waits until A's finally below lowers the flag
		// and notifies. A failure while waiting is only logged, so the work still runs.
		try {
			waitIfPreviousThreadIsStillShuttingDown();
		} catch (final Exception le) {
			Log.w(AAdvConstants.getLogTag(), "Error while waiting prev. thread", le);
		}
		try {
			return doWorkInBackground(params);
		} finally {
			try {
				dropWaitingUntilDoneInBackgroundFlag();
			} catch (final Exception le) {
				Log.w(AAdvConstants.getLogTag(), "Error while dropping flag", le);
			}
		}
	}

	public abstract AbstractInteractiveAsyncTask<Params, Progress, Result> execute(Bundle savedInstanceState);

	/**
	 * May return null; each use in this class checks for null before adding or removing the task.
	 */
	public abstract TaskResumingObject getTaskResumingObject();

	protected abstract void fromBundle(Bundle savedInstanceState);

	/**
	 * Called by shutDown(Bundle) after the task is stopped; keys can be built with makeBundleKey.
	 */
	protected abstract void toBundle(Bundle outState);

	/**
	 * Builds and shows a progress dialog with optional message and input views and the given
	 * buttons, skipping buttons when the array is null; unlike waitforDialog it calls show on the
	 * calling thread and does not wait for a result.
	 */
	protected void progressDialog(final String ltitle, final boolean lprovideMessageView, final boolean lprovideInputView, final ButtonProp... lbuttonsToProvide) {
		final MessageDialog.Builder lmdb = new MessageDialog.Builder(getActivity());
		lmdb.setTitle(ltitle);
		lmdb.setProgressView();
		if (lprovideMessageView) {
			lmdb.setMessageView();
		}
		if (lprovideInputView) {
			lmdb.setInputView();
		}
		if (lbuttonsToProvide != null) {
			for (final ButtonProp lbp : lbuttonsToProvide) {
				lmdb.addButtonView(lbp);
			}
		}

		setProgressProvider(MessageDialog.newInstance(lmdb, new MessageDialog.DialogResult<Object>()));
		getProgressProvider().show(getActivity().getFragmentManager(), "MessageDialog");
	}

	/**
	 * Same as the four-flag progressDialog, but with the progress view set to indefinite.
	 */
	protected void progressDialogIndef(final String ltitle, final boolean lprovideMessageView, final boolean lprovideInputView, final ButtonProp... lbuttonsToProvide) {
		final MessageDialog.Builder lmdb = new MessageDialog.Builder(getActivity());
		lmdb.setTitle(ltitle);
		lmdb.setProgressView();
		lmdb.setProgressIndefinate();
		if (lprovideMessageView) {
			lmdb.setMessageView();
		}
		if (lprovideInputView) {
			lmdb.setInputView();
		}
		if (lbuttonsToProvide != null) {
			for (final ButtonProp lbp : lbuttonsToProvide) {
				lmdb.addButtonView(lbp);
			}
		}

		setProgressProvider(MessageDialog.newInstance(lmdb, new MessageDialog.DialogResult<Object>()));
		getProgressProvider().show(getActivity().getFragmentManager(), "MessageDialog");
	}

	/**
	 * Adds an optional second progress view to the layout of the shorter progressDialog.
	 */
	protected void progressDialog(final String ltitle, final boolean lprovideSubProgress, final boolean lprovideMessageView, final boolean lprovideInputView, final ButtonProp... lbuttonsToProvide) {
		final MessageDialog.Builder lmdb = new MessageDialog.Builder(getActivity());
		lmdb.setTitle(ltitle);
		lmdb.setProgressView();
		if (lprovideSubProgress) {
			lmdb.setSubProgressView();
		}
		if (lprovideMessageView) {
			lmdb.setMessageView();
		}
		if (lprovideInputView) {
			lmdb.setInputView();
		}
		if (lbuttonsToProvide != null) {
			for (final ButtonProp lbp : lbuttonsToProvide) {
				lmdb.addButtonView(lbp);
			}
		}

		setProgressProvider(MessageDialog.newInstance(lmdb, new MessageDialog.DialogResult<Object>()));
		getProgressProvider().show(getActivity().getFragmentManager(), "MessageDialog");
	}

	/**
	 * Needs a dialog already in progressProvider, since it is dereferenced at once. Swaps in a
	 * fresh result, has the UI thread show the message inside that dialog, then blocks in
	 * waitForFragment; an InvalidControlSetException raised on the UI thread is stored in the
	 * result and rethrown here.
	 */
	protected MessageDialog.DialogResult<Object> showMessageFragment(final Activity lactivity, final String lmessage, final ButtonProp... lbuttons) throws InvalidControlSetException {
		progressProvider.setResult(new MessageDialog.DialogResult<Object>());
		lactivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					getProgressProvider().getBuilder().showMessageFragment(lmessage, lbuttons);
				} catch (final InvalidControlSetException le) {
					final DialogResult<Object> lresult = getProgressProvider().getResult();
					if (lresult != null) {
						getProgressProvider().getResult().setResult(le);
					}
				}
			}
		});
		return waitForFragment(progressProvider.getResult());
	}

	/**
	 * Same flow as showMessageFragment for a text input, but it waits on its own result object lr.
	 */
	protected MessageDialog.DialogResult<String> showTextInputFragment(final String lmessage, final String ldefaultValue, final ButtonProp... lbuttons) throws InvalidControlSetException {
		final MessageDialog.DialogResult<String> lr = new MessageDialog.DialogResult<String>();
		progressProvider.setResult(lr);
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					getProgressProvider().getBuilder().showInputFragment(lmessage, ldefaultValue, lbuttons);
				} catch (final InvalidControlSetException le) {
					getProgressProvider().getResult().setResult(le);
				}
			}
		});
		return waitForFragment(lr);
	}

	/**
	 * Resolves the title, message and each button's label resource to strings, keeping the button
	 * types, then delegates to the string overload.
	 */
	protected MessageDialog.ResultType messageBox(final int ltitleResource, final int lmessageResource, final Pair<MessageDialog.ButtonType, Integer>... lbuttons) {
		final String ltitle = getActivity().getResources().getString(ltitleResource);
		final String lmessage = getActivity().getResources().getString(lmessageResource);
		@SuppressWarnings("unchecked")
		final Pair<MessageDialog.ButtonType, String>[] lbuttons2 = new Pair[lbuttons.length];
		for (int i = 0; i < lbuttons.length; ++i) {
			lbuttons2[i] = new Pair<MessageDialog.ButtonType, String>(lbuttons[i].first, getActivity().getResources().getString(lbuttons[i].second));
		}
		return messageBox(ltitle, lmessage, lbuttons2);
	}

	/**
	 * waitforDialog sleeps in a loop until the result is done and only the result type is
	 * returned; run on the UI thread, that loop would hold up the dialog it waits for.
	 */
	protected MessageDialog.ResultType messageDialog(final String ltitle, final String lmessage, final ButtonProp... lbuttonsToProvide) {
		final MessageDialog.Builder lmdb = new MessageDialog.Builder(getActivity());
		lmdb.setTitle(ltitle);
		lmdb.setMessageView(lmessage);
		if (lbuttonsToProvide != null) {
			for (final ButtonProp lbp : lbuttonsToProvide) {
				lmdb.addButtonView(lbp);
			}
		}
		return waitforDialog(lmdb, new DialogResult<Object>()).getResultType();
	}

	protected MessageDialog.ResultType messageDialog(final int ltitleRid, final int lmessageRid, final ButtonProp... lbuttonsToProvide) {
		return messageDialog(getActivity().getResources().getString(ltitleRid), getActivity().getResources().getString(lmessageRid), lbuttonsToProvide);
	}

	/**
	 * The result starts with the default value and is returned whole, so the caller reads both the
	 * button type and the value.
	 */
	protected MessageDialog.DialogResult<String> inputDialog(final String ltitle, final String lmessage, final String ldefaultValue, final ButtonProp... lbuttonsToProvide) {
		final MessageDialog.Builder lmdb = new MessageDialog.Builder(getActivity());
		lmdb.setTitle(ltitle);
		lmdb.setMessageView(lmessage);
		lmdb.setInputView(ldefaultValue, null);
		if (lbuttonsToProvide != null) {
			for (final ButtonProp lbp : lbuttonsToProvide) {
				lmdb.addButtonView(lbp);
			}
		}
		return waitforDialog(lmdb, new DialogResult<String>(ldefaultValue));
	}

	protected MessageDialog.DialogResult<String> inputDialog(final int ltitleId, final int lmessageId, final String ldefaultValue, final ButtonProp... lbuttonsToProvide) {
		return inputDialog(getActivity().getResources().getString(ltitleId), getActivity().getResources().getString(lmessageId), ldefaultValue, lbuttonsToProvide);
	}

	/**
	 * Each POSITIVE, NEUTRAL or NEGATIVE pair installs a listener that writes the matching
	 * ResultType into the shared result; pairs of other types are skipped.
	 */
	protected MessageDialog.ResultType messageBox(final String ltitle, final String lmessage, final Pair<MessageDialog.ButtonType, String>... lbuttons) {
		final DialogResult<Object> lresult = new DialogResult<Object>();
		final MessageDialog.Builder ladb = new MessageDialog.Builder(getActivity());
		ladb.setTitle(ltitle).setMessage(lmessage);
		boolean lisThereGoodButtons = false;
		for (final Pair<MessageDialog.ButtonType, String> lp : lbuttons) {
			if (lp.first.equals(ButtonType.POSITIVE)) {
				lisThereGoodButtons = true;
				ladb.setPositiveButton(lp.second, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						lresult.setResult(ResultType.BUTTON_POSITIVE);
						Log.d(AAdvConstants.getLogTag(), "AbstractInteractiveAsyncTask:messageBox Positive pressed");
					}
				});
				Log.d(AAdvConstants.getLogTag(), "AbstractInteractiveAsyncTask:messageBox Positive set");
			} else if (lp.first.equals(ButtonType.NEUTRAL)) {
				lisThereGoodButtons = true;
				ladb.setNeutralButton(lp.second, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						lresult.setResult(ResultType.BUTTON_NEUTRAL);
						Log.d(AAdvConstants.getLogTag(), "AbstractInteractiveAsyncTask:messageBox Neutral pressed");
					}
				});
				Log.d(AAdvConstants.getLogTag(), "AbstractInteractiveAsyncTask:messageBox Neutral set");
			} else if (lp.first.equals(ButtonType.NEGATIVE)) {
				lisThereGoodButtons = true;
				ladb.setNegativeButton(lp.second, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						lresult.setResult(ResultType.BUTTON_NEGATIVE);
						Log.d(AAdvConstants.getLogTag(), "AbstractInteractiveAsyncTask:messageBox Negative pressed");
					}
				});
				Log.d(AAdvConstants.getLogTag(), "AbstractInteractiveAsyncTask:messageBox Negative set");
			}
		}

		final ResultType resultType;
		// Without a supported button none of these listeners could complete the result and
		// waitforDialog would poll forever, so the dialog is not shown and NO_SUPPORTED_BUTTONS is
		// returned instead.
		if (lisThereGoodButtons) {
			resultType = waitforDialog(ladb, lresult).getResultType();
		} else {
			Log.w(AAdvConstants.getLogTag(), "No supported buttons specified!");
			resultType = ResultType.NO_SUPPORTED_BUTTONS;
		}

		return resultType;
	}

	protected MessageDialog.DialogResult<String> inputBox(final int ltitleResource, final int lmessageResource, final String lvalue, final Pair<MessageDialog.ButtonType, Integer>... lbuttons) {
		final String ltitle = getActivity().getResources().getString(ltitleResource);
		final String lmessage = getActivity().getResources().getString(lmessageResource);
		@SuppressWarnings("unchecked")
		final Pair<MessageDialog.ButtonType, String>[] lbuttons2 = new Pair[lbuttons.length];
		for (int i = 0; i < lbuttons.length; ++i) {
			lbuttons2[i] = new Pair<MessageDialog.ButtonType, String>(lbuttons[i].first, getActivity().getResources().getString(lbuttons[i].second));
		}
		return inputBox(ltitle, lmessage, lvalue, lbuttons2);
	}

	/**
	 * lresult is reassigned below, so the anonymous listeners capture the final aliases result and
	 * result1, which name the same object until that reassignment.
	 */
	protected MessageDialog.DialogResult<String> inputBox(final String ltitle, final String lmessage, final String lvalue, final Pair<MessageDialog.ButtonType, String>... lbuttons) {
		DialogResult<String> lresult = new DialogResult<String>(lvalue);
		final MessageDialog.Builder ladb = new MessageDialog.Builder(getActivity());
		ladb.setTitle(ltitle);
		final MessageDialog.DialogResult<String> result = lresult;
		ladb.setInputView(lmessage, lvalue, new TextWatcher() {
			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}

			@Override
			public void afterTextChanged(final Editable s) {
				if (s != null) {
					result.setResultValue(s.toString());
				} else {
					result.setResultValue(null);
				}
			}
		});
		boolean lisThereGoodButtons = false;
		for (final Pair<MessageDialog.ButtonType, String> lp : lbuttons) {
			if (lp.first.equals(ButtonType.POSITIVE)) {
				lisThereGoodButtons = true;
				final MessageDialog.DialogResult<String> result1 = lresult;
				ladb.setPositiveButton(lp.second, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						result1.setResult(ResultType.BUTTON_POSITIVE);
						Log.d(AAdvConstants.getLogTag(), "AbstractInteractiveAsyncTask:messageBox Positive");
					}
				});
			} else if (lp.first.equals(ButtonType.NEUTRAL)) {
				lisThereGoodButtons = true;
				final MessageDialog.DialogResult<String> result1 = lresult;
				ladb.setNeutralButton(lp.second, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						result1.setResult(ResultType.BUTTON_NEUTRAL);
						Log.d(AAdvConstants.getLogTag(), "AbstractInteractiveAsyncTask:messageBox Neutral");
					}
				});
			} else if (lp.first.equals(ButtonType.NEGATIVE)) {
				lisThereGoodButtons = true;
				final MessageDialog.DialogResult<String> result1 = lresult;
				ladb.setNegativeButton(lp.second, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						result1.setResult(ResultType.BUTTON_NEGATIVE);
						Log.d(AAdvConstants.getLogTag(), "AbstractInteractiveAsyncTask:messageBox Negative");
					}
				});
			}
		}

		// With no supported button the dialog is never shown and the result keeps its starting
		// value with type NO_SUPPORTED_BUTTONS.
		if (lisThereGoodButtons) {
			lresult = waitforDialog(ladb, lresult);
		} else {
			Log.w(AAdvConstants.getLogTag(), "No supported buttons specified!");
			lresult.setResult(ResultType.NO_SUPPORTED_BUTTONS);
		}

		return lresult;
	}

	/**
	 * Creates and shows the dialog on the UI thread, replacing progressProvider, then polls every
	 * 100 ms from the calling thread until the result is done; an interrupt marks the result
	 * INTERRUPTED and returns at once.
	 */
	private <ResultClass> MessageDialog.DialogResult<ResultClass> waitforDialog(final MessageDialog.Builder ladb, final MessageDialog.DialogResult<ResultClass> lresult) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setProgressProvider(MessageDialog.newInstance(ladb, lresult));
				getProgressProvider().show(getActivity().getFragmentManager(), "MessageDialog");
			}
		});
		while (!lresult.isDone()) {
			try {
				Thread.sleep(100);
			} catch (final InterruptedException e) {
				Log.d(AAdvConstants.getLogTag(), "MessageDialog:waitforDialog Interrupted!");
				lresult.setResult(ResultType.INTERRUPTED);
				break;
			}
		}

		return lresult;
	}

	/**
	 * Polls like waitforDialog without showing anything, then rethrows an
	 * InvalidControlSetException the UI-thread runnable stored in the result; an interrupt marks
	 * the result INTERRUPTED and stops the wait.
	 */
	private <ResultClass> MessageDialog.DialogResult<ResultClass> waitForFragment(final MessageDialog.DialogResult<ResultClass> lresult) throws InvalidControlSetException {
		while (!lresult.isDone()) {
			try {
				Thread.sleep(100);
			} catch (final InterruptedException e) {
				Log.d(AAdvConstants.getLogTag(), "Interrupted!", e);
				lresult.setResult(ResultType.INTERRUPTED);
				break;
			}
		}
		if ((lresult.getEx() != null) && (lresult.getEx() instanceof InvalidControlSetException)) {
			throw (InvalidControlSetException) lresult.getEx();
		}

		return lresult;
	}

	/**
	 * Posts to the UI thread, so it can be called from doWorkInBackground.
	 */
	protected void makeToast(final Activity lactivity, final CharSequence lmsg, final int lduration) {
		lactivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(lactivity, lmsg, lduration).show();
			}
		});
	}

	protected MessageDialog getProgressProvider() {
		return progressProvider;
	}

	protected void setProgressProvider(final MessageDialog progressProvider) {
		this.progressProvider = progressProvider;
	}

	/**
	 * AsyncTask runs this instead of onPostExecute for a cancelled task; any dialog is dismissed
	 * under synchMonitor before the task is unregistered.
	 */
	@Override
	protected void onCancelled(final Result result) {
		Log.i(AAdvConstants.getLogTag(), getClass().getSimpleName() + ":onCancelled");
		synchronized (this.synchMonitor) {
			if (progressProvider != null) {
				progressProvider.dismiss();
				progressProvider = null;
			}
		}
		if (getTaskResumingObject() != null) {
			getTaskResumingObject().removeRunningTask(this);
		}
	}

	/**
	 * Unlike onCancelled, a failing dismiss is logged and the reference is still cleared, so
	 * unregistering still happens.
	 */
	@Override
	protected void onPostExecute(final Result result) {
		super.onPostExecute(result);
		Log.i(AAdvConstants.getLogTag(), getClass().getSimpleName() + ":onPostExecute " + JAdv.sqlNow());
		synchronized (this.synchMonitor) {
			if (progressProvider != null) {
				try {
					progressProvider.dismiss();
				} catch (final Exception le) {
					Log.w(AAdvConstants.getLogTag(), getClass().getSimpleName() + ":onPostExecute", le);
				}
				progressProvider = null;
			}
		}
		if (getTaskResumingObject() != null) {
			getTaskResumingObject().removeRunningTask(this);
		}
	}

	/**
	 * Expects at least one value and uses only the first, and only when it is a SingleProgress;
	 * anything else is ignored, as is any update while no dialog is shown.
	 */
	@Override
	protected void onProgressUpdate(final Progress... values) {
		if ((progressProvider != null) && (values[0] instanceof MessageDialog.SingleProgress)) {
			progressProvider.setProgress((MessageDialog.SingleProgress) values[0]);
		}
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(final Activity actv) {
		this.activity = actv;
	}

	public boolean isShutDown() {
		return shutDown;
	}

	/**
	 * Does not cancel the AsyncTask; the work sees the stop through isStopped or stopMonitor. The
	 * field is cleared before dismiss, so a throwing dismiss leaves no stale dialog reference.
	 */
	public void shutDown() {
		shutDown = true;
		raiseWaitingUntilDoneInBackgroundFlag();
		synchronized (synchMonitor) {
			if (progressProvider != null) {
				MessageDialog lf = this.progressProvider;
				this.progressProvider = null;
				lf.dismiss();
			}
		}
	}

	/**
	 * Stops the task first, then lets the subclass write its state into the Bundle.
	 */
	public void shutDown(final Bundle loutState) {
		shutDown();
		toBundle(loutState);
	}

	/**
	 * True after shutDown or after the AsyncTask has been cancelled.
	 */
	public boolean isStopped() {
		return isShutDown() || isCancelled();
	}

	public boolean isResuming() {
		return resuming;
	}

	public void setResuming(final boolean resuming) {
		this.resuming = resuming;
	}

	public Integer getTaskId() {
		return taskId;
	}

	public void setTaskId(final int taskId) {
		this.taskId = taskId;
	}

	public boolean isResumable() {
		return resumable;
	}

	public void setResumable(final boolean resumable) {
		this.resumable = resumable;
	}

	/**
	 * Per-class flag that is true while a shut-down instance of that class is still inside
	 * doInBackground; callers also lock this object so the flag changes together with inBackground
	 * and so they can wait and notify on it.
	 */
	protected static class DoInBackgroundMonitor {
		private boolean shuttingDown = false;

		protected synchronized boolean isShuttingDown() {
			return shuttingDown;
		}

		protected synchronized void setShuttingDown(final boolean shuttingDown) {
			this.shuttingDown = shuttingDown;
		}
	}
}
