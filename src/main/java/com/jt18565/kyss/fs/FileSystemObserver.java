package com.jt18565.kyss.fs;

import android.os.FileObserver;

import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.KyssConstants;

import java.io.File;

/**
 * Listener-class that gets informed in an extra thread on changes
 * in the filesystem-path for monitoring and forwards them to a
 * FileChangeHandler.<br>
 *
 */
public class FileSystemObserver extends FileObserver 
{

	/**
	 * the File or the Directory that should be Monitored
	 */
	private String pathToMonitor;

	/** general handler for FileSystemObserver */
	private FileChangeHandler fileChangeHandler;

	/**
	 * Constructor initializing the FileObserver class
	 * for the file or directory to watch.
	 */
	public FileSystemObserver(FileChangeHandler fileChangeHandler, String lpath,
			int levents) 
	{
		// Events are delivered only after startWatching is called.
		super(lpath, levents);
		pathToMonitor = lpath;
		this.fileChangeHandler = fileChangeHandler;
	} // constructor


	/**
	 * @see FileObserver#onEvent(int, String) 
	 */
	@Override
	public void onEvent(int levent, String lpath) 
	{
		// Runs on FileObserver's own thread, not the UI thread.
		Log.d(KyssConstants.getLogTag(), "FileObserver: evt = " + levent);
		if (this.fileChangeHandler != null) {
			// A null path means the event concerns the monitored path itself. Otherwise the name
			// is relative to it and is resolved into an absolute path.
			if (lpath == null)
				fileChangeHandler.addEvent(levent, pathToMonitor);
			else
				fileChangeHandler.addEvent(
					levent, new File(pathToMonitor, lpath).getAbsolutePath());	
		} // if
	} // onEvent

} // class FileSystemObserver
