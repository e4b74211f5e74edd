/*
 * Backs a list view of search results with an on-disk indexed line file that holds one absolute
 * path per row. Only a window of at most bufferLength rows is kept in memory, as File objects
 * keyed by row number. appendFile, clear and refreshFiles hand their work to the UI thread.
 * getItem reloads the window around any row outside it, and removeItem deletes a disk row and then
 * re-keys or refills the window so its keys keep matching disk rows. A background thread started
 * by startFileObserver drops rows whose files no longer exist, while toBundle and fromBundle carry
 * the list file path and search directory across recreation.
 */
package com.jt18565.kyss.fs.search;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.KyssConstants;
import com.jt18565.kyss.fs.AbstractFileListAdapter;
import com.jt18565.kyss.fs.fileview.FileViewEssentialData;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

import util.io.file.SearchConditions;
import util.jAdv.JAdv;

public class FoundFilesBufferedListAdapterImpl extends AbstractFileListAdapter implements FoundFilesListAdapter
{
   /**
    * Bundle keys that toBundle writes and fromBundle reads; both methods must use the same
    * strings.
    */
   private static final String BK_CURRENT_DIR = "CurrentDir";
   private static final String BK_INDEXED_FILE_NAME = "IndexedFileName";
   /**
    * In-memory window of rows keyed by their line number in the disk file; the keys stay
    * contiguous and must match the disk lines, so every deletion re-keys or reloads it.
    */
   private TreeMap<Integer, File> files = new TreeMap<Integer, File>();
   /**
    * Index of the first row, so the rows on disk span firstLine to firstLine + fileCount - 1.
    */
   private int firstLine = 0;
   /**
    * Number of rows in the disk file and the value getCount reports; addFile, removeFiles and
    * removeItem change it together with a disk write or delete, and fromBundle sets it from the
    * file.
    */
   private int fileCount = 0;
   private File searchDir = null;
   private FileChangeHandlerImpl fileChangeHandler;
   private ThumbnailLoader thumbnailLoader;
   /**
    * Maximum number of rows held in the window; moveBufferToPosition centres a new window of this
    * size on the requested row.
    */
   private int bufferLength = 50;
   /**
    * Created lazily by getFileList; fromBundle replaces it with a handle to the saved path.
    */
   private IndexedLineFileWriter.IndexedFile filesList;
   private SearchConditions searchConditions;
   
   public FoundFilesBufferedListAdapterImpl(Context context)
   {
      super(context);
   }


   @Override
   public synchronized int getCount()
   {
      return fileCount;
   }


   /**
    * Returns null for a position outside 0..fileCount-1; a position missing from the window first
    * moves the window there, so one call can read up to bufferLength rows from disk.
    */
   @Override
   public synchronized File getItem(int position)
   {
      File result = null;
      if (position >= 0 && position < fileCount)
      {
         if (!files.containsKey(position))
         {
            moveBufferToPosition(position);
         }
         result = files.get(position);
      }
      return result;
   }


   /**
    * Slides the window to cover position and reuses whatever part of the current window overlaps
    * the new range. It reads files.firstKey() and files.lastKey(), so the window must not be
    * empty.
    */
   protected void  moveBufferToPosition(int position)
   {
      int firstBuffered = files.firstKey();
      int lastBuffered = files.lastKey();
      if (position < firstBuffered)
      {
         // Centre the window on the row: with bufferLength 50 and position 90, from is 65 and to
         // is 114.
         int from = position - (bufferLength / 2);
         int to = from + bufferLength - 1;
         // Clamp at the first row, keeping the window at full length.
         if (from < firstLine)
         {
            from = firstLine;
            to = from + bufferLength - 1;
         }
         // Overlap case: with the window at 100..149 and the range 65..114, keys 115..149 are
         // dropped and only rows 65..99 are read from disk.
         if (to >= firstBuffered)
         {
            for (int i = to + 1; i <= lastBuffered; ++i)
            {
               files.remove(i);
            }
            readFromFile(from, firstBuffered - 1);
         }
         else
         {
            // No overlap, for example the range 35..84 against the window 100..149, so the whole
            // window is discarded and reloaded.
            files.clear();
            readFromFile(from, to);
         }
      }
      else if (files.lastKey() < position)
      {
         int from = position - (bufferLength / 2);
         int to = from + bufferLength - 1;
         // Clamp at the last row: with fileCount 70 and position 60, to falls from 84 to 69 and
         // from moves back to 20.
         if (to > firstLine + fileCount - 1)
         {
            to = firstLine + fileCount - 1;
            from = to - bufferLength + 1;
         }
         // Overlap case: with the window at 0..49 and the range 35..84, keys 0..34 are dropped and
         // rows 50..84 are read.
         if (from <= lastBuffered)
         {
            for (int i = firstBuffered; i < from; ++i)
            {
               files.remove(i);
            }
            readFromFile(lastBuffered + 1, to);
         }
         else
         {
            files.clear();
            readFromFile(from, to);
         }
      }
   }

