package com.jt18565.kyss.fs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A buffer that contains one command and a list of files to run it for.
 * 
 */

public class FileActionBuffer 
{
	/** Action to do with the buffered list of files. */
	private FileAction action = null;

	/** List of files to do the command "action" for. */
	private List<File> buffer = null;

	/**
	 * Return the list of buffered files. Return value is a copy.
	 * 
	 * @return the list of buffered files
	 */
	public List<File> getBuffer() 
	{
		// A null buffer is returned as null, not as an empty list.
		return this.buffer == null ? null : new ArrayList<File>(this.buffer);
	}

	/**
	 * Store the action and the list of files in the buffer.
	 * 
	 * @param laction
	 *            Action that should be done on buffered files.
	 * @param lbuffer
	 *            Files we should work on.
	 */
	public void setBuffer(FileAction laction, List<File> lbuffer) 
	{
		this.action = laction;
		// The caller's list itself is stored, so removeFile changes that list too.
		this.buffer = lbuffer;
	} // setBuffer

	/**
	 * @return the action
	 */
	public FileAction getAction() 
	{
		return action;
	}

	/**
	 * Remove a file from the buffer. If the buffer is empty after removal,
	 * reset ACTION too.
	 * 
	 * @param lf
	 *            File to remove.
	 */
	public void removeFile(File lf) 
	{
		if (buffer != null) 
		{
			buffer.remove(lf);
			if (buffer.isEmpty()) 
			{
				// An emptied buffer also clears the action, so an action never exists without
				// files.
				action = null;
			}
		}
	}

	/**
	 * Return true if the buffer is empty, else false.
	 * 
	 * @return true if the buffer is empty, else false.
	 */
	public boolean isEmpty() 
	{
		// A buffer that was never set counts as empty.
		return buffer == null || buffer.isEmpty();
	}
} // FileActionBuffer
