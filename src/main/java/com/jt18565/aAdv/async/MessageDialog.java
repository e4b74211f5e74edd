package com.jt18565.aAdv.async;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jt18565.aAdv.ui.TextViewAdv;
import com.jt18565.aAdv.ui.graphics.GrAdv;
import com.jt18565.aAdv.util.AAdvConstants;
import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.AbstractKyssActivity;
import com.jt18565.kyss.KyssConstants;
import com.jt18565.kyss.R;

import java.util.TreeMap;

/**
 * A message box with extras message area, two optional progress bars and buttons
 */
@SuppressLint("ResourceAsColor")
public class MessageDialog extends DialogFragment {

	// A Builder for the object
	private Builder builder;

	//+++++++++++++++++
	// Public methods
	//+++++++++++++++++

	/**
	 * Create the dialog with the builder and the result object
	 * @param dialogBuilder	// A builder to construct the dialog
	 * @param result		// An object containing the status of progress of operation which result is shown in the dialog
	 * @return			// The dialog
	 */
	public static MessageDialog newInstance(Builder dialogBuilder, DialogResult<?> result) {
		MessageDialog dialog = new MessageDialog();
		dialog.builder = dialogBuilder;

	    // The result is stored on the builder and shared with its button and text listeners, which
	    // write into it.
	    dialog.builder.setResult(result);
	    return dialog;
	}

	/**
	 * Create and show in a dialog for an operation
	 * @param activity		/ An activity the box is shown for
	 * @param titleId		// An identifier of a title text 
	 * @param messageTextId	// An identifier of an message text
	 */
	public static void messageBox(Activity activity, int titleId, int messageTextId) {

		String title = activity.getResources().getString(titleId);
		String message = activity.getResources().getString(messageTextId);
		messageBox(activity, title,message);
	}

	/**
	 * Create and show in a dialog for an operation
	 * @param activity		/ An activity the box is shown for
	 * @param titleId		// An identifier of a title text 
	 * @param messageTextId	// An identifier of an message text
	 * @param listener		// The OnClickListener for the OK button
	 */
	public static void messageBox(Activity activity, int titleId, int messageTextId, DialogInterface.OnClickListener listener) {

		String title = activity.getResources().getString(titleId);
		String message = activity.getResources().getString(messageTextId);
		messageBox(activity, title, message, listener);
	}

	/**
	 * Create and show in a dialog for an operation
	 * @param activity		// An activity the box is shown for
	 * @param title			// A title text 
	 * @param message		// An message text
	 */
	public static void messageBox(Activity activity, String title, String message) {

		messageBox(activity, title, message, null);
	}

