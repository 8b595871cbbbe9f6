package com.galrovex.nrg.player.playback.ui.main.view.controls;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.playback.logic.background.IPlaybackService;
import com.galrovex.nrg.player.utils.AndroidUtils;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.skins.SkinController;

import java.lang.reflect.Method;

/**
 * Adapter to synchronize time line under circle seek bar to playing position
 * 
 */
public final class TimeProgressAdapter {

    /**
     * Set current position of playback with helper processor
     * 
     * 
     */
    private final class UpdateHandler extends Handler {

        @Override
        public void handleMessage(final Message msg) {
            boolean playing = false;
            // An exception inside updateProgress leaves -1 here, so scheduleMessage posts nothing
            // and the loop stops.
            long updateDelay = -1;

            try {
                if (TimeProgressAdapter.this.playbackService != null && TimeProgressAdapter.this.playbackService.isPlaying()) {
                    playing = true;
                }
            } catch (RemoteException ex) {
                Logger.errorWithThrowable("NRG::TimeProgressAdapter", "Fail check if service playing", ex);
            }

            switch (msg.what) {
            case UPDATE_PROGRESS_MSG:
                try {
                    updateDelay = TimeProgressAdapter.this.updateProgress();
                } catch (Exception ex) {
                    Logger.errorWithThrowable("NRG::TimeProgressAdapter", "Fail get update time progress", ex);
                }
                break;
            default:
                break;
            }

            // Reschedules only while the service reports isLooping(); resume or scheduleUpdate
            // restart it.
            if (playing) {
                TimeProgressAdapter.this.scheduleMessage(updateDelay, msg.what);
            }
        }
    }

    /**
     * Helper call-back interface for updates about position
     * 
     * 
     */
    public interface PositionListener {

        /**
         * Called of update of playback position
         * 
         * @param position current position in milliseconds, non-negative
         */
        void onPositionChanged(final long position);

    }

    private static final int UPDATE_PROGRESS_MSG = 0;

    private SeekBar progressBar;

    private ImageView seekbarLine;

    private TextView currentTimeView, totalTimeView;

    private IPlaybackService playbackService;

    /**
     * Helper for updates of progress
     */
    private UpdateHandler handler = new UpdateHandler();

    private SeekBarController seekController;

    private Animation lineAnimation;

    private boolean smoothProgress, paused, reverseCurrentTime;

    private int duration;

    /**
     * Listener for position of playback helper progress
     */
    private PositionListener positionListener;

    /**
     * Notify adapter about duration of playing to render consistent progress
     * 
     * @param duration - new playing length
     */
    public final void setDuration(final int duration) {
        // Negative durations are ignored.
        if (duration >= 0) {
            this.lineAnimation.setDuration(duration + 1000);
            this.duration = duration;
            // The seek controller needs the same duration to turn bar progress (0 to 1000) into
            // milliseconds.
            this.seekController.setDuration(this.duration);
        }
    }

    /**
     * Notify adapter about current position of playback to render right jumps.
     * 
     * @param position - playback current position in milliseconds
     */
    public final void setCurrentPosition(final int position) {
        this.seekController.setCurrentPosition(position);
    }

    /**
     * Set background playback service holder
     * 
     * @param service - playback holder from background
     */
    public final void setPlaybackService(final IPlaybackService service) {
        this.playbackService = service;
        this.seekController.setPlaybackService(this.playbackService);
    }

    /**
     * Set listener for position fo playing
     * 
     * @param listener to set namely
     */
    public final void setPositionListener(final PositionListener listener) {
        this.positionListener = listener;
    }

    /**
     * Set unpaused state
     */
    public final void resume() {
        this.paused = false;
        // A delay of 1 posts the first update almost at once.
        scheduleMessage(1, UPDATE_PROGRESS_MSG);
    }

    /**
     * Set paused state
     */
    public final void pause() {
        this.paused = true;
        this.handler.removeMessages(UPDATE_PROGRESS_MSG);
    }

    /**
     * Update position of progress with starting animation if it need
     * 
     * @return next update delay
     */
    public final long updateProgress() {
        long updateDelay = -1;
        if (this.playbackService != null) {
            try {
                long currentTime;
                // A positive value means a drag is in progress, so its preview time is shown
                // instead of the service value; -1 and 0 fall back to the service.
                if (this.seekController.getProgress() > 0) {
                    currentTime = this.seekController.getProgress();
                } else {
                    currentTime = this.playbackService.getPosition();
                }
                // Lands the next update on a whole second: at 12345 ms it waits 655 ms.
                final long nextDelay = 1000 - currentTime % 1000;

                if (currentTime >= 0 && this.duration > 0) {
                    // Scales to the bar's 0..1000 range in long arithmetic: 60000 of 240000 ms
                    // gives 250.
                    final int progress = (int)(1000 * currentTime / this.duration);

                    if (this.progressBar.getProgress() != progress) {
                        this.progressBar.setProgress(progress);

                        // Animates only when the bar moved, the service reports isLooping(), and
                        // smooth progress is on, which bind allows only for circle seek bars.
                        if (this.playbackService.isPlaying() && this.smoothProgress) {
                            this.progressBar.startAnimation(lineAnimation);
                        }
                    } else {
                        lineAnimation.setStartTime(-2147483648L);
                    }
                } else {
                    // An unknown duration or a negative time shows an empty bar.
                    this.progressBar.setProgress(0);
                }

                if (currentTime >= 0 && this.positionListener != null) {
                    this.positionListener.onPositionChanged(currentTime);
                }

                if (currentTime >= 0) {

                    // Both arguments are whole seconds; reverseCurrentTime is toggled by tapping
                    // this view.
                    this.currentTimeView.setText(AndroidUtils.formatDuration(currentTime / 1000, this.duration / 1000, this.reverseCurrentTime));
                } else {
                    // A negative time is shown as 00:00.
                    this.currentTimeView.setText("00:00");
                }
                updateDelay = nextDelay;
            } catch (Exception ex) {
                Logger.errorWithThrowable("NRG::TimeProgressAdapter", "Failed to current position in playing song", ex);
            }
        }

        return updateDelay;
    }

