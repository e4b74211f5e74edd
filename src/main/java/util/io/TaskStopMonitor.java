/*
 * Holds the action chosen by a listener and is shared across threads through synchronized methods.
 * Once STOP is set it stays, so a later CONTINUE or STOP_TO_RESUME_LATER cannot undo a cancel.
 */
package util.io;

import util.io.IOProgressListener.ActionToTake;

public class TaskStopMonitor {
    
    private ActionToTake action = ActionToTake.CONTINUE;
    
    public synchronized boolean isStopped() {
        return (action != null && (action.equals(ActionToTake.STOP) || action.equals(ActionToTake.STOP_TO_RESUME_LATER)));
    }

    public synchronized boolean isToBeResumed() {
        return (action != null && action.equals(ActionToTake.STOP_TO_RESUME_LATER));
    }

    public synchronized void setAction(ActionToTake action){
        if (!this.action.equals(ActionToTake.STOP)) {
            this.action = action;
        }
    }
}
