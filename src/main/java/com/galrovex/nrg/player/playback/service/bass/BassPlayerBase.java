/*
 * Holds one BASS channel handle, created by a subclass, and implements the shared MusicPlayer
 * operations on it: seeking, stopping, position and duration in milliseconds, and the effect
 * chain. applyEffects must run after each new channel is created, because it attaches the ten
 * parametric EQ bands, separate bass and treble bands, the volume effect and the reverb, and
 * stores their handles in fields. applyPreferences then rewrites the parameters behind those
 * stored handles. The values come from EqualizerController, or are fixed neutral values when the
 * equalizer is off, and the same call attaches or removes the compressor. release frees the
 * plugins and the BASS device.
 */
package com.galrovex.nrg.player.playback.service.bass;

import android.content.Context;

import com.galrovex.nrg.player.equalizer.core.EqualizerController;
import com.galrovex.nrg.player.playback.service.engine.MusicPlayer;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

/**
 * Bass Music player implementation
 */
public abstract class BassPlayerBase implements MusicPlayer {

    private static final String LOG_TAG = BassPlayerBase.class.getName();

    protected MusicPlayer.CompletionListener completionListener;

    protected Context context;

    /**
     * Handle of the stream or music opened by the subclass; it stays 0 until a subclass opens
     * something, and every BASS call in this class targets it.
     */
    protected int channel;

    private int sessionId;

    /**
     * Passed to BassUtils.applyOutputSetting on each open; it stays -1 unless a subclass changes
     * it.
     */
    protected int streamIndex = -1;

    private EqualizerController equalizerPrefs;

    /**
     * Centre frequencies in Hz of the ten EQ bands, one octave apart from 32 to 16384; index i
     * here pairs with bandFxHandles[i] and with bands[i] in applyBandGains.
     */
    private static final int[] BAND_CENTERS;

    /**
     * Effect handles of the ten EQ bands, filled by applyEffects; until then each entry is 0.
     */
    private int[] bandFxHandles;

    private int fxLowBand;
    private int fxHighBand;
    private int fxReverb;
    private int fxVolume;
    private int fxCompressor;

    /**
     * Last reverb slider value; it is kept across opens, so applyEffects gives a newly opened
     * channel the same mix as the previous one.
     */
    private int reverbLevel;
    private int volumeLevel;

    /**
     * Linear gain for the volume effect; it starts at 2.0, which applyEffects halves to a factor
     * of 1.0.
     */
    protected float volumeGain;

    // initialize 10 bands values
    static {
        BAND_CENTERS = new int[10];
        BAND_CENTERS[0] = 32;
        BAND_CENTERS[1] = 64;
        BAND_CENTERS[2] = 128;
        BAND_CENTERS[3] = 256;
        BAND_CENTERS[4] = 512;
        BAND_CENTERS[5] = 1024;
        BAND_CENTERS[6] = 2048;
        BAND_CENTERS[7] = 4096;
        BAND_CENTERS[8] = 8192;
        BAND_CENTERS[9] = 16384;
    }

    public BassPlayerBase(Context context) {
        this.bandFxHandles = new int[BAND_CENTERS.length];
        volumeGain = 2.0f;
        this.context = context;
        this.equalizerPrefs = EqualizerController.getInstance(context);

        BASS.BASS_SetConfig(9, 1);
    }

