/*
 * Turns drawable resources into color-tinted bitmaps and installs them on views as backgrounds,
 * images, seek bar thumbs, check box buttons or text colors. loadAttributes reads color names and
 * two resource ids from XML attributes and splits each resource into a slot. The apply methods
 * then resolve the current color, compose bitmaps with composeBitmap, share them through
 * ImageCacheUtils under string keys, and wrap them in state lists or layers. The stale flag and
 * each slot's lastColor let repeated calls return early while the color is unchanged, and
 * applyPrimary and applySecondary set stale so the next call rebuilds. loadAttributes must run
 * first, because it sets the context and resources the other methods read.
 */
package com.galrovex.nrg.skins.ui.color.bitmap;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galrovex.nrg.skins.StyleAttrs.Styleable;
import com.galrovex.nrg.skins.ui.color.filter.ColorFilterPaint;
import com.galrovex.nrg.skins.utils.ImageCacheUtils;
import com.galrovex.nrg.skins.utils.ImageUtils;

@SuppressWarnings("deprecation")
public class ColorBitmapPaint {

	protected final Paint paint = new Paint();
	protected static boolean hasSdk17;
	/**
	 * Static, so it is shared by all instances: the first instance to run loadAttributes fills it,
	 * and composeBitmap uses it for every later bitmap on API 17 and up.
	 */
	protected static DisplayMetrics metrics;

	protected Context context;

	protected String colorName;
	protected String altColorName;
	protected String fallbackColorName;
	protected String drawableName;
	protected String textColorName;
	protected String filterColorName;
	protected int filterColor;
	/**
	 * Holds the color applyTextColor last checked; together with stale and textStale it lets that
	 * method skip repeat work.
	 */
	protected int lastTextColor;
	protected Resources resources;

	static {
		hasSdk17 = Build.VERSION.SDK_INT >= 17;
	}

	/**
	 * Holds one resource after loadSlot has split it. A layer list of three or more layers is kept
	 * whole in layer, with drawable and altDrawable null. Otherwise drawable is the resource or
	 * its first layer, and altDrawable is its second layer if it has one. lastColor stays 0 until
	 * a drawable has been built for the slot.
	 */
	private final class DrawableSlot {
		protected int resId;
		protected Drawable drawable;
		protected Drawable altDrawable;
		protected LayerDrawable layer;
		protected int lastColor = 0;
	}

	protected DrawableSlot primarySlot = new DrawableSlot();
	protected DrawableSlot secondarySlot = new DrawableSlot();
	/**
	 * While true, isChanged, isColorChanged and hasNewColor report a change for both slots. A
	 * build clears it and applySlot sets it again.
	 */
	public boolean stale = true;
	/**
	 * Starts true so the first applyTextColor call always sets the color.
	 */
	private boolean textStale = true;

