/*
 * Searches for the nearest playlist row at or above a given position whose title or artist
 * contains the search box text, ignoring case, and scrolls the song list to that row.
 * doInBackground runs off the UI thread and returns the matching row index, or -1 when nothing
 * matches. onPostExecute then runs on the UI thread and scrolls only for a non-negative result.
 */
package com.galrovex.nrg.player.activity;

import android.database.Cursor;
import android.os.AsyncTask;

import com.galrovex.nrg.player.playlist.PlaylistStore;
import com.galrovex.nrg.player.utils.Analytics;
import com.galrovex.nrg.player.utils.Logger;

class PlaybackActivity$34$1 extends AsyncTask<Integer, Void, Integer> {
    final PlaybackActivity$34 outer;

    PlaybackActivity$34$1(final PlaybackActivity$34 outer) {
        this.outer = outer;
    }

    @Override
    protected Integer doInBackground(final Integer... values) {
        try {
            // The query is lowercased once here, and each field is lowercased before contains, so
            // a match ignores case on both sides.
            final String query = outer.activity.searchEdit.getText().toString().toLowerCase();
            final Cursor playlistCursor = outer.activity.getPlaylistCursor();
            // The row at values[0] is checked first. A start of -1 leaves the cursor before the
            // first row, so the loop never runs.
            playlistCursor.moveToPosition(values[0]);
            // Walk backwards from the given position to the previous matching song
            while (!playlistCursor.isBeforeFirst()) {
                // A null title or artist does not match, and the search moves on to the next row.
                final String title = playlistCursor.getString(PlaylistStore.TITLE_COLUMN);
                final String artist = playlistCursor.getString(PlaylistStore.ARTIST_COLUMN);
                if ((title != null && title.toLowerCase().contains(query)) || (artist != null && artist.toLowerCase().contains(query))) {
                    return playlistCursor.getPosition();
                }
                playlistCursor.moveToPrevious();
            }
        }
        catch (Exception ex) {
            // Any failure, such as a null cursor, is only logged, and the search then reports -1.
            Logger.error("Playback", "Fail next search song", ex);
        }
        // This line is reached only when no row matched or an exception was thrown. A match
        // returns earlier and skips the event.
        Analytics.trackEvent(outer.activity, "Playback", "Continue search", "prev", 0);
        return -1;
    }

    @Override
    protected void onPostExecute(final Integer position) {
        // -1 means no match, and the list stays where it is.
        if (position >= 0) {
            outer.activity.scrollToPosition(position);
        }
    }
}
