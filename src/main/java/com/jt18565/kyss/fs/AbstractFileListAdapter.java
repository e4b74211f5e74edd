package com.jt18565.kyss.fs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;

import com.jt18565.aAdv.util.io.FileAdv;
import com.jt18565.aAdv.util.log.Log;
import com.jt18565.aAdv.util.media.MedAdv;
import com.jt18565.kyss.KyssConstants;
import com.jt18565.kyss.fs.fileview.FileImageInfo;
import com.jt18565.kyss.fs.fileview.FileItemView;
import com.jt18565.kyss.fs.fileview.FileViewEssentialData;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import util.jAdv.JAdv;

/**
 * Implements everything to deliver information for the fileList. 
 * Need to implement just a few abstract methods from this class.
 * 
 */
public abstract class AbstractFileListAdapter implements FileListAdapter 
{
	public enum SelectionMode { SINGLE, MULTIPLE };
	private List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

	private File currentFile = null;
	private SelectionMode selectionMode = SelectionMode.MULTIPLE;

	private Comparator<File> selectedFileComparator = new FileComparator();      
	/**
	 * Both sets use FileComparator, so membership is by directory flag and path, not File.equals.
	 * If allSelected is true, every listed file counts as selected except those in
	 * unselectedFiles. Otherwise only the files in selectedFiles count.
	 */
	private TreeSet<File> selectedFiles = new TreeSet<File>(selectedFileComparator);
	private TreeSet<File> unselectedFiles = new TreeSet<File>(selectedFileComparator);
	private boolean allSelected = false;

	/**
	 * Thumbnail cache. thumbnailQueue holds the same keys in least-recently-used order and bounds
	 * the map to thumbnailQueueMaxSize entries.
	 */
	private HashMap<File, Bitmap> thumbnailMap = new HashMap<File, Bitmap>();
	private Queue<File> thumbnailQueue = new LinkedList<File>();
	private int thumbnailQueueMaxSize = 50;

	/** Reference to the android context */
	protected Context context;

	/**
	 * Constructor.
	 * 
	 * @param lcontext
	 *            is a reference on the android context
	 */
	public AbstractFileListAdapter(Context lcontext) 
	{
		this.context = lcontext;
	}

	/**
	 * Class that can sort our SortedSet.
	 */
	protected static class FileComparator implements Comparator<File> 
	{
		/**
		 * Standard constructor.
		 */
		public FileComparator() {}


		@Override
		public int compare(File lhs, File rhs) 
		{
			// Who of lhs and rhs is null?
			int lcmp;
			// Nulls sort after every non-null file, and two nulls are equal.
			if (lhs == null) 
			{
				lcmp = rhs == null ? 0 : 1;
			} // if
			else if (rhs == null) 
			{
				lcmp = -1;
			} // else if
			else 
			{
				// Boolean order puts false before true, so the factor -1 puts directories first.
				// Example: directory vs file gives true.compareTo(false) = 1, times -1 = -1.
				lcmp = Boolean.valueOf(lhs.isDirectory()).compareTo(
						Boolean.valueOf(rhs.isDirectory())) * -1;
				if (lcmp == 0) 
				{
					// Inside the same kind, entries are ordered by path string, which also decides
					// equality in the sets.
					lcmp = lhs.getPath().compareTo(rhs.getPath());
				} // if
			} // else
			return lcmp;
		} // compare               
	} // class FileComparator

	/**
	 * Background thread that loads thumbnails (images and video frames) for queued files.
	 * 
	 */
	protected class ThumbnailLoader extends Thread 
	{
		/**
		 * The stack works LIFO, so the most recently requested file is loaded first.
		 */
		private int maxStackLength = 50;

		/**
		 * Stack of files to load a image form.
		 */
		private Stack<File> filesToLoadThumbnails = new Stack<File>();

