/*
 * Holds one playlist's display name and its songs, as filled in by PlaylistBrowser.listPlaylists.
 */
package com.galrovex.nrg.player.library.browser.playlist.browse.model;

import com.galrovex.nrg.player.library.songs.SongInfo;

import java.util.ArrayList;
import java.util.List;

public final class PlaylistItem {
    /**
     * Starts empty so getSongs returns a list until setSongs passes null; setSongs stores the
     * given list itself.
     */
    private List<SongInfo> songs = new ArrayList<SongInfo>();

    private String         name;

    public final List<SongInfo> getSongs() {
        return this.songs;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setSongs(List<SongInfo> songs) {
        this.songs = songs;
    }
}
