/*
 * Callbacks for a file search. An answer of STOP or STOP_TO_RESUME_LATER halts the search;
 * CONTINUE lets it go on.
 */
package util.io.file;

import java.io.File;

import util.io.IOProgressListener;

public interface FileFoundListener {
    public IOProgressListener.ActionToTake onFileFound(File file);
    public IOProgressListener.ActionToTake onFolferPassedBy(File file);
}
