/*
 * A queued task that delivers the onStarted callback with the folder info on a TaskQueue thread,
 * so the listener runs off the caller's thread. It counts as difficulty 1 when queues are weighed.
 */
package util.io.file;

import util.TaskQueue;

public class FolderIOStartTask implements TaskQueue.Task {
    private FolderIOListener listener;
    private FolderInfo folderInfo;
    
    public FolderIOStartTask (FolderIOListener listener, FolderInfo folderInfo){
        this.listener = listener;
        this.folderInfo = folderInfo;
    }

    @Override
    public void execute() {
        listener.onStarted(folderInfo);
    }

    @Override
    public long getDifficulty() {
        return 1;
    }

}
