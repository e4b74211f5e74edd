/*
 * Unzips one archive into a destination folder as a queued task, reporting progress and the result
 * through the dispatcher set on the base class. The anonymous listener is handed to
 * FileIOMaster.unzip. Its onStarted callback stores the folder info that getDifficulty reads, and
 * each progress callback refreshes a progress notification. After unzip returns true or false, or
 * throws, execute clears the progress notification and shows a done, failed or error notification.
 */
package com.jt18565.kyss.serving.task;

import com.jt18565.aAdv.util.io.FileAdv;
import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.KyssConstants;
import com.jt18565.kyss.R;
import com.jt18565.kyss.serving.TediousTaskOverwrites;

import java.io.File;

import util.io.IOOperationException;
import util.io.IOProgressListener;
import util.io.file.FileIOMaster;
import util.io.file.FolderIOListener;
import util.io.file.FolderInfo;
import util.jAdv.JAdv;

public class UnzipTaskImpl extends AbstractTaskImpl {

  /**
   * The archive path; its file name also appears in the progress title.
   */
  protected String src;
  private String dst;
  /**
   * Only OVERWRITE_ALL makes unzip overwrite existing files.
   */
  private TediousTaskOverwrites doOver;
  /**
   * Written by the listener's onStarted during unzip, so it stays null until extraction starts.
   */
  protected FolderInfo taskInfo;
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
      Log.i(KyssConstants.getLogTag(), "UnzipTaskImpl onFileProgressMade:  " + totalPercentDone);
      // The title is the "doing" string plus the archive's file name, the text is the file now
      // being written, and the bar shows the total percentage.
      getNotificationDispatcher().showProgressNotification(
          R.drawable.unzip_notification,
          R.drawable.unzip_enabled,
          getResources().getString(R.string.service_ntfn_unzip_doing)
              + " " + FileAdv.getFileName(src),
          canonicalFileName,
          totalPercentDone
      );
      // The progress listeners here never ask unzip to stop, so the task cannot be cancelled from
      // them.
      return IOProgressListener.ActionToTake.CONTINUE;
    }

    @Override
    public IOProgressListener.ActionToTake onFileNotDone(String canonicalFileName,
                                                         int filesDone,
                                                         Exception exception) {
      // A file that could not be extracted does not stop the rest.
      return IOProgressListener.ActionToTake.CONTINUE;
    }

    @Override
    public IOProgressListener.ActionToTake onFileDone(String canonicalFileName, int filesDone) {
      return IOProgressListener.ActionToTake.CONTINUE;
    }
  };

  /**
   * Only the paths and overwrite mode are stored; setNotificationDispatcher must still be called
   * before execute, since every notification goes through it.
   */
  public UnzipTaskImpl(String lsrc, String ldst, TediousTaskOverwrites loverwrite) {
    super();
    src = lsrc;
    dst = ldst;
    doOver = loverwrite;
  }

  @Override
  public void execute() {
    Log.i(KyssConstants.getLogTag(), "UnzipTaskImpl " + src + " " + dst + " " + doOver);
    try {
      File
          lsrc = new File(src),
          ldst = new File(dst);
      FileIOMaster
          lfiom = new FileIOMaster();
      boolean
          lok = lfiom.unzip(lsrc, ldst, JAdv.equals(doOver, TediousTaskOverwrites.OVERWRITE_ALL), listener, null);
      if( lok ) {
        // The progress notification is cleared before the outcome is shown.
        getNotificationDispatcher().removeProgressNotification();
        // Only the success notification receives the destination File as an extra argument.
        getNotificationDispatcher().showNotification(
            R.drawable.unzip_notification,
            R.drawable.unzip_enabled,
            getResources().getString(R.string.service_ntfn_unzip_done),
            src + " " + getResources().getString(R.string.service_ntfn_into)  + " " + dst,
            ldst
        );
      } else {
        getNotificationDispatcher().removeProgressNotification();
        getNotificationDispatcher().showNotification(
            R.drawable.unzip_notification,
            R.drawable.unzip_enabled,
            getResources().getString(R.string.service_ntfn_unzip_failed),
            src
        );
      }
    } catch( IOOperationException le ) {
      // Only IOOperationException is caught here; any other exception leaves execute without a
      // final notification.
      Log.w(KyssConstants.getLogTag(), "UnzipTaskImpl: error while unzipping " + src + " to " + dst + " ", le);
      getNotificationDispatcher().removeProgressNotification();
      getNotificationDispatcher().showNotification(
          R.drawable.unzip_notification_error,
          R.drawable.unzip_error,
          getResources().getString(R.string.service_ntfn_unzip_failed),
          src + ": " + le.getLocalizedMessage()
      );
    }
  }

  @Override
  public long getDifficulty() {
    // Before onStarted has run, a fixed 10000 stands in; afterwards the reported size is used, for
    // example 5000000 for a 5000000-byte archive.
    return (taskInfo != null) ? taskInfo.size : 10000;
  }
}