    /**
     * Builds the effect chain on the current channel, since BASS effects belong to the channel
     * they were set on. A single PARAMEQ object is reused: gain starts at 0 dB and bandwidth at
     * 12, and only the centre changes before each set. Priority 3 puts the EQ and reverb ahead of
     * the compressor (2) and the volume (1), because BASS runs higher priorities first.
     */
    protected final void applyEffects() {
        BASS_FX.BASS_FX_GetVersion();

        BASS.BASS_DX8_PARAMEQ p = new BASS.BASS_DX8_PARAMEQ();
        p.fGain = 0.0f;
        p.fBandwidth = 12;

        for (int i = 0; i < bandFxHandles.length; i++) {
            bandFxHandles[i] = BASS.BASS_ChannelSetFX(channel, BASS.BASS_FX_DX8_PARAMEQ, 3);
            p.fCenter = BAND_CENTERS[i];
            BASS.BASS_FXSetParameters(bandFxHandles[i], p);
        }

        // The extra bands at 45 Hz and 5000 Hz carry the separate gains written by setBassGain and
        // setTrebleGain.
        fxLowBand = BASS.BASS_ChannelSetFX(channel, BASS.BASS_FX_DX8_PARAMEQ, 3);
        p.fCenter = 45;
        BASS.BASS_FXSetParameters(fxLowBand, p);

        fxHighBand = BASS.BASS_ChannelSetFX(channel, BASS.BASS_FX_DX8_PARAMEQ, 3);
        p.fCenter = 5000;
        BASS.BASS_FXSetParameters(fxHighBand, p);

        // initialise BASS_BFX plugin
        BASS_FX.BASS_FX_GetVersion();

        // create an Volume effect with priority 1 (should be called
        // after reverb in FX chain)
        fxVolume = BASS.BASS_ChannelSetFX(channel, BASS_FX.BASS_FX_BFX_VOLUME, 1);

        // set the volume level
        BASS_FX.BASS_BFX_VOLUME p2 = new BASS_FX.BASS_BFX_VOLUME();
        p2.lChannel = BASS_FX.BASS_BFX_CHANALL; // all channels
        p2.fVolume = volumeGain / 2.0f;
        BASS.BASS_FXSetParameters(fxVolume, p2);

        fxReverb = BASS.BASS_ChannelSetFX(channel, BASS.BASS_FX_DX8_REVERB, 3);
        BASS.BASS_DX8_REVERB r = new BASS.BASS_DX8_REVERB();
        // Reads the reverb defaults first, so that only the mix is overwritten.
        BASS.BASS_FXGetParameters(fxReverb, r);

        // Maps the 0..15 slider onto a logarithmic mix in dB: 15 gives ln(1)*15 = 0, 5 gives
        // ln(1/3)*15 ≈ -16.5, and 0, whose log has no finite value, gives -96.
        r.fReverbMix = (float) ((reverbLevel != 0) ? Math.log(reverbLevel / 15.0f) * 15 : -96);
        BASS.BASS_FXSetParameters(fxReverb, r);


    }

    /** @see MusicPlayer#getSessionId() */
    @Override
    public final int getSessionId() {
        return sessionId;
    }

    public final void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    /** @see MusicPlayer#seekTo(int) */
    @Override
    public final void seekTo(int msec) {
        // msec / 1000 is integer division, so the seek lands on a whole second: 2500 ms seeks to 2
        // s.
        long time = BASS.BASS_ChannelSeconds2Bytes(channel, msec / 1000); // translate seek time to file position in bytes
        BASS.BASS_ChannelSetPosition(channel, time, BASS.BASS_POS_BYTE); // jump to the requested position
    }

    /** @see MusicPlayer#stop() */
    @Override
    public final void stop() {
        BASS.BASS_ChannelStop(channel);
    }

    /** @see MusicPlayer#release() */
    @Override
    public final void release() {
        // Frees every loaded plugin and the BASS device, which invalidates the channel and all its
        // effect handles.
        BASS.BASS_PluginFree(0);
        BASS.BASS_Free();
    }

    /** @see MusicPlayer#getDuration() */
    @Override
    public final int getDuration() {
        long byteLength = BASS.BASS_ChannelGetLength(channel, BASS.BASS_POS_BYTE); // the length in bytes
        double sec = BASS.BASS_ChannelBytes2Seconds(channel, byteLength); // the length in seconds
        // The cast truncates before scaling, so the result is whole seconds: 3.7 s reports 3000.
        return ((int) sec) * 1000;
    }

    /** @see MusicPlayer#getPosition() */
    @Override
    public final int getPosition() {
        long bytePosition = BASS.BASS_ChannelGetPosition(channel, BASS.BASS_POS_BYTE); // position in bytes
        double sec = BASS.BASS_ChannelBytes2Seconds(channel, bytePosition); // the elapsed time length
        // Truncated to whole seconds, like getDuration, so the reported position moves in 1000 ms
        // steps.
        return ((int) sec) * 1000;
    }

    /** @see MusicPlayer#getLevel() */
    @Override
    public int getLevel() {
        // The base reports 0; subclasses can override it.
        return 0;
    }

    /** @see MusicPlayer#applyPreferences() */
    @Override
    public final void applyPreferences() {
        // Writes through the handles stored by applyEffects, so it only reaches the channel after
        // one has been opened. When the equalizer is disabled, it still writes the default bands,
        // 0 bass and treble gain, no reverb and an attached compressor, so switching the equalizer
        // off overwrites earlier settings on the live channel.
        if (equalizerPrefs.isEnabled()) {
            if (equalizerPrefs.getBands() != null) {
                applyBandGains(equalizerPrefs.getBands());
            } else {
                applyBandGains(equalizerPrefs.getDefaultBands());
            }
            setBassGain(equalizerPrefs.getBassBoostLevel());
            setTrebleGain(equalizerPrefs.getReverbLevel());
            setVolumeGain(equalizerPrefs.preamp);
            setReverbLevel(equalizerPrefs.getPreampLevel());
            setVolume(equalizerPrefs.getVirtualizerLevel());
            setCompressor(equalizerPrefs.isLimitPreamp());
        } else {
            applyBandGains(equalizerPrefs.getDefaultBands());
            setBassGain(0);
            setTrebleGain(0);
            setVolumeGain(0.5f);
            setReverbLevel(0);
            setVolume(15);
            setCompressor(true);
        }
    }

