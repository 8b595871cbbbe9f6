/*
 * Logs each selected equalizer preset string through Analytics; the value "on" also sends an extra
 * event first.
 */
package com.galrovex.nrg.player.equalizer;

import com.a.a.a.k;
import com.galrovex.nrg.player.analytics.Analytics;

public final class EqualizerTracker {

	public static void onPresetSelected(final String preset) {

		if ("on".equals(preset)) {
			com.a.a.a.a_2.c().a(new k("Use equalizer"));
		}

		Analytics.logEvent(preset);
	}
}
