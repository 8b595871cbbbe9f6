/*
 * Input dialog for key entry whose validate hook returns false for every input. The constructor
 * passes the activity and flag straight to InputDialog.
 */
package com.galrovex.nrg.player.activity.settings;

import android.app.Activity;

import com.galrovex.nrg.player.ui.dialog.InputDialog;

final class SettingsBuyActivity$3 extends InputDialog
{
	@Override
	protected boolean validate(String arg)
	{

		return false;
	}

	SettingsBuyActivity$3(
			Activity activity, boolean flag) {

		super(activity, flag);
	}
}
