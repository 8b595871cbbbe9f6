package com.sonyericsson.extras.liveware.extension.util;

/**
 * Stand-in for the SmartWatch extension SDK's debug logger: a() sets the tag its messages carry.
 */
public final class a_2 {

    static String logTag = "Extension";

    public static void a(String tag) {
        logTag = tag;
    }
}
