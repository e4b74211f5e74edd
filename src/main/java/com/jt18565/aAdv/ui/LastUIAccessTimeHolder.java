package com.jt18565.aAdv.ui;

/**
 * Holds the time of the last user input to the application UI,
 * which can be used for idle detection.
 *
 */
public class LastUIAccessTimeHolder {
	private long lastTime;
	private static LastUIAccessTimeHolder lastUIAccessTimeHolder = null;
	
	/**
	 * Singleton creation.
	 */
	private LastUIAccessTimeHolder() {
		// Starts at creation, so idle time is measured from the first getInstance call.
		lastTime = System.currentTimeMillis();
	}

	/**
	 * Synchronized because a long read or write is not guaranteed atomic across threads without
	 * it.
	 */
	public synchronized long getLastTime() {
		return lastTime;
	}
	
	public synchronized void setLastTime() {
		this.lastTime = System.currentTimeMillis();
	}
	
	public static synchronized LastUIAccessTimeHolder getInstance() {
		if (lastUIAccessTimeHolder == null) {
			lastUIAccessTimeHolder = new LastUIAccessTimeHolder();
		}
		return lastUIAccessTimeHolder;
	}
}