   @Override
   public long getItemId(int position)
   {
      return position;
   }


   @Override
   public int getItemViewType(int position)
   {
      return 0;
   }


   @Override
   public int getViewTypeCount()
   {
      return 1;
   }


   /**
    * Positions serve as ids and change when earlier rows are deleted, so ids are reported as not
    * stable.
    */
   @Override
   public boolean hasStableIds()
   {
      return false;
   }


   /**
    * Answers from the in-memory window rather than from fileCount.
    */
   @Override
   public synchronized boolean isEmpty()
   {
      return files.isEmpty();
   }

   @Override
   public boolean areAllItemsEnabled()
   {
      return true;
   }


   @Override
   public boolean isEnabled(int position)
   {
      return true;
   }


   @Override
   public File getFile(int position)
   {
      return getItem(position);
   }


   /**
    * Returns a cached thumbnail or null. On a miss the file is queued with the thumbnail loader,
    * if one is running, so a later call can find the bitmap.
    */
   @Override
   protected synchronized Bitmap getThumbnail(File file, Drawable defaultIcon)
   {
      Bitmap bitmapIcon = getThumbnailFromMap(file);
      if (bitmapIcon == null && thumbnailLoader != null)
      {
         thumbnailLoader.addFile(file, defaultIcon);
      }
      return bitmapIcon;
   }


   /* (non-Javadoc)
    * @see com.jt18565.kyss.fs.search.FoundFilesListAdapter#appendFile(java.io.File)
    */
   @Override
   public void appendFile(final File file)
   {
      ((Activity) getContext()).runOnUiThread(new Runnable()
      {
         
         // Runs on the UI thread, so the disk write, the window change and the observer
         // notification all happen there; the context must be an Activity for the cast.
         @Override
         public void run()
         {
            addFile(file);
         }
      });

   }


   /* (non-Javadoc)
    * @see com.jt18565.kyss.fs.search.FoundFilesListAdapter#refreshFiles()
    */
   @Override
   public synchronized void refreshFiles()
   {
      ((Activity) getContext()).runOnUiThread(new Runnable()
      {
         
         // Only notifies observers; no rows are reloaded.
         @Override
         public void run()
         {
            notifyDataSetObservers();
         }
      });

   }


   /**
    * Appends the path to disk, then adds the file to the window only if the window has room and is
    * either empty or ends at the previous last row, which keeps keys contiguous. For example, a
    * window of 0..9 with fileCount 10 gains key 10 and fileCount becomes 11. When the window sits
    * elsewhere, the new row is reached later through getItem.
    */
   protected synchronized void addFile(File file)
   {
      putIntoFile(file);
      if (files.size() < bufferLength)
      {
         if (files.isEmpty() || files.lastKey() == fileCount - 1)
         {
            files.put(fileCount, file);
         }
      }
      ++fileCount;
      notifyDataSetObservers();
   }


   /* (non-Javadoc)
    * @see com.jt18565.kyss.fs.search.FoundFilesListAdapter#clear()
    */
   @Override
   public void clear()
   {
      ((Activity) getContext()).runOnUiThread(new Runnable()
      {
         
         // removeFiles runs on the UI thread, the same thread that appendFile posts to.
         @Override
         public void run()
         {
            removeFiles();
         }
      });
   }


