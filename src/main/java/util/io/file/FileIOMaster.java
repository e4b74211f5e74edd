/*
 * Copies, moves, deletes, zips and unzips files and folder trees, reporting progress to listeners
 * in byte chunks. Each byte loop reads a fixed-size buffer and queues a notification whenever more
 * than feedBackStep bytes have passed since the last one. The listener's answer comes back through
 * a TaskStopMonitor or a shared FolderProgressInfo and can stop the work early. Folder operations
 * walk the tree depth-first with a stack of sorted sibling lists, and copyFolder hands each file
 * to a CopyFileTask on one of several task queues. Public entry points open and close their
 * streams, and they start a notification TaskQueue only when the caller passed none, interrupting
 * it when done.
 */
package util.io.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import util.TaskQueue;
import util.io.IONotificationTask;
import util.io.IOOperationException;
import util.io.IOProgressListener;
import util.io.TaskStopMonitor;
import util.jAdv.ComparableObjectChecker;
import util.jAdv.JAdv;
import util.jAdv.StrAdv;

public class FileIOMaster {
	/**
	 * Size of the read buffer used by copyFile, in bytes. Changing it later does not change
	 * feedBackStep, which is computed once from this initial value.
	 */
	private int copyChunkLength = 16 * 1024; // 16 Kb
	private int zipChunkLength = 16 * 1024; // 16 Kb
	/**
	 * With the defaults this is 2 * 16384 * 64 = 2,097,152 bytes. A notification fires only when
	 * the bytes since the last one exceed this value. With 16 KB reads the first one therefore
	 * comes after 129 chunks (2,113,536 bytes), not 128.
	 */
	private long feedBackStep = 2 * copyChunkLength * 64; // bytes between progress notifications, 2Mb
	/**
	 * Number of copy queues copyFolder creates; each file task goes to whichever queue
	 * TaskQueue.getLaziestQueue picks.
	 */
	private short numberOfFolderCopyThreads = 1;
	/**
	 * Per-queue backlog limit. copyFolder pauses its tree walk while the queued tasks across all
	 * copy queues exceed this value times the number of queues, which is 100 with the defaults.
	 */
	private short folderCopyTaskQueueLength = 100;
	/**
	 * Deflater level passed to ZipOutputStream.setLevel by every public zip method. Deflater
	 * accepts -1 (default) through 9, and setLevel throws IllegalArgumentException for anything
	 * else.
	 */
	private int zipCompression = Deflater.DEFAULT_COMPRESSION;
	
	
	public int getCopyChunkLength() {
		return copyChunkLength;
	}

	/**
	 * The buffer is allocated on each copyFile call, so a new value applies from the next file
	 * copied.
	 */
	public void setCopyChunkLength(int copyChunkLength) {
		this.copyChunkLength = copyChunkLength;
	}

	public synchronized int getZipChunkLength() {
		return zipChunkLength;
	}

	/**
	 * Also sizes the read buffer in unzipEntry, where it is read at the start of each entry.
	 */
	public synchronized void setZipChunkLength(int zipChunkLength) {
		this.zipChunkLength = zipChunkLength;
	}

	public long getFeedBackStep() {
		return feedBackStep;
	}

	public void setFeedBackStep(long feedBackStep) {
		this.feedBackStep = feedBackStep;
	}

	/**
	 * Passes no caller queue, so the other overload starts its own notification queue when a
	 * listener needs one and interrupts it before returning.
	 */
	public boolean copyFile(File lsrc, File ldst, IOProgressListener listener, long lresumeFrom) throws IOOperationException {
		return copyFile(lsrc, ldst, listener, lresumeFrom, null);
	}
	
	/**
	 * Copies lsrc to ldst in copyChunkLength pieces, returning true when done and false when a
	 * listener stops it. With lresumeFrom 0 the destination starts over; otherwise copying
	 * continues at that byte offset in both files. A caller-supplied lnotificationQueue is shared
	 * and left running; copyFolder passes one so that all file tasks report through the same
	 * queue.
	 */
	protected boolean copyFile(File lsrc, File ldst, IOProgressListener listener, long lresumeFrom, TaskQueue lnotificationQueue) throws IOOperationException{
		long ltotalRed, ltotalToRead, llapRed =0;
		FileInputStream lfin = null;
		FileOutputStream lfout = null;
		TaskQueue lqueue = lnotificationQueue;
		// Passed into every IONotificationTask. After queuing each notification, the loop reads
		// isStopped and isToBeResumed from it to learn the listener's answer.
		TaskStopMonitor lmonitor = new TaskStopMonitor();
		//
		if(!lsrc.exists()){
			throw new IOOperationException("File \"" + lsrc.getName() + "\" does not exist");
		} else{
			try{
				// Only a destination created by this call is deleted after a stop or an I/O error.
				// A file that already existed is recreated empty when starting at offset 0, but it
				// is left in place on failure.
				boolean ldstCreatedHere = false;
				try{
					lfin = new FileInputStream(lsrc);
					if(lresumeFrom ==0){
						// delete destination file and create a new one if it exists, otherwise just create
						if(ldst.exists()){
							ldst.delete();
							ldst.createNewFile();
						} else {
							if(ldst.createNewFile()){
								ldstCreatedHere = true;
							} else {
								throw new IOOperationException("Cannot crate file \"" + lsrc.getName() + "\"");
							}
						}
						lfout = new FileOutputStream(ldst,false);
					} else {
						lfout = new FileOutputStream(ldst,true);
						// Resume case: the source is positioned at lresumeFrom and the destination
						// is cut to the same length; because the stream appends, writing continues
						// right after it. Example: a 12 MB source stopped with 6 MB written and
						// resumed from 5 MB cuts the destination to 5 MB and copies the remaining
						// 7 MB.
						FileIOMaster.adjustStreams(lfin, lfout, lresumeFrom, lresumeFrom);
					}	
					byte[] lbuf = new byte[copyChunkLength];
					// Starting the total at the resume offset makes reported totals include bytes
					// copied in earlier runs. In the example above, every total reported is above
					// 5 MB.
					ltotalRed = lresumeFrom;
					llapRed = 0;
					ltotalToRead = lsrc.length();
					int lred = lfin.read(lbuf); // copy file one chunk per iteration
					while(lred >0){
						lfout.write(lbuf, 0, lred);
						llapRed += lred; // bytes since the last notification
						ltotalRed += lred; // total bytes copied
						if(llapRed > feedBackStep){
							if(listener !=null){
								if(lqueue == null){
									// The queue is created lazily, only when a notification is
									// actually due; the end-of-file report below does the same.
									lqueue = new TaskQueue();
									lqueue.start();
								}
								lqueue.addTask(new IONotificationTask(listener, llapRed, ltotalRed, Long.valueOf(ltotalToRead),lmonitor));
								// Returning here skips setting the destination's modification
								// time. A resumable stop keeps the partial file so that a later
								// call can resume into it.
								if(lmonitor.isStopped()){
									// keep a partial file only when the copy is to be resumed later
									if(ldstCreatedHere && !lmonitor.isToBeResumed()){
										ldst.delete();
									}
									return false;
								}
							}
							// Reset even without a listener, so the lap count never exceeds
							// feedBackStep by more than one chunk.
							llapRed =0;
						}
						lred = lfin.read(lbuf);
					}
					// report the bytes left over since the last notification
					if(llapRed > 0 && listener !=null){
						if(lqueue == null){
							lqueue = new TaskQueue();
							lqueue.start();
						}
						lqueue.addTask(new IONotificationTask(listener, llapRed, ltotalRed, Long.valueOf(ltotalToRead),lmonitor));
					}
					// Closed and nulled first so that the finally block does not close it a second
					// time.
					lfout.close();
					lfout = null;
					ldst.setLastModified(lsrc.lastModified());
					// restore modification time
					return true;
				} catch (IOException ioe){
					if(ldstCreatedHere){
						try{
							ldst.delete();
						}catch (Exception le){
							le.printStackTrace();
						}
					}
					// The cause is wrapped, so callers see IOOperationException for create, seek,
					// read and write failures alike.
					throw new IOOperationException("Error while copying file \"" + lsrc.getPath() + "\" to \"" + ldst.getPath() + "\"", ioe);
				}
			}finally{
				if(lfout !=null){
					try {
						lfout.close();
					}catch(IOException ioe){
						ioe.printStackTrace();
					}
				}
				if(lfin !=null){
					try {
						lfin.close();
					}catch(IOException ioe){
						ioe.printStackTrace();
					}
				}
				// Only a queue this call created is interrupted; a caller's queue must stay
				// running for the next file.
				if(lqueue !=null && lnotificationQueue==null){
					lqueue.interrupt();
				}
			}
		}
	}
	
