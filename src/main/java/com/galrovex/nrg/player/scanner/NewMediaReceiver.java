/*
 * Sets the rescan media preference to true when its broadcast arrives. The write uses commit(), so
 * it completes before onReceive returns, and any exception is logged.
 */
package com.galrovex.nrg.player.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.utils.Logger;

public class NewMediaReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Logger.log("MountSdReceiver", "New media: found");
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putBoolean(context.getResources().getString(R.string.rescan_media_pref), true)
					.commit();
		} catch (Exception e) {
			Logger.log("MountSdReceiver", "Fail set rescan media prop on mount sd", e);
		}
	}
}
