/*
 * A queued task that hands one progress step to an IOProgressListener on a TaskQueue thread. It
 * stores the listener's answer in a shared TaskStopMonitor, so the worker doing the IO can check
 * whether to stop while notifications run on another thread.
 */
package util.io;

import util.TaskQueue;

public class IONotificationTask implements TaskQueue.Task {
    
    private IOProgressListener listener = null;
    private long chunkDone;
    private long lenDone;
    private Long totalLen;
    private TaskStopMonitor stopMonitor;
    private Long mac;

    public IONotificationTask(IOProgressListener listener, long chunkDone, long lenDone, long currentMAC, Long totalLen, TaskStopMonitor stopMonitor){
        this.listener = listener;
        this.chunkDone = chunkDone;
        this.lenDone = lenDone;
        this.totalLen = totalLen;
        this.stopMonitor = stopMonitor;
        // Only this constructor sets mac; the other leaves it null, and null is what reaches the
        // listener.
        mac = new Long(currentMAC);
    }
    
    public IONotificationTask(IOProgressListener listener, long chunkDone, long lenDone, Long totalLen, TaskStopMonitor stopMonitor){
        this.listener = listener;
        this.chunkDone = chunkDone;
        this.lenDone = lenDone;
        this.totalLen = totalLen;
        this.stopMonitor = stopMonitor;
    }
    
    @Override
    public void execute() {
        Double prc = null;
        if (totalLen != null){
            // With lenDone 512 and totalLen 2048 this gives 25.0. With no total, prc stays null. A
            // zero total gives Infinity, or NaN when lenDone is also 0, rather than an exception.
            prc = new Double(100. * lenDone / totalLen);
        }
        
        stopMonitor.setAction(listener.onProgressMade(chunkDone, lenDone, mac, totalLen, prc));
    }

    @Override
    public long getDifficulty() {
        return 1;
    }
    

}
