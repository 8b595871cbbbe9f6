/*
 * Preset dialog tab that lists presets from the PresetAdapters default adapter. A refresh closes
 * the old adapter's cursor before it builds and attaches a new one.
 */
package com.galrovex.nrg.player.equalizer.ui;

import android.app.Activity;

import com.galrovex.nrg.player.utils.ui.dialog.PresetDialog;

public final class EqualizerPresetsTab extends PresetDialog {

	public EqualizerPresetsTab(final Activity parent) {
		super(parent, false);
	}
	
	@Override
	protected void refreshPresets() {
		if (presetAdapter != null) {
			presetAdapter.getCursor().close();
		}
		
		presetAdapter = PresetAdapters.createDefaultAdapter(activity, skin);
		presetAdapter.setListener(listener);
		listView.setAdapter(presetAdapter);
	}

	/**
	 * Requests to create a preset do nothing here.
	 */
	@Override
	protected void onCreateRequested() {
	}
}
