/*
 * Pairs a database Cursor with the PlaybackInfo built for it; both fields start null and are
 * stored exactly as set.
 */
package com.galrovex.nrg.player.playback.ui.main.playbackinfo;

import android.database.Cursor;

/**
 * Wrapped playlist information
 * 
 */
public final class CursorPlaybackInfo {

    /**
     * Stored as given; nothing in this holder moves or closes the cursor, so whoever sets it keeps
     * that duty.
     */
    private Cursor cursor;

    private PlaybackInfo info;

    public final Cursor getCursor() {
        return this.cursor;
    }

    public final void setCursor(final Cursor cursor) {
        this.cursor = cursor;
    }

    public final PlaybackInfo getInfo() {
        return this.info;
    }

    public final void setInfo(final PlaybackInfo info) {
        this.info = info;
    }

}