   /**
    * Resets the list completely: the window, the disk file, the row count and the selection.
    */
   protected synchronized void removeFiles()
   {
      files.clear();
      if (filesList != null)
      {
         filesList.delete();
      }
      fileCount = 0;
      clearSelectedItems();
      notifyDataSetObservers();
   }


   @Override
   public File getCurrentDir()
   {
      return searchDir;
   }


   /* (non-Javadoc)
    * @see com.jt18565.kyss.fs.search.FoundFilesListAdapter#getSearchDir()
    */
   @Override
   public File getSearchDir()
   {
      return searchDir;
   }


   /* (non-Javadoc)
    * @see com.jt18565.kyss.fs.search.FoundFilesListAdapter#setSearchDir(java.io.File)
    */
   @Override
   public void setSearchDir(File searchDir)
   {
      this.searchDir = searchDir;
   }


   @Override
   protected boolean isGotoFolderButtonVisible()
   {
      return true;
   }


   /**
    * Checks the window first and scans the disk file only on a miss, so a miss costs a read of
    * every row.
    */
   @Override
   public synchronized boolean isFileInList(File file)
   {
      boolean result;
      if (files != null)
      {
         result = files.containsValue(file);
         if (!result)
         {
            result = isFileinTheFile(file);
         }
      }
      else
      {
         result = false;
      }
      return result;
   }

   /**
    * Reads the disk file in order from row 0 and compares each line with the absolute path until
    * it finds a match or reaches the end (null); a read error is logged and counts as not found.
    */
   private synchronized boolean isFileinTheFile(File file)
   {
      boolean result = false;
      IndexedLineFileReader fileReader = null;
      try
      {
         fileReader = new IndexedLineFileReader(getFileList());
         String lineToCompare = fileReader.readUTFLine(0);
         while (lineToCompare != null)
         {
            if (lineToCompare.equals(file.getAbsolutePath()))
            {
               result = true;
               break;
            }
            else
            {
               lineToCompare = fileReader.readUTFLine();
            }
         }
      }
      catch (Exception fileex)
      {
         Log.w(KyssConstants.getLogTag(), getClass().getSimpleName() + "$isFileinTheFile: Error wile reading file", fileex);
      }
      finally
      {
         if (fileReader != null)
         {
            try
            {
               fileReader.close();
            }
            catch (Exception ex)
            {
            }
         }
      }
      return result;
   }


   /* (non-Javadoc)
    * @see com.jt18565.kyss.fs.search.FoundFilesListAdapter#setCurrentDir(java.io.File)
    */
   @Override
   public void setCurrentDir(File file)
   {
      setSearchDir(file);
   }


   /**
    * Opens a writer for each call and appends one line holding the absolute path; any failure is
    * only logged.
    */
   private synchronized void putIntoFile(File file)
   {
      IndexedLineFileWriter fileWriter = null;
      try
      {
         fileWriter = new IndexedLineFileWriter(getFileList());
         fileWriter.appendUTFLine(file.getAbsolutePath());
      }
      catch (Exception fileex)
      {
         Log.w(KyssConstants.getLogTag(), getClass().getSimpleName() + "$putIntoFile: Error wile reading file", fileex);
      }
      finally
      {
         if (fileWriter != null)
         {
            try
            {
               fileWriter.close();
            }
            catch (Exception ex)
            {
            }
         }
      }
   }
   
   /**
    * Loads rows fromRow..toRow into the window and stops early at the end of the file. The row at
    * fromRow is stored whenever it exists, even if toRow is below fromRow, because the range check
    * comes after the first put.
    */
   private synchronized void readFromFile(int fromRow, int toRow)
   {
      IndexedLineFileReader fileReader = null;
      try
      {
         fileReader = new IndexedLineFileReader(getFileList());
         int currentLn = fromRow;
         // readUTFLine(row) starts at that row, and the following readUTFLine() calls continue
         // with the next rows.
         String lineToCompare = fileReader.readUTFLine(fromRow);
         
         while (lineToCompare != null)
         {
            files.put(currentLn, new File(lineToCompare));
            ++currentLn;
            if (currentLn <= toRow)
            {
               lineToCompare = fileReader.readUTFLine();
            }
            else
            {
               lineToCompare = null;
            }
         }
      }
      catch (Exception fileex)
      {
         Log.w(KyssConstants.getLogTag(), getClass().getSimpleName() + "$isFileinTheFile: Error wile reading file", fileex);
      }
      finally
      {
         if (fileReader != null)
         {
            try
            {
               fileReader.close();
            }
            catch (Exception ex)
            {
            }
         }
      }
   }
   