	/**
	 * Tries a rename first. When the rename fails, it copies instead and deletes the source only
	 * if the copy completes. Returns false only when the copy was stopped.
	 */
	public boolean moveFile(File lsrc, File ldst, IOProgressListener listener, long lresumeFrom) throws IOOperationException{
		boolean moved = true;
		if(!lsrc.exists()){
			throw new IOOperationException("File \"" + lsrc.getName() + "\" does not exist");
		} else {
			// createPath does nothing for a null parent, since listAncestry(null) returns an empty
			// list.
			createPath(ldst.getParentFile());
			// Read before the rename, because afterwards lsrc no longer names an existing file.
			long lsrcModified = lsrc.lastModified();
			if(!lsrc.renameTo(ldst)){
				if(copyFile(lsrc, ldst, listener,lresumeFrom))
					lsrc.delete();
				else
					moved = false;
			}else{
				ldst.setLastModified(lsrcModified);
				// restore modification time
			}
		}
		return moved;
	}
	
	
	
	/**
	 * Zips a single file into a new archive at ldst. The file's parent folder serves as the top
	 * folder for relativePath, so the entry is named after the file alone; for example
	 * /data/report.txt becomes entry "report.txt".
	 */
	public boolean zipFile(File lsrc, File ldst, IOProgressListener listener, TaskQueue lnotificationQueue) throws IOOperationException{
		ZipOutputStream lzos = null;
		FileOutputStream lfout = null;
		TaskQueue lqueue = lnotificationQueue;
		if(!lsrc.exists()){
			throw new IOOperationException("File \"" + lsrc.getName() + "\" does not exist");
		} else {
			boolean ldstCreatedHere = false;
			try{
				// An existing archive is overwritten rather than appended to, since the stream
				// opens with append false; only a newly created file is deleted on error.
				if(!ldst.exists()){
					if(ldst.createNewFile()){
						ldstCreatedHere = true;
					} else {
						throw new IOOperationException("Cannot crate file \"" + ldst.getPath() +"\"");
					}
				}
				lfout = new FileOutputStream(ldst,false);
				lzos = new ZipOutputStream(lfout);
				lzos.setLevel(this.getZipCompression());
				// Without a listener no queue is made, and the inner zipFile then sends no
				// notifications because it needs both.
				if(lqueue == null && listener !=null){
					lqueue = new TaskQueue();
					lqueue.start();
				}
				return zipFile(lsrc,lzos,lsrc.getParentFile(),listener,lqueue);
			}catch (IOException ioe){
				if(ldstCreatedHere){
					try {
						ldst.delete();
					}catch(Exception le){
						le.printStackTrace();
					}
				}
				throw new IOOperationException("Error while compressing file \"" + lsrc.getPath() +"\" to \"" + ldst.getPath() +"\"" , ioe);
			}finally {
				if(lzos !=null){
					try{
						lzos.close();
					}catch(IOException ioe){
						ioe.printStackTrace();
					}
				}
				if(lfout !=null){
					try {
						lfout.close();
					}catch(IOException ioe){
						ioe.printStackTrace();
					}
				}
				if(lqueue !=null && lnotificationQueue ==null){
					lqueue.interrupt(); // because this is entry point to zipping methods, destroy the notification thread
				}
			}
		}
	}
	
	/**
	 * Writes lsrc as one entry of an already open archive, named by its path relative to
	 * ltopFolder. It neither opens nor closes lzos, so zipFolder and zipEmAll can add many entries
	 * to the same stream. A stop from the listener returns false after part of the file is
	 * written.
	 */
	protected boolean zipFile(File lsrc, ZipOutputStream lzos, File ltopFolder, IOProgressListener listener, TaskQueue lnotificationQueue) throws IOOperationException{
		long ltotalRed, ltotalToRead, llapRed = 0;
		FileInputStream lfin = null;
		TaskQueue lqueue = lnotificationQueue;
		TaskStopMonitor lmonitor = new TaskStopMonitor();
		boolean lentryPut = false;
		
		if(!lsrc.exists()){
			throw new IOOperationException("File \"" + lsrc.getPath() + "\" does not exist");
		} else {
			try{
				lfin = new FileInputStream(lsrc);
					byte[] lbuf = new byte[zipChunkLength];
					ltotalRed = 0;
					llapRed = 0;
					ltotalToRead = lsrc.length();
					// Example: top folder /data and file /data/docs/a.txt give entry "docs/a.txt".
					ZipEntry lentry = new ZipEntry(relativePath(ltopFolder,lsrc));
					lentry.setTime(lsrc.lastModified()); //store files date/time stamp
					lzos.putNextEntry(lentry); // start a new entry; it is finished with closeEntry()
					lentryPut = true;
					int lred = lfin.read(lbuf);
					while(lred >0){
						lzos.write(lbuf,0,lred);
						llapRed += lred;
						ltotalRed += lred;
						if(llapRed > feedBackStep){
							if(listener !=null && lqueue != null){
								lqueue.addTask(new IONotificationTask(listener,llapRed, ltotalRed, Long.valueOf(ltotalToRead) , lmonitor));
								if(lmonitor.isStopped())
									return false; // stop was requested through the notification
								
							}
							llapRed = 0;
						}
						lred = lfin.read(lbuf);
					}
					if(llapRed > 0){
						if(listener !=null && lqueue !=null){
							lqueue.addTask(new IONotificationTask(listener,llapRed, ltotalRed, Long.valueOf(ltotalToRead) ,lmonitor));
						}
					}
			
					lzos.flush(); // push cache from RAM to zip file on disk
					lzos.closeEntry(); // finish the current zip entry

					return true;
				} catch (IOException ioe){
					throw new IOOperationException("Error while compressing file \"" + lsrc.getPath() +"\"" , ioe);
				} finally{
					// closeEntry also runs here, so an exception or an early stop still ends the
					// entry before the caller adds another one.
					if(lentryPut){
						try {
							lzos.closeEntry();
						}catch(IOException ioe){
							ioe.printStackTrace();
						}
					}
					if(lfin !=null){
						try {
							lfin.close();
						}catch(IOException ioe){
							ioe.printStackTrace();
						}
					}
				}
			}
		}

	
	
