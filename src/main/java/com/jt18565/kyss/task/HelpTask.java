/*
 * Extracts the zipped help HTML resource on a background thread and then opens the help in the
 * activity. execute restores a two-string argument array from a Bundle and runs the task on the
 * thread-pool executor: args[0] goes to the extractor, and on success args[1] goes to launchHelp.
 * An indeterminate dialog with a cancel button is shown while it runs; a cancelled or failed
 * extraction deletes the help file. On success, the resource checksum is saved in KYSS.properties,
 * and failures are shown as toasts.
 */
package com.jt18565.kyss.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.jt18565.aAdv.async.AbstractInteractiveAsyncTask;
import com.jt18565.aAdv.async.MessageDialog;
import com.jt18565.aAdv.async.TaskResumingObject;
import com.jt18565.aAdv.prop.PropertiesProvider;
import com.jt18565.aAdv.util.io.ResourceExtractor;
import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.AbstractKyssActivity;
import com.jt18565.kyss.KyssConstants;
import com.jt18565.kyss.R;

import java.io.File;

import util.io.IOProgressListener;
import util.io.file.FolderIOListener;
import util.io.file.FolderInfo;

/**
 * Extracts the zipped help resource and launches the help when done.
 */
public class HelpTask
    extends AbstractInteractiveAsyncTask<String, Object, MessageDialog.DialogResult<String>> {

  /**
   * Keeps the activity, which is later used for resources, the dialog and launching the help.
   */
  public HelpTask(Activity lactivity) {
    super(lactivity);
  }

  /**
   * Bundle key for the argument array, prefixed through makeBundleKey.
   */
  public static final String BK_HELP_ARGS = "FBA_HelpArgs";

  //==== State =========================================================================

  private String[] args = null;

  //==== Bundling ======================================================================

  @Override
  public AbstractInteractiveAsyncTask<String, Object, MessageDialog.DialogResult<String>> execute(Bundle lbundle) {
    // Arguments come only from the bundle; if the key is missing, args is null, and an array
    // shorter than two also fails on the next line.
    fromBundle(lbundle);
    // Only the first two strings are passed to doWorkInBackground.
    return (HelpTask)super.executeOnExecutor(
        AsyncTask.THREAD_POOL_EXECUTOR,
        new String[]{ args[0], args[1] });
  }

  @Override
  public void fromBundle(Bundle lbundle) {
    // synchMonitor guards args, which the worker thread also writes.
    synchronized( synchMonitor ) {
      args = lbundle.getStringArray(makeBundleKey(BK_HELP_ARGS));
    }
  }

  @Override
  public void toBundle(Bundle lbundle) {
    synchronized( synchMonitor ) {
      // When args was never set, the key is simply left out.
      if( args != null ) {
        lbundle.putStringArray(makeBundleKey(BK_HELP_ARGS), args);
      }
    }
  }

  //==== Job ===========================================================================

  @Override
  protected void onPreExecute() {
    // Shows the help title with a cancel button while extraction runs.
    progressDialogIndef(
        getActivity().getResources().getString(R.string.dialog_help_title),
        true,
        false,
        new MessageDialog.ButtonProp(
            MessageDialog.ButtonType.NEGATIVE,
            getActivity().getResources().getString(R.string.dialog_button_cancel),
            true,
            new View.OnClickListener() {
              public void onClick(View view) {
                  // cancel(true) requests an interrupt; AsyncTask then calls onCancelled instead
                  // of onPostExecute.
                  cancel(true);
              }
            },
            true
        )
    );
  }

  @Override
  protected MessageDialog.DialogResult<String> doWorkInBackground(String... args) {
    MessageDialog.DialogResult<String> ldr;
    try {
      synchronized( synchMonitor ) {
        // Stored so toBundle can save the arguments while the task is running.
        this.args = args;
      }
      FolderIOListener
          listener = new FolderIOListener() {
            @Override
            public void onStarted(FolderInfo lfi) {
            }

            @Override
            public void onFinished() {
            }

            @Override
            public IOProgressListener.ActionToTake onFileProgressMade(String canonicalFileName,
                                                                      long lchunkDone,
                                                                      long fileLenDone,
                                                                      Long fileLenTotal,
                                                                      Double totalPercentDone) {
              Log.d(KyssConstants.getLogTag(), "HelpTask onProgressMade: " + fileLenDone);
              // Checked on every progress chunk; once stopped, the partly written help file is
              // deleted and STOP is returned.
              if( HelpTask.this.isStopped() ) {
                HelpTask.this.removeHelpFile();
                return IOProgressListener.ActionToTake.STOP;
              }
              return IOProgressListener.ActionToTake.CONTINUE;
            }

            @Override
            public IOProgressListener.ActionToTake onFileNotDone(String canonicalFileName, int filesDone, Exception exception) {
              return IOProgressListener.ActionToTake.CONTINUE;
            }

            @Override
            public IOProgressListener.ActionToTake onFileDone(String canonicalFileName, int filesDone) {
              return IOProgressListener.ActionToTake.CONTINUE;
            }
          };
      // A false return, such as after a STOP, is treated as an interruption.
      if( new ResourceExtractor().extractZippedResource(getActivity(), R.raw.html, args[0], listener) ) {
        // The checksum is computed and saved only after a successful extraction.
        long
            lnewChs = new ResourceExtractor().getResourceChecksum(getActivity(), R.raw.html);
        PropertiesProvider.putValue(getActivity(),
            "KYSS.properties",
            KyssConstants.HELP_RESOURCE_CHECK_SUM,
            Long.valueOf(lnewChs));
        Log.w(KyssConstants.getLogTag(), "HelpTask doInBackground: " + lnewChs);
        // A DONE result carries args[1], which onPostExecute passes to launchHelp.
        ldr = new MessageDialog.DialogResult<String>(MessageDialog.ResultType.DONE, args[1]);
      } else {
        // The partly written help file is deleted.
        removeHelpFile();
        ldr = new MessageDialog.DialogResult<String>(MessageDialog.ResultType.INTERRUPTED,
            getActivity().getResources().getString(R.string.help_msg_interupted));
      }
    } catch( Exception le ) {
      // Any exception becomes an EXCEPTED result whose text is the error string followed by the
      // exception message.
      Log.w(KyssConstants.getLogTag(), "HelpTask failed", le);
      ldr = new MessageDialog.DialogResult<String>(MessageDialog.ResultType.EXCEPTED,
          getActivity().getResources().getString(R.string.error_help_extraction) + le.getMessage());
    }
    return ldr;
  }

  protected void removeHelpFile() {
    try {
      // The activity is assumed to be an AbstractKyssActivity; any exception here, including a
      // failed cast, is only logged.
      new File(((AbstractKyssActivity)getActivity()).getHelpFilePath()).delete();
    } catch( Exception lme ) {
      Log.w(KyssConstants.getLogTag(), "HelpTask: Help file deletion failed", lme);
    }
  }

  @Override
  protected void onPostExecute(MessageDialog.DialogResult<String> result) {
    super.onPostExecute(result);
    // Only DONE opens the help; every other result becomes a long toast.
    if( result.getResultType().equals(MessageDialog.ResultType.DONE) ) {
      ((AbstractKyssActivity)getActivity()).launchHelp(result.getResult());
    } else {
      // An EXCEPTED text already carries the error prefix and is shown as is; for INTERRUPTED, the
      // error string, a space and the interruption message are joined.
      makeToast( getActivity(),
          result.getResultType().equals(MessageDialog.ResultType.EXCEPTED) ? result.getResult()
          : getActivity().getResources().getString(R.string.error_help_extraction)
          + " " + result.getResult(), Toast.LENGTH_LONG );
    }
  }

  @Override
  protected void onCancelled(MessageDialog.DialogResult<String> result) {
    super.onCancelled(result);
    // Shown after cancellation in place of onPostExecute's handling.
    Toast.makeText(getActivity(), R.string.help_msg_interupted, Toast.LENGTH_LONG).show();
  }

  @Override
  public TaskResumingObject getTaskResumingObject() {
    // Returns null when the activity does not implement TaskResumingObject.
    return (getActivity() instanceof TaskResumingObject) ? (TaskResumingObject)getActivity() : null;
  }
}
