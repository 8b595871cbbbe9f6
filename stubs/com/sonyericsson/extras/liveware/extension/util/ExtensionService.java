package com.sonyericsson.extras.liveware.extension.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the SmartWatch extension SDK's ExtensionService (the accessory host and its SDK
 * can't be had). A started service that keeps the extension key and does the SDK's part for the
 * host's intents: on a registration request it registers what a() answers (the stand-in writes it
 * to the log), on a control or widget start it makes the host's extension with a(host) or b(host)
 * and hands that extension the host's later events.
 */
public abstract class ExtensionService extends Service {

    private static final String CONTROL = "com.sonyericsson.extras.aef.control.";
    private static final String WIDGET = "com.sonyericsson.extras.aef.widget.";

    protected final String extensionKey;
    private final Map<String, com.sonyericsson.extras.liveware.extension.util.e.a_2> controls = new HashMap<>();
    private final Map<String, com.sonyericsson.extras.liveware.extension.util.a.a_2> widgets = new HashMap<>();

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
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = String.valueOf(intent.getAction());
        String host = intent.getStringExtra("aha_package_name");
        com.sonyericsson.extras.liveware.extension.util.e.a_2 control = controls.get(host);
        com.sonyericsson.extras.liveware.extension.util.a.a_2 widget = widgets.get(host);
        if (action.equals("com.sonyericsson.extras.liveware.aef.registration.EXTENSION_REGISTER_REQUEST")) {
            a_2.b("registered: " + a().a());
        } else if (action.equals(CONTROL + "START")) {
            control = a(host);
            controls.put(host, control);
            control.onStart();
        } else if (action.equals(WIDGET + "START_REFRESH_IMAGE_REQUEST")) {
            widget = b(host);
            widgets.put(host, widget);
            widget.onStartRefresh();
        } else if (control != null && action.equals(CONTROL + "STOP")) {
            controls.remove(host).onStop();
        } else if (control != null && action.equals(CONTROL + "KEY_EVENT")) {
            control.onKey(intent.getIntExtra("event_type", 0), intent.getIntExtra("key_code", 0),
                    intent.getLongExtra("timestamp", 0));
        } else if (control != null && action.equals(CONTROL + "TOUCH_EVENT")) {
            control.onTouch(intent.getIntExtra("action", 0), intent.getIntExtra("x_pos", 0), intent.getIntExtra("y_pos", 0));
        } else if (widget != null && action.equals(WIDGET + "STOP_REFRESH_IMAGE_REQUEST")) {
            widgets.remove(host).onStopRefresh();
        } else if (widget != null && action.equals(WIDGET + "ONTOUCH")) {
            widget.onTouch(intent.getIntExtra("event_type", 0), intent.getIntExtra("x_pos", 0), intent.getIntExtra("y_pos", 0));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
