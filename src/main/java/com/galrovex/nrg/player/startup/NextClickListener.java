/*
 * Moves the welcome pager one page forward when the next button is tapped; the button is hidden on
 * the last page.
 */
package com.galrovex.nrg.player.startup;

import android.view.View;

final class NextClickListener implements android.view.View.OnClickListener {
	NextClickListener(WelcomeActivity welcomeactivity) {
		activity = welcomeactivity;
	}

	public final void onClick(View v) {
		activity.pager.setCurrentItem(1 + activity.pager.getCurrentItem());
	}

	final WelcomeActivity activity;
}
