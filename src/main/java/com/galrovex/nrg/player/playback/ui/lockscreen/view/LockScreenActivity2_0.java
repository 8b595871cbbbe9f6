/*
 * A LockScreenActivity variant that shows over the keyguard and wakes the screen. onCreate adds
 * the show-when-locked and dismiss-keyguard flags and takes a bright wake lock that causes a
 * wakeup. Each resume takes another such lock and adds dismiss-keyguard again. Pause clears
 * dismiss-keyguard, so the keyguard is dismissed only while the activity is in front.
 */
package com.galrovex.nrg.player.playback.ui.lockscreen.view;

import android.os.Bundle;
import android.os.PowerManager;
import android.view.WindowManager;

import com.galrovex.nrg.player.utils.Logger;

public class LockScreenActivity2_0 extends LockScreenActivity {

    @SuppressWarnings ("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure here is only logged, because the base activity is already created by the
        // super call.
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                            "Lockscreen 2.0");
            // A timed acquire releases itself after 3000 ms, so no explicit release is needed.
            wl.acquire(3000);
        } catch (Exception e) {
            Logger.error("Lockscreen 2.0", "Fail set lockscreen window flags");
        }
    }

    @SuppressWarnings ("deprecation")
    @Override
    public void onResume() {
        super.onResume();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "Lockscreen 2.0");
        wl.acquire(3000);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Show-when-locked stays set, so the activity can still appear over the lock screen after
        // a pause.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

}
