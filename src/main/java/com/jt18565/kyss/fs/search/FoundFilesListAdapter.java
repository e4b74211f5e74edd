/*
 * Contract for a file list of search results: files are appended, refreshed and cleared, and the
 * list is tied to a search directory.
 */
package com.jt18565.kyss.fs.search;

import com.jt18565.kyss.fs.FileListAdapter;

import java.io.File;

public interface FoundFilesListAdapter extends FileListAdapter
{

   void appendFile(File file);

   void refreshFiles();

   void clear();

   File getSearchDir();

   void setSearchDir(File newSearchDir);

   void setCurrentDir(File file);

}
