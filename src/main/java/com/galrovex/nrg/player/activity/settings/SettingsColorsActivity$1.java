/*
 * Handles a click on the back area: sets result code 103 and closes the screen, the same code
 * onActivityResult passes upward.
 */
package com.galrovex.nrg.player.activity.settings;

import android.view.View;

class SettingsColorsActivity$1 implements View.OnClickListener {
    SettingsColorsActivity$1(SettingsColorsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.setResult(103);
        activity.finish();
    }

    final SettingsColorsActivity activity;

}
