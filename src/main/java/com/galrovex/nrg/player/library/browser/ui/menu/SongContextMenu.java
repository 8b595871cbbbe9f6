/*
 * A per-song context menu shown as a list dialog. show must be called before showDialog, setTitle,
 * addItem or removeItem, because it builds a new dialog each time; edits made to an earlier dialog
 * are lost. The first call loads the three fixed labels. Confirming an item dispatches by label
 * text to the Listener, then calls refresh.
 */
package com.galrovex.nrg.player.library.browser.ui.menu;

import android.app.Activity;
import android.content.res.Resources;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.utils.ui.dialog.DialogCallback;
import com.galrovex.nrg.player.utils.ui.dialog.ListDialog;

import java.util.ArrayList;

public final class SongContextMenu {

    public interface Listener {
        void addSongToPlaylist(int position, long songId);

        void addSongToNamedPlaylist(String playlistName, long songId);

        void editSongTags(long song);

        void deleteSong(int position, long songId);

        void refresh();
    }

    private ListDialog dialog;
    private Listener listener;
    private long songId;
    private int position;
    private String playlistName;
    /**
     * Holds exactly three labels in a fixed order: add to playlist, edit tags, delete.
     * removeEditTags relies on index 1.
     */
    private ArrayList<String> items = new ArrayList<>();
    protected String addToPlaylistLabel;
    protected String editTagsLabel;
    protected String deleteLabel;
    protected boolean initialized;

    public SongContextMenu(String playlistName) {
        this.playlistName = playlistName;
    }

    public final void show(Activity context, final long songId, final int position) {
        this.songId = songId;
        this.position = position;

        // Labels are loaded only on the first show, so repeated shows do not append duplicate
        // items.
        if (!this.initialized) {
            initialized = true;

            Resources res = context.getResources();
            this.addToPlaylistLabel = res.getString(R.string.add_to_playlist);
            this.editTagsLabel = res.getString(R.string.edit_tags);
            this.deleteLabel = res.getString(R.string.delete);

            items.add(0, addToPlaylistLabel);
            items.add(1, editTagsLabel);
            items.add(2, deleteLabel);
        }

        this.dialog = new ListDialog(context);
        this.dialog.setItems(this.items.toArray(new String[this.items.size()]));
        this.dialog.setListener(new DialogCallback() {

            @Override
            public final boolean onReject(String selection) {
                return false;
            }

            @Override
            public final boolean onConfirm(String selection) {
                // A negative position or no listener rejects the selection without calling
                // refresh.
                if (position < 0 || listener == null)
                    return false;

                // Selections are matched by label text. A playlist name equal to one of the fixed
                // labels would run that action instead of being added to the playlist.
                if (addToPlaylistLabel.equals(selection)) {
                    listener.addSongToPlaylist(position, songId);
                    Analytics.logEvent(playlistName);
                } else if (editTagsLabel.equals(selection)) {
                    listener.editSongTags(songId);
                    Analytics.logEvent(playlistName);
                } else if (deleteLabel.equals(selection)) {
                    listener.deleteSong(position, songId);
                    Analytics.logEvent(playlistName);
                } else {
                    // any other item is the name of a playlist to add the song to
                    listener.addSongToNamedPlaylist(selection, songId);
                }

                // Runs after every action, including adding to a named playlist.
                listener.refresh();

                return true;
            }

        });

    }

    public final void showDialog() {
        dialog.show2();
    }

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    public final void removeItem(String title) {
        this.dialog.removeItem(title);
    }

    public final void removeEditTags() {
        this.dialog.removeItem(this.items.get(1));
    }

    public final int getPosition() {
        return position;
    }

    public final long getSongId() {
        return songId;
    }

    public final void setTitle(String title) {
        this.dialog.setTitle(title);
    }

    /**
     * Builds a copy of the dialog's current items one longer and appends the title. Names added
     * this way reach onConfirm's final branch as playlist names.
     */
    public final void addItem(String title) {
        String[] items = this.dialog.getItems();
        String[] newItems = new String[items.length + 1];

        for (int i = 0; i < items.length; i++) {
            newItems[i] = items[i];
        }

        newItems[items.length] = title;

        dialog.setItems(newItems);
    }

}
