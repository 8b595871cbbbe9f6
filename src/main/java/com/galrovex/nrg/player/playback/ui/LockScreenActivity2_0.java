/*
 * Makes this lock screen activity show over the keyguard and wake the display. On creation it sets
 * the show-when-locked and dismiss-keyguard window flags and briefly holds a bright wake lock.
 * Each resume repeats the wake lock and the dismiss flag, and each pause clears the dismiss flag.
 */
package com.galrovex.nrg.player.playback.ui;

import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.WindowManager;

import com.galrovex.nrg.player.utils.AppLog;

public class LockScreenActivity2_0 extends LockScreenActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}
	
	public void init() {
		try {
			// Bitwise OR the appropriate windows flags
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

			// Create and acquire a WakeLock
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			WakeLock wl = pm.newWakeLock(
					PowerManager.ACQUIRE_CAUSES_WAKEUP
					| PowerManager.SCREEN_BRIGHT_WAKE_LOCK, 
					"Lockscreen 2.0");

			// The lock expires by itself after 3000 ms, so no release call follows.
			wl.acquire(3000);
		} catch (Exception e) {
			AppLog.error("Lockscreen 2.0", "Fail set lockscreen window flags");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		WakeLock wl = pm.newWakeLock(
				PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.SCREEN_BRIGHT_WAKE_LOCK, 
				"Lockscreen 2.0");

		wl.acquire(3000);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cleared here and set again in onResume, so the dismiss flag is present only while the
		// activity is in the foreground.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}
}
