/*
 * Picks the audio-read permission by platform level and provides a check and a request for it.
 * isStorage recognises a permission result by name, accepting either read permission and also the
 * write permission.
 */
package com.galrovex.nrg.player.playback.ui.main.view;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The permission the playback screen needs: reading the music files (READ_MEDIA_AUDIO from
 * Android 13, READ_EXTERNAL_STORAGE before).
 */
final class Permissions {

    private static String storagePermission() {
        return Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    static boolean hasRequired(Activity activity) {
        return activity.checkSelfPermission(storagePermission()) == PackageManager.PERMISSION_GRANTED;
    }

    static void request(Activity activity) {
        // The activity's permission-result callback receives request code 1 for this request.
        activity.requestPermissions(new String[]{storagePermission()}, 1);
    }

    static boolean isStorage(String permission) {
        return Manifest.permission.READ_MEDIA_AUDIO.equals(permission)
                || Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)
                || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission);
    }
}
