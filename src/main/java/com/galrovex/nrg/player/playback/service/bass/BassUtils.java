/*
 * Forwards an output setting index to a NativeBridge that is created fresh for each call.
 */
package com.galrovex.nrg.player.playback.service.bass;

import android.content.Context;

import com.galrovex.nrg.player.utils.NativeBridge;

public final class BassUtils {

    public static void applyOutputSetting(Context context, int outputType) {
        new NativeBridge(context).setLevel(outputType);
    }

}
