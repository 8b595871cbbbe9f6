/*
 * Static wrappers over android.util.Log at debug, warning and error levels; logException goes
 * through error, so it ends in Log.e with the same tag, message and throwable.
 */
package com.galrovex.nrg.skins.utils;

import android.util.Log;

/**
 * Log output of the skin library.
 */
public final class Logger {

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void debug(String tag, String msg, Throwable e) {
		Log.d(tag, msg, e);
	}

	public static void warn(String tag, String msg, Throwable e) {
		Log.w(tag, msg, e);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void error(String tag, String msg, Throwable e) {
		Log.e(tag, msg, e);
	}

	public static void logException(String tag, String msg, Throwable e) {
		error(tag, msg, e);
	}
}
