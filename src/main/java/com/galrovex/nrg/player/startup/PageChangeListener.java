/*
 * Reacts to each page selection in the welcome pager. It records the furthest page reached, and
 * for that page it sets which navigation buttons show and what the apply button says. Scroll
 * events and scroll-state changes are ignored.
 */
package com.galrovex.nrg.player.startup;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.galrovex.nrg.player.R;

final class PageChangeListener implements ViewPager.OnPageChangeListener {

	PageChangeListener(WelcomeActivity welcomeactivity) {
		activity = welcomeactivity;
	}

	public final void onPageSelected(int position) {
		// scrollDepth only grows, so visiting page 2 and returning to page 0 leaves it at 2.
		if (position > activity.scrollDepth)
			activity.scrollDepth = position;
		
		int applyBtnText = R.string.apply;
		if (position == 0) {
			activity.nextButton.setVisibility(View.VISIBLE);
			activity.prevButton.setVisibility(View.INVISIBLE);
			applyBtnText = R.string.apply;
		} else
		if (position == activity.pager.getAdapter().getCount() - 1) {//we are on last page
			activity.nextButton.setVisibility(View.INVISIBLE);
			activity.prevButton.setVisibility(View.VISIBLE);
			applyBtnText = R.string.welcome_btn_modify;
		} else {
			activity.nextButton.setVisibility(View.VISIBLE);
			activity.prevButton.setVisibility(View.VISIBLE);
			applyBtnText = R.string.download;
		}
		activity.applyButton.setText(applyBtnText);
		
	}

	public final void onPageScrolled(int position, float pp, int ppp) {
	}

	public final void onPageScrollStateChanged(int state) {
	}

	final WelcomeActivity activity;
}