    /**
     * Reads the current PARAMEQ parameters first, so the centre and bandwidth are kept and only
     * the gain changes; the result is true whatever BASS returns.
     */
    private static boolean setBandGain(int fxHandle, int db) {
        BASS.BASS_DX8_PARAMEQ p = new BASS.BASS_DX8_PARAMEQ();
        BASS.BASS_FXGetParameters(fxHandle, p);
        p.fGain = db;
        BASS.BASS_FXSetParameters(fxHandle, p);
        return true;
    }

    /**
     * Writes bands[i] to the i-th EQ handle for each of the ten centres, so a non-null array must
     * hold at least ten entries or the read throws. A null array leaves the gains unchanged. The
     * result is false in every case, and the callers shown ignore it.
     */
    private boolean applyBandGains(int[] bands) {

        if (bands != null) {
            for (int i = 0; i < BAND_CENTERS.length; i++) {
                int db = bands[i];
                if (i < bandFxHandles.length) {
                    setBandGain(bandFxHandles[i], db);
                }
            }
        }

        return false;
    }

    /**
     * @see MusicPlayer#supportsEffects()
     */
    @Override
    public final boolean supportsEffects() {
        return true;
    }

    /**
     * Writes f to the volume effect unchanged and stores it in volumeGain, which the next
     * applyEffects reads.
     */
    private void setVolumeGain(float f) {
        volumeGain = f;
        // set the volume level
        BASS_FX.BASS_BFX_VOLUME p2 = new BASS_FX.BASS_BFX_VOLUME();
        p2.lChannel = BASS_FX.BASS_BFX_CHANALL; // all channels
        p2.fVolume = f;
        BASS.BASS_FXSetParameters(fxVolume, p2);
    }

    /**
     * Stores the level so that applyEffects can restore it on the next channel; it uses the same
     * log mapping as applyEffects.
     */
    private void setReverbLevel(int progress) {
        reverbLevel = progress;
        BASS.BASS_DX8_REVERB r = new BASS.BASS_DX8_REVERB();
        BASS.BASS_FXGetParameters(fxReverb, r);

        r.fReverbMix = (float) ((progress != 0) ? Math.log(progress / 15.0f) * 15 : -96);
        BASS.BASS_FXSetParameters(fxReverb, r);
    }

    private void setVolume(int level) {
        volumeLevel = level;

        // Level 15 gives 0, level 0 gives -1 and level 30 gives 1.
        float dB = ((float) level - 15.0F) / 15.0F; // linear
        // channel attribute 3 (panning)
        BASS.BASS_ChannelSetAttribute(channel, 3, dB);
    }

    private void setBassGain(int progress) {
        setBandGain(fxLowBand, progress);
    }

    private void setTrebleGain(int progress) {
        setBandGain(fxHighBand, progress);
    }

    /** @see MusicPlayer#setCompletionListener(CompletionListener) */
    @Override
    public final void setCompletionListener(CompletionListener listener) {
        this.completionListener = listener;
    }

    /** Not supported. */
    @Override
    public final void setErrorListener(ErrorListener listener) {
    }

    /**
     * Enabling first calls this method with false to remove any compressor already attached, so
     * repeated calls keep at most one on the channel; synchronized is reentrant, so the nested
     * call does not block. Disabling does nothing when fxCompressor is 0.
     */
    private synchronized void setCompressor(boolean enabled) {
        if (enabled) {
            setCompressor(false);
            BASS_FX.BASS_BFX_COMPRESSOR2 p = new BASS_FX.BASS_BFX_COMPRESSOR2();

            fxCompressor = BASS.BASS_ChannelSetFX(channel, BASS_FX.BASS_FX_BFX_COMPRESSOR2, 2);

            p.fGain = 2;
            p.fAttack = 1.2f;
            p.fRelease = 400;
            p.fThreshold = 0.9f;
            p.fRatio = 10;
            BASS.BASS_FXSetParameters(fxCompressor, p);
        } else {
            if (fxCompressor != 0) {
                BASS.BASS_ChannelRemoveFX(channel, fxCompressor);
                fxCompressor = 0;
            }
        }
    }

    /** @see MusicPlayer#getType() */
    @Override
    public final int getType() {
        return 1;
    }
}