		/**
		 * Set of files whose thumbnails are being loaded, so they are not added to the loading stack again.
		 */
		private Set<File> filesBeingDeveloped = new HashSet<File>();

		/**
		 * Default icons of the queued files, used if no thumbnail can be created.
		 */
		private Map<File, Drawable> defaultIcons = new HashMap<File, Drawable>();

		public ThumbnailLoader(int lmaxStackLength) 
		{
			super("ThumbnailLoader");
			maxStackLength = lmaxStackLength;
		}

		protected Pair<File, Drawable> getNextFile() 
		{
			// The stack's monitor guards the stack, filesBeingDeveloped and defaultIcons together.
			synchronized (filesToLoadThumbnails) 
			{
				if (!filesToLoadThumbnails.isEmpty()) 
				{
					final File lf = filesToLoadThumbnails.pop();
					final Drawable ldi = defaultIcons.remove(lf);
					// The file stays marked until removeDevelopedFiles runs, so addFile cannot
					// queue it again while it loads.
					filesBeingDeveloped.add(lf);
					return new Pair<File, Drawable>(lf, ldi);
				} // if
				else 
				{
					return null;
				}
			}
		}

		public void clearBuffer() 
		{
			synchronized (filesToLoadThumbnails) 
			{
				filesToLoadThumbnails.clear();
				filesBeingDeveloped.clear();
				defaultIcons.clear();
			}
		}

		public void addFile(final File lf, final Drawable ldefaultIcon) 
		{
			synchronized (filesToLoadThumbnails) 
			{
				// Duplicate requests are ignored whether the file is waiting or already being
				// loaded.
				if (!filesToLoadThumbnails.contains(lf) && !filesBeingDeveloped.contains(lf)) 
				{
					// When full, the oldest request at the bottom of the stack is dropped together
					// with its icon.
					if (filesToLoadThumbnails.size() == this.maxStackLength) 
					{
						final File lrf = filesToLoadThumbnails.get(0);
						defaultIcons.remove(lrf);
						filesToLoadThumbnails.removeElementAt(0);
						Log.i(KyssConstants.getLogTag(), "ThumbnailLoader removed " + lrf.getName() + " from loading stack");
					} // if
					filesToLoadThumbnails.push(lf);
					defaultIcons.put(lf, ldefaultIcon);
					Log.i(KyssConstants.getLogTag(), "ThumbnailLoader put " + lf.getName() + " into loading stack");
					// Wakes the run loop if it is waiting on the stack.
					filesToLoadThumbnails.notifyAll();
				}
			} // synchronized
		} // addFile


		public void removeDevelopedFiles(final Collection<File> lfs) 
		{
			synchronized (filesToLoadThumbnails) 
			{
				filesBeingDeveloped.removeAll(lfs);
			} // synchronized
		} // removeDevelopedFiles

