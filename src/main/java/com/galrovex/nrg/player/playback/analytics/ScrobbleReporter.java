/*
 * Reports a song play: it sends a "Play song" item with an "is big song" flag, then builds a map
 * of the format and on/off effect settings and calls Analytics.resume().
 */
package com.galrovex.nrg.player.playback.analytics;

import com.a.a.a.a_2;
import com.a.a.a.k;
import com.galrovex.nrg.player.analytics.Analytics;

import java.util.HashMap;

public final class ScrobbleReporter {

	public static void reportPlay(final boolean eq, final String format,
								  final int reverb, final int bass, final int treble,
								  final int balance, final int duration) {
		// "is big song" is "true" only when duration exceeds 600000 (10 * 60 * 1000), so 600000
		// itself gives "false".
		a_2.c().a(new k("Play song").a("is big song",
															 String.valueOf(duration > 10 * 60 * 1000)));

		new HashMap<String, String>() {{
			put("EQ", eq ? "ON" : "OFF");
			put("Format", format);

			// Effect entries are added only with eq on; each reads "ON" only when its value is
			// above zero, so a negative balance reads "OFF".
			if (eq) {
				put("Reverb", reverb > 0 ? "ON" : "OFF");
				put("Bass", bass > 0 ? "ON" : "OFF");
				put("Treble", treble > 0 ? "ON" : "OFF");
				put("Balance", balance > 0 ? "ON" : "OFF");
			}
		}};
    	Analytics.resume();
	}
}
