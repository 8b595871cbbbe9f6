/*
 * Root settings screen. It attaches click listeners that open the controls, UI, music library,
 * advanced and about screens, plus one for the unlock entry that may start a purchase. onStart
 * opens an analytics session and decides whether the unlock entry stays enabled, and onStop closes
 * that session. bindPreferences has to run before onStart. Purchase results reach onActivityResult
 * and are handed to purchaseFlow when one was started here.
 */
package com.galrovex.nrg.player.activity.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.billing.ActivityResultHandler;
import com.galrovex.nrg.player.license.LicenseChecker;
import com.galrovex.nrg.player.utils.ActivityStyler;
import com.galrovex.nrg.player.utils.Analytics;

/**
 * Settings
 */
public class SettingsActivity extends DefaultSettingsActivity {

	/**
	 * Set in bindPreferences and read in onStart without a null check, so it must be set before
	 * the activity starts.
	 */
	private Preference unlockPreference;
	
	/**
	 * Null until the unlock entry starts a purchase on an unlicensed install; SettingsActivity$6
	 * sets it and onActivityResult reads it.
	 */
	ActivityResultHandler purchaseFlow;

	@Override
	protected int getPreferencesXml() {
		return R.xml.settings;
	}

	@Override
	protected void bindPreferences() {

		// Each key must exist in the settings layout: findPreference returns null for a missing
		// key, and the chained call would then throw.
		findPreference("settings_controls")
				.setOnPreferenceClickListener(new SettingsActivity$1(this));

		findPreference("settings_ui")
				.setOnPreferenceClickListener(new SettingsActivity$2(this));

		findPreference("settings_music_library").setOnPreferenceClickListener(
				new SettingsActivity$3(this));

		findPreference("settings_advanced")
				.setOnPreferenceClickListener(new SettingsActivity$4(this));

		findPreference("about").setOnPreferenceClickListener(
				new SettingsActivity$5(this));

		unlockPreference = findPreference("unlock");
		unlockPreference
				.setOnPreferenceClickListener(new SettingsActivity$6(this));
	}
	
	@Override
	public boolean onSearchRequested() {
		// Returning false keeps the search UI from opening on this screen.
		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When no purchase flow was started here, the result is dropped.
		if (this.purchaseFlow != null) {
			if (purchaseFlow.handleResult(requestCode, resultCode, data)) {
				return;
			}
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Analytics.startSession(this);
		Analytics.trackScreen(this, "Settings");
		// When not licensed, the unlock entry is always disabled. When licensed, it is disabled
		// only if one of the three checks below finds an unlock.
		if (LicenseChecker.isLicensed()) {
			if (unlockPreference.isEnabled()) {
				// a stored key, a valid unlocker or an installed unlocker package disables the unlock item
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(this);
				String validKey = prefs.getString(
						getResources().getString(R.string.valid_key), "");
				boolean unlockerValid = prefs.getBoolean(getResources()
						.getString(R.string.unlocker_valid), false);
				if (!"".equals(validKey) || unlockerValid
						|| ActivityStyler
								.isPackageInstalled(
										this,
										(getResources()
												.getString(R.string.unlocker_package)))) {
					unlockPreference.setEnabled(false);
				}
			}
		} else {
			unlockPreference.setEnabled(false);
		}
	}
	
	@Override
	protected void onStop() {
		// The session ends before super.onStop, the reverse of onStart, where it begins after
		// super.onStart.
		Analytics.endSession(this);
		super.onStop();
	}
}
