/*
 * Asks the user for a zip file name, asks again while that name already exists, and then starts
 * one ZIP job in TediousTaskService for all the selected files. lFtZ[0] is the directory that
 * receives the archive, and the later elements are the files to pack. Unless the task is resuming,
 * the list and a suggested name are stored first. Every name the user enters is saved with
 * setFileNameConstructed, so the dialog starts from the last entry. The result is DONE,
 * INTERRUPTED or EXCEPTED with a localized message, and any exception becomes EXCEPTED.
 */
package com.jt18565.kyss.task.zip;

import android.app.Activity;
import android.content.Intent;

import com.jt18565.aAdv.async.MessageDialog;
import com.jt18565.aAdv.async.TaskResumingObject;
import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.KyssConstants;
import com.jt18565.kyss.R;
import com.jt18565.kyss.serving.TediousTaskService;
import com.jt18565.kyss.serving.TediousTaskServices;
import com.jt18565.kyss.task.fs.AbstractSingleFileTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/** Try to start zip job used for dialog starting */
public class StartZipTask extends AbstractSingleFileTask {
	public StartZipTask(final Activity lactivity) {
		super(lactivity);
	}

	@Override
	protected MessageDialog.DialogResult<String> doWorkInBackground(final File... lFtZ) {
		MessageDialog.DialogResult<String> result;

		try {
			if (!isResuming()) {
				setFileTodo(lFtZ); // not for resume
				// The argument 1 skips the destination directory at index 0.
				setFileNameConstructed(getDefaultZipName(lFtZ, 1)); // not for resume
			}
			// The first prompt has only OK and cancel. Its text field starts with the stored name,
			// which on resume is the name entered before.
			MessageDialog.DialogResult<String> lr = inputDialog(getActivity().getResources()
					.getString(R.string.dialog_zip_title), getActivity()
					.getResources().getString(R.string.input_zip_name_message),
					getFileNameConstructed(), new MessageDialog.ButtonProp[] {
					new MessageDialog.ButtonProp(
							MessageDialog.ButtonType.POSITIVE,
							getActivity().getResources().getString(
									R.string.dialog_button_ok), false, true),
					new MessageDialog.ButtonProp(MessageDialog.ButtonType.NEGATIVE, getActivity()
							.getResources().getString(
									R.string.dialog_button_cancel), false, true) });
			// Any result other than OK here ends with INTERRUPTED at the outer else.
			if (lr.getResultType().equals(MessageDialog.ResultType.BUTTON_POSITIVE)) {
				// name is given, therefore test for existence
				Log.d(KyssConstants.getLogTag(), "StartZipTask "
						+ lr.getResult());

				setFileNameConstructed(lr.getResult());
				// The name is resolved relative to the destination directory lFtZ[0].
				File lnew = new File(lFtZ[0], lr.getResult());
				// The loop runs while the file exists and the user keeps pressing OK. Suppose
				// a.zip exists. OK with a.zip unchanged shows the dialog again, Overwrite
				// (NEUTRAL) leaves the loop with lnew still pointing at a.zip, and cancel leaves
				// it too.
				while (lnew.exists()
						&& lr.getResultType()
								.equals(MessageDialog.ResultType.BUTTON_POSITIVE)) {
					lr = inputDialog(
							getActivity().getResources().getString(
									R.string.dialog_zip_title),
							getActivity()
									.getResources()
									.getString(
											R.string.input_file_name_message_exists),
							lr.getResult(),
							new MessageDialog.ButtonProp[] {
							new MessageDialog.ButtonProp(MessageDialog.ButtonType.POSITIVE, getActivity()
									.getResources().getString(
											R.string.dialog_button_ok), false,
									true),
							new MessageDialog.ButtonProp(
									MessageDialog.ButtonType.NEUTRAL,
									getActivity()
											.getResources()
											.getString(
													R.string.dialog_button_overwrite),
									false, true), new MessageDialog.ButtonProp(
									MessageDialog.ButtonType.NEGATIVE, getActivity()
											.getResources()
											.getString(
													R.string.dialog_button_cancel),
									false, true) });

					// This runs even after cancel, which is harmless because the result type is
					// checked again below.
					setFileNameConstructed(lr.getResult());

					lnew = new File(lFtZ[0], lr.getResult());
				}

				// NEUTRAL can come only from the "exists" dialog. In both cases lnew is the final
				// target file.
				if (lr.getResultType().equals(MessageDialog.ResultType.BUTTON_POSITIVE)
						|| lr.getResultType().equals(MessageDialog.ResultType.BUTTON_NEUTRAL)) {
					// The capacity equals the number of source files, since index 0 is the
					// destination.
					final ArrayList<String> lfnL = new ArrayList<String>(
							lFtZ.length - 1);

					// getCanonicalPath can throw IOException. The catch below turns that into
					// EXCEPTED.
					for (int i = 1; i < lFtZ.length; i++)
						lfnL.add(lFtZ[i].getCanonicalPath());

					final Intent intent = new Intent(getActivity(),
							TediousTaskService.class);

					intent.putExtra("com.jt18565.kyss.TediousTaskServies",
							TediousTaskServices.ZIP);
					// putExtra has no ArrayList overload, so the list is stored as a Serializable
					// extra.
					intent.putExtra("com.jt18565.kyss.Sources", lfnL);
					intent.putExtra("com.jt18565.kyss.Destination",
							lnew.getAbsolutePath());

					// The service start is asynchronous, so DONE only means the job was handed
					// over.
					getActivity().startService(intent);

					result = new MessageDialog.DialogResult<String>(MessageDialog.ResultType.DONE,
							getActivity().getResources().getString(
									R.string.file_msg_zip_done));
				} else
					result = new MessageDialog.DialogResult<String>(MessageDialog.ResultType.INTERRUPTED,
							getActivity().getResources().getString(
									R.string.file_msg_zip_not_done));
			} else
				result = new MessageDialog.DialogResult<String>(MessageDialog.ResultType.INTERRUPTED,
						getActivity().getResources().getString(
								R.string.file_msg_zip_not_done));
		} catch (final Exception le) {
			Log.w(KyssConstants.getLogTag(), "StartZipTask", le);
			result = new MessageDialog.DialogResult<String>(MessageDialog.ResultType.EXCEPTED,
					getActivity().getResources().getString(
							R.string.file_msg_zip_error)
							+ le.getLocalizedMessage());
		}

		return result;
	}

	/**
	 * Suggests a name from the files starting at index lfrom. With exactly one file, such as
	 * /x/notes, the result is notes.zip. With several files that share one parent, such as
	 * /x/docs, the result is docs.zip. Files with different parents, or no files at all (length
	 * equal to lfrom), give New.zip.
	 */
	private String getDefaultZipName(final File[] lFtZ, final int lfrom) {
		if (lFtZ.length != lfrom + 1) {
			final Set<File> ltops = new HashSet<File>();

			for (int i = lfrom; i < lFtZ.length; i++)
				ltops.add(lFtZ[i].getParentFile());

			if (ltops.size() == 1)
				return ltops.iterator().next().getName() + ".zip";
			else
				return "New.zip";
		}

		return lFtZ[lfrom].getName() + ".zip";
	}

	@Override
	public TaskResumingObject getTaskResumingObject() {
		if (getActivity() instanceof TaskResumingObject)
			return (TaskResumingObject) getActivity();

		return null;
	}
}
