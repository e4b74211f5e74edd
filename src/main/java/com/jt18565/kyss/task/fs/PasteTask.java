/*
 * Copies or moves a list of files and folders into a destination directory in the background,
 * depending on the file action. Before each entry it settles a name clash by dialog: rename, skip,
 * overwrite or cancel, with "for all" variants that set skip-all or overwrite-all for later
 * clashes. Each entry then goes to FileIOMaster with a listener that records byte positions and
 * percent done, so a run stopped by shutdown can resume mid-file into the same destination. The
 * run state consists of the last-done index, the last destination name, per-file positions and
 * finished sub-files. Finished entries leave the activity's file action buffer, and onPostExecute
 * refreshes the menu once that buffer is empty.
 */
package com.jt18565.kyss.task.fs;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.jt18565.aAdv.async.MessageDialog;
import com.jt18565.aAdv.async.MessageDialog.ButtonProp;
import com.jt18565.aAdv.async.MessageDialog.ButtonType;
import com.jt18565.aAdv.async.MessageDialog.DialogResult;
import com.jt18565.aAdv.async.MessageDialog.DoubleProgress;
import com.jt18565.aAdv.async.MessageDialog.InvalidControlSetException;
import com.jt18565.aAdv.async.MessageDialog.ResultType;
import com.jt18565.aAdv.async.TaskResumingObject;
import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.AbstractFileListActivity;
import com.jt18565.kyss.KyssConstants;
import com.jt18565.kyss.R;
import com.jt18565.kyss.fs.FileAction;

import java.io.File;
import java.util.List;

import util.io.IOProgressListener;
import util.io.file.FileIOMaster;
import util.io.file.FolderIOListener;
import util.io.file.FolderInfo;
import util.jAdv.JAdv;

