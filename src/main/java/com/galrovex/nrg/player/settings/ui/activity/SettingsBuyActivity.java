/*
 * Purchase screen with two entries: one opens the offline ad screen, the other opens a key input
 * dialog. showKeyInputDialog builds that dialog for any passed activity. Confirming runs key
 * verification on a background thread behind a spinner, then shows a toast and, on success,
 * finishes the activity; rejecting finishes it straight away. Every activity result is handed to
 * the billing controller.
 */
package com.galrovex.nrg.player.settings.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.Preference;
import android.widget.Toast;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.ads.ui.OfflineAdActivity;
import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.billing.ui.UiBillingController;
import com.galrovex.nrg.player.license2.LicenseChecker;
import com.galrovex.nrg.player.utils.ui.dialog.DialogCallback;
import com.galrovex.nrg.player.utils.ui.dialog.InputDialog;
import com.galrovex.nrg.player.utils.ui.dialog.SpinnerDialog;
import com.galrovex.nrg.skins.utils.ImageUtils;

public class SettingsBuyActivity extends DefaultSettingsActivity {

    /**
     * Receives every activity result through onActivityResult.
     */
    private UiBillingController purchaseHelper = new UiBillingController();

    @Override
    protected final int getPreferencesResource() {
        return R.xml.settings_buy;
    }

    @Override
    protected final void setupPreferences() {

        final Preference buyUnlocker = findPreference("buy_unlocker");
        buyUnlocker.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public final boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(SettingsBuyActivity.this, OfflineAdActivity.class));
                return true;
            }
        });

        final Preference inputKey = findPreference("input_key");
        inputKey.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public final boolean onPreferenceClick(Preference preference) {

                new DialogCallback(){
                    @Override public boolean onReject(String text) {
                        return false;
                    }
                    @Override  public boolean onConfirm(String text) {
                        inputKey.setEnabled(false);
                        buyUnlocker.setEnabled(false);
                        return false;
                    }
                };

                SettingsBuyActivity.showKeyInputDialog(SettingsBuyActivity.this);
                Analytics.logEvent("");
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	purchaseHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Works on the passed activity rather than this instance; that activity is the one finished on
     * reject or on successful verification.
     */
    public static void showKeyInputDialog(final Activity activity) {

       InputDialog dlg = new InputDialog(activity, false){
		@Override protected boolean validate(String text) {
			return false;
		 }};
		dlg.setTitle(R.string.dlg_ttl_input_key);
		dlg.setMessageResource(R.string.dlg_msg_input_key);
		dlg.setYesTextResource(R.string.check);
		dlg.setListener(new DialogCallback(){
			@Override
			public boolean onReject(String text) {
				// Cancelling the dialog closes the calling activity.
				activity.finish();
				return false;
			}

			@Override
			public boolean onConfirm(String text) {
                new AsyncTask<String, Void, Boolean>() {

                    private SpinnerDialog spinnerDialog;

                    // Runs off the main thread; params[0] is the confirmed text passed to execute.
                    @Override
                    protected Boolean doInBackground(String... params) {
                        return LicenseChecker.verifyKey(params[0], activity, true);
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        // spinnerDialog is set in onPreExecute, which AsyncTask runs before
                        // doInBackground and onPostExecute, so it is not null here.
                        spinnerDialog.dismissDialog();

                        // Verification can outlast the activity, so the toast and finish happen
                        // only while it is still alive; the spinner is dismissed in both cases.
                        if (ImageUtils.isActivityAlive(activity)) {
                            if (success) {
                                Toast.makeText(activity, R.string.verify_key_succeess, Toast.LENGTH_LONG).show();
                                activity.finish();
                            } else {
                                Toast.makeText(activity, R.string.verify_key_failed, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    protected void onPreExecute() {
                        // Shown on the main thread before the background verification starts.
                        spinnerDialog = new SpinnerDialog(activity, R.string.please_wait);
                        spinnerDialog.show2();
                    }

                }.execute(text);
				return false;
			}});

		dlg.show2();
    }

}
