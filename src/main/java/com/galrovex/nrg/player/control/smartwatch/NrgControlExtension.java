package com.galrovex.nrg.player.control.smartwatch;

import android.content.Context;

/**
 * The player's SmartWatch control extension for one host application.
 */
public class NrgControlExtension extends com.sonyericsson.extras.liveware.extension.util.e.a_2 {

    public NrgControlExtension(Context context, String hostAppPackageName) {
        super(context, hostAppPackageName);
    }
}
