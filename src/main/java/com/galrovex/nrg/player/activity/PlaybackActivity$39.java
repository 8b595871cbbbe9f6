/*
 * Dialog listener that, on any selection, calls PlaybackActivity.access$13600 with the position
 * captured when the listener was built.
 */
package com.galrovex.nrg.player.activity;

import com.galrovex.nrg.player.ui.dialog.ActionListener;

class PlaybackActivity$39 implements ActionListener {
    final PlaybackActivity activity;
    final int position;

    PlaybackActivity$39(final PlaybackActivity activity, final int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public boolean onSelected(final String item) {
        // The selected item's text is ignored, and only the stored position is passed on. Both
        // callbacks return false.
        PlaybackActivity.access$13600(activity, position);
        return false;
    }

    @Override
    public boolean onCancel(final String item) {
        return false;
    }
}