	/**
	 * Create and show in a dialog for an operation
	 * @param activity		// An activity the box is shown for
	 * @param title			// A title text
	 * @param message		// An message text
	 * @param listener		// The OnClickListener for the OK button
	 */
	public static void messageBox(Activity activity, String title, String message, DialogInterface.OnClickListener listener) {

		final DialogResult<Object> result = new DialogResult<>();
		Builder messageBuilder = new Builder(activity);
		messageBuilder.setTitle(title)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The positive result is recorded before the caller's listener runs, so the
				// listener already sees it as done.
				result.setResult(ResultType.BUTTON_POSITIVE);
				Log.d(AAdvConstants.getLogTag(), "MessageDialog$messageBox button pressed");
				if (listener != null) {
					listener.onClick(dialog, which);
				}
			}
		});

		// Set the message box
		messageBuilder.setSimpleMessageBox(true);
		Log.d(AAdvConstants.getLogTag(), "MessageDialog$messageBox Positive set");	

		// Display the dialog
		newInstance(messageBuilder, result).show(activity.getFragmentManager(), "MessageDialog");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The builder is held only in a field, so a fragment recreated through the no-argument
		// constructor, as on rotation, has none. It closes instead of showing an empty dialog.
		if (builder == null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog;
		// Without a builder this falls back to the default dialog; onCreate closes such a
		// fragment before it is shown.
		if (builder != null) {
			dialog = builder.create();
			// The fragment applies its own cancelable flag to the dialog, so it is set here too.
			if (builder.isItProgressDialog()) {
				setCancelable(false);
			}
			// Only dialogs with a progress view keep the screen on. onCancel and onDismiss clear
			// the flag.
			if (builder.isToHaveWakeLock()) {
				acquireWakeLock();
			}
			// Simple message boxes are registered with an AbstractKyssActivity through
			// setDialogToDissmiss. onCancel and onDismiss clear the registration again.
			if (builder.isSimpleMessageBox()
					&& getActivity() != null
					&& getActivity() instanceof AbstractKyssActivity) {
				((AbstractKyssActivity) getActivity()).setDialogToDissmiss(this);
				Log.i(AAdvConstants.getLogTag(), "MessageDialog$onCreateDialog dialog to dismis set");
			}
		} else {
			dialog = super.onCreateDialog(savedInstanceState);
		}
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		releaseWakeLock();
		super.onCancel(dialog);
		DialogResult<Object> result = getResult();
		// Only a result that is not yet done becomes DIALOG_CANCELLED, so a button result recorded
		// before the dialog closed is kept.
		if (result != null
				&& !result.isDone()) {
			result.setResult(ResultType.DIALOG_CANCELLED);
		}
		if (builder != null
				&& builder.isSimpleMessageBox()
				&& getActivity() != null
				&& getActivity() instanceof AbstractKyssActivity) {
			((AbstractKyssActivity) getActivity()).setDialogToDissmiss(null);
			Log.d(AAdvConstants.getLogTag(), "MessageDialog$onCancel dialog to dismiss set null");
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		releaseWakeLock();
		super.onDismiss(dialog);
		Log.i(KyssConstants.getLogTag(), "MessageDialog#onDissmiss");
		DialogResult<Object> result = getResult();
		// This applies the same rule as onCancel. A button that dismisses the dialog leads here
		// after its result is already recorded.
		if (result != null
				&& !result.isDone()) {
			result.setResult(ResultType.DIALOG_CANCELLED);
		}
		if (builder != null
				&& builder.isSimpleMessageBox()
				&& getActivity() != null
				&& getActivity() instanceof AbstractKyssActivity) {
			((AbstractKyssActivity) getActivity()).setDialogToDissmiss(null);
			Log.d(AAdvConstants.getLogTag(), "MessageDialog$onDismiss dialog to dismiss set null");
		}
	}

	/**
	 * Get the object containing the status of progress of operation which result is shown in the dialog
	 * @return			// An object containing the status of progress of operation which result is shown in the dialog
	 */
	@SuppressWarnings("unchecked")
	protected <DialogResultClass> DialogResult<DialogResultClass> getResult() {
		// The cast is unchecked. The caller picks the type, and a mismatch only shows when a value
		// is read.
		return builder != null? (DialogResult<DialogResultClass>) builder.getResult(): null;
	}

	/**
	 * Set the object containing the status of progress of operation which result is shown in the dialog
	 * @param result	// An object containing the status of progress of operation which result is shown in the dialog
	 */
	protected <DialogResultClass> void setResult(DialogResult<DialogResultClass> result) {
		// This requires a builder.
		builder.setResult(result);
	}

	/**
	 * Acquire a wakelock (keep the screen on while the dialog is shown)
	 */
	public void acquireWakeLock() {
		if (getActivity() != null) {
			Log.i(KyssConstants.getLogTag(), "MessageDialog acquiring wakelock");
			// This sets a window flag on the activity, not a system wake lock. It does nothing
			// while the fragment is not attached.
			getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Release the wakelock
	 */
	public void releaseWakeLock() {
		if (getActivity() != null) {
			Log.i(KyssConstants.getLogTag(), "MessageDialog releasing wakelock");
			// setFlags with value 0 and mask FLAG_KEEP_SCREEN_ON clears only that bit and leaves
			// the window's other flags as they are.
			getActivity().getWindow().setFlags(0, android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	//++++++++++++++++++++++++++++++++++++++++++++++++++
	//Getters and setter for properties and variables
	//++++++++++++++++++++++++++++++++++++++++++++++++++


	public Builder getBuilder() {
		return builder;
	}

	/**
	 * Set the progress
	 * @param progress	Objects containing the progress of execution of an operation
	 */
	public <Progress extends SingleProgress> void setProgress(Progress progress) {
		// This requires a builder, and it only has an effect once the builder has created its
		// progress views.
		builder.setProgress(progress);
	}

	//++++++++++++++++++
	// Static inner types
	//++++++++++++++++++

	/**
	 * The type to describe the usage of the dialog buttons 
	 *
	 */
	public enum ButtonType {
		POSITIVE,
		NEGATIVE,
		NEUTRAL,
		POSITIVE_FOR_ALL,
		NEGATIVE_FOR_ALL,
		NEUTRAL_FOR_ALL;

		/**
		 * Convert ButtonType to ResultType
		 * @return	// Corresponding ResultType, BUTTON_NEUTRAL if none
		 */
		public ResultType toResultType() {

			ResultType resultType;
			switch (this) {
			case POSITIVE:
				resultType = ResultType.BUTTON_POSITIVE;
				break;
			case NEGATIVE:
				resultType = ResultType.BUTTON_NEGATIVE;
				break;
			case NEUTRAL:
				resultType = ResultType.BUTTON_NEUTRAL;
				break;
			case POSITIVE_FOR_ALL:
				resultType = ResultType.BUTTON_POSITIVE_FOR_ALL;
				break;
			case NEGATIVE_FOR_ALL:
				resultType = ResultType.BUTTON_NEGATIVE_FOR_ALL;
				break;
			case NEUTRAL_FOR_ALL:
				resultType = ResultType.BUTTON_NEUTRAL_FOR_ALL;
				break;
			default:
				// This branch is not reached with the current constants, since each ButtonType has
				// its own case.
				resultType = ResultType.BUTTON_NEUTRAL;
				break;	
			}
			return resultType;
		}

		/**
		 * Get the integer id corresponding the the ButtonType object
		 * @return	// view ID for the button
		 */
		public int getId() {
			// Ids run from 1 to values().length, so POSITIVE is 1 and NEUTRAL_FOR_ALL is 6.
			// Reordering or adding constants changes these ids, the mapping in valueOfid and the
			// first local id used in Builder.create.
			return this.ordinal() + 1;
		}

		/**
		 * Get ButtonType object from the corresponding integer id
		 * @param id	// view ID for the button
		 * @return		// ButtonType object
		 */
		public static ButtonType valueOfid(int id) {
			// This is the inverse of getId, so id 1 gives POSITIVE. An id outside 1 to getMaxId()
			// throws ArrayIndexOutOfBoundsException.
			return values()[id - 1];
		}

		/**
		 * Get last id
		 * @return	// Last id
		 */
		public static int getMaxId() {
			// The highest button id, currently 6. Builder.create numbers its own views from the
			// next value.
			return values().length;
		}
	}

	/**
	 * The outcome of the dialog
	 *
	 */
	public enum ResultType {
		/**
		 * The first six constants match ButtonType in the same order through toResultType.
		 */
		BUTTON_POSITIVE,
		BUTTON_NEGATIVE,
		BUTTON_NEUTRAL,
		BUTTON_POSITIVE_FOR_ALL,
		BUTTON_NEGATIVE_FOR_ALL,
		BUTTON_NEUTRAL_FOR_ALL,
		NO_SUPPORTED_BUTTONS,
		DIALOG_STARTED,
		DIALOG_CANCELLED,
		DONE,
		INTERRUPTED,
		EXCEPTED
	}

	/**
	 * Keeps the result and status of execution of an operation
	 * @param	<ResultClass>	// Result type depending on the operation
	 */
	public static final class DialogResult<ResultClass> {

		/**
		 * Constructor with the result and operation
		 * @param resultType	// Operation
		 * @param result		// Result of the execution
		 */
		public DialogResult(ResultType resultType, ResultClass result) {
			// This constructor leaves done false even though a type is given.
			super();
			this.resultType = resultType;
			this.result = result;
		}
		/**
		 * Constructor with the default the operation
		 * @param result		// Result of the execution
		 */
		public DialogResult(ResultClass result) {
			super();
			this.result = result;
		}

		/**
		 * Empty Constructor
		 */
		public DialogResult() {
			super();
		}

		@Override
		public String toString() {
			// The output looks like "resultType = DONE done = true". The type part is left out
			// while resultType is null.
			String str = "";
			if (resultType != null) {
				str += "resultType = " + resultType.name() + " ";
			}
			str += "done = " + done;
			return str;
		}

		//++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
		//Variables
		//++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

		//The resultType of the operation
		private ResultType resultType;
		// The result of the operation
		private ResultClass result;
		// Flag indicating if the operation finished
		private boolean done = false;
		// An exception thrown
		private Exception ex;

		//++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
		//Setters and getters
		//++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

		/**
		 * Get the resultType of the operation
		 * @return	// The resultType of the operation
		 */
		public synchronized ResultType getResultType() {
			return resultType;
		}

		/**
		 * Get the result of the operation
		 * @return	// The result of the operation
		 */
		public synchronized ResultClass getResult() {
			return result;
		}

		/**
		 * Set the result of the operation
		 * @param	resultType		The resultType of the operation
		 */
		public synchronized void setResult(ResultType resultType) {
			// Setting a result type marks the operation done. setResultValue does not.
			this.resultType = resultType;
			done = true;
		}

		/**
		 * Set the result of the operation
		 * @param	ex		The exception thrown during the execution of the operation
		 */
		public synchronized void setResult(Exception ex) {
			// An exception result is marked EXCEPTED and done, which isDissmissed counts as
			// dismissed.
			resultType = ResultType.EXCEPTED;
			this.ex = ex;
			done = true;
		}

		/**
		 * Set the result of the operation
		 * @param result	// The result of the operation
		 */
		public synchronized void setResultValue(ResultClass result) {
			// This stores the value only. done and resultType are left as they are.
			this.result = result;
		}

		/**
		 * Indicate whether the operation finished
		 * @return		// If the operation finished
		 */
		public synchronized boolean isDone() {
			return done;
		}

		/**
		 * @return the ex
		 */
		public Exception getEx() {
			return ex;
		}

		/**
		 * Checking for the operation being terminated by the user
		 * @return		// If the operation finished
		 */
		public boolean isDissmissed() {
			// This is true only for a finished operation that ended in a cancel, an interruption
			// or an exception. Button results return false.
			return done
					&& resultType != null
					&& (resultType.equals(ResultType.DIALOG_CANCELLED)
							|| resultType.equals(ResultType.INTERRUPTED)
							|| resultType.equals(ResultType.EXCEPTED));

		}
	}

	/**
	 *  A single progress indicator, simple progress bar
	 *
	 */
	public static class SingleProgress {
		private int maxValue = 100;
		private int progress = 0;

		/**
		 * @return the progress
		 */
		public int getProgress() {
			return progress;
		}

		/**
		 * Increment progress
		 * @param portion	// Portion of progress to increment
		 */
		public void increment (int portion) {
			progress += portion;
			adjustProgress();
		}

		public void increment (float portion) {
			// Fractions are rounded to whole units before they are added, so increment(0.4f) adds
			// 0 and increment(2.5f) adds 3.
			progress += Math.round(portion);
			adjustProgress();
		}

		public void increment (double portion) {
			// Math.round(double) returns a long, and the compound assignment narrows it back to
			// int.
			progress += Math.round(portion);
			adjustProgress();
		}

		/**
		 * @return the maxValue
		 */
		public int getMaxValue() {
			return maxValue;
		}

		/**
		 * Adjust the progress value to match the maximal value
		 */
		private void adjustProgress() {
			// Values are capped at maxValue, but negative ones are kept. With maxValue 100,
			// setProgress(150) gives 100 and setProgress(-5) gives -5.
			if (progress > maxValue) {
				progress = maxValue;
			}
		}

		/**
		 * @param maxValue the maxValue to set
		 */
		public void setMaxValue(int maxValue) {
			// Changing maxValue does not re-cap the current progress. Progress 80 stays 80 after
			// setMaxValue(50) until it is set again.
			this.maxValue = maxValue;
		}

		/**
		 * @param progress the progress to set
		 */
		public void setProgress(int progress) {
			this.progress = progress;
			adjustProgress();
		}

		/**
		 * Set progress as a proportion
		 * @param progress	// Progress as a proportion
		 */
		public void setProgress(float progress) {
			// The value is rounded in the same units as maxValue, not scaled. 0.75f becomes 1, not
			// 75.
			this.progress = Math.round(progress);
			adjustProgress();
		}

		/**
		 * Set progress as a proportion
		 * @param progress	// Progress as a proportion
		 */
		public void setProgress(double progress) {
			// Math.round(double) returns a long, which is cast to int before capping.
			this.progress = (int) Math.round(progress);
			adjustProgress();
		}

		/**
		 * Constructor (default)
		 */
		public SingleProgress() {
		}

		/**
		 * Constructor with initialisations
		 * @param progress		// Actual progress
		 */
		public SingleProgress(int progress) {
			super();
			this.progress = progress;
			adjustProgress();
		}

		/**
		 * Constructor with initialisations
		 * @param progress		// Actual progress
		 */
		public SingleProgress(float progress) {
			super();
			this.progress = Math.round(progress);
			adjustProgress();
		}

		/**
		 * Constructor with initialisations
		 * @param progress		// Actual progress
		 */
		public SingleProgress(double progress) {
			super();
			this.progress = (int) Math.round(progress);
			adjustProgress();
		}
	}

	/**
	 * Double progress e.g. to indicate progress of a file within a sequence of rest of files
	 *
	 */
	public static class DoubleProgress extends SingleProgress {

		private int maxSubValue = 100;
		private int subProgress = 0;
		private String subProgressLabel = null;

		/**
		 * Constructor with initialisations
		 * @param progress		// Actual progress
		 * @param subProgress	// Actual subProgress
		 */
		public DoubleProgress(int progress, int subProgress) {
			super(progress);
			this.subProgress = subProgress;
			adjustSubProgress();
		}

		/**
		 * Constructor with initialisations
		 * @param progress		// Actual progress
		 */
		public DoubleProgress(float progress) {
			super(progress);
			// Only the main progress comes from the argument. Sub progress stays 0.
			subProgress = Math.round(subProgress);
			adjustSubProgress();
		}

		/**
		 * Constructor with initialisations
		 * @param progress		// Actual progress
		 * @param subProgress	// Actual subProgress
		 */
		public DoubleProgress(double progress, double subProgress) {
			super(progress);
			this.subProgress = (int) Math.round(subProgress);
			adjustSubProgress();
		}

		/**
		 * Constructor (default)
		 */
		public DoubleProgress() {
			super();
		}

		/**
		 * Adjust the progress value to match the maximal value
		 */
		private void adjustSubProgress() {
			// With maxSubValue 100, a sub progress of 120 becomes 100. Negative values are kept,
			// and a later setMaxSubValue does not re-cap.
			if (subProgress > maxSubValue) {
				subProgress = maxSubValue;
			}
		}

		/**
		 * @return the maxSubValue
		 */
		public int getMaxSubValue() {
			return maxSubValue;
		}

		/**
		 * @param maxSubValue the maxSubValue to set
		 */
		public void setMaxSubValue(int maxSubValue) {
			this.maxSubValue = maxSubValue;
		}

		/**
		 * @return the subProgress
		 */
		public int getSubProgress() {
			return subProgress;
		}

		/**
		 * @param subProgress the subProgress to set
		 */
		public void setSubProgress(int subProgress) {
			this.subProgress = subProgress;
			adjustSubProgress();
		}

		/**
		 * Set progress as a proportion
		 * @param subProgress	// Progress as a proportion
		 */
		public void setSubProgress(float subProgress) {
			this.subProgress = Math.round(subProgress);
			adjustSubProgress();
		}

		/**
		 * Set progress as a proportion
		 * @param subProgress	// Progress as a proportion
		 */
		public void setSubProgress(double subProgress) {
			this.subProgress = (int) Math.round(subProgress);
			adjustSubProgress();
		}

		/**
		 * Set progress as a proportion with label
		 * @param label
		 * @param subProgress	// Progress as a proportion
		 */
		public void setSubProgress(String label, int subProgress) {
			this.subProgress = subProgress;
			this.subProgressLabel = label;
			adjustSubProgress();
		}

		/**
		 * Set progress as a proportion with label
		 * @param label
		 * @param subProgress	// Progress as a proportion
		 */
		public void setSubProgress(String label, float subProgress) {
			this.subProgress = Math.round(subProgress);
			this.subProgressLabel = label;
			adjustSubProgress();
		}

		/**
		 * Set progress as a proportion with label
		 * @param label
		 * @param subProgress	// Progress as a proportion
		 */
		public void setSubProgress(String label, double subProgress) {
			this.subProgress = (int) Math.round(subProgress);
			this.subProgressLabel = label;
			adjustSubProgress();
		}

		/**
		 * @return the subProgressLabel
		 */
		public String getSubProgressLabel() {
			return subProgressLabel;
		}

		/**
		 * @param subProgressLabel the subProgressLabel to set
		 */
		public void setSubProgressLabel(String subProgressLabel) {
			this.subProgressLabel = subProgressLabel;
		}
	}

	/** 
	 * Exception in case the input does non match the input data
	 *
	 */
	public static class InvalidControlSetException extends Exception {

		private static final long serialVersionUID = 1L;

		/**
		 * @param detailMessage	The detail message
		 */
		public InvalidControlSetException(String detailMessage) {
			super(detailMessage);
		}

	}

	/**
	 * The dialog builder
	 *
	 */
	public static class Builder extends AlertDialog.Builder {

		public Builder(Context context) {
			super(context);
		}

		//
		//Variables
		//
		private boolean simpleMessageBox = false;
		//
		private ProgressBar progressView = null;
		private TextView zeroView = null;
		private TextView maxView = null;
		private TextView currentView = null;
		private boolean hasProgressView = false;
		private boolean progressIndefinate = false;
		//
		private ProgressBar subProgressView = null;	
		private TextView subProgressLabelView = null;
		private boolean hasSubProgressView = false;
		//
		private CharSequence messageText = null;
		private TextView messageView = null;
		private View messageBottom = null;	
		private boolean messageInitiallyVisible = false;
		private boolean hasMessageView = false;
		//
		private CharSequence defaultInputValue = null;
		private TextWatcher inputTextListener = null;
		private EditText inputView = null;
		private boolean inputInitiallyVisible = false;
		private boolean hasInputView = false;
		//
		private TreeMap<ButtonType, ButtonInfo> buttons = null;	
		private ViewGroup buttonsView = null;
		private boolean hasButtonsView = false;
		//
		private LinearLayout extraView = null;
		private AlertDialog dialog = null;
		private DialogResult<?> result = null;

		//++++++++++++++++++
		//Public methods
		//+++++++++++++++++

		/**
		 * Add progress bar
		 */
		public void setProgressView() {
			hasProgressView = true;
		}

		/**
		 * Make the progress bar indefinite
		 */
		public void setProgressIndefinate() {
			progressIndefinate = true;
		}

		/**
		 * Add progress bar and sub progress bar
		 */
		public void setSubProgressView() {
			// A sub progress view always comes with the main progress view.
			hasProgressView = true;
			hasSubProgressView = true;
		}

		/**
		 * Add message text view
		 */
		public void setMessageView() {
			// The message view starts hidden with no text until showMessageFragment or
			// showInputFragment fills it.
			messageInitiallyVisible = false;
			hasMessageView = true;
		}

		/**
		 * Add message text view with initial text
		 * @param	messageText		Initial text
		 */
		public void setMessageView(CharSequence messageText) {
			this.messageText = messageText;
			messageInitiallyVisible = true;
			hasMessageView = true;
		}

		/**
		 * Add message text view with initial text
		 * @param resId		Resource Id of initial text
		 */
		public void setMessageView(int resId) {
			setMessageView(getContext().getResources().getString(resId));
		}

		/**
		 *  Add input view
		 */
		public void setInputView() {
			inputInitiallyVisible = false;
			hasInputView = true;
		}

		/**
		 * Add input view with variable listener
		 * @param variableChangedListener
		 */
		public void setInputView(TextWatcher variableChangedListener) {
			this.inputTextListener = variableChangedListener;
			inputInitiallyVisible = false;
			hasInputView = true;
		}

		/**
		 * Add input view with initial value and variable listener
		 * @param defaultValue 				Initial value
		 * @param variableChangedListener
		 */
		public void setInputView(CharSequence defaultValue, TextWatcher variableChangedListener) {
			this.defaultInputValue = defaultValue;
			this.inputTextListener = variableChangedListener;
			inputInitiallyVisible = true;
			hasInputView = true;
		}


		/**
		 * Add message view and input view with initial value and variable listener
		 * @param messageText				Initial message text
		 * @param defaultValue 				Initial value
		 * @param variableChangedListener
		 */
		public void setInputView(CharSequence messageText, CharSequence defaultValue, TextWatcher variableChangedListener) {
			this.messageText = messageText;
			messageInitiallyVisible = true;
			hasMessageView = true;
			this.defaultInputValue = defaultValue;
			this.inputTextListener = variableChangedListener;
			inputInitiallyVisible = true;
			hasInputView = true;
		}

		/**
		 * Add button of a specific type
		 * @param buttonType				// Type of the button
		 * @param isCancellingProgressDialog			// If the progress dialog should be cancelled with the action
		 */
		public void addButtonView(ButtonType buttonType, boolean isCancellingProgressDialog) {
			if (this.buttons == null) {
				this.buttons = new TreeMap<ButtonType, ButtonInfo>();
			}
			// A second button of the same type replaces the earlier entry.
			this.buttons.put(buttonType, new ButtonInfo(buttonType, null, false, isCancellingProgressDialog, null));
			hasButtonsView = true;
		}

		/**
		 * Add button of a specific type with OnClickListener
		 * @param buttonType				// Type of the button
		 * @param isCancellingProgressDialog			// If the progress dialog should be cancelled with the action
		 * @param listener					// The OnClickListener listening to the button
		 */
		public void addButtonView(ButtonType buttonType, boolean isCancellingProgressDialog, View.OnClickListener listener) {
			if (this.buttons == null) {
				this.buttons = new TreeMap<ButtonType, ButtonInfo>();
			}
			this.buttons.put(buttonType, new ButtonInfo(buttonType, null, false, isCancellingProgressDialog, listener));
			hasButtonsView = true;
		}

		/**
		 * Add button of a specific type with OnClickListener
		 * @param buttonType				// Type of the button
		 * @param text						// Text on the button 
		 * @param isCancellingProgressDialog			// If the progress dialog should be cancelled with the action
		 * @param listener					// The OnClickListener listening to the button
		 */
		public void addButtonView(ButtonType buttonType, CharSequence text,  boolean isCancellingProgressDialog, View.OnClickListener listener) {
			if (buttons == null) {
				buttons = new TreeMap<ButtonType, ButtonInfo>();
			}
			this.buttons.put(buttonType, new ButtonInfo(buttonType, text, false, isCancellingProgressDialog, listener));
			hasButtonsView = true;
		}

		/**
		 * Add button of a specific type
		 * @param buttonType				// Type of the button
		 * @param text						// Text on the button
		 * @param isCancellingProgressDialog			// If the progress dialog should be cancelled with the action
		 * @param isAlwaysVisible			// If the button should be always visible
		 */
		public void addButtonView(ButtonType buttonType, CharSequence text,  boolean isCancellingProgressDialog, boolean isAlwaysVisible) {
			if (this.buttons == null) {
				this.buttons = new TreeMap<ButtonType, ButtonInfo>();
			}
			this.buttons.put(buttonType, new ButtonInfo(buttonType, text, isAlwaysVisible, isCancellingProgressDialog, null));
			hasButtonsView = true;
		}

		/**
		 * Add button of a specific type with OnClickListener
		 * @param buttonType				// Type of the button
		 * @param text						// Text on the button
		 * @param isCancellingProgressDialog			// If the progress dialog should be cancelled with the action
		 * @param listener					// The OnClickListener listening to the button
		 * @param isAlwaysVisible			// If the button should be always visible
		 */
		public void addButtonView(ButtonType buttonType, CharSequence text,  boolean isCancellingProgressDialog, View.OnClickListener listener, boolean isAlwaysVisible) {
			if (this.buttons == null) {
				this.buttons = new TreeMap<ButtonType, ButtonInfo>();
			}
			this.buttons.put(buttonType, new ButtonInfo(buttonType, text, isAlwaysVisible, isCancellingProgressDialog, listener));
			hasButtonsView = true;
		}

		/**
		 * Add button view by ButtonProp object
		 * @param buttonProp		// Object describing the button
		 */
		public void addButtonView(ButtonProp buttonProp ) {
			if (this.buttons == null) {
				this.buttons = new TreeMap<ButtonType, ButtonInfo>();
			}
			this.buttons.put(buttonProp.getButtonType(), new ButtonInfo(buttonProp));	
			hasButtonsView = true;
		}

		/**
		 * If the dialog has an extra view below the main message 
		 * @return		// Presence of the extra view
		 */
		protected boolean hasExtraView() {
			// hasSubProgressView needs no check, because setSubProgressView also sets
			// hasProgressView.
			return hasButtonsView
					|| hasInputView
					|| hasMessageView
					|| hasProgressView;
		}

		/**
		 * If the dialog should keep the screen on (it has a progress view)
		 * @return		// Need of the wakelock
		 */
		public boolean isToHaveWakeLock() {
			// A progress view is the only reason the screen is kept on.
			return hasProgressView;
		}

		/**
		 * Creates the dialog
		 */
		@Override
		public AlertDialog create() {
			// Without a message, input, progress or buttons, the plain AlertDialog.Builder content
			// is used unchanged.
			if (hasExtraView()) {
				// Create the container
				LinearLayout topLayout = new LinearLayout(getContext());
				topLayout.setOrientation(LinearLayout.VERTICAL);
				topLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				//
				int localId = ButtonType.getMaxId() + 1;
				// Weight 1 lets the scroll view take the height left over after the bottom area.
				LinearLayout.LayoutParams topLLparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				ScrollView scrollView = new ScrollView(getContext());
				scrollView.setId(localId++);
				topLayout.addView(scrollView, topLLparam);
				this.extraView = new LinearLayout(getContext());
				extraView.setOrientation(LinearLayout.VERTICAL);
				scrollView.addView(extraView);
				//
				LinearLayout.LayoutParams topALLparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				LinearLayout lalwaysPresentBottom = new LinearLayout(getContext());
				lalwaysPresentBottom.setId(localId++);
				lalwaysPresentBottom.setOrientation(LinearLayout.VERTICAL);
				topLayout.addView(lalwaysPresentBottom, topALLparam);
				//
				LinearLayout.LayoutParams fullFill = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Add the components
				// If progress bars present
				if (hasProgressView) {
					RelativeLayout lprogresBars = new RelativeLayout(getContext());
					lprogresBars.setPadding(4, 8, 4, 4);

					// Add the labels, if determinate
					if (!progressIndefinate) {
						// Add the start value label
						zeroView = new TextViewAdv(getContext());
						zeroView.setId(localId++);
						zeroView.setTextAppearance(getContext(), android.R.style.TextAppearance_DeviceDefault_Small);
						zeroView.setGravity(Gravity.BOTTOM | Gravity.LEFT);
						zeroView.setPadding(0, 4, 0, 2);
						zeroView.setText("0");

						// Add the max value label
						maxView = new TextViewAdv(getContext());
						maxView.setId(localId++);
						maxView.setTextAppearance(getContext(), android.R.style.TextAppearance_DeviceDefault_Small);
						maxView.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
						maxView.setPadding(0, 4, 0, 2);

						// Add the current progress label
						currentView = new TextViewAdv(getContext());
						currentView.setId(localId++);
						currentView.setTextAppearance(getContext(), android.R.style.TextAppearance_DeviceDefault_Small);
						currentView.setGravity(Gravity.TOP | Gravity.RIGHT);
						currentView.setPadding(0, 4, 0, 2);
					}

					// Add the progress bar
					if (progressIndefinate) {
						// An indeterminate dialog shows a large spinner with no labels. A
						// determinate one gets a horizontal bar with zero, total and done labels.
						progressView = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);
					} else {
						progressView = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
					}
					progressView.setId(localId++);
					progressView.setPadding(4, 2, 4, 2);
					if (!progressIndefinate) {
						// Until setProgress supplies a maximum, the total label shows the bar's
						// own default maximum.
						maxView.setText(TextValues.getProgressTotal(getContext()) + ": " +String.valueOf(progressView.getMax()));
					}

					// Add everything to the layout
					if (progressIndefinate) {
						RelativeLayout.LayoutParams progressRLparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						progressRLparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						progressRLparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
						lprogresBars.addView(progressView, progressRLparams);
					} else {
						RelativeLayout.LayoutParams zeroRLparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						zeroRLparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						zeroRLparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						lprogresBars.addView(zeroView, zeroRLparams);

						RelativeLayout.LayoutParams maxRLparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						maxRLparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						maxRLparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						lprogresBars.addView(maxView, maxRLparams);

						RelativeLayout.LayoutParams currentRLparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						currentRLparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						currentRLparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
						lprogresBars.addView(currentView, currentRLparams);

						RelativeLayout.LayoutParams barRLparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						// The bar is placed below the zero label, which relies on zeroView having
						// the unique id set above.
						barRLparams.addRule(RelativeLayout.BELOW, zeroView.getId());
						barRLparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						barRLparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

						lprogresBars.addView(progressView, barRLparams);
					}

					extraView.addView(lprogresBars, fullFill);
				}

				// If subprogress present
				if (hasSubProgressView) {
					LinearLayout lsubProgressBars = new LinearLayout(getContext());	
					lsubProgressBars.setPadding(4, 4, 4, 8);

					subProgressLabelView =  new TextViewAdv(getContext());
					subProgressLabelView.setId(localId++);
					subProgressLabelView.setTextAppearance(getContext(), android.R.style.TextAppearance_DeviceDefault_Small);
					subProgressLabelView.setGravity(Gravity.TOP| Gravity.LEFT);
					subProgressLabelView.setPadding(4, 0, 4, 2);

					// Add the progress bar
					subProgressView = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
					subProgressView.setId(localId++);

					// Add everything to the layout
					LinearLayout.LayoutParams of2LLParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
					lsubProgressBars.addView(subProgressLabelView, of2LLParams);

					LinearLayout.LayoutParams dpLLParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
					lsubProgressBars.addView(subProgressView, dpLLParams);

					extraView.addView(lsubProgressBars, fullFill);
				}
				if (hasProgressView
						|| hasSubProgressView) {
					//horizontal line
					View gap = new View(getContext());
					// These heights are in pixels: a 15 pixel gap, then a 4 pixel line.
					LinearLayout.LayoutParams gapLLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 15);
					extraView.addView(gap, gapLLParams);

					View line1 = new View(getContext());
					LinearLayout.LayoutParams lineLLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 4);
					line1.setBackgroundColor(getContext().getResources().getColor(android.R.color.holo_blue_light));
					extraView.addView(line1, lineLLParams);
				}

				if (hasMessageView) {
					// Add message
					messageView = new TextViewAdv(getContext());
					messageView.setTextAppearance(getContext(), android.R.style.TextAppearance_DeviceDefault);
					messageView.setGravity(Gravity.TOP| Gravity.CENTER_HORIZONTAL);
					messageView.setPadding(4, 8, 4, 2);
					messageView.setText(this.messageText);
					if (!messageInitiallyVisible) {
						messageView.setVisibility(View.GONE);
					}
					extraView.addView(messageView, fullFill);
					if (messageInitiallyVisible
							&& !hasInputView
							&& !hasProgressView
							&& !hasSubProgressView) {
						// A message shown on its own gets at least three lines of height.
						messageView.setMinLines(3);
					}

					// Add the divider
					messageBottom = new View(getContext());
					messageBottom.setBackgroundColor(getContext().getResources().getColor(R.color.DarkSlateGray));
					extraView.addView(messageBottom, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
				}

				// If input present
				if (hasInputView) {
					inputView = new EditText(getContext());
					inputView.setInputType(InputType.TYPE_CLASS_TEXT 
							| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					inputView.setSingleLine(true);
					inputView.setHorizontallyScrolling(true);
					// The input view gets this wrapper, which forwards each event to the current
					// inputTextListener and writes the text into the result.
					inputView.addTextChangedListener(new TextInputListener());
					inputView.setText(this.defaultInputValue);
					if (!inputInitiallyVisible) {
						inputView.setVisibility(View.GONE);
					}

					extraView.addView(inputView, fullFill);
				}

				// Create the buttons
				if (hasButtonsView) {
					buttonsView = new LinearLayout(getContext());	
					((LinearLayout) buttonsView).setOrientation(LinearLayout.VERTICAL);
					LinearLayout.LayoutParams sbvLPfull = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					// Add the buttons, three per row
					LinearLayout buttonRow = new LinearLayout(getContext());
					LinearLayout.LayoutParams b0LLParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
					View.OnClickListener listener = new ButtonClickListener();
					int ord = 0;
					// A TreeMap keyed by the enum iterates in ButtonType declaration order.
					// Buttons are therefore laid out POSITIVE, NEGATIVE, NEUTRAL and then the
					// FOR_ALL ones, whatever order they were added in.
					for (ButtonInfo buttonInfo: buttons.values()) {
						// A new row starts every third button, so five buttons give a row of three
						// and a row of two.
						if (ord % 3 == 0) {
							buttonRow = new LinearLayout(getContext());
							buttonRow.setOrientation(LinearLayout.HORIZONTAL);
							buttonRow.setGravity(Gravity.CENTER_HORIZONTAL);
							buttonsView.addView(buttonRow, sbvLPfull);
						}
						Button button = new Button(getContext(), null,  android.R.attr.buttonStyle);
						button.setId(buttonInfo.getButtonType().getId());
						button.setText(buttonInfo.getText());
						button.setOnClickListener(listener);
						// Only always visible buttons are shown at first. The others appear
						// through showMessageFragment or showInputFragment.
						if (!buttonInfo.isInitiallyVisible()) {
							button.setVisibility(View.GONE);
						}
						buttonInfo.setButtonView(button);
						buttonRow.addView(button, b0LLParams);
						ord ++;
					}
					if (!areButtonsInitiallyVisible()) {
						// When no button is always visible, the whole container starts hidden.
						buttonsView.setVisibility(View.GONE);
					}
					// With a progress view or four or more buttons, the buttons scroll with the
					// content. Otherwise they go into the bottom area outside the scroll view and
					// stay on screen.
					if (hasProgressView
							|| buttons.size() >= 4) {
						extraView.addView(buttonsView, fullFill);
						if (hasSubProgressView) {
							// This adds 12 dp of padding below the content when a sub progress bar
							// is shown.
							extraView.setPadding(0, 0, 0, GrAdv.dpToPixels(12));
						}
					} else {
						lalwaysPresentBottom.addView(buttonsView, fullFill);
					}
				}

				// The bottom area only ever holds the buttons, so without them it is hidden.
				if (lalwaysPresentBottom.getChildCount() == 0) {
					lalwaysPresentBottom.setVisibility(View.GONE);
					Log.d(AAdvConstants.getLogTag(), "MessageDialog.Builder#create: lalwaysPresentBottom's gone");
				} else {
					Log.d(AAdvConstants.getLogTag(), "MessageDialog.Builder#create: lalwaysPresentBottom's present");
				}

				this.setView(topLayout);
			}

			// super.create() takes the custom view set above, so the layout has to be complete
			// before this call.
			dialog = super.create();
			// A progress dialog cannot be closed with the back key. It closes through a cancelling
			// button or dismiss().
			if (hasProgressView) {
				dialog.setCancelable(false);
			}
			// No dialog built here closes on a touch outside it.
			dialog.setCanceledOnTouchOutside(false);

			return dialog;
		}

		/**
		 * Checks if it should be the progress dialog
		 * @return	
		 */
		protected boolean doesItHaveProgressView() {
			return hasProgressView;
		}

		/**
		 * Checks if it should be the progress dialog
		 * @return	
		 */
		protected boolean isItProgressDialog() {
			return hasProgressView;
		}

		/**
		 * Get the dialog which uses this builder
		 * @return the dialog
		 */
		protected AlertDialog getDialog() {
			// This is null until create() has run.
			return dialog;
		}

		/**
		 * @return the buttons
		 */
		protected TreeMap<ButtonType, ButtonInfo> getButtons() {
			return buttons;
		}

		/**
		 * Check if any from the set buttons is initially visible
		 * @return
		 */
		protected boolean areButtonsInitiallyVisible() {
			if (buttons != null) {
				for (ButtonInfo b: buttons.values()) {
					if (b.isInitiallyVisible()) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Check if any from the set buttons is always visible
		 * @return
		 */
		protected boolean areButtonsAlwaysVisible() {
			if (buttons != null) {
				for (ButtonInfo b: buttons.values()) {
					if (b.isAlwaysVisible()) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Hide the message, the input and the buttons not set to be always visible.
		 */
		protected void hideExtras() {
			// messageBottom is created together with messageView in create, so it is present here.
			if (messageView != null) {
				messageView.setVisibility(View.GONE);
				messageBottom.setVisibility(View.GONE);
			}
			if (inputView != null) {
				inputView.setVisibility(View.GONE);
			}
			if (buttonsView != null) {
				// The container stays visible if at least one button is always visible.
				if (!areButtonsAlwaysVisible()) {
					buttonsView.setVisibility(View.GONE);
				}
				// Hide the buttons not always visible, restore the default text of the others
				for (ButtonInfo buttonInfo: buttons.values()) {
					// Buttons that are not always visible are hidden. Always visible ones stay and
					// get their default text back, which undoes text set by setButtonsVisible.
					if (!buttonInfo.isAlwaysVisible()
							&& buttonInfo.getButtonView() != null) {
						buttonInfo.getButtonView().setVisibility(View.GONE);
						
					} else if (buttonInfo.isAlwaysVisible()
							&& buttonInfo.getButtonView() != null
							&& buttonInfo.getButtonView() instanceof TextView) {
						buttonInfo.setText(buttonInfo.getDefaultText());
						((TextView) (buttonInfo.getButtonView())).setText(buttonInfo.getText());
					} 
				}
			}
		}

		/**
		 * Sets the message fragment behavior and performs necessary preparations
		 * @param text				// Initial text for the message
		 * @param visibledButtons		// The buttons to be shown
		 * @throws InvalidControlSetException	// If conditions are not met (not showing or failing to show the message)
		 */
		public void showMessageFragment(CharSequence text, ButtonProp[] visibledButtons) throws InvalidControlSetException {

			// All views are checked before anything changes, so a missing view leaves the dialog
			// untouched. The views exist only after create(), and visibledButtons must not be
			// null.
			checkControls(true, false, visibledButtons);
			setMessageVisible(text);
			setButtonsVisible(visibledButtons);
		}

		/**
		 * Sets the input fragment behavior and performs necessary preparations
		 * @param text				// Initial text for the message
		 * @param value				// Initial value for the input
		 * @param visibledButtons		// The buttons to be shown
		 * @throws InvalidControlSetException	// If conditions are not met (not showing or failing to show the message)
		 */
		public void showInputFragment(CharSequence text, CharSequence value, ButtonProp[] visibledButtons) 
				throws InvalidControlSetException {
			// The message and input views are both required here.
			checkControls(true, true, visibledButtons);
			setMessageVisible(text);
			setInputVisible(value, null);
			setButtonsVisible(visibledButtons);
		}

		/**
		 * Sets the input fragment behavior and performs necessary preparations
		 * @param text				// Initial text for the message
		 * @param value				// Initial value for the input
		 * @param valueChangedListener	// The listener called when the value changes
		 * @param visibledButtons		// The buttons to be shown
		 * @throws InvalidControlSetException	// If conditions are not met (not showing or failing to show the message)
		 */
		public void showInputFragment(CharSequence text, CharSequence value, TextWatcher valueChangedListener, ButtonProp[] visibledButtons)
				throws InvalidControlSetException {
			checkControls(true, true, visibledButtons);
			setMessageVisible(text);
			setInputVisible(value, valueChangedListener);
			setButtonsVisible(visibledButtons);
		}

		/**
		 * Sets the message visible
		 * @param text				// Text for the message
		 */
		private void setMessageVisible(CharSequence text) {
			messageView.setText(text);
			messageView.setVisibility(View.VISIBLE);
			messageBottom.setVisibility(View.VISIBLE);
		}

		/**
		 * Sets the input visible and performs necessary preparations
		 * @param value				// Initial value for the input
		 * @param valueChangedListener	// The listener called when the value changes
		 */
		private void setInputVisible(CharSequence value, TextWatcher valueChangedListener) {
			inputView.setText(value);
			// A null listener keeps the current one.
			if (valueChangedListener != null) {
				inputTextListener = valueChangedListener;
			}
			inputView.setVisibility(View.VISIBLE);
		}

		/**
		 * Set buttons visible and performs necessary preparations
		 * @param visibledButtons		// The buttons to be shown
		 */
		private void setButtonsVisible(ButtonProp[] visibledButtons) {
			// Only the properties flagged as set in each ButtonProp overwrite the stored
			// ButtonInfo. A ButtonProp with only text, for example, keeps the stored listener.
			for (ButtonProp button: visibledButtons) {
				ButtonInfo buttonInfo = buttons.get(button.getButtonType());
				if (button.isTextSet()) {
					buttonInfo.setText(button.getText());
					if (buttonInfo.getButtonView() instanceof TextView) {
						((TextView) buttonInfo.getButtonView()).setText(button.getText());
					}
				}
				if (button.isCancelingProgressDialogSet()) {
					buttonInfo.setCancelingProgressDialog(button.isCancelingProgressDialog());
				}
				if (button.isListenerSet()) {
					buttonInfo.setListener(button.getListener());
				}
				buttonInfo.getButtonView().setVisibility(View.VISIBLE);
			}
			// The container is shown as well, since create or hideExtras may have hidden it.
			buttonsView.setVisibility(View.VISIBLE);
		}

		/**
		 * Check the state of views
		 * @param checkMessageView		// If the message view is required
		 * @param checkInputView		// If the input view is required
		 * @param checkButtons			// The buttons required, or null
		 * @throws InvalidControlSetException		// If the view do not correspond the suggested setup
		 */
		public void checkControls(boolean checkMessageView, boolean checkInputView, ButtonProp[] checkButtons) throws InvalidControlSetException {
			// This throws on the first missing item, checking in order the message view, the input
			// view, the buttons container and then each listed button.
			if (checkMessageView 
					&& messageView == null) {
				throw (new InvalidControlSetException("Message view was not declared"));
			}
			if (checkInputView 
					&& inputView == null) {
				throw (new InvalidControlSetException("Input view was not declared"));
			}
			// A null checkButtons skips the button checks.
			if (checkButtons != null) {
				if (buttonsView == null) {
					throw (new InvalidControlSetException("Buttons were not declared"));
				}
				for (ButtonProp button: checkButtons) {
					ButtonInfo buttonInfo = buttons.get(button.getButtonType());
					if (buttonInfo == null) {
						throw (new InvalidControlSetException("Button for " + button.getButtonType().name() + " was not declared"));
					} else if (buttonInfo.getButtonView() == null) {
						throw (new InvalidControlSetException("View for the " + button.getButtonType().name() + " button was not created"));
					}
				}
			}
		}

		/**
		 * Get the result
		 * @return		// The result
		 */
		public DialogResult<?> getResult() {
			return this.result;
		}

		/**
		 * Set the result
		 * @param result		// The result
		 */
		public void setResult(DialogResult<?> result) {
			this.result = result;
		}

		/**
		 * @return the inputTextListener
		 */
		protected TextWatcher getInputTextListener() {
			return inputTextListener;
		}

		/**
		 * @param inputTextListener	the inputTextListener to set
		 */
		protected void setInputTextListener(TextWatcher inputTextListener) {
			this.inputTextListener = inputTextListener;
		}

		/**
		 * Set the progress
		 * @param progress		//	Total progress
		 */
		public <Progress extends SingleProgress> void setProgress(Progress progress) {

			// Without a created progress bar, the main values are not applied. A DoubleProgress
			// still updates the sub views if they exist.
			if (progressView != null) {
				// Setting the max value
				if (progressView.getMax() != progress.getMaxValue()) {
					// The bar's maximum and the total label change only when the maximum differs.
					// For example, maxValue 250 sets both once, and later calls with 250 leave
					// them alone.
					progressView.setMax(progress.getMaxValue());
					if (maxView != null) {
						maxView.setText(TextValues.getProgressTotal(getContext()) + ": " + String.valueOf(progress.getMaxValue()));
					}
				}

				// Setting current progress
				if (currentView != null) {
					currentView.setText(TextValues.getProgressDone(getContext()) + ": " + String.valueOf(progress.getProgress()));
				}
				progressView.setProgress(progress.getProgress());

			}

			// Set the sub progress
			if (progress instanceof DoubleProgress) {
				// The sub bar and its label are updated only for a DoubleProgress and only if
				// create built them.
				if (subProgressView != null){
					if (subProgressView.getMax() != ((DoubleProgress) progress).getMaxSubValue()) {
						subProgressView.setMax(((DoubleProgress) progress).getMaxSubValue());
					}
					subProgressView.setProgress(((DoubleProgress) progress).getSubProgress());
				}

				if (subProgressLabelView != null) {
					subProgressLabelView.setText(((DoubleProgress) progress).getSubProgressLabel());
				}

			}
		}

		/**
		 * @return the simpleMessageBox
		 */
		public boolean isSimpleMessageBox() {
			return simpleMessageBox;
		}

		/**
		 * @param simpleMessageBox the simpleMessageBox to set
		 */
		public void setSimpleMessageBox(boolean simpleMessageBox) {
			this.simpleMessageBox = simpleMessageBox;
		}

		/**
		 * OnClickListener for the buttons connecting them 
		 *
		 */
		protected class ButtonClickListener implements View.OnClickListener {

			@Override
			public void onClick(View v) {

				// The view id was set from the button's ButtonType in create, so it leads back to
				// the ButtonInfo entry.
				ButtonInfo buttonInfo = getButtons().get(ButtonType.valueOfid(v.getId()));
				if (buttonInfo != null) {
					if (buttonInfo.getListener() != null) {
						buttonInfo.getListener().onClick(v);
					}
					// In a progress dialog, a button that does not cancel the progress only hides
					// the extras and records its result, and the dialog stays open with its bars.
					// Any other button records its result and dismisses the dialog. The caller's
					// listener runs first in both cases.
					if (doesItHaveProgressView()
							&& !buttonInfo.isCancelingProgressDialog()) {
						hideExtras();
						// Recording the result marks it done, so a later cancel or dismiss does
						// not overwrite it with DIALOG_CANCELLED.
						getResult().setResult(buttonInfo.getButtonType().toResultType());
					} else {
						getResult().setResult(buttonInfo.getButtonType().toResultType());
						getDialog().dismiss();
					}
				}
			}
		}

		/**
		 * TextWatcher for the form input elements, to report the modification of the text being input
		 *
		 */
		protected class TextInputListener implements TextWatcher{

			@SuppressWarnings("unchecked")
			@Override
			public void afterTextChanged(Editable s) {
				if (getInputTextListener() != null) {
					getInputTextListener().afterTextChanged(s);
				}
				((DialogResult<CharSequence>)getResult()).setResultValue(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				if (getInputTextListener() != null) {
					getInputTextListener().beforeTextChanged(s, start, count, after);
				}

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (getInputTextListener() != null) {
					getInputTextListener().onTextChanged(s, start, before, count);
				}
			}
		}
	}

	/**
	 * The type to describe the usage of the dialog buttons, their texts and behavior 
	 *
	 */
	protected static class ButtonInfo extends ButtonProp {

		private View buttonView;
		private CharSequence defaultText;

		public ButtonInfo(ButtonType buttonType, CharSequence text, boolean isAlwaysVisible, 
				boolean isCancellingProgressDialog, View.OnClickListener listener) {
			// The text is passed on even when it is null, so it always counts as set.
			super (buttonType, text, isCancellingProgressDialog, listener, isAlwaysVisible);
			// Only always visible buttons remember their text as the default that hideExtras
			// restores.
			if (isAlwaysVisible) {
				this.setDefaultText(text);
			}
		}
		public ButtonInfo(ButtonProp src) {
			super(src.getButtonType());
			// Only the properties the source marked as set are copied. Unset ones keep the
			// ButtonProp defaults.
			if (src.isTextSet()) {
				super.setText(src.getText());
			}
			if (src.isCancelingProgressDialogSet()) {
				super.setCancelingProgressDialog(src.isCancelingProgressDialog());
			}
			if (src.isListenerSet()) {
				super.setListener(src.getListener());
			}
			// The default text is taken after alwaysVisible is copied, from the source text even
			// if it is null.
			super.setAlwaysVisible(src.isAlwaysVisible());
			if (src.isAlwaysVisible()) {
				setDefaultText(src.getText());
			}
		}

		/**
		 * @return the buttonView
		 */
		public View getButtonView() {
			return buttonView;
		}
		/**
		 * @param buttonView the buttonView to set
		 */
		public void setButtonView(View buttonView) {
			this.buttonView = buttonView;
		}

		/**
		 * Indicates if the button should be initially visible as defined by user
		 * @return	Value of the "always visible" property
		 */
		public boolean isInitiallyVisible() {
			// A button starts visible exactly when it is marked always visible.
			return isAlwaysVisible();
		}

		/**
		 * Default text to be set when the button should be hidden and shown again
		 * @return the defaultText
		 */
		public CharSequence getDefaultText() {
			return defaultText;
		}

		/**
		 * Default text to be set when the button should be hidden and shown again
		 * @param defaultText the defaultText to set
		 */
		public void setDefaultText(CharSequence defaultText) {
			this.defaultText = defaultText;
		}

		
	}
	
	/**
	 * The type to describe the usage of the dialog buttons, their texts and behavior 
	 *
	 */
	public static class ButtonProp {

		/**
		 * The set flags record whether each property was given, so a ButtonProp can override only
		 * some properties of a declared button.
		 */
		public ButtonProp(ButtonType buttonType) {
			super();
			this.buttonType = buttonType;
		}

		public ButtonProp(ButtonType buttonType, CharSequence text) {
			this(buttonType);
			this.text = text;
			textSet = true;
		}

		public ButtonProp(ButtonType buttonType, CharSequence text, boolean isCancellingProgressDialog) {
			this(buttonType, text);
			this.cancelingProgressDialog = isCancellingProgressDialog;
			cancelingProgressDialogSet = true;
		}
		/**
		 * alwaysVisible has no set flag and defaults to false.
		 */
		public ButtonProp(ButtonType buttonType, CharSequence text, boolean isCancellingProgressDialog, boolean isAlwaysVisible) {
			this(buttonType, text);
			this.cancelingProgressDialog = isCancellingProgressDialog;
			cancelingProgressDialogSet = true;
			alwaysVisible = isAlwaysVisible;
		}
		public ButtonProp(Context contex, ButtonType buttonType, int resId, boolean isCancellingProgressDialog, boolean isAlwaysVisible) {
			this(buttonType, contex.getResources().getString(resId));
			this.cancelingProgressDialog = isCancellingProgressDialog;
			cancelingProgressDialogSet = true;
			alwaysVisible = isAlwaysVisible;
		}

		public ButtonProp(ButtonType buttonType, CharSequence text, boolean isCancellingProgressDialog, View.OnClickListener listener) {
			this(buttonType, text, isCancellingProgressDialog);
			this.listener = listener;
			listenerSet = true;
		}

		public ButtonProp(ButtonType buttonType, CharSequence text, boolean isCancellingProgressDialog, View.OnClickListener listener, boolean isAlwaysVisible) {
			this(buttonType, text, isCancellingProgressDialog, isAlwaysVisible);
			this.listener = listener;
			listenerSet = true;
		}

		/**
		 * @return the buttonType
		 */
		protected ButtonType getButtonType() {
			return buttonType;
		}

		/**
		 * @return the text
		 */
		public CharSequence getText() {
			return text;
		}

		/**
		 * @return the listener
		 */
		public View.OnClickListener getListener() {
			return listener;
		}

		/**
		 * @return the isCancelingProgressDialog
		 */
		public boolean isCancelingProgressDialog() {
			return cancelingProgressDialog;
		}

		/**
		 * @param text the text to set
		 */
		public void setText(CharSequence text) {
			this.text = text;
			this.textSet = true;
		}

		/**
		 * @param listener the listener to set
		 */
		public void setListener(View.OnClickListener listener) {
			this.listener = listener;
			this.listenerSet = true;
		}

		/**
		 * @param isCancelingProgressDialog the isCancelingProgressDialog to set
		 */
		public void setCancelingProgressDialog(boolean isCancelingProgressDialog) {
			this.cancelingProgressDialog = isCancelingProgressDialog;
			this.cancelingProgressDialogSet = true; 
		}

		/**
		 * @return the textSet
		 */
		public boolean isTextSet() {
			return textSet;
		}

		/**
		 * @return the listenerSet
		 */
		public boolean isListenerSet() {
			return listenerSet;
		}

		/**
		 * @return the canceingProgressDialogSet
		 */
		public boolean isCancelingProgressDialogSet() {
			return cancelingProgressDialogSet;
		}

		/**
		 * Indicates if the button should be always shown independently of the need of restoring the default text
		 * @return	Value of the "always visible" property
		 */
		public boolean isAlwaysVisible() {
			return alwaysVisible;
		}

		/**
		 * @param alwaysVisible the alwaysVisible to set
		 */
		protected void setAlwaysVisible(boolean alwaysVisible) {
			this.alwaysVisible = alwaysVisible;
		}

		//
		//Variables
		//
		// 	Assingned button type
		private ButtonType buttonType;
		// The text displayed over the button
		private CharSequence text;
		// The listener on the button press
		private View.OnClickListener listener;
		// If the progress dialog should be cancelled with the Cancel button pressed
		private boolean cancelingProgressDialog = false;
		// Flag showing if text has been set
		private boolean textSet = false;
		// Flag showing if listener has been set
		private boolean listenerSet = false;
		// Flag showing if canceingProgressDialog has been set
		private boolean cancelingProgressDialogSet = false;
		// Flag showing if the button should be always visible (even if the default text has to be restored)
		private boolean alwaysVisible = false;
	}


	/**
	 * Cached label texts for the progress views
	 *
	 */
	protected static class TextValues {

		private static String PROGRESS_TOTAL = null;
		private static String PROGRESS_DONE = null;

		/**
		 * Get the name for the label show the total value of progress
		 * @param context	// Context for the strings retrieval
		 * @return			// String value
		 */
		public static String getProgressTotal(Context context) {
			// The text is cached in a static field on the first call for the whole process. Later
			// calls return it even for another context.
			if (PROGRESS_TOTAL == null) {
				PROGRESS_TOTAL = context.getResources().getString(R.string.dialog_progress_total);
			}
			return PROGRESS_TOTAL;
		}

		/**
		 * Get the name for the label show the done value of progress
		 * @param context	// Context for the strings retrieval
		 * @return			// String value
		 */
		public static String getProgressDone(Context context) {
			// This follows the same caching rule as getProgressTotal.
			if (PROGRESS_DONE == null) {
				PROGRESS_DONE = context.getResources().getString(R.string.dialog_progress_done);
			}
			return PROGRESS_DONE;
		} 
	}
}
