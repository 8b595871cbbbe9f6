/*
 * Drives the music library settings. The directories entry opens ChooseMusicDirActivity, and a
 * RESULT_OK return starts a manual ScanMediaService run; the rescan entry starts the same scan
 * directly. The directories summary is rebuilt from the stored "--;--"-separated list at setup and
 * after every returned activity. The cover update list mirrors its chosen entry. musicDirsPref is
 * kept as a field because onActivityResult must refresh it outside setupPreferences.
 */
package com.galrovex.nrg.player.settings.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.library.browser.file.ui.ChooseMusicDirActivity;
import com.galrovex.nrg.player.library.scanner.ScanMediaService;

public class SettingsMusicLibraryActivity extends DefaultSettingsActivity {
    /**
     * Request code that onActivityResult matches to decide whether a returned result should
     * trigger a rescan.
     */
    static final int CHOOSE_MUSIC_DIRS = 105;

    private Preference musicDirsPref;

    @Override
    protected final int getPreferencesResource() {
        return R.xml.settings_music_library;
    }

    @Override
    protected final void setupPreferences() {
    	
        musicDirsPref = (Preference) findPreference(getString(R.string.music_dirs_pref));
        musicDirsPref.setSummary(buildMusicDirsSummary());
        
        musicDirsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {

            	Analytics.logEvent("settings");
                Intent i = new Intent(SettingsMusicLibraryActivity.this, ChooseMusicDirActivity.class);
                startActivityForResult(i, CHOOSE_MUSIC_DIRS);

                return true;
            }
        });

        findPreference(getString(R.string.rescan_songs))
                .setOnPreferenceClickListener(new OnPreferenceClickListener() {

                    public boolean onPreferenceClick(Preference preference) {
                        triggerManualScan();
                        return true;
                    }
                });
        

        final ListPreference updateCovers = (ListPreference) findPreference(getString(R.string.update_covers_pref));


    	CharSequence entry = updateCovers.getEntry();
    	
    	// When no stored value matches an entry, getEntry returns null, so the first entry of the
    	// resource array is shown instead.
    	if (entry == null)
    		entry = getResources()
							.getStringArray(R.array.update_covers_entries)[0];
    	
        // The null template is passed along with the entry text, as in the other settings screens.
        setSummaryFormatted(updateCovers, null, entry.toString());

	updateCovers.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String value = (String) newValue;
			setSummaryFromEntry(updateCovers, null, updateCovers.findIndexOfValue(value));
			
			Analytics.logEvent(value);
			return true;
		}
	});
        
    }

    final void triggerManualScan() {
        Bundle params = new Bundle();
        // Both the rescan entry and a successful directory choice pass this flag.
        params.putBoolean("manual scan", true);
        ScanMediaService.start(getApplicationContext(), params);
    }

    private String buildMusicDirsSummary() {

        final String defaultSummary = getResources().getString(R.string.music_dirs_summary);
        final StringBuilder sb = new StringBuilder(defaultSummary);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String dirPaths = prefs.getString(getResources().getString(R.string.music_dirs_list),
                "");
        // split drops trailing empty strings, but an empty stored value still yields one empty
        // element, which the check below treats as no directories, keeping the default summary.
        final String[] dirs = dirPaths.split("--;--");

        if (dirs.length > 0 && !dirs[0].equals("")) {
            
        	sb.setLength(0);

            for (String dir : dirs) {

                // Each stored path loses its last character: for example, "a/--;--b/" becomes "a,
                // b" once the trailing ", " is cut below.
                sb.append(dir.substring(0, dir.length() - 1)).append(", ");
            }

            sb.setLength(sb.length() - 2);
        }

        return sb.toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Refreshed for every request code and result, including a cancel, so the summary matches
        // the stored list after any returned activity.
        musicDirsPref.setSummary(buildMusicDirsSummary());

        switch (requestCode) {
            case CHOOSE_MUSIC_DIRS:
                if (resultCode == RESULT_OK) {
                    triggerManualScan();
                }
                break;
            default:
                break;
        }
    }
}