		@Override
		public void run() 
		{
			// Counts files taken from the stack and sets the batch size for UI updates.
			int lfc = 0;
			HashMap<File, Bitmap> lthn = new HashMap<File, Bitmap>();
			final BitmapFactory.Options lbo = new BitmapFactory.Options();
			while (!interrupted()) 
			{
				lthn = new HashMap<File, Bitmap>();
				Pair<File, Drawable> lp = getNextFile();
				while (lp != null) 
				{
					lfc++;
					// if it is a file check if we need a thumbnail
					if (lp.first.isFile()) 
					{
						final String lext = FileAdv.extractExtension(lp.first);
						// Files with the "*" extension, the default-icon key, get no thumbnail.
						if (lext.equals("*")) 
						{
							lp = getNextFile();
							continue;
						}

						String lmt = MimeTypeMap.getSingleton()
								.getMimeTypeFromExtension(lext);
						Log.i(KyssConstants.getLogTag(), "ThumbnailLoader for " + lp.first.getName() + " mime: " + lmt);
						if (lmt == null) 
						{
							// Unknown MIME types get no thumbnail, except mkv, which is treated as
							// video.
							if (!lext.equalsIgnoreCase("mkv")) 
							{
								lp = getNextFile();
								continue;
							} // if
							lmt = "video/mkv";
						} // if

						// The thumbnail takes the intrinsic size of the default icon.
						final Drawable ldi = getDefaultIcon();
						final int lw = ldi.getIntrinsicWidth();
						final int lh = ldi.getIntrinsicHeight();
						Bitmap lbm = null;
						if (lmt.startsWith("image")) 
						{
							//	get Size of the img
							lbo.inJustDecodeBounds = true;
							lbo.inSampleSize = 1;
							lbm = BitmapFactory.decodeFile(lp.first.getPath(), lbo);
							lbo.inJustDecodeBounds = false;
							
							// calc sample size
							lbo.inSampleSize = MedAdv.calculateInSampleSize(lbo.outWidth, lbo.outHeight, lw, lh);
							try 
							{
								lbm = BitmapFactory.decodeFile(lp.first.getPath(), lbo);
								int lrotate = MedAdv.rotationDegreesFromFile(lp.first);
								// Turns the bitmap to match the rotation read from the file.
								if (lrotate > 0) 
								{
									Matrix lm = new Matrix();
									lm.preRotate(lrotate);
									lbm = Bitmap.createBitmap(lbm, 0, 0,
											lbm.getWidth(), lbm.getHeight(), lm, true);
								} // if
								lbm = ThumbnailUtils.extractThumbnail(lbm, lw, lh);
							} // try
							catch (Exception le) 
							{
								Log.w(KyssConstants.getLogTag(), "Error while getting image thumbnail", le);
							} // catch
						} // if
						else if (lmt.startsWith("video")
								|| lext.equalsIgnoreCase("mkv")) 
						{
							try 
							{
								lbm = ThumbnailUtils.createVideoThumbnail(
										lp.first.getAbsolutePath(),
										MediaStore.Images.Thumbnails.MINI_KIND);
								if (lbm != null) 
								{
									lbm = ThumbnailUtils.extractThumbnail(lbm, lw, lh);
								}
							}
							catch (Exception le) 
							{
								Log.w(KyssConstants.getLogTag(), "Error while getting video thumbnail", le);
							} // catch
						} // else

						// Failures still produce an entry built from the default icon, so the file
						// is passed on to addThumbNails and unmarked there.
						if (lbm != null) 
						{
							lthn.put(lp.first, lbm);
							Log.i(KyssConstants.getLogTag(), "ThumbnailLoader created bitmap for " + lp.first.getName());
						} // if
						else 
						{
							lthn.put(lp.first, MedAdv.drawableToBitmap(lp.second));
							Log.i(KyssConstants.getLogTag(), "ThumbnailLoader drawable to bitmap for " + lp.first.getName());
						} // else
						// Sends the results to the UI after every third file, or as soon as
						// nothing is left to load.
						if (lfc % 3 == 0 || isLoadingStackIsEmpty()) 
						{
							updateThumbnails(lthn);
							lthn = new HashMap<File, Bitmap>();
						} // if
					} // if
					lp = getNextFile();
				} // while (...)

				// Bilder updaten 	
				updateThumbnails(lthn);
				synchronized (filesToLoadThumbnails) 
				{
					try 
					{
						// wait releases the monitor until addFile calls notifyAll.
						if (filesToLoadThumbnails.isEmpty())
						{
							filesToLoadThumbnails.wait();
						}
					} // try
					catch (InterruptedException le) 
					{
						// An interrupt while waiting ends the thread.
						break;
					} // catch
				} // synchronized
			} // while (!interrupted())
		} // run

