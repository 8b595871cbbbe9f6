/*
 * Builds theme-tinted bitmaps and state lists for buttons, check boxes, image views, list dividers
 * and text views, using colors read from ImageUtils. init reads the drawable resource and string
 * attributes, and setDrawableRes, setStateRes and setDrawableResWithFallback swap the drawables
 * later and mark the instance dirty. Each apply method rebuilds only when dirty is set or the
 * color it reads differs from the one it cached, then renders bitmaps through renderBitmap and
 * installs them on the view. The dirty flag and lastColor are shared by all apply methods of one
 * instance, and recycle frees the bitmaps of the latest build.
 */
package com.galrovex.nrg.player.ui.color;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.StyleAttrs;
import com.galrovex.nrg.player.utils.ImageUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class ColorView {
	/**
	 * Anti-aliased paint shared by every render; init gives it SRC_IN, so a mask bitmap drawn with
	 * it keeps only the pixels where the base drawable is already opaque.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Set in init; applyImageDrawable resolves its color through it, so init must run first.
	 */
	private Resources resources;

	// drawable resources

	private Drawable primaryDrawable;

	/**
	 * Multi-layer drawable whose layers are read by fixed index; when non-null the apply methods
	 * take the state-list path and primaryDrawable is null.
	 */
	private LayerDrawable layerDrawable;

	/**
	 * Overlay drawn in its own colors on top of the tinted base; null means no overlay.
	 */
	private Drawable secondaryDrawable;

	// resize info
	private float density;

	// mask bitmap
	private Bitmap maskBitmap;

	/**
	 * Attribute index 2; picks the colors used by applyTextColor and applyTextViewColor.
	 */
	private String colorTarget;

	/**
	 * Attribute index 3; chooses the color for applyCheckBoxDrawable and applyImageDrawable.
	 */
	private String colorName;

	/**
	 * Attribute index 1; "left", "top" or "right" place the button's compound drawable, and any
	 * other value, null included, puts it at the bottom.
	 */
	private String compoundPosition;

	// cached bitmaps
	private Bitmap cachedBitmap;

	/**
	 * Bitmaps of the latest state-list build, freed by recycle.
	 */
	private ArrayList bitmaps = new ArrayList();

	/**
	 * Text color last set by applyButtonBackground, compared to skip redundant rebuilds.
	 */
	private int textColor;

	/**
	 * Forces the next apply call to rebuild even if the color matches; whichever apply method runs
	 * clears it, so one rebuild consumes it for all.
	 */
	public boolean dirty = true;
	/**
	 * As an ARGB int, -1 is opaque white, so a first build in white still happens only because
	 * dirty starts true.
	 */
	public int lastColor = -1;
	/**
	 * Second color of applyTextColor's last state list.
	 */
	private int lastSecondaryColor;
	/**
	 * Main text color last set, shared by applyTextColor and applyTextViewColor; starts at 0.
	 */
	private int lastTextColor;

	/**
	 * Maps a name to a theme color: "background" to the primary, "ui" to the secondary, "text" to
	 * the element color; null or any other name falls back to the text_gray resource.
	 */
	private static int resolveColor(final Resources resources,
			final String colorName) {
		if ("background".equals(colorName)) {
			return ImageUtils.getColorPrimary();
		} else if ("ui".equals(colorName)) {
			return ImageUtils.getColorSecondary();
		} else if ("text".equals(colorName)) {
			return ImageUtils.getColorElement();
		} else {
			return resources.getColor(R.color.text_gray);
		}
	}

	/**
	 * Renders with this instance's density and shared paint.
	 */
	private Bitmap createStateBitmap(int width, int height, final boolean useDensity,
			final int color, final Drawable primary, final Drawable secondary,
			final Bitmap maskBitmap) {
		return renderBitmap(width, height, useDensity, color, primary, secondary, maskBitmap, density, paint);
	}

	/**
	 * Returns a bitmap of the base drawable recolored to color, optionally masked, with the
	 * overlay drawn on top. With useDensity the sizes are multiplied by density and truncated,
	 * e.g. 24 at density 1.5 gives 36 and 25 gives 37.
	 */
	public static Bitmap renderBitmap(int width, int height, final boolean useDensity,
			final int color, final Drawable primary, final Drawable secondary,
			final Bitmap maskBitmap, final float density,
			final Paint paint) {
		if (useDensity) {
			width = (int) (width * density);
			height = (int) (height * density);
		}
		// Bitmap.createBitmap rejects a size below one, which occurs before layout or with a
		// drawable that has no intrinsic size.
		if (width <= 0) {
			width = 1;
		}
		if (height <= 0) {
			height = 1;
		}
		final Rect drawRect = new Rect(0, 0, width, height);
		final Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		// draw base drawable
		primary.setBounds(0, 0, width, height);
		// The base drawable's pixels set the alpha that the color fill or mask is clipped to.
		primary.draw(canvas);
		if (null == maskBitmap) {
			// An SRC_IN fill replaces the base's colors with color while keeping its alpha, so
			// transparent areas stay transparent.
			final Paint basePaint = (new PaintDrawable(color)).getPaint();
			basePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawRect(drawRect, basePaint);
		} else {
			// draw mask bitmap
			canvas.drawBitmap(maskBitmap, 0, 0, paint);
		}
		// draw overlay drawable
		if (null != secondary) {
			// Drawn after tinting, so the overlay keeps its own colors.
			secondary.setBounds(0, 0, width, height);
			secondary.draw(canvas);
		}
		return bitmap;
	}

	/**
	 * Builds a two-bitmap state list from a layer set of at least five layers: layers 0 and 2
	 * tinted with primaryColor for the normal state, layers 1 and 3 tinted with
	 * ImageUtils.tintColor(primaryColor) for pressed, and layer 4 shown untinted when disabled.
	 * Without a layer set only recycle runs.
	 */
	private void applyStateDrawable(final ImageView imageView,
			final int primaryColor, final int width, final int height) {
		// Frees the bitmaps of the previous build before new ones replace them.
		recycle();

		if (layerDrawable != null) {
			final Bitmap basePrimary = createStateBitmap(width, height, true, primaryColor,
					layerDrawable.getDrawable(0), layerDrawable.getDrawable(2),
					null);
			final Bitmap highlightedPrimary = createStateBitmap(width, height, true,
					ImageUtils.tintColor(primaryColor), layerDrawable.getDrawable(1), layerDrawable
							.getDrawable(3), null);
			bitmaps.clear();
			bitmaps.add(basePrimary);
			bitmaps.add(highlightedPrimary);
			final StateListDrawable stateDrawable = new StateListDrawable();
			stateDrawable.addState(new int[] { -android.R.attr.state_enabled },
					layerDrawable.getDrawable(4));
			// StateListDrawable uses the first matching set, so pressed must come before the plain
			// enabled entry, which a pressed view also matches.
			stateDrawable.addState(new int[] { android.R.attr.state_pressed,
					android.R.attr.state_enabled },
					new BitmapDrawable(highlightedPrimary));
			stateDrawable.addState(new int[] { android.R.attr.state_enabled },
					new BitmapDrawable(basePrimary));
			imageView.setImageDrawable(stateDrawable);
		}
	}

	/**
	 * With a single base drawable, builds three bitmaps for pressed, selected and plain enabled
	 * states; with a layer set, defers to applyStateDrawable with the element color and does not
	 * use the three color arguments. Rebuilds only when dirty or the element color changed.
	 */
	private void applyColorToImage(final ImageView imageView, final int enabled,
			final int disabled, final int selected) {

		final int secondaryColor = ImageUtils.getColorElement();

		if (dirty || lastColor != secondaryColor) {
			lastColor = secondaryColor;
			dirty = false;

			int w;
			int h;

			// Without a foreground drawable the background's intrinsic size is used, for a
			// nine-patch the laid-out view size since it stretches, otherwise the drawable's
			// intrinsic size; all are scaled by density later.
			if (imageView.getDrawable() == null) {
				w = imageView.getBackground().getIntrinsicWidth();
				h = imageView.getBackground().getIntrinsicHeight();
			} else if (imageView.getDrawable() instanceof NinePatchDrawable) {
				w = imageView.getWidth();
				h = imageView.getHeight();
			} else {
				w = imageView.getDrawable().getIntrinsicWidth();
				h = imageView.getDrawable().getIntrinsicHeight();
			}

			if (null == layerDrawable) {
				recycle();

				final Bitmap basePrimary = createStateBitmap(w, h, true, disabled,
						primaryDrawable, secondaryDrawable, null);
				final Bitmap selectedPrimary = createStateBitmap(w, h, true,
						enabled, primaryDrawable, secondaryDrawable, null);
				final Bitmap highlightedPrimary = createStateBitmap(w, h,
						true, selected, primaryDrawable,
						secondaryDrawable, null);
				bitmaps.clear();
				bitmaps.add(basePrimary);
				bitmaps.add(selectedPrimary);
				bitmaps.add(highlightedPrimary);
				final StateListDrawable stateDrawable = new StateListDrawable();
				// Pressed gets the selected color, selected the disabled color, any other enabled
				// state the enabled color; e.g. applyImageDefault passes element, primary,
				// primary, so pressed and selected show primary and the rest element.
				stateDrawable.addState(new int[] { android.R.attr.state_pressed,
						android.R.attr.state_enabled },
						new BitmapDrawable(highlightedPrimary));
				stateDrawable.addState(new int[] { android.R.attr.state_selected,
						android.R.attr.state_enabled }, new BitmapDrawable(
						basePrimary));
				stateDrawable
						.addState(new int[] { android.R.attr.state_enabled },
								new BitmapDrawable(selectedPrimary));
				imageView.setImageDrawable(stateDrawable);
			} else {
				applyStateDrawable(imageView, secondaryColor, w, h);
			}
		}
	}

	/**
	 * Must run before any apply call: reads density, attributes 0 to 3 of StyleAttrs.styleable,
	 * and loads the drawable. A non-layer drawable becomes primaryDrawable with no overlay; a
	 * missing attribute (-1) leaves all drawables null.
	 */
	public final void init(final Context context, final AttributeSet attrs) {
		resources = context.getResources();
		// retrieve display params
		density = context.getResources().getDisplayMetrics().density;

		// set up alpha drawing
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		Resources res = context.getResources();

		final TypedArray a = context.obtainStyledAttributes(attrs,
				StyleAttrs.styleable);

		compoundPosition = a.getString(1);

		colorTarget = a.getString(2);

		colorName = a.getString(3);

		// init drawables
		int primaryDrawableRes = a
				.getResourceId(0, -1);
		if (primaryDrawableRes != -1) {
			primaryDrawable = res.getDrawable(primaryDrawableRes);
			// More than two layers are kept as a layer set; one or two are split into base (0) and
			// overlay (1, when present).
			if (primaryDrawable instanceof LayerDrawable) {
				LayerDrawable d = (LayerDrawable) primaryDrawable;
				int layers = d.getNumberOfLayers();
				if (layers > 2) {
					layerDrawable = (LayerDrawable) primaryDrawable;
					primaryDrawable = null;
				} else {
					primaryDrawable = d.getDrawable(0);
					secondaryDrawable = layers > 1 ? d.getDrawable(1) : null;
				}
			}
		}
		// A TypedArray has to be recycled once its values are read.
		a.recycle();
	}

	/**
	 * Paints a background tinted with the primary color at the view's pixel size, so sizes are not
	 * scaled (useDensity false); it also rebuilds when cachedBitmap no longer matches the view's
	 * size. A layer set must have six layers: 0 to 2 are bases and 3 to 5 their overlays, the
	 * pressed pair tinted with ImageUtils.tintColor.
	 */
	protected final void applyBackground(final View view) {
		final int primary = ImageUtils.getColorPrimary();
		if (dirty || lastColor != primary
				|| (cachedBitmap != null && (cachedBitmap.getWidth() != view
						.getWidth() || cachedBitmap.getHeight() != view
						.getHeight()))) {
			lastColor = primary;
			dirty = false;
			final int w = view.getWidth();
			final int h = view.getHeight();
			recycle();

			if (null == layerDrawable) {
				cachedBitmap = createStateBitmap(w, h, false, primary, primaryDrawable,
						secondaryDrawable, maskBitmap);
				view.setBackgroundDrawable(new BitmapDrawable(cachedBitmap));
			} else {
				final Bitmap basePrimary = createStateBitmap(w, h, false, primary,
						layerDrawable.getDrawable(0), layerDrawable
								.getDrawable(3), null);
				final Bitmap selectedPrimary = createStateBitmap(w, h, false,
						primary, layerDrawable.getDrawable(1),
						layerDrawable.getDrawable(4), null);
				final Bitmap highlightedPrimary = createStateBitmap(w, h,
						false, ImageUtils.tintColor(primary),
						layerDrawable.getDrawable(2), layerDrawable
								.getDrawable(5), null);

				bitmaps.clear();
				bitmaps.add(basePrimary);
				bitmaps.add(selectedPrimary);
				bitmaps.add(highlightedPrimary);

				final StateListDrawable stateDrawable = new StateListDrawable();
				// Neither focused, selected nor pressed shows the layer 1/4 bitmap; selected alone
				// shows layer 0/3; pressed shows layer 2/5. A focused view that is not pressed
				// matches no set.
				stateDrawable.addState(new int[] {
						-android.R.attr.state_focused,
						-android.R.attr.state_selected,
						-android.R.attr.state_pressed },
						new BitmapDrawable(selectedPrimary));
				stateDrawable.addState(new int[] {
						-android.R.attr.state_focused,
						android.R.attr.state_selected,
						-android.R.attr.state_pressed }, new BitmapDrawable(
						basePrimary));
				stateDrawable.addState(new int[] { android.R.attr.state_pressed },
						new BitmapDrawable(highlightedPrimary));
				view.setBackgroundDrawable(stateDrawable);
			}
		}
	}

	/**
	 * Exactly two layers split into base and overlay, any other layer count is kept as a layer
	 * set, and a plain drawable becomes the base while layerDrawable and secondaryDrawable keep
	 * their values. An id of 0 or less clears the base and the layer set. Always marks the
	 * instance dirty.
	 */
	public final void setDrawableRes(final View view, final int resId) {
		if (resId > 0) {
			primaryDrawable = view.getResources().getDrawable(resId);
			if (primaryDrawable instanceof LayerDrawable) {
				LayerDrawable d = (LayerDrawable) primaryDrawable;
				int layers = d.getNumberOfLayers();
				if (layers == 2) {
					primaryDrawable = d.getDrawable(0);
					secondaryDrawable = d.getDrawable(1);
					layerDrawable = null;
				} else {
					layerDrawable = d;
					primaryDrawable = null;
				}
			}
		} else {
			primaryDrawable = null;
			layerDrawable = null;
		}

		dirty = true;
	}

	/**
	 * Picks resId if nonzero, else disabledFallback if nonzero, else fallback if nonzero, else
	 * selectedFallback; e.g. (0, 5, 0, 7) gives 5 and (0, 0, 0, 7) gives 7. invalidate then lets
	 * the view rebuild with it.
	 */
	public final void setDrawableResWithFallback(final View view, int resId,
			int fallback, int disabledFallback, int selectedFallback) {

		if (0 == resId) {
			if (0 == disabledFallback) {
				if (0 != fallback) {
					disabledFallback = fallback;
				} else {
					disabledFallback = selectedFallback;
				}
			}
		} else {
			disabledFallback = resId;
		}

		setDrawableRes(view, disabledFallback);
		view.invalidate();
	}

	/**
	 * Sets a compound drawable tinted with the secondary color. A layer set gives a state list
	 * sized to the button (layer 4 disabled, layers 1 and 3 tinted by ImageUtils.tintColor when
	 * pressed, layers 0 and 2 otherwise); a base drawable alone gives one bitmap sized from
	 * secondaryDrawable, so an overlay is needed there. With neither, d stays null and the
	 * compound drawable is cleared.
	 */
	public final void applyButtonDrawable(final Button button) {
		final int secondaryColor = ImageUtils.getColorSecondary();

		if (dirty || lastColor != secondaryColor) {
			lastColor = secondaryColor;
			dirty = false;

			Drawable d = null;

			if (layerDrawable != null || primaryDrawable != null) {
				recycle();

				if (layerDrawable != null) {
					int w = button.getWidth();
					int h = button.getHeight();

					final Bitmap basePrimary = createStateBitmap(w, h, true, secondaryColor,
							layerDrawable.getDrawable(0), layerDrawable
									.getDrawable(2), null);
					final Bitmap highlightedPrimary = createStateBitmap(w, h, true,
							ImageUtils.tintColor(secondaryColor),
							layerDrawable.getDrawable(1), layerDrawable
									.getDrawable(3), null);

					bitmaps.clear();
					bitmaps.add(basePrimary);
					bitmaps.add(highlightedPrimary);

					StateListDrawable stateDrawable = new StateListDrawable();
					d = stateDrawable;
					stateDrawable.addState(new int[] {
							-android.R.attr.state_enabled }, layerDrawable
							.getDrawable(4));
					stateDrawable.addState(new int[] {
							android.R.attr.state_pressed,
							android.R.attr.state_enabled }, new BitmapDrawable(
							highlightedPrimary));
					stateDrawable.addState(new int[] {
							android.R.attr.state_enabled }, new BitmapDrawable(
							basePrimary));
				} else {
					cachedBitmap = createStateBitmap(secondaryDrawable
							.getIntrinsicWidth(), secondaryDrawable
							.getIntrinsicHeight(), true, secondaryColor, primaryDrawable,
							secondaryDrawable, null);
					d = new BitmapDrawable(cachedBitmap);
				}
			}

			if ("left".equals(compoundPosition)) {
				button.setCompoundDrawablesWithIntrinsicBounds(d, null, null,
						null);
			} else if ("top".equals(compoundPosition)) {
				button.setCompoundDrawablesWithIntrinsicBounds(null, d, null,
						null);
			} else if ("right".equals(compoundPosition)) {
				button.setCompoundDrawablesWithIntrinsicBounds(null, null, d,
						null);
			} else {
				button.setCompoundDrawablesWithIntrinsicBounds(null, null,
						null, d);
			}
		}
	}

	/**
	 * Needs a layer set of at least four layers: checked shows layers 1 and 3, unchecked layers 0
	 * and 2, both tinted with the color named by colorName and sized from the layer set's
	 * intrinsic size.
	 */
	public final void applyCheckBoxDrawable(final CheckBox checkBox) {
		int color = resolveColor(checkBox.getResources(), colorName);

		if (dirty || lastColor != color) {
			// Caches are updated before the view is touched, so any call back into this method
			// during the update finds nothing to rebuild.
			lastColor = color;
			dirty = false;

			int w = layerDrawable.getIntrinsicWidth();
			int h = layerDrawable.getIntrinsicHeight();
			recycle();

			BitmapDrawable d1;
			BitmapDrawable d2;

			Bitmap b1 = createStateBitmap(w, h, true, color, layerDrawable.getDrawable(0),
					layerDrawable.getDrawable(2), null);
			Bitmap b2 = createStateBitmap(w, h, true, color, layerDrawable.getDrawable(1),
					layerDrawable.getDrawable(3), null);

			d1 = new BitmapDrawable(b2);
			d2 = new BitmapDrawable(b1);

			bitmaps.clear();
			bitmaps.add(b2);
			bitmaps.add(b1);

			final StateListDrawable stateDrawable = new StateListDrawable();

			stateDrawable.addState(new int[] { android.R.attr.state_checked },
					d1);
			stateDrawable.addState(new int[] { -android.R.attr.state_checked },
					d2);

			checkBox.setButtonDrawable(stateDrawable);
		}
	}

    /**
     * Uses the view's current drawable size and the secondary color; needs a drawable on the view,
     * and a state list is built only when a layer set is present.
     */
    protected final void applyImageColor(final ImageView imageView) {
        final int color = ImageUtils.getColorSecondary();

        if (dirty || lastColor != color) {
            lastColor = color;
            dirty = false;

            int w = imageView.getDrawable().getIntrinsicWidth();
            int h = imageView.getDrawable().getIntrinsicHeight();

            applyStateDrawable(imageView, color, w, h);
        }
    }

	/**
	 * Tints the divider in place with a dimmed primary color; SRC_IN keeps the divider's alpha.
	 * Nothing is cached, so it applies on every call, while still clearing dirty for the other
	 * methods.
	 */
	public final void applyListDivider(final ListView listView) {
		final int color = ImageUtils.dimColor(ImageUtils.getColorPrimary());

		dirty = false;

		// can throw npe
		listView.getDivider().setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Chooses a color pair from colorTarget: "background" gives primary then element, "text"
	 * element then primary, "ui" secondary then white, anything else text_gray then secondary.
	 */
	public final void applyTextColor(final TextView textView) {
		int enabled;
		int disabled;

		if ("background".equals(colorTarget)) {
			enabled = ImageUtils.getColorPrimary();
			disabled = ImageUtils.getColorElement();
		} else if ("text".equals(colorTarget)) {
			enabled = ImageUtils.getColorElement();
			disabled = ImageUtils.getColorPrimary();
		} else if ("ui".equals(colorTarget)) {
			enabled = ImageUtils.getColorSecondary();
			disabled = Color.WHITE;
		} else {
			enabled = textView.getResources().getColor(R.color.text_gray);
			disabled = ImageUtils.getColorSecondary();
		}

		// First match wins: disabled uses text_gray_disable, enabled with none of selected,
		// focused or pressed uses enabled, and each of those three states uses disabled. Both
		// caches start at 0, so a first call whose two colors are both 0 sets nothing.
		if (lastTextColor != enabled || lastSecondaryColor != disabled) {
			lastTextColor = enabled;
			lastSecondaryColor = disabled;
			// different colors for normal and disabled text in text field view
			textView
					.setTextColor(new ColorStateList(
							new int[][] { new int[] { -android.R.attr.state_enabled },
									new int[] { -android.R.attr.state_selected,
											-android.R.attr.state_focused,
											-android.R.attr.state_pressed,
											android.R.attr.state_enabled },
									new int[] { android.R.attr.state_selected },
									new int[] { android.R.attr.state_focused },
									new int[] { android.R.attr.state_pressed } },
							new int[] {
									textView.getResources().getColor(
											R.color.text_gray_disable),
									enabled, disabled, disabled, disabled }));
		}
	}

	public final void setColorTarget(final String colorType) {
		colorTarget = colorType;
	}

	/**
	 * Compares against the primary color, which is the color applyBackground stores in lastColor.
	 */
	public final boolean isColorChanged() {
		return lastColor != ImageUtils.getColorPrimary();
	}

	/**
	 * Frees cachedBitmap and every bitmap of the latest build; the references stay, and the build
	 * methods clear the list right after. Bitmap.recycle on an already recycled bitmap does
	 * nothing, so a repeated call adds nothing.
	 */
	public final void recycle() {
		if (cachedBitmap != null) {
			cachedBitmap.recycle();
		}

		for (Iterator i = bitmaps.iterator(); i.hasNext();) {
			Bitmap bitmap = (Bitmap) i.next();
			bitmap.recycle();
		}
	}

	/**
	 * Like setDrawableRes, except -1 leaves everything unchanged and a plain drawable serves as
	 * both base and overlay, so it is drawn once tinted and once over that in its own colors.
	 */
	public final void setStateRes(final View view, final int resId) {
		if (resId != -1) {
			Drawable d = view.getResources().getDrawable(resId);
			if (d instanceof LayerDrawable) {
				LayerDrawable ld = (LayerDrawable) d;
				if (ld.getNumberOfLayers() == 2) {
					primaryDrawable = ld.getDrawable(0);
					secondaryDrawable = ld.getDrawable(1);
					layerDrawable = null;
				} else {
					layerDrawable = ld;
					primaryDrawable = null;
				}
			} else {
				primaryDrawable = d;
				secondaryDrawable = d;
				layerDrawable = null;
			}
			dirty = true;
		}
	}

	/**
	 * Sets the text color from ImageUtils.adjustBrightness of the secondary color and builds a
	 * background state list at the button's pixel size. Needs a five-layer set laid out as in
	 * applyStateDrawable; rebuilds when dirty, the secondary color or the text color changes.
	 */
	public final void applyButtonBackground(final Button button) {
		final int secondaryColor = ImageUtils.getColorSecondary();
		final int textColor = ImageUtils.adjustBrightness(ImageUtils.getColorSecondary());

		if (dirty || lastColor != secondaryColor || this.textColor != textColor) {
			lastColor = secondaryColor;
			this.textColor = textColor;
			dirty = false;

			button.setTextColor(textColor);

			int w = button.getWidth();
			int h = button.getHeight();
			recycle();

			final Bitmap basePrimary = createStateBitmap(w, h, false, secondaryColor,
					layerDrawable.getDrawable(0), layerDrawable.getDrawable(2),
					null);
			final Bitmap highlightedPrimary = createStateBitmap(w, h, false,
					ImageUtils.tintColor(secondaryColor),
					layerDrawable.getDrawable(1), layerDrawable.getDrawable(3),
					null);
			bitmaps.clear();
			bitmaps.add(basePrimary);
			bitmaps.add(highlightedPrimary);

			final StateListDrawable stateDrawable = new StateListDrawable();
			stateDrawable.addState(new int[] { -android.R.attr.state_enabled },
					layerDrawable.getDrawable(4));

			stateDrawable.addState(new int[] { android.R.attr.state_pressed,
					android.R.attr.state_enabled }, new BitmapDrawable(
					highlightedPrimary));

			stateDrawable.addState(new int[] { android.R.attr.state_enabled },
					new BitmapDrawable(basePrimary));

			button.setBackgroundDrawable(stateDrawable);
		}
	}

	/**
	 * Element color when enabled, primary when pressed or selected.
	 */
	public final void applyImageDefault(final ImageView imageView) {
		applyColorToImage(imageView, ImageUtils.getColorElement(),
				ImageUtils.getColorPrimary(), ImageUtils.getColorPrimary());
	}

	/**
	 * Sets one flat color named by colorTarget; the cache is updated before setTextColor, so a
	 * nested call sees no change.
	 */
	public final void applyTextViewColor(final TextView textView) {
		final int color = resolveColor(textView.getResources(), colorTarget);

		if (lastTextColor != color || dirty) {
			dirty = false;
			lastTextColor = color;
			textView.setTextColor(color);
		}
	}

	/**
	 * Primary color when enabled or selected, element when pressed.
	 */
	public final void applyImageNeutral(final ImageView imageView) {
		applyColorToImage(imageView, ImageUtils.getColorPrimary(),
				ImageUtils.getColorPrimary(), ImageUtils.getColorElement());
	}

	/**
	 * Tints with the color named by colorName: one bitmap when no layer set exists, otherwise
	 * applyStateDrawable's pressed, normal and disabled list. The size is chosen as in
	 * applyColorToImage.
	 */
	public final void applyImageDrawable(final ImageView imageView) {
		final int primaryColor = resolveColor(resources, colorName);

		if (dirty || lastColor != primaryColor) {
			lastColor = primaryColor;
			dirty = false;

			int w;
			int h;

			if (imageView.getDrawable() == null) {
				w = imageView.getBackground().getIntrinsicWidth();
				h = imageView.getBackground().getIntrinsicHeight();
			} else if (imageView.getDrawable() instanceof NinePatchDrawable) {
				w = imageView.getWidth();
				h = imageView.getHeight();
			} else {
				w = imageView.getDrawable().getIntrinsicWidth();
				h = imageView.getDrawable().getIntrinsicHeight();
			}

			if (null == layerDrawable) {
				recycle();
				cachedBitmap = createStateBitmap(w, h, true, primaryColor, primaryDrawable,
						secondaryDrawable, null);
				imageView.setImageDrawable(new BitmapDrawable(cachedBitmap));
			} else {
				applyStateDrawable(imageView, primaryColor, w, h);
			}
		}
	}
}
