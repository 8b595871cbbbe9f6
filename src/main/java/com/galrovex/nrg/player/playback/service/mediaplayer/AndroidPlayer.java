/*
 * Adapts Android's MediaPlayer to MusicPlayer, without effects support. A loaded flag tracks
 * whether a source is set up: open sets it, and a failed prepare or release clears it. Before
 * release clears it, the duration and position are saved so those getters keep answering. Seeks
 * requested while not playing are held in pendingSeek, reported by getPosition and applied by play
 * before start. getLevel returns a fixed 40 on SDK 9 and later; on older systems it reads a level
 * through a MediaPlayer.snoop method found by reflection.
 */
package com.galrovex.nrg.player.playback.service.mediaplayer;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import com.galrovex.nrg.player.library.songs.SongInfo;
import com.galrovex.nrg.player.playback.service.engine.MusicPlayer;
import com.galrovex.nrg.player.playback.service.view.PlaybackService;
import com.galrovex.nrg.player.utils.Logger;

import java.lang.reflect.Method;

/**
 * Android music player implementation
 */
public final class AndroidPlayer implements MusicPlayer {

    private MediaPlayer player;

    private static final String LOG_TAG = "AndroidMusicPlayer";

    private int sessionId;

    private int savedDuration;
    private int savedPosition;
    /**
     * Milliseconds of a deferred seek, or -1 when there is none; open, seekTo and play write it,
     * and getPosition reads it.
     */
    private volatile int pendingSeek;
    private int startedFlag;

    /**
     * True from the start of open until a failed prepare or release; it guards player calls that
     * MediaPlayer rejects in the idle or released state.
     */
    private boolean loaded;

    public AndroidPlayer(PlaybackService context, int soundSessionId) {
        pendingSeek = -1;
        snoopBuffer = new short[1];

        createPlayer(soundSessionId);

        // Same value as PowerManager.PARTIAL_WAKE_LOCK, which keeps the CPU awake while the player
        // plays.
        int PARTIAL_WAKE_LOCK = 1;
        player.setWakeMode(context, PARTIAL_WAKE_LOCK);
    }

    /**
     * Creates a fresh player in the idle state; the wake mode and listeners set on an earlier
     * player do not carry over.
     */
    public final synchronized void createPlayer(int soundSessionId) {
        player = new MediaPlayer();
        sessionId = soundSessionId;
    }

    /** @see MusicPlayer#release() */
    @Override
    public final synchronized void release() {
        // Saving before stop keeps getDuration and getPosition returning the last values once the
        // player is gone.
        if (loaded) {
            savedDuration = player.getDuration();
            savedPosition = player.getCurrentPosition();
            loaded = false;
            player.stop();
        }

        try {
            player.release();
        } catch (Exception e) {
            Logger.errorWithThrowable(LOG_TAG, "Failed to release palyer object", e);
        }
    }

    /** @see MusicPlayer#getPosition() */
    @Override
    public final int getPosition() {
        // While loaded, a pending seek takes precedence over the player's position, so the
        // requested time shows before play applies it.
        return loaded ? (pendingSeek >= 0 ? pendingSeek : player.getCurrentPosition()) : savedPosition;
    }

    /** @see MusicPlayer#getLevel() */
    @Override
    public final int getLevel() {
        int amplitude;

        if (Build.VERSION.SDK_INT >= 9) {
            amplitude = 40;
        } else {
            readSnoopLevel(snoopBuffer);
            // Only the first buffer element is read: 16384 maps to 40, so 8192 gives 20.
            amplitude = (int) ((double) snoopBuffer[0] / 16384.0 * 40.0);
        }

        return amplitude;
    }

    protected short[] snoopBuffer;

    // parses a decimal number; the first character may be a minus sign
    private static int parseSnoopLevel(String string) {
        // Accumulates the digits as a negative number and negates it at the end. "-42" goes 0, -4,
        // -42 and returns -42, while "42" goes -4, -42 and returns 42. No digit check is made, and
        // an empty string throws from charAt(0).
        boolean negative = false;
        int value = 0, len = string.length();
        int c = string.charAt(0);

        if (c == '-') {
            negative = true;
        } else {
            value = '0' - c;
        }

        for (int i = 1; i < len; i++) {
            value = value * 10 + '0' - string.charAt(i);
        }
        return negative ? value : -value;
    }

    /**
     * Cached after the first successful lookup; once the method is found to be absent,
     * snoopUnavailable stops further lookups.
     */
    private static Method snoopMethod;
    private static boolean snoopUnavailable;

