package com.galrovex.nrg.player.playback.ui.main.view.controls;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovex.nrg.player.library.songs.SongInfo;
import com.galrovex.nrg.player.playback.ui.main.playbackinfo.PlaybackInfo;
import com.galrovex.nrg.player.playback.ui.main.view.rating.RatingIconResolver;
import com.galrovex.nrg.player.utils.AndroidUtils;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.skins.SkinController;

import java.util.Locale;

/**
 * Adapter to control displaying content of playing song and current playlist under NRG player main view.
 * 
 */
public final class CurrentPlaybackInfoAdapter {

    /**
     * Playlist change listener for ui components
     * 
     */
    public interface PlaybackInfoListener {

        /**
         * Update ui with new playlist information
         * 
         * @param info new changes
         */
        void onPlaybackInfoChanged(PlaybackInfo info);

    }

    /**
     * Resolver of rating icons for ui
     */
    private final RatingIconResolver ratingResolver;

    private View playlistView;

    private TextView playlistTitleView, playlistTypeView, playlistPositionView, playlistTotalTimeView, playlistCurrentTimeView;

    private View currentSongView;

    private TextView titleView, artistView, durationView, numberView;

    private ImageView ratingView;

    private Activity activity;

    private SkinController skin;

    /**
     * Signal whether skin has an ui for playlist
     * information
     */
    private boolean hasPlaylist;

    /**
     * Signal whether skin has an ui for current song information
     */
    private boolean hasSongViews;

    private int playlistSize;

    private long elapsedTime;

    private PlaybackInfo currentInfo;

    private PlaybackInfoListener listener;

