/*
 * Lets the user pick an existing playlist or name a new one, then puts the given track ids or file
 * paths into it. showPlaylistChooser lists a create-new label first and then each existing name in
 * quotes. Picking a name goes to a choose callback made for that call. Picking create-new, or
 * having no playlists at all, opens a name input dialog whose listener is a PlaylistChoiceHandler.
 * That handler starts a PlaylistSaveTask for the typed name, or on reject asks whether to delete
 * and recreate that playlist. PlaylistSaveTask reads the Activity through the package-private
 * field.
 */
package com.galrovex.nrg.player.library.playlistsave;

import android.app.Activity;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.library.playlist.PlaylistManager;
import com.galrovex.nrg.player.utils.ui.dialog.DialogCallback;
import com.galrovex.nrg.player.utils.ui.dialog.InputDialog;
import com.galrovex.nrg.player.utils.ui.dialog.ListDialog;
import com.galrovex.nrg.player.utils.ui.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Saves tracks to a new or an existing playlist
 *
 */
public final class PlaylistSaver
{
    /**
     * Context
     */
    Activity activity;

    private PlaylistManager playlistStore;

    /**
     * Used only as the analytics event sent each time the name dialog is shown.
     */
    private String playlistName;

    public PlaylistSaver(Activity activity, String playlistName)
    {
        this.playlistName = playlistName;
        this.activity = activity;
        playlistStore = PlaylistManager.create(activity);
    }
    /**
     * Show playlist chooser / creator dialog and save the tracks to the chosen playlist
     *
     * @param trackIds id for tracks to save
     */
    public void addTrackIdsToPlaylist(final List<Long> trackIds) {
        // This handler's overwriteMode stays false, so its save task writes the trackIds list to
        // the new playlist.
        DialogCallback createCallback = new PlaylistChoiceHandler(activity, trackIds);

        DialogCallback chooseCallback = new DialogCallback() {
            public boolean onConfirm(final String name) {
                int playlistId = PlaylistManager.getPlaylistId(activity, name);
                // For an existing playlist, the ids go to addToQueue with that playlist's id
                // rather than to a save task.
                PlaylistManager.addToQueue(activity, trackIds, playlistId);
                return false;
            }

            public boolean onReject(String s) {
                return false;
            }
        };
        showPlaylistChooser(createCallback, chooseCallback);
    }

    /**
     * Show playlist chooser / creator dialog and save the tracks to the chosen playlist
     *
     * @param paths filesystem path for tracks to save
     */
    public void addPathsToPlaylist(final List<String> paths) {
        // The byte argument picks the paths constructor, which sets overwriteMode so the task
        // converts paths to song ids.
        DialogCallback createCallback = new PlaylistChoiceHandler(activity, paths, (byte) 0);
        DialogCallback chooseCallback = new DialogCallback() {
            public boolean onConfirm(final String name) {
                // The chosen playlist's id goes to a save task that looks up the song ids for
                // these paths and passes them to overwritePlaylist.
                new PlaylistSaveTask(PlaylistSaver.this, true, paths,
                        PlaylistManager.getPlaylistId(activity, name), null)
                                .execute(true);
                return true;
            }

            public boolean onReject(String s) {
                return false;
            }
        };
        showPlaylistChooser(createCallback, chooseCallback);
    }


    public void showPlaylistChooser(final DialogCallback createPlaylistListener,
            final DialogCallback playlistSelectListener) {
        ArrayList<String> names = PlaylistManager.getPlaylistNames(activity);
        // One extra slot holds the create-new label at index 0. For example, two playlists give
        // three items.
        String[] items = new String[names.size() + 1];
        final String createNewLabel = items[0] = activity.getResources().getString(
                R.string.create_new);
        int i = 1;
        for (String name : names) {
            // Quoting keeps a playlist whose name equals the create-new label from being mistaken
            // for it. The quotes are stripped again before the name is passed on.
            items[i++] = "'" + name + "'";
        }

        // A length of 1 means the array holds only the create-new label, so the list is skipped
        // and the name dialog opens directly.
        if (items.length > 1) {
            ListDialog chooser = new ListDialog(activity);
            chooser.setTitle(R.string.playlist_browser_title);
            chooser.setItems(items);

            chooser.setListener(new DialogCallback() {
                public boolean onConfirm(String name) {
                    if (name.equals(createNewLabel)) {
                        showSaveDialog(createPlaylistListener);
                    } else {
                        // Example: "'Road Trip'" becomes "Road Trip" by dropping its first and
                        // last characters.
                        playlistSelectListener.onConfirm(name.substring(1, name.length() - 1));
                    }
                    return true;
                }

                public boolean onReject(String s) {
                    return false;
                }

            });
            chooser.show2();
        } else {
            showSaveDialog(createPlaylistListener);
        }

    }

