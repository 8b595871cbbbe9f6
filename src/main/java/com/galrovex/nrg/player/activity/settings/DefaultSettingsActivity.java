/*
 * Base class for preference screens. A subclass supplies the preferences XML through
 * getPreferencesXml, and can override bindPreferences to wire up the loaded preferences and
 * isBackEnabled to change what the home button reports. onCreate also styles the screen, shows the
 * up arrow on newer platforms and, on first creation while online, adds an ad below the list.
 * Result code 103 closes the screen, so a chain of these screens can unwind together.
 */
package com.galrovex.nrg.player.activity.settings;

import android.app.ActionBar;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.ads.AdManager;
import com.galrovex.nrg.player.utils.ActivityStyler;
import com.galrovex.nrg.player.utils.Analytics;
import com.galrovex.nrg.player.utils.ConnectivityChecker;
import com.galrovex.nrg.player.utils.ListViewStyler;
import com.galrovex.nrg.skins.SkinManager;

public abstract class DefaultSettingsActivity extends PreferenceActivity {
	protected SkinManager skin = new SkinManager();
	private View adView;

	protected abstract int getPreferencesXml();

	/**
	 * index selects from the preference's entries and must be in range, or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	protected void setListSummary(ListPreference preference, String pattern, int index) {
		String entry = preference.getEntries()[index].toString();
		setSummaryText(preference, pattern, entry);
	}

	protected void setSummaryText(Preference preference, String pattern, String value) {
		// A null pattern shows the value unchanged; otherwise the value fills the pattern, so "%s
		// items" with "5" gives "5 items".
		value = pattern == null ? value : String.format(pattern, value);
		preference.setSummary(value);
	}

	protected void bindPreferences() {}

	protected boolean isBackEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A child screen that returns 103 closes this one too.
		if (resultCode == 103) finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AdManager.init(getApplication(), this);
		ActivityStyler.applyWindowStyle(this);
		addPreferencesFromResource(getPreferencesXml());
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		Analytics.init(this, getResources().getString(R.string.trace_url), getResources().getString(R.string.trace_verification_code));
		skin.init(this);
		// The action bar is fetched only above GINGERBREAD_MR1, that is on API 11 and later.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			ActionBar ab = getActionBar();
			ab.setDisplayHomeAsUpEnabled(true);
		}
		// Runs after addPreferencesFromResource and skin.init, so overrides can find their
		// preferences and use the skin.
		bindPreferences();
		ActivityStyler.applyStyle(this);
		ListViewStyler.applyPreferences(this, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
		if (!ConnectivityChecker.isOffline()) {
			if (savedInstanceState == null) {
				// the ad goes into the container three levels above the preference list
				View list = findViewById(android.R.id.list);
				// The list must sit exactly three levels below a ViewGroup that can take the ad;
				// the ad is appended last at full width.
				ViewGroup con = (ViewGroup) list.getParent().getParent().getParent();
				adView = AdManager.createAdView(this, this.getClass().getSimpleName());
				if (adView != null) con.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// With back disabled, this screen returns 103, so the screen that started it also
				// finishes.
				if (!isBackEnabled()) setResult(103);
				finish();
				break;
		}
		// true is returned for every item, including items not handled here.
		return true;
	}

	@Override
	public void onPause() {
		if (adView != null) AdManager.pause(adView);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) AdManager.resume(adView);
	}
}
