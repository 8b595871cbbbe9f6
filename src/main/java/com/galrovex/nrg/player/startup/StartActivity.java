/*
 * Runs at app launch: it records first-run preferences, settles which UI skin package is active,
 * then hands off to PlaybackActivity. When the launch intent names a skin package that passes the
 * PackageUtils signature check, onCreate stores that package and sets up a SkinController off the
 * UI thread. It then either restarts the app, if the skin changed, or calls startPlaybackActivity.
 * Otherwise it fills in a default skin in the background and calls startPlaybackActivity at once.
 * This activity finishes when its request code 100 comes back.
 */
package com.galrovex.nrg.player.startup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import kotlin.jvm.internal.Intrinsics;

import com.a.a.a.k;
import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.license.License;
import com.galrovex.nrg.player.playback.ui.main.view.PlaybackActivity;
import com.galrovex.nrg.player.feature.promotion.RatePrompt;
import com.galrovex.nrg.player.utils.AndroidUtils;
import com.galrovex.nrg.player.utils.PackageUtils;
import com.galrovex.nrg.player.utils.activity.NrgActivity;
import com.galrovex.nrg.player.utils.activity.RestartHelper;
import com.galrovex.nrg.skins.SkinController;

import java.util.HashMap;

public class StartActivity extends NrgActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        boolean nativeSkin;

        super.onCreate(savedInstanceState);

        Analytics.beginEvent("Launch app");

        // save current version name in settings
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Written only while the key is missing, so it keeps the version name from the first
        // launch that ran this code, and later launches leave it unchanged.
        if(!prefs.contains("previous version")) {
            prefs.edit().putString("previous version", AndroidUtils.getAppVersionName((Context) this)).apply();
        }
        // check if launch was triggered from theme menu
        String selected_ui_package = getIntent().getStringExtra("skin package");
        // The skin path is taken only when the extra is non-empty and PackageUtils.isSignedBy
        // accepts the package. An empty extra or a failed check falls to the default path below.
        if (!TextUtils.isEmpty(selected_ui_package)
                && PackageUtils.isSignedBy(this, selected_ui_package)) {
            // 1) check if theme has changed
            final String previous = SkinController.getPreviousUiPackage();
            // A null previous package counts as no change, so a first selection starts playback
            // instead of restarting. For example, previous "x" and selected "y" gives true, and
            // the app restarts.
            final boolean skinChanged = previous != null && !selected_ui_package.equals(previous);
            // 2) save current theme in preferences
            String key = getResources().getString(R.string.ui_package);
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // commit() writes synchronously, so the new key is stored before the AsyncTask below
            // starts.
            prefs.edit().putString(key, selected_ui_package).commit();
            // AsyncTask runs onPreExecute on the UI thread, then doInBackground, then
            // onPostExecute on the UI thread. So skinManager is assigned before it is used, and
            // the restart-or-play decision comes after initialization. The argument 0 is never
            // read.
            new AsyncTask<Integer, Void, Void>() {
                SkinController skinManager;

                @Override
                protected void onPreExecute() {
                    skinManager = new SkinController();
                }

                @Override
                protected Void doInBackground(Integer[] p1) {
                    skinManager.initWithUiPackage(getApplicationContext(), null);
                    return null;
                }

                @Override
                protected void onPostExecute(Void p1) {
                    // 3) restart application if theme changed, otherwise start playback
                    if (skinChanged) {
                        RestartHelper.restartApp(StartActivity.this);
                    } else {
                        startPlaybackActivity();
                    }

                }

            }.execute(0);
            // True means the AsyncTask above owns the next step, so the default block is skipped
            // and playback is not started twice.
            nativeSkin = true;
        } else {
            nativeSkin = false;
        }

        if (!nativeSkin) {
            // run this stuff in low thread priority
            Thread st = new Thread(new Runnable() {
                @Override
                public void run() {
                    // save ui package to prefs
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(StartActivity.this);
                    String key = getResources().getString(R.string.ui_package);
                    // A missing key reads as "", which leads to the default branch.
                    String ui_package = prefs.getString(key, "");
                    if (TextUtils.isEmpty(ui_package)) {
                        // default theme
                        ui_package = StartActivity.this.getPackageName();
                        prefs.edit().putString(key, ui_package).commit();
                    }
                }
            });
            st.setPriority(Thread.MIN_PRIORITY);
            st.start();

            // Playback starts without waiting for the thread above to finish.
            startPlaybackActivity();
        }
    }

    /**
     * A launch counts as first when no music dirs preference exists and the active skin id equals
     * this package name. A fresh install on the built-in skin runs the one-time setup thread; any
     * other skin, or an existing library, only forwards the "not fresh launch" flag.
     */
    final void startPlaybackActivity() {
        Intent i;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String skinId = SkinController.getUiPackage(this);
        final String playerApkPath = getPackageName();
        // Throws if SkinController.getUiPackage returned null.
        Intrinsics.checkExpressionValueIsNotNull(skinId, "skinId");
        com.a.a.a.a_2.c().a(new k("Use skin").a("skin id", skinId));
        Analytics.logEvent(skinId);
        boolean firstLaunchOnBaseSkin =
                !prefs.contains(getResources().getString(R.string.music_dirs_list))
                        && playerApkPath.equals(skinId);
        if (firstLaunchOnBaseSkin) {
            // normal start of playback activity
            i = new Intent(this, PlaybackActivity.class);

            Analytics.beginEvent("First launch app");

            // first launch setup in background
            Thread st = new Thread(new Runnable() {
                @Override
                public void run() {
                    License.checkLicense(StartActivity.this.getApplicationContext());

                    // enable lock screen on API levels below 14
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        String lockKey = StartActivity.this.getResources().getString(R.string.lock_screen_pref);
                        PreferenceManager.getDefaultSharedPreferences(StartActivity.this).edit()
                                .putBoolean(lockKey, true).commit();
                    }

                    RatePrompt.markSkinPromoShown(StartActivity.this);

                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            SharedPreferences.Editor prefsEditor =
                                    PreferenceManager.getDefaultSharedPreferences(StartActivity.this).edit();
                            prefsEditor.putBoolean("show main help", true);
                            prefsEditor.putBoolean("show eq help", true);
                            prefsEditor.putBoolean("show library help",true);
                            prefsEditor.commit();
                            return null;
                        }
                    }.execute();

                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("screen", "default");

                    Analytics.resume();
                }
            });
            st.setPriority(Thread.MIN_PRIORITY);
            st.start();
        } else {

            // pass intent from this activity
            i = new Intent(this, PlaybackActivity.class);
            if (getIntent().getBooleanExtra("not fresh launch", false)) {
                i.putExtra("not fresh launch", true);
            }
        }
        // start playback activity in a fresh task
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The launch intent's data URI and all of its extras, including any "skin package" value,
        // are copied onto the new intent, so PlaybackActivity sees what this activity was started
        // with.
        Intent inputIntent = getIntent();
        if (inputIntent != null) {
            if (inputIntent.getData() != null)
                i.setData(inputIntent.getData());
            if (inputIntent.getExtras() != null) {
                i.putExtras(inputIntent.getExtras());
            }
        }
        // Request code 100 is the value onActivityResult matches to finish this activity.
        startActivityForResult(i, 100);
    }

    /**
     * Finishes on request code 100 whatever the resultCode. Because the intent carries
     * FLAG_ACTIVITY_NEW_TASK, Android sends a cancelled result for it right away, so this usually
     * runs just after the launch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //catch result from PlaybackActivity
        if (requestCode == 100) finish();
    }
}
