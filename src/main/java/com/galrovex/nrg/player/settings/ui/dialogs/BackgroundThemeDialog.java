package com.galrovex.nrg.player.settings.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;

import com.galrovex.nrg.player.settings.theme.color.adapters.BackgroundThemeAdapterFactory;
import com.galrovex.nrg.player.settings.theme.color.ui.SettingsColorsActivity;
import com.galrovex.nrg.player.utils.ui.dialog.PresetDialog;

/**
 * Lists the background themes. A theme row passes its id to the listener; the rows after the
 * themes pick a picture of the user's own (the activity gets it with request code 101), or show
 * the current picture repeated or stretched.
 */
public final class BackgroundThemeDialog extends PresetDialog {
    public BackgroundThemeDialog(Activity activity) {
        super(activity, false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                dialog.hide();
                if (id == -1) {
                    Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                    pick.setType("image/*");
                    BackgroundThemeDialog.this.activity.startActivityForResult(pick, 101);
                } else if (id < -1) {
                    // The same picture, repeated (-2) or stretched (-3), is a theme row of its own.
                    String path = PreferenceManager.getDefaultSharedPreferences(BackgroundThemeDialog.this.activity)
                            .getString("background_theme_pref", null);
                    if (path != null) {
                        SettingsColorsActivity.savePresetRecord(BackgroundThemeDialog.this.activity, path, id == -2, listener);
                    }
                } else {
                    listener.onConfirm(String.valueOf(id));
                }
            }
        });
    }

    @Override
    protected final void refreshPresets() {
        if (this.presetAdapter != null) {
            this.presetAdapter.getCursor().close();
        }
        this.presetAdapter = BackgroundThemeAdapterFactory.createBackgroundThemeAdapter(this.activity, this.skin);
        this.listView.setAdapter(this.presetAdapter);
    }

    @Override
    protected final void onCreateRequested() {
    }
}
