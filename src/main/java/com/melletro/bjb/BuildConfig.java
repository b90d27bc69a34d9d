package com.melletro.bjb;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
