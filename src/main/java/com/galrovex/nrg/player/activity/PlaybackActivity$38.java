/*
 * Handles a choice from a song's context menu. The chosen label is compared with the activity's
 * menu strings, and the matching action runs on the song at contextIndex, with an analytics event
 * recorded for each action. The result is true whenever contextIndex is a valid row, whether or
 * not any label matched, and false otherwise.
 */
package com.galrovex.nrg.player.activity;

import com.galrovex.nrg.player.ui.dialog.ActionListener;
import com.galrovex.nrg.player.utils.Analytics;

class PlaybackActivity$38 implements ActionListener {
    final PlaybackActivity activity;

    PlaybackActivity$38(final PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onSelected(final String item) {
        boolean handled = true;
        // contextIndex must lie in 0..songCount-1. Outside that range no action runs and the
        // choice is reported as not handled.
        if (activity.contextIndex >= 0 && activity.contextIndex < activity.songCount) {
            if (activity.menuRate.equals(item)) {
                activity.showRateDialog(activity.contextIndex);
                Analytics.trackEvent(activity, "Playback", "Song rate", "context", 0);
            }
            else if (activity.menuAddToPlaylist.equals(item)) {
                activity.addSongToQueue(activity.contextIndex);
                Analytics.trackEvent(activity, "Playback", "Song add to playlist", "context", 0);
            }
            else if (activity.menuSetRingtone.equals(item)) {
                activity.setAsRingtone(activity.contextIndex);
                Analytics.trackEvent(activity, "Playback", "Song set as ringtone", "context", 0);
            }
            else if (activity.menuDelete.equals(item)) {
                activity.deleteSong(activity.contextIndex, false);
                Analytics.trackEvent(activity, "Playback", "Song delete", "context", 0);
            }
            else if (activity.menuDeleteFromSd.equals(item)) {
                activity.deleteSong(activity.contextIndex, true);
                Analytics.trackEvent(activity, "Playback", "Song delete from sd", "context", 0);
            }
            else if (activity.menuEditTags.equals(item)) {
                activity.editTags(activity.contextIndex);
                Analytics.trackEvent(activity, "Playback", "Song edit tags", "context", 0);
            }
            // A second, separate if chain starts here, so after the first chain the same label is
            // tested again against the move, share and upload options.
            if (activity.menuMoveUp.equals(item)) {
                // At row 0 the second index passed to swapSongs is -1.
                activity.swapSongs(activity.contextIndex, activity.contextIndex - 1);
                Analytics.trackEvent(activity, "Playback", "Song context move", "up", 0);
            }
            else if (activity.menuMoveDown.equals(item)) {
                // At the last row the second index passed to swapSongs equals songCount.
                activity.swapSongs(activity.contextIndex, activity.contextIndex + 1);
                Analytics.trackEvent(activity, "Playback", "Song context move", "down", 0);
            }
            else if (activity.menuShare.equals(item)) {
                activity.shareSong(activity.contextIndex);
                Analytics.trackEvent(activity, "Playback", "Song share", "context", 0);
            }
            else if (activity.menuUpload.equals(item)) {
                activity.uploadWithLogin(activity.contextIndex);
                Analytics.trackEvent(activity, "Playback", "Upload ", "context", 0);
            }
            // handled is still true here, even when no label matched.
            return handled;
        }
        handled = false;
        return handled;
    }

    @Override
    public boolean onCancel(final String item) {
        // Cancelling the menu always reports false.
        return false;
    }
}
