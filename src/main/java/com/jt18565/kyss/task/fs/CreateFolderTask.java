/*
 * Creates a new subfolder inside the directory passed as the first argument, after asking the user
 * for its name in an input dialog shown from the background thread. The typed name is kept through
 * setFileNameConstructed. A resumed task gets its arguments and that name back from the bundle via
 * AbstractSingleFileTask.execute(Bundle), so the dialog shows the earlier entry as its default. If
 * the chosen name already exists, the user is asked again until a free name is given or the dialog
 * is cancelled. The outcome is returned as a DialogResult whose type decides the toast length in
 * onPostExecute.
 */
package com.jt18565.kyss.task.fs;

import android.app.Activity;

import com.jt18565.aAdv.async.MessageDialog;
import com.jt18565.aAdv.async.TaskResumingObject;
import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.KyssConstants;
import com.jt18565.kyss.R;

import java.io.File;

/**
 * Background task to create a folder with a dialog to set the name.
 */
public class CreateFolderTask extends AbstractSingleFileTask {
    /**
     * {@inheritDoc}
     *
     * @see AbstractSingleFileTask#AbstractSingleFileTask(android.app.Activity)
     */
    public CreateFolderTask(Activity activity) {
        super(activity);
    }

    /**
     * {@inheritDoc}
     *
     * @see AbstractSingleFileTask#doWorkInBackground(java.io.File[])
     */
    @Override
    protected MessageDialog.DialogResult<String> doWorkInBackground(File... args) {
        MessageDialog.DialogResult<String> result;
        try {
            // Only a fresh start records the arguments and clears the name. On resume both were
            // restored by fromBundle, and overwriting them here would lose the earlier input.
            if (!isResuming()) {
                setFileTodo(args);
                setFileNameConstructed("");
            }
            /* Get name of folder */
            MessageDialog.DialogResult<String> lr = inputDialog(
                    getActivity().getResources().getString(R.string.dialog_new_folder_title),
                    getActivity().getResources().getString(R.string.file_msg_input_new_folder_name),
                    getFileNameConstructed(),
                    new MessageDialog.ButtonProp[]{
                            new MessageDialog.ButtonProp(MessageDialog.ButtonType.POSITIVE, getActivity().getResources().getString(R.string.dialog_button_ok), false, true),
                            new MessageDialog.ButtonProp(MessageDialog.ButtonType.NEGATIVE, getActivity().getResources().getString(R.string.dialog_button_cancel), false, true)});
            // Any button other than OK, such as Cancel, skips creation and yields INTERRUPTED.
            if (lr.getResultType().equals(MessageDialog.ResultType.BUTTON_POSITIVE)) {
                setFileNameConstructed(lr.getResult());/* Asume new name */
                /* Test, if there is no file or no directory with the chosen name. */
                File lnew = new File(args[0],lr.getResult());/* Asume new name */
                // Repeats while the name is taken and the user keeps pressing OK. For example, in
                // parent /sdcard, entering an existing "a" asks again, and then entering "b"
                // leaves the loop with lnew = /sdcard/b.
                while (lnew.exists() &&
                        lr.getResultType().equals(MessageDialog.ResultType.BUTTON_POSITIVE)) {
                    lr = inputDialog(
                            getActivity().getResources().getString(R.string.dialog_new_folder_title),
                            getActivity().getResources().getString(R.string.input_file_name_message_folder_exists) + ". " +
                                    getActivity().getResources().getString(R.string.input_file_name_message_another),
                            getFileNameConstructed(),
                            new MessageDialog.ButtonProp[]{
                                    new MessageDialog.ButtonProp(MessageDialog.ButtonType.POSITIVE, getActivity().getResources().getString(R.string.dialog_button_ok), false, true),
                                    new MessageDialog.ButtonProp(MessageDialog.ButtonType.NEGATIVE, getActivity().getResources().getString(R.string.dialog_button_cancel), false, true)});
                    // The name is stored even when this dialog was cancelled; the check below then
                    // decides by the button alone.
                    setFileNameConstructed(lr.getResult());/* Asume new name */
                    lnew = new File(args[0],lr.getResult());
                }
                // Checked again because the loop may have ended by cancellation rather than by
                // finding a free name.
                if (lr.getResultType().equals(MessageDialog.ResultType.BUTTON_POSITIVE)) {
                    // mkdirs also creates missing intermediate folders when the name contains
                    // separators. A false return is reported as INTERRUPTED, not EXCEPTED.
                    if (lnew.mkdirs())
                        result = new MessageDialog.DialogResult<String>(MessageDialog.ResultType.DONE,
                                getActivity().getResources().getString(R.string.file_msg_folder_creation_done));
                    else
                        result = new MessageDialog.DialogResult<String>(MessageDialog.ResultType.INTERRUPTED,
                                getActivity().getResources().getString(R.string.file_msg_folder_creation_not_done));
                } else
                    result = new MessageDialog.DialogResult<String>(MessageDialog.ResultType.INTERRUPTED,
                            getActivity().getResources().getString(R.string.file_msg_folder_creation_not_done));
            } else
                result = new MessageDialog.DialogResult<String>(MessageDialog.ResultType.INTERRUPTED,
                        getActivity().getResources().getString(R.string.file_msg_folder_creation_not_done));

        } catch (Exception le) {
            // Any exception, including an empty argument array at args[0], ends up here, and its
            // localized message is appended to the error text.
            Log.w(KyssConstants.getLogTag(), "CreateFolderTask", le);
            result = new MessageDialog.DialogResult<String>(MessageDialog.ResultType.EXCEPTED,
                    getActivity().getResources().getString(R.string.file_msg_folder_creation_error) +
                            le.getLocalizedMessage());
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TaskResumingObject getTaskResumingObject() {
        // Returns the activity as the resuming target only when it implements TaskResumingObject,
        // otherwise null.
        return (getActivity() instanceof TaskResumingObject) ? ((TaskResumingObject) getActivity()) : null;
    }


}
