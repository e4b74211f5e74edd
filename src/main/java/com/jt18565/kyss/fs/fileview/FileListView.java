/*
 * Wraps a FileListAdapterImpl in a list view and passes settings and file-observer control on to
 * it. Directory and file changes are posted as UpdateFileList tasks to the view's message queue
 * instead of being applied at once. The filter and sorting setters change the adapter directly and
 * take effect at its next refresh.
 */
package com.jt18565.kyss.fs.fileview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.KyssConstants;
import com.jt18565.kyss.fs.AbstractFileListAdapter;

import java.io.File;
import java.util.Comparator;

public class FileListView extends AbstractFileListView<FileListAdapterImpl> {

	public FileListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FileListView(Context context) {
		super(context);
	}

	@Override
	protected void init(Context context) {
		setAdapter(new FileListAdapterImpl(context));
		super.init(context);
	}
	
	@Override
	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener l) {
		super.setOnItemLongClickListener(l);
		Log.d(KyssConstants.getLogTag(), "FileListView: setOnItemLongClickListener");
	}

	/**
	 * Moves the adapter to the first filesystem root and then tells the path listener, if one is
	 * set, which directory is now shown.
	 */
	public void initializeRoot() {
		getFileListAdapter().initialize();
		File ld = getFileListAdapter().getCurrentDir();
		if (ld != null && getOnPathChangeListener() != null) {
			getOnPathChangeListener().onPathChanged(ld);
		}
	}

	@Override
	public ListAdapter getAdapter() {
		return super.getAdapter();
	}

	/**
	 * Only stores the flag; the list changes at the next refreshFiles.
	 */
	public void setShowHiddenFiles(boolean lshowHiddenFiles) {
		getFileListAdapter().setShowHiddenFiles(lshowHiddenFiles);
	}

	/**
	 * @return the current dir (i.e. displayed dir) of the fileListAdapter 
	 */
	public File getCurrentDir() {
		return getFileListAdapter().getCurrentDir();
	}

	
	public void setCurrentDir(File ldir) {
		// Posting defers the change to the view's message queue, so a getCurrentDir call right
		// after this may still return the old directory.
		post(new UpdateFileList(ldir));
	}

	
	@Override
	public void setCurrentFile(File lfile) {
		post(new UpdateFileList(lfile, true));
	}

	/**
	 * Sets the comparator for sorting the file list of this view
	 * @param lcmp a Comparator<File>
	 */
	public void setFileComparator(Comparator<File> lcmp) {
		getFileListAdapter().setFileComparator(lcmp);
	}

	public void refreshFiles() {
		getFileListAdapter().refreshFiles();
	}

	public void stopFileObserver() {
		getFileListAdapter().stopFileObserver();
	}
	
	public void startFileObserver() {
		getFileListAdapter().startFileObserver();
	}

	public void setSelectionMode(AbstractFileListAdapter.SelectionMode lmode) {
		getFileListAdapter().setSelectionMode(lmode);
	}

	public void setFilteringMimeType(String lmimeType) {
		getFileListAdapter().setShowOnlyMimeType(lmimeType);
	}

	public void setShowOnlyFolders(boolean showOnlyFolders) {
		getFileListAdapter().setShowOnlyFolders(showOnlyFolders);
	}

	/**
	 * Forces thumbnails to be rebuilt; otherwise the adapter clears them only when the directory
	 * changes.
	 */
	public void clearThumbNailBuffer() {
		getFileListAdapter().clearThumbnailMap();
	}

	
}
