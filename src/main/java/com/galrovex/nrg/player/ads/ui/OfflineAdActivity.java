/*
 * Full-screen upsell shown in place of an ad: it can pause playback on entry, offers the "unlock"
 * or "pro" purchase through UiBillingController, and resumes playback when the user taps proceed.
 * UnlockerState decides which remove-ads controls appear. Each purchase path sets unlocked and
 * replaces flow, so onActivityResult forwards results to the latest billing controller, and
 * onDestroy logs "no" only when no purchase was started.
 */
package com.galrovex.nrg.player.ads.ui;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.billing.ui.UiBillingController;
import com.galrovex.nrg.player.license.FeatureLogger;
import com.galrovex.nrg.player.license.check.UnlockerState;
import com.galrovex.nrg.player.utils.activity.NrgActivity;
import com.galrovex.nrg.player.utils.ui.dialog.DialogCallback;
import com.galrovex.nrg.player.utils.ui.dialog.MessageDialog;

public class OfflineAdActivity extends NrgActivity {

	private boolean stopMusic;
	boolean unlocked;
	UiBillingController flow;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ad_activity);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		// After recreation the saved flag is used; on first launch a missing extra defaults to
		// true, so playback is paused.
		if (savedInstanceState != null) {
			stopMusic = savedInstanceState.getBoolean("stop music");
		} else {
			stopMusic = getIntent().getBooleanExtra("stop music", true);
		}
		if (stopMusic) {
			// Within this class only the proceed button sends the matching "resume if pause"
			// broadcast; leaving any other way sends no resume.
			sendBroadcast(new Intent("pause to resume"));
		}
		// There are three layouts. Without a valid unlocker, the remove-ads purchase button is
		// shown. With a valid unlocker and hasUnlocker true, the whole remove-ads block is hidden.
		// Otherwise the button gives way to the paid notice.
		if (!UnlockerState.isValid()) {
			findViewById(R.id.removeAds).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Analytics.logEvent("yes");
					unlocked = true;
					// A fresh controller replaces any earlier one, so only the most recent
					// purchase flow receives activity results.
					flow = new UiBillingController();
					flow.purchaseItem(OfflineAdActivity.this, "unlock");
				}
			});
		} else if (UnlockerState.hasUnlocker(this)) {
			findViewById(R.id.removeAds).setVisibility(View.GONE);
			findViewById(R.id.adsTitle).setVisibility(View.GONE);
			findViewById(R.id.adsDescription).setVisibility(View.GONE);
		} else {
			findViewById(R.id.removeAds).setVisibility(View.GONE);
			findViewById(R.id.adsPaid).setVisibility(View.VISIBLE);
		}

		findViewById(R.id.buyPro).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FeatureLogger.logProRequest("remove ads");
				Analytics.logEvent("pro");
				unlocked = true;
				flow = new UiBillingController();
				flow.purchaseItem(OfflineAdActivity.this, "pro");
			}
		});
		findViewById(R.id.proDescription).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageDialog dlg = new MessageDialog(OfflineAdActivity.this, R.string.nrg_pro_descriptionDlg_title,
						R.string.nrg_pro_descriptionDlg_message);
				dlg.setYesTextResource(R.string.nrg_pro_upgradeDlg_button_upgrade);
				dlg.setNoTextResource(R.string.nrg_pro_upgradeDlg_button_cancel);
				dlg.setListener(new DialogCallback() {
					@Override
					public boolean onConfirm(String text) {
						Analytics.logEvent("pro");
						unlocked = true;
						flow = new UiBillingController();
						flow.purchaseItem(OfflineAdActivity.this, "pro");
						return false;
					}

					@Override
					public boolean onReject(String text) {
						return false;
					}
				});
				dlg.show2();
			}
		});

		TextView proceed = (TextView) findViewById(R.id.proceed);
		proceed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendBroadcast(new Intent("resume if pause"));
				finish();
			}
		});
		// Runs after the listener is set, so it only changes the label, not the behaviour.
		if (UnlockerState.isValid()) {
			proceed.setText(R.string.ads_button_default_features);
		}
	}
	
	@Override
	public void onDestroy(){
		// unlocked means a purchase was started, not completed, so a cancelled purchase still
		// suppresses the "no" event.
		if (!unlocked){
			Analytics.logEvent("no");
		}
		super.onDestroy ();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Before any purchase button is used, flow is null and results are dropped.
		if (flow != null){
			flow.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keeps the original decision, so recreation neither re-reads the intent nor flips the
		// flag.
		outState.putBoolean("stop music", stopMusic);
		super.onSaveInstanceState(outState);
	}
}
