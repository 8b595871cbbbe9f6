/*
 * Listener for the skin notification dialog. Choosing an item records a "Try" event, sets
 * skinTried and applies the skin package and name returned by LicenseChecker, while cancelling
 * records a "Cancel" event.
 */
package com.galrovex.nrg.player.activity;

import com.galrovex.nrg.player.license.LicenseChecker;
import com.galrovex.nrg.player.ui.dialog.ActionListener;
import com.galrovex.nrg.player.utils.ActivityStyler;
import com.galrovex.nrg.player.utils.Analytics;

class PlaybackActivity$54 implements ActionListener {
    final PlaybackActivity activity;

    PlaybackActivity$54(final PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onSelected(final String item) {
        Analytics.trackEvent(activity, "Playback", "Skin notification dialog", "Try", 1);
        activity.skinTried = true;
        ActivityStyler.applySkin(activity, LicenseChecker.getSkinPackage(activity), LicenseChecker.getSkinName(activity));
        // The item's text is ignored, and both callbacks return false.
        return false;
    }

    @Override
    public boolean onCancel(final String item) {
        Analytics.trackEvent(activity, "Playback", "Skin notification dialog", "Cancel", 1);
        return false;
    }
}
