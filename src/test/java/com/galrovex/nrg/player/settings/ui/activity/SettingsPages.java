/*
 * click finds the row for a preference key in the page's list adapter and clicks it as a user tap
 * would, returning the preference.
 */
package com.galrovex.nrg.player.settings.ui.activity;

import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

/** Taps a row of a settings page, as the user does. */
public final class SettingsPages {
    private SettingsPages() {
    }

    public static Preference click(PreferenceActivity page, String key) {
        Preference preference = page.findPreference(key);
        ListView list = page.getListView();
        ListAdapter adapter = page.getPreferenceScreen().getRootAdapter();
        // Rows are matched by identity with the preference object, because category headers also
        // take rows in the root adapter. An unknown key gives null, matches no row and ends in the
        // AssertionError.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return preference;
            }
        }
        throw new AssertionError("no row for " + key);
    }
}
