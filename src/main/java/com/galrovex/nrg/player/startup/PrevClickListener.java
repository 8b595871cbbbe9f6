/*
 * Moves the welcome pager one page back when the previous button is tapped; the button is hidden
 * on the first page.
 */
package com.galrovex.nrg.player.startup;

import android.view.View;

final class PrevClickListener implements android.view.View.OnClickListener {
	PrevClickListener(WelcomeActivity welcomeactivity) {
		activity = welcomeactivity;
	}

	public final void onClick(View v) {
		activity.pager.setCurrentItem(-1 + activity.pager.getCurrentItem());
	}

	final WelcomeActivity activity;
}
