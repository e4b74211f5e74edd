/*
 * Callbacks for work over a folder's files: a start call with the folder info, per-file progress,
 * per-file success or failure with a task number, and a finish call. The per-file callbacks return
 * an action telling whether to go on.
 */
package util.io.file;

import util.io.IOProgressListener;

public interface FolderIOListener {
    public void onStarted(FolderInfo folderInfo);
    public IOProgressListener.ActionToTake onFileProgressMade(String path, final long currentIORead, long totalIORead, Long fileLenTotal, Double percentage);
    public IOProgressListener.ActionToTake onFileDone(String filePath, int currentTaskNumber);
    public IOProgressListener.ActionToTake onFileNotDone(String filePath, int currentTaskNumber, Exception e);
    public void onFinished();
}
