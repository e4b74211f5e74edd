/*
 * Single-file background task that ignores the file it is given. It only shows a three-button
 * purchase prompt and returns a DONE result whose message depends on the answer. The activity
 * serves as its resume store when it supports that.
 */
package com.jt18565.kyss.task.crypto;

import android.app.Activity;

import com.jt18565.aAdv.async.MessageDialog;
import com.jt18565.aAdv.async.TaskResumingObject;
import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.KyssConstants;
import com.jt18565.kyss.R;
import com.jt18565.kyss.task.fs.AbstractSingleFileTask;

import java.io.File;

public class LoadKeyTask extends AbstractSingleFileTask {


	public LoadKeyTask(Activity context) {
		super(context);
	}

	@Override
	protected MessageDialog.DialogResult<String> doWorkInBackground(File... params) {
		MessageDialog.DialogResult<String> r = null;
		try {
			MessageDialog.ResultType lres = messageDialog("Getting key", "Sorry, this option is available only in the Pro version. Do you whant to buy it?", new MessageDialog.ButtonProp[]{new MessageDialog.ButtonProp(MessageDialog.ButtonType.POSITIVE, "Да, купить Pro версию!", false, true),
					new MessageDialog.ButtonProp(MessageDialog.ButtonType.NEGATIVE, "Спасибо, нет.", false, true), new MessageDialog.ButtonProp(MessageDialog.ButtonType.NEUTRAL, "Отмена", false, true)});
			// Only the positive button counts as agreement; negative, neutral or any other result
			// gives the second message.
			if( lres.equals( MessageDialog.ResultType.BUTTON_POSITIVE) ){
				r = new MessageDialog.DialogResult<String>(MessageDialog.ResultType.DONE, "Let it be!");
			}
			else
				r = new MessageDialog.DialogResult<String>(MessageDialog.ResultType.DONE, "It's a shame!");
		}
		catch( Exception le )
		{
			Log.w(KyssConstants.getLogTag(), "CreateFolderTask", le);
			// A failure while showing the dialog ends as EXCEPTED with the exception's localized
			// message appended.
			r = new MessageDialog.DialogResult<String>(MessageDialog.ResultType.EXCEPTED, this.getActivity().getResources().getString(R.string.file_msg_renaming_error)+le.getLocalizedMessage());
		}
		return r;
	}

	@Override
	public TaskResumingObject getTaskResumingObject() {
		// Null when the activity does not implement TaskResumingObject.
		return this.getActivity() instanceof TaskResumingObject ? (TaskResumingObject)this.getActivity() : null;
	}

}
