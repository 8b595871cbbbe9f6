/*
 * Opens the background theme list when the texture background view is clicked, titled with the
 * background theme string and given a create new negative button, and routes selections to the
 * listener that applies them.
 */
package com.galrovex.nrg.player.activity.settings;

import android.view.View;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.ui.ListDialog;

class SettingsColorsActivity$11
        implements android.view.View.OnClickListener {
    SettingsColorsActivity$11(SettingsColorsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ListDialog backgroundsDialog = new ListDialog(activity);
        backgroundsDialog.setTitle(R.string.background_theme);
        backgroundsDialog.setNegativeButton(R.string.create_new);
        backgroundsDialog.setActionListener(new SettingsColorsActivity$11$1(this));
        backgroundsDialog.show();
    }

    final SettingsColorsActivity activity;
}
