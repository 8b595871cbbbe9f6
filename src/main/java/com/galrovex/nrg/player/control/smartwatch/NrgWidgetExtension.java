package com.galrovex.nrg.player.control.smartwatch;

import android.content.Context;

/**
 * The player's SmartWatch widget extension for one host application.
 */
public class NrgWidgetExtension extends com.sonyericsson.extras.liveware.extension.util.a.a_2 {

    public NrgWidgetExtension(Context context, String hostAppPackageName) {
        super(context, hostAppPackageName);
    }
}
