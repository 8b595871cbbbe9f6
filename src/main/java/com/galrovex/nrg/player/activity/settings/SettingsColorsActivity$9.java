/*
 * Opens the save-preset flow when the save button is clicked; all dialog building happens in
 * showSavePresetDialog.
 */
package com.galrovex.nrg.player.activity.settings;

import android.view.View;

class SettingsColorsActivity$9 implements View.OnClickListener {
    SettingsColorsActivity$9(SettingsColorsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showSavePresetDialog();
    }

    final SettingsColorsActivity activity;

}
