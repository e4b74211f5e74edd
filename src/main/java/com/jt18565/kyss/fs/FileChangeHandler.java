package com.jt18565.kyss.fs;

/** general handler for FileSystem-changes */
public interface FileChangeHandler {

	/**
	 * evt is the FileObserver event code. path is the absolute path of the affected entry.
	 */
	void addEvent(Integer evt, String path);

}
