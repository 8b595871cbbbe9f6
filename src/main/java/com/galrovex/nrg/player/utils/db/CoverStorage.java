package com.galrovex.nrg.player.utils.db;

import android.content.Context;

import java.io.File;

/**
 * Folders of the player's own image files: the album covers it saves, the art it downloads and
 * the background images the user crops.
 */
public final class CoverStorage {

    /** The player's files folder on the external storage, or its internal one without a card. */
    public static File getDirectory(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        dir.mkdirs();
        return dir;
    }

    public static String getCoverDir(Context context) {
        File dir = new File(getDirectory(context), "covers");
        dir.mkdirs();
        return dir.getPath();
    }

    /** Downloads land here before they are copied into the cover folder. */
    public static String getCacheDir(Context context) {
        File dir = new File(context.getCacheDir(), "covers");
        dir.mkdirs();
        return dir.getPath();
    }
}
