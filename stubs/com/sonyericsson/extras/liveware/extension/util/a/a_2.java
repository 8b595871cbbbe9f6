package com.sonyericsson.extras.liveware.extension.util.a;

import android.content.Context;

/**
 * Stand-in for the SmartWatch extension SDK's widget extension base: it keeps the context and the
 * host application's package, and gets the host's events from ExtensionService. The watch is a
 * device: what the widget shows is written to the log.
 */
public abstract class a_2 {

    protected final Context context;
    protected final String hostAppPackageName;

    public a_2(Context context, String hostAppPackageName) {
        this.context = context;
        this.hostAppPackageName = hostAppPackageName;
    }

    /** The host shows the widget on the watch. */
    public void onStartRefresh() {
    }

    /** The host no longer shows the widget. */
    public void onStopRefresh() {
    }

    /** A touch on the widget: type 0 press, 1 long press, 2 release. */
    public void onTouch(int type, int x, int y) {
    }

    protected final void show(String text) {
        com.sonyericsson.extras.liveware.extension.util.a_2.b(hostAppPackageName + " widget shows: " + text);
    }
}
