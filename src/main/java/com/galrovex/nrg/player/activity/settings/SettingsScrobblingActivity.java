/*
 * Binds listeners to three checkbox preferences, each of which chooses an external scrobbling app.
 * When a box is ticked and that app's package is not installed, the listener opens a store link,
 * with a web address as fallback, both from LicenseChecker. Every change is then logged to
 * Analytics. The overridden hooks give the base settings screen its layout resource, its listeners
 * and its back-button flag.
 */
package com.galrovex.nrg.player.activity.settings;

import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.market.LicenseChecker;
import com.galrovex.nrg.player.utils.ActivityStyler;
import com.galrovex.nrg.player.utils.Analytics;

public class SettingsScrobblingActivity extends DefaultSettingsActivity {

    @Override
    protected int getPreferencesXml() {
        // Layout resource that defines the three checkboxes looked up by key in bindPreferences.
        return R.xml.settings_scrobbling;
    }

    @Override
    protected void bindPreferences() {
        // add listener to official lastfm preference
        CheckBoxPreference officialLastFmPref = (CheckBoxPreference) findPreference(getResources().getString(R.string.official_lastfm_pref));
        // newValue is the checkbox's proposed state as a Boolean; returning true lets the
        // preference store it even when the install link is opened, so the box stays ticked while
        // the user goes off to install the app.
        OnPreferenceChangeListener officialLastFmListener = new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean isEnabled = (Boolean) newValue;
                // Only a change to on with the package missing opens the link; turning the box
                // off, or on with the app already installed, only logs the event.
                if (isEnabled && !ActivityStyler.isAppInstalled(SettingsScrobblingActivity.this, "fm.last.android")) {
                    ActivityStyler.openLink(SettingsScrobblingActivity.this,
                            LicenseChecker.getLastFmMarketUri(SettingsScrobblingActivity.this),
                            LicenseChecker.getLastFmWebUrl(SettingsScrobblingActivity.this));
                }
                // The label is On or Off and the value is always 1, so the event counts come from
                // the label.
                Analytics.trackEvent(SettingsScrobblingActivity.this, "SettingsScrobbling",
                        "Official Last FM", isEnabled ? "On" : "Off", 1);
                return true;
            }
        };
        officialLastFmPref.setOnPreferenceChangeListener(officialLastFmListener);

        // add listener to simple lastfm preference
        CheckBoxPreference simpleLastFmPref = (CheckBoxPreference) findPreference(getResources().getString(R.string.simple_lastfm_pref));
        // Same pattern as the listener above, checked against a different package name and
        // LicenseChecker's matching store and web addresses.
        OnPreferenceChangeListener simpleLastFmListener = new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean isEnabled = (Boolean) newValue;
                if (isEnabled && !ActivityStyler.isAppInstalled(SettingsScrobblingActivity.this, "com.sampledev.aslfms")) {
                    ActivityStyler.openLink(SettingsScrobblingActivity.this,
                            LicenseChecker.getSimpleLastFmMarketUri(SettingsScrobblingActivity.this),
                            LicenseChecker.getSimpleLastFmWebUrl(SettingsScrobblingActivity.this));
                }
                Analytics.trackEvent(SettingsScrobblingActivity.this, "SettingsScrobbling",
                        "Simple Last FM", isEnabled ? "On" : "Off", 1);
                return true;
            }
        };
        simpleLastFmPref.setOnPreferenceChangeListener(simpleLastFmListener);

        // add listener to scrobbler droid preference
        CheckBoxPreference scrobblerDroidPref = (CheckBoxPreference) findPreference(getResources().getString(R.string.scrobbler_droid_pref));
        // Third instance of the same pattern, with its own package name and link pair.
        OnPreferenceChangeListener scrobblerDroidListener = new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean isEnabled = (Boolean) newValue;
                if (isEnabled && !ActivityStyler.isAppInstalled(SettingsScrobblingActivity.this, "net.sampleuser.android.scrobbler")) {
                    ActivityStyler.openLink(SettingsScrobblingActivity.this,
                            LicenseChecker.getScrobblerDroidMarketUri(SettingsScrobblingActivity.this),
                            LicenseChecker.getScrobblerDroidWebUrl(SettingsScrobblingActivity.this));
                }
                Analytics.trackEvent(SettingsScrobblingActivity.this, "SettingsScrobbling",
                        "Scrobbler Droid", isEnabled ? "On" : "Off", 1);
                return true;
            }
        };
        scrobblerDroidPref.setOnPreferenceChangeListener(scrobblerDroidListener);
    }

    @Override
    protected boolean isBackEnabled() {
        // This screen passes false, unlike the base default behavior it overrides, whatever the
        // base class ties to this flag.
        return false;
    }
}
