package com.un4seen.bass;

/**
 * Stand-in for the Musepack add-on of the BASS engine (see BASS): a Musepack file opens like any
 * other stream, so it gets a handle when jaudiotagger can read its header.
 */
public class BASS_MPC {

    public static int BASS_MPC_StreamCreateFile(String file, long offset, long length, int flags) {
        return BASS.open(file, flags);
    }
}
