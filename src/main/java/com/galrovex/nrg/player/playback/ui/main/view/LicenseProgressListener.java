package com.galrovex.nrg.player.playback.ui.main.view;

import android.content.DialogInterface;

/**
 * When the skin licence check's progress dialog closes, the screen shows what the check found.
 */
final class LicenseProgressListener implements DialogInterface.OnCancelListener {
    private final PlaybackActivity activity;

    LicenseProgressListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.presenter.updateSkinState();
    }
}
