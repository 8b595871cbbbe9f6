package com.galrovex.nrg.player.activity.settings;

import android.content.res.Resources;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.galrovex.nrg.player.R;

/**
 * Advanced settings screen. initPreferences looks up its entries by key and sets the initial
 * summaries of the three lists from their current entry labels. It then attaches listeners that
 * refresh those summaries on change and log analytics, opens scrobbling settings on click, and
 * logs the two checkbox toggles.
 */
public class SettingsAdvancedActivity extends DefaultSettingsActivity {

	@Override
	protected int getXmlResource() {
		return R.xml.settings_advanced;
	}

	@Override
	protected void initPreferences() {

        Resources res = getResources();
		
		
		// buffer size preference
		final ListPreference listPreference = (ListPreference) findPreference(res
				.getString(R.string.buffer_size_pref));
		// The %1$s slot takes the first format argument, and the summary resource text follows it.
		// The change listener receives the same string, so later updates keep this form.
		final String summary = "%1$s - "
				+ getResources().getString(R.string.buffer_size_summary);
		// getEntry is the label for the stored value. The stored value must match one of the
		// entries, or getEntry is null and toString throws.
		String size = listPreference.getEntry().toString();
		// The label text is passed here, while the change listener later passes the index of the
		// new value.
		updateSummary(listPreference, summary, size);
		listPreference
				.setOnPreferenceChangeListener(new SettingsAdvancedActivity$1(this,
						listPreference, summary));
		
		
		findPreference("scrobbling").setOnPreferenceClickListener(
				new SettingsAdvancedActivity$2(this));

		// wait for complete loading
		CheckBoxPreference checkboxPreference = (CheckBoxPreference) findPreference(res.getString(R.string.wait_complete_loading_pref));

		checkboxPreference
				.setOnPreferenceChangeListener(new SettingsAdvancedActivity$3(this));

		// pause on interrupt
		checkboxPreference = (CheckBoxPreference) findPreference(res.getString(R.string.pause_playback_on_interrupt_pref));
		// The same variable now holds the second checkbox; the first already has its listener.
		checkboxPreference
				.setOnPreferenceChangeListener(new SettingsAdvancedActivity$4(this));

		// encoding preference
		final ListPreference encodingPreference = (ListPreference) findPreference(res
				.getString(R.string.encoding_pref));
		// A null format is passed both here and in the change listener, unlike the buffer size
		// list.
		updateSummary(encodingPreference, null, encodingPreference.getEntry()
				.toString());
		encodingPreference
				.setOnPreferenceChangeListener(new SettingsAdvancedActivity$5(this,
						encodingPreference));

		// file encoding preference
		final ListPreference fileEncodingPreference = (ListPreference) findPreference(res
				.getString(R.string.file_encoding_pref));
		updateSummary(fileEncodingPreference, null, fileEncodingPreference
				.getEntry().toString());
		fileEncodingPreference
				.setOnPreferenceChangeListener(new SettingsAdvancedActivity$6(this,
						fileEncodingPreference));
	}
	

}
