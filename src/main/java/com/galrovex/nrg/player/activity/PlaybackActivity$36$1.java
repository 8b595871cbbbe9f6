/*
 * Reloads the song source with the activity's current sort order, then calls checkMediaChange once
 * that load call has returned.
 */
package com.galrovex.nrg.player.activity;

class PlaybackActivity$36$1 implements Runnable {
    final PlaybackActivity$36 outer;

    PlaybackActivity$36$1(final PlaybackActivity$36 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.activity.loadSource(outer.activity.sortOrder, true);
        outer.activity.checkMediaChange();
    }
}
