package com.galrovex.nrg.player.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import com.galrovex.nrg.player.R;

/**
 * Turns on the player's features as the settings screen defines them, for a user who has not
 * changed any setting yet.
 */
public final class FeatureUtils {

    public static void enableFeatures(Context context) {
        PreferenceManager.setDefaultValues(context, R.xml.settings, false);
    }
}
