package com.galrovex.nrg.player.playback.ui.main.view;

import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.songs.SongInfo;

import java.util.Locale;

/**
 * Search in the queue: each change of the search text jumps to the first song whose title, artist
 * or album holds it; the next and previous search buttons go on from the current match.
 */
final class SearchTextWatcher implements TextWatcher {
    private final PlaybackActivity activity;

    SearchTextWatcher(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() > 0) {
            findMatch(activity, s.toString(), 0);
        }
    }

    /**
     * Looks from the top row (step 0), or from the row after (step 1) or before (step -1) the
     * current match, and selects the first match. Returns its row, or -1 after telling the user
     * that nothing matched.
     */
    static int findMatch(PlaybackActivity activity, String query, int step) {
        Cursor cursor = activity.getQueueCursor();
        if (cursor == null || query.length() == 0) {
            return -1;
        }
        String needle = query.toLowerCase(Locale.getDefault());
        int count = cursor.getCount();
        int from = step == 0 ? 0 : activity.searchMatch + step;
        int direction = step < 0 ? -1 : 1;
        for (int i = from; i >= 0 && i < count; i += direction) {
            cursor.moveToPosition(i);
            SongInfo song = SongInfo.fromPlaylistCursor(cursor);
            if (contains(song.getTitle(), needle) || contains(song.getArtist(), needle) || contains(song.getAlbum(), needle)) {
                activity.queueList.setSelection(i);
                activity.searchMatch = i;
                return i;
            }
        }
        Toast.makeText(activity, R.string.no_tracks_found, Toast.LENGTH_SHORT).show();
        return -1;
    }

    private static boolean contains(String text, String needle) {
        return text != null && text.toLowerCase(Locale.getDefault()).contains(needle);
    }
}
