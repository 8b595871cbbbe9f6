/*
 * Key dialog listener. On confirm it disables both the key entry and the buy entry held by its
 * parent listener; cancel changes nothing. Both callbacks return false.
 */
package com.galrovex.nrg.player.activity.settings;

class SettingsBuyActivity$2$1 implements com.galrovex.nrg.player.ui.dialog.ActionListener
{
	final SettingsBuyActivity$2 parent;

	SettingsBuyActivity$2$1(
			SettingsBuyActivity$2 settingsbuyactivity_2) {

		parent = settingsbuyactivity_2;
	}

	public boolean onCancel(String s)
	{

		return false;
	}

	public boolean onConfirm(String s)
	{

		parent.inputKeyPreference.setEnabled(false);
		parent.buyPreference.setEnabled(false);
		return false;
	}
}
