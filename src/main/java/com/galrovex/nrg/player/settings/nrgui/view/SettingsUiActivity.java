/*
 * Builds the user-interface settings screen and reacts to changes in its preferences.
 * setupPreferences first loads the current skin into skinManager, then uses that skin's state to
 * enable or disable options and to decide what the colors entry does when clicked. Choosing a skin
 * package goes through handleSkinSelected, which either opens the skin store, reloads skins and
 * restarts the app, or records the package in newSkinPackage. That pending package is kept across
 * activity recreation through the instance state and is applied in onActivityResult once it is
 * installed.
 */
package com.galrovex.nrg.player.settings.nrgui.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.settings.theme.color.ui.SettingsColorsActivity;
import com.galrovex.nrg.player.settings.ui.activity.DefaultSettingsActivity;
import com.galrovex.nrg.player.utils.AndroidUtils;
import com.galrovex.nrg.player.utils.url.UrlProvider;
import com.galrovex.nrg.player.utils.activity.RestartHelper;
import com.galrovex.nrg.player.utils.ui.ProgressDialogs;
import com.galrovex.nrg.player.utils.ui.dialog.SpinnerDialog;
import com.galrovex.nrg.skins.SkinController;

public class SettingsUiActivity extends DefaultSettingsActivity {
    /**
     * Skin package that was chosen while not installed. It is set in handleSkinSelected, saved and
     * restored under the key "new skin", and read for request code 106 in onActivityResult.
     */
    private String newSkinPackage;
    /**
     * Holds the skin loaded at the start of setupPreferences. Its seekbar flag, visualization flag
     * and day/night mode decide which preferences are enabled and which branch the colors click
     * takes.
     */
    private final SkinController skinManager = new SkinController();

    @Override
    protected final int getPreferencesResource() {
        return R.xml.settings_ui;
    }