	/**
	 * Zips a list of files and folders into one archive, naming entries relative to their deepest
	 * common ancestor folder. Duplicate paths are removed from lsrcL itself, totals are gathered
	 * first for onStarted, and then each item is zipped in order. Once one item fails, later items
	 * are not zipped and the result is false. A listener stop returns false, and a stored
	 * exception is rethrown wrapped.
	 */
	public boolean zipEmAll(List<File> lsrcL, File ldst, FolderIOListener listener, TaskQueue lnotificationQueue) throws IOOperationException {
		ZipOutputStream zipStream = null;
		FileOutputStream fileOut = null;
		TaskQueue lqueue = lnotificationQueue;
		// Null when an item has no parent, such as a file system root; relativePath then uses full
		// paths as entry names.
		File lcommonAncestor = findCommonAncestor(lsrcL);
		boolean ldstCreatedHere = false;
		try{
			if(!ldst.exists()){
				if(ldst.createNewFile()){
					ldstCreatedHere = true;
				} else {
					throw new IOOperationException("Cannot crate file \"" + ldst.getPath() +"\"");
				}
			}
			fileOut = new FileOutputStream(ldst,false);
			zipStream = new ZipOutputStream(fileOut);
			zipStream.setLevel(this.getZipCompression());
			if(lqueue == null && listener !=null){
				lqueue = new TaskQueue();
				lqueue.start();
			}			
			boolean lallZipped = true;
			// lbuf serves three roles in turn: the seen set in removeDupes, the canonical-path
			// history in getFolderSize, and the set of entry names already written. Each clear
			// starts a role fresh so that names do not carry over from one role to the next.
			HashSet<String> lbuf = new HashSet<String>();
			removeDupes(lsrcL, lcommonAncestor, lbuf);
			lbuf.clear();
			FolderProgressInfo lfpi = new FolderProgressInfo();
			for(File lf: lsrcL){
				if(lf.isFile()){
					lfpi.size += lf.length();
					lfpi.numberOfFiles++;
				} else {
					lbuf.clear();
					// Each top-level folder counts as one folder, since getFolderSize counts only
					// what lies inside it.
					lfpi.numberOfFolders++;
					getFolderSize(lf, lbuf, lfpi);
				}
			}
			if(listener!=null){
				listener.onStarted(lfpi);
			}	
			lbuf.clear();
			for(File lf: lsrcL){ //на каждый файл или папку верхнего уровня
		   		String lentryPath;
		   		if(!lf.exists()){
		   			lallZipped = false;
		   			if(listener !=null){
		   				// Files done are counted here only when a listener exists. Any answer
		   				// other than CONTINUE ends the whole run with false.
		   				lfpi.incFilesDone(1);
		   				if(!IOProgressListener.ActionToTake.CONTINUE.equals(listener.onFileNotDone(lf.getCanonicalPath(), lfpi.getFilesDone(), new IOException("path does not exist")))){
		   					return false;
		   				}
		   			}
		   		} else{
			   		
			   		if(lf.isFile()){
			   			lentryPath = relativePath(lcommonAncestor,lf);
			   			// A file whose entry name was already written, such as one inside an
			   			// earlier listed folder, is reported as not done and skipped.
			   			if(lbuf.contains(lentryPath)){
			   				if(listener !=null){
			   					lfpi.incFilesDone(1);
			   					if(!IOProgressListener.ActionToTake.CONTINUE.equals(listener.onFileNotDone(lf.getCanonicalPath(), lfpi.getFilesDone(), new IOException("path already zipped")))){
			   						return false;
			   					}
			   				}
				   			continue;
				   		}
				   			
			   			// ZipFileListener adds this file's progress to lfpi, so the listener sees
			   			// a percentage of all items rather than of this file.
			   			if(lallZipped && zipFile(lf,zipStream,lcommonAncestor,new ZipFileListener(lfpi,listener,lf.getCanonicalPath()),lqueue)){
			   				lallZipped = true;
			   			}else{
			   				lallZipped = false;
			   			}
			   			lbuf.add(lentryPath);
			   		}else{
			   			// ZipFolderListener forwards progress into the shared lfpi but ignores the
			   			// inner onStarted, so the listener's onStarted runs once, with the totals
			   			// above. lbuf is passed on so that entries written inside the folder are
			   			// known to later items.
			   			if(lallZipped && zipFolder(lf, lcommonAncestor,zipStream,new ZipFolderListener(lfpi,listener),lqueue, lbuf)){
			   				lallZipped = true;
			   			}else{
			   				lallZipped = false;
			   			}
			   		}
			   		// A stop answered from any nested listener marks lfpi, so it is checked after
			   		// each item. A recorded exception is rethrown so that the catch below deletes
			   		// a newly created archive.
			   		if(lfpi.isStopped()){
			   			if(lfpi.getException()!=null){
			   				throw new Exception(lfpi.getException());
			   			}else{
			   				return false;
			   			}
			   		}
		   		}
			}
			if(listener !=null){
				listener.onFinished();
			}
			return lallZipped;
			
		} catch(Exception le){
			if(ldstCreatedHere){
				try {
					ldst.delete();
				}catch (Exception e){
					e.printStackTrace();
				}
			}
			throw new IOOperationException("Error while compressing files to \"" + ldst.getPath() +"\"" , le);
		} finally{
			if(zipStream !=null){
				try{
					zipStream.close();
				}catch(IOException ioe){
					ioe.printStackTrace();
				}
			}
			if(fileOut !=null){
				try {
					fileOut.close();
				}catch(IOException ioe){
					ioe.printStackTrace();
				}
			}
			if(lqueue !=null && lnotificationQueue==null){
				lqueue.interrupt();
			}
		}
	}
	
	/**
	 * Keeps the first occurrence of each entry name and removes later ones from lfL in place.
	 * Setting i to prev makes the loop's i++ revisit the index the removed element left. Example:
	 * with names [a, b, a, c] the third is removed, and c, now at index 2, is checked next.
	 */
	private static void removeDupes(List<File> lfL, File lcommonAncestor, HashSet<String> lbuf){
		String lentryPath;
		int i, prev;
		for(i=0; i< lfL.size(); i++){
			lentryPath = relativePath(lcommonAncestor,lfL.get(i));
			if(lbuf.contains(lentryPath)){
				prev=i-1;
				lfL.remove(i);
				i=prev;
			} else {
				lbuf.add(lentryPath);
			}
		}
	}
	
	
	/**
	 * Starts from the first item's parent and narrows it with each later item. Example: /a/b/x.txt
	 * then folder /a/c gives /a/b, then /a. Returns null as soon as an item has no parent or two
	 * ancestries share nothing, and also for an empty list.
	 */
	public static File findCommonAncestor(List<File> lfL){
		File lca = null; // common ancestor found so far
		File lpf;
		for(File lf: lfL){
			lpf = lf.getParentFile();
			if(lpf ==null){
				return null;
			} else if(lca == null){  // first item: its parent is the starting candidate
				lca = lpf;
			} else {
				lca = findCommonAncestor(lca, lf);
				if(lca == null){
					break;
				}
			}
		}
		return lca;
	}
	
	/**
	 * Anything that is not an existing file is compared as a folder, so its own path is part of
	 * its chain. Ancestries run root first and are walked together until they differ; the last
	 * equal entry is the answer, and null means even the roots differ. File.equals compares paths
	 * as written, so the relative and absolute forms of one folder do not match.
	 */
	public static File findCommonAncestor(File lf1, File lf2){
		List<File> lf1L, lf2L;
		if(lf1.isFile()){
			lf1L = listAncestry(lf1.getParentFile());
		} else {
			lf1L = listAncestry(lf1);
		}
		if(lf2.isFile()){
			lf2L = listAncestry(lf2.getParentFile());
		} else {
			lf2L = listAncestry(lf2);
		}
		if(lf1L.isEmpty() || lf2L.isEmpty()){
			return null;
		}else {
			File lca = null;		
			for(int i=0; i< Math.min(lf1L.size(),lf2L.size()); i++){
				if(lf1L.get(i).equals(lf2L.get(i))){
					lca = lf1L.get(i);
				} else {
					break;
				}
			}
			return lca;
		}
	}
	/**
	 * Example: /a/b gives [/, /a, /a/b], and null gives an empty list. Each add at index 0 puts
	 * the next, higher parent in front.
	 */
	public static List<File> listAncestry(File lfolder){
		List<File> lfa = new LinkedList<File>();
		while(lfolder !=null){
			lfa.add(0, lfolder);
			lfolder = lfolder.getParentFile();
		}
		return lfa;
	}
	
