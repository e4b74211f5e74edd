package com.jt18565.kyss.fs.fileview;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jt18565.aAdv.util.AAdvConstants;
import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.R;
import com.jt18565.kyss.fs.AbstractFileListAdapter;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * List view showing files of an {@link AbstractFileListAdapter}.
 */
public abstract class AbstractFileListView<AT extends AbstractFileListAdapter> extends ListView {

  /** Bundle key of the parent's saved state. */
  private static String BK_PARENT_PARCEL = "ParentParcel";

  /**
   * Stays null until setAdapter runs, so every method that calls getFileListAdapter() needs an
   * adapter set first.
   */
  private AT fileListAdapter;

  private OnItemSelectedListener publicOnItemSelected = null;

  private OnPathChangeListener onPathChange = null;

  private OnFileViewPressedListener onFileViewPressed = null;

  private OnGoToFileFolderPressedListener onGoToFileFolderPressed = null;

  /**
   * Field initializers run after the ListView constructor returns and before init, so these inner
   * listeners are non-null when init registers them.
   */
  private PrivateOnitemSelectedListener onItemSelected = new PrivateOnitemSelectedListener();

  protected OnItemClickListener publicOnItemClickListener = null;

  private PrivateOnitemClickedListener onItemClicked = new PrivateOnitemClickedListener();

  private PrivateOnItemLongClickListener onItemLongClicked = new PrivateOnItemLongClickListener();

  public AbstractFileListView(Context context) {
    super(context);
    init(context);
  }

  public AbstractFileListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public AbstractFileListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  protected void init(Context context) {
    setHeaderDividersEnabled(false);
    // super is called to get past the overrides below, which only store the caller's listener. The
    // inner listeners stay installed and forward to the caller's listener.
    super.setOnItemSelectedListener(onItemSelected);
    super.setOnItemClickListener(onItemClicked);
    setOnItemLongClickListener(onItemLongClicked);
    setChoiceMode(CHOICE_MODE_NONE);
  }

  /**
   * Lets the visible file item views update their current file marking.
   */
  protected void updateCurrentFilePosition() {
    // Only rows attached right now are refreshed. Children that are not FileItemView are skipped.
    for (int i = 0; i < getChildCount(); i++) {
      View lv = getChildAt(i);
      if (lv instanceof FileItemView) {
        ((FileItemView) lv).updateCurrentFileSelection();
      }
    }
  }

  /**
   * @return the position of the current file.
   */
  protected int getCurrentFilePosition() {
    // Returns 0 when no current file is set or it is not among the items, so scrolling then goes
    // to the top. Positions come from getAdapter(), which includes any header rows, so they match
    // smoothScrollToPosition.
    if (getFileListAdapter().isCurrentFileSet()) {
      for (int i = 0; i < getAdapter().getCount(); i++) {
        Object lo = getAdapter().getItem(i);
        if ((lo instanceof File) && getFileListAdapter().isCurrent((File)lo)) {
          return i;
        }
      }
    }
    return 0;
  }

  /**
   * @return the fileListAdapter
   */
  public AT getFileListAdapter() {
    return fileListAdapter;
  }

  /**
   * @return the publicOnItemSelected
   */
  public OnItemSelectedListener getPublicOnItemSelected() {
    return publicOnItemSelected;
  }

  /**
   * Override the way it sets the OnItemSelectedListener
   *
   * @param publicOnItemSelected the publicOnItemSelected to set
   */
  @Override
  public void setOnItemSelectedListener(OnItemSelectedListener publicOnItemSelected) {
    this.publicOnItemSelected = publicOnItemSelected;
  }

  /**
   * @return the onPathChange
   */
  public OnPathChangeListener getOnPathChangeListener() {
    return onPathChange;
  }

  /**
   * @param onPathChange the onPathChange to set
   */
  public void setOnPathChangeListener(OnPathChangeListener onPathChange) {
    this.onPathChange = onPathChange;
  }

  /**
   * Override the way for the OnItemClickListener be set.
   *
   * @see android.widget.AdapterView#setOnItemClickListener(android.widget.AdapterView.OnItemClickListener)
   * @param listener
   *          the listener to be set
   */
  @Override
  public void setOnItemClickListener(OnItemClickListener listener) {
    this.publicOnItemClickListener = listener;
  }

