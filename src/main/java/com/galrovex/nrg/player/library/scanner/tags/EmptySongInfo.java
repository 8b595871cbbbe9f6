/*
 * Null-object SongInfo returned for files registered as corrupted: isValid is false, every text
 * and cover getter returns null, numeric getters return zero, and reset does nothing.
 */
package com.galrovex.nrg.player.library.scanner.tags;

import android.graphics.Bitmap;

public final class EmptySongInfo implements SongInfo{
    @Override public void    reset() {}
    @Override public boolean isValid() {return false;}
    @Override public String  getTitle() {return null;}
    @Override public String  getArtist() {return null;}
    @Override public String  getAlbum() {return null;}
    @Override public int     getDuration() {return 0;}
    @Override public int     getTrackNumber() {return 0;}
    @Override public String  getGenre() {return null;}
    @Override public int     getYear() {return 0;}
    @Override public String  getComment() {return null;}
    @Override public Bitmap  getCoverArt() {return null;}
}
