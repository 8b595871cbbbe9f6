/*
 * Returns an install timestamp, either from the native bridge or from a stored server install
 * date, falling back to the APK file's last-modified time.
 */
package com.galrovex.nrg.player.license;

import android.content.Context;
import android.preference.PreferenceManager;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.utils.NativeBridge;

import java.io.File;

public final class InstallTime {
    public static long getInstallTime(Context context, boolean useNative) {
        long time;
        if (useNative) {
            return new NativeBridge(context).getSize();
        } else {
            time = PreferenceManager.getDefaultSharedPreferences(context).getLong(context.getResources().getString(R.string.server_install_date), 0);
            // Zero is the preference default and means no date was stored; lastModified also gives
            // 0 if the file can't be read.
            if (0 == time) {
                String path = context.getApplicationInfo().sourceDir;
                File file = new File(path);
                time = file.lastModified();
            }
            return time;
        }
    }
}