  /**
   * Override the way it sets and remember the adapter
   *
   * @see android.widget.AdapterView#setAdapter(android.widget.Adapter)
   * @param adapter
   *          The adapter to be set
   */
  @Override
  public void setAdapter(ListAdapter adapter) {
    // Stored before super.setAdapter so the typed file state is there for the list's first
    // callbacks. getAdapter() may return a header-wrapped adapter, so item lookups go through
    // getAdapter() and file state through this field.
    this.fileListAdapter = (AT) adapter;
    super.setAdapter(adapter);
  }

  /**
   * @return the onFileViewPressed
   */
  public OnFileViewPressedListener getOnFileViewPressed() {
    return onFileViewPressed;
  }

  /**
   * @param onFileViewPressed the onFileViewPressed to set
   */
  public void setOnFileViewPressed(OnFileViewPressedListener onFileViewPressed) {
    this.onFileViewPressed = onFileViewPressed;
  }

  /**
   * @return the onGoToFileFolderPressed
   */
  public OnGoToFileFolderPressedListener getOnGoToFileFolderPressed() {
    return onGoToFileFolderPressed;
  }

  /**
   * @param onGoToFileFolderPressed the onGoToFileFolderPressed to set
   */
  public void setOnGoToFileFolderPressed(OnGoToFileFolderPressedListener onGoToFileFolderPressed) {
    this.onGoToFileFolderPressed = onGoToFileFolderPressed;
  }

  /**
   * @see com.jt18565.kyss.fs.AbstractFileListAdapter#getSelectedFilesAsList()
   * @return List of selected files.
   */
  public List<File> getSelectedFiles() {
    return getFileListAdapter().getSelectedFilesAsList();
  }

  /**
   * Set the files selected
   *
   * @param lfS Set of File objects to be selected
   */
  public void setFileSelection(Set<File> lfS) {
    getFileListAdapter().setSelection(lfS);
  }

  /**
   * @see android.widget.AbsListView#onRestoreInstanceState(android.os.Parcelable)
   */
  @Override
  public void onRestoreInstanceState(Parcelable state) {
    // Accepts the Bundle written by onSaveInstanceState or a raw parent state. A Bundle without
    // the key restores nothing into the parent.
    Parcelable lparentPrc = null;

    if (state instanceof Bundle) {
      if (((Bundle) state).containsKey(BK_PARENT_PARCEL)) {
        lparentPrc = ((Bundle) state).getParcelable(BK_PARENT_PARCEL);
      }
    } else {
      lparentPrc = state;
    }

    if (lparentPrc != null) {
      super.onRestoreInstanceState(lparentPrc);
    }
  }

  /**
   * @see android.widget.AbsListView#onSaveInstanceState()
   */
  @Override
  public Bundle onSaveInstanceState() {
    // The parent state is nested under a key. If the parent returns null, an empty Bundle is saved
    // and restore skips the parent.
    Bundle lb = new Bundle();
    Parcelable lprc = super.onSaveInstanceState();

    if (lprc != null) {
      lb.putParcelable(BK_PARENT_PARCEL, lprc);
    }

    return lb;
  }

  /**
   * Calls {@link AbstractFileListAdapter#selectAll(boolean)}.
   *
   * @param ldoSelect if <code>true</code> all will be selected; if <code>false</code> all will be unselected.
   */
  public void selectAll(boolean ldoSelect) {
    getFileListAdapter().selectAll(ldoSelect);
  }

  public abstract void setCurrentFile(File file);

  public interface OnPathChangeListener {

    public void onPathChanged(File file);
  }

  public interface OnFileViewPressedListener {
    public void onFileViewPressed(File lf);
  }

  public interface OnGoToFileFolderPressedListener {
    public void onGoToFileFolderPressed(File lf);
  }

  private class PrivateOnItemLongClickListener implements OnItemLongClickListener {

