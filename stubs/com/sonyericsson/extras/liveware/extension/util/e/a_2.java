package com.sonyericsson.extras.liveware.extension.util.e;

import android.content.Context;

/**
 * Stand-in for the SmartWatch extension SDK's control extension base: it keeps the context and the
 * host application's package, and gets the host's events from ExtensionService. The watch is a
 * device: what the control shows is written to the log.
 */
public abstract class a_2 {

    protected final Context context;
    protected final String hostAppPackageName;

    public a_2(Context context, String hostAppPackageName) {
        this.context = context;
        this.hostAppPackageName = hostAppPackageName;
    }

    /** The host started the control on the watch. */
    public void onStart() {
    }

    /** The host stopped the control. */
    public void onStop() {
    }

    /** A key of the watch: action 0 press, 1 release, 2 repeat. */
    public void onKey(int action, int keyCode, long timeStamp) {
    }

    /** A touch on the watch's screen: action 0 press, 1 long press, 2 release. */
    public void onTouch(int action, int x, int y) {
    }

    protected final void show(String text) {
        com.sonyericsson.extras.liveware.extension.util.a_2.b(hostAppPackageName + " control shows: " + text);
    }
}
