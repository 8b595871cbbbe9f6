/*
 * Wraps one Context and hands out its default SharedPreferences, ApplicationInfo, ContentResolver,
 * PackageManager and package name, asking the context again on every call. Initializing the class
 * also loads the native library nrgplayer.
 */
package com.galrovex.nrg.player.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

public class AppContext {

    static {
        // Runs once, when the class is initialized, which happens before any NativeBridge or NativeController instance is
        // built.
        System.loadLibrary("nrgplayer");
    }

    private Context context;

    /**
     * The context is stored as given; a null context makes every getter throw a
     * NullPointerException.
     */
    public AppContext(Context context) {
        this.context = context;
    }

    public SharedPreferences aa() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public ApplicationInfo ab() {
        return context.getApplicationInfo();
    }

    public ContentResolver ac() {
        return context.getContentResolver();
    }

    public PackageManager ad() {
        return context.getPackageManager();
    }

    public String aj() {
        return context.getPackageName();
    }
}
