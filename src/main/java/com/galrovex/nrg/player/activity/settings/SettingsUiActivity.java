/*
 * Sets up the interface settings screen: analytics listeners on several checkboxes, two of them
 * enabled only when the current skin supports them, saving the orientation when screen rotation is
 * toggled, a link to the colors screen and a skin picker. populateSkinList scans installed
 * packages for skin add-ons, drops those needing a newer player version or failing the
 * compatibility check, sorts them by name and prepends a download entry. Choosing a skin updates
 * the summary, reinitializes the SkinManager on a background thread behind a non-cancelable
 * progress dialog, then restarts the activity. Choosing the download entry opens a store link and
 * rejects the change.
 */
package com.galrovex.nrg.player.activity.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.activity.ActivityHelper;
import com.galrovex.nrg.player.market.LicenseChecker;
import com.galrovex.nrg.player.ui.DialogFactory;
import com.galrovex.nrg.player.ui.dialog.ProgressDialog;
import com.galrovex.nrg.player.utils.ActivityStyler;
import com.galrovex.nrg.player.utils.Analytics;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.SkinInfo;
import com.galrovex.nrg.skins.SkinManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SettingsUiActivity extends DefaultSettingsActivity {

    @Override
    protected int getPreferencesXml() {
        return R.xml.settings_ui;
    }

    @Override
    protected void bindPreferences() {
        // Declared final so the anonymous listeners below can use it.
        final Resources resources = getResources();

        // Add analytics to smooth time progress preference
        CheckBoxPreference smoothTimeProgressPref = (CheckBoxPreference) findPreference(resources
                .getString(R.string.smooth_time_progress_pref));
        // Only logs the change; returning true lets the preference store it.
        OnPreferenceChangeListener smoothTimeProgressListener = new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean isEnabled = (Boolean) newValue;
                Analytics.trackEvent(SettingsUiActivity.this, "SettingsUiActivity",
                        "Smooth time progress", isEnabled ? "On" : "Off", 1);
                return true;
            }
        };
        smoothTimeProgressPref.setOnPreferenceChangeListener(smoothTimeProgressListener);

        // Add analytics to sound indicator preference
        CheckBoxPreference soundIndicatorPref = (CheckBoxPreference) findPreference(resources
                .getString(R.string.sound_indicator_pref));
        OnPreferenceChangeListener soundIndictorListener = new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean isEnabled = (Boolean) newValue;
                Analytics.trackEvent(SettingsUiActivity.this, "SettingsUiActivity",
                        "Sount Indicator", isEnabled ? "On" : "Off", 1);
                return true;
            }
        };
        soundIndicatorPref.setOnPreferenceChangeListener(soundIndictorListener);

        // Enable/Disable smooth time progress and sound indicator preferences
        // depending on skin capabilities
        final SkinManager skinManager = new SkinManager();
        skinManager.initialize(getApplicationContext());
        // Disabling greys out the checkbox but leaves its stored value as it was.
        smoothTimeProgressPref.setEnabled(skinManager.isSmoothTimeSupported());
        soundIndicatorPref.setEnabled(skinManager.isSoundIndicatorSupported());

        // Remember current orientation when rotate screen preference changes
        CheckBoxPreference rotateScreenPref = (CheckBoxPreference) findPreference(resources
                .getString(R.string.rotate_screen_pref));
        OnPreferenceChangeListener rotateScreenListener = new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Records the orientation at the moment the toggle changes and stores it under
                // last_orientation.
                int orientation = getResources().getConfiguration().orientation;
                SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(SettingsUiActivity.this);
                Editor editor = preferences.edit();
                editor.putInt("last_orientation", orientation);
                // The new value is written by hand before the listener returns, because the
                // framework persists it only after this method returns true; committing here means
                // anything applyTheme reads from preferences already sees it. Both values go out
                // in the same synchronous commit.
                editor.putBoolean(resources.getString(R.string.rotate_screen_pref),
                        (Boolean) newValue).commit();
                ActivityStyler.applyTheme(SettingsUiActivity.this);
                return true;
            }
        };
        rotateScreenPref.setOnPreferenceChangeListener(rotateScreenListener);

        // Add analytics to wake screen preference
        CheckBoxPreference wakeScreenPref = (CheckBoxPreference) findPreference(resources
                .getString(R.string.wake_screen_pref));
        OnPreferenceChangeListener wakeScreenListener = new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean isEnabled = (Boolean) newValue;
                Analytics.trackEvent(SettingsUiActivity.this, "SettingsUiActivity", "Wake screen",
                        isEnabled ? "On" : "Off", 1);
                return true;
            }
        };
        wakeScreenPref.setOnPreferenceChangeListener(wakeScreenListener);

        // Add analytics to hide status bar preference
        CheckBoxPreference hideStatusPref = (CheckBoxPreference) findPreference(resources
                .getString(R.string.hide_status_bar_pref));
        OnPreferenceChangeListener hideStatusListener = new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean isEnabled = (Boolean) newValue;
                Analytics.trackEvent(SettingsUiActivity.this, "SettingsUiActivity",
                        "Hide Status Bar", isEnabled ? "On" : "Off", 1);
                return true;
            }
        };
        hideStatusPref.setOnPreferenceChangeListener(hideStatusListener);

        // Add listener to colors preference, which shows colors settings
        Preference colorsPreference = findPreference("colors");
        OnPreferenceClickListener colorsListener = new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(SettingsUiActivity.this, SettingsColorsActivity.class);
                // Request code 0; this class does not override a result handler.
                startActivityForResult(intent, 0);
                return true;
            }
        };
        colorsPreference.setOnPreferenceClickListener(colorsListener);

        // Add listener to skin preference, which applies selected skin
        final ListPreference skinPref = (ListPreference) findPreference(resources
                .getString(R.string.ui_package));

        // Entries must be filled before getValue and getEntry below, since getEntry maps the
        // stored value through the entry list.
        populateSkinList(skinPref);

        // The app's own package name is the value of the built-in skin, matching the first
        // SkinInfo added in populateSkinList.
        final String skinsPackage = getPackageName();
        skinPref.setDefaultValue(skinsPackage);
        // Kept so that picking the built-in skin again restores the layout's original summary
        // instead of a skin name.
        final String defaultSummary = skinPref.getSummary().toString();
        // show selected skin name if it isn't the built-in one
        if (!skinsPackage.equals(skinPref.getValue())) {
            // getEntry is null when the stored package is not among the entries, for example a
            // skin that was uninstalled or filtered out; the summary then stays at its default.
            if (skinPref.getEntry() != null) {
                setSummaryText(skinPref, null, skinPref.getEntry().toString());
            }
        }
        OnPreferenceChangeListener skinsListener = new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // set as shown skin notification
                PreferenceManager.getDefaultSharedPreferences(SettingsUiActivity.this).edit()
                        .putBoolean("skins notification shown", true).commit();

                String skinPackage = (String) newValue;
                Analytics.trackEvent(SettingsUiActivity.this, "SettingsUiActivity", "Skins",
                        skinPackage, 1);

                // The download entry carries a marker value, not a package; returning false keeps
                // the previously selected skin stored.
                if (getResources().getString(R.string.download_new_skin_value).equals(newValue)) {
                    ActivityStyler.openLink(SettingsUiActivity.this,
                            LicenseChecker.getDownloadSkinMarketUri(SettingsUiActivity.this),
                            LicenseChecker.getDownloadSkinWebUrl(SettingsUiActivity.this));
                    return false;
                }

                // Example: picking a third-party skin at index 3 of the entry values passes 3 to
                // setListSummary; picking the app's own package shows defaultSummary again.
                if (!skinsPackage.equals(skinPackage)) {
                    setListSummary(skinPref, null, skinPref.findIndexOfValue(skinPackage));
                } else {
                    skinPref.setSummary(defaultSummary);
                }
                // Reinitializing the skin runs off the UI thread; the dialog is shown in
                // onPreExecute and dismissed in onPostExecute, both on the UI thread, and only
                // after dismissal is the activity restarted.
                new AsyncTask<Integer, Integer, Integer>() {

                    // Assigned in onPreExecute, which runs before doInBackground, so onPostExecute
                    // always finds it set.
                    ProgressDialog progressDialog;

                    @Override
                    protected Integer doInBackground(Integer... params) {
                        skinManager.initialize(getApplicationContext());
                        // No result is needed; the Integer type parameters carry nothing.
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        progressDialog.dismiss();
                        ActivityHelper.restartActivity(SettingsUiActivity.this);
                    }

                    @Override
                    protected void onPreExecute() {
                        progressDialog = DialogFactory.createProgressDialog(SettingsUiActivity.this,
                                R.string.please_wait, "");
                        // Not cancelable, so the user cannot dismiss the dialog while the skin
                        // loads and the restart follows.
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                }.execute(0);
                // Lets the preference persist the chosen package name.
                return true;

            }
        };
        skinPref.setOnPreferenceChangeListener(skinsListener);
    }

    /**
     * Fills the skin picker's parallel entries and entryValues arrays: index 0 is the download
     * item, followed by the built-in skin and each installed skin package that passes the version
     * and compatibility checks, all sorted by name.
     */
    private void populateSkinList(ListPreference skinPref) {
        PackageManager pm = getPackageManager();

        List<SkinInfo> skins = new ArrayList<SkinInfo>();
        skins.add(new SkinInfo(getResources().getString(R.string.skin_name), getPackageName()));

        // Find the current package version code
        int currVersionCode;
        try {
            PackageInfo pInfo = pm.getPackageInfo(getPackageName(), 0);
            currVersionCode = pInfo.versionCode;
        } catch (NameNotFoundException e) {
            Logger.logError("SettingsUiActivity", "Can't find current package info", e);
            // With the version unknown and set to 0, any skin declaring a positive minimum version
            // is skipped.
            currVersionCode = 0;
        }

        // Find all skin packages
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            // Skin add-ons are recognised only by this package-name prefix.
            if (packageInfo.packageName.startsWith("com.galrovex.nrg.player.skin")) {
                try {
                    Resources resourcesForApplication = getPackageManager()
                            .getResourcesForApplication(packageInfo.packageName);

                    // Skip skins which need a newer player version
                    int minVersionCode = resourcesForApplication
                            .getInteger(resourcesForApplication.getIdentifier("min_player_version",
                                    "integer", packageInfo.packageName));
                    // Example: a skin requiring version 40 on a player at 38 is skipped; a minimum
                    // of 38 or lower keeps it.
                    if (minVersionCode > currVersionCode) {
                        continue;
                    }

                    // skip not compatible skins
                    if (!skinManager.isCompatibleSkin(packageInfo.packageName)) {
                        continue;
                    }

                    String name = resourcesForApplication.getString(resourcesForApplication
                            .getIdentifier("skin_name", "string", packageInfo.packageName));
                    skins.add(new SkinInfo(name, packageInfo.packageName));
                } catch (Exception e) {
                    // The catch covers a missing package, a missing resource and anything thrown
                    // by the compatibility check, dropping only that one skin.
                    Logger.logError("SettingsUiActivity", "Fail add skins info", e);
                }
            }
        }

        // Sort skins alphabetically
        Collections.sort(skins, new Comparator<SkinInfo>() {
            public int compare(SkinInfo lhs, SkinInfo rhs) {
                // String.compareTo is case-sensitive, so names starting with an uppercase letter
                // sort before lowercase ones, and the built-in skin sorts among the others.
                return ((String) lhs.name).compareTo((String) rhs.name);
            }
        });

        // One extra slot for the download entry at index 0 shifts every skin up by one; with no
        // third-party skins both arrays hold two items.
        String[] entryValues = new String[skins.size() + 1];
        String[] entries = new String[skins.size() + 1];

        // Add download new skin entry as first
        entries[0] = getResources().getString(R.string.create_new);
        entryValues[0] = getResources().getString(R.string.download_new_skin_value);

        // Add other skins entries
        for (int i = 0; i < skins.size(); i++) {
            entries[i + 1] = (String) skins.get(i).name;
        }

        // Add other skins entry values
        for (int i = 0; i < skins.size(); i++) {
            entryValues[i + 1] = (String) skins.get(i).packageName;
        }

        // Entries and entry values must keep the same length and order, since ListPreference maps
        // between them by index.
        skinPref.setEntries(entries);
        skinPref.setEntryValues(entryValues);
    }

}
