package com.jt18565.kyss.serving;

/**
 * Passed as UNZIP_OVERWRITE; if absent or another type, OVERWRITE_ALL is used.
 */
public enum TediousTaskOverwrites {
	/**
	 * Overwrite all files.
	 */
	OVERWRITE_ALL,

	/**
	 * Skip all files which already exists.
	 */
	SKIP_ALL
}
