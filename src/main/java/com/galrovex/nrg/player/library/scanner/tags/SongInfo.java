package com.galrovex.nrg.player.library.scanner.tags;

import android.graphics.Bitmap;

/**
 * Contains the tag information of an audio file
 */
public interface SongInfo {

    void reset();

    /**
     * False for EmptySongInfo, which is returned when a file is registered as corrupted.
     */
    boolean isValid();

    String getTitle();

    String getArtist();

    String getAlbum();

    int getDuration();

    int getTrackNumber();

    String getGenre();

    int getYear();

    String getComment();

    Bitmap getCoverArt();
}
