/*
 * Binds each cursor row to a row view whose child views are found by name through the activity's
 * resource helper, so a skin may leave out the number, artist, length, rating or drag handle; the
 * title is required. The activity's currentIndex and expanded flag decide the bold title, the
 * activated state and whether the handle shows.
 */
package com.galrovex.nrg.player.playback.ui.main.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.galrovex.nrg.player.library.songs.SongInfo;
import com.galrovex.nrg.player.utils.AndroidUtils;

/**
 * Rows of the queue: number, title, artist, length and rating of each song. The playing row is
 * shown in bold, and the drag handle only while the list is expanded.
 */
final class QueueAdapter extends SimpleCursorAdapter {
    private final PlaybackActivity activity;
    /**
     * Starts at 0, so getCount reports no rows until setSongCount is called.
     */
    private int songCount;

    QueueAdapter(PlaybackActivity activity, Context context, int layout, Cursor cursor, String[] from, int[] to) {
        super(context, layout, cursor, from, to);
        this.activity = activity;
    }

    final void setSongCount(int count) {
        songCount = count;
    }

    @Override
    public int getCount() {
        // Caps the row count at the smaller of the set count and the cursor's rows: with 10 cursor
        // rows and a count of 8, the list shows 8.
        return Math.min(songCount, super.getCount());
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        SongInfo song = SongInfo.fromPlaylistCursor(cursor);
        int position = cursor.getPosition();
        boolean current = position == activity.currentIndex;
        TextView number = (TextView) view.findViewById(activity.resourceHelper.getViewId("number"));
        TextView title = (TextView) view.findViewById(activity.resourceHelper.getViewId("title"));
        TextView artist = (TextView) view.findViewById(activity.resourceHelper.getViewId("artist"));
        TextView duration = (TextView) view.findViewById(activity.resourceHelper.getViewId("duration"));
        ImageView rating = (ImageView) view.findViewById(activity.resourceHelper.getViewId("rating"));
        View dragHandle = view.findViewById(activity.resourceHelper.getViewId("drag_handle"));
        if (number != null) {
            number.setText(String.valueOf(position + 1));
        }
        title.setText(song.getTitle());
        title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        if (artist != null) {
            artist.setText(song.getArtist());
        }
        if (duration != null) {
            duration.setText(AndroidUtils.formatDuration(song.getDuration() / 1000, 0, false));
        }
        if (rating != null) {
            // The rating is clamped to 0..5, so the drawable name is always rating_0_mask to
            // rating_5_mask: a rating of 7 uses rating_5_mask and -1 uses rating_0_mask.
            rating.setImageResource(activity.resourceHelper.getDrawableId("rating_" + Math.max(0, Math.min(5, song.getRating())) + "_mask"));
        }
        if (dragHandle != null) {
            dragHandle.setVisibility(activity.expanded ? View.VISIBLE : View.GONE);
        }
        // The typeface and the activated state are set on every bind, so a recycled view that last
        // held the playing row loses its highlight.
        view.setActivated(current);
    }
}
