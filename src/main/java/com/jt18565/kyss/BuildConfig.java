package com.jt18565.kyss;

public final class BuildConfig {
	public static final boolean DEBUG = true;
}
