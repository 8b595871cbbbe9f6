/*
 * On the UI thread, enables both the next and previous buttons when skin is non-null, and disables
 * both when it is null.
 */
package com.galrovex.nrg.player.activity;

class PlaybackActivity$53$1 implements Runnable {
    final PlaybackActivity$53 outer;
    final String skin;

    PlaybackActivity$53$1(final PlaybackActivity$53 outer, final String skin) {
        this.outer = outer;
        this.skin = skin;
    }

    @Override
    public void run() {
        outer.activity.nextButton.setEnabled(this.skin != null);
        outer.activity.previousButton.setEnabled(this.skin != null);
    }
}
