/*
 * Shows the results of a file search in a fragment: startSearch launches a FileSearchTask that
 * walks the file system through FileSearchMaster on a pool thread, appends each match to the list
 * adapter and reports each folder it passes. The adapter's data-set observer keeps the found-count
 * label and the select-all toggle in step, and a change of item selection re-runs
 * onPrepareOptionsMenu to enable the file actions. When the fragment saves state outside a
 * configuration change, running tasks are shut down into a Bundle that is also stored in
 * PropertiesProvider. onStart picks that Bundle up and resumes the search if no task is running,
 * while onCreate, onDetach and onDestroy discard it. The view helpers skip their work while the
 * activity is finishing or changing configuration.
 */
package com.jt18565.kyss.fs.search;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jt18565.aAdv.async.AbstractInteractiveAsyncTask;
import com.jt18565.aAdv.async.MessageDialog;
import com.jt18565.aAdv.async.TaskResumingObject;
import com.jt18565.aAdv.prop.NamedProperty;
import com.jt18565.aAdv.prop.PropertiesProvider;
import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.AbstractFileListActivity;
import com.jt18565.kyss.AbstractKyssActivity;
import com.jt18565.kyss.KyssConstants;
import com.jt18565.kyss.R;
import com.jt18565.kyss.fs.fileview.AbstractFileListView;
import com.jt18565.kyss.fs.fileview.ImageButton;
import com.jt18565.kyss.fs.fileview.ImageToggleButton;
import com.jt18565.kyss.fs.fileview.OnFileViewListener;
import com.jt18565.kyss.task.HelpTask;

import java.io.File;
import java.util.List;

import util.InvalidArgumentException;
import util.io.IOProgressListener;
import util.io.file.FileFoundListener;
import util.io.file.FileSearchMaster;
import util.io.file.SearchConditions;

public class SearchResults extends AbstractKyssFragment {
	/**
	 * Set in onCreateView only when the list view is a FoundFilesListView; otherwise it stays
	 * null, which is why most lifecycle callbacks check it before use.
	 */
	private FoundFilesListAdapter	foundFilesListAdapter;
	
    /**
     * Key under which a saved task Bundle is kept in PropertiesProvider between
     * onSaveInstanceState and onStart; its default is null, so a missing entry reads back as null.
     */
    private NamedProperty<Bundle> FRAGMENT_BUNDLE = 
            new NamedProperty<Bundle>("SearchResultsBundle", Bundle.class, null);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(KyssConstants.getLogTag(), getClass().getSimpleName() + "$onCreate");

        // A Bundle left over from an earlier instance is dropped so that onStart does not resume a
        // stale search; a failed removal is ignored and creation goes on.
        try {
            // clean up the land
            PropertiesProvider.removeValue(FRAGMENT_BUNDLE);
            Log.i(KyssConstants.getLogTag(), getClass().getSimpleName() + "$onCreate: removed temp data");

        } catch (InvalidArgumentException e) {

        }

