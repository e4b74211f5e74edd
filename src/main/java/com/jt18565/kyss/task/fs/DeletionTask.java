/*
 * Deletes a list of files and folders in the background and reports whether any entry was actually
 * removed. Before deleting, it asks once for confirmation, except when a run resumes after at
 * least one entry was already handled. The run state comes from inherited calls: a done count
 * chooses the final message, and a last-done index lets a later run restart where this one
 * stopped. Folders are removed with FileAdv.deleteFolder and plain files with File.delete. Any
 * exception becomes an EXCEPTED result carrying the exception's message.
 */
package com.jt18565.kyss.task.fs;

import android.app.Activity;

import com.jt18565.aAdv.async.MessageDialog;
import com.jt18565.aAdv.async.MessageDialog.ButtonProp;
import com.jt18565.aAdv.async.MessageDialog.ButtonType;
import com.jt18565.aAdv.async.MessageDialog.DialogResult;
import com.jt18565.aAdv.async.MessageDialog.InvalidControlSetException;
import com.jt18565.aAdv.async.MessageDialog.ResultType;
import com.jt18565.aAdv.async.TaskResumingObject;
import com.jt18565.aAdv.util.io.FileAdv;
import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.KyssConstants;
import com.jt18565.kyss.R;

import java.io.File;
import java.util.List;

/**
 * The SingleProgress type parameter matches the progress object this task builds and publishes
 * while it works through the list.
 */
public class DeletionTask extends AbstractFileTask<MessageDialog.SingleProgress> {

    
    public DeletionTask(Activity lact) {
        super(lact);
    }

    //--------------------------------------------------------------
    @Override
    protected String getProgressDialogTitle() {
        return getActivity().getResources().getString(R.string.dialog_deletion_title);
    }
    

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Opens the progress dialog before the background work starts, with only positive and
        // negative buttons. PasteTask passes true for all three flags; this call passes false,
        // true, false.
        progressDialog(getProgressDialogTitle(), false, true, false, new ButtonProp[]{new ButtonProp(ButtonType.POSITIVE), new ButtonProp(ButtonType.NEGATIVE)});
    }

    
    @SuppressWarnings("SpellCheckingInspection")
    @Override
    protected DialogResult<String> doWorkInBackground(List<File>... params) {
        
        // Only the first list is used. An empty list still asks the question with a count of 0,
        // runs no loop and ends with the not-done message.
        List<File> lfiles = params[0];
        
        DialogResult<String> lresult;
        
        try {
            
            boolean ldoit;
            // A fresh run starts the done count at zero, while a resumed run keeps the earlier
            // count. That way the final message also reflects deletions made before the
            // interruption.
            if(!isResuming())
                setCountSomewhatDone(0);
            
           MessageDialog.SingleProgress lprogress = new MessageDialog.SingleProgress();
            
            
            lprogress.setMaxValue(lfiles.size());
            // Progress starts at the last-done index, so a resumed run shows the entries already
            // handled as complete.
            lprogress.setProgress(getLastFileDone());
            
            
            publishProgress(lprogress);

            // A resume at index 0 still asks again, because nothing had been handled yet.
            if(isResuming() && getLastFileDone()>0){
                
                ldoit = true;
                
            }else{
            
                DialogResult<Object> lryes = showAreYouSureDialog(lfiles.size());

                // Any other result, such as the negative button or a dismissal, leaves ldoit
                // false. Nothing is deleted in that case, and the message depends only on the
                // count kept so far.
                ldoit = ResultType.BUTTON_POSITIVE.equals(lryes.getResultType());
                
            }
            
            if(ldoit){
                
                removeFileSelection();
                
                // Starts at the saved index. For example, with 5 entries and a last-done index of
                // 2, only entries 2, 3 and 4 are handled.
                for(int i = getLastFileDone(); i < lfiles.size(); i++){
                    
                    // Breaking here leaves the index on the current entry, so a later resume
                    // starts with it.
                    if(isStopped()){
                        
                        break;
                    }
                    
                    publishProgress(lprogress);

                    File lfile = lfiles.get(i);

                    // An entry that no longer exists is not counted, but it still advances the
                    // index and the progress below.
                    if(lfile.exists()){
                        
                        if(lfile.isDirectory()){

                            if(FileAdv.deleteFolder(lfile)){

                                Log.i(KyssConstants.getLogTag(), "DeletionTask: \"" + lfile.getName() + "\" deleted!");
                                // Only a successful removal raises the count; a failure is just
                                // logged.
                                incCountSomewhatDone();

                            }else{
                                Log.w(KyssConstants.getLogTag(), "DeletionTask: cannot delete \"" + lfile.getName() + "\"!");
                            }

                        }else{

                            if(lfile.delete()){
                                
                                Log.i(KyssConstants.getLogTag(), "DeletionTask: \"" + lfile.getName() + "\" deleted!");
                                incCountSomewhatDone();
                                
                            }else{
                                Log.w(KyssConstants.getLogTag(), "DeletionTask: cannot delete \"" + lfile.getName() + "\"!");
                            }

                        }


                    }
                    
                    // The index advances whether or not the delete worked, so a failed entry is
                    // not retried on resume.
                    incLastFileDone();
                    lprogress.increment(1);
                    publishProgress(lprogress);

                }
                
            }
            
            // Both branches return DONE and differ only in the text. For example, 3 entries with 1
            // deleted gives the done message, and 0 deleted gives the not-done one.
            if(getCountSomewhatDone() > 0){
                
                lresult = new DialogResult<>(ResultType.DONE, getActivity().getResources().getString(R.string.file_msg_deletion_done));

            }else{
                
                lresult = new DialogResult<>(ResultType.DONE, getActivity().getResources().
                                                               getString(R.string.file_msg_deletion_not_done)
                );
            }
            
        }catch(Exception elexc){
            // This also catches InvalidControlSetException from the confirmation dialog.
            Log.w(KyssConstants.getLogTag(), "DeletionTask", elexc);
            lresult = new DialogResult<>(ResultType.EXCEPTED, getActivity().getResources().
                                                              getString(R.string.file_msg_deletion_error) + elexc.getLocalizedMessage()
            );
        }
        
        return lresult;
    }


    /**
     * Builds a question such as "<text> (3)?" and shows Yes and No buttons. It returns the dialog
     * result that doWorkInBackground compares with BUTTON_POSITIVE.
     */
    protected DialogResult<Object> showAreYouSureDialog(int lfileCount) throws InvalidControlSetException {
        
        return showMessageFragment(
                getActivity(),
                getActivity().getResources().getString(R.string.file_msg_do_you_want_delete) + " (" + lfileCount + ')' + '?',
                new ButtonProp(ButtonType.POSITIVE,getActivity().getResources().getString(android.R.string.yes), false),
                new ButtonProp(ButtonType.NEGATIVE,getActivity().getResources().getString(android.R.string.no), true)
        );
        
    }

    
    @Override
    public TaskResumingObject getTaskResumingObject() {
        
        // Returns the activity only when it implements TaskResumingObject; otherwise it returns
        // null.
        return getActivity() instanceof TaskResumingObject ? (TaskResumingObject) getActivity() : null;
        
    }
}
