/*
 * Opens one song file as a BASS channel and plays it, with the effects from BassPlayerBase. open
 * frees BASS, reapplies the output setting, picks a loader by file extension, registers an
 * end-of-stream sync and builds the effect chain. play then applies the equalizer preferences
 * before starting. The end sync hands the completion callback to a shared single thread, so the
 * listener runs off the BASS callback thread.
 */
package com.galrovex.nrg.player.playback.service.bass;

import android.content.Context;

import com.galrovex.nrg.player.library.songs.SongInfo;
import com.galrovex.nrg.player.playback.service.engine.AudioExtensions;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_MPC;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bass Music player implementation
 */
public class BassSongPlayer extends BassPlayerBase {

    private static final String LOG_TAG = BassSongPlayer.class.getName();

    public BassSongPlayer(Context context) {
        super(context);
    }

    /**
     * Static, so completions from every instance run one at a time, in the order the syncs were
     * queued.
     */
    private static ExecutorService callbackExecutor = Executors.newSingleThreadExecutor();

    /**
     * Registered in open for BASS_SYNC_END; BASS calls it from its own thread when the channel
     * reaches its end.
     */
    private BASS.SYNCPROC endSyncProc = new BASS.SYNCPROC() {
        @Override
        public final void SYNCPROC(int handle, int stream, int value, Object user) {
            if (completionListener != null) {
                callbackExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

                        completionListener.onCompletion();
                    }
                });
            }
        }
    };


    @Override
    public final synchronized void open(SongInfo songInfo, int reqNum) throws Exception {
        // Freeing BASS also drops the previous channel and its effects, so each open builds a new
        // chain.
        BASS.BASS_Free(); // free the default device

        BassUtils.applyOutputSetting(context, streamIndex);

        String path = songInfo.getPath();
        // The extension keeps its dot and is lowercased, so "Song.MOD" gives ".mod"; a dot at
        // index 0 is not treated as an extension.
        int index = path.lastIndexOf(".");
        if (index > 0) {
            String ext = path.substring(index, path.length()).toLowerCase();

            if (AudioExtensions.MODULE_EXTENSIONS.contains(ext)) {
                // Tracker modules load through the music API, ".mpc" goes to the MPC plugin, and
                // everything else goes to the general stream loader.
                channel = BASS.BASS_MusicLoad(path, 0, 0, 393216, 0);
            } else if (".mpc".equals(ext)) {
                channel = BASS_MPC.BASS_MPC_StreamCreateFile(path, 0, 0, 262144);
            } else {
                channel = BASS.BASS_StreamCreateFile(path, 0, 0, 262144);
            }
        }

        if (channel == 0) {
            throw new RuntimeException("Can't open song with BASS library. " + path);
        }

        BASS.BASS_ChannelSetSync(channel, BASS.BASS_SYNC_END, 0, endSyncProc, 0); // notify the
        // completion listener
        // on end

        applyEffects();

        // reqNum is a start position in milliseconds; because it goes through seekTo, it is
        // rounded down to a whole second.
        seekTo(reqNum);
    }

    @Override
    public final boolean play() throws Exception {
        // Preferences are reapplied on each play, so changes made while paused reach the channel.
        applyPreferences();
        return BASS.BASS_ChannelPlay(channel, false); // play it!
    }

    @Override
    public final void pause() {
        BASS.BASS_ChannelPause(channel);
    }

    @Override
    public final boolean isPlaying() {
        final int isActive = BASS.BASS_ChannelIsActive(channel);
        // A stalled channel, which is waiting for data, still counts as playing.
        return BASS.BASS_ACTIVE_PLAYING == isActive || BASS.BASS_ACTIVE_STALLED == isActive;
    }

    @Override
    public final int getLevel() {
        // BASS packs the left level in the low 16 bits and the right level in the high 16 bits.
        // Only the right level is used, scaled from 0..32768 to 0..40, so 16384 gives 20.
        int vol = BASS.BASS_ChannelGetLevel(channel);
        int r = vol >> 16;
        double r2 = r / 32768.0 * 40.0;
        int level = (int) r2;

        return level;
    }

}
