/*
 * Toggles the two Last.fm scrobbling modes. Each checkbox passes its new state to the
 * LastFmScrobbler instance obtained in onCreate. When a mode is turned on and the matching
 * companion app is not installed, the user is sent to a store page for it. The two listeners are
 * independent, so both modes can be on at once.
 */
package com.galrovex.nrg.player.settings.ui.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.playback.service.engine.tracking.LastFmScrobbler;
import com.galrovex.nrg.player.utils.AndroidUtils;

public class SettingsScrobblingActivity extends DefaultSettingsActivity {

	LastFmScrobbler scrobbler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set after super.onCreate; the listeners only read it when the user toggles a checkbox,
		// which happens after onCreate returns.
		scrobbler = LastFmScrobbler.getInstance(this);
	}

	@Override
	protected final int getPreferencesResource() {
		return R.xml.settings_scrobbling;
	}

	@Override
	protected final boolean allowsFinishWithoutResult() {
		return false;
	}

    @Override
    protected final void setupPreferences() {
    	final Resources res = getResources();

    	CheckBoxPreference officialPref = (CheckBoxPreference) findPreference(res.getString(R.string.official_lastfm_pref));
        officialPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				boolean needsToBeEnabled = (Boolean)newValue;
				// The scrobbler is updated before the install check, so the mode takes effect
				// whether or not the user installs the app.
				scrobbler.setOfficialScrobbling(needsToBeEnabled);
				if (needsToBeEnabled) {
					if (!AndroidUtils.isPackageInstalled(SettingsScrobblingActivity.this, "fm.last.android")) {
						// Both a store URL and a web URL from resources are passed to
						// openMarketUrl.
						AndroidUtils.openMarketUrl(SettingsScrobblingActivity.this, 
								getResources().getString(R.string.scrobbling_official_lastfm_mobile_url), 
								getResources().getString(R.string.scrobbling_official_lastfm_web_url));
					}
				}
				
				// Only enabling is logged; switching a mode off sends no event.
				if (needsToBeEnabled) {
					Analytics.logEvent("official app");
				}
				return true;
			}
		});
        
        CheckBoxPreference simplePref = (CheckBoxPreference) findPreference(res.getString(R.string.simple_lastfm_pref));
        simplePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				boolean needsToBeEnabled = (Boolean)newValue;
				scrobbler.setSimpleScrobbling(needsToBeEnabled);
				if (needsToBeEnabled) {
					if (!AndroidUtils.isPackageInstalled(SettingsScrobblingActivity.this, "com.adam.aslfms")) {
						AndroidUtils.openMarketUrl(SettingsScrobblingActivity.this, 
								getResources().getString(R.string.scrobbling_simple_lastfm_mobile_url), 
								getResources().getString(R.string.scrobbling_simple_lastfm_web_url));
					}
				}
				
				if (needsToBeEnabled) {
					Analytics.logEvent("simple last fm");
				}
				return true;
			}
		});

    }
}
