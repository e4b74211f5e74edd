/*
 * Hosts a file search made of a conditions fragment, a results fragment and file actions on the
 * result list. onCreate records the folder from an ACTION_SEARCH intent and, in layouts with a
 * single fragment container, adds the conditions fragment. When the conditions fragment reports a
 * search, onSearchCommence sets the start folder and recursion depth and starts the search in the
 * results fragment. The menu acts on the result list; copy, move, zip and unzip first pick a
 * target folder in FileBrowserActivity. onActivityResult then runs the buffered action on that
 * folder as a background task.
 */
package com.jt18565.kyss;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.jt18565.aAdv.ui.graphics.GrAdv;
import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.fs.FileAction;
import com.jt18565.kyss.fs.search.SearchAttributes;
import com.jt18565.kyss.fs.search.SearchConditionsModified;
import com.jt18565.kyss.fs.search.SearchResults;
import com.jt18565.kyss.task.fs.PasteTask;
import com.jt18565.kyss.task.zip.StartUnzipTask;
import com.jt18565.kyss.task.zip.StartZipTask;

import java.io.File;
import java.util.List;

import util.jAdv.JAdv;

/**
 * File search activity.
 */
@SuppressWarnings("deprecation")
public class FileSearchActivity extends AbstractFileListActivity implements SearchAttributes.OnSearchCommenceListener
{
    protected enum LayoutMode
    {
        SEARCH_CONDITIONS, SEARCH_RESULTS, TWOPANE
    };