   /**
    * Reads one row by number and opens a new reader for each call; returns null if the list file
    * does not exist or reading fails.
    */
   private synchronized String getFromFile(int lineNum)
   {
      String result = null;
      IndexedLineFileReader fileReader = null;
      try
      {
         IndexedLineFileWriter.IndexedFile fileList = getFileList();
         if (fileList.exists())
         {
            fileReader = new IndexedLineFileReader(fileList);
            result = fileReader.readUTFLine(lineNum);
         }
      }
      catch (Exception fileex)
      {
         Log.w(KyssConstants.getLogTag(), getClass().getSimpleName() + "$getFromFile: Error wile reading file", fileex);
      }
      finally
      {
         if (fileReader != null)
         {
            try
            {
               fileReader.close();
            }
            catch (Exception ex)
            {
            }
         }
      }
      return result;
   }

   /**
    * On first use creates the list file handle for FoundFiles.txt in the app's external files
    * directory, or in the internal files directory when the external one is null; later calls
    * reuse the handle.
    */
   private synchronized IndexedLineFileWriter.IndexedFile getFileList() throws IOException
   {
      IndexedLineFileWriter.IndexedFile result;
      if (filesList != null)
      {
         result = filesList;
      }
      else
      {
         File includesDir = getContext().getExternalFilesDir(null);
         if (includesDir == null)
         {
            includesDir = getContext().getFilesDir();
         }
         filesList = IndexedLineFileWriter.getIndexedFile(new File(includesDir, "FoundFiles.txt"));
         Log.i(KyssConstants.getLogTag(), getClass().getSimpleName() + "$getFileList: " + filesList.getFile().getAbsolutePath());
         result = filesList;
      }
      return result;
   }

   /**
    * Saves the current state(i.e.: current directory) in the passed Bundle.
    *
    * @param destination
    *           the destination Bundle object
    */
   public synchronized void toBundle(Bundle destination)
   {
      try
      {
         // The list file path is saved as well, so fromBundle can reopen the rows already written.
         destination.putString(BK_INDEXED_FILE_NAME, getFileList().getFile().getAbsolutePath());
         if (getCurrentDir() != null)
         {
            destination.putString(BK_CURRENT_DIR, getCurrentDir().getAbsolutePath());
         }
      }
      catch (Exception ex)
      {
         Log.w(KyssConstants.getLogTag(), "Error while saving state", ex);
      }

   }


   /**
    * Sets the current state(i.e.: current directory) from the passed Bundle.
    *
    * @param source
    *           the source Bundle object
    */
   public synchronized void fromBundle(Bundle source)
   {
      String currDir = source.getString(BK_CURRENT_DIR);
      if (currDir != null)
      {
         setCurrentDir(new File(currDir));
      }
      // The same local variable is reused here to hold the list file path.
      currDir = source.getString(BK_INDEXED_FILE_NAME);
      if (currDir != null)
      {
         filesList = new IndexedLineFileWriter.IndexedFile(currDir);
         // Reopens the saved file and takes its line count as the row count, then preloads the
         // first window of up to bufferLength rows.
         fileCount = filesList.getLineCount();
         if (fileCount > 0)
         {
            readFromFile(firstLine, firstLine + bufferLength - 1);
         }
      }
      
      notifyDataSetObservers();
   }


   public SearchConditions getSearchConditions()
   {
      return searchConditions;
   }


   public void setSearchConditions(SearchConditions searchConditions)
   {
      this.searchConditions = searchConditions;
   }
   
   /**
    * Removes every row whose path is in filenames. After a removal the next row moves into index
    * i, so i is stepped back to check it again, and getCount() is re-read on each pass because
    * removeItem lowers it. Each step reads one row from disk.
    */
   protected void removeFiles(Collection<String> filenames)
   {
      Log.i(KyssConstants.getLogTag(), getClass().getSimpleName() + "$removeFiles: " + JAdv.toString(filenames));
      if (filenames != null)
      {
         for (int i = 0; i < getCount(); ++i)
         {
            String line = getFromFile(i);
            if (line != null && filenames.contains(line))
            {
               removeItem(i, line);
               --i;
            }
         }
      } 
   }
   
