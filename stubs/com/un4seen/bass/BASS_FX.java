package com.un4seen.bass;

/**
 * Stand-in for the BASS_FX add-on of the BASS engine (see BASS): its effect types and parameter
 * classes, which BASS.BASS_ChannelSetFX and BASS_FXSetParameters/GetParameters keep as set.
 */
public class BASS_FX {

    public static final int BASS_BFX_CHANALL = -1;
    public static final int BASS_FX_BFX_VOLUME = 0x10003;
    public static final int BASS_FX_BFX_COMPRESSOR2 = 0x10011;

    /** Version 2.4, the add-on version whose effects these classes describe. */
    public static int BASS_FX_GetVersion() {
        return 0x02040000;
    }

    public static class BASS_BFX_VOLUME {
        public int lChannel;
        public float fVolume;
    }

    public static class BASS_BFX_COMPRESSOR2 {
        public float fGain;
        public float fAttack;
        public float fRelease;
        public float fThreshold;
        public float fRatio;
    }
}
