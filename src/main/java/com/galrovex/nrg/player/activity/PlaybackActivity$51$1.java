/*
 * Restarts the activity's loader with id 100, with no arguments and the activity as the callbacks,
 * so its data is queried again.
 */
package com.galrovex.nrg.player.activity;

class PlaybackActivity$51$1 implements Runnable {
    final PlaybackActivity$51 outer;

    PlaybackActivity$51$1(final PlaybackActivity$51 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.activity.getSupportLoaderManager().restartLoader(100, null, outer.activity);
    }
}
