/*
 * Compares each changed key with preference names kept as string resources. The wake and rotate
 * keys copy the new value into activity fields, and the wake value also sets or clears the window
 * flag. A colour or skin package change only asks the resource helper to refresh.
 */
package com.galrovex.nrg.player.playback.ui.main.view;

import android.content.SharedPreferences;
import android.view.WindowManager;

import com.galrovex.nrg.player.R;

/**
 * Applies the keep-screen-on, rotation and colour or skin settings while the playback screen is open.
 */
final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final PlaybackActivity activity;

    PreferenceChangeListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if (activity.getResources().getString(R.string.wake_screen_pref).equals(key)) {
            // A missing wake value reads as false, while a missing rotate value reads as true.
            activity.wakeScreen = preferences.getBoolean(key, false);
            if (activity.wakeScreen) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else if (activity.getResources().getString(R.string.rotate_screen_pref).equals(key)) {
            activity.rotateScreen = preferences.getBoolean(key, true);
        } else if (activity.getResources().getString(R.string.ui_color_pref).equals(key)
                || activity.getResources().getString(R.string.ui_package).equals(key)) {
            // the skin reloads when the screen comes back (SkinController.resumeSensors)
            activity.resourceHelper.requestRefresh();
        }
    }
}
