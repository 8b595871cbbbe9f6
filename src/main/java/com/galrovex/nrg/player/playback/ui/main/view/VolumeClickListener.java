/*
 * Each click moves the music stream one step up or down through AudioManager and shows the system
 * volume panel.
 */
package com.galrovex.nrg.player.playback.ui.main.view;

import android.media.AudioManager;
import android.view.View;

/**
 * Volume buttons of the screen: 0 raises, 1 lowers the music volume.
 */
final class VolumeClickListener implements View.OnClickListener {
    private final AudioManager audioManager;
    private final int direction;

    VolumeClickListener(AudioManager audioManager, int direction) {
        this.audioManager = audioManager;
        this.direction = direction;
    }

    @Override
    public void onClick(View v) {
        // Any direction other than 0 lowers the volume, not only 1.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                direction == 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
    }
}
