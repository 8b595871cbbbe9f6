/*
 * Keeps a background bitmap together with the background settings in effect when it was made, so
 * callers can tell when it needs rebuilding. The constructor and isThemeChanged resolve those
 * settings the same way. A fixed-background skin uses the name default and the skin's own repeat
 * flag, other skins read the shared preferences, and the UI package name is captured as well.
 */
package com.galrovex.nrg.skins.utils;

import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.galrovex.nrg.skins.SkinController;

public final class BackgroundCache {
	private BitmapDrawable background;
	private boolean repeatBackground;
	private String themeName;
	private String themeKey;

	/**
	 * The drawable must be a BitmapDrawable, or the cast fails.
	 */
	public BackgroundCache(SkinController skinController, Drawable background) {
		this.background = (BitmapDrawable) background;

		String backgroundThemeName;
		boolean backgroundThemeRepeat;
		if (skinController.isFixedBackground()) {
			backgroundThemeName = "default";
			backgroundThemeRepeat = skinController.isRepeatBackground();
		} else {
			SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(skinController
					.getOwnContext());
			backgroundThemeRepeat = defaultPref.getBoolean("background_theme_repeat_pref", true);
			backgroundThemeName = defaultPref.getString("background_theme_pref", "default");
		}

		this.repeatBackground = backgroundThemeRepeat;
		this.themeName = backgroundThemeName;
		this.themeKey = skinController.getUiPackageName();
	}

	public final BitmapDrawable getBackground() {
		return background;
	}

	/**
	 * True when the theme name, repeat flag or UI package differs from the captured values. The
	 * settings must be resolved exactly as in the constructor, or unchanged settings compare as
	 * different.
	 */
	public final boolean isThemeChanged(SkinController skinController) {
		String backgroundThemeName;
		boolean backgroundThemeRepeat;
		if (skinController.isFixedBackground()) {
			backgroundThemeName = "default";
			backgroundThemeRepeat = skinController.isRepeatBackground();
		} else {
			SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(skinController
					.getOwnContext());
			backgroundThemeRepeat = defaultPref.getBoolean("background_theme_repeat_pref", true);
			backgroundThemeName = defaultPref.getString("background_theme_pref", "default");
		}

		return !backgroundThemeName.equals(this.themeName) || backgroundThemeRepeat != this.repeatBackground
				|| !skinController.getUiPackageName().equals(this.themeKey);
	}
}