    /**
     * The listener gets the typed name. Both add methods reach this with a PlaylistChoiceHandler.
     */
    private void showSaveDialog(DialogCallback listener) {
        InputDialog alert = new InputDialog(activity, true) {
            @Override
            protected boolean validate(String name) {
                // Reports true when getPlaylistId gives a positive id for the typed name.
                return PlaylistManager.getPlaylistId(activity, name) > 0;
            }

        };
        alert.setTitle(R.string.save_playlist);
        alert.setMessageResource(R.string.dlg_msg_input_title);
        alert.setListener(listener);
        alert.setTextAndSelectAll(PlaylistManager.newPlaylistName(activity));

        alert.show2();

        // Logged each time the name dialog is shown, whether or not a playlist is saved
        // afterwards.
        Analytics.logEvent(playlistName);
    }

    /**
     * Handles the name typed in the save dialog. Exactly one of paths and trackIds is set,
     * matching overwriteMode, which becomes the task's fromPaths flag.
     */
    private final class PlaylistChoiceHandler implements DialogCallback {
        private Activity activity;

        private boolean overwriteMode;

        private List<String> paths;

        private List<Long> trackIds;


        public PlaylistChoiceHandler(Activity activity, List<Long> trackIds) {
            this.trackIds = trackIds;
            this.activity = activity;
        }

        /**
         * The byte parameter only tells this constructor apart from the track id one.
         */
        public PlaylistChoiceHandler(Activity activity, List<String> paths, byte marker) {
            this.paths = paths;
            this.activity = activity;
            overwriteMode = true;
        }

        public boolean onConfirm(final String name) {
            // The id is parsed from the last segment of the Uri that getPlaylistUri returns for
            // the name. For example, a Uri ending in "/17" gives 17, and a segment that is not a
            // number throws NumberFormatException.
            new PlaylistSaveTask(PlaylistSaver.this, overwriteMode, paths,
                                 Integer.valueOf(PlaylistManager
                                         .getPlaylistUri(PlaylistSaver.this.activity, name).getLastPathSegment()),
                                 trackIds)
                    .execute(overwriteMode);
            return true;
        }

        public boolean onReject(final String name) {
            // Asks whether to overwrite the playlist with this name. Only a yes changes anything,
            // and cancel returns false with no action.
            MessageDialog alert = new MessageDialog(activity, R.string.overwrite,
                                                           R.string.overwrite_question);
            alert.setYesTextResource(R.string.overwrite);
            alert.setNoTextResource(R.string.cancel);
            alert.setListener(new DialogCallback() {
                public boolean onConfirm(String text) {
                    int playlistId = PlaylistManager.getPlaylistId(activity, name);
                    // Runs only when the name resolves to an id of 0 or more. The existing
                    // playlist is deleted and created again under the same name before the save
                    // task runs with the new id.
                    if (playlistId >= 0) {
                        PlaylistManager.deletePlaylist(activity, playlistId);
                        playlistId = Integer.valueOf(PlaylistManager
                                .getPlaylistUri(activity, name).getLastPathSegment());

                        new PlaylistSaveTask(PlaylistSaver.this, overwriteMode,
                                             paths, playlistId, trackIds)
                                .execute(overwriteMode);
                    }
                    return true;
                }

                public boolean onReject(String text) {
                    return false;
                }

            });

            alert.show2();
            // Returns true after only showing the prompt. Any save happens later, from the
            // prompt's yes handler.
            return true;
        }


    }

}
