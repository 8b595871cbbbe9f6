/*
 * Accepts file names whose extension, taken from the last dot and lower-cased, is listed in
 * AudioExtensions.SUPPORTED_EXTENSIONS.
 */
package com.galrovex.nrg.player.library.songs;

import com.galrovex.nrg.player.playback.service.engine.AudioExtensions;

import java.io.File;
import java.io.FilenameFilter;

public final class AudioFileFilter implements FilenameFilter {
    public AudioFileFilter() {
    }

    @Override
    public final boolean accept(File dir, String fileName) {
        int index = fileName.lastIndexOf(".");
        // The extension keeps its leading dot, so "Song.MP3" is checked as ".mp3". A name with no
        // dot is rejected.
        return index >= 0 && AudioExtensions.SUPPORTED_EXTENSIONS.contains(fileName.substring(index).toLowerCase());
    }
}
