/*
 * Builds a list dialog of seven song actions with labels from string resources. The chosen label
 * is routed back to the matching SongMenuListener method by string comparison. show must run
 * before open, because open shows the dialog that show creates. The listener is read only at click
 * time, so setActions may come before or after show.
 */
package com.galrovex.nrg.player.playback.ui.main.view.dialogs;

import android.app.Activity;
import android.content.res.Resources;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.library.songs.SongInfo;
import com.galrovex.nrg.player.playback.ui.main.view.menu.listener.SongMenuListener;
import com.galrovex.nrg.player.utils.ui.dialog.DialogCallback;
import com.galrovex.nrg.player.utils.ui.dialog.ListDialog;

/**
 * The menu of one song: info, edit tags, lyrics, add to a playlist, share, remove from the queue and
 * delete. Each choice goes to the SongMenuListener set with setActions.
 */
public final class SongMenu {
    private final String sourceName;
    private ListDialog dialog;
    /**
     * May stay null; a choice then does nothing and the callback returns false.
     */
    private SongMenuListener actions;

    public SongMenu(String sourceName) {
        this.sourceName = sourceName;
    }

    /**
     * Builds the menu for the song at position (-1 when it is not a queue row).
     */
    public void show(Activity activity, final SongInfo song, final int position) {
        Resources res = activity.getResources();
        // The labels are final locals so the callback can compare the selection with the same
        // strings that are shown as items.
        final String info = res.getString(R.string.nrg_songContext_getInfo);
        final String editTags = res.getString(R.string.edit_tags);
        final String lyrics = res.getString(R.string.nrg_songContext_lyrics);
        final String addToPlaylist = res.getString(R.string.add_to_playlist);
        final String share = res.getString(R.string.share);
        final String remove = res.getString(R.string.remove_from_queue);
        final String delete = res.getString(R.string.delete);
        dialog = new ListDialog(activity);
        dialog.setTitle(song.getTitle());
        dialog.setItems(info, editTags, lyrics, addToPlaylist, share, remove, delete);
        dialog.setListener(new DialogCallback() {
            @Override
            public boolean onConfirm(String selection) {
                if (actions == null) {
                    return false;
                }
                // Lyrics and add-to-playlist receive only the media id, while info, tag editing
                // and share receive the whole song.
                if (info.equals(selection)) {
                    actions.showSongInfo(song);
                } else if (editTags.equals(selection)) {
                    actions.editTags(song);
                } else if (lyrics.equals(selection)) {
                    actions.showLyrics(song.getMediaId());
                } else if (addToPlaylist.equals(selection)) {
                    actions.addToPlaylist(song.getMediaId());
                } else if (share.equals(selection)) {
                    actions.showSongDialog(song);
                } else if (remove.equals(selection)) {
                    // The position is passed on unchanged, so it is -1 for a song that is not a
                    // queue row.
                    actions.onRemoveSong(position);
                } else if (delete.equals(selection)) {
                    actions.onDeleteSong(position);
                }
                // Every choice that reaches this point logs one event named by sourceName, even a
                // selection that matched no label.
                Analytics.logEvent(sourceName);
                return true;
            }

            @Override
            public boolean onReject(String selection) {
                return false;
            }
        });
    }

    public void setActions(SongMenuListener actions) {
        this.actions = actions;
    }

    public void open() {
        dialog.show2();
    }
}
