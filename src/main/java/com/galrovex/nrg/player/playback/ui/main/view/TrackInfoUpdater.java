/*
 * Queries the playback service for the playing state, queue position, duration and song id, then
 * loads the song from the library. All the results are applied to the screen in one posted
 * runnable, so the views update together from a single reading.
 */
package com.galrovex.nrg.player.playback.ui.main.view;

import com.galrovex.nrg.player.library.songs.SongDatabase;
import com.galrovex.nrg.player.library.songs.SongInfo;
import com.galrovex.nrg.player.playback.logic.background.IPlaybackService;
import com.galrovex.nrg.player.utils.Logger;

import java.io.File;
import java.util.Locale;

/**
 * Reads the playing song from the service off the main thread, then shows it: title, artist,
 * album, length, file details, the playing row and the play/pause button.
 */
final class TrackInfoUpdater implements Runnable {
    private final PlaybackActivity activity;

    TrackInfoUpdater(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        IPlaybackService service = activity.playbackService;
        if (service == null) {
            return;
        }
        final SongInfo song;
        final int position;
        final boolean playing;
        final int duration;
        try {
            playing = service.isPlaying();
            position = service.getQueuePosition();
            duration = service.getDuration();
            long songId = service.getSongId();
            // A negative id means there is no song, so the database lookup is skipped and song
            // stays null.
            song = songId < 0 ? null : SongDatabase.getSongById(activity, songId);
        } catch (Exception e) {
            Logger.errorWithThrowable("Playback", "Fail to read the playing song", e);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.currentIndex = position;
                // currentIndex is updated before the queue is notified, so the rebound rows bold
                // the new playing row.
                PlaybackActivity.notifyQueueChanged(activity);
                activity.playButton.setImageResource(playing ? activity.pauseMaskRes : activity.playMaskRes);
                activity.mediaControls.setDuration(duration);
                activity.mediaControls.refreshTotalTime();
                if (song == null) {
                    activity.queueHeader.clearSong();
                    // With no song the header is cleared, and the type and size views keep their
                    // old text.
                    return;
                }
                activity.queueHeader.bindSong(song, position);
                if (activity.trackInfoType != null) {
                    String path = song.getPath();
                    int dot = path == null ? -1 : path.lastIndexOf('.');
                    // The type is the text after the last dot in the path, upper-cased with a
                    // fixed locale: /music/a.flac shows FLAC, and a path without a dot shows an
                    // empty string.
                    activity.trackInfoType.setText(dot < 0 ? "" : path.substring(dot + 1).toUpperCase(Locale.US));
                    long size = path == null ? 0 : new File(path).length();
                    // The size is bytes divided by 1048576, shown with one decimal: 5767168 bytes
                    // shows 5.5 MB. File.length gives 0 for a missing file.
                    activity.trackInfoFileSize.setText(String.format(Locale.US, "%.1f MB", size / 1048576f));
                }
            }
        });
    }
}