	public final void loadAttributes(Context context, AttributeSet attrs) {
		resources = context.getResources();
		this.context = context;
		if (metrics == null) {
			metrics = resources.getDisplayMetrics();
		}

		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));

		Resources r = context.getResources();
		// The typed array is recycled at the end of this method, after every value has been read.
		TypedArray a = context.obtainStyledAttributes(attrs, Styleable.ColorBitmap);

		fallbackColorName = a.getString(Styleable.fallbackColorName);
		textColorName = a.getString(Styleable.textColorName);
		filterColorName = a.getString(Styleable.filterColorName);
		colorName = a.getString(Styleable.colorName);
		altColorName = a.getString(Styleable.altColorName);
		drawableName = a.getString(Styleable.drawableName);

		// -1 marks a missing attribute, and loadSlot then leaves the slot empty.
		primarySlot.resId = a.getResourceId(Styleable.primaryResId, -1);
		loadSlot(r, primarySlot);

		secondarySlot.resId = a.getResourceId(Styleable.secondaryResId, -1);
		loadSlot(r, secondarySlot);

		a.recycle();
	}

	/**
	 * Resetting layer and altDrawable before reading means a reload drops pieces left by the
	 * previous resource. For example, a two-layer list gives drawable = layer 0 and altDrawable =
	 * layer 1, while a five-layer list is kept whole in layer.
	 */
	private static void loadSlot(Resources r, DrawableSlot slot) {
		if (slot.resId != -1) {
			slot.drawable = r.getDrawable(slot.resId);
			slot.layer = null;
			slot.altDrawable = null;
			if (slot.drawable instanceof LayerDrawable) {
				LayerDrawable ld = (LayerDrawable) slot.drawable;
				if (ld.getNumberOfLayers() > 2) {
					slot.layer = (LayerDrawable) slot.drawable;
					slot.drawable = null;
				} else {
					slot.drawable = ld.getDrawable(0);
					if (ld.getNumberOfLayers() > 1) {
						slot.altDrawable = ld.getDrawable(1);
					}
				}
			}
		}
	}

	// Draws the background, tints it with the color and draws the filter on top.
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private static Bitmap composeBitmap(int width, int height, int color,
			Drawable background, Drawable filter) {
		// Bitmap.createBitmap rejects zero and negative sizes, so an empty or unknown size becomes
		// 1 pixel.
		if (width <= 0) {
			width = 1;
		}
		if (height <= 0) {
			height = 1;
		}
		Rect bounds = new Rect(0, 0, width, height);
		Bitmap bitmap;
		// The overload that takes DisplayMetrics gives the bitmap the display's density.
		if (hasSdk17) {
			bitmap = Bitmap.createBitmap(metrics, width, height,
					Config.ARGB_8888);
		} else {
			bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		}

		Canvas cv = new Canvas(bitmap);
		if (background != null) {
			background.setBounds(0, 0, width, height);
			background.draw(cv);
		}
		PaintDrawable pd = new PaintDrawable(color);
		Paint p = pd.getPaint();
		// SRC_IN keeps the fill only where the background left pixels, so the color takes the
		// background's shape and alpha; with no background the canvas stays transparent.
		p.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		cv.drawRect(bounds, p);

		// The filter is drawn with its own paint after the tint, so it stays untinted on top.
		if (filter != null) {
			filter.setBounds(0, 0, width, height);
			filter.draw(cv);
		}
		return bitmap;
	}

	/**
	 * Looks the drawable up by name in the given package. Layer 0 is the background, and the
	 * filter is layer 1, or layer 2 when the list has three or more layers, so a three-layer list
	 * uses layers 0 and 2 and skips layer 1.
	 */
	public static Bitmap loadLayerBitmap(String resName, String packageName,
			Resources r, int color) {

		LayerDrawable ld = (LayerDrawable) r.getDrawable(r.getIdentifier(
				resName, "drawable", packageName));

		int filterLayer = 1;
		if (ld.getNumberOfLayers() > 2) {
			filterLayer = 2;
		}

		Bitmap bitmap = composeBitmap(ld.getIntrinsicWidth(),
				ld.getIntrinsicHeight(), color, ld.getDrawable(0),
				ld.getDrawable(filterLayer));
		BitmapDrawable d = new BitmapDrawable(r, bitmap);

		return d.getBitmap();
	}

	public final void applyTextColor(TextView textView) {

		// resolveColor maps "text" to ImageUtils.getSecondaryColor().
		int color = getColorByName("text");
		int checkColor = TextUtils.isEmpty(textColorName) ? color
				: getColorByName(textColorName);
		// The check uses the textColorName color, or the "text" color when none is named, even
		// when filterColorName also picks a color.
		if (lastTextColor == checkColor && !stale && !textStale) {
			return;
		}

		textStale = false;
		lastTextColor = checkColor;

		// A filterColor of 0 means unset, so it takes the same default that getColorByName uses.
		// With no textColorName, getColorByName gets an empty name here and returns that default,
		// not the "text" color.
		if (!TextUtils.isEmpty(filterColorName)) {
			if (filterColor == 0) {
				filterColor = 0xff757575;
			}
			ColorFilterPaint.setTextColorStates(textView,
					getColorByName(textColorName),
					getColorByName(filterColorName), filterColor);
		} else if (!TextUtils.isEmpty(textColorName)) {
			textView.setTextColor(getColorByName(textColorName));
		} else {
			textView.setTextColor(color);
		}
	}

	/**
	 * For a plain slot, both bitmaps come from the same drawable pair and differ only in color.
	 * For a layered slot, the normal bitmap uses layers 0 and 2, the pressed one uses layers 1 and
	 * 3, and layer 4 is added untinted, so such a list needs five layers. The "02_" and "13_"
	 * prefixes plus the slot id keep the two bitmaps and the two slots apart in the cache.
	 */
	private Drawable buildStateDrawable(int bgColor, int selColor,
			int width, int height, boolean addSelected,
			DrawableSlot slot) {

		Drawable backup;
		Drawable backupAlt;
		Drawable back;
		Drawable backAlt;
		Drawable on;

		if (slot.layer == null) {
			backup = back = slot.drawable;
			backupAlt = backAlt = slot.altDrawable;
			on = null;
		} else {
			backup = slot.layer.getDrawable(0);
			backupAlt = slot.layer.getDrawable(2);
			back = slot.layer.getDrawable(1);
			backAlt = slot.layer.getDrawable(3);
			on = slot.layer.getDrawable(4);
		}

		BitmapDrawable backDr = getCachedDrawable(bgColor, backup, backupAlt,
				width, height,
				buildCacheKey(bgColor, width, height, "02_" + slot.resId));

		BitmapDrawable pressDr = getCachedDrawable(selColor, back, backAlt,
				width, height,
				buildCacheKey(selColor, width, height, "13_" + slot.resId));

		Drawable colorDrawable;
		// In a state list the first matching entry wins, so the pressed, focused and selected
		// entries must come before the plain enabled entry. Layer 4, when present, serves the
		// disabled state.
		if (addSelected) {
			StateListDrawable sld2 = new StateListDrawable();
			// 02, 13
			sld2.addState(new int[] { android.R.attr.state_pressed,
					android.R.attr.state_enabled }, pressDr);
			sld2.addState(new int[] { android.R.attr.state_focused,
					android.R.attr.state_enabled }, pressDr);
			sld2.addState(new int[] { android.R.attr.state_selected,
					android.R.attr.state_enabled }, pressDr);
			sld2.addState(new int[] { android.R.attr.state_enabled }, backDr);
			if (on != null) {
				sld2.addState(
						new int[] { -android.R.attr.state_enabled }, on);
			}
			colorDrawable = (Drawable) sld2;
		} else {
			// Without state handling, both bitmaps, plus layer 4 if present, are simply stacked.
			colorDrawable = new LayerDrawable(on != null ? new Drawable[] {
					backDr, pressDr, on } : new Drawable[] { backDr, pressDr });
		}
		return colorDrawable;
	}

	public final Drawable getLayerDrawable() {
		return primarySlot.layer;
	}

	public final Drawable createDrawable(Drawable defDrawable, int color) {
		return createDrawableFor(null, defDrawable, color, false, primarySlot);
	}

	private Drawable createSelectableDrawable(View view, Drawable defDrawable,
			int color, DrawableSlot slot) {
		return createDrawableFor(view, defDrawable, color, true, slot);
	}

	private Drawable createDrawableFor(View view, Drawable defDrawable,
			int color, boolean addSelected, DrawableSlot slot) {

		// null means nothing changed, and every caller then keeps the view's current drawable.
		if (!isChanged(color, slot)) {
			return null;
		}

		slot.lastColor = color;
		stale = false;

		int width;
		int height;

		// With no default drawable, the view's background gives the size. A nine-patch with a view
		// uses the view's current size instead of its minimum intrinsic size. An intrinsic size of
		// -1, as from a plain color drawable, becomes a 1x1 bitmap in composeBitmap.
		if (defDrawable == null) {
			width = view.getBackground().getIntrinsicWidth();
			height = view.getBackground().getIntrinsicHeight();
		} else if (defDrawable instanceof NinePatchDrawable && view != null) {
			width = view.getWidth();
			height = view.getHeight();
		} else {
			width = defDrawable.getIntrinsicWidth();
			height = defDrawable.getIntrinsicHeight();
		}

		// The pressed color is the drawableName color if one is named, otherwise a brightened form
		// of the base color.
		if (!TextUtils.isEmpty(drawableName)) {
			return buildStateDrawable(color, getColorByName(drawableName),
					width, height, addSelected, slot);
		} else {
			return buildStateDrawable(color,
					ImageUtils.brightenColor(color), width, height,
					addSelected, slot);
		}
	}

	private boolean isChanged(int color, DrawableSlot slot) {
		return stale || slot.lastColor != color;
	}

	public final boolean isColorChanged(int color) {
		return stale || primarySlot.lastColor != color;
	}

	/**
	 * Compares against the color colorName resolves to now, so a change in the theme colors behind
	 * the name counts as new.
	 */
	public final boolean hasNewColor() {
		return stale || primarySlot.lastColor != getColorByName(colorName);
	}

	private String buildCacheKey(int bgColor, int width, int height,
			String suffix) {
		// The key starts with the primary slot's resource id; callers drawing a slot add its id to
		// the suffix. Example:
		// resId 7, color -1, 48x48 and suffix "02" give "7_-1_48_48_02".
		return primarySlot.resId + "_" + bgColor + "_" + width + "_" + height
				+ "_" + suffix;
	}

	private BitmapDrawable getCachedDrawable(int bgColor,
			Drawable backDrawable, Drawable backAltDrawable, int width,
			int height, String key) {
		// When ImageCacheUtils has nothing under the key, the bitmap is composed and stored under
		// that key.
		BitmapDrawable result = ImageCacheUtils.getDrawable(key);
		if (result == null) {
			Bitmap bitmap = composeBitmap(width, height, bgColor, backDrawable,
					backAltDrawable);
			result = new BitmapDrawable(context.getResources(), bitmap);
			ImageCacheUtils.putDrawable(key, result);
		}
		return result;
	}

	public final void applyPrimary(View view, int newResId) {
		applySlot(view, primarySlot, newResId);
	}

	public final void applySecondary(View view, int newResId) {
		applySlot(view, secondarySlot, newResId);
	}

	/**
	 * A positive id reloads the slot; zero or less clears its drawables but keeps the old resId.
	 * stale is set in both cases, so the next apply rebuilds even if the color is the same.
	 */
	private void applySlot(View view, DrawableSlot slot, int newResId) {
		if (newResId > 0) {
			slot.resId = newResId;
			loadSlot(view.getResources(), slot);
		} else {
			slot.drawable = null;
			slot.altDrawable = null;
			slot.layer = null;
		}
		stale = true;
	}

	public final void applyCheckBox(CheckBox checkBox) {

		int width;
		int height;

		int newColor = getColorByName(colorName);
		if (!isChanged(newColor, primarySlot)) {
			return;
		}

		primarySlot.lastColor = newColor;
		stale = false;

		// Needs a primary layer list of at least four layers: layers 0 and 2 make the unchecked
		// bitmap and layers 1 and 3 the checked one, both in the same color.
		width = primarySlot.layer.getIntrinsicWidth();
		height = primarySlot.layer.getIntrinsicHeight();

		BitmapDrawable backup = getCachedDrawable(newColor,
				primarySlot.layer.getDrawable(0),
				primarySlot.layer.getDrawable(2), width, height,
				buildCacheKey(newColor, width, height, "02"));
		BitmapDrawable on = getCachedDrawable(newColor,
				primarySlot.layer.getDrawable(1),
				primarySlot.layer.getDrawable(3), width, height,
				buildCacheKey(newColor, width, height, "13"));
		StateListDrawable stateList = new StateListDrawable();
		stateList.addState(new int[] { android.R.attr.state_checked }, on);
		stateList.addState(new int[] { -android.R.attr.state_checked }, backup);
		checkBox.setButtonDrawable(stateList);
	}

	public final void applyImage(ImageView imageView) {
		int newColor = getColor();
		Drawable newDrawable = createSelectableDrawable(imageView,
				imageView.getDrawable(), newColor, primarySlot);
		if (newDrawable != null) {
			imageView.setImageDrawable(newDrawable);
		}
	}

	public final void applyView(View view) {
		int newColor = getColor();
		applyBackground(view, newColor);
	}

	public final void applyBackground(View view, int newColor) {
		// The secondary slot is used once it holds a positive resource id; otherwise the primary
		// slot is.
		DrawableSlot slot = secondarySlot.resId > 0 ? secondarySlot
				: primarySlot;
		Drawable newDrawable = createSelectableDrawable(view, view.getBackground(),
				newColor, slot);
		if (newDrawable != null) {
			view.setBackgroundDrawable(newDrawable);
		}
	}

	public final void applySeekBar(SeekBar seekBar) {
		// The view is passed as null, so the size comes from the primary layer's intrinsic size
		// and the nine-patch branch is never taken.
		Drawable newDrawable = createSelectableDrawable(null, primarySlot.layer,
				getColorByName(colorName), primarySlot);
		if (newDrawable != null) {
			// setThumb recomputes the thumb offset from the new drawable's width, so the previous
			// offset is saved and restored.
			int offset = seekBar.getThumbOffset();
			seekBar.setThumb(newDrawable);
			seekBar.setThumbOffset(offset);
		}
	}

	public final int getColor() {
		return getColorByName(colorName);
	}

	public final int getColorByName(String colorName) {
		return resolveColor(context, colorName, 0xff757575);
	}

	/**
	 * "background", "ui" and "text" map to the primary, tertiary and secondary theme colors from
	 * ImageUtils. Any other non-empty name goes to ColorFilterPaint, and null or empty returns
	 * defaultColor.
	 */
	public static int resolveColor(Context context, String colorName,
			int defaultColor) {
		int color = defaultColor;
		if ("background".equals(colorName)) {
			color = ImageUtils.getPrimaryColor();
		} else if ("ui".equals(colorName)) {
			color = ImageUtils.getTertiaryColor();
		} else if ("text".equals(colorName)) {
			color = ImageUtils.getSecondaryColor();
		} else if (!TextUtils.isEmpty(colorName)) {
			color = ColorFilterPaint.getNamedColor(context, colorName);
		}
		return color;
	}

	public final int getAltColor() {
		return getColorByName(altColorName);
	}

}
