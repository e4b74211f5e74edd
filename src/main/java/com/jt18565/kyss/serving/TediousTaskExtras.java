package com.jt18565.kyss.serving;

/**
 * Intent extra keys read by TediousTaskService.onStartCommand; the values must match on the
 * sending side.
 */
public class TediousTaskExtras {
	/**
	 * The intent extra key for passing a service to
	 * {@link TediousTaskService#onStartCommand(android.content.Intent, int, int)}. This extra
	 * must be a {@link TediousTaskServices}.
	 */
	public static final String TASK = "com.jt18565.kyss.TediousTaskServies";
	/**
	 * Holds an ArrayList of path strings, read with getStringArrayListExtra.
	 */
	public static final String ZIP_SOURCES = "com.jt18565.kyss.Sources";
	public static final String UNZIP_SOURCE = "com.jt18565.kyss.Source";
	/**
	 * Used by: {@link TediousTaskServices#ZIP} and
	 * {@link TediousTaskServices#UNZIP}.
	 */
	public static final String ZIP_DESTINATION = "com.jt18565.kyss.Destination";
	/**
	 * Used by: {@link TediousTaskServices#UNZIP}.
	 */
	public static final String UNZIP_DESTINATION = "com.jt18565.kyss.Destination";
	/**
	 * what to do if a file already exists. Used by:
	 * {@link TediousTaskServices#UNZIP}.
	 */
	public static final String UNZIP_OVERWRITE = "com.jt18565.kyss.Overwrite";
}
