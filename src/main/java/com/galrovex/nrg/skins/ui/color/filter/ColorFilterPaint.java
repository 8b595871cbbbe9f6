package com.galrovex.nrg.skins.ui.color.filter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovex.nrg.skins.StyleAttrs;
import com.galrovex.nrg.skins.utils.ImageUtils;
import com.galrovex.nrg.skins.utils.Logger;

/**
 * Tints parts of a view with skin colors. Bits of part choose the parts: 0x01 background, 0x02
 * compound drawables, 0x04 image source, 0x08 one text color, 0x10 or 0x20 text color states, 0x40
 * list divider. Each part caches the last color it applied and skips work while that color is
 * unchanged, unless forced.
 */
public class ColorFilterPaint {

	/** No drawable state color. */
	private static int NO_STATE = Integer.MAX_VALUE;

	/** Paint and color type. */
	private int part;
	/**
	 * These caches start at 0, which is also the "none" color. A first non-forced pass that
	 * resolves to "none" is therefore treated as unchanged.
	 */
	private int drawableColor;
	private int backgroundColor;
	private int textColor;
	private int dividerColor;
	private int currentColor;
	private int lastTextColor;
	private int lastBackColor;

	/** State color. */
	private int stateColor = NO_STATE;

	/** View context. */
	private Context context;

	/** Drawable color type. */
	private String colorType;
	private String drawableFallbackColor;
	private String backgroundFallback;
	private String backgroundColorType;
	private String iconColorType;
	private String textColorType;
	private String fallbackColorType;

	/**
	 * Default constructor.
	 * 
	 * @param context
	 *            Activity.
	 * @param attrs
	 *            Attributes set.
	 */
	public ColorFilterPaint(Context context, AttributeSet attrs) {
		this.context = context;
		TypedArray a = context.obtainStyledAttributes(attrs, StyleAttrs.Styleable.COLOR_FILTER_PAINT);
		colorType = a.getString(StyleAttrs.Styleable.COLOR_TYPE);
		drawableFallbackColor = a.getString(StyleAttrs.Styleable.DRAWABLE_FALLBACK_COLOR);
		backgroundFallback = a.getString(StyleAttrs.Styleable.BACKGROUND_FALLBACK);
		backgroundColorType = a.getString(StyleAttrs.Styleable.BACKGROUND_COLOR_TYPE);
		iconColorType = a.getString(StyleAttrs.Styleable.ICON_COLOR_TYPE);
		textColorType = a.getString(StyleAttrs.Styleable.TEXT_COLOR_TYPE);
		fallbackColorType = a.getString(StyleAttrs.Styleable.FALLBACK_COLOR_TYPE);
		String partName = a.getString(StyleAttrs.Styleable.PART);
		// getString returns the raw text, so it is checked before getInt reads it. Missing or
		// unparsable input falls back to 1, which means background only.
		if (partName!=null && isParsableInt(partName)) {
			this.part = a.getInt(StyleAttrs.Styleable.PART, 1);
		} else {
			this.part = 1;
		}
		// All reads from the TypedArray must come before recycle.
		a.recycle();
	}

	/**
	 * Integer.decode accepts decimal, 0x or # hex, and leading-zero octal, so a value like "0x0C"
	 * parses. Null returns false without logging.
	 */
	private static boolean isParsableInt(String str) {
		boolean result = false;
		if (str!=null) {
			result = true;
			try {
				Integer.decode(str);
			} catch (NumberFormatException nfe) {
				Logger.error("NRG::ColorFilterPaint", "Can't pars integer attribute for color filter parts", nfe);
				result = false;
			} 
		}
		return result;
	}

	/**
	 * Sets the color type for drawable.
	 * 
	 * @param drawable
	 *            Drawable to set the color filter.
	 * @param colorName
	 *            Skin custom color name for custom colors or default names
	 *            (background, text, none) for different color types.
	 */
	public final void applyColorType(Drawable drawable, String colorName) {
		// This call is not forced, so nothing happens when the resolved color equals the last
		// applied one.
		tintDrawable(drawable, colorName, null, false);
	}

