/*
 * Opens the preset menu on click; showPresetMenu builds and assigns presetMenu, so it must run
 * before show is called.
 */
package com.galrovex.nrg.player.activity.settings;

import android.view.View;

class SettingsColorsActivity$10 implements View.OnClickListener {
    SettingsColorsActivity$10(SettingsColorsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showPresetMenu();
        activity.presetMenu.show();
    }

    final SettingsColorsActivity activity;

}
