/*
 * Derives an identifier for the device and keeps it in a static field for the life of the process.
 * getDeviceId joins the build serial with one more part and turns that text into a name-based
 * UUID. On API 26 and up the second part is the app's first signing signature, taken through
 * getAppSignature. On older versions it is the secure Android ID. After the first call, later
 * calls return the cached value.
 */
package com.galrovex.nrg.license;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.UUID;

public final class LicenseIdProvider {

    private static String cachedId;

    /**
     * Returns the first signature in its char-string form, or null if the package lookup throws;
     * getDeviceId then appends that null as the text "null".
     */
    private static String getAppSignature(final Context ctxt) {
        String sign = null;

        try {
            PackageInfo info = ctxt.getPackageManager().getPackageInfo(
                    ctxt.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            sign = signatures[0].toCharsString();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("", "Failed to get unique id", e);
        }

        return sign;
    }

    @SuppressWarnings("SpellCheckingInspection")
    public static String getDeviceId(final Context ctxt) {
        if (cachedId != null) {
            return cachedId;
        }

        String anid = "";
        if (Build.SERIAL != null) {
            anid = Build.SERIAL;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            anid += getAppSignature(ctxt);
        } else {
            anid += String.valueOf(Settings.Secure.getString(ctxt.getContentResolver(), Settings.Secure.ANDROID_ID));
        }

        // nameUUIDFromBytes builds a version 3 (MD5-based) UUID, so the same input text always
        // gives the same id.
        final UUID uuid = UUID.nameUUIDFromBytes(anid.getBytes());
        cachedId = uuid.toString();

        return cachedId;
    }

}
