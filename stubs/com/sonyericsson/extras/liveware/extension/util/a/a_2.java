package com.sonyericsson.extras.liveware.extension.util.a;

import android.content.Context;

/**
 * Stand-in for the SmartWatch extension SDK's widget extension base: it keeps the context and the
 * host application's package.
 */
public abstract class a_2 {

    protected final Context context;
    protected final String hostAppPackageName;

    public a_2(Context context, String hostAppPackageName) {
        this.context = context;
        this.hostAppPackageName = hostAppPackageName;
    }
}
