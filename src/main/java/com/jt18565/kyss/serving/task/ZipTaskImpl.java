/*
 * Packs a list of files or folders into one zip archive as a queued task, reporting progress and
 * the result through the base class's dispatcher. execute turns the paths into Files, reads the
 * compression setting from KYSS.properties (falling back to the setting's default), converts it to
 * a Deflater level and sets it on the FileIOMaster before calling zipEmAll. The listener's
 * onStarted stores the folder info for getDifficulty, and each progress callback refreshes a
 * notification. Any exception, including one from reading the setting, ends in an error
 * notification.
 */
package com.jt18565.kyss.serving.task;

import com.jt18565.aAdv.prop.PropertiesProvider;
import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.KyssConstants;
import com.jt18565.kyss.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import util.io.IOProgressListener;
import util.io.file.FileIOMaster;
import util.io.file.FolderIOListener;
import util.io.file.FolderInfo;

public class ZipTaskImpl extends AbstractTaskImpl {

  /**
   * Source paths, turned into Files in the same order before zipping.
   */
  private List<String> srcs;
  private String dst;
  protected FolderInfo taskInfo;
  /**
   * Handed to zipEmAll; its callbacks run while zipping is in progress.
   */
  private FolderIOListener listener = new FolderIOListener() {
    @Override
    public void onStarted(FolderInfo lfi) {
      taskInfo = lfi;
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
      // Unlike unzipping, the title is the plain "doing" string with no archive name; the text is
      // the current file.
      getNotificationDispatcher().showProgressNotification(
          R.drawable.zip_notification,
          R.drawable.zip_enabled,
          getResources().getString(R.string.service_ntfn_zip_doing),
          canonicalFileName,
          totalPercentDone
      );
      // Never asks zipEmAll to stop, so progress cannot cancel the task.
      return IOProgressListener.ActionToTake.CONTINUE;
    }

    @Override
    public IOProgressListener.ActionToTake onFileNotDone(String canonicalFileName,
                                                         int filesDone,
                                                         Exception exception) {
      return IOProgressListener.ActionToTake.CONTINUE;
    }

    @Override
    public IOProgressListener.ActionToTake onFileDone(String canonicalFileName, int filesDone) {
      return IOProgressListener.ActionToTake.CONTINUE;
    }
  };

  /**
   * The list is kept as given, not copied; the dispatcher must be set separately before execute.
   */
  public ZipTaskImpl(List<String> lsrcs, String ldst) {
    super();
    srcs = lsrcs;
    dst = ldst;
  }

  @Override
  public void execute() {
    Log.i(KyssConstants.getLogTag(), "ZipTaskImpl " + dst);
    try {
      List<File>
          lsrcL = new ArrayList<File>(srcs.size());
      for(String lfn : srcs) {
        lsrcL.add(new File(lfn));
      }
      File
          ldst = new File(dst);
      FileIOMaster
          lfiom = new FileIOMaster();
      // The stored value is looked up by the setting key, with the setting's own default used when
      // none is stored.
      Integer
          lcompr = PropertiesProvider.getValue(getNotificationDispatcher().getContext(),
              "KYSS.properties",
              KyssConstants.SETTING_ZIP_COMPRESSION,
              KyssConstants.SETTING_ZIP_COMPRESSION.getDefaultValue());
      int
          level = KyssConstants.Compression.toDeflaterLevel(lcompr);
      Log.d(KyssConstants.getLogTag(), "Compression level = " + level);
      // Must be set before zipEmAll so the archive is written at this level.
      lfiom.setZipCompression(level);
      boolean
          lok = lfiom.zipEmAll(lsrcL, ldst, listener, null);
      if( lok ) {
        // The progress notification is cleared before the outcome is shown.
        getNotificationDispatcher().removeProgressNotification();
        // Only the success notification receives the destination File as an extra argument.
        getNotificationDispatcher().showNotification(
            R.drawable.zip_notification,
            R.drawable.zip_enabled,
            getResources().getString(R.string.service_ntfn_zip_done),
            getResources().getString(R.string.service_ntfn_into) + " " + dst,
            ldst
        );
      } else {
        getNotificationDispatcher().removeProgressNotification();
        getNotificationDispatcher().showNotification(
            R.drawable.zip_notification,
            R.drawable.zip_enabled,
            getResources().getString(R.string.service_ntfn_zip_failed),
            getResources().getString(R.string.service_ntfn_into)  + " " + dst
        );
      }
    } catch( Exception le ) {
      // Catches every Exception, so failures in path building, property reading or zipping all end
      // up here with the exception's message as the text.
      Log.w(KyssConstants.getLogTag(), "ZipTaskImpl: error while zipping to " + dst + " ", le);
      getNotificationDispatcher().removeProgressNotification();
      getNotificationDispatcher().showNotification(
          R.drawable.zip_notification_error,
          R.drawable.zip_error,
          getResources().getString(R.string.service_ntfn_zip_failed),
          le.getLocalizedMessage()
      );
    }
  }

  @Override
  public long getDifficulty() {
    // Before onStarted has run a fixed 10000 stands in; afterwards the reported total size is
    // used.
    return (taskInfo != null) ? taskInfo.size : 10000;
  }
}