	/**
	 * Get finalized drawable with state color support.
	 * 
	 * @param src
	 *            Source drawable.
	 * @param name
	 *            Color name.
	 * @param fallbackColorType
	 *            Fallback color or null.
	 * @param force
	 *            Force apply.
	 * @returns Target drawable.
	 */
	private Drawable tintDrawable(Drawable src, String name, String fallbackColorType, boolean force) {
		// Returns null when src is null, or when the color is unchanged and the call is not
		// forced. It updates currentColor and colorType as a side effect. Without a fallback the
		// filter is applied in place and null is returned.
		Drawable result = null;
		int color = resolveColor(context, name);
		if (src != null && (force || currentColor != color)) {
			currentColor = color;
			colorType = name;
			int state = NO_STATE;
			if (!TextUtils.isEmpty(fallbackColorType)) {
				stateColor = resolveColor(context, fallbackColorType);
				state = stateColor;
			}
			result = createColorFilterDrawable(src, currentColor, state);
		}
		return result;
	}

	/**
	 * Set filter drawable to the view.
	 * 
	 * @param src
	 *            Source drawable.
	 * @param color
	 *            Color filter value.
	 */
	public static void setDrawableColor(Drawable src, int color) {
		// NO_STATE selects the in-place path, so nothing is returned.
		createColorFilterDrawable(src, color, NO_STATE);
	}

