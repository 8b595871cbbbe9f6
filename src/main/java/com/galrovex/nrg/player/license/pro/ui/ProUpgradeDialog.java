/*
 * Builds a yes/no message dialog offering the pro upgrade; the caller is responsible for showing
 * it. Confirming starts a "pro" purchase through a new UiBillingController and then calls the
 * listener, while rejecting does nothing besides returning false. The dialog's texts come from
 * string resources.
 */
package com.galrovex.nrg.player.license.pro.ui;

import android.app.Activity;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.billing.ui.UiBillingController;
import com.galrovex.nrg.player.utils.ui.dialog.AbstractDialog;
import com.galrovex.nrg.player.utils.ui.dialog.DialogCallback;
import com.galrovex.nrg.player.utils.ui.dialog.MessageDialog;

public final class ProUpgradeDialog {

	public interface UpgradeListener {

		void onUpgradeRequested();
	}

	public static AbstractDialog createUpgradeDialog(final Activity activity, final UpgradeListener listener) {

		MessageDialog dlg = new MessageDialog(activity, R.string.nrg_pro_upgradeDlg_title, R.string.nrg_pro_upgradeDlg_message);
		dlg.setYesTextResource(R.string.nrg_pro_upgradeDlg_button_upgrade);

		dlg.setListener(new DialogCallback() {

			@Override
			public boolean onConfirm(String p) {
				UiBillingController bc = new UiBillingController();
				bc.purchaseItem(activity, "pro");
				listener.onUpgradeRequested();
				return false;
			}

			@Override
			public boolean onReject(String p) {
				return false;
			}
		});

		dlg.setNoTextResource(R.string.nrg_pro_upgradeDlg_button_cancel);
		return dlg;
	}
}
