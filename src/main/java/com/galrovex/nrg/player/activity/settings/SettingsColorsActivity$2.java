/*
 * Handles the color preset menu: selecting starts a worker thread behind a progress dialog to
 * apply the preset, and removing the currently selected preset clears the selection.
 */
package com.galrovex.nrg.player.activity.settings;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.ui.DialogFactory;
import com.galrovex.nrg.player.ui.dialog.ActionListener;
import com.galrovex.nrg.player.ui.dialog.ProgressDialog;

class SettingsColorsActivity$2 implements ActionListener {
    SettingsColorsActivity$2(SettingsColorsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onRemove(String id) {
        // parseInt throws on a non-numeric id; only a match with selectedPresetId resets the
        // button to the presets title and the id to -1.
        if (Integer.parseInt(id) == activity.selectedPresetId) {
            activity.resetPreset();
        }
        return false;
    }

    @Override
    public boolean onSelect(final String id) {
        final ProgressDialog progressDialog = DialogFactory.createProgressDialog(activity, R.string.please_wait, "");
        progressDialog.show();

        new Thread(new SettingsColorsActivity$2$1(this, id, progressDialog)).start();
        return true;
    }

    final SettingsColorsActivity activity;

}
