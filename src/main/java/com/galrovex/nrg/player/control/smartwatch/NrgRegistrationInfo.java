package com.galrovex.nrg.player.control.smartwatch;

import android.content.Context;

/**
 * The player's SmartWatch extension registration information.
 */
public class NrgRegistrationInfo extends com.sonyericsson.extras.liveware.extension.util.c.f {

    public NrgRegistrationInfo(Context context) {
        super(context);
    }
}
