/*
 * Picks a cover image for an audio file from the files in its folder. findCoverFile lists the
 * folder through CoverFileFilter. The filter admits image files whose normalized base name
 * contains a cover word, the normalized audio name or the folder's name. A single match is
 * returned as is. Among several matches, the image with the largest decoded width wins.
 */
package com.galrovex.nrg.player.library.artwork;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Iterator;

final class CoverFinder {
    /**
     * Lower-case extensions without the dot. They are compared against the lower-cased text after
     * the last dot of a file name.
     */
    private static ArrayList<String> IMAGE_EXTENSIONS = new ArrayList<String>() {
        {
            add("jpg");
            add("png");
            add("jpeg");
            add("bmp");
            add("gif");
        }
    };

    /**
     * Any of these inside a normalized base name is enough to accept the file, so "Album_Cover"
     * (normalized to "albumcover") matches "cover".
     */
    private static ArrayList<String> COVER_NAMES = new ArrayList<String>() {
        {
            add("cover");
            add("folder");
            add("art");
        }
    };

    private Context context;

    public CoverFinder(Context context) {
        this.context = context;
    }

    /**
     * Returns null when either argument is null or the folder doesn't exist. It also returns null
     * when listFiles gives null or no file passes the filter.
     */
    public final File findCoverFile(String dirPath, String audioFileName) {
        File coverFile = null;
        if (dirPath != null && audioFileName != null) {
            File dir = new File(dirPath);
            if (dir.exists()) {
                FilenameFilter filter = new CoverFinder.CoverFileFilter(audioFileName);
                File[] foundVariants = dir.listFiles(filter);
                if (foundVariants != null && foundVariants.length > 0) {
                    if (foundVariants.length == 1) {
                        coverFile = foundVariants[0];
                    } else {
                        // Several candidates: pick the widest image
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Only the image header is read, so outWidth is filled without allocating
                        // pixels for each candidate.
                        options.inJustDecodeBounds = true;
                        int maxSize = 0;

                        for (File file : foundVariants) {
                            if (file != null) {
                                BitmapFactory.decodeFile(file.getPath(), options);
                                int size = options.outWidth;

                                // The strict comparison keeps the first of equally wide files. A
                                // file that can't be decoded reports a width of -1 and is never
                                // picked, so null comes back if no candidate decodes.
                                if (size > maxSize) {
                                    maxSize = size;
                                    coverFile = file;
                                }
                            }
                        }
                    }
                }
            }
        }

        return coverFile;
    }

    public final class CoverFileFilter implements FilenameFilter {
        private String normalizedName;

        public CoverFileFilter(String name) {
            // The audio name is normalized once here and reused for every file the listing checks.
            this.normalizedName = this.normalizeName(name);
        }

        @Override
        public final boolean accept(File dir, String name) {
            boolean result = false;
            int extIndex = name.lastIndexOf(".");
            if (extIndex != -1) {
                String ext = name.substring(extIndex + 1).toLowerCase();
                // Names without a dot and non-image extensions are rejected before any name
                // matching.
                if (CoverFinder.IMAGE_EXTENSIONS.contains(ext)) {
                    name = this.normalizeName(name.substring(0, extIndex));
                    Iterator iterator = CoverFinder.COVER_NAMES.iterator();

                    String coverName;
                    // The loop returns true as soon as one cover word is found. Only when every
                    // cover word misses does it fall back to the audio name or the folder name,
                    // both in normalized form.
                    do {
                        if (!iterator.hasNext()) {
                            result = name.contains(this.normalizedName) || name.equals(this.normalizeName(dir.getName()));
                            return result;
                        }

                        coverName = (String) iterator.next();
                    } while (!name.contains(coverName));

                    result = true;
                }
            }

            return result;
        }

        private static String normalizeName(String name) {
            // Lower-cases the name and removes whitespace, commas, plus signs and underscores, so
            // "Front Cover" and "front_cover" both become "frontcover".
            return name.toLowerCase().replaceAll("[\\s,\\+,-,_]", "");
        }
    }
}