    /**
     * Create new adapter and apply it to activity with specified skin
     * 
     * @param activity - activity where adapter will be applied
     * @param skin - applied skin
     */
    public CurrentPlaybackInfoAdapter(final Activity activity, final SkinController skin) {
        this.skin = skin;
        this.activity = activity;
        // The activity must implement PlaybackInfoListener; clicks on the playlist area are
        // forwarded to it.
        final PlaybackInfoListener activityListener = (PlaybackInfoListener)activity;
        try {
            listener = activityListener;
        } catch (ClassCastException ex) {
            Logger.errorWithThrowable("CurrentPlaybackInfoAdapter", "Failed to cast activity to current playback info listener", ex);
        }

        playlistView = activity.findViewById(skin.getIdResource("playlistInfo"));
        currentSongView = activity.findViewById(skin.getIdResource("currentSongInfo"));
        // A skin without playlistInfo leaves every playlist view null, so each method checks
        // hasPlaylist before touching them.
        hasPlaylist = playlistView != null;
        if (hasPlaylist) {
            playlistTitleView = (TextView)this.activity.findViewById(this.skin.getIdResource("playlistTitle"));
            playlistTypeView = (TextView)this.activity.findViewById(this.skin.getIdResource("playlistType"));
            playlistPositionView = (TextView)this.activity.findViewById(this.skin.getIdResource("playlistPosition"));
            playlistTotalTimeView = (TextView)this.activity.findViewById(this.skin.getIdResource("playlistTotalTime"));
            playlistCurrentTimeView = (TextView)this.activity.findViewById(this.skin.getIdResource("playlistCurrentTime"));

            playlistView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    // Reports the info from the last bindPlaylistInfo call, or null if none has
                    // been bound yet.
                    listener.onPlaybackInfoChanged(currentInfo);
                }

            });
        }

        this.ratingResolver = new RatingIconResolver();
        this.ratingResolver.setSkinController(skin);

        this.titleView = (TextView)this.activity.findViewById(this.skin.getIdResource("title"));
        this.artistView = (TextView)this.activity.findViewById(this.skin.getIdResource("artist"));
        this.ratingView = (ImageView)this.activity.findViewById(this.skin.getIdResource("rating"));

        this.durationView = (TextView)this.activity.findViewById(this.skin.getIdResource("duration"));
        this.numberView = (TextView)this.activity.findViewById(this.skin.getIdResource("number"));
        // Only titleView is checked, so a skin with a title view must also provide artist, rating,
        // duration and number, which bindSong and clearSong use unchecked.
        this.hasSongViews = this.titleView != null;
    }

    /**
     * Show current song information, hide playlist information
     */
    public final void showSongInfo() {
        // Visibility is switched only when the skin has a playlist view; otherwise the song view
        // is left as it is.
        if (this.hasPlaylist) {
            this.currentSongView.setVisibility(View.VISIBLE);
            this.playlistView.setVisibility(View.GONE);
        }
    }

    /**
     * Show playlist information, hide song information
     */
    public final void showPlaylistInfo() {
        if (this.hasPlaylist) {
            this.currentSongView.setVisibility(View.GONE);
            this.playlistView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Bind content to current song view
     * 
     * @param info - current playing song information
     * @param position - position of this song in current playlist
     */
    public final void bindSong(final SongInfo info, final int position) {
        if (this.hasSongViews) {
            this.titleView.setText(info.getTitle());
            this.artistView.setText(info.getArtist());
            this.durationView.setText(formatTime(info.getDuration()));

            // Positions are zero-based, so position 4 is shown as "5. ".
            this.numberView.setText(String.format(Locale.getDefault(), "%d. ", position + 1));
            this.ratingView.setVisibility(View.VISIBLE);
            this.ratingView.setImageResource(this.ratingResolver.getRatingIcon(info.getRating()));
            this.ratingView.invalidate();

            if (this.hasPlaylist) {
                // playlistSize comes from the last bindPlaylistInfo; with position 2 and size 10
                // this shows "3/10", and before any bind or for an empty list the text is cleared.
                if (this.playlistSize > 0) {
                    this.playlistPositionView.setText(String.format(Locale.getDefault(), "%d/%d", position + 1, this.playlistSize));
                } else {
                    this.playlistPositionView.setText("");
                }
            }
        }
    }

    /**
     * Clear all fields in song ui when playback stopped
     */
    public final void clearSong() {
        if (this.hasSongViews) {
            this.titleView.setText("");
            this.artistView.setText("");
            this.durationView.setText("");
            this.numberView.setText("");
            // INVISIBLE rather than GONE keeps the icon's space in the layout while no song is
            // shown.
            this.ratingView.setVisibility(View.INVISIBLE);
            this.ratingView.invalidate();
        }
    }

    /**
     * Bind current playlist information to view
     * 
     * @param info - playlist information
     */
    public final void bindPlaylistInfo(final PlaybackInfo info) {
        if (this.hasPlaylist) {
            // Stored before the blank check, so bindSong and updateElapsedTime still see the
            // values when nothing is displayed.
            this.currentInfo = info;
            this.playlistSize = info.getCount();
            this.elapsedTime = info.getElapsedTime();

            // an empty playlist in state 2 is shown as blank
            if (TextUtils.isEmpty(info.getTitle()) || info.getCount() <= 0 && info.getState() == 2) {
                this.playlistTitleView.setText("");
                this.playlistTotalTimeView.setText("");
                this.playlistCurrentTimeView.setText("");
                this.playlistPositionView.setText("");
                this.playlistTypeView.setText("");
            } else {
                this.playlistTitleView.setText(info.getTitle());
                this.playlistTypeView.setText(info.getArtist());
                this.playlistTotalTimeView.setText(formatTime(info.getDuration()));
            }
        }
    }

    /**
     * Just typed text wrapper for time formatter
     * 
     * @param time - time in milliseconds to format to user-friendly way
     * @return formatted time
     */
    private static String formatTime(final long time) {
        // Milliseconds to whole seconds, truncated: 61999 becomes 61.
        return AndroidUtils.formatDuration(time / 1000, 0, false);
    }

    /**
     * Update current playback position in view
     * 
     * @param elapsedTime - time from begin of playing
     */
    public final void updateElapsedTime(final long elapsedTime) {
        if (this.hasPlaylist) {
            // Adds the offset to the elapsed time stored by bindPlaylistInfo; 60000 stored and
            // 5000 passed shows 65 seconds.
            this.playlistCurrentTimeView.setText(formatTime(this.elapsedTime + elapsedTime));
        }
    }

}
