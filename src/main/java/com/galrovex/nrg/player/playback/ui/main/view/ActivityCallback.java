/*
 * Routes the playback screen's menu actions, position ticks and trial button into the activity
 * through its package-private presenter, playbackService and queueHeader fields and its static
 * helpers. It holds only the activity reference, so one instance can serve all three listener
 * roles. Clearing the queue asks for confirmation first, and the list is refreshed only after the
 * service call succeeds.
 */
package com.galrovex.nrg.player.playback.ui.main.view;

import android.content.Intent;
import android.widget.Toast;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.ads.ui.RemoveAdActivity;
import com.galrovex.nrg.player.library.playlist.PlaylistManager;
import com.galrovex.nrg.player.playback.ui.main.view.controls.PlaybackMenu;
import com.galrovex.nrg.player.playback.ui.main.view.controls.TimeProgressAdapter;
import com.galrovex.nrg.player.playback.ui.main.view.controls.TrialButtonController;
import com.galrovex.nrg.player.settings.ui.activity.SettingsActivity;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.ui.dialog.DialogCallback;
import com.galrovex.nrg.player.utils.ui.dialog.MessageDialog;

/**
 * Takes the playback screen's options menu items, the played position and the trial button.
 */
final class ActivityCallback implements PlaybackMenu.MenuActionListener, TimeProgressAdapter.PositionListener,
        TrialButtonController.TrialActionListener {
    private final PlaybackActivity activity;

    ActivityCallback(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPositionChanged(long position) {
        // Called on each position tick; the header shows the value as elapsed time.
        activity.queueHeader.updateElapsedTime(position);
    }

    /**
     * The queue is saved as a new playlist under the next free default name.
     */
    @Override
    public void onSavePlaylist() {
        // The name is fixed before saving and reused for the toast, so the message shows the same
        // name that was passed to savePlaylist.
        String name = PlaylistManager.newPlaylistName(activity);
        activity.presenter.savePlaylist(activity, name);
        Toast.makeText(activity, name, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClearPlaylist() {
        MessageDialog dialog = new MessageDialog(activity, R.string.clear_playlist, R.string.clear_playlist_msg);
        dialog.setListener(new DialogCallback() {
            @Override
            public boolean onConfirm(String arg) {
                try {
                    // A null playbackService, which other handlers guard against, throws here and
                    // is caught like any other failure, so the queue refresh below is skipped.
                    activity.playbackService.clearQueue();
                } catch (Exception e) {
                    Logger.errorWithThrowable("Playback", "Fail to clear the queue", e);
                    return false;
                }
                // The refresh runs only after a successful clear, so a failed clear leaves the
                // list as it was.
                PlaybackActivity.requestQueueRefresh(activity);
                return true;
            }

            @Override
            public boolean onReject(String arg) {
                return false;
            }
        });
        dialog.show2();
    }

    @Override
    public void onSort() {
        PlaybackActivity.showSortDialog(activity);
    }

    @Override
    public void onExpand() {
        activity.toggleExpanded();
    }

    @Override
    public void onSettings() {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

    @Override
    public void onSearch() {
        activity.showSearch();
    }

    @Override
    public void onTrialClicked() {
        activity.startActivity(new Intent(activity, RemoveAdActivity.class));
    }
}