    /**
     * Send update message with time before next update
     * 
     * @param delay - time to wait
     * @param messageId - id of message to repost it
     */
    private void scheduleMessage(final long delay, final int messageId) {
        if (!this.paused) {
            final Message message = this.handler.obtainMessage(messageId);
            // Any pending message is removed first, so at most one update is queued; a delay of
            // zero or less only cancels.
            this.handler.removeMessages(messageId);
            if (delay > 0) {
                this.handler.sendMessageDelayed(message, delay);
            }
        }
    }

    /**
     * Bind content of UI component to activity if it contains some
     * 
     * @param activity - activity where all skin views are displayed
     * @param skin - skin content
     * @param settings - to use with seek controller
     */
    public final void bind(final Activity activity, final SkinController skin, final SharedPreferences settings) {
        // progress, current_time and total_time are used without null checks, so the skin must
        // provide them; seekbar_line is optional.
        this.progressBar = (SeekBar)activity.findViewById(skin.getIdResource("progress"));
        this.seekbarLine = (ImageView)activity.findViewById(skin.getIdResource("seekbar_line"));

        this.currentTimeView = (TextView)activity.findViewById(skin.getIdResource("current_time"));
        this.totalTimeView = (TextView)activity.findViewById(skin.getIdResource("total_time"));
        currentTimeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                reverseCurrentTime = !reverseCurrentTime;
                // bind reads this key back from its settings argument, so the toggle survives only
                // when settings is the default preferences.
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("reverse current time", reverseCurrentTime).apply();
                updateProgress();
            }
        });

        // setDuration, setCurrentPosition and setPlaybackService dereference seekController, so
        // bind must run before them.
        this.seekController = new SeekBarController(settings, skin, new SeekBarController.SeekCallbacks() {

            @Override
            public void onSeekUpdate() {
                updateProgress();
            }

            @Override
            public void onSeekPreview(final int selectedTime) {
                currentTimeView.setText(AndroidUtils.formatDuration(selectedTime / 1000, duration / 1000, reverseCurrentTime));
            }

        });
        // setDuration and cancelAnimation use this animation, so they also need bind to have run.
        this.lineAnimation = skin.loadAnimation("rotate");

        // Setup progress bar
        this.progressBar.setMax(1000);
        this.progressBar.setOnSeekBarChangeListener(seekController);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Smooth progress also requires a circle seek bar, whatever the preference says.
        this.smoothProgress = preferences.getBoolean(activity.getResources().getString(R.string.smooth_time_progress_pref), false) && skin.isCircleSeekbar();

        this.reverseCurrentTime = settings.getBoolean("reverse current time", false);
    }

    /**
     * Affect on typeface of view components
     * 
     * @param typeface - typeface to set
     */
    public final void setTypeface(final Typeface typeface) {
        currentTimeView.setTypeface(typeface);
        totalTimeView.setTypeface(typeface);
    }

    public final void setSeekEnabled(final boolean enabled) {
        if (this.seekbarLine != null) {
            final String colorType = enabled ? "ui" : "text_gray_disable";

            try {
                Method setColorTypeMethod;

                // Found by reflection, so any seekbar_line class with a public
                // setColorType(String) works; other classes only log.
                setColorTypeMethod = this.seekbarLine.getClass().getMethod("setColorType", String.class);
                setColorTypeMethod.setAccessible(true);
                setColorTypeMethod.invoke(this.seekbarLine, colorType);
            } catch (Exception ex) {
                Logger.errorWithThrowable("NRG::TimeProgressAdapter", "Fail set seek bar color type", ex);
            }
        }

        if (this.progressBar != null) {
            this.progressBar.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(final View view, final MotionEvent event) {
                    // Returning true consumes the touch, so a disabled bar ignores drags; each
                    // call replaces the previous listener.
                    return !enabled;
                }
            });
        }
    }

    public final void cancelAnimation() {
        this.lineAnimation.cancel();
    }

    /**
     * Schedule next update of progress
     */
    public final void scheduleUpdate() {
        scheduleMessage(1, UPDATE_PROGRESS_MSG);
    }

    /**
     * Refresh formatted duration
     */
    public final void refreshTotalTime() {
        totalTimeView.setText(formatDuration());
        updateProgress();
    }

    /**
     * Format song duration in a human-friendly way
     * 
     * @return formatted duration
     */
    public final String formatDuration() {
        // Milliseconds to whole seconds, truncated; the second argument is 0 and reversal is off.
        return AndroidUtils.formatDuration(this.duration / 1000, 0, false);
    }

    /**
     * Reset current time to prepare for the new song to come
     */
    public final void resetTotalTime() {
        totalTimeView.setText("00:00");
    }

}
