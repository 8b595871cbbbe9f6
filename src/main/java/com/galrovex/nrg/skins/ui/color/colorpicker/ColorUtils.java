package com.galrovex.nrg.skins.ui.color.colorpicker;

import android.graphics.Color;

/**
 * Colour conversions for the pickers.
 */
final class ColorUtils {

	/** @return hue [0, 360), saturation and value [0, 1] of the colour. */
	static float[] toHsv(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		return hsv;
	}
}
