/*
 * Sets a rescan flag in the default shared preferences whenever this receiver gets a broadcast,
 * and sets nothing else. The preference key comes from a string resource, and any failure is only
 * logged.
 */
package com.galrovex.nrg.player.library.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.utils.Logger;

/**
 * BroadcastReceiver that marks the media library for rescan when new media is found.
 *
 */
public class NewMediaReceiver extends BroadcastReceiver {

	private static final String TAG = "MountSdReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		try {
			Logger.debug(TAG, "New media: found");

			SharedPreferences preferences =
				PreferenceManager.getDefaultSharedPreferences(context);

			String rescanPrefKey =
				context.getResources().getString(R.string.rescan_media_pref);

			// commit() writes synchronously, so the flag is stored before onReceive returns.
			// Repeated broadcasts just set it to true again.
			preferences.edit().putBoolean(rescanPrefKey, true).commit();
			
		} catch (Exception e) {
			Logger.errorWithThrowable(TAG, "Fail set rescan media prop on mount sd", e);
		}
	}
}
