/*
 * Asks AdManager to show an ad, passing in whether the playback service is not playing.
 */
package com.galrovex.nrg.player.activity;

import android.os.RemoteException;

import com.galrovex.nrg.player.ads.AdManager;
import com.galrovex.nrg.player.service.IPlaybackService;
import com.galrovex.nrg.player.utils.Logger;

class PlaybackActivity$56$1 implements Runnable {
    final PlaybackActivity$56 outer;
    final IPlaybackService service;

    PlaybackActivity$56$1(final PlaybackActivity$56 outer, final IPlaybackService service) {
        this.outer = outer;
        this.service = service;
    }

    @Override
    public void run() {
        try {
            // isPlaying calls into the playback service and can throw RemoteException. In that
            // case the error is logged and no ad is requested.
            AdManager.showAd(outer.activity, outer.activity, false, !this.service.isPlaying(), 1);
        }
        catch (RemoteException ex) {
            Logger.error("Playback", "Fail to show ads", ex);
        }
    }
}
