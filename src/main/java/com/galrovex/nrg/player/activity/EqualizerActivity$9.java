/*
 * Prepares and shows the dialog used to save the current equalizer settings as a preset.
 * onPreExecute creates the input dialog on the UI thread. loadPresetNames then runs in the
 * background: it sets the dialog's title and save listener, fills in the first free default name,
 * and collects the names of the non-immutable presets. showPresetPicker then runs on the UI
 * thread. If such presets exist, it offers them in a menu backed by an overwrite confirmation;
 * otherwise it opens the input dialog directly.
 */
package com.galrovex.nrg.player.activity;

import android.database.Cursor;
import android.os.AsyncTask;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.db.PresetTable;
import com.galrovex.nrg.player.ui.dialog.BaseDialog;
import com.galrovex.nrg.player.ui.dialog.ConfirmDialog;
import com.galrovex.nrg.player.ui.dialog.ContextMenu;
import com.galrovex.nrg.player.ui.dialog.InputDialog;
import com.galrovex.nrg.skins.utils.ImageUtils;

import java.util.ArrayList;

@SuppressWarnings("unchecked")
class EqualizerActivity$9 extends AsyncTask {
	/**
	 * Created in onPreExecute, configured in loadPresetNames, and shown directly only when there
	 * are no mutable presets.
	 */
	InputDialog dialog;

	/**
	 * Always becomes items[0] of the picker list.
	 */
	String createNewLabel;

	final EqualizerActivity activity;

	EqualizerActivity$9(final EqualizerActivity activity) {
		this.activity = activity;
	};

	@Override
	protected Object doInBackground(final Object[] params) {
		return loadPresetNames((String[]) params);
	}

	@Override
	protected void onPostExecute(final Object result) {
		showPresetPicker((String[]) result);
	}

	@Override
	protected void onPreExecute() {
		// Built on the UI thread before doInBackground runs, so loadPresetNames can configure it.
		dialog = new EqualizerActivity$9$1(this, activity, true);
	}

	protected String[] loadPresetNames(final String... params) {
		SavePresetClickListener onClickListener = new SavePresetClickListener(activity);

		dialog.setTitle(R.string.save);
		dialog.setInputTitle(R.string.dlg_msg_input_title);
		dialog.setListener(onClickListener);

		// Find the first default preset name that is not taken yet
		String defaultName = activity.getResources().getString(R.string.default_preset_name);
		// Suffix counter. If titles "<default> 1" and "<default> 2" exist, the loop below stops
		// with presetCount 3.
		int presetCount = 1;
		Cursor cursor = activity.getContentResolver().query(PresetTable.CONTENT_URI,
				new String[] { "_id" }, "preset_title = ?", new String[] {defaultName + " 1"}, null);

		// Each cursor is closed before the next query replaces it.
		while (cursor.getCount() > 0) {
			presetCount++;
			cursor.close();
			cursor = activity.getContentResolver().query(PresetTable.CONTENT_URI, new String[] { "_id" },
					"preset_title = ?", new String[] {defaultName + " " + presetCount}, null);
		}
		cursor.close();

		dialog.setInputText(defaultName + " " + presetCount);

		ArrayList<String> presetsNamesList = new ArrayList<String>();
		// Only mutable presets are offered for overwriting.
		cursor = activity.getContentResolver().query(PresetTable.CONTENT_URI,
				new String[] { "preset_title" }, "immutable = 'false'", null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			presetsNamesList.add(cursor.getString(0));
			cursor.moveToNext();
		}
		cursor.close();

		// One extra slot at index 0 for the create-new label; for example, two presets give three
		// items.
		String[] items = new String[presetsNamesList.size() + 1];

		createNewLabel = activity.getResources().getString(R.string.create_new);
		int i = 0;
		items[i++] = createNewLabel;
		for (String preset : presetsNamesList) {
			items[i++] = "'" + preset + "'";
		}

		return items;
	}

	protected void showPresetPicker(final String[] items) {
		final OverwritePresetClickListener listener = new OverwritePresetClickListener(activity);
		BaseDialog dialog;

		final ConfirmDialog dialog2 = new ConfirmDialog(activity);
		dialog2.setTitle(R.string.overwrite);
		dialog2.setMessage(R.string.overwrite_question);
		dialog2.setPositiveButton(R.string.overwrite);
		dialog2.setNegativeButton(R.string.cancel);
		dialog2.setListener(listener);
		// More than one item means at least one mutable preset exists. Otherwise the menu would
		// hold only the create-new entry, so the input dialog is used instead.
		if (items.length > 1) {
			dialog = new ContextMenu(activity);
			((ContextMenu) dialog).setTitle(R.string.presets);
			((ContextMenu) dialog).setItems(items);
			((ContextMenu) dialog).setListener(new EqualizerActivity$9$2(this, dialog2));

		} else {
			dialog = this.dialog;
		}
		// The dialog is shown only when ImageUtils.canShowDialog allows it; otherwise nothing is
		// displayed.
		if (ImageUtils.canShowDialog(activity)) {
			dialog.show();
		}
	}
}
