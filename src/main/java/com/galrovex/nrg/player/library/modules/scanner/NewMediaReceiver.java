/*
 * Flags the library for a rescan when new media is reported, by setting the rescan preference to
 * true. Failures are only logged, so the receiver never throws.
 */
package com.galrovex.nrg.player.library.modules.scanner;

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
            // commit writes synchronously, before onReceive returns.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(
                    context.getResources().getString(R.string.rescan_media_pref), true).commit();
        } catch (Exception e) {
            Logger.log("MountSdReceiver", "Fail set rescan media prop on mount sd", e);
        }
    }  
}
