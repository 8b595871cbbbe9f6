/*
 * Buy screen with two entries. The buy entry starts the purchase handler. The key entry opens an
 * input dialog whose confirm runs a background key check and whose cancel finishes the activity.
 * Purchase results come back through onActivityResult to the same handler the buy entry started.
 */
package com.galrovex.nrg.player.activity.settings;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.billing.ActivityResultHandler;
import com.galrovex.nrg.player.ui.dialog.ActionListener;
import com.galrovex.nrg.player.ui.dialog.InputDialog;

public class SettingsBuyActivity extends DefaultSettingsActivity {

	/**
	 * Created with the activity, so the buy click and onActivityResult always use this one
	 * handler.
	 */
	ActivityResultHandler purchaseFlow = new ActivityResultHandler();

	@Override
	protected int getXmlResource() {
		return R.xml.settings_buy;
	}

	@Override
	protected void initPreferences() {
		Preference buyPreference = findPreference("buy_unlocker");
		buyPreference
				.setOnPreferenceClickListener(new SettingsBuyActivity$1(this));

		Preference inputKeyPreference = findPreference("input_key");
		inputKeyPreference
				.setOnPreferenceClickListener(new SettingsBuyActivity$2(this,
						inputKeyPreference, buyPreference));
	}

	/**
	 * Builds and shows the key dialog for any activity, titled, with a message and a check button.
	 */
	public static void showKeyInputDialog(Activity activity,
			ActionListener buyListener) {
		InputDialog inputDialog = new SettingsBuyActivity$3(activity, false);

		inputDialog.setTitle(R.string.dlg_ttl_input_key);
		inputDialog.setMessage(R.string.dlg_msg_input_key);
		inputDialog.setPositiveButton(R.string.check);

		// the entered key is checked by SettingsBuyActivity$4; buyListener is not used
		inputDialog.setListener(new SettingsBuyActivity$4(activity));

		inputDialog.show();
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Every result goes to the handler, whatever its request code.
		purchaseFlow.handleResult(requestCode, resultCode, data);
	}
}