    @Override
    protected final void setupPreferences() {

        // Must run before the lookups below, because isCircleSeekbar, isVisualization and
        // getDayNightMode read the state this loads.
        skinManager.initWithUiPackage(getApplicationContext(), null);

        CheckBoxPreference smoothTimePreference = (CheckBoxPreference) findPreference(getResources()
                .getString(R.string.smooth_time_progress_pref));
        smoothTimePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean value = (Boolean) newValue;
                // Only the new state is logged, as "on" or "off"; returning true lets the
                // preference store the new value.
                Analytics.logEvent(value ? "on" : "off");
                return true;
            }
        });
        // The option can be toggled only when the current skin reports a circle seekbar.
        smoothTimePreference.setEnabled(skinManager.isCircleSeekbar());

        CheckBoxPreference soundIndicatorPreference = (CheckBoxPreference) findPreference(getResources()
                .getString(R.string.sound_indicator_pref));
        soundIndicatorPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean value = (Boolean) newValue;
                Analytics.logEvent(value ? "on" : "off");
                return true;
            }
        });
        // The option can be toggled only when the current skin reports visualization.
        soundIndicatorPreference.setEnabled(skinManager.isVisualization());

        CheckBoxPreference rotateScreenPref = (CheckBoxPreference) findPreference(getResources().getString(
                R.string.rotate_screen_pref));
        rotateScreenPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference preference, Object newValue) {
                // The orientation in effect before the change is saved under "last_orientation".
                int orientation = getResources().getConfiguration().orientation;

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsUiActivity.this);
                SharedPreferences.Editor pref = prefs.edit();
                pref.putInt("last_orientation", orientation);
                // The new checkbox value is written and committed synchronously here, so it is
                // already stored when applySavedOrientation runs below, instead of only after this
                // listener returns true.
                pref.putBoolean(getResources().getString(R.string.rotate_screen_pref), (Boolean) newValue).commit();

                AndroidUtils.applySavedOrientation(SettingsUiActivity.this);
                return true;
            }
        });

        CheckBoxPreference forceScreenOnPreference = (CheckBoxPreference) findPreference(getResources().getString(
                R.string.wake_screen_pref));
        forceScreenOnPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean value = (Boolean) newValue;
                Analytics.logEvent(value ? "on" : "off");
                return true;
            }
        });

        CheckBoxPreference hideStatusBarPreference = (CheckBoxPreference) findPreference(getResources().getString(
                R.string.hide_status_bar_pref));
        hideStatusBarPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean value = (Boolean) newValue;
                Analytics.logEvent(value ? "on" : "off");
                return true;
            }
        });

        final Preference colorsPreference = findPreference("colors");
        // -1 sends clicks to the full colors screen; any other value indexes
        // dlg_colors_day_and_night, so mode 1 shows the array's second entry as the summary.
        final int dayNightMode = skinManager.getDayNightMode();
        final String[] stringArray;
        if (dayNightMode != -1) {
            stringArray = getResources().getStringArray(R.array.dlg_colors_day_and_night);
            colorsPreference.setSummary(stringArray[dayNightMode]);
        } else {
            stringArray = null;
        }
        colorsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public final boolean onPreferenceClick(Preference pref) {
                // The mode is checked again at click time instead of reusing dayNightMode captured
                // above.
                if (skinManager.getDayNightMode() != -1) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsUiActivity.this);
                    // The checked item is the mode stored now.
                    builder.setTitle(colorsPreference.getTitle()).setSingleChoiceItems(
                            R.array.dlg_colors_day_and_night, skinManager.getDayNightMode(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    // The tapped index is stored as the new mode, and the summary
                                    // is taken from the same array at that index.
                                    skinManager.setDayNightMode(which);
                                    colorsPreference.setSummary(stringArray[which]);
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog createDialog = builder.create();
                    createDialog.show();

                } else {
                    Intent intent = new Intent(SettingsUiActivity.this, SettingsColorsActivity.class);
                    // Started with request code 0, which onActivityResult passes to its default
                    // branch.
                    startActivityForResult(intent, 0);
                }
                return true;
            }
        });
        final ListPreference uiPackagePreference = (ListPreference) findPreference(getResources().getString(
                R.string.ui_package));
        // The app's own package is the fallback value for the skin list.
        uiPackagePreference.setDefaultValue(getPackageName());
        uiPackagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference preference, Object newValue) {
                String skinPackage = (String) newValue;

                // Selecting this one package also records "skins notification shown" as true.
                if ("com.galrovex.nrg.player.skin.car".equals(skinPackage)) {
                    SharedPreferences prefs = PreferenceManager
                            .getDefaultSharedPreferences(SettingsUiActivity.this);
                    prefs.edit().putBoolean("skins notification shown", true).apply();
                }
                // The listener's return decides whether the list keeps the new value;
                // handleSkinSelected returns true only for an installed package.
                return handleSkinSelected(skinPackage, uiPackagePreference);
            }
        });
        // The entry label is shown as the summary only when a skin other than the app's own
        // package is selected and that value maps to an entry.
        if (!(getPackageName().equals(uiPackagePreference.getValue())) && uiPackagePreference.getEntry() != null) {
            setSummaryFormatted(uiPackagePreference, null, uiPackagePreference.getEntry().toString());
        }
    }

    /**
     * Three cases: the download item opens the skin store, an installed package is applied, and
     * any other package is stored as pending. Only the installed case returns true.
     */
    final boolean handleSkinSelected(String skinPackage, ListPreference preference) {
        if (getResources().getString(R.string.download_new_skin_value).equals(skinPackage)) {
            // Returns false afterwards, so the list value stays as it was.
            AndroidUtils.openMarketUrl(this, UrlProvider.getAllSkinsMobileUrl(this), UrlProvider.getAllSkinsWebUrl(this));
        } else if (AndroidUtils.isPackageInstalled(this, skinPackage)) {
            String summary = preference.getSummary().toString();
            // For a different package the summary comes from the entry at that value's index; for
            // the app's own package the current summary text is set again.
            if (!getPackageName().equals(skinPackage)) {
                setSummaryFromEntry(preference, null, preference.findIndexOfValue(skinPackage));
            } else {
                preference.setSummary(summary);
            }
            // reloadSkins ends by restarting the app, so the new skin is used from then on.
            reloadSkins();
            return true;
        } else {
            // Kept so that onActivityResult can apply the package after it has been installed.
            newSkinPackage = skinPackage;
            AndroidUtils.rateApp(this, skinPackage);
        }
        return false;
    }

    private void reloadSkins() {
        // onPreExecute shows a spinner that cannot be cancelled, doInBackground loads a fresh
        // SkinController off the main thread, and onPostExecute dismisses the spinner and restarts
        // the app. The argument 0 is not read.
        new AsyncTask<Integer, Void, Void>() {
            SpinnerDialog dialog;
            SkinController skinController;

            @Override
            protected final void onPreExecute() {
                dialog = ProgressDialogs.createProgressDialog(SettingsUiActivity.this, "");
                dialog.disableCancel();
                dialog.show2();
                skinController = new SkinController();
            }

            @Override
            protected final Void doInBackground(Integer... params) {
                skinController.initWithUiPackage(getApplicationContext(), null);
                return null;
            }

            @Override
            protected final void onPostExecute(Void result) {
                dialog.dismissDialog();
                RestartHelper.restartApp(SettingsUiActivity.this);
            }
        }.execute(0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Uses the same key that onRestoreInstanceState reads.
        outState.putString("new skin", newSkinPackage);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            newSkinPackage = savedInstanceState.getString("new skin");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 106:
                // the selected skin may have been installed meanwhile
                if (!TextUtils.isEmpty(newSkinPackage) && AndroidUtils.isPackageInstalled(this, newSkinPackage)) {
                    // The pending package is stored directly through SkinController.setUiPackage,
                    // because the list's change listener returned false when it was chosen.
                    SkinController.setUiPackage(SettingsUiActivity.this, newSkinPackage);
                    reloadSkins();
                }
                break;
            default:
                break;
        }
    }
}
