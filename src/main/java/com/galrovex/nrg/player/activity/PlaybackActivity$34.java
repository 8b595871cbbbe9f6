/*
 * Starts a backward song search from the row just above the first visible one when the view is
 * clicked.
 */
package com.galrovex.nrg.player.activity;

import android.view.View;

class PlaybackActivity$34 implements View.OnClickListener {
    final PlaybackActivity activity;

    PlaybackActivity$34(final PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        // With row 5 at the top, the search starts at row 4. With row 0 at the top, it starts at
        // -1 and finds nothing.
        new PlaybackActivity$34$1(this).execute(new Integer[] { activity.songList.getFirstVisiblePosition() - 1 });
    }
}
