/*
 * Background task that checks an entered key. onPreExecute shows a progress dialog that cannot be
 * cancelled. doInBackground passes the first string to ConnectivityChecker.check off the main
 * thread. onPostExecute dismisses the dialog; if the activity is still alive, it shows a success
 * toast and finishes the activity, or a failure toast.
 */
package com.galrovex.nrg.player.activity.settings;

import android.os.AsyncTask;
import android.widget.Toast;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.ui.dialog.ProgressDialog;
import com.galrovex.nrg.player.utils.ConnectivityChecker;
import com.galrovex.nrg.skins.utils.ImageUtils;

class SettingsBuyActivity$4$1 extends AsyncTask<String, Void, Boolean>
{
	private ProgressDialog progressDialog;
	final SettingsBuyActivity$4 parent;

	private Boolean verifyKey(String... arg)
	{
		// Only arg[0] is read; the confirm handler always executes with a one-element array
		// holding the entered text.
		return Boolean.valueOf(ConnectivityChecker.check(arg[0], parent.activity, true));
	}

	private void onKeyVerified(Boolean valid)
	{
		// The dialog is dismissed before the alive check, so it closes even when the activity is
		// gone.
		progressDialog.dismiss();
		if (!ImageUtils.isActivityAlive(parent.activity)) {
			return;
		}
		if (valid.booleanValue()) {
			Toast.makeText(parent.activity, R.string.verify_key_succeess, Toast.LENGTH_LONG).show();
			parent.activity.finish();
		} else {
			Toast.makeText(parent.activity, R.string.verify_key_failed, Toast.LENGTH_LONG).show();
		}
	}

	protected Boolean doInBackground(String... aobj)
	{
		return verifyKey(aobj);
	}

	protected void onPostExecute(Boolean boolean1)
	{
		onKeyVerified(boolean1);
	}

	protected void onPreExecute()
	{
		progressDialog = new ProgressDialog(parent.activity, R.string.please_wait);
		// Not cancelable, so the user waits until the check ends.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	SettingsBuyActivity$4$1(
			SettingsBuyActivity$4 settingsbuyactivity_4) {

		parent = settingsbuyactivity_4;
	}
}
