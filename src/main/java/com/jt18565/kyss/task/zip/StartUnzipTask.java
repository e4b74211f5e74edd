/*
 * Asks the user how to unpack one or more archives and starts one UNZIP job in TediousTaskService
 * for each archive. doWorkInBackground stores the file list with setFileTodo unless the task is
 * resuming. It then shows a three-button dialog and maps the chosen button to an overwrite mode or
 * to cancellation. The outcome is a DialogResult of type DONE, INTERRUPTED or EXCEPTED with a
 * localized message. Any exception is logged and turned into EXCEPTED.
 */
package com.jt18565.kyss.task.zip;

import android.app.Activity;
import android.content.Intent;

import com.jt18565.aAdv.async.MessageDialog;
import com.jt18565.aAdv.async.TaskResumingObject;
import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.KyssConstants;
import com.jt18565.kyss.R;
import com.jt18565.kyss.serving.TediousTaskOverwrites;
import com.jt18565.kyss.serving.TediousTaskService;
import com.jt18565.kyss.serving.TediousTaskServices;
import com.jt18565.kyss.task.fs.AbstractSingleFileTask;

import java.io.File;

/** Try to start unzip job used for dialog starting */
public class StartUnzipTask extends AbstractSingleFileTask {
	public StartUnzipTask(final Activity lactivity) {
		super(lactivity);
	}

	@Override
	protected MessageDialog.DialogResult<String> doWorkInBackground(final File... ldstAndArchives) {
		MessageDialog.DialogResult<String> result;

		try {
			// Element 0 of ldstAndArchives is the destination directory and every later element is an archive
			// to unpack into it.
			if (!isResuming())
				setFileTodo(ldstAndArchives); // not for resume
			// Only the returned ResultType matters below. POSITIVE leads to OVERWRITE_ALL, NEUTRAL
			// leads to SKIP_ALL, and any other type, such as NEGATIVE, leads to INTERRUPTED.
			final MessageDialog.ResultType lr = messageDialog(getActivity().getResources()
					.getString(R.string.dialog_unzip_title), getActivity()
					.getResources().getString(R.string.file_msg_unzip),
					new MessageDialog.ButtonProp[] {
					new MessageDialog.ButtonProp(MessageDialog.ButtonType.POSITIVE, getActivity()
							.getResources().getString(
									R.string.dialog_button_unzip_ok_over),
							false, true), new MessageDialog.ButtonProp(MessageDialog.ButtonType.NEUTRAL,
							getActivity().getResources().getString(
									R.string.dialog_button_unzip_ok_skip),
							false, true), new MessageDialog.ButtonProp(MessageDialog.ButtonType.NEGATIVE,
							getActivity().getResources().getString(
									R.string.dialog_button_cancel), false, true) });

			Log.i(KyssConstants.getLogTag(), "StartZipTask " + lr);

			if (lr.equals(MessageDialog.ResultType.BUTTON_POSITIVE)
					|| lr.equals(MessageDialog.ResultType.BUTTON_NEUTRAL)) {
				// One UNZIP service start per archive, all with the same destination. If ldstAndArchives
				// holds only the destination, nothing starts but DONE is still returned.
				for (int i = 1; i < ldstAndArchives.length; i++) {
					final Intent intent = new Intent(getActivity(),
							TediousTaskService.class);

					intent.putExtra("com.jt18565.kyss.TediousTaskServies",
							TediousTaskServices.UNZIP);
					// Each job gets the absolute path of one archive as its source. The
					// destination is always element 0.
					intent.putExtra("com.jt18565.kyss.Source",
							ldstAndArchives[i].getAbsolutePath());
					intent.putExtra("com.jt18565.kyss.Destination",
							ldstAndArchives[0].getAbsolutePath());

					// The enclosing condition admits only POSITIVE or NEUTRAL, so exactly one
					// Overwrite extra is set on every intent.
					if (lr.equals(MessageDialog.ResultType.BUTTON_POSITIVE))
						intent.putExtra("com.jt18565.kyss.Overwrite",
								TediousTaskOverwrites.OVERWRITE_ALL);
					else if (lr.equals(MessageDialog.ResultType.BUTTON_NEUTRAL))
						intent.putExtra("com.jt18565.kyss.Overwrite",
								TediousTaskOverwrites.SKIP_ALL);

					// startService only queues the request, so the loop ends and DONE is returned
					// before any archive has been unpacked.
					getActivity().startService(intent);

				}

				// DONE means the jobs were started, not that unpacking succeeded.
				result = new MessageDialog.DialogResult<String>(
						MessageDialog.ResultType.DONE,
						getActivity().getResources().getString(
								R.string.file_msg_unzip_done));
			} else {
				result = new MessageDialog.DialogResult<String>(
						MessageDialog.ResultType.INTERRUPTED,
						getActivity().getResources().getString(
								R.string.file_msg_unzip_not_done));
			}
		} catch (final Exception le) {
			Log.w(KyssConstants.getLogTag(), "StartUnzipTask", le);
			// If the exception has no localized message, the text "null" is appended to the error
			// string.
			result = new MessageDialog.DialogResult<String>(MessageDialog.ResultType.EXCEPTED,
					getActivity().getResources().getString(
							R.string.file_msg_unzip_error)
							+ le.getLocalizedMessage());
		}

		return result;
	}

	@Override
	public TaskResumingObject getTaskResumingObject() {
		if (getActivity() instanceof TaskResumingObject)
			return (TaskResumingObject) getActivity();

		return null;
	}
}
