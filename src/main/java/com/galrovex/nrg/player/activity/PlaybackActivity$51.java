/*
 * Saves a rating picked in a dialog for the song at a stored position. It sets the rating on the
 * Song, writes the rating column through the content resolver for that song's id and restarts the
 * list loader. It then has the playback service reopen or refresh its playlist.
 */
package com.galrovex.nrg.player.activity;

import android.content.ContentValues;

import com.galrovex.nrg.player.db.AudioStore;
import com.galrovex.nrg.player.model.Song;
import com.galrovex.nrg.player.playlist.PlaylistStore;
import com.galrovex.nrg.player.ui.dialog.ActionListener;
import com.galrovex.nrg.player.utils.Logger;

class PlaybackActivity$51 implements ActionListener {
    final PlaybackActivity activity;
    final int position;

    PlaybackActivity$51(final PlaybackActivity activity, final int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public boolean onSelected(final String item) {
        boolean rated = false;
        final Song song = PlaylistStore.getSong(activity.getPlaylistCursor(), this.position);
        if (song != null) {
            // item must be a decimal integer string. Otherwise parseInt throws
            // NumberFormatException, which is not caught here.
            final int rating = Integer.parseInt(item);
            song.setRating(rating);
            final ContentValues contentValues = new ContentValues();
            contentValues.put("rating", rating);
            // Only the row whose song._id equals this song's id is updated, and the id is passed
            // as a bound argument.
            activity.getContentResolver().update(AudioStore.CONTENT_URI, contentValues, "song._id = ?", new String[] { String.valueOf(song.getId()) });
            // runOnUiThread runs the loader restart at once when already on the UI thread, and
            // posts it otherwise.
            activity.runOnUiThread(new PlaybackActivity$51$1(this));
            try {
                // Under any sort other than the title sort the service reopens the playlist. The
                // title sort only refreshes it.
                if (!activity.sortOrder.equals("song_title COLLATE NOCASE ASC,artist_title COLLATE NOCASE ASC,album_title COLLATE NOCASE ASC,order_number ASC")) {
                    activity.playbackService.openPlaylist(activity.sortOrder, true);
                }
                else {
                    activity.playbackService.refreshPlaylist();
                }
            }
            catch (Exception ex) {
                // A service failure is only logged, and the rating still counts as saved.
                Logger.error("Playback", "Open new playlist on service failed", ex);
            }
            rated = true;
        }
        // False only when no song exists at the position, in which case nothing is written.
        return rated;
    }

    @Override
    public boolean onCancel(final String item) {
        return false;
    }
}
