/*
 * Supplies the values the extension is registered under with the SmartWatch host: the app's name
 * and its notification icon.
 */
package com.galrovex.nrg.player.control.smartwatch;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.galrovex.nrg.player.R;

/**
 * The player's SmartWatch extension registration information: the player's name and icon.
 */
public class NrgRegistrationInfo extends com.sonyericsson.extras.liveware.extension.util.c.f {

    public NrgRegistrationInfo(Context context) {
        super(context);
    }

    @Override
    public ContentValues a() {
        ContentValues values = new ContentValues();
        values.put("name", context.getString(R.string.app_name));
        // The icon is given as an android.resource URI built from the package name and the
        // drawable's resource id, so the host can load it from this app's resources.
        values.put("extension_icon_uri", ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName()
                + "/" + R.drawable.status_notification);
        return values;
    }
}