	/**
	 * Tests whether lpath is lfolder or lies below it, comparing whole components of the absolute
	 * path strings; the paths are not made canonical.
	 */
	public static boolean isFolderInPath(File lfolder, File lpath){
		String labsPath = lpath.getAbsolutePath();
		String labsFolder = lfolder.getAbsolutePath();
		// Example: folder /data/src matches /data/src and /data/src/x, but not /data/srcOld,
		// because the separator is added before the prefix test.
		return labsPath.equals(labsFolder) || labsPath.startsWith(labsFolder.endsWith(File.separator) ? labsFolder : labsFolder + File.separator);
	}
	
	/**
	 * Zips one folder into a new archive at ldst, using the folder itself as the top, so entry
	 * names begin below it. Example: folder /data holding /data/docs/a.txt yields entries "docs/"
	 * and "docs/a.txt".
	 */
	public boolean zipFolder(File lfolder, File ldst, FolderIOListener listener, TaskQueue lnotificationQueue) throws IOOperationException{
		ZipOutputStream lzos = null;
		FileOutputStream lfout = null;
		TaskQueue lqueue = lnotificationQueue;
		if(!lfolder.exists()){
			throw new IOOperationException("Folder \"" + lfolder.getName() + "\" does not exist");
		} else {
			boolean ldstCreatedHere = false;
			try{
				if(!ldst.exists()){
					if(ldst.createNewFile()){
						ldstCreatedHere = true;
					} else {
						throw new IOOperationException("Cannot crate file \"" + ldst.getPath() +"\"");
					}
				}
				lfout = new FileOutputStream(ldst,false);
				lzos = new ZipOutputStream(lfout);
				lzos.setLevel(this.getZipCompression());
				if(lqueue == null && listener !=null){
					lqueue = new TaskQueue();
					lqueue.start();
				}
				return zipFolder(lfolder, lzos, listener, lqueue);
			}catch (IOException ioe){
				if(ldstCreatedHere){
					try {
						ldst.delete();
					}catch(Exception le){
						le.printStackTrace();
					}
				}
				throw new IOOperationException("Error while compressing folder \"" + lfolder.getPath() +"\" to \"" + ldst.getPath() +"\"" , ioe);
			}finally {
				if(lzos !=null){
					try{
						lzos.close();
					}catch(IOException ioe){
						ioe.printStackTrace();
					}
				}
				if(lfout !=null){
					try {
						lfout.close();
					}catch(IOException ioe){
						ioe.printStackTrace();
					}
				}
				if(lqueue !=null && lnotificationQueue ==null){
					lqueue.interrupt();
				}
			}
		}
	   
	}
	
	protected boolean zipFolder(File lfolder, ZipOutputStream lzos, FolderIOListener listener, TaskQueue lnotificationQueue) throws IOOperationException{
		return zipFolder(lfolder,lfolder,lzos,listener, lnotificationQueue, new HashSet<String>());
	}
	
