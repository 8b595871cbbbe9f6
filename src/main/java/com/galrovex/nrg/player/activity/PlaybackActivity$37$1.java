/*
 * Reloads the song source with the activity's current sort order, then calls checkMediaChange once
 * that load call has returned.
 */
package com.galrovex.nrg.player.activity;

class PlaybackActivity$37$1 implements Runnable {
    final PlaybackActivity$37 outer;

    PlaybackActivity$37$1(final PlaybackActivity$37 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.activity.loadSource(outer.activity.sortOrder, true);
        outer.activity.checkMediaChange();
    }
}
