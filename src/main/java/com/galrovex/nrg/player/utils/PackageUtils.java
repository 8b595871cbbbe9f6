/*
 * Package queries: whether another package shares this app's signing key, and whether any activity
 * can handle an intent.
 */
package com.galrovex.nrg.player.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public final class PackageUtils {

	/**
	 * checkSignatures returns 0 for a match, 1 when neither package is signed, and negatives
	 * otherwise. Both non-negative results give true, and any exception gives false.
	 */
	public static boolean isSignedBy(Context context, String packageName) {
		boolean result = false;
		try {
			PackageManager pm = context.getPackageManager();
			int signatureMaches = pm.checkSignatures(packageName, context.getPackageName());
			if (signatureMaches >= 0) {
				result = true;
			}
		} catch (Exception ignored) {
		}
		return result;
	}


	/**
	 * True when at least one activity resolves the intent, queried with no flags.
	 */
	public static boolean canHandleIntent(Context context, Intent intent) {
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
		return  activities.size() > 0;
	}
}
