/*
 * Applies the sort picked in a dialog. It maps the chosen label to an SQL ORDER BY clause, stores
 * that clause as the sort preference and reopens the playlist with it, recording the choice in
 * analytics.
 */
package com.galrovex.nrg.player.activity;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.ui.dialog.ActionListener;
import com.galrovex.nrg.player.utils.Analytics;

class PlaybackActivity$49 implements ActionListener {
    final PlaybackActivity activity;
    /**
     * The four labels are fixed at construction, and each one is compared against the selected
     * item with equals.
     */
    final String artistKey;
    final String titleKey;
    final String dateKey;
    final String ratingKey;

    PlaybackActivity$49(final PlaybackActivity activity, final String artistKey, final String titleKey, final String dateKey, final String ratingKey) {
        this.activity = activity;
        this.artistKey = artistKey;
        this.titleKey = titleKey;
        this.dateKey = dateKey;
        this.ratingKey = ratingKey;
    }

    @Override
    public boolean onSelected(final String item) {
        final String label;
        // Each clause sorts by the chosen column first and breaks ties with the others. COLLATE
        // NOCASE makes the text comparisons ignore case.
        if (this.artistKey.equals(item)) {
            activity.sortOrder = "artist_title COLLATE NOCASE ASC,album_title COLLATE NOCASE ASC,order_number ASC,song_title COLLATE NOCASE ASC";
            label = "artist";
        }
        else if (this.titleKey.equals(item)) {
            activity.sortOrder = "song_title COLLATE NOCASE ASC,artist_title COLLATE NOCASE ASC,album_title COLLATE NOCASE ASC,order_number ASC";
            label = "title";
        }
        else if (this.dateKey.equals(item)) {
            // date_added is sorted descending, so the newest songs come first.
            activity.sortOrder = "date_added DESC,artist_title COLLATE NOCASE ASC,album_title COLLATE NOCASE ASC,order_number ASC,song_title COLLATE NOCASE ASC";
            label = "date";
        }
        else if (this.ratingKey.equals(item)) {
            activity.sortOrder = "rating DESC,order_number ASC,song_title COLLATE NOCASE ASC";
            label = "rating";
        }
        else {
            // Any item that matches none of the four labels, null included, falls back to track
            // order and then title.
            activity.sortOrder = "order_number ASC,song_title COLLATE NOCASE ASC";
            label = "default";
        }
        // The clause is written to the default shared preferences with commit, so it is stored
        // before the playlist reopens.
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        edit.putString(activity.getResources().getString(R.string.sort_pref), activity.sortOrder);
        edit.commit();
        // loadMode is set before openAndPlay, which receives the new clause.
        activity.loadMode = 2;
        activity.openAndPlay(activity.sortOrder, true);
        Analytics.trackEvent(activity, "Playback", "Playlist sort", label, 0);
        // Always returns true, whichever label was chosen.
        return true;
    }

    @Override
    public boolean onCancel(final String item) {
        return false;
    }
}
