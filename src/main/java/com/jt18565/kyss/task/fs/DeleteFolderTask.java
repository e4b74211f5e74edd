/*
 * Deletes the folder passed as the first argument after a yes/no confirmation dialog shown from
 * the background thread. The removal itself is delegated to FileAdv.deleteFolder, whose boolean
 * result selects DONE or INTERRUPTED. Declining also yields INTERRUPTED, and any exception yields
 * EXCEPTED with its message appended. The method stores no task state and does not check
 * isResuming, so every run asks for confirmation again.
 */
package com.jt18565.kyss.task.fs;

import android.app.Activity;
import android.util.Pair;

import com.jt18565.aAdv.async.MessageDialog;
import com.jt18565.aAdv.async.TaskResumingObject;
import com.jt18565.aAdv.util.io.FileAdv;
import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.KyssConstants;
import com.jt18565.kyss.R;

import java.io.File;

/**
 * Background task to delete a folder after the user has confirmed the deletion.
 */
public class DeleteFolderTask extends AbstractSingleFileTask {
    /**
     * {@inheritDoc}
     *
     * @see AbstractSingleFileTask#AbstractSingleFileTask(android.app.Activity)
     */
    public DeleteFolderTask(Activity activity) {
        super(activity);
    }

    /**
     * {@inheritDoc}
     *
     * @see AbstractSingleFileTask#doWorkInBackground(File...)
     */
    @Override
    protected MessageDialog.DialogResult<String> doWorkInBackground(File... args) {
        MessageDialog.DialogResult<String> result;
        try {
            /* Ask, if the file should really be deleted: */
            MessageDialog.ResultType lr = messageBox(getActivity().getResources().getString(R.string.dialog_deletion_title),
                    getActivity().getResources().getString(R.string.file_msg_do_you_want_delete_folder,
                            args[0].getName()) + "?",
                    new Pair[]{
                            new Pair<MessageDialog.ButtonType, String>
                                    (MessageDialog.ButtonType.POSITIVE, getActivity().getResources().getString(R.string.dialog_button_yes)),
                            new Pair<MessageDialog.ButtonType, String>
                                    (MessageDialog.ButtonType.NEGATIVE, getActivity().getResources().getString(R.string.dialog_button_no))
                    });
            // Only the Yes button leads to deletion; No or any other dialog result leaves the
            // folder untouched.
            if (lr.equals(MessageDialog.ResultType.BUTTON_POSITIVE)) {
                // A false return from the deletion is reported as INTERRUPTED rather than as an
                // error, so the user gets the not-done message.
                if (FileAdv.deleteFolder(args[0])) {
                    result = new MessageDialog.DialogResult<String>(MessageDialog.ResultType.DONE,
                            getActivity().getResources().getString(R.string.file_msg_deletion_done));

                } else {
                    result = new MessageDialog.DialogResult<String>(MessageDialog.ResultType.INTERRUPTED,
                            getActivity().getResources().getString(R.string.file_msg_deletion_not_done));
                }
            } else
                result = new MessageDialog.DialogResult<String>(MessageDialog.ResultType.INTERRUPTED,
                        getActivity().getResources().getString(R.string.file_msg_deletion_not_done));

        } catch (Exception le) {
            // Catches failures of the dialog or the deletion, for example an empty argument array,
            // so the method still returns a result for onPostExecute.
            Log.w(KyssConstants.getLogTag(), "DeleteFolderTask", le);
            result = new MessageDialog.DialogResult<String>(MessageDialog.ResultType.EXCEPTED,
                    getActivity().getResources().getString(R.string.file_msg_folder_deletion_error) +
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
