/*
 * Holds the content URIs of three provider tables (background themes, color presets and colors)
 * that the skin code reads and writes through a content resolver, each in its own nested holder
 * class.
 */
package com.galrovex.nrg.skins.contracts;

import android.net.Uri;

public final class SkinUris {

    public static final class BackgroundThemesUris {
        public static final Uri backgroundThemesUri =
                Uri.parse("content://com.galrovex.nrg.plyaer.db.MusicLibruary/background_themes");
    }

    public static final class ColorsPresetUris {
        public static final Uri colorsPresetUri =
                Uri.parse("content://com.galrovex.nrg.plyaer.db.MusicLibruary/colors_preset");
    }

    public static final class ColorsUris {
        public static final Uri colorsUri =
                Uri.parse("content://com.galrovex.nrg.plyaer.db.MusicLibruary/colors");
    }
}
