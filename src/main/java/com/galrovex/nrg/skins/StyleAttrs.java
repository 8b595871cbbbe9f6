/*
 * Constants the skin code reads instead of the player's R class, each a copy of one resource id,
 * grouped by kind of resource in nested classes. Because each value names an R field, a renamed or
 * removed resource fails the build here rather than at run time.
 */
package com.galrovex.nrg.skins;

import com.galrovex.nrg.player.R;

/**
 * The skin library's table of the resources its views read: attributes, layouts, ids, colours,
 * drawables and settings keys. The default skin is the player, so they point at the player's
 * resources.
 */
public final class StyleAttrs {

	/**
	 * Attribute arrays with their indexes: each index belongs to the array of its own group and is
	 * read from the TypedArray obtained for that array, for example HelpView_pages with HelpView.
	 */
	public static final class Styleable {
		public static final int[] HelpView = R.styleable.HelpView;
		public static final int HelpView_pages = R.styleable.HelpView_pages;
		public static final int HelpView_holes = R.styleable.HelpView_holes;

		public static final int[] HoleView = R.styleable.HoleView;
		public static final int HoleView_holeRadius = R.styleable.HoleView_holeRadius;
		public static final int HoleView_maskColor = R.styleable.HoleView_maskColor;

		public static final int[] EqSeekBar = R.styleable.EqSeekBar;
		public static final int EqSeekBar_centerOrigin = R.styleable.EqSeekBar_centerOrigin;
		public static final int EqSeekBar_orientation = R.styleable.EqSeekBar_orientation;
		public static final int EqSeekBar_trackEndInset = R.styleable.EqSeekBar_trackEndInset;
		public static final int EqSeekBar_thumb = R.styleable.EqSeekBar_thumb;
		public static final int EqSeekBar_trackThickness = R.styleable.EqSeekBar_trackThickness;

		public static final int[] ColorPaint = R.styleable.ColorPaint;
		public static final int ColorPaint_source = R.styleable.ColorPaint_source;

		/**
		 * These indexes, like all the others, are positions in the SeekArc array, not attribute
		 * ids.
		 */
		public static final int[] SeekArc = R.styleable.SeekArc;
		public static final int SeekArc_thumb = R.styleable.SeekArc_thumb;
		public static final int SeekArc_progress = R.styleable.SeekArc_progress;
		public static final int SeekArc_progressWidth = R.styleable.SeekArc_progressWidth;
		public static final int SeekArc_arcWidth = R.styleable.SeekArc_arcWidth;
		public static final int SeekArc_startAngle = R.styleable.SeekArc_startAngle;
		public static final int SeekArc_sweepAngle = R.styleable.SeekArc_sweepAngle;
		public static final int SeekArc_rotation = R.styleable.SeekArc_rotation;
		public static final int SeekArc_roundEdges = R.styleable.SeekArc_roundEdges;
		public static final int SeekArc_touchInside = R.styleable.SeekArc_touchInside;
		public static final int SeekArc_clockwise = R.styleable.SeekArc_clockwise;
		public static final int SeekArc_padding = R.styleable.SeekArc_padding;
		public static final int SeekArc_arcColor = R.styleable.SeekArc_arcColor;
		public static final int SeekArc_progressColor = R.styleable.SeekArc_progressColor;
		public static final int SeekArc_thumbColor = R.styleable.SeekArc_thumbColor;

		/**
		 * A group with one index still needs its array, since the index only has meaning inside
		 * the TypedArray read with it.
		 */
		public static final int[] AnimatedColorFilterImageView = R.styleable.AnimatedColorFilterImageView;
		public static final int AnimatedColorFilterImageView_animation = R.styleable.AnimatedColorFilterImageView_animation;

		public static final int[] ColorFilterFloatingActionButton = R.styleable.ColorFilterFloatingActionButton;
		public static final int ColorFilterFloatingActionButton_normalColor = R.styleable.ColorFilterFloatingActionButton_normalColor;
		public static final int ColorFilterFloatingActionButton_iconColor = R.styleable.ColorFilterFloatingActionButton_iconColor;

