package com.jt18565.kyss.task.fs;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.jt18565.aAdv.async.AbstractInteractiveAsyncTask;
import com.jt18565.aAdv.async.MessageDialog;
import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.KyssConstants;

import java.io.File;

/**
 * Abstract parent for Background file tasks with one path argument.
 * <ul>
 * <li>{@link CreateFolderTask} - Create folder task
 * <li>{@link DeleteFolderTask} - Delete folder task
 * </ul>
 *
 * @see CreateFolderTask
 * @see DeleteFolderTask
 */
public abstract class AbstractSingleFileTask extends AbstractInteractiveAsyncTask<File, Object, MessageDialog.DialogResult<String>> {
    /**
     * Bundle key for the constructed file name.
     *
     * @see AbstractSingleFileTask#fileNameConstructed
     */
    public static final String BK_FILE_NAME_CONSTRUCTED = "FBA_FileNameConstructed";
    /**
     * Bundle key for the file to be processed.
     *
     * @see AbstractSingleFileTask#fileTodo
     */
    public static final String BK_FILE_TO_DO_NAME = "FBA_FileToDoName";
    /**
     * The most recently constructed file name.
     */
    private String fileNameConstructed = null;
    /**
     * The input file, that is processed by this {@link AbstractSingleFileTask}.
     */
    private File[] fileTodo = null;

    /**
     * {@inheritDoc}
     *
     * @see AbstractSingleFileTask#AbstractSingleFileTask(android.app.Activity)
     */
    public AbstractSingleFileTask(Activity activity) {
        super(activity);
    }


    /**
     * {@inheritDoc}
     *
     * @see AsyncTask#onPostExecute(Object)
     */
    @Override
    protected void onPostExecute(MessageDialog.DialogResult<String> result) {
        super.onPostExecute(result);
        // Unlike AbstractFileTask, a DONE result is always shown, with no check on a done count.
        if (!isShutDown())
            if (result.getResultType().equals(MessageDialog.ResultType.DONE)) {
                Toast.makeText(getActivity(), result.getResult(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), result.getResult(), Toast.LENGTH_LONG).show();
            }
    }

    /**
     * {@inheritDoc}
     *
     * @see AbstractInteractiveAsyncTask#toBundle(android.os.Bundle)
     */
    @Override
    public void toBundle(Bundle lbundle) {
        synchronized (synchMonitor) {
            // The file array is stored as absolute path strings, and a null array is written
            // explicitly.
            if (fileTodo != null) {
                String[] lfn = new String[fileTodo.length];
                for (int i = 0; i < fileTodo.length; i++) {
                    lfn[i] = fileTodo[i].getAbsolutePath();
                }
                lbundle.putStringArray(makeBundleKey(BK_FILE_TO_DO_NAME), lfn);
            } else {
                lbundle.putStringArray(makeBundleKey(BK_FILE_TO_DO_NAME), null);
            }
            // The constructed name is saved so a resumed dialog can show the user's last input
            // again.
            lbundle.putString(makeBundleKey(BK_FILE_NAME_CONSTRUCTED), fileNameConstructed);
        }
    }

    /**
     * Fill in the fields of the task from a given bundle.
     *
     * @param lbundle Given bundle, which previously has been filled by
     *                this class' method {@link #toBundle(android.os.Bundle)}.
     */
    @Override
    protected void fromBundle(Bundle lbundle) {
        synchronized (synchMonitor) {
            // When no names were saved, fileTodo keeps its current value instead of becoming null.
            String[] lfns = lbundle.getStringArray(makeBundleKey(BK_FILE_TO_DO_NAME));
            if (lfns != null) {
                fileTodo = new File[lfns.length];
                for (int i = 0; i < lfns.length; i++) {
                    fileTodo[i] = new File(lfns[i]);
                }
            }
            this.fileNameConstructed = lbundle.getString(makeBundleKey(BK_FILE_NAME_CONSTRUCTED));
            // Marks the task as resuming, so subclasses keep the restored file and name rather
            // than resetting them.
            setResuming(true);
        }
    }


    /**
     * {@inheritDoc}
     *
     * @see AsyncTask#executeOnExecutor(java.util.concurrent.Executor, Object[])
     */
    @Override
    public AbstractSingleFileTask execute(Bundle lbundle) {
        Log.i(KyssConstants.getLogTag(), "AbstractSingleFileTask execute(SingleFileTaskDataBundle)");
        // The restored fileTodo array becomes the argument passed to doWorkInBackground.
        fromBundle(lbundle);
        return (AbstractSingleFileTask) super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileTodo);
    }

    /**
     * Gets the recently constructed file name, that is e.g. used as a default in a file dialog.
     *
     * @return Most recently constructed file name.
     */
    public String getFileNameConstructed() {
        synchronized (synchMonitor) {
            return fileNameConstructed;
        }
    }

    /**
     * Set the most recently constructed file name, that is e.g. used as a default in a file dialog.
     *
     * @param fileNameConstructed new most recently constructed file name.
     */
    public void setFileNameConstructed(String fileNameConstructed) {
        synchronized (synchMonitor) {
            this.fileNameConstructed = fileNameConstructed;
        }
    }

    /**
     * Currently iterated top level input files.
     *
     * @return currently iterated top level input files.
     */
    public File[] getFileTodo() {
        synchronized (synchMonitor) {
            // Returns the stored array itself, not a copy, so callers share it with the task.
            return fileTodo;
        }
    }

    /**
     * Set currently iterated top level input file.
     *
     * @param fileTodo currently iterated top level input file.
     */
    public void setFileTodo(File[] fileTodo) {
        synchronized (synchMonitor) {
            this.fileTodo = fileTodo;
        }
    }

}
