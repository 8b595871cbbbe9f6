package com.sonyericsson.extras.liveware.extension.util.c;

import android.content.Context;

/**
 * Stand-in for the SmartWatch extension SDK's registration information base: it keeps the context.
 */
public abstract class f {

    protected final Context context;

    public f(Context context) {
        this.context = context;
    }
}
