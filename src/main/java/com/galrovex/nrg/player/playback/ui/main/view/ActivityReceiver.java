/*
 * One receiver class serves three registrations. They are told apart by the type fixed at
 * construction, not by the intent, so the same action reaching instances of different types is
 * handled differently. The playback branch matches its action against a chain of strings and then
 * always refreshes track info and navigation.
 */
package com.galrovex.nrg.player.playback.ui.main.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.galrovex.nrg.player.R;

/**
 * Receivers of the playback screen. Type 0 hears licence changes, type 1 the playback service's
 * news and type 2 the storage being mounted or ejected.
 */
final class ActivityReceiver extends BroadcastReceiver {
    private final PlaybackActivity activity;
    /**
     * Values other than 0, 1 or 2 make onReceive do nothing.
     */
    private final int type;

    ActivityReceiver(PlaybackActivity activity, int type, int flags) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        switch (type) {
            case 0:
                activity.presenter.showSongCountPlaceholder();
                break;
            case 1:
                onPlaybackEvent(action, intent);
                break;
            case 2:
                // Only ACTION_MEDIA_MOUNTED passes true; any other action reaching this receiver,
                // such as an eject, passes false.
                activity.setBackgroundMode(Intent.ACTION_MEDIA_MOUNTED.equals(action));
                break;
        }
    }

    /**
     * At most one branch runs, in the order written; an unknown or null action runs none. Even
     * then, track info and navigation buttons are refreshed after every playback broadcast.
     */
    private void onPlaybackEvent(String action, Intent intent) {
        if ("play failed".equals(action)) {
            activity.presenter.onPlaybackError();
        } else if ("TRACK MISSING".equals(action)) {
            Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
        } else if ("show msg".equals(action) && intent.getStringExtra("msg") != null) {
            Toast.makeText(activity, intent.getStringExtra("msg"), Toast.LENGTH_SHORT).show();
        } else if ("complete app".equals(action)) {
            activity.presenter.showSongCountPlaceholder();
        } else if ("queue_updated".equals(action)) {
            PlaybackActivity.requestQueueRefresh(activity);
        } else if ("com.galrovex.nrg.player.skin.skin_license_check_finished".equals(action)) {
            activity.presenter.updateSkinState();
        }
        activity.updateTrackInfo();
        activity.updateNavigationButtons();
    }
}