    /** Folder to search in (maybe null). */
    private File searchFolder;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final Intent lintent = getIntent();
        Log.i(KyssConstants.getLogTag(), "FileSearchActivity$onCreate Intent: " + lintent.getAction() + ", mime=" + lintent.getType() + ", categories=" + lintent.getCategories() + ", extras=" + lintent.getExtras());
        Log.d(KyssConstants.getLogTag(), "Display density: xdpi =" + getResources().getDisplayMetrics().xdpi + " ydpi =" + getResources().getDisplayMetrics().ydpi + " widthPixels =" + getResources().getDisplayMetrics().widthPixels + " heightPixels =" + getResources().getDisplayMetrics().heightPixels + " widthDp =" + GrAdv.pixelsToDp(getResources().getDisplayMetrics().widthPixels) + " heightDp =" + GrAdv.pixelsToDp(getResources().getDisplayMetrics().heightPixels));
        // set the other layout
        setContentView(R.layout.file_search_activity);
        // get the folder we search in
        searchFolder = getFolderToSearchIn(lintent);
        // The conditions fragment is added only when the layout has a fragment container and the
        // activity is starting fresh; after recreation the fragment manager restores the earlier
        // fragment, and adding it again would duplicate it.
        final View lv = findViewById(R.id.fragment_container);
        if (lv != null && savedInstanceState == null)
        {
            /*
             * Move to search conditions (single or two-pane case).
             */
            final String ltag = getResources().getString(R.string.search_fragment_tag);
            getFragmentManager().beginTransaction().add(lv.getId(), new SearchAttributes(), ltag).commit();
        }
        // The saved state is passed on even when it is null on a fresh start.
        resumeTask(savedInstanceState);
    }

    /**
     * Gets a folder to search in.
     *
     * @param fprm intent
     * @return a folder to search in
     */
    private File getFolderToSearchIn(final Intent fprm)
    {
        // Only a search intent supplies a folder; any other action, a missing URI or a URI without
        // a path yields null, which later becomes the start folder for both current-folder
        // options.
        if (fprm != null && JAdv.equals(Intent.ACTION_SEARCH, fprm.getAction()))
        {
            final Uri luri = fprm.getData();
            if (luri != null)
            {
                final String lpath = luri.getPath();
                if (lpath != null)
                {
                    return new File(lpath);
                }
            }
        }
        return null;
    }

    @Override
    public void onSearchCommence(final SearchConditionsModified lconditions)
    {
        final String ltag = getResources().getString(R.string.search_fragment_tag);
        final View lv = findViewById(R.id.fragment_container);
        final Fragment lf;
        if (lv != null)
        {
            /*
             * Move to search results (single or two-pane case).
             */
            lf = new SearchResults();
            // Replacing the conditions fragment under the same tag and adding a back stack entry
            // lets the Back key return to the search conditions.
            getFragmentManager().beginTransaction().replace(lv.getId(), lf, ltag).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack("BackToConditions").commit();
        }
        else
        {
            // Without a fragment container the results fragment is expected to be declared in the
            // layout under the id search_results.
            lf = getFragmentManager().findFragmentById(R.id.search_results);
        }
        // CURRENT_AND_SUB searches the intent folder recursively, CURRENT_ONLY searches only that
        // folder, and any other choice searches recursively from the file system root "/".
        if (lconditions.getSearchIn().equals(SearchAttributes.SearchIn.CURRENT_AND_SUB))
        {
            // current folder and subfolders
            lconditions.setLookInSubdirs(true);
            lconditions.setStartDir(searchFolder);
        }
        else if (lconditions.getSearchIn().equals(SearchAttributes.SearchIn.CURRENT_ONLY))
        {
            lconditions.setLookInSubdirs(false);
            lconditions.setStartDir(searchFolder);
        }
        else
        {
            // all computer
            lconditions.setLookInSubdirs(true);
            lconditions.setStartDir(new File("/").getAbsoluteFile());
        }
        final Fragment lnewF = lf;
        // The search start is posted to the main looper rather than called directly, so the
        // fragment transaction that commit has scheduled there runs before startSearch.
        new Handler(getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                ((SearchResults) lnewF).startSearch(lconditions);
            }
        });
    }

    // *******************************************************
    // Response part
    // ****************************************************************************

    @Override
    public boolean onOptionsItemSelectedAdv(final MenuItem fitem)
    {
        // Every handled item acts on the search result list view; unknown ids go to the base
        // class, whose answer is returned, while handled ones return true.
        final int lid = fitem.getItemId();
        boolean lhandled = true;
        switch (lid)
        {
            case R.id.menu_search_encode:
                onEncryptFiles(R.id.search_results_file_list);
                break;
            case R.id.menu_search_decode:
                onDecryptFiles(R.id.search_results_file_list);
                break;
            case R.id.menu_search_copy:
                onSelectToDoSmthg(FileAction.COPY, R.id.search_results_file_list, true);
                break;
            case R.id.menu_search_move:
                onSelectToDoSmthg(FileAction.MOVE, R.id.search_results_file_list, true);
                break;
            case R.id.menu_search_delete:
                onDeleteFiles(R.id.search_results_file_list);
                break;
            case R.id.menu_search_zip:
                onSelectToDoSmthg(FileAction.ZIP, R.id.search_results_file_list, true);
                break;
            case R.id.menu_search_unzip:
                onSelectToDoSmthg(FileAction.UNZIP, R.id.search_results_file_list, true);
                break;
            case R.id.menu_search_send_mail:
                onSendMail(R.id.search_results_file_list);
                break;
            case R.id.menu_search_send_to_dropbox:
                onSendToDropBox(R.id.search_results_file_list);
                break;
            case R.id.menu_search_send_to_somewhere:
                onSendToSomewhere(R.id.search_results_file_list);
                break;
            default:
                lhandled = super.onOptionsItemSelectedAdv(fitem);
                break;
        }
        return lhandled;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu fmenu)
    {
        getMenuInflater().inflate(R.menu.file_search_menu, // fmenu: the options menu on
                // top of the window
                fmenu);
        return true; // show the menu
    }

    @Override
    protected boolean onSelectToDoSmthg(final FileAction flfa, final int flistviewid, final boolean fshowMessage)
    {
        boolean lresult = true; // success by default
        // The folder picker is launched only when the base class accepts the selection; otherwise
        // false is returned and no activity starts.
        if (super.onSelectToDoSmthg(flfa, flistviewid, fshowMessage))
        {
            // choose a target folder: start a new activity for that
            final Intent lintent = new Intent(Intent.ACTION_GET_CONTENT);
            // The explicit class name routes this GET_CONTENT intent to the app's own file browser
            // instead of letting the system choose a handler.
            lintent.setClassName(this, FileBrowserActivity.class.getName());
            // The request code must match the check in onActivityResult.
            lintent.putExtra("com.jt18565.kyss.ChoseOnlyFolders", true); // chose only
            // folders
            lintent.putExtra("com.jt18565.kyss.SingleFileSelection", true); // chose only
            // one single
            // folder
            lintent.putExtra("com.jt18565.kyss.ProvideGoingBack", true); // leaves the key phrase
            lintent.putExtra("com.jt18565.kyss.HideFindMenuItem", true); // hide the
            // search menu
            // item in this
            // case
            startActivityForResult(lintent, KyssConstants.RESULT_CODE_GET_FOLDER);
        }
        else
        {
            lresult = false;
        }
        return lresult;
    }

    @Override
    protected void onActivityResult(final int frequestCode, final int fresultCode, final Intent fdata)
    {
        // Only folder-picker results (RESULT_CODE_GET_FOLDER) with RESULT_OK are handled; cancel and other
        // requests are ignored.
        if (fresultCode == RESULT_OK && frequestCode == KyssConstants.RESULT_CODE_GET_FOLDER)
        {
            // With RESULT_OK the returned intent is assumed to be present; its URI is logged
            // before being checked for null.
            Log.i(KyssConstants.getLogTag(), "Folder: " + fdata.getData());
            if (fdata.getData() != null)
            {
                // only paste when a folder was selected
                final File lfolder = new File(fdata.getData().getPath());
                // The action comes from the buffer filled during selection; with an empty buffer
                // the result is ignored, and actions other than the four below do nothing.
                if (!getFileActionBuffer().isEmpty())
                {
                    if (getFileActionBuffer().getAction().equals(FileAction.COPY))
                    {
                        // The thread pool executor lets this task run alongside other AsyncTasks
                        // instead of waiting in the default serial queue.
                        new PasteTask(this, getFileActionBuffer().getAction(), lfolder).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getFileActionBuffer().getBuffer());
                    }
                    else if (getFileActionBuffer().getAction().equals(FileAction.MOVE))
                    {
                        new PasteTask(this, getFileActionBuffer().getAction(), lfolder).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getFileActionBuffer().getBuffer());
                    }
                    else if (getFileActionBuffer().getAction().equals(FileAction.ZIP))
                    {
                        onZipHere(lfolder);
                    }
                    else if (getFileActionBuffer().getAction().equals(FileAction.UNZIP))
                    {
                        onUnZipHere(lfolder);
                    }
                }
            }
        }
    }

    /**
     * Zips selected files or a folder.
     *
     * @param ffolderToZipIn a folder to zip in
     */
    private void onZipHere(final File ffolderToZipIn)
    {
        // prepare the arguments of the StartZipTask
        final List<File> lftzL = getFileActionBuffer().getBuffer();
        // The task arguments put the target folder first and the buffered files after it; for
        // example, two buffered files zipped into /sdcard/out give the array [out, f1, f2] of
        // length 3.
        if (!lftzL.isEmpty())
        {
            // the zip folder and the files or the source folder
            final File[] largs = new File[lftzL.size() + 1];
            // the folder to zip to
            largs[0] = ffolderToZipIn;
            for (int i = 0; i < lftzL.size(); i++)
            {
                // copy all the files
                largs[i + 1] = lftzL.get(i);
            }
            new StartZipTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, largs);
        }
        else
        {
            Toast.makeText(this, R.string.error_files_not_selected, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unzips selected files or a folder.
     *
     * @param ffolderToUnzipIn a folder to unzip in
     */
    private void onUnZipHere(final File ffolderToUnzipIn)
    {
        // prepare the arguments of the StartUnzipTask
        final List<File> lfiles = getFileActionBuffer().getBuffer();
        // Uses the same argument layout as zipping: the target folder at index 0, followed by each
        // buffered archive in buffer order.
        if (!lfiles.isEmpty())
        {
            // the zip folder and the files or the source folder
            final File[] largs = new File[lfiles.size() + 1];
            // the folder to zip to
            largs[0] = ffolderToUnzipIn;
            for (int i = 0; i < lfiles.size(); i++)
            {
                // copy all the files
                largs[i + 1] = lfiles.get(i);
            }
            new StartUnzipTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, largs);
        }
        else
        {
            Toast.makeText(this, R.string.error_files_not_selected, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Invalidating on every start makes the menu be rebuilt through onCreateOptionsMenu when
        // the activity becomes visible again.
        invalidateOptionsMenu(); // repaint options menu
    }
}
