/*
 * Turns each song menu choice into an action on the activity given at construction. Tag editing
 * and lyrics start new activities, and song details open dialogs. Adding to a playlist hands a
 * single id to PlaylistSaver, and the availability check queries SongDatabase and shows a toast
 * only on failure. Item removal and moves are accepted but do nothing.
 */
package com.galrovex.nrg.player.playback.ui.main.view.controls;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.dialog.song.SongDialog;
import com.galrovex.nrg.player.library.browser.ui.menu.SongInfoDialog;
import com.galrovex.nrg.player.library.lyrics.view.ui.ViewLyricsActivity;
import com.galrovex.nrg.player.library.playlistsave.PlaylistSaver;
import com.galrovex.nrg.player.library.songs.SongDatabase;
import com.galrovex.nrg.player.library.songs.SongInfo;
import com.galrovex.nrg.player.library.tags.ui.EditTagsActivity;
import com.galrovex.nrg.player.playback.ui.main.view.menu.listener.SongMenuListener;
import com.galrovex.nrg.player.playback.ui.main.view.menu.presenter.SongMenuPresenter;

import java.util.ArrayList;

/**
 * Actions for use when user clicks on menu item over song
 *
 */
public class SongMenuActions implements SongMenuListener {

    /**
     * Filled only through setListener; null until that is called.
     */
    private SongMenuPresenter listener;

    private Activity activity;

    /**
     * Passed unchanged to every PlaylistSaver created in addToPlaylist.
     */
    private String sourceName;

    /**
     * Make new song menu listener
     *
     * @param activity activity used to start other activities and show dialogs
     * @param sourceName name passed to the playlist saver
     */
    public SongMenuActions(final Activity activity, final String sourceName) {
        this.activity = activity;
        this.sourceName = sourceName;
    }

    @Override
    public final void editTags(final SongInfo songInfo) {
        final Intent editTagsIntent = new Intent(activity, EditTagsActivity.class);
        // Target type 1 and the song's media id tell the tag editor what to load.
        editTagsIntent.putExtra("edit target", 1);
        editTagsIntent.putExtra("song", songInfo.getMediaId());

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        // Two-level fallback: the stored value under the encoding_default key is used, or
        // "default" when it is absent.
        final String defaultEncoding = settings.getString(activity.getResources().getString(R.string.encoding_default), "default");
        final String encodingPrefKey = activity.getResources().getString(R.string.encoding_pref);
        // The user's choice under encoding_pref wins; otherwise the fallback above is used, so
        // with neither set the extra is "default".
        final String encoding = settings.getString(encodingPrefKey, defaultEncoding);
        editTagsIntent.putExtra("encoding", encoding);

        // Request code 111 is what the activity's result handler must match to see the editor's
        // outcome.
        activity.startActivityForResult(editTagsIntent, 111);
    }

    /**
     * Removal needs no action from this listener.
     */
    @Override
    public void onItemRemoved(final int playlistId) {
    }

    /**
     * Reordering needs no action from this listener.
     */
    @Override
    public void onItemMoved(final int newPlace) {
    }

    @Override
    public final void showSongDialog(final SongInfo songInfo) {
        new SongDialog(activity).show(songInfo);
    }

    @Override
    public final void addToPlaylist(final long id) {
        // PlaylistSaver takes a list, so the single id is wrapped in a one-element list.
        final ArrayList<Long> ids = new ArrayList<Long>();
        ids.add(id);
        new PlaylistSaver(activity, sourceName).addTrackIdsToPlaylist(ids);
    }

    @Override
    public final void showSongInfo(final SongInfo info) {
        new SongInfoDialog(activity, info).show();
    }

    @Override
    public final void showLyrics(final long songId) {
        final Intent lyricsIntent = new Intent(activity, ViewLyricsActivity.class);
        lyricsIntent.putExtra("song id", songId);
        activity.startActivity(lyricsIntent);
    }

    @Override
    public final void checkAvailability(final long songId) {
        // Runs on every call, before the availability query.
        SongDatabase.create(activity);
        final boolean available = SongDatabase.isSongAvailable(activity, songId);

        // Feedback appears only on failure; an available song produces no visible response.
        if (!available) {
            Toast.makeText(activity, activity.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Set presenter of the song menu
     *
     * @param presenter - menu presenter
     */
    public final void setListener(SongMenuPresenter presenter) {
        this.listener = presenter;
    }

}
