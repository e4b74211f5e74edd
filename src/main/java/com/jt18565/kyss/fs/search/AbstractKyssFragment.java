/*
 * Provides a base fragment that handles the help action item and tracks its interactive async
 * tasks across configuration changes. The add, remove and get methods share the runningTasks list
 * with the lifecycle methods. When the activity is changing configuration, onSaveInstanceState
 * empties the list and shuts each task down into the outgoing bundle, and resumeTask later passes
 * a saved bundle to the hosting AbstractKyssActivity. Any task still listed at onDestroy is shut
 * down without a bundle.
 */
package com.jt18565.kyss.fs.search;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;

import com.jt18565.aAdv.async.AbstractInteractiveAsyncTask;
import com.jt18565.aAdv.async.TaskResumingObject;
import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.AbstractKyssActivity;
import com.jt18565.kyss.KyssConstants;
import com.jt18565.kyss.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Base fragment (of the activity) for use with the KYSS app
 */
public abstract class AbstractKyssFragment extends Fragment implements TaskResumingObject {

	/**
	 * Holds each task at most once; the two lifecycle methods empty it.
	 */
	private List<AbstractInteractiveAsyncTask<?, ?, ?>> runningTasks = new ArrayList<AbstractInteractiveAsyncTask<?,?,?>>();

    /**
     * Catches actionbar item selections, and executes according code
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The help item is handled here and consumes the event; any other item goes to the
        // framework.
        switch (item.getItemId()) {
        case R.id.menu_help:
            onHelp();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Lets the hosting AbstractKyssActivity resume the tasks of this fragment
     */
    protected void resumeTask(Bundle savedInstanceState){
    	Log.i(KyssConstants.getLogTag(), getClass().getSimpleName()+"$resumeTask");
    	Activity attachedActivity = this.getActivity();
    	// Does nothing when the fragment is detached or the host is not an AbstractKyssActivity.
    	if(attachedActivity != null){
    		Log.i(KyssConstants.getLogTag(), getClass().getSimpleName()+"$resumeTask: there is activity!");
    		if(attachedActivity instanceof AbstractKyssActivity){
    			Log.i(KyssConstants.getLogTag(), getClass().getSimpleName()+"$resumeTask: and it is good!");
    			((AbstractKyssActivity) getActivity()).resumeTask(this, savedInstanceState);
    		}
    	}
    }
        
    /**
     * Actions to use help
     */
    protected abstract void onHelp();

	@Override
	public void addRunningTask(AbstractInteractiveAsyncTask<?, ?, ?> task) {
		// A task that is already listed is ignored, so it is shut down only once later.
		if(!runningTasks.contains(task)){
			runningTasks.add(task);
		}
	}

	@Override
	public List<AbstractInteractiveAsyncTask<?, ?, ?>> getRunningTasks() {
		// Returns the list itself, so changes made by callers affect which tasks get shut down.
		return runningTasks;
	}

	@Override
	public void removeRunningTask(AbstractInteractiveAsyncTask<?, ?, ?> task) {
		runningTasks.remove(task);
	}
	
	/**
	 * On a configuration change, running tasks are shut down into the bundle so they can be resumed
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		Log.i(KyssConstants.getLogTag(), getClass().getSimpleName()+"$onSaveInstanceState");
		// On other saves, tasks stay listed and are shut down in onDestroy instead.
		if(!runningTasks.isEmpty()&&getActivity().isChangingConfigurations()){
			for(int i = 0;i< runningTasks.size();i++){
				try{
					// remove(i--) followed by the loop's i++ always takes index 0, so the list
					// empties: with three tasks the size goes 3, 2, 1, 0. A task is removed before
					// shutDown, so one that throws is still dropped and the loop continues.
					AbstractInteractiveAsyncTask<?,?,?> current = runningTasks.remove(i--);
					current.shutDown(outState);
					Log.i(KyssConstants.getLogTag(), getClass().getSimpleName()+"$onSaveInstanceState: "+current.getClass().getSimpleName()+" bundled!");
				}catch(Exception e){
					Log.w(KyssConstants.getLogTag(), getClass().getSimpleName()+"$onSaveInstanceState: bundling error!", e);
				}
			}
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		Log.i(KyssConstants.getLogTag(), getClass().getSimpleName()+"$onDestroy");
    	if(!runningTasks.isEmpty()){
			for(int i = 0;i< runningTasks.size();i++){
				try{
					// Tasks already bundled in onSaveInstanceState are no longer listed here, so
					// they are not shut down twice.
					AbstractInteractiveAsyncTask<?,?,?> current = runningTasks.remove(i--);
					current.shutDown();
				}catch(Exception e){
					Log.w(KyssConstants.getLogTag(), getClass().getSimpleName()+"$onDestroy: shutting down error!", e);
				}
			}
    	}
		super.onDestroy();
	}
}
