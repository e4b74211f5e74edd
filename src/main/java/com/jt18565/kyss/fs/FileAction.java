package com.jt18565.kyss.fs;

/**
 * Enum with all possible actions that can be set in the file action buffer.
 * 
 */
public enum FileAction 
{
	/** copy file in fileList to currentDir */
	COPY,
	/** move file from buffer to currentDir */
	MOVE,
	/** Compress file in buffer and store in currentDir as zip file */
	ZIP,
	/** Extract one zip or gzip from buffer to currentDir */
	UNZIP,
	/** Encrypt file in buffer and store in currentDir */
	ENCRYPT,
	/** Decrypt buffered file and store decoded in currentDir */
	DECRYPT;
} // FileAction
