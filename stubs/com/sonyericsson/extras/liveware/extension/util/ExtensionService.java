package com.sonyericsson.extras.liveware.extension.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the SmartWatch extension SDK's ExtensionService (the accessory host and its SDK
 * can't be had). A plain started service that keeps the extension key; the host would ask it for
 * its registration info and its control and widget extensions.
 */
public abstract class ExtensionService extends Service {

    protected final String extensionKey;

    public ExtensionService(String extensionKey) {
        this.extensionKey = extensionKey;
    }

    /** The extension's registration information. */
    protected abstract com.sonyericsson.extras.liveware.extension.util.c.f a();

    /** The control extension for a host application. */
    public abstract com.sonyericsson.extras.liveware.extension.util.e.a_2 a(String hostAppPackageName);

    /** The widget extension for a host application. */
    public abstract com.sonyericsson.extras.liveware.extension.util.a.a_2 b(String hostAppPackageName);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