	/**
	 * Walks lfolder depth-first without recursion, writing each file and folder under its path
	 * relative to ltopFolder. lcurrent holds the not yet handled children of the folder being
	 * visited, sorted by name, and lfolderStack holds the remaining siblings at each level above
	 * it. Names already in lentryBuffer are skipped, which lets zipEmAll share one set across
	 * several calls.
	 */
	protected boolean zipFolder(File lfolder, File ltopFolder, ZipOutputStream lzos, FolderIOListener listener, TaskQueue lnotificationQueue, Set<String> lentryBuffer) throws IOOperationException{
		TaskQueue lqueue = lnotificationQueue;
	
		try{
			FolderProgressInfo lfi = new FolderProgressInfo();
			// These totals cover only this folder. Under zipEmAll the listener is a
			// ZipFolderListener, whose empty onStarted drops them.
			getFolderSize(lfolder, new HashSet<String>(), lfi);
			if(listener !=null){
				listener.onStarted(lfi);
			}
			FileComparator lfcmp = new FileComparator();
			Stack<ArrayList<File>> lfolderStack = new Stack<ArrayList<File>>();
			
			ArrayList<File> lcurrent = new ArrayList<File>();
			JAdv.addAll(lcurrent, lfolder.listFiles());
			Collections.sort(lcurrent, lfcmp);
			String lrp;
			ZipEntry lentry;
			// cycle files in current folder
			File lcf;
			// cycle goes on while there are files remaining and no stop is commanded
			while((!lcurrent.isEmpty() || !lfolderStack.isEmpty()) && !lfi.isStopped()){ 
			
				if(lcurrent.isEmpty()){ // if end of current folder reached...
					lcurrent = lfolderStack.pop(); // previous folder becomes current
				} else {
					// The head of the list is always the next item. It is removed before
					// descending, so the walk resumes with its next sibling when the stack is
					// popped.
					lcf = lcurrent.get(0);
					lrp = relativePath(ltopFolder, lcf);
					if(lcf.isFile()){
						if(!lentryBuffer.contains(lrp)){
							// load file into stream
							if(!zipFile(lcf,lzos,ltopFolder,new ZipFileListener(lfi,listener,lcf.getCanonicalPath()),lqueue)){
								// A false result ends the walk; the check after the loop then
								// reads lfi.
								break;
							}
							lentryBuffer.add(lrp); // remember the entry
						} else {
							if(listener !=null){
								lfi.incFilesDone(1);
			   					if(!IOProgressListener.ActionToTake.CONTINUE.equals(listener.onFileNotDone(lcf.getCanonicalPath(), lfi.getFilesDone(), new IOException("path already zipped")))){
			   						return false;
			   					}
							}
						}
						lcurrent.remove(0); // the file is processed, drop it from the current folder list
					} else {
						if(!lentryBuffer.contains(lrp)){
							// The name ends with a slash because toURI marks existing directories
							// that way, which makes ZipEntry treat it as a directory entry.
							lentry = new ZipEntry(lrp);
							lzos.putNextEntry(lentry);
							lzos.flush(); //add folder entries into archive, otherwise empty folders will be lost 
							lzos.closeEntry();
							lentryBuffer.add(lrp);
						}							
						lcurrent.remove(0); // the folder is processed, drop it from the current folder list
						lfolderStack.push(lcurrent); 
						lcurrent = new ArrayList<File>();
						JAdv.addAll(lcurrent, lcf.listFiles());
						Collections.sort(lcurrent, lfcmp);
					}
				}
			}
			
			if(lfi.isStopped()){
				if(lfi.getException()!=null){
					throw new Exception(lfi.getException());
				}else{
					return false;
				}
			}
		} catch(Exception le){
			throw new IOOperationException("Error while compressing \"" + lfolder.getPath() +"\"" , le);
		}
		
		return true;
	}
	
	
	/**
	 * Extracts every entry of the stream into ldstFolder without progress reporting, since
	 * unzipEntry receives neither a listener nor a queue. Closing lzis in the finally block also
	 * closes lin.
	 */
	public boolean unzip(InputStream lin, File ldstFolder, boolean loverwrite) throws IOOperationException{
		ZipInputStream lzis = null;
		boolean lallDone = true;
		try{	
			if(!ldstFolder.exists()){
				createPath(ldstFolder);
			}
			lzis = new ZipInputStream(lin);
			FolderProgressInfo lfpi = new FolderProgressInfo();
			for(ZipEntry lentry = lzis.getNextEntry(); lentry !=null; lentry = lzis.getNextEntry()){
				// Once an entry fails, later entries are still read but not extracted, and the
				// result is false.
				if(lallDone && unzipEntry(lentry,lzis,ldstFolder,loverwrite,null,null)){
					lallDone = true;
				}else{
					lallDone = false;
				}
				if(lfpi.isStopped()){
					if(lfpi.getException()!=null){
						throw new Exception(lfpi.getException());
					}else{
						return false;
					}
				}
			}
			return lallDone;
		} catch(Exception le){
			throw new IOOperationException("Error while decompressing stram to \"" + ldstFolder.getPath()+ "\"" , le);
		}finally{
			if(lzis !=null){
				try{
					lzis.close();
				}catch(IOException ioe){
					ioe.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Like the plain stream form, but sends progress through a queue. The stream's total size is
	 * not known in advance, so lfpi.size stays 0 and ZipFileListener passes a null overall
	 * percentage.
	 */
	public boolean unzip(InputStream lin, File ldstFolder, boolean loverwrite, FolderIOListener listener, TaskQueue lnotificationQueue) throws IOOperationException{
		ZipInputStream lzis = null;
		TaskQueue lqueue = lnotificationQueue;
		boolean lallDone = true;
		try{	
			if(!ldstFolder.exists()){
				createPath(ldstFolder);
			}
			lzis = new ZipInputStream(lin);
			if(lqueue == null && listener !=null){
				lqueue = new TaskQueue();
				lqueue.start();
			}
			FolderProgressInfo lfpi = new FolderProgressInfo();
			if(lqueue!=null && listener !=null){
				// onStarted is queued as a task rather than called directly, like the progress
				// notifications.
				lqueue.addTask(new FolderIOStartTask(listener, lfpi));
			}
			for(ZipEntry lentry = lzis.getNextEntry(); lentry !=null; lentry = lzis.getNextEntry()){
				if(lallDone && unzipEntry(lentry,lzis,ldstFolder,loverwrite, new ZipFileListener(lfpi,listener,lentry.getName()),lqueue)){
					lallDone = true;
				}else{
					lallDone = false;
				}
				if(lfpi.isStopped()){
					if(lfpi.getException()!=null){
						throw new Exception(lfpi.getException());
					}else{
						return false;
					}
				}
			}
			return lallDone;
		} catch(Exception le){
			throw new IOOperationException("Error while decompressing stream into \"" + ldstFolder.getPath() +"\"" , le);
		}finally{
			if(lzis !=null){
				try{
					lzis.close();
				}catch(IOException ioe){
					ioe.printStackTrace();
				}
			}
			if(lqueue !=null && lnotificationQueue==null){
				lqueue.interrupt();
			}
		}
	}
	
	/**
	 * Extracts a zip file. It first reads entry counts and sizes from the archive's central
	 * directory through ZipFile, so progress percentages have a total, and then streams the
	 * entries with ZipInputStream.
	 */
	public boolean unzip(File lzip, File ldstFolder, boolean loverwrite, FolderIOListener listener, TaskQueue lnotificationQueue) throws IOOperationException{
		FileInputStream lfin = null;
		ZipInputStream lzis = null;
		TaskQueue lqueue = lnotificationQueue;
		if(!lzip.exists()){
			throw new IOOperationException("Archive \"" + lzip.getName() + "\" does not exist");
		}else {
			boolean lallDone = true;
			try{	
				if(!ldstFolder.exists()){
					createPath(ldstFolder);
				}
				lfin = new FileInputStream(lzip);
				lzis = new ZipInputStream(lfin); // wrapper
				if(lqueue == null && listener !=null){
					lqueue = new TaskQueue();
					lqueue.start();
				}
				FolderProgressInfo lfpi = new FolderProgressInfo();
				getUncompressedZipSize(lzip, lfpi);
				if(lqueue!=null && listener !=null){
					lqueue.addTask(new FolderIOStartTask(listener, lfpi));
				}
				for(ZipEntry lentry = lzis.getNextEntry(); lentry !=null; lentry = lzis.getNextEntry()){
					if(lallDone && unzipEntry(lentry,lzis,ldstFolder,loverwrite, new ZipFileListener(lfpi,listener,lentry.getName()),lqueue)){
						lallDone = true;
					}else{
						lallDone = false;
					}
					if(lfpi.isStopped()){
						if(lfpi.getException()!=null){
							throw new Exception(lfpi.getException());
						}else{
							return false;
						}
					}
				}
				return lallDone;
			} catch(Exception le){
				throw new IOOperationException("Error while decompressing archive \"" + lzip.getPath() +"\" to \"" + ldstFolder.getPath() +"\"" , le);
			}finally{
				if(lzis !=null){
					try{
						lzis.close();
					}catch(IOException ioe){
						ioe.printStackTrace();
					}
				}
				if(lfin !=null){
					try{
						lfin.close();
					}catch(IOException ioe){
						ioe.printStackTrace();
					}
				}
				if(lqueue !=null && lnotificationQueue==null){
					lqueue.interrupt();
				}
			}
		}
	}
	
	/**
	 * Writes one entry under ldstFolder, returning true when it is written or skipped and false
	 * when stopped. The entry name is resolved against ldstFolder and made canonical before
	 * anything is written; a name that ends up outside the folder raises an exception.
	 */
	protected boolean unzipEntry(ZipEntry lentry, ZipInputStream lzis, File ldstFolder, boolean loverwrite, IOProgressListener listener,TaskQueue lqueue) throws IOOperationException{
		File lf = new File(ldstFolder, StrAdv.trimEverywhere(lentry.getName(), ":"));
		boolean loutside;
		try{
			String lroot = ldstFolder.getCanonicalPath();
			String lpath = lf.getCanonicalPath();
			// reject entries whose names lead outside of the destination folder
			loutside = !lpath.equals(lroot) && !lpath.startsWith(lroot.endsWith(File.separator) ? lroot : lroot + File.separator);
		}catch(IOException ioe){
			throw new IOOperationException("Error while uncompressing entry " + lentry.getName(), ioe);
		}
		if(loutside){
			throw new IOOperationException("Entry " + lentry.getName() + " points outside of \"" + ldstFolder.getPath() + "\"");
		}
		File lparent;
		long ltotalRead, llapRead;
		FileOutputStream lfout = null;
		TaskStopMonitor lmonitor = new TaskStopMonitor();
		if(lentry.isDirectory()){
			// Directory entries only create the folder and set its time; no data is read for them.
			createPath(lf);
			lf.setLastModified(lentry.getTime());
		} else{
			lparent = lf.getParentFile();
			if(!lparent.exists()){
				createPath(lparent);
			}
			if(lf.exists()){
				if(!loverwrite){
					// An existing file is reported as fully done when overwriting is off, so
					// totals still advance. When the entry's size is unknown (-1), the existing
					// file's length is reported instead. The entry's data is not read here; the
					// next getNextEntry call skips it.
					if(listener !=null && lqueue!=null){
						if(lentry.getSize()>= 0){
							lqueue.addTask(new IONotificationTask(listener, lentry.getSize(), lentry.getSize(), Long.valueOf(lentry.getSize()),lmonitor));
						}else{
							lqueue.addTask(new IONotificationTask(listener, lf.length(), lf.length(), Long.valueOf(lentry.getSize()),lmonitor));
						}
					}
					return true;
				}else {
					lf.delete();
				}
							
			}
			try {
				lf.createNewFile();
				lfout = new FileOutputStream(lf);
				int lchunk = this.getZipChunkLength();
				long lfeedBackStep = this.getFeedBackStep();
				llapRead = 0;
				ltotalRead = 0;
				byte[] lbuf = new byte[lchunk];
				// ZipInputStream returns -1 at the end of the current entry, which ends the loop
				// before the next entry's data.
				int lrLen = lzis.read(lbuf, 0, lchunk);
				while (lrLen > 0) {
					lfout.write(lbuf, 0, lrLen);
					llapRead += lrLen;
					ltotalRead += lrLen;
					if (llapRead > lfeedBackStep) {
						if (listener != null && lqueue!=null) {
							lqueue.addTask(new IONotificationTask(listener, llapRead, ltotalRead,Long.valueOf(lentry.getSize()),lmonitor));
							if (lmonitor.isStopped()) {
								// Returning here passes through finally, which closes the output,
								// but it skips setting the file time.
								return false;
							}
						}
						llapRead = 0;
					}
					lrLen = lzis.read(lbuf, 0, lchunk);
				}
				if (llapRead > 0) {
					if (listener != null && lqueue!=null) {
						lqueue.addTask(new IONotificationTask(listener, llapRead,ltotalRead, Long.valueOf(lentry.getSize()),lmonitor));
					}
				}

			} catch (IOException ioe) {
				throw new IOOperationException("Error while uncompressing entry " + lentry.getName(), ioe);
			} finally {
				if (lfout != null) {
					try {
						lfout.close();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
			}
			// set after the file is written and closed, as writing sets the current time
			lf.setLastModified(lentry.getTime());
		}
		return true;
	}
	/**
	 * Counts folders, files and uncompressed bytes over every entry of the archive, adding to
	 * whatever lfi already holds. try-with-resources closes the ZipFile even if reading the
	 * entries fails.
	 */
	public static void getUncompressedZipSize(File lzip, FolderInfo lfi) throws IOException{
		try (ZipFile lzipFile = new ZipFile(lzip)) {
			getUncompressedZipSize(lzipFile, lfi);
		}
	}
	
	public static void getUncompressedZipSize(ZipFile lzipFile, FolderInfo lfi) throws IOException{
		getUncompressedZipSize(lzipFile.entries(),lfi);
	}
	
	private static void getUncompressedZipSize(Enumeration<? extends ZipEntry> lentries, FolderInfo lfi) throws IOException{
		for(ZipEntry lze = null; lentries.hasMoreElements(); ){
			lze = lentries.nextElement();
			if(lze.isDirectory()){
				lfi.numberOfFolders++;
			} else {
				lfi.numberOfFiles++;
				lfi.size += lze.getSize();
			}
		}
	}
	
	/**
	 * Creates lpath and any missing parents, root first. Example: with /a existing, /a/b/c makes
	 * /a/b and then /a/b/c. Throws at the first folder mkdir cannot create, leaving in place any
	 * folders made before it.
	 */
	public void createPath(File lpath) throws IOOperationException{
		List<File> lpL = listAncestry(lpath);
		for(int i=0; i< lpL.size(); i++){
			if(!lpL.get(i).exists()){
				if(!lpL.get(i).mkdir()){
					throw new IOOperationException("Cannot create folder \"" + lpL.get(i).getPath() +"\"");
				}
			}
		}
	}
	
	/**
	 * Moves the input to lpositionIn and cuts the output file to lpositionOut, discarding any
	 * bytes past that point. force(true) writes the file's content and metadata to storage before
	 * copying goes on. The println shows the resulting positions and size on standard output.
	 */
	public static void adjustStreams(FileInputStream linS, FileOutputStream loutS, long lpositionIn, long lpositionOut)throws IOException {
		linS.getChannel().position(lpositionIn);
		FileChannel loutCh = loutS.getChannel();
		loutCh.position(lpositionOut);
		loutCh.truncate(lpositionOut);
		loutCh.force(true); // write buffered modifications
		System.out.println("JWCipherLib Adjusted In at: " + linS.getChannel().position() + ", Out at: " + loutCh.position() + " (" + loutCh.size()+")");
	}
	
	/**
	 * Returns the size and counts for a file or a whole tree. For a folder, its own canonical path
	 * goes into the history first, so a link inside it that leads back to it is counted but not
	 * entered. Something that is neither file nor folder leaves lfi at its initial values.
	 */
	public static FolderInfo getSize(File lf) throws IOException {
		FolderInfo lfi = new FolderInfo();
		if (lf.isFile()) {
			lfi.size = lf.length();
			lfi.numberOfFiles = 1;
		} else if (lf.isDirectory()) {
			HashSet<String> lhistory = new HashSet<String>();
			lhistory.add(lf.getCanonicalPath());
			getFolderSize(lf, lhistory, lfi);
		} else {
			System.out.println("JWCipherLib Not a file o folder");
		}

		return lfi;
	}
	
	/**
	 * Returns the URI path of lchild relative to lparent. Example: /data and /data/docs/a.txt give
	 * "docs/a.txt", and an existing folder as child ends in "/". When lchild is not below lparent,
	 * or lparent is null, the child's full URI path is returned, such as "/data/docs/a.txt".
	 */
	public static String relativePath(File lparent, File lchild){
		return (lparent == null ? lchild.toURI().getPath() : lparent.toURI().relativize(lchild.toURI()).getPath());
	}
	
	/**
	 * Adds the sizes and counts of everything below lf to lfi, recursing into each folder.
	 * lhistory holds canonical paths, so a folder reached twice, for example through a link, adds
	 * to numberOfFolders each time but is descended only once, which also ends cycles. A null or
	 * empty listing adds nothing.
	 */
	private static void getFolderSize(File lf, HashSet<String> lhistory, FolderInfo lfi) throws IOException {
		File[] ldc = lf.listFiles();
		if (ldc != null && ldc.length > 0) {
			for (File lsf : ldc) {
				if (lsf.isFile()) {
					lfi.size += lsf.length();
					lfi.numberOfFiles++;
				} else if (lsf.isDirectory()) {
					lfi.numberOfFolders++;
					if (lhistory.add(lsf.getCanonicalPath())) {
						lfi.numberOfUniqueFolders++;
						getFolderSize(lsf, lhistory, lfi);
					}
				} else {
					lfi.numberOfSomethingElse++;
				}
			}
		} else {
			return;
		}
	}
	/**
	 * Deletes a tree without recursion. A folder stays on the stack until it is empty: a visit
	 * deletes its files and pushes its subfolders, and a later visit, after those are gone,
	 * deletes the folder itself. Example: for /t holding f and d/g, f is deleted and d pushed,
	 * then g, d and /t are deleted in turn. Returns false at the first failed delete, and a plain
	 * file passed in is deleted directly since its listing is null.
	 */
	public static boolean deleteFolder(File ld){
		Stack<File> lq = new Stack<File>();
		lq.push(ld);
		File[] lsubs;
		while(!lq.isEmpty()){
			ld = lq.peek();
			lsubs = ld.listFiles();
			if(lsubs == null || lsubs.length == 0){
				if(!ld.delete()){
					return false;
				}else{
					lq.remove(ld);
				}
			}else{
				for(File lf: lsubs){
					if(lf.isDirectory()){
						lq.push(lf);
					}else{
						if(!lf.delete()){
							return false;
						}
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Renames the folder, or else copies it with copyFolder and then deletes the source with
	 * deleteFolder once the copy finishes. Resume positions and excluded paths go to copyFolder
	 * unchanged. The result of deleteFolder does not affect the return value.
	 */
	public boolean moveFolder(File lsrc, File ldst, FolderIOListener listener, HashMap<String, Long> lpositions, HashSet<String> lexcludePath) throws IOOperationException{
		boolean moved = true;
		if(!lsrc.exists()){
			throw new IOOperationException("Folder \"" + lsrc.getName() + "\" does not exist"); 
		} else {
			createPath(ldst.getParentFile());
			long lsrcModified = lsrc.lastModified();
			if(!lsrc.renameTo(ldst)){
				if(copyFolder(lsrc,ldst,listener, lpositions, lexcludePath))
					deleteFolder(lsrc);
				else
					moved = false;
			}else{
				ldst.setLastModified(lsrcModified);
			}
		}
		return moved;
	}
	/**
	 * Copies the tree under lsrc into ldst. This thread walks the folders and creates them, while
	 * each file is queued as a CopyFileTask on the copy queues. lpositions maps canonical source
	 * paths to resume offsets, and files whose canonical path is in lexcludePaths are skipped.
	 * Returns false when ldst lies in lsrc or the listener stops the copy; a task's exception is
	 * rethrown wrapped.
	 */
	public boolean copyFolder(File lsrc, File ldst, FolderIOListener listener,HashMap<String, Long> lpositions,HashSet<String> lexcludePaths ) throws IOOperationException{
		// Refused when ldst is lsrc or lies below it; the listener is told with a files-done count
		// of 0.
		if (isFolderInPath(lsrc,ldst)){
			if(listener!=null){
				try {
					listener.onFileNotDone(lsrc.getCanonicalPath(),0, new IOOperationException("\"The source folder " + lsrc.getAbsolutePath() + "\" is a part of the destination path \"" + ldst.getAbsolutePath() +"\"" ));
				} catch (IOException ioe){
					ioe.printStackTrace();
				}
			}
			return false;
		}
		if (!ldst.exists()){ 
			// if not, create it
			createPath(ldst);
		} 
		TaskQueue lnotificatonQueue = new TaskQueue();
		TaskQueue[] lqueues = new TaskQueue[this.getNumberOfFolderCopyThreads()];
		lnotificatonQueue.start();
		TaskQueue.startQueues(lqueues);
		try{
			FolderProgressInfo lfi = new FolderProgressInfo();
			getFolderSize(lsrc,new HashSet<String>(), lfi);
			
			if(listener !=null){
				listener.onStarted(lfi);
			}
			File lcf;
			// lcDstFolder mirrors the walk: it gains the name of each folder entered and goes back
			// to its parent each time the stack pops. It therefore stays as many levels below ldst
			// as the stack is deep, and the root level never pops.
			File lcDstFolder = ldst;
			FileComparator lfcmp = new FileComparator();
			Stack<ArrayList<File>> lfolderStack = new Stack<ArrayList<File>>();
			
			ArrayList<File> lcurrent = new ArrayList<File>();
			JAdv.addAll(lcurrent, lsrc.listFiles());
			Collections.sort(lcurrent, lfcmp);
			
			// cycle files in current folder
			while((!lcurrent.isEmpty() || !lfolderStack.isEmpty()) && !lfi.isStopped()){ 
				
				if(lcurrent.isEmpty()){ // if end of current folder reached...
					lcurrent = lfolderStack.pop(); // previous folder becomes current
					lcDstFolder = lcDstFolder.getParentFile();
				} else {
					lcf = lcurrent.get(0);
					
					if(lcf.isFile()){
						String lcfcn = lcf.getCanonicalPath();
						boolean lexclude = lexcludePaths !=null && lexcludePaths.contains(lcfcn);
						if(!lexclude){
							long lresumeFrom = 0;
							if(lpositions !=null && lpositions.containsKey(lcfcn)){
								lresumeFrom = lpositions.get(lcfcn).longValue();
							}
							// The same lnotificatonQueue is given to every task, so copyFile
							// neither starts nor interrupts a queue per file.
							TaskQueue lq = TaskQueue.getLaziestQueue(lqueues);
							lq.addTask(new CopyFileTask(lcf, new File(lcDstFolder, lcf.getName()), listener, lresumeFrom, lfi, lnotificatonQueue));
						}
						lcurrent.remove(0);
					}else{
						lcDstFolder = new File(lcDstFolder, lcf.getName());
						if (!lcDstFolder.exists()){
							createPath(lcDstFolder);
							// Only a folder created here gets the source folder's time.
							lcDstFolder.setLastModified(lcf.lastModified()); //restore old modification date
						}
						lcurrent.remove(0);
						lfolderStack.push(lcurrent); 
						lcurrent = new ArrayList<File>();
						JAdv.addAll(lcurrent, lcf.listFiles());
						Collections.sort(lcurrent, lfcmp);
					}
					// With the defaults, the walk pauses in 50 ms steps while more than 100 tasks
					// are waiting across the queues, so the whole tree is not queued at once. A
					// stop ends the wait.
					while(!lfi.isStopped() && getFolderCopyTaskQueueLength()*lqueues.length<TaskQueue.countTasks(lqueues)){// wait while the copy queues are full
						Thread.sleep(50);
					}
				}
			}
			// After the walk, the copy queues are told to stop once empty and this thread waits
			// for them to end. Only then is the notification queue told the same, after the last
			// copy has had the chance to queue its final report.
			TaskQueue.stopOnEmpty(lqueues);
			while(!lfi.isStopped() && TaskQueue.isThereAliveQueue(lqueues)){
				Thread.sleep(50);
			}
			lnotificatonQueue.stopOnEmpty();
			
			// A stop set by any task or listener interrupts every queue at once. An exception
			// stored by a CopyFileTask is rethrown and wrapped below.
			if(lfi.isStopped()){
				TaskQueue.interrupt(lqueues);
				lnotificatonQueue.interrupt();
				if(lfi.getException()!=null){
					throw new Exception(lfi.getException());
				} else {
					return false;
				}
			}
		} catch (Exception le){
			throw new IOOperationException("Error while copying \"" + lsrc.getPath() +"\"" , le);
		} finally{
			if(lnotificatonQueue.isAlive()){
				lnotificatonQueue.interrupt();
			}
			if(TaskQueue.isThereAliveQueue(lqueues)){
				TaskQueue.interrupt(lqueues);
			}
		}
		return true;
	}

	
	public static void main(String[] args){
	
	}
	/**
	 * Shared progress and stop state for one folder operation. Its methods are synchronized
	 * because copy tasks update it from the copy queues while the walking thread reads isStopped.
	 * Both STOP and STOP_TO_RESUME_LATER count as stopped, and a recorded exception is rethrown by
	 * the walker.
	 */
	protected static class FolderProgressInfo extends FolderInfo{
		private int filesDone;
		private  long totalLenDone = 0;
		private IOProgressListener.ActionToTake action = IOProgressListener.ActionToTake.CONTINUE;
		private Exception exception = null;
		public synchronized long getTotalLenDone() {
			return totalLenDone;
		}
		public synchronized void incTotalLenDone(long ltotalLenDone) {
			this.totalLenDone += ltotalLenDone;
		}
		public synchronized int getFilesDone() {
			return filesDone;
		}
		public synchronized void incFilesDone(int lfilesDone) {
			this.filesDone += lfilesDone;
		}
		public synchronized IOProgressListener.ActionToTake getAction() {
			return action;
		}
		public synchronized void setStopped(){
			this.action = IOProgressListener.ActionToTake.STOP;
		}
		public synchronized void setStopped(IOProgressListener.ActionToTake laction){
			this.action = laction;
		}
		public synchronized void setStopped(Exception le){
			this.action = IOProgressListener.ActionToTake.STOP;
			this.exception = le;
		}
		public synchronized Exception getException(){
			return this.exception;
		}
		public synchronized boolean isStopped(){
			return this.action.equals(IOProgressListener.ActionToTake.STOP) || this.action.equals(IOProgressListener.ActionToTake.STOP_TO_RESUME_LATER) ;
			
		}
	}
	/**
	 * Copies one file of a copyFolder run on a copy queue. Its inner listener adds each chunk to
	 * the shared FolderProgressInfo and asks the folder listener, passing the overall percentage.
	 * Example: 10 MB done of 40 MB total gives 25.0. A stop answer is stored there, and a stop
	 * already stored by another task is returned so that this copy ends too.
	 */
	protected class CopyFileTask implements TaskQueue.Task{
		private File src, dst;
		private FolderIOListener fcListener;
		private long resumeFrom = 0;
		private FolderProgressInfo fpi;
		private TaskQueue notificationQueue;
		private IOProgressListener listener = new IOProgressListener(){
			@Override
			public IOProgressListener.ActionToTake onProgressMade(long lchunkDone, long lenDone, Long lcurrentMAC, Long lenTotal,Double percentDone) {
				fpi.incTotalLenDone(lchunkDone);
				IOProgressListener.ActionToTake lanswer;
				try{
					lanswer = IOProgressListener.ActionToTake.CONTINUE;														
					if(CopyFileTask.this.fcListener !=null){
						lanswer = fcListener.onFileProgressMade(src.getCanonicalPath(), lchunkDone, lenDone, lenTotal,new Double((double)fpi.getTotalLenDone()/fpi.size*100.0));
					}
					if(lanswer.equals(IOProgressListener.ActionToTake.STOP) || lanswer.equals(IOProgressListener.ActionToTake.STOP_TO_RESUME_LATER)){
						fpi.setStopped(lanswer);
					} else if(fpi.isStopped()){
						lanswer = fpi.getAction();
					}
				} catch (IOException ioe){
					fpi.setStopped(ioe);
					lanswer = IOProgressListener.ActionToTake.STOP;
				}
				return lanswer;
			}
			@Override
			public void onFinished() {}
		};
		public CopyFileTask(File src, File dst, FolderIOListener fcListener, long resumeFrom, FolderProgressInfo fpi, TaskQueue notificationQueue) {
			this.src = src;
			this.dst = dst;
			this.fcListener = fcListener;
			this.resumeFrom = resumeFrom;
			this.fpi = fpi;
			this.notificationQueue = notificationQueue;
		}
		@Override
		public void execute() {
			try {
				// Only a completed copy counts toward files done and triggers onFileDone; a
				// stopped copy returns false and counts nothing. Any exception, including a failed
				// listener call, stops the whole run with that exception stored.
				if(FileIOMaster.this.copyFile(src, dst,listener, resumeFrom, notificationQueue)){
					fpi.incFilesDone(1);
					if(fcListener !=null){
						IOProgressListener.ActionToTake la = fcListener.onFileDone(src.getCanonicalPath(), fpi.getFilesDone());
						if(la.equals(IOProgressListener.ActionToTake.STOP) || la.equals(IOProgressListener.ActionToTake.STOP_TO_RESUME_LATER)){
							fpi.setStopped(la);
						}
					}
				}
			} catch (Exception le) {
				fpi.setStopped(le);
			}
		}
		/**
		 * The source length in bytes, reported as this task's difficulty through TaskQueue.Task.
		 */
		public long getDifficulty() {
			return src.length();
		}
	}
	
	
	/**
	 * Orders files by name with String.compareTo, which is case-sensitive, so "B.txt" sorts before
	 * "a.txt". When ComparableObjectChecker.check reports anything other than NOTNULLS, its result
	 * is returned as is.
	 */
	public static class FileComparator implements Comparator<File>, Serializable{
		private static final long serialVersionUID = 1L;
		public int compare(File o1, File o2) {
			int lcmp = ComparableObjectChecker.check(o1, o2);
			if(lcmp == ComparableObjectChecker.NOTNULLS){ // otherwise compare by name
				lcmp = o1.getName().compareTo(o2.getName());
			}
			return lcmp;
		}
	}
	/**
	 * Listener for one file being zipped or extracted. It adds each chunk to the operation's
	 * FolderProgressInfo and forwards it with the operation-wide percentage. It also turns a stop
	 * answer into the shared stop state that the zip and unzip loops check after each item.
	 */
	private class ZipFileListener implements IOProgressListener{
		private FolderProgressInfo fpi;
		private FolderIOListener fcListener;
		private String scrCanonicalPath;
		public  ZipFileListener(FolderProgressInfo fpi, FolderIOListener fcListener, String lscrCanonicalPath){
			this.fpi = fpi;
			this.fcListener = fcListener;
			this.scrCanonicalPath = lscrCanonicalPath;
		}
		public IOProgressListener.ActionToTake onProgressMade(long lchunkDone, long lenDone, Long lcurrentMAC, Long lenTotal,Double percentDone) {
			this.fpi.incTotalLenDone(lchunkDone);
			
			IOProgressListener.ActionToTake la = IOProgressListener.ActionToTake.CONTINUE;
			if(fcListener !=null){
				Double lprcProg = null;
				// With a zero total, as when unzipping a plain stream, the percentage is passed as
				// null instead of dividing by zero.
				if(fpi.size>0){
					lprcProg = new Double((double)fpi.getTotalLenDone()/fpi.size*100.0);
				}
				la = fcListener.onFileProgressMade(scrCanonicalPath, lchunkDone, lenDone, lenTotal,lprcProg);
			}
			if(la.equals(IOProgressListener.ActionToTake.STOP) || la.equals(IOProgressListener.ActionToTake.STOP_TO_RESUME_LATER)){
				fpi.setStopped(la);
			} else if(fpi.isStopped()){
				la = fpi.getAction();
			}
			return la;
		}
		public void onFinished() {}
	}
	/**
	 * Connects a nested zipFolder call in zipEmAll to the caller's listener. Every chunk and file
	 * count goes into the outer FolderProgressInfo, so the caller's listener gets counts and
	 * percentages for the whole run. onStarted is empty, so only zipEmAll announces totals.
	 */
	private class ZipFolderListener implements FolderIOListener{
		private FolderProgressInfo fpi;
		private FolderIOListener fcListener;
		public  ZipFolderListener(FolderProgressInfo fpi, FolderIOListener fcListener){
			this.fpi = fpi;
			this.fcListener = fcListener;
		}
		public void onStarted(FolderInfo folderInfo) {}

		public IOProgressListener.ActionToTake onFileProgressMade(String canonicalFileName, long lchunkDone, long fileLenDone, Long fileLenTotal, Double totalPercentDone) {
			this.fpi.incTotalLenDone(lchunkDone);
			IOProgressListener.ActionToTake la = IOProgressListener.ActionToTake.CONTINUE;
			if(fcListener !=null){
				la = fcListener.onFileProgressMade(canonicalFileName, lchunkDone, fileLenDone, fileLenTotal,new Double((double)fpi.getTotalLenDone()/fpi.size*100.0));
			}
			if(la.equals(IOProgressListener.ActionToTake.STOP) || la.equals(IOProgressListener.ActionToTake.STOP_TO_RESUME_LATER)){
				fpi.setStopped(la);
			} else if(fpi.isStopped()){
				la = fpi.getAction();
			}
			return la;
		}

		@Override
		public IOProgressListener.ActionToTake onFileDone(String canonicalFileName, int filesDone) {
			// The count passed in is the inner folder's own and is ignored; the outer count is
			// sent instead.
			this.fpi.incFilesDone(1);
			IOProgressListener.ActionToTake la = IOProgressListener.ActionToTake.CONTINUE;
			if(fcListener !=null){
				la= fcListener.onFileDone(canonicalFileName, fpi.getFilesDone());
			}
			if(la.equals(IOProgressListener.ActionToTake.STOP) || la.equals(IOProgressListener.ActionToTake.STOP_TO_RESUME_LATER)){
				fpi.setStopped(la);
			} else if(fpi.isStopped()){
				la = fpi.getAction();
			}
			return la;
		}
		
		@Override
		public IOProgressListener.ActionToTake onFileNotDone(String canonicalFileName, int filesDone, Exception le) {
			this.fpi.incFilesDone(1);
			IOProgressListener.ActionToTake la = IOProgressListener.ActionToTake.CONTINUE;
			if(fcListener !=null){
				la= fcListener.onFileNotDone(canonicalFileName, fpi.getFilesDone(), le);
			}
			if(la.equals(IOProgressListener.ActionToTake.STOP) || la.equals(IOProgressListener.ActionToTake.STOP_TO_RESUME_LATER)){
				fpi.setStopped(la);
			} else if(fpi.isStopped()){
				la = fpi.getAction();
			}
			return la;
		}

		public void onFinished() {}
		
	}

	public short getNumberOfFolderCopyThreads() {
		return numberOfFolderCopyThreads;
	}


	/**
	 * Read once when copyFolder starts, so a change affects the next copy, not one already
	 * running.
	 */
	public void setNumberOfFolderCopyThreads(short numberOfFolderCopyThreads) {
		this.numberOfFolderCopyThreads = numberOfFolderCopyThreads;
	}


	public short getFolderCopyTaskQueueLength() {
		return folderCopyTaskQueueLength;
	}


	/**
	 * Read on every back-pressure check in copyFolder, so a change takes effect even during a
	 * running copy.
	 */
	public void setFolderCopyTaskQueueLength(short folderCopyTaskQueueLength) {
		this.folderCopyTaskQueueLength = folderCopyTaskQueueLength;
	}


	public int getZipCompression() {
		return zipCompression;
	}


	/**
	 * The value is checked only when a zip operation calls setLevel.
	 */
	public void setZipCompression(int zipCompression) {
		this.zipCompression = zipCompression;
	}
}
