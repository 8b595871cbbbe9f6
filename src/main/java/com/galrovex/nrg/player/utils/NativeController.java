/*
 * Exposes three private native methods through public final wrappers that pass this controller:
 * start calls asp, isRunning returns acp's result and stop calls adp.
 */
package com.galrovex.nrg.player.utils;

import android.content.Context;

public class NativeController extends AppContext {

    public NativeController(Context context) {
        super(context);
    }

    // Method names are bound by the native library
    private native boolean acp(NativeController controller);
    private native void adp(NativeController controller);
    private native void asp(NativeController controller);

    public final void start() {
        asp(this);
    }

    public final boolean isRunning() {
        return acp(this);
    }

    public final void stop() {
        adp(this);
    }
}