   /**
    * Called from the background thread; walks the rows from last to first and posts a removal to
    * the UI thread for each path that no longer exists. Walking backwards means each removal
    * shifts only rows that were already checked.
    */
   protected void removeDeletedFiles()
   {
      int count = getCount() - 1;
      for (int i = count; i > -1; --i)
      {
         final String line = getFromFile(i);
         if (line != null)
         {
            File f = new File(line);
            if (!f.exists())
            {
               final int index = i;
               ((Activity) getContext()).runOnUiThread(new Runnable()
               {
                  
                  @Override
                  public void run()
                  {
                     // removeItem first checks that row index still holds line, so a removal
                     // posted for an index that has since shifted does nothing.
                     removeItem(index, line);
                  }
               });
            }
         }
      }
   }
   
   /**
    * Deletes disk row index only if it still holds name, then keeps the window in line with the
    * shifted rows; observers are notified even when nothing matched.
    */
   protected synchronized void removeItem(int index, String name) 
   {
      IndexedLineFileWriter fileWriter = null;
      try
      {
         String localLine = getFromFile(index);
         if (JAdv.equals(name, localLine))
         {
            removeSelectedFile(new File(name));
            fileWriter = new IndexedLineFileWriter(getFileList());
            fileWriter.deleteLine(index);
            --fileCount;
            if (!files.isEmpty())
            {
               int firstBuffered = files.firstKey();
               int lastBuffered = files.lastKey();
               if (firstBuffered <= index && index <= lastBuffered)
               {
                  
                  // Each buffered key from index upward now refers to a different row or to none,
                  // so those keys are removed from the top down.
                  Integer indexToDel = files.lastKey();
                  while (indexToDel != null)
                  {
                     if (indexToDel < index)
                     {
                        break;
                     }
                     files.remove(indexToDel);
                     if (files.isEmpty())
                     {
                        indexToDel = null;
                     }
                     else
                     {
                        indexToDel = files.lastKey();
                     }
                  }
                  
                  if (fileCount > 0)
                  {
                     // For example, 200 rows before the deletion leave fileCount at 199 and
                     // realLastItem at 198.
                     int realLastItem = firstLine + fileCount - 1;
                     int fillFrom;
                     // With an empty window, refilling starts at the deleted index, or at the new
                     // last row when the last row itself was deleted.
                     if (files.isEmpty())
                     {
                        if (index <= realLastItem)
                        {
                           fillFrom = index;
                        }
                        else
                        {
                           fillFrom = realLastItem;
                           index = realLastItem;
                        }
                     }
                     else
                     {
                        fillFrom = firstBuffered;
                     }

                     // Example: with the window at 0..49 and 200 rows, deleting row 10 drops keys
                     // 10..49; fillTo 49 is at most 198, so rows 10..49 are reread and the window
                     // is 0..49 again.
                     int fillTo = fillFrom + bufferLength - 1;
                     if (fillTo <= realLastItem)
                     {
                        readFromFile(index, fillTo);
                     }
                     else
                     {
                        // Near the end, the window grows backwards to keep bufferLength rows. With
                        // the window at 150..199, deleting row 199 leaves keys 150..198 and reads
                        // nothing forward; newFirstItem is 149, so row 149 is read and the window
                        // becomes 149..198.
                        if (index <= realLastItem)
                        {
                           readFromFile(index, realLastItem);
                        }
                        int newFirstItem =  files.lastKey() - bufferLength + 1;
                        
                        // If a full window would start before the first row, filling starts from
                        // the first row instead.
                        if (newFirstItem >= firstLine)
                        {
                           if (newFirstItem <= fillFrom)
                           {
                              readFromFile(newFirstItem, fillFrom - 1);
                           }
                        }
                        else if (firstLine < fillFrom)
                        {
                           readFromFile(firstLine, fillFrom - 1);
                        }
                     }
                  }
               }
               else if (index < firstBuffered)
               {
                  // Every buffered row moved down by one, so the window is re-keyed.
                  for (int i = firstBuffered; i <= lastBuffered; ++i)
                  {
                     // Ascending order means each put targets the key that was just vacated, so no
                     // row is overwritten before it moves.
                     files.put(i - 1, files.remove(i));
                  }
               }
            }
         }
      }
      catch(IOException ex)
      {
         Log.w(KyssConstants.getLogTag(), getClass().getSimpleName() + "$removeItem", ex);
      }
      finally
      {
         if (fileWriter != null)
         {
            try
            {
               fileWriter.close();
            }
            catch (IOException ex)
            {
            }
         }
      }
      notifyDataSetObservers();
   }


