package com.galrovex.nrg.player.activity.settings;

import android.app.Activity;

/**
 * Listener attached to the key dialog. Cancel finishes the activity, and confirm starts the
 * background key check with the entered text. Both return false.
 */
final class SettingsBuyActivity$4 implements com.galrovex.nrg.player.ui.dialog.ActionListener
{

	final Activity activity;


	SettingsBuyActivity$4(
			Activity activity1) {

		activity = activity1;
	}

	public boolean onCancel(String s)
	{

		activity.finish();
		return false;
	}

	public boolean onConfirm(String s)
	{

		(new SettingsBuyActivity$4$1(this)).execute(new String[] {
			s
		});
		return false;
	}
}
