package com.galrovex.nrg.player.utils.activity;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.Window;

import com.galrovex.nrg.player.ads.AdManager;
import com.galrovex.nrg.player.utils.AndroidUtils;

/**
 * Сервис методов, производящих настройку Activity свойственных приложению
 */
public final class ActivitySetup {

    /**
     * Применяет параметры и настройки, общие для всех Activity и не
     * производящие визуальные эффекты
     * 
     * @param activity
     *            активити, к которому нужно применить настройки
     */
    public static void applyCommonSetup(final Activity activity) {
        final Context appContext = activity.getApplicationContext();
        // Gets the application context, so the asynchronous init does not keep this activity
        // alive.
        AdManager.initAsync(appContext);

        // Hardware volume keys change the music stream instead of the ringer.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Drops the window background, so layouts must paint their own.
        activity.getWindow().setBackgroundDrawable(null);
    }

    /**
     * Применяет ко всем Activity визуальные параметры, в том числе - скрывает
     * panel с заголовком окна
     * 
     * @param activity
     *            активити, к которому нужно применить настройки
     */
    public static void initActivity(final Activity activity) {
        applyCommonSetup(activity);
        // Only valid before setContentView, so initActivity must run before any content is set.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        AndroidUtils.applyHideStatusBar(activity);
    }
}
