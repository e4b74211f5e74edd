package com.jt18565.kyss.task.fs;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.jt18565.aAdv.async.AbstractInteractiveAsyncTask;
import com.jt18565.aAdv.async.MessageDialog;
import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.KyssConstants;
import com.jt18565.kyss.R;
import com.jt18565.kyss.fs.FileAction;
import com.jt18565.kyss.fs.fileview.FileListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Abstract parent for Background file tasks with one source and one destination folder.
 *
 * @param <Progress> encoding of progress.
 */
public abstract class
        AbstractFileTask<Progress extends MessageDialog.SingleProgress> extends AbstractInteractiveAsyncTask<List<File>, MessageDialog.SingleProgress, MessageDialog.DialogResult<String>> {
    /**
     * Bundle key for the number of files done.
     *
     * @see AbstractFileTask#countSomewhatDone
     */
    public static final String BK_COUNT_REALLY_DONE = "FBA_CountReallyDone";
    /**
     * Bundle key for the last position of current file.
     *
     * @see AbstractFileTask#lastFilePositions
     */
    public static final String BK_LAST_FILE_POSITION = "FBA_LastFilePosition";
    /**
     * Bundle key for all names of the files already done.
     *
     * @see AbstractFileTask#subFilesDone
     */
    public static final String BK_SUBFILES_DONE = "FBA_filesDone";
    /**
     * Bundle key for the last file progress
     *
     * @see AbstractFileTask#lastFileProgress
     */
    public static final String BK_LAST_FILE_PROGRESS = "FBA_LastFileProgress";
    /**
     * Bundle key for the last destination file name.
     *
     * @see AbstractFileTask#lastDstFileName
     */
    public static final String BK_LAST_DST_FILE_NAME = "FBA_LastDstFileName";
    /**
     * Bundle key for the index of the last done file (in file list).
     *
     * @see AbstractFileTask#lastFileDone
     */
    public static final String BK_LAST_FILE_DONE = "FBA_LastFileDone";
    /**
     * Bundle key for the skip all flag.
     *
     * @see AbstractFileTask#skipAll
     */
    public static final String BK_SKIP_ALL = "FBA_SkipAll";
    /**
     * Bundle key for the overwrite all flag.
     *
     * @see AbstractFileTask#overwriteAll
     */
    public static final String BK_OVERWRITE_ALL = "FBA_OverwriteAll";
    /**
     * Bundle key for the file action.
     *
     * @see AbstractFileTask#fileAction
     */
    public static final String BK_FILE_ACTION = "FBA_FileAction";
    /**
     * Bundle key for the destination directory.
     *
     * @see AbstractFileTask#dstDir
     */
    public static final String BK_DST_DIR_NAME = "FBA_DstDirName";
    /**
     * Bundle key for the list of files to process.
     *
     * @see AbstractFileTask#filesTodo
     */
    public static final String BK_FILE_NAMES = "FBA_FileNames";
    /**
     * The line separator from the system properties.
     */
    protected final String lineSeparator = System.getProperty("line.separator");

    /**
     * A monotonously increasing counter for provide finding progresses with
     * increasing progress (done file count).
     */
    private int countSomewhatDone = 0;
    /**
     * The list of input files.
     */
    private List<File> filesTodo = null;
    /**
     * The index of the file per file list done.
     */
    private int lastFileDone = 0;
    /**
     * The list of all <em>canonical file names</em>
     * and their max file position and last file MAC.
     */
    private HashMap<String, FileProgressAttributes> lastFilePositions = new HashMap<String, FileProgressAttributes>();
    /**
     * The set of all <em>absolute file names</em>,
     * that were already successfully done.
     */
    private HashSet<String> subFilesDone = new HashSet<String>();
    /**
     * The percent-progress of the file currently being copied or moved.
     */
    private float lastFileProgress = 0;
    /**
     * The name of the most recent target file, that was opened for writing.
     */
    private String lastDstFileName = null;
    /**
     * Indicates that never overwrite a file, because the user has chosen
     * the corresponding option.
     */
    private boolean skipAll = false;
    /**
     * Indicates that always overwrite a file, because the user has chosen
     * the corresponding option.
     */
    private boolean overwriteAll = false;
    /**
     * Indicates, which File operation will be done.
     * Used on resuming.
     */
    private FileAction fileAction = null;
    /**
     * Destination directory. Used on resuming.
     */
    private File dstDir = null;

    /**
     * Default constructor.
     *
     * @param activity the activity that created this task.
     */
    public AbstractFileTask(Activity activity) {
        // fileAction and dstDir stay null until fromBundle or the setters fill them in.
        super(activity);
    }

    /**
     * Parameterized constructor.
     *
     * @param activity  the activity that created this task.
     * @param laction   the operation - {@link FileAction}
     * @param ldstDir the destination directory.
     */
    public AbstractFileTask(Activity activity, FileAction laction, File ldstDir) {
        super(activity);
        dstDir = ldstDir;
        fileAction = laction;
    }

    /**
     * {@inheritDoc}
     *
     * @see AbstractInteractiveAsyncTask#toBundle(android.os.Bundle)
     */
    @Override
    public void toBundle(Bundle lbundle) {
        // Every field is written under synchMonitor, the same lock the setters take, so the saved
        // state is one consistent snapshot. fromBundle must use the same keys and the same
        // makeBundleKey wrapping, or a restored task starts from zero.
        synchronized (synchMonitor) {
            lbundle.putInt(makeBundleKey(BK_COUNT_REALLY_DONE), countSomewhatDone);
            // fromBundle casts these back to HashMap and HashSet. The field types must therefore
            // keep these concrete serializable classes.
            lbundle.putSerializable(makeBundleKey(BK_LAST_FILE_POSITION), lastFilePositions);
            lbundle.putSerializable(makeBundleKey(BK_SUBFILES_DONE), subFilesDone);
            lbundle.putFloat(makeBundleKey(BK_LAST_FILE_PROGRESS), lastFileProgress);
            lbundle.putString(makeBundleKey(BK_LAST_DST_FILE_NAME), lastDstFileName);
            lbundle.putInt(makeBundleKey(BK_LAST_FILE_DONE), lastFileDone);
            lbundle.putBoolean(makeBundleKey(BK_SKIP_ALL), skipAll);
            lbundle.putBoolean(makeBundleKey(BK_OVERWRITE_ALL), overwriteAll);
            // fileAction and dstDir are written only when set. A missing fileAction key restores
            // as null, and a missing dstDir key leaves the constructor's value in place.
            if (fileAction != null)
                lbundle.putSerializable(makeBundleKey(BK_FILE_ACTION), fileAction);
            if (dstDir != null)
                lbundle.putString(makeBundleKey(BK_DST_DIR_NAME), dstDir.getAbsolutePath());
            // Files are stored as absolute path strings in list order, and fromBundle rebuilds
            // File objects in the same order. A null list is written explicitly and comes back as
            // an empty list.
            if (filesTodo != null) {
                ArrayList<String> lfnL = new ArrayList<String>();
                for (File lf : filesTodo) {
                    lfnL.add(lf.getAbsolutePath());
                }
                lbundle.putStringArrayList(makeBundleKey(BK_FILE_NAMES), lfnL);
            } else {
                lbundle.putStringArrayList(makeBundleKey(BK_FILE_NAMES), null);
            }
        }
    }

    /**
     * Subclasses supply the title text for the progress dialog.
     */
    protected abstract String getProgressDialogTitle();

    /**
     * Stores the files to process and executes the task on the given executor.
     *
     * @see AsyncTask#executeOnExecutor(java.util.concurrent.Executor, Object[])
     */
    public AbstractFileTask<Progress> executeOnExecutor(Executor lexec, List<File> files) {
        // The list is stored before the task starts, so toBundle can save it while the task is
        // running. The same list object is also passed on as the task argument.
        synchronized (synchMonitor) {
            this.filesTodo = files;
        }
        // The cast relies on the superclass returning this task instance.
        return (AbstractFileTask<Progress>) super.executeOnExecutor(lexec, files);
    }

    /**
     * {@inheritDoc}
     *
     * @see AsyncTask#executeOnExecutor(java.util.concurrent.Executor, Object[])
     */
    @Override
    public AbstractFileTask<Progress> execute(
            Bundle ldataBundle) {
        Log.i(KyssConstants.getLogTag(), "AbstractFileTask execute(FileTaskDataBundle)");
        // fromBundle has to run first. It rebuilds filesTodo, which is never null afterwards, and
        // marks the task as resuming before the work starts.
        fromBundle(ldataBundle);
        // A resumed task always runs on the shared thread pool, whatever executor the first run
        // used.
        return (AbstractFileTask<Progress>) super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filesTodo);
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
            // The bundle is expected to come from toBundle, which always writes these keys. Only
            // the primitive values fall back to 0 or false.
            this.countSomewhatDone = lbundle.getInt(makeBundleKey(BK_COUNT_REALLY_DONE), 0);
            this.lastFileDone = lbundle.getInt(makeBundleKey(BK_LAST_FILE_DONE), 0);
            this.lastFilePositions = (HashMap<String, FileProgressAttributes>) lbundle.getSerializable(makeBundleKey(BK_LAST_FILE_POSITION));
            this.subFilesDone = (HashSet<String>) lbundle.getSerializable(makeBundleKey(BK_SUBFILES_DONE));
            this.lastFileProgress = lbundle.getFloat(makeBundleKey(BK_LAST_FILE_PROGRESS), 0);
            this.lastDstFileName = lbundle.getString(makeBundleKey(BK_LAST_DST_FILE_NAME));
            this.skipAll = lbundle.getBoolean(makeBundleKey(BK_SKIP_ALL), false);
            this.overwriteAll = lbundle.getBoolean(makeBundleKey(BK_OVERWRITE_ALL), false);
            // A fresh list replaces the old one even when no names are stored, so filesTodo is
            // non-null after this.
            this.filesTodo = new ArrayList<File>();
            this.fileAction = (FileAction) lbundle.getSerializable(makeBundleKey(BK_FILE_ACTION));
            String ldstDirName = lbundle.getString(makeBundleKey(BK_DST_DIR_NAME));
            // The destination is replaced only when a name was saved.
            if (ldstDirName != null)
                dstDir = new File(ldstDirName);
            List<String> lfileNames = lbundle.getStringArrayList(makeBundleKey(BK_FILE_NAMES));
            if (lfileNames != null)
                for (String lfn : lfileNames)
                    filesTodo.add(new File(lfn));
            // The resuming flag is set last, inside the lock, after every field has been restored.
            setResuming(true);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see AsyncTask#onPostExecute(Object)
     */
    @Override
    protected void onPostExecute(MessageDialog.DialogResult<String> result) {
        super.onPostExecute(result);
        // Once the task is shut down, no toast is shown. Here result is assumed non-null, unlike
        // in onCancelled.
        if (!isShutDown())
            if (result.getResultType().equals(MessageDialog.ResultType.DONE)) {
                // A finished run shows its short message only if at least one file was counted.
                // Any other result type always gets the long toast.
                if (countSomewhatDone > 0)
                    Toast.makeText(getActivity(), result.getResult(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), result.getResult(), Toast.LENGTH_LONG).show();
            }
    }

    /**
     * Clears the file selection of the file browser list.
     */
    protected void removeFileSelection() {
        // This may be called from the background thread, so the view change is posted to the UI
        // thread. The list view is looked up at run time, and nothing happens if the current
        // layout has none.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                View lflv = getActivity().findViewById(R.id.file_browser_list);
                if (lflv != null && lflv instanceof FileListView) {
                    final FileListView lfL = (FileListView) lflv;
                    lfL.setFileSelection(null);
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     *
     * @see AsyncTask#onCancelled(Object)
     */
    @Override
    protected void onCancelled(MessageDialog.DialogResult<String> result) {
        super.onCancelled(result);
        // A cancelled task may deliver no result. In that case a generic interrupted message is
        // shown.
        if (result != null) {
            if (result.getResultType().equals(MessageDialog.ResultType.DONE)) {
                Toast.makeText(getActivity(), result.getResult(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), result.getResult(), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getActivity(), R.string.file_msg_inerrupted, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the last position specified by the file with a given file handle.
     *
     * @param lf the file handle.
     * @return saved file position for a given file. If the file handle is not set,
     * it returns zero.
     * @throws IOException In case of an IO error, when the file is selector is asked for the
     *                     canonical file name.
     */
    public long getLastFilePosition(File lf) throws IOException {
        // Entries are keyed by canonical path, so "dir/../a.txt" and "a.txt" in the same folder
        // share one entry. Resolving the path can throw IOException.
        return getLastFilePosition(lf.getCanonicalPath());
    }

    /**
     * Returns the {@link HashMap} of currently stored <em>canonical file name</em>s
     * and last file positions as {@link Long}.
     *
     * @return the stored file positions.
     */
    public HashMap<String, Long> getLastFilePositions() {
        synchronized (synchMonitor) {
            // Builds a new map holding only the positions; the MAC values are dropped. Changing
            // the returned map does not touch the task's state.
            HashMap<String, Long> lfp = new HashMap<String, Long>();
            for (Map.Entry<String, FileProgressAttributes> lent : lastFilePositions.entrySet()) {
                lfp.put(lent.getKey(), lent.getValue().getFilePosition());
            }
            return lfp;
        }
    }

    /**
     * Returns the last position specified by the file name given.
     *
     * @param lcanonicalFileName the <em>canonical</em> file name.
     * @return saved file position for a given file name as {@link Long}. If the file name is not set,
     * it returns zero.
     */
    public long getLastFilePosition(String lcanonicalFileName) {
        synchronized (synchMonitor) {
            // An unknown name yields 0, which means the file is processed from its start.
            long l = 0;
            if (lastFilePositions.containsKey(lcanonicalFileName))
                l = lastFilePositions.get(lcanonicalFileName).getFilePosition();
            return l;
        }
    }

    /**
     * Returns the last file attributes specified by the file with a given file handle.
     *
     * @param lf a file handle.
     * @return saved file attributes for a given file as {@link FileProgressAttributes}. If the file name is not set,
     * it returns attributes with zero position and zero MAC.
     * @throws IOException In case of an IO error, when the file is selector is asked for the
     *                     canonical file name.
     */
    public FileProgressAttributes getLastFileAttributes(File lf) throws IOException {
        return getLastFileAttributes(lf.getCanonicalPath());
    }

    /**
     * Returns the last file attributes specified by the file name given.
     *
     * @param lcanonicalFileName file name, canonical if not resuming.
     * @return saved file position for a given file name as {@link FileProgressAttributes}. If the file name is not set,
     * it returns new attributes with zero position and zero MAC.
     */
    public FileProgressAttributes getLastFileAttributes(String lcanonicalFileName) {
        synchronized (synchMonitor) {
            FileProgressAttributes fpa;
            // A stored entry is returned as the same instance that sits in the map. An unknown
            // name gets a new zero-position, zero-MAC object, which is not stored.
            if (lastFilePositions.containsKey(lcanonicalFileName))
                fpa = lastFilePositions.get(lcanonicalFileName);
            else
                fpa = new FileProgressAttributes(0, 0);
            return fpa;
        }
    }

    /**
     * Remove the last position to a given <em>canonical file name</em> from memory.
     *
     * @param lcanonicalFileName given <em>canonical file name</em> to be removed.
     */
    public void removeLastFilePosition(String lcanonicalFileName) {
        synchronized (synchMonitor) {
            if (lastFilePositions.containsKey(lcanonicalFileName)) {
                lastFilePositions.remove(lcanonicalFileName);
            }
        }
    }

    /**
     * Stores assignment of a <em>canonical file name</em> to a last file done position
     * in a {@link HashMap}. MAC is initialized with zero length.
     *
     * @param lf               a given file handle.
     * @param lastFilePosition file done position, that is used to map any file
     *                         handle.
     * @throws IOException In case of an IO error, when the file is selector is asked for the
     *                     canonical file name.
     */
    public void setLastFilePosition(File lf, long lastFilePosition) throws IOException {
        setLastFilePosition(lf.getCanonicalPath(), lastFilePosition);
    }

    /**
     * Stores assignment of the file to a last file done position in
     * a {@link HashMap}.
     * MAC is initialized with zero length.
     *
     * @param lcanonicalFileName a given <em>canonical file name</em>.
     * @param lastFilePosition   file done position, that is used to map any given
     *                           <em>canonical file name</em>.
     */
    public void setLastFilePosition(String lcanonicalFileName,
                                    long lastFilePosition) {
        synchronized (synchMonitor) {
            // This replaces any earlier entry for the name, including its MAC, which is reset to
            // 0.
            lastFilePositions.put(lcanonicalFileName, new FileProgressAttributes(lastFilePosition,0));
        }
    }

    /**
     * Stores assignment of the file to a last file done position in
     * a {@link HashMap}.
     *
     * @param lcanonicalFileName a given <em>canonical file name</em>.
     * @param lastFilePosition   file position that is used to map any given
     *                           <em>canonical file name</em>.
     */
    public void setLastFilePosition(String lcanonicalFileName,
                                    long lastFilePosition, long lastMAC) {
        synchronized (synchMonitor) {
            // This replaces any earlier entry for the name with both values given.
            lastFilePositions
                    .put(lcanonicalFileName, new FileProgressAttributes(lastFilePosition, lastMAC));
        }
    }

    /**
     * Reset last done file positions.
     */
    public void resetLastFilePositions() {
        synchronized (synchMonitor) {
            // Clears both positions and MACs for all files.
            lastFilePositions.clear();
        }
    }


    /**
     * Marks a file done by adding the file name to {@link #subFilesDone}.
     *
     * @param lfileName a file handle of the done file to be added.
     */
    public void addSubFileDone(String lfileName) {
        synchronized (synchMonitor) {
            // The set ignores duplicates, so marking the same name twice has no effect.
            subFilesDone.add(lfileName);
        }
    }

    /**
     * Resets the list of all files done {@link #subFilesDone}.
     */
    public void resetSubFilesDone() {
        synchronized (synchMonitor) {
            subFilesDone.clear();
        }
    }

    /**
     * Returns a set of full names from all files done.
     *
     * @return the cloned set of done files.
     */
    public HashSet<String> getFilesDone() {
        synchronized (synchMonitor) {
            // Returns a copy, so callers can iterate it while the task keeps adding names.
            HashSet<String> lfd = new HashSet<String>();
            lfd.addAll(subFilesDone);
            return lfd;
        }
    }

    /**
     * Returns the index of the last file done in the file list.
     *
     * @return the index of the last file done.
     */
    public int getLastFileDone() {
        synchronized (synchMonitor) {
            return lastFileDone;
        }
    }


    /**
     * Set the index of the last file done in the file list.
     *
     * @param lastFileDone the index of the last file done to be set.
     */
    public void setLastFileDone(int lastFileDone) {
        synchronized (synchMonitor) {
            this.lastFileDone = lastFileDone;
        }
    }

    /**
     * Increase the index of the last file done by one.
     */
    public void incLastFileDone() {
        synchronized (synchMonitor) {
            // The increment is a read-modify-write, so it runs under the lock to avoid losing a
            // concurrent increment.
            lastFileDone++;
        }
    }


    /**
     * Returns the done file count.
     *
     * @return done file count.
     */
    public int getCountSomewhatDone() {
        synchronized (synchMonitor) {
            return countSomewhatDone;
        }
    }

    /**
     * Set the done file count.
     *
     * @param count given done file count.
     */
    public void setCountSomewhatDone(int count) {
        synchronized (synchMonitor) {
            this.countSomewhatDone = count;
        }
    }

    /**
     * Increase the done file count by one.
     */
    public void incCountSomewhatDone() {
        synchronized (synchMonitor) {
            // Same locking reason as incLastFileDone. This count also decides whether
            // onPostExecute shows the success toast.
            this.countSomewhatDone++;
        }
    }

    /**
     * Returns the name of the recently created destination file name.
     *
     * @return the name of the recently created destination file name.
     */
    public String getLastDstFileName() {
        synchronized (synchMonitor) {
            return lastDstFileName;
        }
    }

    /**
     * Check, weather the last destination file name has been set.
     *
     * @return true, if a non empty last destination file name exists.
     */
    public boolean isLastDstFileNameSet() {
        synchronized (synchMonitor) {
            // An empty string counts as not set, the same as null.
            return (lastDstFileName != null && lastDstFileName.length() > 0);
        }
    }

    /**
     * Set the last destination file name.
     *
     * @param lastDstFileName given last destination file name.
     */
    public void setLastDstFileName(String lastDstFileName) {
        synchronized (synchMonitor) {
            this.lastDstFileName = lastDstFileName;
        }
    }

    /**
     * Returns the percentage value of the last copied source file.
     *
     * @return percentage value of the last copied source file.
     */
    public float getLastFileProgress() {
        synchronized (synchMonitor) {
            return lastFileProgress;
        }
    }

    /**
     * Set percentage value of the last copied source file.
     *
     * @param lastFileProgress given percentage value of the last copied source file.
     */
    public void setLastFileProgress(float lastFileProgress) {
        synchronized (synchMonitor) {
            this.lastFileProgress = lastFileProgress;
        }
    }

    /**
     * @return the skip all flag.
     */
    public boolean isSkipAll() {
        return skipAll;
    }

    /**
     * Set the skip all flag.
     *
     * @param skipAll new skip all flag.
     */
    public void setSkipAll(boolean skipAll) {
        this.skipAll = skipAll;
    }

    /**
     * @return the overwrite all flag.
     */
    public boolean isOverwriteAll() {
        return overwriteAll;
    }

    /**
     * Set a new instance of the overwrite all flag.
     *
     * @param overwriteAll new overwrite all flag.
     */
    public void setOverwriteAll(boolean overwriteAll) {
        this.overwriteAll = overwriteAll;
    }

    /**
     * Get the file action associated with the
     * idle file task.
     *
     * @return the file action, container for fields,
     * that encode the desired file task.
     */
    public FileAction getFileAction() {
        return fileAction;
    }

    /**
     * Set the operation - {@link FileAction}.
     *
     * @param fileAction the {@link FileAction}
     */
    public void setFileAction(FileAction fileAction) {
        this.fileAction = fileAction;
    }

    /**
     * Get the destination directory of the file operation.
     *
     * @return the destination directory of the file operation.
     */
    public File getDstDir() {
        return dstDir;
    }

    /**
     * Set the destination directory of the file operation.
     *
     * @param dstDir the destination directory of the file operation.
     */
    public void setDstDir(File dstDir) {
        this.dstDir = dstDir;
    }


}
