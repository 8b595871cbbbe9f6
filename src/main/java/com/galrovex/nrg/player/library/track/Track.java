package com.galrovex.nrg.player.library.track;

/**
 * A played track as the scrobbler reports it. SongInfo, the service's current song, is one.
 */
public interface Track {

    String getArtist();

    String getAlbum();

    String getTitle();

    int getDuration();
}
