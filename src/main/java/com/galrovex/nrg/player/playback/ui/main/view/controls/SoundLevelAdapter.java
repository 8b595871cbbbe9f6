/*
 * Drives a meter of five indicator steps per channel from a Handler loop on the current thread.
 * bind finds the ten skin views and reads the on/off preference; loadPreferences, resume and
 * startUpdates post the first message. Each message checks whether the service is playing, and
 * updateLevel maps the absolute value of getBufferProgress to one lit step. The loop reposts
 * itself every 100 ms only while playing. The paused flag and removeMessages stop it, and once
 * playback stops a final tick shows step 0, then nothing is reposted until one of the starters is
 * called again.
 */
package com.galrovex.nrg.player.playback.ui.main.view.controls;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.playback.logic.background.IPlaybackService;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.skins.SkinController;

/**
 * Class to indicate current sound level over playback with visualizer
 * 
 */
public final class SoundLevelAdapter {

    /**
     * Save indicators of current levels of playback with helper handler
     * 
     * 
     */
    private final class LevelHandler extends Handler {

        /**
         * A RemoteException leaves playing false, which both resets the meter to step 0 and ends
         * the loop.
         */
        @Override
        public void handleMessage(final Message msg) {
            boolean playing = false;
            long updateDelay = -1;
            try {
                if (SoundLevelAdapter.this.playbackService != null && SoundLevelAdapter.this.playbackService.isPlaying()) {
                    playing = true;
                }
            } catch (RemoteException ex) {
                Logger.errorWithThrowable("NRG::SoundLevelAdapter", "Fail check if service playing", ex);
            }

            switch (msg.what) {
            case UPDATE_LEVEL_MSG:
                // Unknown ids keep the delay at -1, so scheduleMessage only removes pending
                // messages and posts none.
                updateDelay = SoundLevelAdapter.this.updateLevel(playing);
                break;
            default:
                break;
            }

            // When not playing nothing is reposted, so updates stop until resume, startUpdates or
            // loadPreferences posts again.
            if (playing) {
                SoundLevelAdapter.this.scheduleMessage(updateDelay, msg.what);
            }
        }
    }

    /**
     * The only message id this handler acts on.
     */
    private static final int UPDATE_LEVEL_MSG = 2;

    /**
     * Handler of visualization jobs
     */
    private LevelHandler handler = new LevelHandler();

    private IPlaybackService playbackService;

    /**
     * paused blocks every repost, enabled mirrors the preference, and disabled (from bind) stops
     * the view lookup and makes showLevel do nothing.
     */
    private boolean paused, enabled, disabled;

    /**
     * Index 0 is the lowest step and 4 the highest; showLevel always leaves exactly one visible
     * per side.
     */
    private ImageView leftIndicator0, leftIndicator1, leftIndicator2, leftIndicator3, leftIndicator4;

    private ImageView rightIndicator0, rightIndicator1, rightIndicator2, rightIndicator3, rightIndicator4;

    /**
     * Resolved on the first bind; loadPreferences reads with it, so bind must run before any
     * direct call to loadPreferences.
     */
    private String preferenceKey;

    /**
     * Set source of playback levels
     * 
     * @param service - service with lowest levels
     */
    public final void setPlaybackService(final IPlaybackService service) {
        this.playbackService = service;
    }