    /**
     * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView,
     *      android.view.View, int, long)
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
      Object lo = getAdapter().getItem(position);

      if (lo instanceof File) {
        getFileListAdapter().setCurrentFile((File)lo);
        updateCurrentFilePosition();
      }

      // Returning false leaves the long press unconsumed, so the list's default long-press
      // handling still runs after the current file is marked.
      return false;
    }
  }

  protected class PrivateOnitemClickedListener implements OnItemClickListener {

    /**
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int,
     *      long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // Dispatch goes by the id of the pressed view: go-right, go-to-folder, the check view
      // (ignored here), or else the row itself.
      if (view.getId() == R.id.file_item_view_go_right) {
        File lf = (File)getAdapter().getItem(position);
        getFileListAdapter().setCurrentFile(lf);
        updateCurrentFilePosition();
        if (getOnFileViewPressed() != null) {
          getOnFileViewPressed().onFileViewPressed(lf);
        }
      } else if (view.getId() == R.id.file_item_view_go_to_folder) {
        File lf = (File)getAdapter().getItem(position);
        getFileListAdapter().setCurrentFile(lf);
        updateCurrentFilePosition();
        if (getOnGoToFileFolderPressed() != null) {
          getOnGoToFileFolderPressed().onGoToFileFolderPressed(lf);
        }
      } else if (view.getId() != R.id.file_item_view_file_check) {
        Object lo = getAdapter().getItem(position);

        if (lo instanceof File) {
          File lf = (File)lo;
          // Only plain files become current and reach the public click listener. Directories and
          // the ".." entry change the shown directory instead.
          if (lf.isFile()) {
            getFileListAdapter().setCurrentFile(lf);
            updateCurrentFilePosition();

            if (publicOnItemClickListener != null) {
              publicOnItemClickListener.onItemClick(parent, view, position, id);
            }
          } else {
            // Posted so the directory change runs after this click callback returns, not while the
            // list is still dispatching it.
            post(new UpdateFileList(lf));
          }
        }
      }
    }
  }

  /**
   * Changes the shown directory and scrolls to the current file.
   */
  protected class UpdateFileList implements Runnable {
    private File fileClicked = null;

    private boolean setFile = false;

    private File fileToScrollTo = null;

    /**
     * Public constructor.
     *
     * @param lfileClicked The clicked file or directory.
     */
    public UpdateFileList(File lfileClicked) {
      fileClicked = lfileClicked;
    }

    /**
     * Public constructor.
     *
     * @param lfileClicked
     *          The file to scroll to; its parent directory will be shown.
     * @param isSetFile
     *          Set to <code>true</code> if to scroll to a specific file.
     */
    public UpdateFileList(File lfileClicked, boolean isSetFile) {
      // Shows the directory that contains the file, so that file can be marked and scrolled to.
      fileClicked = lfileClicked.getParentFile();
      setFile = isSetFile;
      fileToScrollTo = lfileClicked;
    }

    @Override
    public void run() {
      // A null directory, for example from a file with no parent path, makes this a no-op.
      if (fileClicked != null) {
        File lpath = null;
        if (fileClicked.getName().equals("..")) {
          lpath = fileClicked.getParentFile();
        } else if (fileClicked.isDirectory()) {
          lpath = fileClicked;
        }

        if (lpath != null) {
          File lprevDir = getFileListAdapter().getCurrentDir();
          getFileListAdapter().setCurrentDir(lpath);
          if (setFile) {
            getFileListAdapter().setCurrentFile(fileToScrollTo);
          } else {
            // After a directory change, the directory just left becomes current. Leaving /a/b for
            // /a marks and scrolls to b.
            getFileListAdapter().setCurrentFile(lprevDir);
          }
          updateCurrentFilePosition();
          // Computed after setCurrentDir and setCurrentFile, so the position refers to the new
          // listing.
          smoothScrollToPosition(getCurrentFilePosition());

          if (getOnPathChangeListener() != null) {
            getOnPathChangeListener().onPathChanged(lpath);
          }
        } else {
          // Not a directory and not "..": the entry is only marked current, and the path listener
          // is not told.
          getFileListAdapter().setCurrentFile(fileClicked);
          updateCurrentFilePosition();
        }
      }
    }
  }

  protected class PrivateOnitemSelectedListener implements OnItemSelectedListener {

    /**
     * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView, android.view.View,
     *      int, long)
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      Log.i(AAdvConstants.getLogTag(), "FileListView.PrivateOnItemSelectedListener onItemSelected: ");
      if (getPublicOnItemSelected() != null) {
        getPublicOnItemSelected().onItemSelected(parent, view, position, id);
      }
    }

    /**
     * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
      if (getPublicOnItemSelected() != null) {
        getPublicOnItemSelected().onNothingSelected(parent);
      }
    }
  }


}
