/*
 * Accepts entries during a folder walk: names starting with "." are rejected, directories pass
 * unless their path contains "/Android/data" or "/Android/media", and files pass only when their
 * lowercased extension is in the supported list minus ".mp4" and ".wma".
 */
package com.galrovex.nrg.player.library.scanner.tags;

import com.galrovex.nrg.player.playback.service.engine.AudioExtensions;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public final class MusicFileFilter implements FileFilter {

    private final List<String> excludedFolders = new ArrayList<String>() {{
        add("/Android/data");
        add("/Android/media");
    }};

    private final ArrayList<String> excludedExtensions = new ArrayList<String>() {{
        add(".mp4");
        add(".wma");
    }};

    /**
     * Field initializers run in declaration order, so excludedExtensions is already filled when
     * removeAll runs here.
     */
    private final ArrayList<String> audioExtensions = new ArrayList<String>(){{
        addAll(AudioExtensions.SUPPORTED_EXTENSIONS);
        removeAll(excludedExtensions);
    }};

    @Override
    public boolean accept(final File file) {
        if (file.getName().startsWith("."))
            return false;

        String absolutePath = file.getAbsolutePath();
        if (file.isDirectory()) {
            boolean excludeFolder = false;
            for (String excludedFolder : excludedFolders) {
                if (absolutePath.contains(excludedFolder)) {
                    excludeFolder = true;
                    break;
                }
            }

            return !excludeFolder;
        } else {
            String path = absolutePath.toLowerCase();
            // Takes the text from the last dot in the whole path, so "/Music/a.b/track" yields
            // ".b/track" and is rejected, while "Song.MP3" yields ".mp3".
            final int pathSeparatorIndex = path.lastIndexOf(".");
            final boolean isMedia = pathSeparatorIndex >= 0
                    && audioExtensions.contains(path.substring(pathSeparatorIndex));
            return isMedia;
        }
    }
}
