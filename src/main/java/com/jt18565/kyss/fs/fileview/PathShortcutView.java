package com.jt18565.kyss.fs.fileview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.jt18565.aAdv.ui.TextViewAdv;
import com.jt18565.kyss.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * VIew to show paths and responding to clicks at paths, and sending click to
 * listener.
 *
 */
public class PathShortcutView extends LinearLayout {

    /**
     * Listener when click at folder is performed
     */
    public interface OnFolderClickListener {

        public void OnFolderClicked(File folder);

    }

    /**
     * List of Folder Views. Grown by increaseCapacity.
     */
    private List<FolderView> pathViews = new ArrayList<FolderView>(10);

    /**
     * Consumes clicks at views with a folder set
     */
    private OnFolderClickListener onFolderClickListener = null;

    /**
     * Listens clicks at views and sends them to the consumer, OnFolderClickListener
     */
    private OnClickListener onFolderViewClickListener = new OnClickListener() {

        // Clicks on views with no folder, such as the hidden spare views, are ignored. Clicks are
        // also ignored while no listener is set.
        public void onClick(View v) {
            if (v instanceof FolderView) {
                FolderView fview = (FolderView)v;
                File lf = fview.getFolder();
                if (lf != null && getOnFolderClickListener() != null) {
                    getOnFolderClickListener().OnFolderClicked(lf);
                }
            }
        }

    };

    /**
     * @param context Context
     */
    public PathShortcutView(Context context) {
        super(context);
        init(context);
    }

    /**
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyle Style
     */
    public PathShortcutView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * @param context Context
     * @param attrs AttributeSet
     */
    public PathShortcutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Set horizontal orientation and increase capacity
     * @param context Context
     */
    private void init(Context context){
        setOrientation(LinearLayout.HORIZONTAL);
        // Creates ten hidden views up front so that short paths need no new views.
        increaseCapacity(10);
    }

    /**
     * Add new Views. Each FolderView is set up with style and OnClick listener
     * and added to internal List.
     * @param lnumberOfNewItems Number of new items to add
     */
    public void  increaseCapacity(int lnumberOfNewItems){
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        for (int i = 0; i < lnumberOfNewItems; i++) {
            FolderView lv = new FolderView(getContext());
            lv.setId(R.id.file_item_view_file_name);
            lv.setOnClickListener(onFolderViewClickListener);
            lv.setBackgroundResource(R.drawable.folder_view_background);
            lv.setFocusable(true);
            lv.setTextAppearance(getContext(), R.style.PathStyle);
            lv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            // INVISIBLE rather than GONE, so spare views still take layout space until setPath
            // gives them a folder.
            lv.setVisibility(INVISIBLE);
            pathViews.add(lv);
            this.addView(lv, lp);
        }
    }

    /**
     * onFolderClickListener
     * @return the onFolderClickListener
     */
    public OnFolderClickListener getOnFolderClickListener() {
        return onFolderClickListener;
    }

    /**
     * onFolderClickListener
     * @param onFolderClickListener the onFolderClickListener to set
     */
    public void setOnFolderClickListener(OnFolderClickListener onFolderClickListener) {
        this.onFolderClickListener = onFolderClickListener;
    }

    /**
     * Shows one view per folder of the path, from root to the given path.
     * @param lpath Full path
     */
    public void setPath(File lpath) {
        // Builds the chain from root to leaf: /sdcard/docs gives [/, /sdcard, /sdcard/docs]. A
        // relative path like a/b gives [a, a/b] with no root, and a null path gives an empty list,
        // which hides every view.
        List<File> lfs = new ArrayList<File>(10);
        File lp = lpath;
        while (lp != null) {
            lfs.add(0,lp);
            lp = lp.getParentFile();
        }
        // Views are only ever added, never removed. After a long path is replaced by a short one,
        // the surplus views stay in the layout, cleared and invisible.
        if (lfs.size() > pathViews.size()) {
            increaseCapacity(lfs.size() - pathViews.size());
        }
        for (int i = 0; i < pathViews.size(); i++) {
            if (i < lfs.size()) {
                pathViews.get(i).setFolder(lfs.get(i));
                pathViews.get(i).setVisibility(VISIBLE);
            }
            else {
                // Clearing the folder makes the click listener ignore this view.
                pathViews.get(i).setFolder(null);
                pathViews.get(i).setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * View to hold one folder element
     * Sets name of folder and it's physical path
     */
    protected class FolderView extends TextViewAdv {

        /**
         * File associated with view
         */
        private File folder = null;


        public FolderView(Context context) {
            super(context);
        }

        /**
         * @return the folder this view is presenting
         */
        public File getFolder() {
            return folder;
        }

        /**
         * @param folder the folder this view is presenting to set
         */
        public void setFolder(File folder) {
            this.folder = folder;
            if (folder != null) {
                // For /sdcard/docs the labels read "/", "sdcard/" and "docs/".
                if (folder.getName() == null || folder.getName().isEmpty()) {
                    //root folder has an empty name, shown as "/"
                    setText("/");
                }
                else {
                    setText(folder.getName() + "/");
                }
            }
            else {
                // A view with no folder shows no text.
                setText("");
            }
        }


    }

}
