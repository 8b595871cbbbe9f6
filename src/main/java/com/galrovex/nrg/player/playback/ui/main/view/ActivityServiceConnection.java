/*
 * Receives bind and unbind callbacks for the playback screen. Only type 0 acts; callbacks for any
 * other type are ignored.
 */
package com.galrovex.nrg.player.playback.ui.main.view;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.galrovex.nrg.player.utils.Logger;

/**
 * Type 0 connects the playback service, type 1 the media scan service.
 */
final class ActivityServiceConnection implements ServiceConnection {
    private final PlaybackActivity activity;
    private final int type;

    ActivityServiceConnection(PlaybackActivity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (type != 0) {
            return;
        }
        // Steps run in order: store the service, enable the controls, reload track info and the
        // queue with its current sort order, then let the presenter start.
        PlaybackActivity.handlePlaybackServiceConnected(activity, service);
        PlaybackActivity.updateControlsEnabled(activity, true);
        activity.updateTrackInfo();
        activity.onQueueChanged(activity.playbackQueue.getSortOrder(), true);
        try {
            // A failure here is only logged, so the service stays stored and the controls stay
            // enabled.
            activity.presenter.onServiceStarted(activity.getIntent().getBooleanExtra("not fresh launch", false));
        } catch (Exception e) {
            Logger.errorWithThrowable("Playback", "Fail to start playback", e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // On disconnect, the stored service is cleared and the controls are disabled; type 1 does
        // nothing.
        if (type == 0) {
            PlaybackActivity.clearPlaybackService(activity);
            PlaybackActivity.updateControlsEnabled(activity, false);
        }
    }
}
