/*
 * Restarts the app by scheduling StartActivity, marked with a "not fresh launch" extra, to open in
 * a new cleared task 100 ms from now through AlarmManager, and then ending the current process.
 * The pending intent must be registered before the process exits, which is why System.exit comes
 * last.
 */
package com.galrovex.nrg.player.utils.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.galrovex.nrg.player.startup.StartActivity;

/**
 * Сервис операций по рестарту приложения
 */
public final class RestartHelper {

    /**
     * Перезапускет приложение
     * 
     * @param activity
     *            Activity, которая запустила операцию рестарта
     */
    public static void restartApp(final Activity activity) {
        final Intent intent = new Intent(activity, StartActivity.class);
        intent.putExtra("not fresh launch", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code, so
        // only the newest restart fires.
        final PendingIntent restartIntent = PendingIntent.getActivity(
                activity, 345436, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        final AlarmManager mgr = (AlarmManager) activity
                .getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake a sleeping device.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100,
                restartIntent);
        // This ends the whole process at once, so nothing after this call runs.
        System.exit(0);
    }
}
