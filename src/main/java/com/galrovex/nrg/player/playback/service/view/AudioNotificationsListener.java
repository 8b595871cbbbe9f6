/*
 * Turns audio focus changes into app-wide broadcasts. Every kind of focus gain sends one gain
 * action, and every kind of loss, transient or duck-allowed, sends one loss action; both go
 * through the application context.
 */
package com.galrovex.nrg.player.playback.service.view;

import android.content.Intent;
import android.media.AudioManager;

import com.galrovex.nrg.player.NrgApplication;

public final class AudioNotificationsListener implements AudioManager.OnAudioFocusChangeListener {

    @Override public final void onAudioFocusChange(final int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN: // fallthrough
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT: // fallthrough
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK: {
                Intent intRe = new Intent("AudioNotificationsListener.AUDIOFOCUS_GAIN");
                // getAppContext depends on NrgApplication.onCreate having set the instance.
                NrgApplication.getAppContext().sendBroadcast(intRe);
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS: // fallthrough
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: // fallthrough
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                Intent intRe = new Intent("AudioNotificationsListener.AUDIOFOCUS_LOSS");
                NrgApplication.getAppContext().sendBroadcast(intRe);
                break;
            }
            // Other codes, such as AUDIOFOCUS_NONE, send nothing.
            default: {
                break;
            }
        }
    }
}
