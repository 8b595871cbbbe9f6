package com.galrovex.nrg.player.control.headset;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.galrovex.nrg.player.R;

/**
 * @brief Starts the headset plug registration service when the headset setting asks for it
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The setting is stored as a string and defaults to "1" when unset; the service is started
        // only when it reads 2.
        Integer shouldRegister = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getResources().getString(R.string.headset_plugin_pref), String.valueOf(1)));
		if (shouldRegister == 2) {
			// start plugs registration service
			Intent regIntent = new Intent();
			// The class name is set explicitly, so the intent always targets this package's
			// RegistrationService.
			regIntent.setClassName(context.getPackageName(), RegistrationService.class.getName());
			context.startService(regIntent);
		}
	}
}
