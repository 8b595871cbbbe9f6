/*
 * Static helpers for playback analytics. logEvent forwards a key to Analytics.logEvent. Each menu
 * method builds a one-entry parameter map through menuParams and then calls Analytics.resume().
 */
package com.galrovex.nrg.player.playback.analytics;

import com.galrovex.nrg.player.analytics.Analytics;

import java.util.HashMap;

public final class PlaybackAnalytics {

	public static void logEvent(String key) {
		com.galrovex.nrg.player.analytics.Analytics.logEvent(key);
	}

	public static void logMenuOpen(String menuName) {
		menuParams(menuName);
    	Analytics.resume();
	}

	public static void logMenuClose(String menuName) {
		menuParams(menuName);
    	Analytics.resume();
	}

	public static void logMenuSelect(String menuName) {
		menuParams(menuName);
    	Analytics.resume();
	}

	public static void logMenuCancel(String menuName) {
		menuParams(menuName);
    	Analytics.resume();
	}

	public static void logMenuShow(String menuName) {
		menuParams(menuName);
    	Analytics.resume();
	}

	public static void logMenuHide(String menuName) {
		menuParams(menuName);
    	Analytics.resume();
	}

	public static void logMenuAction(String menuName) {
		menuParams(menuName);
    	Analytics.resume();
	}

	/**
	 * Builds the map as an anonymous HashMap subclass with an instance initializer, holding one
	 * entry under "menu name"; a null menuName is stored as a null value, which HashMap allows.
	 */
	private static HashMap<String, String> menuParams(final String menuName) {
		return new HashMap<String, String>() {{
			put("menu name", menuName);
		}};
	}

	public static void logMenuBack(String menuName) {
		menuParams(menuName);
    	Analytics.resume();
	}
}