		/**
		 * The results are applied on the UI thread. The cast requires the context to be an
		 * Activity.
		 */
		private void updateThumbnails(final HashMap<File, Bitmap> lthn) 
		{
			((Activity) getContext()).runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					addThumbNails(lthn);
				} // run
			}); // runOnUiThread
		} // updateThumbnails


		private boolean isLoadingStackIsEmpty() 
		{
			synchronized (filesToLoadThumbnails) 
			{
				return filesToLoadThumbnails.isEmpty();
			}
		}

	} // ThumbnailLoader


	protected void notifyDataSetObservers() 
	{
		// An exception from one observer is logged and does not stop the rest.
		for (final DataSetObserver lo : observers) 
		{
			try 
			{
				lo.onChanged();
			} // try
			catch (Exception le) 
			{
				Log.w(KyssConstants.getLogTag(), "notifyDataSetObservers", le);
			} // catch              
		} // for
	}


	@Override
	public synchronized View getView(int lposition, View convertView, ViewGroup parent) 
	{
		FileItemView lv;
		if (convertView == null) 
		{
			lv = new FileItemView(parent);
			lv.setAdapter(this);

		} // if
		else 
		{
			lv = (FileItemView) convertView;
		}
		// Out-of-range positions keep the recycled view's file, but the position is still updated.
		if (lposition >= 0 && lposition < getCount()) 
		{
			lv.setFile(getFile(lposition), getCurrentDir(),
					this.isGotoFolderButtonVisible());
		}
		lv.setPosition(lposition);
		return lv;
	}

	/**
	 * True if the goto-folder button is visible, else false.
	 * 
	 * @return True if the goto-folder button is visible, else false.
	 */
	protected abstract boolean isGotoFolderButtonVisible();

	@Override
	public synchronized void registerDataSetObserver(DataSetObserver observer) 
	{
		// Registering the same observer twice has no effect.
		if (!observers.contains(observer)) 
		{
			observers.add(observer);
		}
	}

	@Override
	public synchronized void unregisterDataSetObserver(DataSetObserver observer) 
	{
		observers.remove(observer);
	}

	/**
	 * The current (sub-)dir for our ListView.
	 * 
	 * @return Current (sub-)dir for our ListView.
	 */
	public abstract File getCurrentDir();

	/**
	 * Change the current directory of the FileBrowser.
	 * 
	 * @param lcurrentDir The new current directory.
	 */
	public abstract void setCurrentDir(File lcurrentDir);

	public Context getContext() 
	{
		return context;
	}

	/**
	 * Returns the default icon, its size is used for the thumb-nails.
	 * @return The default icon.
	 */
	protected abstract Drawable getDefaultIcon();

	/**
	 * Returns the icon and the thumb-nail image, if available.
	 * 
	 * @param lf File with need an icon for.
	 * @return Structure that held the icon and the thumb-nail.
	 */
	@Override
	public synchronized FileImageInfo getFileIcon(File lf) 
	{
		final FileImageInfo lfii = new FileImageInfo();
		try 
		{
			// Retrieve extension.
			final String lext = FileAdv.extractExtension(lf);

			// Icons are cached by extension.
			lfii.setIcon(FileViewEssentialData.getInstance(getContext()).getIcon(lext));

			if (lfii.getIcon() == null) 
			{
				ResolveInfo lmatch = null;
				try 
				{
					// Get a intent to get the file mime & try to view.
					final Intent lintent = FileAdv.createIntentToViewFile(lf);

					Log.i(KyssConstants.getLogTag(), "getFileIcon: mime=" + lintent.getType() + " file=" + lf.getName());
					// Get the best view application:
					final List<ResolveInfo> lmatches = getContext().getPackageManager()
							.queryIntentActivities(lintent, PackageManager.MATCH_DEFAULT_ONLY);

					if (lmatches != null && lmatches.size() > 0) 
					{
						// The first activity that can view the file supplies the icon.
						lmatch = lmatches.get(0);
					} // if
					if (lmatch != null) 
					{
						// get the icon from the best activity
						lfii.setIcon(lmatch.loadIcon(getContext().getPackageManager()));
					}
				} // try
				catch (Exception le) 
				{
					Log.w(KyssConstants.getLogTag(), "Error while retreiving icon data", le);
				} // catch

				// default (Datei-)icon, if not yet found
				if (lfii.getIcon() == null) 
				{
					lfii.setIcon(FileViewEssentialData.getInstance(getContext()).getIcon("*"));
				}
				// The result, including the "*" fallback, is cached for this extension. The
				// package manager is then queried only once per extension.
				FileViewEssentialData.getInstance(getContext()).putIcon(lext, lfii.getIcon());
			}
			if (MedAdv.isImageOrVideo(lf)) 
			{
				// Only images and videos get a thumbnail bitmap.
				lfii.setBitmap(getThumbnail(lf, lfii.getIcon()));
			}
		} // try
		catch (Exception le) 
		{
			Log.w(KyssConstants.getLogTag(), "Error while getting an icon", le);
			// add a default icon
			lfii.setIcon(FileViewEssentialData.getInstance(getContext()).getIcon("*"));
		} // catch
		return lfii;
	}

	/**
	 * Return the thumb-nail bitmap of a file.
	 *
	 * @param lf
	 *            The file for which we ask.
	 * @param ldefaultIcon
	 *            Default icon of the file.
	 */
	protected abstract Bitmap getThumbnail(final File lf, Drawable ldefaultIcon);

	/**
	 * Return the thread that loads the thumb-nails.
	 * @return The thumb-nail loader, may be null.
	 */
	protected abstract ThumbnailLoader getThumbnailLoader();

	@Override
	public synchronized void addSelectedItem(int position) 
	{
		File lf = (File) getItem(position);
		if (lf != null) 
		{
			boolean lrefresh = false;
			// Single mode replaces the whole selection with this one file.
			if (selectionMode.equals(SelectionMode.SINGLE)) 
			{
				if (!selectedFiles.contains(lf)) 
				{
					lrefresh = true;
					selectedFiles.clear();
					selectedFiles.add(lf);
				} // if
			} // if
			else 
			{
				// While all are selected, selecting a file only takes it off the exclusion list.
				if (allSelected) 
				{
					if (unselectedFiles.contains(lf)) 
					{
						lrefresh = true;
						unselectedFiles.remove(lf);
					} // if
				} // if
				else if (!selectedFiles.contains(lf)) 
				{
					lrefresh = true;
					selectedFiles.add(lf);
				} // else if
			} // else

			if (lrefresh) 
			{
				notifyDataSetObservers();
			}
		} // if
	}


	@Override
	public synchronized boolean isSelected(File lf) 
	{
		boolean lresult = false;
		if (lf != null) 
		{
			if (allSelected) 
			{
				if (!unselectedFiles.contains(lf)) 
				{
					lresult = true;
				} // if
			} // if
			else  
			{
				lresult = selectedFiles.contains(lf);
			}
		}
		return lresult;
	}


	@Override
	public synchronized void setCurrentFile(int position) 
	{
		final File lf = (File) getItem(position);
		if (lf != null) 
		{
			setCurrentFile(lf);
		}
	}

	/**
	 * Set the file that will be highlighted.
	 * @param lf File that will be highlighted if present.
	 */
	public synchronized void setCurrentFile(File lf) 
	{
		this.currentFile = lf;
	}


	public synchronized boolean isCurrent(File lf) 
	{
		return JAdv.equals(this.currentFile, lf);
	}


	@Override
	public synchronized boolean isCurrent(int position) 
	{
		return isCurrent((File) this.getItem(position));
	}

	/**
	 * Return true if the current file is set.
	 * 
	 * @return True if the current file is set, else false.
	 */
	public synchronized boolean isCurrentFileSet() 
	{
		return this.currentFile != null;
	}

	/**
	 * Current selection mode.
	 * 
	 * @return Current selection mode.
	 */
	public synchronized SelectionMode getSelectionMode() 
	{
		return this.selectionMode;
	}

	/**
	 * Set the selection mode.
	 * 
	 * @param selectionMode Selection mode to set.
	 */
	public synchronized void setSelectionMode(SelectionMode selectionMode) 
	{
		this.selectionMode = selectionMode;
	}


	@Override
	public synchronized void removeSelectedItem(int position) 
	{
		boolean lrefresh = false;
		final File lf = (File) getItem(position);

		if (lf != null) 
		{
			if (allSelected) 
			{
				if (!unselectedFiles.contains(lf)) 
				{
					unselectedFiles.add(lf);
					lrefresh = true;
				} // if
			} // if
			else if (selectedFiles.contains(lf)) 
			{
				selectedFiles.remove(lf);
				lrefresh = true;
			} // else if
		} // if

		if (lrefresh) 
		{
			notifyDataSetObservers();
		}
	}

	/**
	 * Same state change as removeSelectedItem, but observers are not notified.
	 */
	protected synchronized void removeSelectedFile(File lf) 
	{
		if (lf != null) 
		{
			if (allSelected) 
			{
				if (!unselectedFiles.contains(lf)) 
				{
					unselectedFiles.add(lf);
				} // if
			} // if
			else if (selectedFiles.contains(lf)) 
			{
				selectedFiles.remove(lf);
			} // else if
		} // if
	}

	/**
	 * This resets select-all. Files that are not in the current list are dropped.
	 */
	protected synchronized void setSelectedFiles(Set<File> lselected) 
	{
		clearSelectedItems();
		if (lselected != null) 
		{
			for (final File lf : lselected) 
			{
				if (isFileInList(lf)) 
				{
					selectedFiles.add(lf);
				}
			}
		}
	}

	/**
	 * Clear all items.
	 */
	public synchronized void clearSelectedItems() 
	{
		selectedFiles.clear();
		unselectedFiles.clear();
		allSelected = false;
	}

	/**
	 * Return the number of selected items.
	 * 
	 * @return The number of selected items.
	 */
	@Override
	public synchronized int countSelectedItems() 
	{
		// The count assumes every file in unselectedFiles is still in the list.
		return allSelected ? getCount() - unselectedFiles.size() : selectedFiles
				.size();
	}

	/**
	 * Return a list with all selected items.
	 * 
	 * @return List with all selected items.
	 */
	public synchronized List<File> getSelectedFilesAsList() 
	{
		final ArrayList<File> lal = new ArrayList<File>();
		if (allSelected) 
		{
			// Order follows getFiles. removeAll matches through the TreeSet, so by the comparator.
			lal.addAll(getFiles());
			lal.removeAll(unselectedFiles);
		} // if
		else 
		{
			lal.addAll(selectedFiles);
		}

		return lal;
	}

	/**
	 * Return a set with all selected items.
	 * 
	 * @return Return a set with all selected items.
	 */
	public synchronized Set<File> getSelectedFilesAsSet() 
	{
		// The same comparator puts directories first, then sorts by path.
		final Set<File> ls = new TreeSet<File>(selectedFileComparator);

		if (allSelected) 
		{
			ls.addAll(getFiles());
			ls.removeAll(unselectedFiles);
		} // if
		else 
		{
			ls.addAll(selectedFiles);
		} // else

		return ls;
	}

	/**
	 * Return a set with all files of the list.
	 * 
	 * @return Return a set with all files of the list.
	 */
	public abstract Set<File> getFiles();


	public synchronized void setSelection(Set<File> lselected) 
	{
		Log.d(KyssConstants.getLogTag(), "FileListAdapter setSelection");
		setSelectedFiles(lselected);
		notifyDataSetObservers();
	}

	/**
	 * Select all or unselect all.
	 * @param ldoSelect If true, select all, else unselect all.
	 */
	public synchronized void selectAll(boolean ldoSelect) 
	{
		// Both branches empty both sets; only the flag differs.
		if (ldoSelect) 
		{
			allSelected = true;
			selectedFiles.clear();
			unselectedFiles.clear();
		} // if
		else 
		{
			allSelected = false;
			selectedFiles.clear();
			unselectedFiles.clear();
		} // else
		notifyDataSetObservers();
	} // selectAll


	@Override
	public void clearThumbnailMap() 
	{
		// Every cached bitmap is recycled before the map and queue are cleared, so holders must
		// not draw it afterwards.
		synchronized (thumbnailMap) 
		{
			for (final Bitmap lbm : thumbnailMap.values()) 
			{
				lbm.recycle();
				Log.i(KyssConstants.getLogTag(), "clearThumbnailMap: Recycled bitmap for ");
			}
			thumbnailMap.clear();
			thumbnailQueue.clear();
		} // synchronized
	}


	/**
	 * Add loaded thumb-nails to the map, dropping the oldest ones when the map is full.
	 * @param lthn Loaded thumb-nails.
	 */
	protected void addThumbNails(HashMap<File, Bitmap> lthn) 
	{
		final List<Bitmap> lrecyclees = new ArrayList<Bitmap>();
		synchronized (thumbnailMap) 
		{
			for (final Map.Entry<File, Bitmap> lev : lthn.entrySet()) 
			{
				// When the cache is full, the least recently used entry is evicted and its bitmap
				// is kept for recycling.
				if (thumbnailQueue.size() == thumbnailQueueMaxSize) 
				{
					final File lf = thumbnailQueue.poll();
					final Bitmap lbm = thumbnailMap.remove(lf);
					if (lbm != null) 
					{
						lrecyclees.add(lbm);
					}
				} // if
				thumbnailQueue.add(lev.getKey());
				thumbnailMap.put(lev.getKey(), lev.getValue());
			} // for
		} // synchronized

		// Unmarks the delivered files so they can be requested again after eviction.
		if (getThumbnailLoader() != null) 
		{
			getThumbnailLoader().removeDevelopedFiles(lthn.keySet());
		} // if
		notifyDataSetObservers();
		// Recycling is posted as a later main-loop message, so it runs after observers have
		// rebound their views.
		recycleBitmaps(lrecyclees);
	} // addThumbNails

	private void recycleBitmaps(final List<Bitmap> lrecyclees) 
	{
		final Handler lh = new Handler(getContext().getMainLooper());
		lh.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				for (final Bitmap lbm : lrecyclees) 
				{
					lbm.recycle();
				}
			}
		});
	} // recycleBitmaps


	/**
	 * Get the thumb-nail of a file from the map.
	 * 
	 * @return The thumb-nail, or null if not in the map.
	 */
	protected Bitmap getThumbnailFromMap(File lf) 
	{
		synchronized (thumbnailMap)
		{
			final Bitmap lbm = thumbnailMap.get(lf);
			if (lbm != null) 
			{
				// A cache hit moves the file to the tail, the most recently used end.
				thumbnailQueue.remove(lf);
				thumbnailQueue.add(lf);
			}
			return lbm;
		}
	}
	/**
	 * Return the maximum growth of the thumbnail map.
	 * 
	 * @return The thumbnailQueueMaxSize.
	 */
	protected int getThumbnailQueueMaxSize() 
	{
		return thumbnailQueueMaxSize;
	}

	/**
	 * Set the maximum growth of the thumbnail map.
	 * 
	 * @param lthumbnailQueueMaxSize
	 *          The thumbnailQueueMaxSize to set.
	 */
	protected void setThumbnailQueueMaxSize(int lthumbnailQueueMaxSize) 
	{
		// The new limit is checked only when addThumbNails adds entries.
		this.thumbnailQueueMaxSize = lthumbnailQueueMaxSize;
	}
} // AbstractFileListAdapter
