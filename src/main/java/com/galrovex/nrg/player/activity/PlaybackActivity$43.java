/*
 * Records an analytics event with value 1 when the skin notification dialog is cancelled, and does
 * nothing else.
 */
package com.galrovex.nrg.player.activity;

import android.content.DialogInterface;

import com.galrovex.nrg.player.utils.Analytics;

class PlaybackActivity$43 implements DialogInterface.OnCancelListener {
    final PlaybackActivity activity;

    PlaybackActivity$43(final PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(final DialogInterface dialogInterface) {
        Analytics.trackEvent(activity, "Playback", "Skin notification dialog", "Cancel", 1);
    }
}
