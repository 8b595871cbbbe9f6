package com.galrovex.nrg.player.settings.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.galrovex.nrg.player.ads.AdManager;
import com.galrovex.nrg.player.license.License;
import com.galrovex.nrg.player.utils.AndroidUtils;
import com.galrovex.nrg.player.utils.activity.ActivitySetup;
import com.galrovex.nrg.player.utils.ui.UiUtils;
import com.galrovex.nrg.skins.SkinController;

/**
 * Activity for managing in-app settings.
 */
public abstract class DefaultSettingsActivity extends PreferenceActivity {

	public SkinController skinManager = new SkinController();
	private View adView;
    protected abstract int getPreferencesResource();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Common setup runs before super.onCreate, so whatever it applies is in place before the
		// base activity initialises.
		ActivitySetup.applyCommonSetup(this);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(getPreferencesResource());
		skinManager.initWithUiPackage(this,null);
		// getActionBar is only available above API 10, so the home-as-up arrow is enabled only
		// there.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		setupPreferences();
		AndroidUtils.applySavedOrientation(this);
		UiUtils.applyWakeScreenPref(this, PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext()));
		if (!License.isProUnlocked()) {
			// The ad is attached only on a fresh start, not when the activity is recreated from
			// saved state.
			if (savedInstanceState == null) {
				// The ad goes into the list's great-grandparent, outside the list itself. This
				// relies on how deeply the preference layout nests the list.
				ViewGroup parent = (ViewGroup) findViewById(android.R.id.list)
						.getParent().getParent().getParent();

				final String runId = getClass().getSimpleName();
				adView = AdManager.getAdView();

				// AdManager may return no view. Then nothing is added, and the pause/resume
				// forwarding below stays off.
				if (adView!=null) parent.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}
	}

    /**
     * Sets up the preferences including their summaries.
     */
    protected void setupPreferences() {
    }

    /**
     * Returns whether the home button may finish this activity without
     * asking the parent to close as well.
     */
    protected boolean allowsFinishWithoutResult() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        // Result 103 is the code onActivityResult checks below, so a parent started for a
	        // result also finishes.
	        if (!allowsFinishWithoutResult()) {
	            // result code asking the parent to close as well
	            setResult(103);
	        }
	        finish();
	        break;
	    }

	    return true;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/*
		 * Close ourself if the started activity asked to close.
		 */
		if (resultCode == 103) {
			finish();
		}
	}

    /**
     * Set the passed preferences summary based on the selected entry.
     * 
     * @param pref
     *            The preference to assign a summary to.
     * @param summary
     *            A format string for the summary, which will get the entry
     *            text as argument, or null to use the entry text itself.
     * @param index
     *            The index of the entry
     */
    protected static void setSummaryFromEntry(final ListPreference pref,
            final String summary, final int index) {
        // Precondition: index must be a valid position in the entries array.
        final CharSequence entry = pref.getEntries()[index];
        setSummaryFormatted(pref, summary, entry.toString());
    }

    /**
     * Formats a summary for the passed preference, and sets it on the
     * preference.
     */
    protected static void setSummaryFormatted(final Preference pref,
            final String format, final String value) {
        CharSequence summary = value;
        if (format != null) {
            // For example, format "%1$s - size" with value "Large" gives "Large - size".
            summary = String.format(format, value);
        }
        pref.setSummary(summary);
    }


	@Override
	public void onPause() {
		// The ad is paused before super.onPause and resumed after super.onResume, so it is active
		// only while this activity is resumed.
		if (adView!=null)
			AdManager.onPause();
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
		if (adView!=null)
			AdManager.onResume();
	}

}
