package com.sonyericsson.extras.liveware.extension.util;

import android.util.Log;

/**
 * Stand-in for the SmartWatch extension SDK's debug logger: a() sets the tag its messages carry,
 * b() writes one.
 */
public final class a_2 {

    static String logTag = "Extension";

    public static void a(String tag) {
        logTag = tag;
    }

    public static void b(String message) {
        Log.i(logTag, message);
    }
}
