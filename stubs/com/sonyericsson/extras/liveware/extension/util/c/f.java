package com.sonyericsson.extras.liveware.extension.util.c;

import android.content.ContentValues;
import android.content.Context;

/**
 * Stand-in for the SmartWatch extension SDK's registration information base: it keeps the context,
 * and a() answers the extension's entry that the host lists (its name and icon).
 */
public abstract class f {

    protected final Context context;

    public f(Context context) {
        this.context = context;
    }

    public abstract ContentValues a();
}
