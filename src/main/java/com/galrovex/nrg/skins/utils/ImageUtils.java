/*
 * Holds the UI colours in static fields shared across the process, alongside bitmap and colour
 * helpers. initUiColor fills the colours once, from the colour preset rows of a content provider
 * or from resource defaults. The setters change a field and write it back to preset 0.
 * initUiColorsInPackages runs, by reflection, the copy of initUiColor inside each known UI package
 * signed like this one; each copy has its own class loader and so its own static fields. The
 * background theme methods convert between a provider id and the path and repeat preferences.
 */
package com.galrovex.nrg.skins.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.View;

import com.galrovex.nrg.skins.SkinController;
import com.galrovex.nrg.skins.StyleAttrs;
import com.galrovex.nrg.skins.contracts.SkinUris;

import java.lang.reflect.Method;

public class ImageUtils {
	private static int primaryColor;
	private static int secondaryColor;
	private static int oldColor;
	private static int tertiaryColor;

	private static boolean initialized = false;

	/**
	 * Returns a bitmap 12 px larger in each dimension, with the input drawn at offset 6 over a
	 * same-sized rectangle whose black shadow layer shows in the margin around it. Returns null if
	 * the larger bitmap cannot be allocated.
	 */
	public static Bitmap createShadowBitmap(Bitmap inputBitmap) {
		final String TAG = "ImageUtils";

		Bitmap shadowBitmap;
		try {
			int shadowSize = 12;
			shadowBitmap = Bitmap.createBitmap(inputBitmap.getWidth() + shadowSize, inputBitmap.getHeight()
					+ shadowSize, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			Logger.error(TAG, "Fail to create shadow art cover", e);
			return null;
		}

		Canvas shadowCanvas = new Canvas(shadowBitmap);

		Paint shadowPaint = new Paint();
		shadowPaint.setAntiAlias(true);
		shadowPaint.setShadowLayer(5f, 0f, 0f, Color.BLACK);

		shadowCanvas.drawColor(Color.TRANSPARENT);

		shadowCanvas.drawRect(6, 6, inputBitmap.getWidth() + 6, inputBitmap.getHeight() + 6, shadowPaint);

		shadowCanvas.drawBitmap(inputBitmap, 6, 6, null);

		return shadowBitmap;
	}

	/**
	 * Shrinks the input to 7 by 7 and blurs it with a 3 by 3 average, so the result is 7 by 7
	 * whatever the input size. Interior pixels average nine neighbours, and edge pixels are redone
	 * by averagePixel. All reads come from the scaled source, so blurred values never feed each
	 * other.
	 */
	public static Bitmap smoothBitmap(Bitmap bitmap) {
		Bitmap srcBitmap = Bitmap.createScaledBitmap(bitmap, 7, 7, true);

		int height = srcBitmap.getHeight();
		int width = srcBitmap.getWidth();
		Bitmap result = srcBitmap.copy(Bitmap.Config.ARGB_8888, true);

		// y walks columns and x walks rows, because getPixel and setPixel take the column first.
		for (int y = 1; y < width - 1; y++) {
			for (int x = 1; x < height - 1; x++) {
				int sumR = 0;
				int sumG = 0;
				int sumB = 0;
				int sumA = 0;
				for (int m = -1; m < 2; m++) {
					for (int n = -1; n < 2; n++) {
						int curPixel = srcBitmap.getPixel(y + m, x + n);

						sumA = sumA + Color.alpha(curPixel);
						sumR = sumR + Color.red(curPixel);
						sumG = sumG + Color.green(curPixel);
						sumB = sumB + Color.blue(curPixel);
					}
				}

				result.setPixel(y, x, Color.argb(sumA / 9, sumR / 9, sumG / 9, sumB / 9));
			}
		}

		// Covers the top, bottom, left and right borders; each corner is written twice with the
		// same value.
		for (int y = 0; y < width; y++) {
			result.setPixel(y, 0, averagePixel(srcBitmap, y, 0));
		}

		for (int y = 0; y < width; y++) {
			result.setPixel(y, height - 1, averagePixel(srcBitmap, y, height - 1));
		}

		for (int x = 0; x < height; x++) {
			result.setPixel(0, x, averagePixel(srcBitmap, 0, x));
		}

		for (int x = 0; x < height; x++) {
			result.setPixel(width - 1, x, averagePixel(srcBitmap, width - 1, x));
		}

		return result;
	}

	/**
	 * Averages the 3 by 3 block around column y and row x, skipping cells outside the bitmap and
	 * dividing by the number counted: 4 at a corner, 6 on an edge, 9 inside.
	 */
	private static int averagePixel(Bitmap bitmap, int y, int x) {
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();

		int sumR = 0;
		int sumG = 0;
		int sumB = 0;
		int sumA = 0;
		int count = 0;
		for (int m = -1; m < 2; m++) {
			if (y + m < 0 || y + m >= width) {
				continue;
			}

			for (int n = -1; n < 2; n++) {
				if (x + n < 0 || x + n >= height) {
					continue;
				}

				int curPixel = bitmap.getPixel(y + m, x + n);

				sumA = sumA + Color.alpha(curPixel);
				sumR = sumR + Color.red(curPixel);
				sumG = sumG + Color.green(curPixel);
				sumB = sumB + Color.blue(curPixel);

				count++;
			}
		}

		return Color.argb(sumA / count, sumR / count, sumG / count, sumB / count);
	}

	public static void initUiColors(Context ownContext) {
		initUiColorsInPackages(ownContext, 0);
	}

	/**
	 * Failures are logged per package, so one failing package does not stop the rest. force is
	 * passed as true, so every package reloads its colours even if already initialized.
	 */
	public static void initUiColorsInPackages(Context ownContext, int presetId) {
		PackageManager packageManager = ownContext.getPackageManager();
		for (String uiPacket : SkinController.getKnownUiPackages()) {
			try {
				if (packageManager.checkSignatures(ownContext.getPackageName(), uiPacket) != PackageManager.SIGNATURE_MATCH) {
					continue;
				}

				Context uiContext = ownContext.createPackageContext(uiPacket, Context.CONTEXT_IGNORE_SECURITY
						| Context.CONTEXT_INCLUDE_CODE);

				ClassLoader loader = uiContext.getClassLoader();
				Class<?> clazz = loader.loadClass("com.galrovex.nrg.skins.utils.ImageUtils");

				Method method = clazz.getMethod("initUiColor", new Class<?>[] { Context.class, boolean.class,
						Integer.TYPE });

				method.setAccessible(true);
				method.invoke(clazz.newInstance(), uiContext, true, presetId);

			} catch (Exception e) {
				Logger.error("ImageUtils", "Fail init Image Utils", e);
			}
		}
	}

	public static void initUiColor(Context context, boolean force, int preset) {
		if (!initialized || force) {
			// oldColor comes from the preferences, not the provider, and is reread on every load.
			oldColor = PreferenceManager.getDefaultSharedPreferences(context).getInt("old_color", 0x00000000);

			ContentResolver resolver = context.getContentResolver();

			Cursor colorCur = null;
			try {
				// Rows of the requested preset pair a property code with a colour: 0 primary, 1
				// tertiary, 2 secondary, and 3 a background theme id held in the colour column and
				// applied to the preferences. Other codes are ignored, and colours with no row
				// keep their previous values.
				colorCur = resolver.query(SkinUris.ColorsUris.colorsUri, new String[] { "property", "color" },
						"preset = " + preset, null, null);
			} catch (Exception e) {
				Logger.error("ImageUtils", "Fail get current preset to init ui colors", e);
			}

			if (colorCur != null) {
				colorCur.moveToFirst();
				while (!colorCur.isAfterLast()) {

					int key = colorCur.getInt(0);
					int color = colorCur.getInt(1);

					switch (key) {
					case 0:
						primaryColor = color;
						break;
					case 1:
						tertiaryColor = color;
						break;
					case 2:
						secondaryColor = color;
						break;
					case 3:
						applyBackgroundThemeId(context, String.valueOf(color));

						break;
					default:
					}

					colorCur.moveToNext();
				}

				try {
					colorCur.close();
				} catch (Exception e) {
					Logger.error("ImageUtils", "Fail close color cursor", e);
				}

				// Only in the player package, and only until the flag is stored: primary and
				// secondary are reset to the resource defaults, both in memory and in preset 0.
				// Tertiary keeps its loaded value.
				if ("com.galrovex.nrg.player".equals(context.getPackageName())) {
					// one-time reset of the stored background colors in the player
					SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(context);
					if (!defaultPref.getBoolean("background issue fixed", false)) {

						Resources resources = context.getResources();

						primaryColor = resources.getColor(StyleAttrs.Colors.default_primary);
						secondaryColor = resources.getColor(StyleAttrs.Colors.default_secondary);

						ContentValues value = new ContentValues();

						value.put("color", primaryColor);
						context.getContentResolver().update(SkinUris.ColorsUris.colorsUri, value,
								"preset = 0 AND property = 0", null);

						value = new ContentValues();

						value.put("color", secondaryColor);
						context.getContentResolver().update(SkinUris.ColorsUris.colorsUri, value,
								"preset = 0 AND property = 2", null);

						defaultPref.edit().putBoolean("background issue fixed", true).apply();
					}
				}
			} else {

				// A failed or null query falls back to the resource defaults for all three
				// colours.
				Resources resources = context.getResources();

				primaryColor = resources.getColor(StyleAttrs.Colors.default_primary);
				tertiaryColor = resources.getColor(StyleAttrs.Colors.default_tertiary);
				secondaryColor = resources.getColor(StyleAttrs.Colors.default_secondary);
			}

			// Set after either path, so later calls without force do nothing.
			initialized = true;
		}
	}

	/**
	 * Updates the preset 0 row for one property, rewriting preset and property with the same
	 * values they are matched on.
	 */
	private static void updatePresetColor(ContentResolver resolver, int property, int color) {
		ContentValues colorValue = new ContentValues();
		colorValue.put("preset", 0);
		colorValue.put("property", property);
		colorValue.put("color", color);

		resolver.update(SkinUris.ColorsUris.colorsUri, colorValue, "preset = 0 AND property = " + property, null);
	}

	/**
	 * Each colour setter updates the field first, then the stored preset 0 row, using the property
	 * codes that initUiColor reads.
	 */
	public static void setPrimaryColor(Context context, int primaryColor) {
		ImageUtils.primaryColor = primaryColor;
		updatePresetColor(context.getContentResolver(), 0, primaryColor);
	}

	/**
	 * Kept in the preferences rather than the provider, and written synchronously with commit.
	 */
	public static void setOldColor(Context context, int _oldColor) {
		oldColor = _oldColor;
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("old_color", oldColor).commit();
	}

	public static int getPrimaryColor() {
		return primaryColor;
	}

	public static int getSecondaryColor() {
		return secondaryColor;
	}

	public static int getOldColor() {
		return oldColor;
	}

	public static void setSecondaryColor(Context context, int secondaryColor) {

		ImageUtils.secondaryColor = secondaryColor;
		updatePresetColor(context.getContentResolver(), 2, secondaryColor);
	}

	public static int getTertiaryColor() {
		return tertiaryColor;
	}

	public static void setTertiaryColor(Context context, int tertiaryColor) {

		ImageUtils.tertiaryColor = tertiaryColor;
		updatePresetColor(context.getContentResolver(), 1, tertiaryColor);
	}

	/**
	 * Both helpers scale only the HSV value, by 0.5 and by 10, keeping hue and saturation.
	 */
	public static int darkenColor(int color) {
		return scaleColorBrightness(color, 0.5f);
	}

	public static int brightenColor(int color) {
		return scaleColorBrightness(color, 10f);
	}

	/**
	 * Hue, saturation and value are kept; only the alpha is replaced, so any alpha in the input is
	 * dropped.
	 */
	public static int toHueYellow(int color) {
		float[] hsv = new float[3];

		Color.colorToHSV(color, hsv);

		// same color with alpha 60
		int hueColor = Color.HSVToColor(60, hsv);

		return hueColor;
	}

	private static int scaleColorBrightness(int color, float x) {
		float[] hsv = new float[3];

		Color.colorToHSV(color, hsv);

		hsv[2] *= x;

		return Color.HSVToColor(hsv);
	}

	/**
	 * Returns the stored theme id if there is one. Otherwise it looks up the provider row whose
	 * path and repeat match the preferences, with repeat as the string true or false. Gives -1
	 * when neither yields an id, and a looked-up id is not saved.
	 */
	public static int getBackgroundThemeId(Context context) {
		int themeIdPref = PreferenceManager.getDefaultSharedPreferences(context).getInt("background_theme_id", -1);

		if (themeIdPref < 0) {
			SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(context);

			boolean repeatPref = defaultPref.getBoolean("background_theme_repeat_pref", true);

			String themePref = defaultPref.getString("background_theme_pref", "default");

			Cursor cursor = context.getContentResolver().query(SkinUris.BackgroundThemesUris.backgroundThemesUri,
					new String[] { "_id" }, "path=? and repeat=?",
					new String[] { themePref, repeatPref ? "true" : "false" }, null);

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();

					themeIdPref = cursor.getInt(0);
				}

				cursor.close();
			}
		}

