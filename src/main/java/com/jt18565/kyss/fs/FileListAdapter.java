package com.jt18565.kyss.fs;

import android.widget.ListAdapter;

import com.jt18565.kyss.fs.fileview.FileImageInfo;

import java.io.File;

/**
 * Interface for the FileList model to provide all needed information for the
 * FileList.
 * 
 */
public interface FileListAdapter extends ListAdapter {


	/**
	 * Returns the icon for the file, plus its thumbnail bitmap when one is available.
	 */
	public abstract FileImageInfo getFileIcon(File lf);

	/**
	 * Get the selection state of the file.
	 * @param lf File that is tested.
	 * @return True if the file is selected, else false.
	 */
	public abstract boolean isSelected(File lf);


	/**
	 * Marks the file at the list position as selected.
	 */
	public abstract void addSelectedItem(int position);


	/**
	 * Marks the file at the list position as not selected.
	 */
	public abstract void removeSelectedItem(int position);

	/**
	 * set current file, later used to dedicate it magenta
	 *
	 * @param position
	 *          Listposition of current file
	 */
	public abstract void setCurrentFile(int position);

	/**
	 * Check if the file at the given position is the current file.
	 * 
	 * @param position
	 *          Position of the file to check.
	 * @return True if the file at the position is the current file, else false.
	 */
	public abstract boolean isCurrent(int position);

	/**
	 * Return true, if the file is in the actual file list, else false.
	 * 
	 * @param lf Filesystem entry to check.
	 * @return True, if the file is in the actual list, else false.
	 */
	public abstract boolean isFileInList(File lf);

	/**
	 * Return the file belonging to the position.
	 * @param pos Position of the listEntry.
	 * @return The file belonging to the position.
	 */
	public abstract File getFile(int pos);

	/**
	 * Return the number of selected files.
	 * 
	 * @return The number of selected files.
	 */
	public abstract int countSelectedItems();

	/**
	 * Start file-system observer for current file.
	 */
	public abstract void startFileObserver();

	/**
	 * Stop file-system observer for current file.
	 */
	public abstract void stopFileObserver();

	/**
	 * Clear all map with thumbnails.
	 */
	public abstract void clearThumbnailMap();
} // interface FileListAdapter
