/*
 * Does the background work for the default-theme choice. It stores the given package as the UI
 * package, then re-initialises the activity's skin controller, then posts PlaybackRunnable back to
 * the UI thread to close the dialog and start playback.
 */
package com.galrovex.nrg.player.startup;

import com.galrovex.nrg.player.utils.ui.dialog.SpinnerDialog;
import com.galrovex.nrg.skins.SkinController;

final class SetupRunnable implements Runnable {

	SetupRunnable(WelcomeActivity welcomeactivity, String s, SpinnerDialog progressdialog) {
		activity = welcomeactivity;
		packageName = s;
		progressDialog = progressdialog;
	}

	public final void run() {
        SkinController.setUiPackage(activity.getApplicationContext(), packageName);

        activity.skinManager.init(activity.getApplicationContext());
		
		activity.runOnUiThread(new PlaybackRunnable(this));
	}

	final WelcomeActivity activity;
	final String packageName;
	final SpinnerDialog progressDialog;
}
