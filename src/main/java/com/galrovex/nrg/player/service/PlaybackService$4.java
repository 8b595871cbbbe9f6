/*
 * Builds, at construction, a map of ON/OFF labels describing a song's audio setup. It records
 * whether mediaPlayer's equalizer is enabled and the format label derived from the song's path.
 */
package com.galrovex.nrg.player.service;

import android.content.Context;

import com.galrovex.nrg.player.equalizer.EqualizerSettings;
import com.galrovex.nrg.player.format.FormatInfo;
import com.galrovex.nrg.player.song.Song;

import java.util.HashMap;

class PlaybackService$4 extends HashMap<String, String> {
    final PlaybackService service;
    final Song song;
    final Context context;

    PlaybackService$4(PlaybackService service, Song song, Context context) {
        this.service = service;
        this.song = song;
        this.context = context;
        put("EQ", this.service.mediaPlayer.isEnabled() ? "ON" : "OFF");
        put("Format", FormatInfo.forPath(this.song.getPath()).label);
        // Reverb, bass and treble count as ON when their level is above zero. When EQ is OFF, the
        // map holds only the EQ and Format keys.
        if (this.service.mediaPlayer.isEnabled()) {
            put("Reverb", EqualizerSettings.getReverbLevel(this.context) > 0 ? "ON" : "OFF");
            put("Bass", EqualizerSettings.getBassLevel(this.context) > 0 ? "ON" : "OFF");
            put("Treble", EqualizerSettings.getTrebleLevel(this.context) > 0 ? "ON" : "OFF");
        }
    }
}
