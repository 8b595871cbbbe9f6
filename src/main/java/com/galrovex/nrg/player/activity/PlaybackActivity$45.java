/*
 * Marks an ad as showing, then asks AdManager to show one.
 */
package com.galrovex.nrg.player.activity;

import com.galrovex.nrg.player.ads.AdManager;

class PlaybackActivity$45 implements Runnable {
    final PlaybackActivity activity;
    final boolean goExit;

    PlaybackActivity$45(final PlaybackActivity activity, final boolean goExit) {
        this.activity = activity;
        this.goExit = goExit;
    }

    @Override
    public void run() {
        // adShowing is already true by the time showAd is called.
        activity.adShowing = true;
        // The fourth argument is the opposite of goExit.
        AdManager.showAd(activity, activity, true, !this.goExit, 4);
    }
}