	/**
	 * Creates filter drawable.
	 * 
	 * @param src
	 *            Source drawable.
	 * @param color
	 *            Color filter value.
	 * @param stateColor
	 *            Optional state color.
	 * @return Color filter drawable, or null when the filter was applied to
	 *         the source drawable in place.
	 */
	public static Drawable createColorFilterDrawable(Drawable src, int color, int stateColor) {
		Drawable result = null;
		// Without a state color the filter is set on the drawable itself and null is returned. A
		// LayerDrawable with exactly two layers gets only layer 0 tinted; any other drawable is
		// tinted whole.
		if (stateColor == NO_STATE) {
			Drawable target = src;
			if (src instanceof android.graphics.drawable.LayerDrawable) {
				LayerDrawable layers = (LayerDrawable) src;
				target = layers;
				if (layers.getNumberOfLayers() == 2) {
					target = layers.getDrawable(0);
				}
			}
			// A color of 0 comes from "none" and removes any filter. SRC_IN keeps the drawable's
			// alpha and replaces its color.
			if (color == 0) {
				target.clearColorFilter();
			} else {
				target.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		} else {
			// An existing wrapper is unwrapped to its first drawable, so tinting again does not
			// nest wrappers.
			if (!(src instanceof ColorFilterStateDrawable)) {
				result = new ColorFilterStateDrawable(src, color, stateColor);
			} else {
				result = new ColorFilterStateDrawable(((ColorFilterStateDrawable)src).getDrawable(0), color, stateColor);
			}
		}
		return result;
	}

	/**
	 * Obtain ColorFilter by ColorType. Return value is -9079435 (medium grey)
	 * if shouldn't find color
	 * 
	 * @param context
	 *            Layout context.
	 * @param colorName
	 *            Skin custom color name for custom colors or default names
	 *            (background, text, none) for different color types.
	 * @return Color for filter.
	 */
	public static int resolveColor(Context context, String colorName) {
		// "none" resolves to 0, which the filter code treats as clearing. Any other name,
		// including null, is looked up as a color resource.
		int result;
		if ("background".equals(colorName)) {
			result = ImageUtils.getPrimaryColor();
		} else if ("text".equals(colorName)) {
			result = ImageUtils.getSecondaryColor();
		} else if ("ui".equals(colorName)) {
			result = ImageUtils.getTertiaryColor();
		} else if ("none".equals(colorName)) {
			result = 0;
		} else {
			result = getNamedColor(context, colorName);
		}
		return result;
	}

	/**
	 * Get color by name.
	 * 
	 * @param context
	 *            Application context.
	 * @param name
	 *            Color name.
	 * @return Color int value.
	 */
	public static int getNamedColor(Context context, String name) {
		int colorResId;
		// -9079435 is 0xFF757575, an opaque grey. It is returned for an empty name or a missing
		// resource.
		int result = -9079435; // Grey color as fallback
		if (!TextUtils.isEmpty(name)) {
			Resources res = context.getResources();
			try {
				// getIdentifier returns 0 for an unknown name. getColor(0) then throws
				// NotFoundException, which leaves the grey fallback in place.
				colorResId = res.getIdentifier(name, "color", context.getPackageName());
				result = res.getColor(colorResId);
			} catch (Resources.NotFoundException e) {
				Logger.error("", "Fail to get custom color " + name);
			}
		}
		return result;
	}

	/**
	 * Set custom color type.
	 * 
	 * @param name
	 *            Color name.
	 */
	public void setColorType(String name) {
		colorType = name;
	}

	/**
	 * Check whether the color of the current color type differs from the
	 * applied one.
	 * 
	 * @return True if the color has changed.
	 */
	public final boolean isColorChanged() {
		// Compares against the last color applied through tintDrawable or the 0x08 text path.
		// setPart resets it to 0.
		return currentColor != resolveColor(context, colorType);
	}

	@SuppressWarnings("deprecation")
	private void applyTextColors(TextView target, String name, boolean inverted) {
		String fallback;
		int textDefault;
		int textPressed;
		if ("background".equals(name)) {
			fallback = firstNonEmpty(fallbackColorType, "text");
			textPressed = ImageUtils.getPrimaryColor();
			textDefault = resolveColor(context, fallback);
		} else if ("text".equals(name)) {
			fallback = firstNonEmpty(fallbackColorType, "background");
			textPressed = ImageUtils.getSecondaryColor();
			textDefault = resolveColor(context, fallback);
		} else if ("ui".equals(name)) {
			fallback = firstNonEmpty(fallbackColorType, "text_gray");
			textPressed = ImageUtils.getTertiaryColor();
			textDefault = resolveColor(context, fallback);
		} else {
			fallback = firstNonEmpty(fallbackColorType, "ui");
			textPressed = getNamedColor(context, name);
			textDefault = resolveColor(context, fallback);
		}
		// Example: with name "text" and not inverted, the default is the secondary color and the
		// pressed color comes from "background".
		if (!inverted) {
			int tmp = textPressed;
			textPressed = textDefault;
			textDefault = tmp;
		}
		if (lastTextColor != textDefault || lastBackColor != textPressed) {
			lastTextColor = textDefault;
			lastBackColor = textPressed;
			int disabled = -9079435;
			setTextColorStates(target, textDefault, textPressed, disabled);
		}
	}

	/**
	 * 
	 * @param target
	 *            View on which color applies.
	 * @param textDefault
	 *            Default text color.
	 * @param textApplied
	 *            Any second text color.
	 * @param disabled
	 *            Disabled text color.
	 */
	@SuppressWarnings("deprecation")
	public static void setTextColorStates(TextView target, int textDefault, int textApplied, int disabled) {
		// ColorStateList uses the first matching row. Disabled comes first so a disabled view
		// never shows the pressed color. The default row matches only when the view is enabled and
		// not selected, focused or pressed.
		int[][] textStates = new int[][] {
				/* Disabled controls */
				{ -android.R.attr.state_enabled },
				/* Default - (active, not pressed, unselected, enabled) */
				{ -android.R.attr.state_selected, -android.R.attr.state_focused, -android.R.attr.state_pressed,
						android.R.attr.state_enabled },
				/* Selected */
				{ android.R.attr.state_selected },
				/* Focused */
				{ android.R.attr.state_focused },
				/* Pressed */
				{ android.R.attr.state_pressed } };
		int colors[] = new int[] { disabled, textDefault, textApplied, textApplied, textApplied };
		ColorStateList csl = new ColorStateList(textStates, colors);
		target.setTextColor(csl);
	}

	/**
	 * Check if we should tint Compound Drawable for this view.
	 * 
	 * @return Set to true if the view should apply tint for Compound Drawable.
	 */
	public final boolean hasCompoundDrawableTint() {
		// Bit 0x02 requires the target to be a TextView.
		return (part & 0x02) == 0x02;
	}

	/**
	 * Skin the view with application colors.
	 * 
	 * @param target
	 *            View on which color applies.
	 * @param force
	 *            Force apply.
	 * */
	public final void applyColors(View target, boolean force) {
		boolean changed;
		int color;
		String colorName;
		String stateColor;
		/* Prepare background */
		if ((part & 0x01) == 0x01) {
			colorName = firstNonEmpty(backgroundColorType, colorType);
			color = resolveColor(context, colorName);
			if (color != backgroundColor || force) {
				backgroundColor = color;
				stateColor = firstNonEmpty(backgroundFallback, drawableFallbackColor);
				// A null result means the filter was applied in place or nothing changed, so the
				// background is only replaced when a new drawable comes back.
				Drawable drawable = tintDrawable(target.getBackground(), colorName, stateColor, force);
				if (drawable != null) {
					// setBackground exists from API 16; older versions need setBackgroundDrawable.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						target.setBackground(drawable);
					} else {
						target.setBackgroundDrawable(drawable);
					}
				}
			}
		}
		/* Prepare Compound Drawable colors */
		if (hasCompoundDrawableTint()) {
			colorName = firstNonEmpty(iconColorType, colorType);
			color = resolveColor(context, colorName);
			// drawableColor is shared with the 0x04 part. When both bits are set, the later part
			// sees no change unless forced.
			if (drawableColor != color || force) {
				drawableColor = color;
				// The array holds left, top, right and bottom, matching the four arguments used
				// below.
				Drawable[] src = ((TextView) target).getCompoundDrawables();
				Drawable[] result = null;
				stateColor = drawableFallbackColor;
				if (src.length > 0) {
					result = new Drawable[src.length];
					boolean found = false;
					for (int i = 0; i < src.length; i++) {
						if (src[i] != null) {
							// State color is set below Android 3.0 and on Android 5.0+,
							// but not on Android 3.0-4.4
							boolean tintStates;
							// Only Android below 3.0 and 5.0+ get a state fallback passed here.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB // Android 2.x
									|| Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Android 5.0+
								tintStates = true;
							} else { // Android 3.0-4.4.4
								tintStates = false;
							}
							String nextFallbackColor;
							if (tintStates) {
								nextFallbackColor = stateColor;
							} else {
								nextFallbackColor = null;
							}
							Drawable drawable = tintDrawable(src[i], colorName, nextFallbackColor, true);
							if (drawable != null) {
								found = true;
								result[i] = drawable;
							}
						}
					}
					// When no slot returned a new drawable, the compound drawables are not
					// replaced.
					if (!found) {
						result = null;
					}
				}
				if (result != null) {
					((TextView) target).setCompoundDrawablesWithIntrinsicBounds(result[0], result[1], result[2],
							result[3]);
				}
			}
		}
		/* Prepare Source drawable */
		if ((part & 0x04) == 0x04) {
			colorName = firstNonEmpty(iconColorType, colorType);
			color = resolveColor(context, colorName);
			if (drawableColor != color || force) {
				drawableColor = color;
				// Bit 0x04 requires the target to be an ImageView.
				ImageView view = (ImageView) target;
				Drawable drawable = tintDrawable(view.getDrawable(), colorName, drawableFallbackColor, true);
				if (drawable != null) {
					view.setImageDrawable(drawable);
				}
			}
		}
		/* Prepare Text colors for same text color */
		if ((part & 0x08) == 0x08) {
			// 0x08 takes priority over 0x10, and 0x10 over 0x20. This path also updates
			// currentColor and colorType, which isColorChanged reads.
			color = resolveColor(context, firstNonEmpty(textColorType, colorType));
			changed = color != textColor || force;
			textColor = color;
			if (changed) {
				TextView view = (TextView) target;
				colorName = firstNonEmpty(textColorType, colorType);
				currentColor = resolveColor(context, colorName);
				this.colorType = colorName;
				view.setTextColor(currentColor);
			}
		} else if ((part & 0x10) == 0x10) { // Prepare secondary text color
			applyTextColors((TextView) target, firstNonEmpty(textColorType, colorType), false);
		} else if ((part & 0x20) == 0x20) { // Prepare secondary text color
			applyTextColors((TextView) target, firstNonEmpty(textColorType, colorType), true);
		}
		/* Prepare ListView divider */
		if ((part & 0x40) == 0x40) {
			// Bit 0x40 requires a ListView that has a divider set.
			color = resolveColor(context, firstNonEmpty(iconColorType, colorType));
			if (dividerColor != color || force) {
				dividerColor = color;
				((ListView) target).getDivider().setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Null and "" both count as empty and select def.
	 */
	private static String firstNonEmpty(String pref, String def) {
		return !TextUtils.isEmpty(pref)?
				pref
				: def;
	}

	/** @param part - View part for colorize */
    public void setPart(int part) {
		// Clearing the applied color makes the next check see a change, unless the new color
		// resolves to 0.
		this.currentColor = 0;
        this.part = part;
    }
    
    /** @return Preparing view part */
    public int getPart() {
        return part;
    }

	public final String getColorType() {
		return colorType;
	}

}
