package com.galrovex.nrg.skins.utils;

/**
 * Error log of the skin library for callers outside it.
 */
public final class SkinLogger {

	public static void errorWithThrowable(String tag, String msg, Throwable e) {
		Logger.error(tag, msg, e);
	}
}