    /**
     * Display sound level on indicators, or clear indicators view if zero is given
     * 
     * @param value - sound level
     */
    private void showLevel(final int value) {
        // Only the first left view is null-checked; when it exists the other nine are assumed to
        // exist too.
        if (!this.disabled && this.leftIndicator0 != null) {

            // Steps: 0 maps to step 0, 1–9 to step 1, 10–19 to step 2, 20–29 to step 3, and 30 or
            // more to step 4. For example, 15 shows the third indicator on each side.
            if (value == 0) {
                // Clear all
                this.leftIndicator0.setVisibility(View.VISIBLE);
                this.leftIndicator1.setVisibility(View.INVISIBLE);
                this.leftIndicator2.setVisibility(View.INVISIBLE);
                this.leftIndicator3.setVisibility(View.INVISIBLE);
                this.leftIndicator4.setVisibility(View.INVISIBLE);
                this.rightIndicator0.setVisibility(View.VISIBLE);
                this.rightIndicator1.setVisibility(View.INVISIBLE);
                this.rightIndicator2.setVisibility(View.INVISIBLE);
                this.rightIndicator3.setVisibility(View.INVISIBLE);
                this.rightIndicator4.setVisibility(View.INVISIBLE);
            } else if (value < 10) {
                this.leftIndicator0.setVisibility(View.INVISIBLE);
                this.leftIndicator1.setVisibility(View.VISIBLE);
                this.leftIndicator2.setVisibility(View.INVISIBLE);
                this.leftIndicator3.setVisibility(View.INVISIBLE);
                this.leftIndicator4.setVisibility(View.INVISIBLE);
                this.rightIndicator0.setVisibility(View.INVISIBLE);
                this.rightIndicator1.setVisibility(View.VISIBLE);
                this.rightIndicator2.setVisibility(View.INVISIBLE);
                this.rightIndicator3.setVisibility(View.INVISIBLE);
                this.rightIndicator4.setVisibility(View.INVISIBLE);
            } else if (value < 20) {
                this.leftIndicator0.setVisibility(View.INVISIBLE);
                this.leftIndicator1.setVisibility(View.INVISIBLE);
                this.leftIndicator2.setVisibility(View.VISIBLE);
                this.leftIndicator3.setVisibility(View.INVISIBLE);
                this.leftIndicator4.setVisibility(View.INVISIBLE);
                this.rightIndicator0.setVisibility(View.INVISIBLE);
                this.rightIndicator1.setVisibility(View.INVISIBLE);
                this.rightIndicator2.setVisibility(View.VISIBLE);
                this.rightIndicator3.setVisibility(View.INVISIBLE);
                this.rightIndicator4.setVisibility(View.INVISIBLE);
            } else if (value < 30) {
                this.leftIndicator0.setVisibility(View.INVISIBLE);
                this.leftIndicator1.setVisibility(View.INVISIBLE);
                this.leftIndicator2.setVisibility(View.INVISIBLE);
                this.leftIndicator3.setVisibility(View.VISIBLE);
                this.leftIndicator4.setVisibility(View.INVISIBLE);
                this.rightIndicator0.setVisibility(View.INVISIBLE);
                this.rightIndicator1.setVisibility(View.INVISIBLE);
                this.rightIndicator2.setVisibility(View.INVISIBLE);
                this.rightIndicator3.setVisibility(View.VISIBLE);
                this.rightIndicator4.setVisibility(View.INVISIBLE);
            } else {
                this.leftIndicator0.setVisibility(View.INVISIBLE);
                this.leftIndicator1.setVisibility(View.INVISIBLE);
                this.leftIndicator2.setVisibility(View.INVISIBLE);
                this.leftIndicator3.setVisibility(View.INVISIBLE);
                this.leftIndicator4.setVisibility(View.VISIBLE);
                this.rightIndicator0.setVisibility(View.INVISIBLE);
                this.rightIndicator1.setVisibility(View.INVISIBLE);
                this.rightIndicator2.setVisibility(View.INVISIBLE);
                this.rightIndicator3.setVisibility(View.INVISIBLE);
                this.rightIndicator4.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Bind skin content to sound level indicator.
     * 
     * @param activity - activity skin is binding to
     * @param skin - skin to find view in
     * @param disabled - signal whether indicators are disabled
     */
    public final void bind(final Activity activity, final SkinController skin, final boolean disabled) {
        // Set before loadPreferences so any showLevel it triggers honours the new flag.
        this.disabled = disabled;

        // Read boolean preference about sound level indicator
        // If it shown, setup it for updates, if not - just make it invisible

        if (this.preferenceKey == null) {
            this.preferenceKey = activity.getResources().getString(R.string.sound_indicator_pref);
        }

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        // Runs before the views are looked up, so on a first bind with the preference off,
        // showLevel(0) finds no views and does nothing; hideIndicators can apply it afterwards.
        loadPreferences(settings);

        // When disabled, the view fields keep their earlier values, which are null on a first
        // bind.
        if (!this.disabled) {
            this.leftIndicator0 = (ImageView)activity.findViewById(skin.getIdResource("indicator_left_0"));
            this.leftIndicator1 = (ImageView)activity.findViewById(skin.getIdResource("indicator_left_1"));
            this.leftIndicator2 = (ImageView)activity.findViewById(skin.getIdResource("indicator_left_2"));
            this.leftIndicator3 = (ImageView)activity.findViewById(skin.getIdResource("indicator_left_3"));
            this.leftIndicator4 = (ImageView)activity.findViewById(skin.getIdResource("indicator_left_4"));
            this.rightIndicator0 = (ImageView)activity.findViewById(skin.getIdResource("indicator_right_0"));
            this.rightIndicator1 = (ImageView)activity.findViewById(skin.getIdResource("indicator_right_1"));
            this.rightIndicator2 = (ImageView)activity.findViewById(skin.getIdResource("indicator_right_2"));
            this.rightIndicator3 = (ImageView)activity.findViewById(skin.getIdResource("indicator_right_3"));
            this.rightIndicator4 = (ImageView)activity.findViewById(skin.getIdResource("indicator_right_4"));
        }
    }

    /**
     * Load sound level indicator configuration pref
     * 
     * @param settings - preferences to check
     */
    public final void loadPreferences(final SharedPreferences settings) {
        // A missing preference counts as enabled.
        this.enabled = settings.getBoolean(this.preferenceKey, true);
        // Show or hide sound level
        if (this.enabled) {
            // A 1 ms delay starts the loop almost at once; while paused nothing is posted.
            scheduleMessage(1, UPDATE_LEVEL_MSG);
        } else {
            this.handler.removeMessages(UPDATE_LEVEL_MSG);
            if (!this.enabled) {
                // Level 0 leaves the lowest step visible on each side rather than hiding the
                // meter.
                showLevel(0);
            }
        }
    }

    /**
     * Mark controller as resumed
     */
    public final void resume() {
        this.paused = false;
        // Only an enabled meter restarts its loop; paused is cleared either way.
        if (this.enabled) {
            scheduleMessage(1, UPDATE_LEVEL_MSG);
        }
    }

    /**
     * Mark controller as paused
     */
    public final void pause() {
        this.paused = true;
        // Removing pending messages plus the paused flag also stops a handler call already running
        // from reposting.
        this.handler.removeMessages(UPDATE_LEVEL_MSG);
    }

    /**
     * Update sound level indicator
     * 
     * @param playing - signal about playing state
     * @return delay to next refresh
     */
    public final long updateLevel(final boolean playing) {
        // Stays -1 without a service or on failure, which tells scheduleMessage to post nothing.
        long updateDelay = -1;
        if (this.playbackService != null) {
            try {
                if (playing) {
                    // The sign is dropped before mapping, so -25 and 25 both light step 3.
                    showLevel(Math.abs(this.playbackService.getBufferProgress()));
                    updateDelay = 100;
                } else {
                    showLevel(0);
                    // Returns the same 100 ms cadence, though the handler only reposts while
                    // playing.
                    updateDelay = 100;
                }

            } catch (Exception ex) {
                Logger.errorWithThrowable("NRG::SoundLevelAdapter", "Failed to current position in playing song", ex);
            }
        }

        return updateDelay;
    }

    /**
     * Add job with current view
     * 
     * @param delay - schedule timeout
     * @param messageId - id of posted message
     */
    private void scheduleMessage(final long delay, final int messageId) {
        if (!this.paused) {
            // Obtaining first is harmless because the new message is not yet queued when
            // removeMessages runs.
            final Message message = this.handler.obtainMessage(messageId);

            // At most one message per id is pending, so repeated starts do not stack parallel
            // loops.
            this.handler.removeMessages(messageId);
            if (delay > 0) {
                // A delay of 0 or less leaves the loop stopped.
                this.handler.sendMessageDelayed(message, delay);
            }
        }
    }

    /**
     * hide sound level indicator
     */
    public final void hideIndicators() {
        // Acts only when the preference is off; when it is on, the loop owns the meter.
        if (!this.enabled) {
            showLevel(0);
        }
    }

    /*
     * Start next update on indicator
     */
    public final void startUpdates() {
        // Same kick as resume, but it leaves the paused flag unchanged, so it has no effect while
        // paused.
        if (this.enabled) {
            scheduleMessage(1, UPDATE_LEVEL_MSG);
        }
    }

    /**
     * Show all indicators at once
     */
    public final void showAllIndicators() {
        if (!this.enabled) {
            // 100 falls in the 30-or-more range, so the fifth indicator on each side is the one
            // left visible.
            showLevel(100);
        }
    }
}
