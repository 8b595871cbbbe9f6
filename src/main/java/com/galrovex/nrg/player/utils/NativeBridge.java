/*
 * Wraps eight private native methods in public final methods, and each wrapper returns the native
 * result unchanged. Every wrapper except setLevel passes this object to its native method. The
 * two-argument constructor stores a name, which as() returns; after the one-argument constructor,
 * as() returns null.
 */
package com.galrovex.nrg.player.utils;

import android.content.Context;

public class NativeBridge extends AppContext {

    private String name;

    public NativeBridge(Context context) {
        super(context);
    }

    public NativeBridge(Context context, String name) {
        super(context);
        this.name = name;
    }

    // Method names are bound by the native library
    private native long a(NativeBridge bridge);
    private native boolean b(NativeBridge bridge);
    private native void c(NativeBridge bridge);

    /**
     * Unlike the other native methods, e takes no bridge argument, so setLevel hands on only the
     * value it was given.
     */
    private native void e(int value);
    private native boolean f(NativeBridge bridge);
    private native boolean g(NativeBridge bridge);
    private native String h(NativeBridge bridge);
    private native boolean i(NativeBridge bridge);


    public final long getSize() {
        return a(this);
    }

    public final boolean isReady() {
        return b(this);
    }

    public final void reset() {
        c(this);
    }

    public final void setLevel(int value) {
        e(value);
    }

    public final boolean isActive() {
        return f(this);
    }

    public final boolean isEnabled() {
        return g(this);
    }

    public final String getDeveloperPayload() {
        return h(this);
    }

    public final boolean isValid(){
        return i(this);
    }

    public String as() {
        return name;
    }
}
