/*
 * Backs a list of files for one directory: it lists the current directory through a filter, sorts
 * the result, puts a ".." row first and then notifies observers. Moving to another directory tears
 * down and rebuilds a file-system watcher, a change-handler thread and a thumbnail loader, so they
 * follow the new directory. The watcher feeds events into the handler's buffer. The handler
 * batches them and, on the UI thread, either re-lists the directory or moves away when the
 * directory itself was moved or deleted. Most methods synchronize on the adapter, so the handler's
 * UI-thread callbacks and list queries do not interleave.
 */
package com.jt18565.kyss.fs.fileview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.FileObserver;

import com.jt18565.aAdv.util.io.FileAdv;
import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.KyssConstants;
import com.jt18565.kyss.fs.AbstractFileListAdapter;
import com.jt18565.kyss.fs.FileChangeHandler;
import com.jt18565.kyss.fs.FileSystemObserver;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import util.jAdv.JAdv;

public class FileListAdapterImpl extends AbstractFileListAdapter {

	private FileChangeHandlerImpl fileChangeHandler;
	private FileObserver fileSystemWatcher;
	private ThumbnailLoader thumbnailLoader;
	
	private File currentDir = null;
	
	/**
	 * Keeps a directory unless it is hidden and hidden files are off. Keeps a regular file only
	 * when it passes the hidden check, folders-only is off and its extension matches the MIME
	 * filter. The flags are read on every call, so changed settings take effect at the next
	 * refreshFiles.
	 */
	private FileFilter fileFilter = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			return pathname != null && (isShowHiddenFiles() || !pathname.isHidden())
					&& ( !pathname.isFile() || (!isShowOnlyFolders() && FileAdv.doesMimeTypeMatch(getShowOnlyMimeType(), FileAdv.extractExtension(pathname))));
		}
	};
	
	private boolean showHiddenFiles = true; 
	
	private boolean showOnlyFolders = false; 
	
	private String showOnlyMimeType = "*/*";
	
	/**
	 * Rows in display order: index 0 holds the ".." entry when one is present, and the sorted
	 * directory entries follow it.
	 */
	private List<File> files = new ArrayList<File>(100);
	private Comparator<File> fileComparator = new FileComparator();
	/**
	 * First filesystem root once initialize has run; no ".." row is added while this directory is
	 * shown.
	 */
	private File root = null;

	
	public FileListAdapterImpl(Context context) {
		super(context);
	}
	
	/**
	 * Must run before anything that reads currentDir, since refreshFiles lists currentDir
	 * directly.
	 */
	public synchronized void initialize() {
		root = File.listRoots()[0];
		setCurrentDir(root);
	}
	

	@Override
	public synchronized void setCurrentDir(File ldir) {
		
		// Thumbnails are dropped only on a real change of directory, so setting the same directory
		// again keeps the cached ones.
		if ( ! JAdv.equals(currentDir, ldir)) {
			clearThumbnailMap();
		}
		currentDir = ldir;
		// The watcher is bound to one path when it is created, so it is torn down and rebuilt for
		// the new directory before the list is refreshed.
		stopFileObserver();
		startFileObserver();
		refreshFiles();
	}
	
	
	public void refreshFiles() {
		refreshFiles(null);
	}

	/**
	 * The given set is restored as the selection after the list is rebuilt; the no-argument form
	 * passes null.
	 */
	public synchronized void refreshFiles(Set<File> lselected) {
		Log.d(KyssConstants.getLogTag(), "FileListAdapter refreshFiles: showHidden=" + showHiddenFiles);
		// listFiles gives null when currentDir cannot be listed as a directory; setFiles then
		// builds the list with no directory entries.
		File [] lfiles = currentDir.listFiles(fileFilter);
		setFiles(lfiles, lselected);
		notifyDataSetObservers();
	}

	private synchronized void setFiles(File [] lfiles, Set<File> lselected) {
		
		// The selection is cleared first, then restored from lselected once the new entries are in
		// place.
		clearSelectedItems();
		
		files.clear();
		if (lfiles != null) {
			for (File lf : lfiles) {
				files.add(lf);
			}
		}
		setSelectedFiles(lselected);
		// Sorting happens before ".." is inserted, so that row stays first whatever the comparator
		// does.
		Collections.sort(files, fileComparator);
		// The ".." row is skipped for a directory with no parent or for root, which is compared by
		// path. For /sdcard/Docs the row is a File named ".." inside /sdcard, i.e. /sdcard/.., and
		// that name is what getFiles filters on.
		if (currentDir.getParentFile() != null && (root == null || !currentDir.getPath().equals(root.getPath()) ) ) {
			Log.d(KyssConstants.getLogTag(), "setFiles " + currentDir.getPath() );
			Log.d(KyssConstants.getLogTag(), "setFiles " + (root == null ? "null" : root.getPath()) );
			
			files.add(0, new File(currentDir.getParentFile(), ".."));
		}
	}

	/**
	 * Returns all files of current folder (excluding the special .. folder)
	 */
	@Override
	public synchronized Set<File> getFiles() {
		// The TreeSet orders by the current comparator, and any entries that comparator reports as
		// equal collapse into one.
		TreeSet<File> lfS = new TreeSet<File>(fileComparator);
		for (File lf : files) {
			if (!lf.getName().equals("..")) {
				lfS.add(lf);
			}
		}
		return lfS;
	}
	
	@Override
	public synchronized int countSelectedItems() {
		// The ".." row is never selectable, so only the selected files count; getFiles leaves it out.
		return getSelectedFilesAsList().size();
	}

	@Override
	public synchronized int getCount() {
		return files.size();
	}

	@Override
	public synchronized File getItem(int position) {
		// Positions outside the list, including -1, give null instead of throwing.
		return (position >= 0 && position < files.size()? files.get(position) : null);
	}

	@Override
	public synchronized long getItemId(int position) {
		// Ids are just positions, which shift on each refresh, so hasStableIds returns false.
		return position;
	}

	@Override
	public synchronized int getItemViewType(int position) {
		return 0;
	}

	@Override
	public synchronized int getViewTypeCount() {
		return 1;
	}

	@Override
	public synchronized boolean hasStableIds() {
		return false;
	}

	@Override
	public synchronized boolean isEmpty() {
		return files == null || files.size() == 0;
	}

	@Override
	public synchronized boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public synchronized boolean isEnabled(int position) {
		return true;
	}

	/**
	 * @return currentDir
	 */
	@Override
	public synchronized File getCurrentDir() {
		return currentDir;
	}

	/**
	 * @return fileComparator
	 */
	public synchronized Comparator<File> getFileComparator() {
		return fileComparator;
	}
	
	@Override
	public synchronized void setCurrentFile(int lposition) {
		// An out-of-range position leaves the current file unchanged.
		File lf = getItem(lposition);
		if (lf != null) {
			setCurrentFile(lf);
		}
	}

	@Override
	public synchronized void setCurrentFile(File lf) {
		
		// Walks up from the given file to the ancestor that is a direct child of currentDir; e.g.
		// /a/b/c.txt with currentDir /a becomes /a/b. A file outside currentDir climbs past its
		// root and ends as null, which is passed on as is.
		while (lf != null && ! JAdv.equals(lf.getParentFile(), this.getCurrentDir())) {
			lf = lf.getParentFile();
		}
		super.setCurrentFile(lf);
	}
	
	@Override
	public synchronized boolean isCurrent(int lposition) {
		return isCurrent(getItem(lposition));
	}

	/**
	 * @return showHiddenFiles
	 */
	public synchronized boolean isShowHiddenFiles() {
		return showHiddenFiles;
	}

	/**
	 * @param showHiddenFiles showHiddenFiles to set
	 */
	public synchronized void setShowHiddenFiles(boolean showHiddenFiles) {
		this.showHiddenFiles = showHiddenFiles;
	}

	/**
	 * @param fileComparator fileComparator to set
	 */
	public synchronized void setFileComparator(Comparator<File> fileComparator) {
		this.fileComparator = fileComparator;
	}

	/**
	 * @return root
	 */
	protected synchronized File getRoot() {
		return root;
	}

	/**
	 * @param root root to set
	 */
	protected synchronized void setRoot(File root) {
		this.root = root;
	}

	@Override
	public synchronized void stopFileObserver() {
		
		Log.i(KyssConstants.getLogTag(), "FileListAdapter stopping file observation");

		// The watcher is stopped first so no further events reach the handler while it is being
		// cleared and interrupted.
		if (fileSystemWatcher != null) {
			fileSystemWatcher.stopWatching();
			fileSystemWatcher = null;
		}
		if (fileChangeHandler != null) {
			fileChangeHandler.clearBuffer();
			// The interrupt makes the handler's run loop exit: a blocked wait throws
			// InterruptedException, and otherwise the loop test sees the flag.
			fileChangeHandler.interrupt();
			fileChangeHandler = null;
		}
		if (thumbnailLoader != null) {
			thumbnailLoader.clearBuffer();
			thumbnailLoader.interrupt();
			thumbnailLoader = null;
		}
	}
	
	
	@Override
	public synchronized void startFileObserver() {
		
		Log.i(KyssConstants.getLogTag(), "FileListAdapter starting file observation");
		
		fileChangeHandler = new FileChangeHandlerImpl();
		fileChangeHandler.start();
		// Watches currentDir's absolute path for entries being created, deleted, modified or
		// moved, and for the directory itself being deleted or moved. Matching events go to
		// fileChangeHandler.
		fileSystemWatcher = new FileSystemObserver(
				fileChangeHandler, 
				getCurrentDir().getAbsolutePath(), FileSystemObserver.CREATE | FileSystemObserver.DELETE | 
				FileSystemObserver.MODIFY | FileSystemObserver.DELETE_SELF | FileSystemObserver.MOVED_FROM |
				FileSystemObserver.MOVED_TO | FileSystemObserver.MOVE_SELF);
		fileSystemWatcher.startWatching();

		thumbnailLoader = new ThumbnailLoader(50);
		thumbnailLoader.start();
	}

	/**
	 * @return fileChangeHandler
	 */
	protected synchronized FileChangeHandler getFileChangeHandler() {
		return fileChangeHandler;
	}

	@Override
	public Drawable getDefaultIcon() {
		// Uses the "*" entry, the generic-file icon of the shared icon table.
		return FileViewEssentialData.getInstance(getContext()).getIcon("*");
	}

	/**
	 * @return showOnlyMimeType
	 */
	public synchronized String getShowOnlyMimeType() {
		return showOnlyMimeType;
	}

	/**
	 * @param showOnlyMimeType showOnlyMimeType to set
	 */
	public synchronized void setShowOnlyMimeType(String showOnlyMimeType) {
		this.showOnlyMimeType = showOnlyMimeType;
	}

	@Override
	public File getFile(int position) {
		return getItem(position);
	}

	@Override
	protected Bitmap getThumbnail(File lf, Drawable ldefaultIcon) {
		
		// Returns the cached bitmap. On a miss it queues the file with the loader, if one is
		// running, and returns null for now.
		Bitmap lbm = getThumbnailFromMap(lf);

		if (lbm == null && thumbnailLoader != null) {
			thumbnailLoader.addFile(lf, ldefaultIcon);
		}
		
		return lbm;
	}

	@Override
	protected boolean isGotoFolderButtonVisible() {
		return false;
	}

	/**
	 * @param lf
	 * @return true if the file is contained in the actual list, false if it has been filtered
	 */
	@Override
	public synchronized boolean isFileInList(File lf) {
		// Membership uses File.equals, which compares paths, so a filtered-out file or one with a
		// different path gives false.
		return files != null? files.contains(lf) : false;
	}

	/**
	 * @return the showOnlyFolders
	 */
	public boolean isShowOnlyFolders() {
		return showOnlyFolders;
	}

	/**
	 * @param showOnlyFolders the showOnlyFolders to set
	 */
	public void setShowOnlyFolders(boolean showOnlyFolders) {
		this.showOnlyFolders = showOnlyFolders;
	}

	@Override
	protected ThumbnailLoader getThumbnailLoader() {
		return thumbnailLoader;
	}
	
	/**
	 * Background thread that collects watcher events and turns each batch into at most one list
	 * update.
	 */
	private class FileChangeHandlerImpl extends Thread implements FileChangeHandler {
		
		/**
		 * Keyed by event code, so only the first path seen for each event type is kept until the
		 * buffer is cleared.
		 */
		private HashMap<Integer, String> fileEventBuffer;
		
		@SuppressLint("UseSparseArrays") 
		public FileChangeHandlerImpl() {
			super("FileChangeHandler");
			fileEventBuffer  = new HashMap<Integer, String>(); 
		}
		
		@Override
		public void addEvent(Integer event, String path) {
		    synchronized (fileEventBuffer) {
		    	// A repeat of an event type that is already buffered is dropped and does not wake
		    	// the thread.
		    	if (!fileEventBuffer.containsKey(event)) {
		    		fileEventBuffer.put(event, path);
		    		fileEventBuffer.notify();
		    	}
			}
		}

		public void clearBuffer() {
			synchronized (fileEventBuffer) {
		    	fileEventBuffer.clear();
			}
		}
		
		@Override
		public void run() {
			
			long lstart = System.currentTimeMillis();
			while (! isInterrupted()) {
				try {
					synchronized (fileEventBuffer) {

						// A refresh happens only once more than a second has passed since the last
						// one. Example: after a refresh at t=0 an event arrives at t=200; the
						// thread wakes, sees 200 ms elapsed and waits 500 ms (t=700), then waits
						// again (t=1200) and refreshes. An event after a long quiet spell is
						// handled at once.
						if (System.currentTimeMillis() - lstart > 1000) {
							refreshView();
							lstart = System.currentTimeMillis();
						}
				        // With an empty buffer the thread sleeps until addEvent notifies it;
				        // otherwise it polls every 500 ms so events can accumulate.
				        if ( fileEventBuffer.isEmpty()) {
				            // wait
				            fileEventBuffer.wait();

				        } else {
				            // wait for events to accumulate
				        	fileEventBuffer.wait(500);
				        }
					}
				} catch ( InterruptedException lie ) {
					Log.d(KyssConstants.getLogTag(), "FileChangeHandler interrupted");
					break;
				} catch ( Exception le2 ) {
					// Other exceptions are logged and the loop goes on, so one failed refresh does
					// not stop the watching.
					Log.w(KyssConstants.getLogTag(), "FileChangeHandler", le2);
				}
			}
		}
		
		@SuppressLint("UseSparseArrays")
		protected void refreshView() {
			
			Log.d(KyssConstants.getLogTag(), "FileChangeHandler:refreshView" );
			
			if (fileEventBuffer.containsKey(FileSystemObserver.MOVE_SELF)) {
				final String lpath = fileEventBuffer.get(FileSystemObserver.MOVE_SELF);
				((Activity)getContext()).runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		            	// Switches to the path stored with the MOVE_SELF event.
		            	setCurrentDir(new File(lpath));
		            }
		        });
			} else if (fileEventBuffer.containsKey(FileSystemObserver.DELETE_SELF)) {
				final String lpath = fileEventBuffer.get(FileSystemObserver.DELETE_SELF);
				((Activity)getContext()).runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		            	// Climbs from the deleted folder to the nearest ancestor that still exists,
		            	// and falls back to root if none does.
		            	File ld = new File(lpath).getParentFile();
		            	while (ld != null && !ld.exists()) {
		            		ld = ld.getParentFile();
		            	}
		            	if (ld == null) {
		            		ld = getRoot();
		            	}
		            	setCurrentDir(ld);
		            }
		        });				
			}
			else if (!fileEventBuffer.isEmpty()) {
				((Activity)getContext()).runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		            	// Re-lists the directory and keeps the current selection.
		            	refreshFiles(getSelectedFilesAsSet());
		            }
		        });
				
			}
			// The whole batch is dropped, including any other events that arrived alongside a move
			// or delete.
			fileEventBuffer.clear();
		}
	}
}