public class PasteTask extends AbstractFileTask<MessageDialog.SingleProgress> {
    
    
    public PasteTask(Activity lact, FileAction laction, File dstDir) {
        super(lact, laction, dstDir);
    }
    
    
    public PasteTask(Activity lact) {
        super(lact);
    }
    
    
    @Override
    protected String getProgressDialogTitle() {
        
        // COPY selects the copying title, and any other action selects the moving title.
        return getFileAction().equals(FileAction.COPY) ? getActivity().getResources().getString(com.jt18565.kyss.R.string.dialog_copying_title)
                                                        : getActivity().getResources().getString(com.jt18565.kyss.R.string.dialog_moving_title);
    }
    
    
    @Override
    protected void onPreExecute() {
        
        super.onPreExecute();
        
        // All three flags are true and six buttons are given. The POSITIVE_FOR_ALL slot is
        // relabelled Cancel and cancels the task when clicked.
        progressDialog(     getProgressDialogTitle(),
                         true,
                         true,
                         true,
                         new ButtonProp[]{
                              new ButtonProp(ButtonType.POSITIVE),
                              new ButtonProp(ButtonType.NEGATIVE),
                              new ButtonProp(ButtonType.NEUTRAL),
                              new ButtonProp(ButtonType.POSITIVE_FOR_ALL, getActivity().getResources().getString(android.R.string.cancel),
                                             true,
                                             new View.OnClickListener() {
                                                 
                                                 @Override
                                                 public void onClick(View view) {
                                                     
                                                     // The progress listeners below check isCancelled()
                                                     // and then return STOP, and the final result becomes
                                                     // INTERRUPTED.
                                                     PasteTask.this.cancel(true);
                                                 
                                                 }
                                             },
                                             true
                              ),
                              new ButtonProp(
                                      ButtonType.NEGATIVE_FOR_ALL
                              ),
                              new ButtonProp(
                                      ButtonType.NEUTRAL_FOR_ALL
                              )
                         }
        );
    
    }
    
    
    @Override
    protected DialogResult<String> doWorkInBackground(List<File>... params) {
        
        List<File> lfiles = params[0];
        
        DialogResult<String> lresult;
        
        try {
            // Only a fresh run clears the done count and logs a start time. A resumed run keeps
            // the count it had.
            if(!isResuming()) {
                
                setCountSomewhatDone(0);
                
                Log.i(KyssConstants.getLogTag(), "PasteTask starting " + JAdv.sqlNow());
                
            }
            
            FileIOMaster lfcm = new FileIOMaster();
            
            // Chunk length is 1 MiB (1024 × 1024 = 1048576) and the feedback step is 2 MiB
            // (2097152), with a single folder copy thread.
            lfcm.setCopyChunkLength(1048576);
            lfcm.setFeedBackStep(2097152L);
            lfcm.setNumberOfFolderCopyThreads((short) 1);
            
            // The main value counts entries. The sub value is the percent of the current entry,
            // capped at 100.
            DoubleProgress lprogress = new DoubleProgress();
            
            lprogress.setMaxValue(lfiles.size());
            lprogress.setMaxSubValue(100);
            lprogress.setProgress(getLastFileDone());
            
            publishProgress(lprogress);
            
            boolean lcancel = false;
            
            // As in deletion, the loop restarts at the saved index and advances only as decided at
            // the end of each pass.
            for(int i = getLastFileDone(); i < lfiles.size(); i++) {
                
                if(isStopped()) {
                    
                    break;
                    
                }
                
                File lsrc = lfiles.get(i);
                
                boolean ldoit = true;
                
                File ldst;
                
                // A new entry goes through clash handling. A resumed entry with a saved
                // destination reuses that path, so a partial copy continues into the same file.
                if(!isResuming() || !isLastDstFileNameSet()) {
                    
                    // Clears the saved positions, percent and destination left by the previous
                    // entry before this one starts.
                    resetLastFilePositions();
                    
                    setLastFileProgress(0.0F);
                    setLastDstFileName(null);
                    
                    
                    
                    lprogress.setSubProgress(lsrc.getName(), getLastFileProgress());
                    
                    publishProgress(lprogress);
                    
                    String ldstn = lsrc.getName();
                    
                    ldst = new File(getDstDir(), ldstn);
                    
                    // Repeats until the name is free or a choice ends it. Same-type clashes (file
                    // on file, folder on folder) offer overwrite. Mixed-type clashes only ask for
                    // another name.
                    while(ldst.exists()) {
                        
                        DialogResult<String> lr;
                        
                        // Once skip-all is set, every later clashing entry is skipped without a
                        // dialog.
                        if(isSkipAll()) {
                            
                            ldoit = false;
                            
                            break;
                            
                        }
                        
                        if(ldst.isFile()) {
                            
                            if(lsrc.isFile()) {
                                
                                // Overwrite-all keeps ldst on the existing entry with ldoit still
                                // true, so the copy goes onto it. This applies only to same-type
                                // clashes.
                                if(isOverwriteAll()) {
                                    
                                    break;
                                    
                                }
                                
                                lr = showFileExistsDialog(
                                        
                                        getActivity().getResources().getString(R.string.input_file_name_message_exists) + ". " +
                                                lineSeparator +
                                                getActivity().getResources().getString(R.string.input_file_name_message_another) + ": ",
                                        ldst.getName()
                                );
                                
                            } else {
                                
                                lr = showInputAnotherNameDialog(
                                        
                                        getActivity().getResources().getString(R.string.input_file_name_message_exists_input_another_folder_name) + ": ",
                                        ldst.getName()
                                );
                                
                            }
                            
                        } else {
                            
                            if(lsrc.isFile()) {
                                
                                lr = showInputAnotherNameDialog(
                                        
                                        getActivity().getResources().getString(R.string.input_folder_name_message_exists_input_another_file_name) + ": ",
                                        ldst.getName()
                                );
                                
                            } else {
                                
                                if(isOverwriteAll()) {
                                    
                                    break;
                                    
                                }
                                
                                lr = showFileExistsDialog(
                                        
                                        getActivity().getResources().getString(R.string.input_folder_name_message_exists) + ". " +
                                                lineSeparator +
                                                getActivity().getResources().getString(R.string.input_file_name_message_another) + ": ",
                                        ldst.getName()
                                );
                                
                            }
                            
                        }
                        
                        // POSITIVE tries the typed name, and the loop asks again if that name
                        // exists too. NEGATIVE skips this entry and NEUTRAL overwrites it.
                        // POSITIVE_FOR_ALL or a dismissal cancels the whole paste.
                        // NEGATIVE_FOR_ALL skips all later clashes and NEUTRAL_FOR_ALL overwrites
                        // them. Anything else skips this entry.
                        if(lr.getResultType().equals(ResultType.BUTTON_POSITIVE)) {
                            
                            ldst = new File(getDstDir(), lr.getResult());
                            
                        } else if(lr.getResultType().equals(ResultType.BUTTON_NEGATIVE)) {
                            
                            ldoit = false;
                            break;
                            
                        } else if(lr.getResultType().equals(ResultType.BUTTON_NEUTRAL)) {
                            
                            break;
                            
                        } else if(lr.getResultType().equals(ResultType.BUTTON_POSITIVE_FOR_ALL) || lr.isDissmissed()) {
                            
                            lcancel = true;
                            ldoit = false;
                            break;
                            
                        } else if(lr.getResultType().equals(ResultType.BUTTON_NEGATIVE_FOR_ALL)) {
                            
                            setSkipAll(true);
                            ldoit = false;
                            break;
                            
                        } else if(lr.getResultType().equals(ResultType.BUTTON_NEUTRAL_FOR_ALL)) {
                            
                            setOverwriteAll(true);
                            break;
                            
                        } else {
                            
                            ldoit = false;
                            break;
                            
                        }
                        
                    }
                    
                } else {
                    
                    // A resumed entry continues with the stored destination path and shows the
                    // last saved percent.
                    ldst = new File(getLastDstFileName());
                    
                    lprogress.setSubProgress(lsrc.getName(), getLastFileProgress());
                    
                    publishProgress(lprogress);
                    
                }
                
                
                boolean ldone = false;
                
                if(ldoit) {
                    // The canonical source path is the key under which the byte position is saved
                    // and later read back as the start offset.
                    String lsrcFn = lsrc.getCanonicalPath();
                    
                    // The destination is stored before copying starts, so an interrupted entry
                    // resumes into the same path.
                    setLastDstFileName(ldst.getAbsolutePath());
                    
                    if(lsrc.isFile()) {
                        
                        IOProgressListener listener = new IOProgressListener() {
                            
                            @Override
                            public ActionToTake onProgressMade(long lchunkDone, long lenDone, Long lastMAC, Long totalLen, Double percent) {
                                
                                // Saves the bytes done for this source so a restart can pass them
                                // as the offset. It also publishes the percent as the
                                // sub-progress.
                                setLastFilePosition(lsrcFn, lenDone);
                                setLastFileProgress(percent.floatValue());
                                lprogress.setSubProgress(percent.doubleValue());
                                publishProgress(lprogress);
                                
                                // Cancellation is checked before shutdown. A cancel returns STOP,
                                // a shutdown returns STOP_TO_RESUME_LATER, and otherwise the copy
                                // continues.
                                return isCancelled() ? ActionToTake.STOP :
                                       isShutDown() ? ActionToTake.STOP_TO_RESUME_LATER :
                                       ActionToTake.CONTINUE;
                            
                            }
                            
                            
                            @Override
                            public void onFinished() {
                                
                            
                            }
                        };
                        
                        if(getFileAction().equals(FileAction.MOVE)) {
                            
                            // The last argument is the saved offset for this source. On a fresh
                            // entry it follows a reset of the saved positions.
                            ldone = lfcm.moveFile(lsrc, ldst, listener, getLastFilePosition(lsrcFn));
                            
                        } else {
                            
                            ldone = lfcm.copyFile(lsrc, ldst, listener, getLastFilePosition(lsrcFn));
                        }
                        
                    } else {
                        
                       FolderIOListener listener = new FolderIOListener() {
                            
                            @Override
                            public void onStarted(FolderInfo fi) {
                                
                            
                            }
                            
                            
                            @Override
                            public void onFinished() {
                                
                            
                            }
                            
                            
                            @Override
                            public IOProgressListener.ActionToTake onFileProgressMade(String canpnicalFileName,
                                                                   long lchunkDone,
                                                                   long fileLenDone,
                                                                   Long fileLenTotal,
                                                                   Double totalPercentDone) {
                                
                                    // For a folder, positions are keyed by each inner file's
                                    // canonical name, while the sub-progress shows the percent for
                                    // the whole folder.
                                    setLastFilePosition(canpnicalFileName, fileLenDone);
                                    setLastFileProgress(totalPercentDone.floatValue());
                                    lprogress.setSubProgress(totalPercentDone.doubleValue());
                                    publishProgress(lprogress);
                                    
                                    return isCancelled() ? IOProgressListener.ActionToTake.STOP :
                                           isShutDown() ? IOProgressListener.ActionToTake.STOP_TO_RESUME_LATER :
                                           IOProgressListener.ActionToTake.CONTINUE;
                            
                            }
                            
                            
                            @Override
                            public IOProgressListener.ActionToTake onFileDone(String canpnicalFileName, int filesDone) {
                                
                                // A finished inner file is recorded and its position dropped. Both
                                // collections are passed back into moveFolder and copyFolder on a
                                // resume.
                                addSubFileDone(canpnicalFileName);
                                removeLastFilePosition(canpnicalFileName);
                                
                                return isCancelled() ? IOProgressListener.ActionToTake.STOP :
                                       isShutDown() ? IOProgressListener.ActionToTake.STOP_TO_RESUME_LATER :
                                       IOProgressListener.ActionToTake.CONTINUE;
                            
                            }
                            
                            
                            @Override
                            public IOProgressListener.ActionToTake onFileNotDone(String fileName, int filesDone, Exception exception) {
                                
                                // A failed inner file does not stop the folder; the rest continue.
                                return IOProgressListener.ActionToTake.CONTINUE;
                            
                            }
                        };
                        
                        if(getFileAction().equals(FileAction.MOVE)) {
                            
                            ldone = lfcm.moveFolder(lsrc, ldst, listener, getLastFilePositions(), getFilesDone());
                            
                        } else {
                            
                            ldone = lfcm.copyFolder(lsrc, ldst, listener, getLastFilePositions(), getFilesDone());
                        }
                        
                    }
                    
                    
                    // ldone is false after a stop, a shutdown or a failure, and each of these is
                    // logged as interrupted.
                    if(ldone) {
                        
                        lprogress.setSubProgress(100);
                        // Only a done entry is counted, and the count picks the done or not-done
                        // message.
                        incCountSomewhatDone();
                        
                    } else {
                        
                        Log.i(KyssConstants.getLogTag(), "PasteTask " + lsrc.getPath() + " -> " + ldst.getPath() + " - interrupted");
                        
                    }
                    
                }
                
                // Resume mode ends after the first pass, even a skipped one, so later entries go
                // through full clash handling.
                setResuming(false);
                
                // A cancel chosen in a clash dialog ends the loop without advancing the index.
                if(lcancel) {
                    
                    break;
                    
                }
                
                // Every entry not stopped by a shutdown advances the index, and only a finished
                // entry leaves the activity's file buffer. An entry stopped by a shutdown stays,
                // so a resume restarts on it.
                if(ldone || !isShutDown()) {
                    
                    incLastFileDone();
                    lprogress.increment(1);
                    publishProgress(lprogress);
                    
                    if(ldone) {
                        
                        ((AbstractFileListActivity) getActivity()).getFileActionBuffer().removeFile(lsrc);
                    }
                }
            
            }
            
            // A cancel takes precedence over the count. For example, with 4 entries, 2 pasted and
            // a cancel on the third, the result is INTERRUPTED.
            if(lcancel || isCancelled()) {
                
                lresult = new DialogResult<>(ResultType.INTERRUPTED, getActivity().getResources().getString(R.string.file_msg_paste_interrupted));
                
            } else if(getCountSomewhatDone() > 0) {
                
                Log.i(KyssConstants.getLogTag(), "PasteTask finishing " + JAdv.sqlNow());
                
                lresult = new DialogResult<>(ResultType.DONE, getActivity().getResources().getString(R.string.file_msg_paste_done));
                
            } else {
                
                lresult = new DialogResult<>(ResultType.DONE, getActivity().getResources().getString(R.string.file_msg_paste_not_done));
                
            }
            
        } catch(Exception elexc) {
            
            Log.w(KyssConstants.getLogTag(), "PasteTask", elexc);
            
            // This also catches InvalidControlSetException from the clash dialogs and I/O
            // exceptions from the canonical path lookup. The exception's message is appended to
            // the error text.
            lresult = new DialogResult<>(ResultType.EXCEPTED, getActivity().getResources().
                    getString(R.string.file_msg_paste_error) + elexc.getLocalizedMessage());
            
        }
        
        return lresult;
    }
    
    
    /**
     * Shows a text input prefilled with the clashing name and six buttons. OK tries the typed
     * name, Skip skips and Overwrite overwrites, while the default POSITIVE_FOR_ALL result cancels
     * the paste in the loop above.
     */
    protected DialogResult<String> showFileExistsDialog(String lmessage, String lfilename) throws InvalidControlSetException {
        
        
        return showTextInputFragment(
                lmessage,
                lfilename,
                new ButtonProp(ButtonType.POSITIVE,
                               getActivity().getResources().getString(android.R.string.ok), false
                               
                ),
                
                new ButtonProp(ButtonType.NEGATIVE,
                               getActivity().getResources().getString(R.string.dialog_button_skip), false
                               
                ),
                
                new ButtonProp(ButtonType.NEUTRAL,
                               getActivity().getResources().getString(R.string.dialog_button_overwrite), false
                               
                ),
                
                new ButtonProp(ButtonType.POSITIVE_FOR_ALL),
                
                new ButtonProp(ButtonType.NEGATIVE_FOR_ALL,
                               getActivity().getResources().getString(R.string.dialog_button_skip_all),
                               false
                ),
                
                new ButtonProp(ButtonType.NEUTRAL_FOR_ALL,
                               getActivity().getResources().getString(R.string.dialog_button_overwrite_all),
                               false
                )
        
        );
    
    }
    
    
    /**
     * Offers no overwrite buttons, so the only results are a new name, skip, cancel or skip-all.
     */
    protected DialogResult<String> showInputAnotherNameDialog(String lmessage, String lfilename) throws InvalidControlSetException {
        
        
        return showTextInputFragment(
                lmessage,
                lfilename,
                new ButtonProp(ButtonType.POSITIVE,
                               getActivity().getResources().getString(android.R.string.ok), false
                               
                ),
                
                new ButtonProp(ButtonType.NEGATIVE,
                               getActivity().getResources().getString(R.string.dialog_button_skip), false
                               
                ),
                
                new ButtonProp(ButtonType.POSITIVE_FOR_ALL),
                
                new ButtonProp(ButtonType.NEGATIVE_FOR_ALL,
                               getActivity().getResources().getString(R.string.dialog_button_skip_all),
                               false
                )
        
        );
    
    }
    
    
    @Override
    protected void onPostExecute(DialogResult<String> result) {
        
        super.onPostExecute(result);
        
        // The base shows a finished run's message only when an entry was done, so a paste that
        // did nothing says so here.
        if(!isShutDown() && getCountSomewhatDone() == 0 && ResultType.DONE.equals(result.getResultType())) {
            
            Toast.makeText(getActivity(), result.getResult(), Toast.LENGTH_SHORT).show();
            
        }
        
        // invalidateOptionsMenu makes Android rebuild the options menu once every buffered file
        // has been pasted and removed.
        if(((AbstractFileListActivity) getActivity()).getFileActionBuffer().isEmpty()) {
            
            getActivity().invalidateOptionsMenu();
            
        }
        
    }
    
    
    @Override
    public TaskResumingObject getTaskResumingObject() {
        
        // Returns the activity only when it implements TaskResumingObject; otherwise it returns
        // null.
        return getActivity() instanceof TaskResumingObject ? (TaskResumingObject) getActivity() : null;
        
    }
    
}
