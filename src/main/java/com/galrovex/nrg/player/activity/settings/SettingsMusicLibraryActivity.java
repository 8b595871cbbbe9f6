/*
 * Runs the music library settings screen. Its summary lists the chosen music folders, and clicking
 * it opens ChooseMusicDirActivity with request code 105. When that screen returns RESULT_OK,
 * onActivityResult starts a ScanMediaService scan, and the folder summary is rebuilt from shared
 * preferences after any result. A rescan entry starts the same scan directly, and the album cover
 * update list keeps its summary matching the selected entry.
 */
package com.galrovex.nrg.player.activity.settings;

import android.content.Intent;
import android.content.res.Resources;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.activity.ChooseMusicDirActivity;
import com.galrovex.nrg.player.scanner.ScanMediaService;
import com.galrovex.nrg.player.utils.Analytics;

public class SettingsMusicLibraryActivity extends DefaultSettingsActivity {

	private Preference musicDirsPreference;

	@Override
	protected int getPreferencesXml() {
		return R.xml.settings_music_library;
	}
	
	@Override
	protected void initPreferences() {
		Resources r = getResources();

		// Kept in a field so onActivityResult can refresh its summary after the folder chooser
		// closes.
		musicDirsPreference = findPreference(r.getString(R.string.music_dirs_pref));
		musicDirsPreference.setSummary(buildMusicDirsSummary());
		musicDirsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Analytics.trackEvent(SettingsMusicLibraryActivity.this, "SettingsMusicLibraryActivity","Music Directories", "open", 1);
		        Intent intent = new Intent(SettingsMusicLibraryActivity.this, ChooseMusicDirActivity.class);
		        // Request code 105 must match the case in onActivityResult that starts the rescan.
		        startActivityForResult(intent, 105);
				return true;
			}
		});
		
		final Preference rescanPreference = findPreference(r
				.getString(R.string.rescan_songs));
		rescanPreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						ScanMediaService.start(
								getApplicationContext(), false);
						return true;
					}
				});

		final ListPreference updateCoversPref = (ListPreference) findPreference(r.getString(R.string.update_covers_pref));
        
        CharSequence entry = updateCoversPref.getEntry();
        // getEntry is null when no value has been stored yet, so the first label of the entries
        // array is shown in its place.
        String summary = entry == null ? r.getStringArray(R.array.update_covers_entries)[0] : entry.toString();
		setListSummary(updateCoversPref, null, summary);

		updateCoversPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String value = (String) newValue;
				setListSummaryAt(updateCoversPref, null, updateCoversPref.findIndexOfValue(value));
				Analytics.trackEvent(SettingsMusicLibraryActivity.this, "SettingsMusicLibraryActivity", "Album covers update", value, 1);
				return true;
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
    	// The summary is rebuilt for every result, including a cancelled one.
    	musicDirsPreference.setSummary(buildMusicDirsSummary());
		switch (requestCode) {
		case 105:
			if (resultCode == RESULT_OK) {
				ScanMediaService.start(getApplicationContext(), false);
			}
			break;
		}
	}
	
	private String buildMusicDirsSummary() {
		String dirs = getResources().getString(R.string.music_dirs_summary);
		StringBuilder sb = new StringBuilder(dirs);
		// Folders are stored as one string joined by "--;--". An empty stored string splits into a
		// single empty element, which keeps the generic summary text.
		String[] diars = PreferenceManager.getDefaultSharedPreferences(this)
				.getString(getResources().getString(R.string.music_dirs_list), "")
				.split("--;--");
		if (diars.length > 0 && !diars[0].equals("")) {
			sb.setLength(0);
			for (String d : diars) {
				// The last character of each entry is dropped, so "abc/" is shown as "abc".
				sb.append(d.substring(0, d.length()-1)).append(", ");
			}
			// Strips the trailing separator, so "/a/--;--/b/" gives "/a, /b".
			sb.setLength(sb.length() - ", ".length());
		}
		return sb.toString();
	}
}