        setHasOptionsMenu(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(KyssConstants.getLogTag(), getClass().getSimpleName() + "$onCreateView");

        final View v = inflater.inflate(R.layout.search_results_fragment, container, false);

        // The overload that takes a root view is used here because the layout is inflated without
        // attaching, so activity.findViewById could not yet reach these views.
        showProgress(false, v);
        
        View res = v.findViewById(R.id.search_results_file_list);
        // Listeners, the adapter and the observer are wired only for a FoundFilesListView; with
        // any other view, foundFilesListAdapter stays null.
        if (res != null && res instanceof FoundFilesListView) {
            FoundFilesListView listView = (FoundFilesListView) res;

            foundFilesListAdapter = listView.getFileListAdapter();
            
            listView.setOnFileViewPressed(new OnFileViewListener(getActivity()));
            listView.setOnGoToFileFolderPressed(new OnGoToFileFolderListener(getActivity()));
            // Any change of selection invalidates the options menu, so onPrepareOptionsMenu
            // recomputes which file actions are enabled.
            listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					getActivity().invalidateOptionsMenu();
				}
				
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					getActivity().invalidateOptionsMenu();					
			        Log.i(KyssConstants.getLogTag(), "SearchResults.OnItemSelectedListener onItemSelected: ");
				}
			});
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// A tap opens the item only when explorer settings exist and ask for
					// open-on-touch, and only for a plain file; folders and other item types are
					// ignored.
					if (((AbstractFileListActivity)getActivity()).getExplorerSettings() != null
							&& ((AbstractFileListActivity)getActivity()).getExplorerSettings().getOpenOnTouch()
						&& parent != null) {
						Object obj = parent.getItemAtPosition(position);
						
						if (obj instanceof File && ((File)obj).isFile())
							((AbstractFileListActivity)getActivity()).onOpenFile((File)obj);
					}
				}
			});

            // Each change to the adapter refreshes the found count and the select-all toggle; both
            // helpers post their view work through runOnUiThread, so they do not depend on the
            // calling thread.
            foundFilesListAdapter.registerDataSetObserver(new DataSetObserver() {

                @Override
                public void onChanged() {
                    updateItemsFound();
                    enableSelectAll();
                }
            });
        }
        
        res = v.findViewById(R.id.search_results_select_all);
        if (res != null) {
        	// The toggle starts disabled and unchecked; enableSelectAll turns it on once the list
        	// holds at least one item.
        	res.setEnabled(false);
        	((ImageToggleButton)res).setChecked(false);
        	((ImageToggleButton)res).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (v instanceof ImageToggleButton) {
						// The list is reached through the root view of the clicked toggle, and the
						// toggle's new checked state decides whether every item is selected or
						// cleared; the menu is then refreshed because the selection changed.
						View res = v.getRootView().findViewById(R.id.search_results_file_list);
						if (res != null && res instanceof FoundFilesListView) {
							((FoundFilesListView)res).selectAll(((ImageToggleButton)v).isChecked());
							if (getActivity() != null)
								getActivity().invalidateOptionsMenu();
						}
					}
				}
			});
        }
        
        res = v.findViewById(R.id.search_results_stop);
        if (res != null) {
        	((ImageButton)res).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Stops every running task without keeping its state, unlike
					// onSaveInstanceState.
					shutDownTasks();
				}
			});
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(KyssConstants.getLogTag(), getClass().getSimpleName() + "$onActivityCreated: " + savedInstanceState);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        Log.i(KyssConstants.getLogTag(), getClass().getSimpleName() + "$onViewStateRestored: ");
        super.onViewStateRestored(savedInstanceState);

        // The path label is rebuilt from the adapter's search folder and the file observer
        // restarted before resumeTask runs with the restored state, which may be null on a first
        // start.
        if (getFoundFilesListAdapter() != null) {
            restoreFilePath();
            getFoundFilesListAdapter().startFileObserver();
        }

        resumeTask(savedInstanceState);
    }

    /**
     *  Shuts the running tasks down and keeps their state,
     *  unless the activity is changing configurations
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (!getRunningTasks().isEmpty() && !getActivity().isChangingConfigurations()) {
            // remove(i--) drains the list from the front: with two tasks, i=0 removes the first, i
            // drops to -1 and the loop brings it back to 0, which removes the second and leaves
            // size 0. Each task is removed before shutDown, so a task that throws is still
            // dropped, and every task writes into the same outState, which is stored again after
            // each one.
            for (int i = 0; i < getRunningTasks().size(); i++)
                try {
                    AbstractInteractiveAsyncTask<?, ?, ?> task = getRunningTasks().remove(i--);
                    task.shutDown(outState);
                    PropertiesProvider.putValue(FRAGMENT_BUNDLE, outState);
                    Log.i(KyssConstants.getLogTag(), getClass().getSimpleName() + "$onSaveInstanceState: " + task.getClass().getSimpleName() + " bundled!");
                } catch (Exception e) {
                    Log.w(KyssConstants.getLogTag(), getClass().getSimpleName() + "$onSaveInstanceState: bundling errror!");
                }
        }
    }

    protected void shutDownTasks() {
        // Same draining loop as in onSaveInstanceState: each pass removes index 0, and a task
        // whose shutDown throws has already left the list.
        for (int i = 0; i < getRunningTasks().size(); i++) {
            try {
                AbstractInteractiveAsyncTask<?, ?, ?> task = getRunningTasks().remove(i--);
                task.shutDown();
                Log.i(KyssConstants.getLogTag(), getClass().getSimpleName() + "$shutDownTasks: " + task.getClass().getSimpleName() + " stopped!");
            } catch (Exception e) {
                Log.w(KyssConstants.getLogTag(), getClass().getSimpleName() + "$shutDownTasks: stopping errror!");
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i(KyssConstants.getLogTag(), getClass().getSimpleName() + "$onAttach");
    }

    @Override
    public void onDetach() {
        Log.i(KyssConstants.getLogTag(), getClass().getSimpleName() + "$onDetach");

        // The stored Bundle is discarded when the fragment leaves its activity, so it is never
        // resumed into another one; a failed removal is ignored.
        try {
            // clean up the land
            PropertiesProvider.removeValue(FRAGMENT_BUNDLE);
            Log.i(KyssConstants.getLogTag(), getClass().getSimpleName() + "$onDetach: removed temp data");

        } catch (InvalidArgumentException e) {

        }

        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // clean up the land
        try {
            // The stored Bundle is dropped again here, and cached thumbnails are released if the
            // adapter exists.
            PropertiesProvider.removeValue(FRAGMENT_BUNDLE);
            Log.i(KyssConstants.getLogTag(), getClass().getSimpleName() + "$onDestroy: removed temp data");

        } catch (InvalidArgumentException e) {

        }

        if (getFoundFilesListAdapter() != null)
            getFoundFilesListAdapter().clearThumbnailMap();

        super.onDestroy();
    }
    
    /**
     * Shows or hides the passed-folder label, the stop button and the spinning ring together.
     * Views are found through the activity, so this works only after the fragment's view is
     * attached; the spinner's animation is cleared first so a repeated show does not stack a
     * second rotation.
     */
    protected void showProgress(boolean show) {
    	Activity activity = getActivity();
    	
    	if (activity != null && !activity.isChangingConfigurations() && !activity.isFinishing()) {
	        View res = activity.findViewById(R.id.search_results_folder_passed_by);
	        if (res != null)
	        	res.setVisibility(show ? View.VISIBLE : View.GONE);

	        res = activity.findViewById(R.id.search_results_stop);
	        if (res != null)
	        	res.setVisibility(show ? View.VISIBLE : View.GONE);

	        res = activity.findViewById(R.id.search_progress);
	        if (res != null) {
	        	((ImageView)res).clearAnimation();
	        	if (show) {
	        		((ImageView)res).setVisibility(View.VISIBLE);
			        Animation rotation = AnimationUtils.loadAnimation(activity, R.anim.progress_ring_ra);
			        ((ImageView)res).startAnimation(rotation);
	        	} else {
	        		((ImageView)res).setVisibility(View.GONE);
	        	}
	        }
    	}
    }

    /**
     * Same as showProgress(boolean) but searches the given root view, for use before that view is
     * attached to the activity.
     */
    protected void showProgress(boolean show, View view) {
        Activity activity = getActivity();

        if (activity != null && !activity.isChangingConfigurations() && !activity.isFinishing()) {
            View res = view.findViewById(R.id.search_results_folder_passed_by);
            if (res != null)
                res.setVisibility(show ? View.VISIBLE : View.GONE);

            res = view.findViewById(R.id.search_results_stop);
            if (res != null)
                res.setVisibility(show ? View.VISIBLE : View.GONE);

            res = view.findViewById(R.id.search_progress);
            if (res != null) {
                ((ImageView)res).clearAnimation();
                if (show) {
                    ((ImageView)res).setVisibility(View.VISIBLE);
                    Animation rotation = AnimationUtils.loadAnimation(activity, R.anim.progress_ring_ra);
                    ((ImageView)res).startAnimation(rotation);
                } else {
                    ((ImageView)res).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows the path exactly as the File holds it (getPath), whereas restoreFilePath shows the
     * absolute path of the adapter's search folder.
     */
    protected void showFilePath(File file) {
    	Activity activity = getActivity();
    	
        if (activity != null && !activity.isChangingConfigurations() && !activity.isFinishing()) {
	        View res = activity.findViewById(R.id.search_results_path);
	        if (res != null && res instanceof TextView)
	        	((TextView)res).setText(file.getPath());
        }
    }

    protected void restoreFilePath() {
        Activity activity = getActivity();

        // Nothing changes when the adapter is missing or has no search folder, so the label keeps
        // its old text.
        if (activity != null && !activity.isChangingConfigurations() && !activity.isFinishing() && getFoundFilesListAdapter() != null) {
            View res = activity.findViewById(R.id.search_results_path);
            if (res != null && res instanceof TextView)
                if (getFoundFilesListAdapter().getSearchDir() != null)
                    ((TextView) res).setText(getFoundFilesListAdapter().getSearchDir().getAbsolutePath());
        }
    }
    
    /**
     * The counterpart of showNoResults: it shows the list and summary and hides the no-results
     * view.
     */
    protected void showFileList() {
    	Activity activity = getActivity();
    	
        if (activity != null && !activity.isChangingConfigurations() && !activity.isFinishing()) {
	        View res = activity.findViewById(R.id.search_results_file_list);
	        if (res != null)
	        	res.setVisibility(View.VISIBLE);

	        res = activity.findViewById(R.id.search_results_summary);
	        if (res != null)
	        	res.setVisibility(View.VISIBLE);

	        res = activity.findViewById(R.id.search_no_results);
	        if (res != null)
	        	res.setVisibility(View.GONE);
        }
    }

    /**
     * Besides swapping the list for the no-results view, it disables and unchecks select-all,
     * since there is nothing left to select.
     */
    protected void showNoResults() {
    	Activity activity = getActivity();
    	
        if (activity != null && !activity.isChangingConfigurations() && !activity.isFinishing()) {
	        View res = activity.findViewById(R.id.search_results_file_list);
	        if (res != null)
	        	res.setVisibility(View.GONE);

	        res = activity.findViewById(R.id.search_results_select_all);
	        if (res != null) {
	        	res.setEnabled(false);
	        	((ImageToggleButton)res).setChecked(false);
	        }

	        res = activity.findViewById(R.id.search_results_summary);
	        if (res != null)
	        	res.setVisibility(View.GONE);

	        res = activity.findViewById(R.id.search_no_results);
	        if (res != null)
	        	res.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from the search thread for each folder walked; the label update is posted to the UI
     * thread, and the activity state is checked inside the Runnable because it may change between
     * posting and running.
     */
    protected void updateFolderPassedBy(final File folder) {
    	final Activity activity = getActivity();
    	
    	if (activity != null) {
	    	activity.runOnUiThread(new Runnable() {
	    		@Override
	            public void run() {
	    	        if (!activity.isChangingConfigurations() && !activity.isFinishing()) {
	    		        View res = activity.findViewById(R.id.search_results_folder_passed_by);
	    		        if (res != null && res instanceof TextView)
	    		        	((TextView)res).setText(folder.getAbsolutePath());
	    	        }
	    	    }
	    	});
    	}
    }

    protected void enableSelectAll() {
    	Activity activity = getActivity();

    	if (activity != null) {
	    	activity.runOnUiThread(new Runnable() {
	    		// The anonymous Runnable cannot have a constructor, so setContext stores the
	    		// activity and returns this, letting it be created and configured in the
	    		// runOnUiThread argument.
	    		private Activity activity;
	
	            public Runnable setContext(Activity context) {
	                this.activity = context;
	                return this;
	            }
	
	    		@Override
	            public void run() {
	    	        if (activity != null && !activity.isChangingConfigurations() && !activity.isFinishing()) {
	    				int count = 0;

	    				// fetching items found
	    		        View res = activity.findViewById(R.id.search_results_file_list);
	    		        // count stays 0 when the list view is missing or of another type, which
	    		        // disables the toggle.
	    		        if (res != null && res instanceof AbstractFileListView)
	    		        	count = ((AbstractFileListView)res).getCount();
	    		        
	    		        res = activity.findViewById(R.id.search_results_select_all);
	    		        if (res != null) {
	    		        	// With no items the toggle is disabled and unchecked; with items it is
	    		        	// only enabled, so a checked state is left as it is. The isEnabled
	    		        	// checks avoid resetting a toggle already in the wanted state.
	    		        	if (count == 0) {
		    		        	if (res.isEnabled()) {
		    		        		res.setEnabled(false);
		    		        		((ImageToggleButton)res).setChecked(false);
		    		        	}
	    		        	} else {
	    		        		if (!res.isEnabled())
	    		        			res.setEnabled(true);
	    		        	}
	    		        }
	    	        }
	    	    }
	    	}.setContext(activity));
    	}
    }

    /**
     * Posts to the UI thread the same way as enableSelectAll and writes the list's item count into
     * the items-found label through a formatted string resource.
     */
    protected void updateItemsFound() {
    	Activity activity = getActivity();
    	
    	if (activity != null) {
	    	activity.runOnUiThread(new Runnable() {
	    		private Activity activity;
	
	            public Runnable setContext(Activity context) {
	                this.activity = context;
	                return this;
	            }
	
	    		@Override
	            public void run() {
	    	        if (activity != null && !activity.isChangingConfigurations() && !activity.isFinishing()) {
	    				int count = 0;

	    				// fetching items found
	    		        View res = activity.findViewById(R.id.search_results_file_list);
	    		        if (res != null && res instanceof AbstractFileListView)
	    		        	count = ((AbstractFileListView)res).getCount();
	    		        
	    		        // displaying found items count
	    		        res = activity.findViewById(R.id.search_results_items_found);
	    		        if (res != null && res instanceof TextView)
	    		        	((TextView)res).setText(activity.getResources().getString(R.string.search_results_items_found, count));
	    	        }
	    	    }
	    	}.setContext(activity));
    	}
    }

    public void startSearch(SearchConditions searchConditions) {
        // Earlier searches are stopped with shutDown(true), so their onPostExecute neither hides
        // the progress nor shows the no-results view over the new search; remove(i--) keeps the
        // index on the next task after a removal.
        for (int i = 0; i < getRunningTasks().size(); i++) {
            AbstractInteractiveAsyncTask<?, ?, ?> task = getRunningTasks().get(i);

            if (task instanceof FileSearchTask) {
                getRunningTasks().remove(i--);
                ((FileSearchTask) task).shutDown(true);
            }
        }

        showFileList();

        // The adapter is cleared and given the new start folder before the task starts, so the
        // first appended file lands in an empty list and restoreFilePath can show the right
        // folder.
        getFoundFilesListAdapter().clear();
        getFoundFilesListAdapter().setSearchDir(searchConditions.getStartDir());
        showFilePath(searchConditions.getStartDir());

        getActivity().invalidateOptionsMenu();

        FileSearchTask task = new FileSearchTask(getActivity());
        // Conditions are set on the task before it runs, so toBundle already has them if state is
        // saved before the background step assigns them again.
        task.searchConditions = searchConditions;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchConditions);
    }

    protected FoundFilesListAdapter getFoundFilesListAdapter() {
        return foundFilesListAdapter;
    }

    /**
     * Runs one search on a pool thread. Its count of found files, last folder walked and
     * conditions are what toBundle saves and fromBundle restores, so a shut-down search can be
     * started again through execute(Bundle).
     */
    protected class FileSearchTask extends AbstractInteractiveAsyncTask<SearchConditions, Object, MessageDialog.DialogResult<String>> {
        /**
         * Keys are passed through makeBundleKey before use in the Bundle.
         */
        private final static String BK_FOUND_FILES = "SR_oundFiles";
        private final static String BK_CONDITIONS = "SR_searchConditions";
        private final static String BK_LAST_FOLDER = "SR_lastFolderPassedBy";

        // task context
        private int                 foundFiles = 0;
        /**
         * Written from the search thread for each folder passed, and saved so that a resumed
         * search knows where the walk had reached.
         */
        private File                lastFolderPassedBy;
        private SearchConditions    searchConditions;
        /**
         * Set by shutDown(boolean) under synchMonitor and read in onPostExecute to leave the
         * progress and result views to a newer search.
         */
        private boolean             doNotHideProgress = false;

        public FileSearchTask(Activity activity) {
            super(activity);
        }

        @Override
        public AbstractInteractiveAsyncTask<SearchConditions, Object, MessageDialog.DialogResult<String>> execute(Bundle bundle) {
            // State is loaded first, so the search runs with the restored conditions rather than
            // with new ones.
            fromBundle(bundle);
            return (FileSearchTask) executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchConditions);
        }

        @Override
        protected void fromBundle(Bundle bundle) {
            synchronized (synchMonitor) {
                // getInt yields 0 when the key is absent, so the count continues from the saved
                // value: a search that had found 5 files resumes at 5 and will not show the
                // no-results view even if it finds nothing more.
                foundFiles = bundle.getInt(makeBundleKey(BK_FOUND_FILES)); 
                String lastFolderPath = bundle.getString(makeBundleKey(BK_LAST_FOLDER));
                if (lastFolderPath != null)
                    lastFolderPassedBy = new File(lastFolderPath);

                searchConditions = (SearchConditions)bundle.getSerializable(makeBundleKey(BK_CONDITIONS));
                // The restored last folder is handed back to the conditions, which then go to
                // FileSearchMaster when the task runs again.
                searchConditions.setLastDirPassedBy(lastFolderPassedBy);
            }
        }

        @Override
        protected void toBundle(Bundle bundle) {
            synchronized (synchMonitor) {
                bundle.putInt(makeBundleKey(BK_FOUND_FILES), foundFiles);
                // The last folder is written only when one was passed, so fromBundle reads null
                // and leaves the field unset otherwise.
                if (lastFolderPassedBy != null)
                    bundle.putString(makeBundleKey(BK_LAST_FOLDER), lastFolderPassedBy.getAbsolutePath());

                bundle.putSerializable(makeBundleKey(BK_CONDITIONS), searchConditions);
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background step and turns on the spinner, stop
            // button and folder label.
            SearchResults.this.showProgress(true);
        }

        @Override
        protected MessageDialog.DialogResult<String> doWorkInBackground(SearchConditions... params) {
            Log.i(KyssConstants.getLogTag(), getClass().getSimpleName() + "$doInBackground started: " + params);

            searchConditions = params[0];
            // The search master is built for Unix-style paths and receives the task's stopMonitor
            // alongside the listener below.
            FileSearchMaster searchMaster = new FileSearchMaster(FileSearchMaster.OsType.UNIX);

            try {
	            // searching files. Arguments: 
	            // search conditions,
	            // FileFoundListener (gets found files and folders passed by,
	            // can prompt search stop),
	            // stop monitor
	            //
	            searchMaster.findFiles(searchConditions, new FileFoundListener() {
                    @Override
                    public IOProgressListener.ActionToTake onFileFound(File file) {
                    	// The stop flag is checked before appending, so a task already shut down
                    	// adds no further files to the list.
                    	if (isStopped())
                    	    return IOProgressListener.ActionToTake.STOP;
                    	getFoundFilesListAdapter().appendFile(file);
                        incFoundFiles();
                        // The stop flag is checked for every file and every folder, so a
                        // shutdown ends the walk at the next entry rather than at once.
                        return isStopped() ? IOProgressListener.ActionToTake.STOP : IOProgressListener.ActionToTake.CONTINUE;
                    }
                    
                    @Override
                    public IOProgressListener.ActionToTake onFolferPassedBy(File folder) {
                    	// The folder is recorded for toBundle and then posted to the label on the
                    	// UI thread.
                    	setLastFolderPassedBy(folder);
                    	updateFolderPassedBy(folder);
                        return isStopped() ? IOProgressListener.ActionToTake.STOP : IOProgressListener.ActionToTake.CONTINUE;
                    }

                }, stopMonitor);
            } catch (Exception e) {
                Log.w(KyssConstants.getLogTag(), "Erorr while searching files", e);
                // Any failure during the walk ends the task with an EXCEPTED result carrying the
                // message; a normal end returns DONE with an empty string.
                return new MessageDialog.DialogResult<String>(MessageDialog.ResultType.EXCEPTED, "Erorr while searching files: " + e.getLocalizedMessage());
            }

            Log.i(KyssConstants.getLogTag(), getClass().getSimpleName() + "$doInBackground done!");
            return new MessageDialog.DialogResult<String>(MessageDialog.ResultType.DONE, "");
        }

        @Override
        protected void onPostExecute(MessageDialog.DialogResult<String> result) {

            super.onPostExecute(result);

            // Skipped when a newer search replaced this one; otherwise the progress is hidden, and
            // a count of zero swaps the list for the no-results view.
            if (!isNotToHideProgress()) {
                SearchResults.this.showProgress(false);

                if (getFoundFiles() == 0)
                    SearchResults.this.showNoResults();
            }
        }

        public int getFoundFiles() {
            return foundFiles;
        }

        public void setFoundFiles(int foundFiles) {
            this.foundFiles = foundFiles;
        }

        public void incFoundFiles() {
            ++foundFiles;
        }

        public File getLastFolderPassedBy() {
            return lastFolderPassedBy;
        }

        public void setLastFolderPassedBy(File lastFolderPassedBy) {
            this.lastFolderPassedBy = lastFolderPassedBy;
        }

        @Override
        public TaskResumingObject getTaskResumingObject() {
            // The enclosing fragment is returned as the object the task is resumed into.
            return SearchResults.this;
        }
        
        /**
         * The flag is set under synchMonitor before super.shutDown, so onPostExecute already sees
         * it when the task ends.
         */
        public void shutDown(boolean doNotHideProgress) {
            synchronized (synchMonitor) {
                this.doNotHideProgress = doNotHideProgress;
            }
            super.shutDown();
        }

        protected boolean isNotToHideProgress() {
            synchronized (synchMonitor) {
                return doNotHideProgress;
            }
        }
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The four submenu groups are always shown; only the enabled state of their items depends
		// on the selection below.
		MenuItem item = menu.findItem(R.id.menu_search_more_crypto);
		if (item != null)
			item.setVisible(true);
		item = menu.findItem(R.id.menu_search_more_send);
		if (item != null)
			item.setVisible(true);
		item = menu.findItem(R.id.menu_search_more_file);
		if (item != null)
			item.setVisible(true);
		item = menu.findItem(R.id.menu_search_more_zip);
		if (item != null)
			item.setVisible(true);

		// When the list view is absent, the items keep whatever enabled state they had.
		AbstractFileListView<?> fileList = (AbstractFileListView<?>) getActivity().findViewById(R.id.search_results_file_list);
		if (fileList != null) {
			List<File> selected = fileList.getSelectedFiles();
			// Encode and decode need a key phrase in slot 0 and a selection that canEncrypt
			// accepts; send, zip and copy/move/delete need at least one selected file. With one
			// plain file selected, for example, send, zip and the file operations are enabled
			// while unzip depends on canUnzip.
			boolean canEncrypt = KyssConstants.isKeyPhraseSet(0) && KyssConstants.canEncrypt(selected);
			boolean canUnzip = KyssConstants.canUnzip(selected);
			boolean canZip = selected != null && !selected.isEmpty();
			boolean canFileOp = selected != null && !selected.isEmpty();
			boolean canSend = selected != null && !selected.isEmpty();
			item = menu.findItem(R.id.menu_search_send_mail);
			if (item != null)
				item.setEnabled(canSend);
			item = menu.findItem(R.id.menu_search_send_to_dropbox);
			if (item != null)
				item.setEnabled(canSend);
			item = menu.findItem(R.id.menu_search_send_to_somewhere);
			if (item != null)
				item.setEnabled(canSend);
			item = menu.findItem(R.id.menu_search_decode);
			if (item != null)
				item.setEnabled(canEncrypt);
			item = menu.findItem(R.id.menu_search_encode);
			if (item != null)
				item.setEnabled(canEncrypt);
			item = menu.findItem(R.id.menu_search_unzip);
			if (item != null)
				item.setEnabled(canUnzip);
			item = menu.findItem(R.id.menu_search_zip);
			if (item != null)
				item.setEnabled(canZip);
			item = menu.findItem(R.id.menu_search_copy);
			if (item != null)
				item.setEnabled(canFileOp);
			item = menu.findItem(R.id.menu_search_move);
			if (item != null)
				item.setEnabled(canFileOp);
			item = menu.findItem(R.id.menu_search_delete);
			if (item != null)
				item.setEnabled(canFileOp);
		}
	}

	@Override
	protected void onHelp() {
		// Help opens directly under the "SearchResults" topic when no extraction is needed;
		// otherwise a HelpTask on the pool gets the help path and that topic.
		if (!((AbstractKyssActivity) getActivity()).doesHelpToBeExtracted())
			((AbstractKyssActivity) getActivity())
					.launchHelp("SearchResults");
		else
			new HelpTask(getActivity()).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new String[] {
							((AbstractKyssActivity) getActivity())
									.getHelpPath(), "SearchResults" });
	}

    @Override
    public void onStop() {
        super.onStop();

        // Pairs with onStart: the file observer stops while the fragment is not visible.
        if (getFoundFilesListAdapter() != null)
            getFoundFilesListAdapter().stopFileObserver();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getFoundFilesListAdapter() != null)
            getFoundFilesListAdapter().startFileObserver();

        // A stored Bundle is used only when no task is running, and it is removed before
        // resumeTask, so it can resume a search only once.
        if (getRunningTasks().isEmpty())
            try {
                Bundle bundle = PropertiesProvider.getValue(FRAGMENT_BUNDLE, null);
                if (bundle != null) {
                    PropertiesProvider.removeValue(FRAGMENT_BUNDLE);
                    resumeTask(bundle);
                    Log.i(KyssConstants.getLogTag(), getClass().getSimpleName() + "$onStart: resumed task");
                }
            } catch (InvalidArgumentException e) {
                Log.w(KyssConstants.getLogTag(), "Failed to restore state", e);
            }
    }

    @Override
    protected void resumeTask(Bundle bundle) {
        super.resumeTask(bundle);
        // When a task was resumed, the list is shown so the ongoing search is not hidden behind
        // the no-results view.
        if (getRunningTasks().size() > 0)
            showFileList();
    }
}
