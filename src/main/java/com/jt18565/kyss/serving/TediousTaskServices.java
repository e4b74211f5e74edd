package com.jt18565.kyss.serving;

/**
 * The different tedious tasks that can be started with the time consuming
 * service.
 * 
 * @see TediousTaskService
 */
public enum TediousTaskServices {
	/**
	 * Let the TediousTaskService zip a collection of files (list) into one
	 * file.<br>
	 * zip files and folders.
	 * 
	 * @see TediousTaskExtras#ZIP_SOURCES
	 * @see TediousTaskExtras#ZIP_DESTINATION
	 */
	ZIP,

	/**
	 * Let the TediousTaskService unzip a given file into a given directory.<br>
	 * 
	 * @see TediousTaskExtras#UNZIP_DESTINATION
	 * @see TediousTaskExtras#UNZIP_SOURCE
	 * @see TediousTaskExtras#UNZIP_OVERWRITE
	 */
	UNZIP,

	/**
	 * Let the TediousTaskService encrypt the supplied files.
	 */
	ENCRYPT,

	/**
	 * let the TediousTaskService decrypt the supplied files.
	 */
	DECRYPT,

	/**
	 * Let the TediousTaskService copy the supplied files to the given
	 * destination.
	 */
	COPY,

	/**
	 * Let the TediousTaskService move the supplied files to the given
	 * destination.
	 */
	MOVE,
}
