/*
 * Handles the apply button by acting on whichever welcome page is showing, passing the pager's
 * current index to showScreen.
 */
package com.galrovex.nrg.player.startup;

import android.view.View;

final class ApplyClickListener implements android.view.View.OnClickListener {
	ApplyClickListener(WelcomeActivity welcomeactivity) {
		activity = welcomeactivity;
	}

	public final void onClick(View v) {
		activity.showScreen(activity.pager.getCurrentItem());
	}

	final WelcomeActivity activity;
}
