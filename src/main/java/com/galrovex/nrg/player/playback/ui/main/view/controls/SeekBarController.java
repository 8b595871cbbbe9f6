package com.galrovex.nrg.player.playback.ui.main.view.controls;

import android.content.SharedPreferences;
import android.widget.SeekBar;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.playback.logic.background.IPlaybackService;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.skins.SkinController;

/**
 * Controller of song seeking through the seek bar
 * 
 */
public final class SeekBarController implements SeekBar.OnSeekBarChangeListener {

    /**
     * Jump callbacks listener
     */
    public interface SeekCallbacks {

        /**
         * Handler of scrolling end
         */
        void onSeekUpdate();

        /**
         * Handler for seek preview
         * 
         * @param selectedTime - seek position to display
         */
        void onSeekPreview(final int selectedTime);

    }

    /**
     * duration, seekTarget and progress are milliseconds; bar progress runs 0 to 1000; progress is
     * -1 whenever no drag is active.
     */
    private int seekSpeed, duration, seekTarget, progress = -1;

    private SeekCallbacks callbacks;

    /**
     * Current playback time in milliseconds
     */
    private long currentPosition;

    private IPlaybackService playbackService;

    /**
     * Signal whether jumps over the seek bar ends are enabled
     */
    private boolean accelerating;

    /**
     * Time when scrolling started
     */
    private long touchStartTime;

    /**
     * Positions where last touch was happen
     */
    private long lastTouchProgress;

    /**
     * Signal whether playback was paused for seeking and has to be resumed
     */
    private boolean resumeAfterSeek;

    /**
     * Signal whether scroll is started
     */
    private boolean touching;

    /**
     * Make new controller on top of preferences and skin content
     * 
     * @param settings - settings to load preferences
     * @param skin - skin content
     * @param callbacks - callbacks for playback position holder
     */
    public SeekBarController(final SharedPreferences settings, final SkinController skin, final SeekCallbacks callbacks) {
        this.callbacks = callbacks;

        // The preference is read only for circle seek bars; otherwise seekSpeed is 1, which turns
        // all acceleration off. A non-numeric stored value makes Integer.valueOf throw.
        this.seekSpeed = Integer.valueOf(skin.isCircleSeekbar() ? settings.getString(skin.getOwnContext().getResources().getString(R.string.seek_speed_pref),
                "1") : "1");
    }

    /**
     * Set backgrounded playback holder
     * 
     * @param service - current playback service
     */
    public final void setPlaybackService(final IPlaybackService service) {
        this.playbackService = service;
    }

    /**
     * Set current duration of playing
     * 
     * @param duration - playing song length
     */
    public final void setDuration(final int duration) {
        this.duration = duration;
    }

    /**
     * Notify controller about current position of playback
     * correction to render right jumps.
     * 
     * @param position - playback current position in milliseconds
     */
    public final void setCurrentPosition(final int position) {
        this.currentPosition = position;
    }

    /**
     * Get current seek progress to show it on view
     * 
     * @return position to seek
     */
    public final int getProgress() {
        return this.progress;
    }

    /*
     * (non-Javadoc)
     * @see
     * android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(android.widget.SeekBar)
     */
    @Override
    public final void onStartTrackingTouch(final SeekBar seekBar) {
        if (this.seekSpeed > 1) {
            this.touchStartTime = System.currentTimeMillis();
            this.accelerating = false;

            // The long cast keeps the product in range: 3,000,000 ms times 1000 would overflow
            // int.
            final int currentTime = (int)((long)this.duration * seekBar.getProgress() / 1000);
            // Chosen so the first accelerated move starts where the finger is: duration 240000,
            // bar at 500, speed 4 gives 120000 - 30000 = 90000, and 90000 + 120000 / 4 = 120000.
            this.seekTarget = currentTime - currentTime / this.seekSpeed;
            this.lastTouchProgress = seekBar.getProgress();
        }

        this.touching = true;

        try {
            if (this.playbackService != null && this.playbackService.isPlaying()) {
                playbackService.pause(true);
                // Makes onStopTrackingTouch call next() once the drag ends.
                this.resumeAfterSeek = true;
            }
        } catch (Exception ex) {
            Logger.errorWithThrowable("NRG::SeekSongAdapter", "Fail pause before seek", ex);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android
     * .widget.SeekBar, int, boolean)
     */
    @Override
    public final void onProgressChanged(final SeekBar seekBar, final int progressValue, final boolean fromUser) {
        // Only user changes count, and only with a service bound and a non-negative position.
        if (fromUser && this.playbackService != null && this.currentPosition >= 0) {
            int jump = 0, seekSpeed = 1;

            if (this.seekSpeed > 1) {
                if (accelerating) {
                    seekSpeed = this.seekSpeed;

                    if (progressValue == 0) {
                        // Sliding from above 700 down to 0 moves the target one span (duration /
                        // seekSpeed) forward; within 900 ms of the end it wraps to 0.
                        if (lastTouchProgress > 700) {
                            this.seekTarget += this.duration / seekSpeed;
                            if (seekTarget >= this.duration - 900) {
                                this.seekTarget = 0;
                            }
                        }
                    } else {
                        // Jumping from below 300 to above 700 moves the target one span back;
                        // within 900 ms of the start it wraps to the last span.
                        if (lastTouchProgress < 300 && progressValue > 700) {
                            if (this.seekTarget <= 900) {
                                this.seekTarget = this.duration - this.duration / seekSpeed;
                            } else {
                                this.seekTarget -= this.duration / seekSpeed;
                            }
                        }
                    }

                    jump = this.seekTarget;
                } else {
                    // Acceleration starts only after the touch has lasted 200 ms; earlier moves
                    // map bar progress straight to time.
                    accelerating = System.currentTimeMillis() - this.touchStartTime > 200;
                }
            }

            lastTouchProgress = progressValue;

            final long timePosition = (long)this.duration * progressValue / 1000;
            // With target 90000, speed 4, duration 240000 and bar at 1000: 90000 + 60000 = 150000
            // ms.
            this.progress = jump + (int)timePosition / seekSpeed;

            if (seekSpeed > 1) {
                // Only the accelerated offset can leave the range, so only that mode clamps to
                // 0..duration.
                if (this.progress > this.duration) {
                    this.progress = this.duration;
                } else if (this.progress < 0) {
                    this.progress = 0;
                }
            }

            callbacks.onSeekPreview(this.progress);

            // A user change outside a touch drag is applied at once, and progress is reset to -1.
            if (!touching) {
                callbacks.onSeekUpdate();
                this.progress = -1;
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android
     * .widget.SeekBar)
     */
    @Override
    public final void onStopTrackingTouch(final SeekBar seekBar) {
        this.touching = false;

        try {
            if (this.playbackService != null && this.progress >= 0) {
                this.playbackService.seek(this.progress);
            }

            if (this.playbackService != null && this.resumeAfterSeek) {
                this.resumeAfterSeek = false;
                this.playbackService.play();
            }
        } catch (Exception ex) {
            Logger.errorWithThrowable("NRG::SeekSongAdapter", "Fail play after seek", ex);
        }

        // -1 makes TimeProgressAdapter read the position from the service again, since it only
        // uses positive seek progress.
        this.progress = -1;
    }
}
