/*
 * Flips whether the current time is shown in reverse, saves the new value and redraws the progress
 * display.
 */
package com.galrovex.nrg.player.activity;

import android.view.View;

class PlaybackActivity$35 implements View.OnClickListener {
    final PlaybackActivity activity;

    PlaybackActivity$35(final PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        activity.reverseTime = !activity.reverseTime;
        // commit writes the preference synchronously under "reverse current time" before
        // updateProgress runs.
        activity.prefs.edit().putBoolean("reverse current time", activity.reverseTime).commit();
        activity.updateProgress();
    }
}
