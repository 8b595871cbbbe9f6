/*
 * Turns a track id into its song record and then serves that song's lyrics from the lyrics store,
 * from its file tags or as a built link. Stored lyrics are keyed by the title and artist pair
 * rather than by the id. Text found in the tags is written to the store, so a later local lookup
 * for the same title and artist finds it there.
 */
package com.galrovex.nrg.player.library.lyrics.source;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.galrovex.nrg.player.library.lyrics.storage.LyricsDatabase;
import com.galrovex.nrg.player.library.lyrics.storage.LyricsTagReader;
import com.galrovex.nrg.player.library.songs.SongDatabase;
import com.galrovex.nrg.player.library.songs.SongInfo;
import com.galrovex.nrg.player.utils.EncodingUtils;

public final class LyricsProvider {

    private LyricsDatabase database;

    private LyricsTagReader tagReader;

    private Context context;

    public LyricsProvider(Context context) {
        this.context = context;
        database = new LyricsDatabase(context);
        tagReader = new LyricsTagReader(context);
    }

    public String findLocalLyrics(long trackId) {
        SongInfo track = findTrack(trackId);
        if (track == null) {
            return null;
        }
        return database.queryLyrics(track.getTitle(), track.getArtist());
    }

    /**
     * Reads the lyrics from tags inside the track file at the record's path. It does not read them
     * from the store.
     */
    public String fetchRemoteLyrics(long trackId) {
        SongInfo track = findTrack(trackId);
        if (track == null) {
            return null;
        }
        String lyricsText = tagReader.readEmbeddedLyrics(track.getPath());
        if (!TextUtils.isEmpty(lyricsText)) {
            database.upsertLyrics(lyricsText, track.getTitle(), track.getArtist());
        }
        return lyricsText;
    }

    public void storeLyrics(long trackId, String lyricsText) {
        SongInfo track = findTrack(trackId);
        if (track != null) {
            database.upsertLyrics(lyricsText, track.getTitle(), track.getArtist());
        }
    }

    public Uri getLyricsUri(long trackId) {
        SongInfo track = findTrack(trackId);
        if (track != null) {
            // Runs on the record before artist and title are read, so any change it makes is seen
            // by the getters below.
            EncodingUtils.convertTagEncoding(track);
            return LyricsUriBuilder.buildLyricsUri(track.getArtist(), track.getTitle());
        }
        return null;
    }

    /**
     * Every public method goes through here. A null result for an unknown id makes each of them
     * return null or do nothing.
     */
    private SongInfo findTrack(long trackId) {
        SongDatabase.create(context);
        return SongDatabase.getSongById(context, trackId);
    }
}