    private static int readSnoopLevel(short[] buffer) {
        // Returned when no call succeeds; failures other than a missing method are logged, and the
        // call is tried again next time.
        int level = 1;

        if (snoopMethod != null) {
            try {
                // snoop is invoked as a static method, so the MediaPlayer.class receiver is
                // ignored; the text of the returned object is parsed as a number.
                level = parseSnoopLevel(snoopMethod.invoke(MediaPlayer.class, buffer, Integer.valueOf(0)).toString());
            } catch (Exception e) {
                Logger.errorWithThrowable(LOG_TAG, "Failed to MediaPlayer.snoop()!", e);
            }
        } else if (!snoopUnavailable) {
            try {
                Class<?>[] args = new Class[2];
                args[0] = buffer.getClass();
                args[1] = Integer.TYPE;
                Method method = MediaPlayer.class.getMethod("snoop", args);
                method.setAccessible(true);
                snoopMethod = method;

                level = parseSnoopLevel(method.invoke(MediaPlayer.class, buffer, Integer.valueOf(0)).toString());
            } catch (NoSuchMethodException e) {
                snoopUnavailable = true;
                Logger.errorWithThrowable(LOG_TAG, "No snoop method", e);

            } catch (Exception e) {
                Logger.errorWithThrowable(LOG_TAG, "Failed to MediaPlayer.snoop()!", e);
            }
        }

        return level;
    }

    /** @see MusicPlayer#getDuration() */
    @Override
    public final int getDuration() {
        return loaded ? player.getDuration() : savedDuration;
    }

    /** @see MusicPlayer#isPlaying() */
    @Override
    public final boolean isPlaying() {
        boolean playing = false;
        try {
            // MediaPlayer.isPlaying can throw in some player states; the exception is logged and
            // the player is reported as not playing.
            playing = loaded && player.isPlaying();
        } catch (Exception e) {
            Logger.errorWithThrowable(LOG_TAG, "Fail get is playing state", e);
        }
        return playing;
    }

    /** @see MusicPlayer#pause() */
    @Override
    public final void pause() {
        startedFlag = 0;
        player.pause();
    }

    /** @see MusicPlayer#play() */
    @Override
    public final boolean play() {
        // Applies a seek deferred by seekTo before starting, then clears it.
        if (pendingSeek >= 0) {
            player.seekTo(pendingSeek);
            pendingSeek = -1;
        }
        player.start();
        return true;
    }

    /** @see MusicPlayer#open(SongInfo, int) */
    @Override
    public final synchronized void open(SongInfo songInfo, int seekTo) throws Exception {
        // Set before preparing, so that getPosition and release treat the player as loaded; it is
        // cleared again if setDataSource or prepare throws, and the exception is rethrown.
        loaded = true;
        pendingSeek = -1;
        // reset returns the player to the idle state, which setDataSource requires.
        player.reset();
        try {
            player.setDataSource(songInfo.getPath());
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.prepare();
        } catch (Exception e) {
            loaded = false;
            throw e;
        }
        // Seeks the player directly; going through seekTo would only store the value in
        // pendingSeek, because nothing is playing yet.
        player.seekTo(seekTo);
    }

    /** @see MusicPlayer#seekTo(int) */
    @Override
    public final void seekTo(int msec) {
        // While playing, the seek is applied at once. Otherwise it is deferred until play, and
        // getPosition reports it in the meantime.
        if (isPlaying()) {
            player.seekTo(msec);
        } else {
            pendingSeek = msec;
        }
    }

    /** @see MusicPlayer#setCompletionListener(CompletionListener) */
    @Override
    public final void setCompletionListener(final CompletionListener listener) {
        // Each call replaces the previous listener on the player; the null check means a null
        // listener ignores completions.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public final void onCompletion(MediaPlayer mediaPlayer) {
                if (listener != null) {
                    listener.onCompletion();
                }
            }
        });
    }

    /** @see MusicPlayer#setErrorListener(ErrorListener) */
    @Override
    public final void setErrorListener(final ErrorListener listener) {
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // Returning false tells MediaPlayer the error was not handled, after which
                // MediaPlayer calls the completion listener.
                return listener != null ? listener.onError() : false;
            }
        });
    }

    /** @see MusicPlayer#getType() */
    @Override
    public final int getType() {
        return 0;
    }

    /** @see MusicPlayer#getSessionId() */
    @Override
    public final int getSessionId() {
        return sessionId;
    }

    /** @see MusicPlayer#stop() */
    @Override
    public final void stop() {
        startedFlag = 0;
        // Calling stop on a player that was never prepared would be an illegal state, so it is
        // skipped.
        if (loaded) {
            player.stop();
        }
    }


    @Override
    public final void applyPreferences() {
        // do nothing
    }

    @Override
    public final boolean supportsEffects() {
        return false;
    }

}
