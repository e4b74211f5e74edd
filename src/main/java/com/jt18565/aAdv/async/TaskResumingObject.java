/*
 * Contract for an object that keeps a list of running `AbstractInteractiveAsyncTask` instances,
 * adding and removing them.
 */
package com.jt18565.aAdv.async;

import java.util.List;

public interface TaskResumingObject {
    public void addRunningTask(AbstractInteractiveAsyncTask<?, ?, ?> ltask);
    
    public void removeRunningTask(AbstractInteractiveAsyncTask<?, ?, ?> ltask);

    public List<AbstractInteractiveAsyncTask<?, ?, ?>> getRunningTasks();
}
