/*
 * Floating action button whose background and icon colors come from color names given as layout
 * attributes, resolved through ColorFilterPaint. The tertiary color and white are the fallbacks
 * when a name is empty. initAttributes reads the two names, and loadColors resolves them, sets the
 * normal color and a brightened pressed color, and tints the icon. Each invalidate re-resolves
 * both names and reloads only if either result differs, so a change in what a name resolves to
 * shows on the next redraw. setVisibility maps the three visibility values to the parent's show
 * and hide calls.
 */
package com.galrovex.nrg.skins.ui.color.filter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.galrovex.nrg.skins.StyleAttrs;
import com.galrovex.nrg.skins.ui.floatingmenu.FloatingActionButton;
import com.galrovex.nrg.skins.utils.ImageUtils;

public class ColorFilterFloatingActionButton extends FloatingActionButton {

	private String normalColorName;
	private String iconColorName;

	private int normalColor;
	private int iconColor;

	/**
	 * Set on GONE and cleared on the next VISIBLE, which then calls showAfterGone instead of show.
	 */
	private boolean wasHidden;

	public ColorFilterFloatingActionButton(Context context) {
		super(context);
	}

	public ColorFilterFloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ColorFilterFloatingActionButton(Context context, AttributeSet attrs, int def) {
		super(context, attrs, def);
	}

	public ColorFilterFloatingActionButton(Context context, AttributeSet attrs, int def, int resStyle) {
		super(context, attrs, def, resStyle);
	}

	@Override protected final void initAttributes(Context context, AttributeSet attributeSet, int defStyleAttr) {
		super.initAttributes(context, attributeSet, defStyleAttr);

		TypedArray attr = context.obtainStyledAttributes(attributeSet,
				StyleAttrs.Styleable.ColorFilterFloatingActionButton, defStyleAttr, 0);

		// normal color
		normalColorName = attr.getString(StyleAttrs.Styleable.ColorFilterFloatingActionButton_normalColor);

		// icon color
		iconColorName = attr.getString(StyleAttrs.Styleable.ColorFilterFloatingActionButton_iconColor);

		attr.recycle();

		loadColors(context);

		// Runs after loadColors so the background picks up the new normal and pressed colors.
		updateBackground();
	}

	private void loadColors(Context context) {
		// normal color
		normalColor = resolveColor(context, normalColorName, ImageUtils.getTertiaryColor());
		setColorNormal(normalColor);
		setColorPressed(ImageUtils.brightenColor(normalColor));

		// icon color
		iconColor = resolveColor(context, iconColorName, Color.WHITE);
		Drawable drawable = getIconDrawable();
		if (drawable != null) {
			ColorFilterPaint.setDrawableColor(drawable, iconColor);
		}
	}

	@Override public void invalidate() {
		super.invalidate();

		// reload the colors if the named colors now resolve differently
		int newIconColor = resolveColor(getContext(), iconColorName, Color.WHITE);
		int newNormalColor = resolveColor(getContext(), normalColorName, ImageUtils.getTertiaryColor());

		// Reloading only on a difference keeps an ordinary redraw from resetting the colors and
		// the icon tint.
		if (newIconColor != iconColor || newNormalColor != normalColor) {
			loadColors(getContext());
		}
	}

	private static int resolveColor(Context context, String colorName, int defaultColor) {
		if (!TextUtils.isEmpty(colorName)) {
			return ColorFilterPaint.resolveColor(context, colorName);
		}
		return defaultColor;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// The drawable is tinted before the parent gets it, so the icon shows in iconColor from
		// its first draw.
		ColorFilterPaint.setDrawableColor(drawable, iconColor);
		super.setImageDrawable(drawable);
	}

	@Override
	public void setImageResource(int resourceId) {
		// Goes through setImageDrawable so icons set by resource id get the same tint.
		Drawable drawable = getResources().getDrawable(resourceId);
		setImageDrawable(drawable);
	}

	@Override
	public void setVisibility(int visibility) {
		switch (visibility) {
			case VISIBLE:
				if (wasHidden) {
					wasHidden = false;
					showAfterGone();
				} else {
					show();
				}
				break;
			case INVISIBLE:
				hideInvisible();
				break;
			case GONE:
				wasHidden = true;
				hideGone();
				break;
		}
	}
}
