package com.galrovex.nrg.player.utils;

import android.content.Context;

/**
 * Each public method only forwards this instance to a native counterpart.
 */
public class ab extends AppContext {

    public ab(Context context) {
        super(context);
    }

    // Method names are bound by the native library
    private native boolean acp(ab controller);
    private native void adp(ab controller);
    private native void asp(ab controller);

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