		return themeIdPref;
	}

	/**
	 * Inverse of getBackgroundThemeId: the row's path and repeat go to the preferences together
	 * with the id. Ids of 0 or below, and ids with no row, leave the preferences unchanged.
	 * idString must parse as an integer.
	 */
	public static void applyBackgroundThemeId(Context context, String idString) {
		int id = Integer.valueOf(idString);

		if (id > 0) {

			Cursor backgroundCur = context.getContentResolver().query(SkinUris.BackgroundThemesUris.backgroundThemesUri,
					new String[] { "path", "repeat" }, "_id = ? ", new String[] { idString }, null);

			if (backgroundCur != null) {
				if (backgroundCur.getCount() > 0) {

					backgroundCur.moveToFirst();

					SharedPreferences.Editor backgroundPref = PreferenceManager.getDefaultSharedPreferences(context)
							.edit();

					backgroundPref.putString("background_theme_pref", backgroundCur.getString(0));

					backgroundPref.putBoolean("background_theme_repeat_pref", backgroundCur.getString(1).equals("true"));

					// for id
					backgroundPref.putInt("background_theme_id", id);

					backgroundPref.commit();
				}

				backgroundCur.close();
			}
		}

	}

	/**
	 * Decodes only the image bounds, divides the image's longer side by the view's shorter one,
	 * rounds up, and doubles any result above 1. Example: a 3000 px image in a 1000 by 1200 view
	 * gives 3, then 6. A view not yet laid out counts as 1024 px.
	 */
	public static int calculateSampleSize(View view, String coverPath) {
		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(coverPath, options);

		int maxSide = Math.max(options.outWidth, options.outHeight);
		int screenWidth = Math.min(view.getWidth(), view.getHeight());

		if (screenWidth == 0) {
			screenWidth = 1024;
		}

		int sampleSize = (int) Math.ceil((double) maxSide / (double) screenWidth);
		if (sampleSize > 1) {
			sampleSize = sampleSize * 2;
		}

		return sampleSize;
	}

	public static boolean isActivityAlive(Activity activity) {
		return activity != null && !activity.isFinishing();
	}
}
