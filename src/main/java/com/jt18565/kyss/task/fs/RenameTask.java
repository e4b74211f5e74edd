/*
 * Renames one file or folder to a name the user types, and asks again while that name already
 * exists in the same parent folder. Each typed name is stored with setFileNameConstructed, so a
 * resumed run reopens the dialog with it. A fresh run first stores the target and its current
 * name. The result is DONE when renameTo succeeds, INTERRUPTED when the user cancels or the rename
 * fails, and EXCEPTED on any exception.
 */
package com.jt18565.kyss.task.fs;

import android.app.Activity;

import com.jt18565.aAdv.async.MessageDialog.ButtonProp;
import com.jt18565.aAdv.async.MessageDialog.ButtonType;
import com.jt18565.aAdv.async.MessageDialog.DialogResult;
import com.jt18565.aAdv.async.MessageDialog.ResultType;
import com.jt18565.aAdv.async.TaskResumingObject;
import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.KyssConstants;
import com.jt18565.kyss.R;

import java.io.File;

public class RenameTask extends AbstractSingleFileTask {

    
    public RenameTask(Activity lact) {
        super(lact);
    }

    
    
    @Override
    protected DialogResult<String> doWorkInBackground(File... marg) {
    
        DialogResult<String> result;
        
        try{

            // A fresh run stores the target and uses its current name as the dialog default. A
            // resumed run skips this and shows the stored name instead.
            if(!isResuming()){

                setFileTodo(marg);
                setFileNameConstructed(marg[0].getName());

            }
            
            // The first prompt offers OK and Cancel. Only OK leads to a rename attempt.
            DialogResult<String> lr = inputDialog(
                    
                    getActivity().getResources().getString(R.string.dialog_rename_title),
                    
                    getActivity().getResources().getString(R.string.input_file_name_message_new),

                    getFileNameConstructed(),

                    new ButtonProp[]{
                            
                            new ButtonProp(ButtonType.POSITIVE,
                                                getActivity().getResources().getString(R.string.dialog_button_ok),
                                                false,
                                                true
                            ),
                            new ButtonProp(ButtonType.NEGATIVE,
                                                getActivity().getResources().getString(R.string.dialog_button_cancel),
                                                false,
                                                true
                            )

                        }
                    
            );
            
            if(lr.getResultType().equals(ResultType.BUTTON_POSITIVE)) {

                // The name is stored before the clash check, so a resume shows the latest typed
                // name.
                setFileNameConstructed(lr.getResult());
                
                // The new name resolves against the same parent. For example, /a/b.txt with
                // "c.txt" typed becomes /a/c.txt.
                File lnew = new File(marg[0].getParentFile(), lr.getResult());
                
                // Stops once the name is free or the user picks anything but OK. Each re-prompt is
                // prefilled with the clashing name.
                while(lnew.exists() && lr.getResultType().equals(ResultType.BUTTON_POSITIVE)) {
                    
                    lr = inputDialog(
                        
                            getActivity().getResources().getString(R.string.dialog_rename_title),
                                    
                            getActivity().getResources().getString(R.string.input_file_name_message_folder_exists) +". " +
                                    getActivity().getResources().getString(R.string.input_file_name_message_another),

                            lr.getResult(),
                                    
                            new ButtonProp[]{
                                    
                                    new ButtonProp(ButtonType.POSITIVE,
                                            getActivity().getResources().getString(R.string.dialog_button_ok),
                                            false,
                                            true
                                    ),
                                    new ButtonProp(ButtonType.NEGATIVE,
                                            getActivity().getResources().getString(R.string.dialog_button_cancel),
                                            false,
                                            true
                                    )
                                    
                            }
                            
                    );
        
                    // The name is stored even on Cancel; the loop then exits because the result is
                    // no longer positive.
                    setFileNameConstructed(lr.getResult());

                    lnew = new File(marg[0].getParentFile(), lr.getResult());
                    
                }
                
                
                // A positive result here means the loop ended on a free name.
                if(lr.getResultType().equals(ResultType.BUTTON_POSITIVE)){

                    // A false return from renameTo yields INTERRUPTED with the not-done message
                    // rather than an error.
                    if(marg[0].renameTo(lnew)){
                                
                        result = new DialogResult<>(ResultType.DONE,
                                                            getActivity().getResources().getString(R.string.file_msg_renaming_done)
                        );
                                
                    }else{
                        
                        result = new DialogResult<>(ResultType.INTERRUPTED,
                                                            getActivity().getResources().getString(R.string.file_msg_renaming_not_done)
                        );
                                
                    }
                    
                }else

                    result = new DialogResult<>(ResultType.INTERRUPTED,
                                                        getActivity().getResources().getString(R.string.file_msg_renaming_not_done)
                    );
            
            }else

                result = new DialogResult<>(ResultType.INTERRUPTED,
                                                    getActivity().getResources().getString(R.string.file_msg_renaming_not_done)
                );
                
        }catch(Exception elexc){
            
            Log.w(KyssConstants.getLogTag(), "CreateFolderTask", elexc);
            
            // Any exception, including one from a dialog, gives EXCEPTED with its message
            // appended.
            result = new DialogResult<>(ResultType.EXCEPTED,
                                                getActivity().getResources().getString(R.string.file_msg_renaming_error) +
                                                elexc.getLocalizedMessage()
            );

        }

        return result;
        
    }


    
    @Override
    public TaskResumingObject getTaskResumingObject() {

        // Returns the activity only when it implements TaskResumingObject; otherwise it returns
        // null.
        return getActivity() instanceof TaskResumingObject ? (TaskResumingObject) getActivity() : null;

    }
}
