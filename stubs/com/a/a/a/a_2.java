package com.a.a.a;

import android.util.Log;

/**
 * Stand-in for the obfuscated event logger of an outside analytics SDK: c() gives the one instance,
 * a(event) records the event to the log. Nothing is sent anywhere.
 */
public class a_2 {

    private static final a_2 instance = new a_2();

    public static a_2 c() {
        return instance;
    }

    public void a(k event) {
        Log.i("Analytics", "event " + event);
    }
}
