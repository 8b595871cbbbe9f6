package com.galrovex.nrg.player.settings.ui.dialogs;

import android.app.Activity;

import com.galrovex.nrg.player.settings.theme.color.adapters.ColorPresetAdapterFactory;
import com.galrovex.nrg.player.utils.ui.dialog.PresetDialog;

/**
 * Preset dialog that lists the color presets of the current skin.
 */
public final class ColorPresetDialog extends PresetDialog {
    public ColorPresetDialog(Activity activity) {
        super(activity, false);
    }

    /**
     * Replaces the list adapter with a fresh one, closing the old cursor.
     */
    @Override
    protected final void refreshPresets() {
        // The old adapter's cursor is closed before it is replaced, so each refill leaves no
        // cursor open. On the first call there is no adapter yet, so nothing is closed.
        if (this.presetAdapter != null) {
            this.presetAdapter.getCursor().close();
        }

        this.presetAdapter = ColorPresetAdapterFactory.createSkinAdapter(this.activity, this.skin);
        this.listView.setAdapter(this.presetAdapter);

    }

    @Override
    protected final void onCreateRequested() {
    }
}
