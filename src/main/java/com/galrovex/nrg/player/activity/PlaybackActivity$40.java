/*
 * Hides the help layout when clicked and clears the helpShown flag.
 */
package com.galrovex.nrg.player.activity;

import android.view.View;

class PlaybackActivity$40 implements View.OnClickListener {
    final PlaybackActivity activity;

    PlaybackActivity$40(final PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        // 8 is View.GONE, so the layout is hidden and takes up no space.
        activity.helpLayout.setVisibility(8);
        activity.helpShown = false;
    }
}
