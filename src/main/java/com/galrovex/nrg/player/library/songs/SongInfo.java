/*
 * Holds one song, built from one of three cursor shapes: the app's song table, a playlist row, or
 * a system media store row. Each factory fills identity, path and metadata fields, then sets
 * playbackIndex from AudioExtensions.formatOf once the rest is in place. id and mediaId start
 * equal, and only the playlist factory makes them differ. playlistId is set only by the two
 * playlist-related factories, and orderNumber only by fromPlaylistCursor. Fields stay mutable
 * through the setters after creation.
 */
package com.galrovex.nrg.player.library.songs;

import android.database.Cursor;

import com.galrovex.nrg.player.playback.service.engine.AudioExtensions;

import java.io.Serializable;

public final class SongInfo implements Serializable, com.galrovex.nrg.player.library.track.Track {
    private int id;
    private int mediaId;
    private int playlistId;
    private int orderNumber;

    private String path;

    public static SongInfo fromCursor(Cursor cursor) {
        return new SongInfo(cursor);
    }

    /**
     * id keeps the value the constructor read from _id or song._id. mediaId is replaced with the
     * song_id column, so the two can differ.
     */
    public static SongInfo fromPlaylistCursor(Cursor cursor) {
        SongInfo song = new SongInfo(cursor);
        song.mediaId = cursor.getInt(cursor.getColumnIndex("song_id"));
        song.playlistId = cursor.getInt(cursor.getColumnIndex("playlist_id"));
        song.orderNumber = cursor.getInt(cursor.getColumnIndex("order_number"));
        return song;
    }

    /**
     * Reads a media store row with the columns of SongScanner.SCAN_PROJECTION. id and mediaId are
     * taken from the cursor's "_id" column.
     */
    public static SongInfo fromCursorWithPlaylistId(Cursor cursor, int playlistId) {
        // A null cursor makes the constructor set nothing, so this factory fills each field itself
        // from media store column names. genre, rating and online keep their defaults.
        SongInfo song = new SongInfo(null);
        song.mediaId = cursor.getInt(cursor.getColumnIndex("_id"));
        song.id = song.mediaId;
        song.path = cursor.getString(cursor.getColumnIndex("_data"));
        song.title = cursor.getString(cursor.getColumnIndex("title"));
        song.artist = cursor.getString(cursor.getColumnIndex("artist"));
        song.album = cursor.getString(cursor.getColumnIndex("album"));
        song.duration = cursor.getInt(cursor.getColumnIndex("duration"));
        song.playlistId = playlistId;
        // Set last so formatOf sees the song with every other field already filled.
        song.playbackIndex = AudioExtensions.formatOf(song);
        return song;
    }

    /**
     * With a null cursor every field keeps its default. Otherwise the id comes from "_id", or from
     * "song._id" when the cursor names it that way, as SONG_PROJECTION does.
     */
    private SongInfo(Cursor cursor) {
        if (cursor != null) {
            int idIndex = cursor.getColumnIndex("_id");
            if (idIndex < 0) {
                idIndex = cursor.getColumnIndex("song._id");
            }

            this.id = cursor.getInt(idIndex);
            this.mediaId = cursor.getInt(idIndex);
            this.path = cursor.getString(cursor.getColumnIndex("path"));
            this.title = cursor.getString(cursor.getColumnIndex("song_title"));
            this.album = cursor.getString(cursor.getColumnIndex("album_title"));
            this.artist = cursor.getString(cursor.getColumnIndex("artist_title"));
            this.genre = cursor.getString(cursor.getColumnIndex("genre_title"));
            this.duration = cursor.getInt(cursor.getColumnIndex("duration"));
            this.rating = cursor.getInt(cursor.getColumnIndex("rating"));
            // true only for the exact text "true"; null or any other value gives false.
            this.online = "true".equals(cursor.getString(cursor.getColumnIndex("online")));
            this.playbackIndex = AudioExtensions.formatOf(this);
        }
    }

    public final int getId() {
        return this.id;
    }

    public final int getMediaId() {
        return this.mediaId;
    }

    public final String getPath() {
        return this.path;
    }

    private String title;

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    private String artist;

    public final String getArtist() {
        return this.artist;
    }

    public final void setArtist(String artist) {
        this.artist = artist;
    }

    private String genre;

    public final String getGenre() {
        return this.genre;
    }

    private String album;

    public final String getAlbum() {
        return this.album;
    }

    public final void setAlbum(String album) {
        this.album = album;
    }

    private int duration;

    public final int getDuration() {
        return this.duration;
    }

    public final int getOrderNumber() {
        return this.orderNumber;
    }

    private int playbackIndex;

    public final int getPlaybackIndex() {
        return this.playbackIndex;
    }

    public final void setPlaybackIndex(int value) {
        this.playbackIndex = value;
    }

    private int rating;

    public final void setRating(int rating) {
        this.rating = rating;
    }

    public final int getRating() {
        return this.rating;
    }

    private String note;

    /**
     * tag is a separate field from note; SongScannerClient stamps each scanned song with its tag
     * through this setter.
     */
    public final void setTag(String tag) {
        this.tag = tag;
    }

    public final String getNote() {
        return this.note;
    }

    public final void setNote(String note) {
        this.note = note;
    }

    private boolean online;

    private String tag;
}