		/**
		 * Names in this group and in ColorBitmap differ from the R entries they copy, so match
		 * them by the R field on the right; their indexes still fit only their own group's array.
		 */
		public static final int[] COLOR_FILTER_PAINT = R.styleable.ColorFilterPaint;
		public static final int COLOR_TYPE = R.styleable.ColorFilterPaint_colorType;
		public static final int DRAWABLE_FALLBACK_COLOR = R.styleable.ColorFilterPaint_drawableFallbackColor;
		public static final int BACKGROUND_FALLBACK = R.styleable.ColorFilterPaint_backgroundFallback;
		public static final int BACKGROUND_COLOR_TYPE = R.styleable.ColorFilterPaint_backgroundColorType;
		public static final int ICON_COLOR_TYPE = R.styleable.ColorFilterPaint_iconColorType;
		public static final int TEXT_COLOR_TYPE = R.styleable.ColorFilterPaint_textColorType;
		public static final int FALLBACK_COLOR_TYPE = R.styleable.ColorFilterPaint_fallbackColorType;
		public static final int PART = R.styleable.ColorFilterPaint_part;

		public static final int[] ColorBitmap = R.styleable.ColorBitmap;
		/**
		 * These eight indexes go with ColorBitmap only.
		 */
		public static final int fallbackColorName = R.styleable.ColorBitmap_fallbackColorName;
		public static final int textColorName = R.styleable.ColorBitmap_textColorName;
		public static final int filterColorName = R.styleable.ColorBitmap_filterColorName;
		public static final int colorName = R.styleable.ColorBitmap_colorName;
		public static final int altColorName = R.styleable.ColorBitmap_altColorName;
		public static final int drawableName = R.styleable.ColorBitmap_drawableName;
		public static final int primaryResId = R.styleable.ColorBitmap_primaryResId;
		public static final int secondaryResId = R.styleable.ColorBitmap_secondaryResId;
	}

	public static final class AttrIds {
		/**
		 * An attribute resource id, not an index, so it must not be used to read a TypedArray.
		 */
		public static final int seekArcStyle = R.attr.seekArcStyle;
	}

	public static final class Layout {
		public static final int help_view = R.layout.help_view;
	}

	public static final class Id {
		public static final int hole_view = R.id.hole_view;
		public static final int pager = R.id.pager;
		public static final int indicator = R.id.indicator;
		public static final int hideLauncherCheckbox = R.id.hide_launcher_checkbox;
	}

	public static final class Colors {
		/**
		 * Colour resource ids, not colour values; they have to be resolved through the resources
		 * before use.
		 */
		public static final int default_primary = R.color.default_primary;
		public static final int default_secondary = R.color.default_secondary;
		public static final int default_tertiary = R.color.default_tertiary;
	}

	public static final class ColorIds {
		public static final int arcDefault = R.color.seek_arc_default;
	}

	public static final class DrawableIds {
		/**
		 * A drawable resource id, resolved through the resources like the colours above.
		 */
		public static final int seekArcThumb = R.drawable.seek_arc_thumb;
	}

	/**
	 * Despite the group name, these are string resource ids of texts shown to the user;
	 * privacyButton reuses the player's "ok" text, so changing that text changes this button too.
	 */
	public static final class SettingsKeys {
		public static final int uiPackage = R.string.ui_package;
		public static final int welcomeMessage = R.string.skin_welcome_message;
		public static final int playerCompatible = R.string.skin_player_compatible;
		public static final int playerIncompatible = R.string.skin_player_incompatible;
		public static final int playerNotInstalled = R.string.skin_player_not_installed;
		public static final int launchButton = R.string.skin_launch_button;
		public static final int updateButton = R.string.skin_update_button;
		public static final int installButton = R.string.skin_install_button;
		public static final int launcherToggledToast = R.string.skin_launcher_toggled;
		public static final int privacyTitle = R.string.license_privacy_title;
		public static final int privacyMessage = R.string.privacy_policy_text;
		public static final int privacyButton = R.string.ok;
	}
}
