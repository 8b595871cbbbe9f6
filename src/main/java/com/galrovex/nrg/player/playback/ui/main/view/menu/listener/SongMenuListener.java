package com.galrovex.nrg.player.playback.ui.main.view.menu.listener;

import com.galrovex.nrg.player.library.songs.SongInfo;

/**
 * The actions of the song menu. Removing and deleting depend on the screen that shows the menu,
 * so they do nothing unless that screen overrides them.
 */
public interface SongMenuListener {
    void editTags(SongInfo songInfo);

    void onItemRemoved(int playlistId);

    void onItemMoved(int newPlace);

    void showSongDialog(SongInfo songInfo);

    void addToPlaylist(long id);

    void showSongInfo(SongInfo info);

    void showLyrics(long songId);

    void checkAvailability(long songId);

    default void onRemoveSong(int position) {
    }

    default void onDeleteSong(int position) {
    }
}
