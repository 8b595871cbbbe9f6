/*
 * Mutable holder of playlist summary values that the playback info adapter renders. Title, artist
 * and total duration fill the playlist views, count becomes the playlist size, state is compared
 * with 2, and elapsed time is added to each later elapsed-time update. No field is validated, so
 * unset strings are null and unset numbers are zero.
 */
package com.galrovex.nrg.player.playback.ui.main.playbackinfo;

/**
 * A playlist information, bundle which is usually contains by control view to display under playlist UI elements
 * 
 */
public final class PlaybackInfo {

    private String title;

    private String artist;

    /**
     * Both default to 0; the adapter blanks its views when count is 0 or less and state equals 2.
     */
    private int count, state;

    /**
     * Milliseconds: the adapter divides by 1000 before formatting, so 95000 renders as 95 seconds.
     */
    private long duration, elapsedTime;

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(final String title) {
        this.title = title;
    }

    public final String getArtist() {
        return this.artist;
    }

    public final void setArtist(final String artist) {
        this.artist = artist;
    }

    public final int getCount() {
        return this.count;
    }

    public final void setCount(final int count) {
        this.count = count;
    }

    public final long getDuration() {
        return this.duration;
    }

    public final void setDuration(final long duration) {
        this.duration = duration;
    }

    public final long getElapsedTime() {
        return this.elapsedTime;
    }

    public final void setElapsedTime(final long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public final int getState() {
        return this.state;
    }

    public final void setState(final int state) {
        this.state = state;
    }

}