   /**
    * Interrupts any running handler before starting a new one, so the earlier scanner stops.
    */
   protected synchronized void startFileChangeHandling()
   {
      if (fileChangeHandler != null)
      {
         fileChangeHandler.interrupt();
      }
      fileChangeHandler = new FileChangeHandlerImpl();
      fileChangeHandler.start();
   }


   /**
    * Creates and starts a new thumbnail loader, which getThumbnail then queues files into.
    */
   protected synchronized void startThumbnailsHandling()
   {
      thumbnailLoader = new ThumbnailLoader(50);
      thumbnailLoader.start();
   }


   /**
    * Stops the deleted-file scanner, then clears and interrupts the thumbnail loader.
    */
   @Override
   public synchronized void stopFileObserver()
   {
      Log.i(KyssConstants.getLogTag(), getClass().getSimpleName() + " stopping file observation");
      if (fileChangeHandler != null)
      {
         fileChangeHandler.interrupt();
         fileChangeHandler = null;
      }
      if (thumbnailLoader != null)
      {
         thumbnailLoader.clearBuffer();
         thumbnailLoader.interrupt();
         fileChangeHandler = null;
      }
   }


   /**
    * Starts a fresh deleted-file scanner and thumbnail loader; stopFileObserver interrupts them.
    */
   @Override
   public synchronized void startFileObserver()
   {
      Log.i(KyssConstants.getLogTag(), getClass().getSimpleName() + " starting file observation");
      startFileChangeHandling();
      startThumbnailsHandling();
   }


   /**
    * Visits every row through getItem, so the window slides along as rows are read from disk and
    * ends up near the end of the list.
    */
   @Override
   public synchronized Set<File> getFiles()
   {
      int count = getCount();
      Set<File> result = new HashSet<File>();
      for (int i = 0; i < count; ++i)
      {
         File file = getItem(i);
         if (file != null)
         {
            result.add(file);
         }
      }
      return result;
   }


   @Override
   protected Drawable getDefaultIcon()
   {
      return FileViewEssentialData.getInstance(getContext()).getIcon("*");
   }


   @Override
   protected ThumbnailLoader getThumbnailLoader()
   {
      return thumbnailLoader;
   }

   /**
    * Background thread that calls removeDeletedFiles repeatedly until it is interrupted.
    */
   private class FileChangeHandlerImpl extends Thread
   {
      @SuppressLint("UseValueOf")
      private Integer sMonitor = new Integer(0);
      
      @SuppressLint("UseSparseArrays")
      public FileChangeHandlerImpl()
      {
         super("FoundFileChangeHandler");
      }


      /* (non-Javadoc)
       * @see java.lang.Thread#run()
       */
      @Override
      public void run()
      {
         long start = System.currentTimeMillis();
         while (!isInterrupted())
         {
            try
            {
               synchronized (sMonitor)
               {
                  // Waits are 500 ms and a scan runs only after more than 1000 ms have passed, so
                  // scans come roughly every 1 to 1.5 seconds plus the time each scan takes.
                  if (System.currentTimeMillis() - start > 1000)
                  {
                     removeDeletedFiles();
                     start = System.currentTimeMillis();
                  }
                  
                  sMonitor.wait(500);
               }
            }
            catch (InterruptedException irex)
            {
               Log.d(KyssConstants.getLogTag(), "FileChangeHandler interrupted");
               break;
            }
            catch (Exception ex)
            {
               Log.w(KyssConstants.getLogTag(), "FileChangeHandler", ex);
            }
         }
      }
   }
}
