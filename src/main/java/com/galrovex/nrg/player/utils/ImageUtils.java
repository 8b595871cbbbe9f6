/*
 * Holds the app's UI color scheme in static fields and offers color and bitmap helpers built on
 * it. initWithPreset loads a preset's primary, secondary and tertiary colors from the color-preset
 * content provider into those fields and applies any stored background theme. Readers such as the
 * color-state-list builders see zero colors until that has run. The setters change a field and
 * write the same value back to the default preset's row, while the old color lives in default
 * shared preferences. The other helpers rescale HSV brightness, blur a bitmap down to 7 by 7, add
 * a drop shadow, or look up the background theme id.
 */
package com.galrovex.nrg.player.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ListView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.activity.BackgroundThemeExplorer;
import com.galrovex.nrg.player.db.BackgroundThemeUris;
import com.galrovex.nrg.player.db.ColorPresetUris;

import java.lang.reflect.Method;

public class ImageUtils {
	/**
	 * Preset id used by initDefault and by every color write in savePresetColor.
	 */
	private static final int DEFAULT_PRESET = 0;

	// color preset property ids
	private static final int PRIMARY_PROPERTY = 0;
	private static final int SECONDARY_PROPERTY = 1;
	private static final int TERTIARY_PROPERTY = 2;
	/**
	 * Rows with this property carry a background theme id in their color column.
	 */
	private static final int THEME_ID_PROPERTY = 3;

	private static int primaryColor;

	 private static int tertiaryColor;

	 private static int secondaryColor;

	 private static int oldColor;

	/**
	 * Set by the first initUiColor load; after that, calls reload only when force is true.
	 */
	private static boolean initialized;

	/**
	 * Halves the HSV value: a color with value 0.8 becomes 0.4, with hue and saturation unchanged.
	 */
	public static int dimColor(int color) {
		return scaleBrightness(color, 0.5f);
	}

	public static int getOldColor() {
		return ImageUtils.oldColor;
	}
	public static int getPrimaryColor() {
		return ImageUtils.primaryColor;
	}
	public static int getSecondaryColor() {
		return ImageUtils.secondaryColor;
	}

	public static int getTertiaryColor() {
		return ImageUtils.tertiaryColor;
	}
	
	/**
	 * Keeps hue, saturation and value but sets alpha to 60 out of 255.
	 */
	public static int toHueColor(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);

		return Color.HSVToColor(60, hsv);
	}
	
	/**
	 * Multiplies the HSV value by 10, and HSVToColor pins it at 1. Any value of 0.1 or more
	 * becomes full brightness, and 0.05 becomes 0.5.
	 */
	public static int tintColor(int color) {
		return scaleBrightness(color, 10f);
	}
	
	/**
	 * Halves values above 0.5 and multiplies the rest by 10, pinned at 1: 0.8 becomes 0.4, 0.04
	 * becomes 0.4, and 0.3 becomes 1.
	 */
	public static int adjustBrightness(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		
		float brightness = hsv[2];
		float l = brightness > 0.5f ? 0.5f : 10f;

		hsv[2] = l * brightness;
		return Color.HSVToColor(hsv);
	}
	
	private static int scaleBrightness(int color, float l) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);

		hsv[2] *= l;

		return Color.HSVToColor(hsv);
	}

	/**
	 * Averages the pixel at (x, y) with whichever of its eight neighbors lie inside the bitmap: 4
	 * pixels at a corner, 6 on an edge, 9 inside. For coordinates inside the bitmap the center
	 * itself is counted, so total is never zero.
	 */
	private static int averagePixel(Bitmap b, int x, int y) {
		int height = b.getHeight();
		int width = b.getWidth();

		int a, r, g, bi;
		a = r = g = bi = 0;
		int total = 0;

		for (int i = -1; i < 2; i++) {
			final int xx = x + i;
			if (xx < 0 || xx >= width)
				continue;
			for (int j = -1; j < 2; j++) {
				final int yy = y + j;
				if (yy < 0 || yy >= height)
					continue;

				final int pixel = b.getPixel(xx, yy);
				a += Color.alpha(pixel);
				r += Color.red(pixel);
				g += Color.green(pixel);
				bi += Color.blue(pixel);

				total++;
			}
		}
		return Color.argb(a / total, r / total, g / total, bi / total);
	}

	/**
	 * Downscales to 7 by 7 with filtering, then writes averages into a mutable ARGB_8888 copy. It
	 * reads only the unblurred scaled bitmap, so each average uses original neighbors, and the
	 * result is always 7 by 7.
	 */
	public static Bitmap blurBitmap(Bitmap b) {
		Bitmap scaleBitmap = Bitmap.createScaledBitmap(b, 7, 7, true);
		int height = scaleBitmap.getHeight();
		int width = scaleBitmap.getWidth();

		Bitmap bm = scaleBitmap.copy(Bitmap.Config.ARGB_8888, true);

		int a, r, g, bi, total;

		// 3x3 box blur of the inner pixels
		for (int x = 1; x < width - 1; x++) {
			for (int y = 1; y < height - 1; y++) {
				a = r = g = bi = total = 0;
				for (int i = -1; i < 2; i++) {
					for (int j = -1; j < 2; j++) {
						final int pixel = scaleBitmap.getPixel(x + i, y + j);
						a += Color.alpha(pixel);
						r += Color.red(pixel);
						g += Color.green(pixel);
						bi += Color.blue(pixel);
						total++;
					}
				}
				bm.setPixel(x, y, Color.argb(a / total, r / total, g / total,
						bi / total));
			}
		}

		// average edges
		final int lastHeight = height - 1;
		final int lastWidth = width - 1;

		// top
		for (int x = 0; x < width; x++) {
			bm.setPixel(x, 0, averagePixel(scaleBitmap, x, 0));
		}

		// bottom
		for (int x = 0; x < width; x++) {
			bm.setPixel(x, lastHeight, averagePixel(scaleBitmap, x, lastHeight));
		}

		// left
		for (int y = 0; y < height; y++) {
			bm.setPixel(0, y, averagePixel(scaleBitmap, 0, y));
		}

		// right
		for (int y = 0; y < height; y++) {
			bm.setPixel(lastWidth, y, averagePixel(scaleBitmap, lastWidth, y));
		}

		return bm;
	}

	/**
	 * ColorStateList uses the first matching state set. Disabled gives gray, and an enabled item
	 * that is not selected, focused or pressed gives the secondary color. Selected and pressed
	 * then both give white.
	 */
	public static ColorStateList createTextColorList(Resources resources) {
		return new ColorStateList(new int[][] { new int[] { -android.R.attr.state_enabled },
				new int[] { -android.R.attr.state_selected, -android.R.attr.state_focused, -android.R.attr.state_pressed },
				new int[] { android.R.attr.state_selected }, new int[] { android.R.attr.state_pressed } }, new int[] {
				resources.getColor(R.color.text_gray_disable), secondaryColor, resources.getColor(R.color.white), resources.getColor(R.color.white) });
	}

	/**
	 * Same state order as the text list, with the tertiary color when idle and the primary color
	 * when selected or pressed.
	 */
	public static ColorStateList createPrimaryColorList(Resources resources) {
		int middleColor = tertiaryColor;
		int selectedColor = primaryColor;
		return new ColorStateList(new int[][] {

		new int[] { -android.R.attr.state_enabled }, new int[] { -android.R.attr.state_selected, -android.R.attr.state_focused, -android.R.attr.state_pressed },
				new int[] { android.R.attr.state_selected }, new int[] { android.R.attr.state_pressed } }, new int[] {
				resources.getColor(R.color.text_gray_disable), middleColor, selectedColor, selectedColor });
	}

	/**
	 * Same state order, with the primary color when idle or selected and the tertiary color when
	 * pressed.
	 */
	public static ColorStateList createPressedColorList(Resources resources) {
		int normalColor = primaryColor;
		int pressedColor = tertiaryColor;
		return new ColorStateList(new int[][] {

		new int[] { -android.R.attr.state_enabled }, new int[] { -android.R.attr.state_selected, -android.R.attr.state_focused, -android.R.attr.state_pressed },
				new int[] { android.R.attr.state_selected }, new int[] { android.R.attr.state_pressed } }, new int[] {
				resources.getColor(R.color.text_gray_disable), normalColor, normalColor, pressedColor });
	}

	/**
	 * Creates a bitmap 12 pixels larger each way and draws a rectangle inset 6 pixels with a black
	 * 5-pixel shadow. It then paints the source over the rectangle, so only the shadow shows
	 * around it; a 100 by 80 input gives 112 by 92.
	 */
	public static Bitmap addShadow(Bitmap override) {

		Bitmap b = Bitmap.createBitmap(override.getWidth() + 12, override.getHeight() + 12, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShadowLayer(5, 0, 0, Color.BLACK);

		canvas.drawColor(Color.TRANSPARENT);
		canvas.drawRect(6, 6, override.getWidth() + 6, override.getHeight() + 6, paint);
		canvas.drawBitmap(override, 6, 6, null);

		return b;
	}

	/**
	 * The static field changes at once, but the stored value changes only if the provider already
	 * has a matching row; see savePresetColor.
	 */
	public static void setPrimaryColor(Context context, int primaryColor) {
		ImageUtils.primaryColor = primaryColor;
		savePresetColor(context.getContentResolver(), PRIMARY_PROPERTY, primaryColor);
	}

	public static void setSecondaryColor(Context context, int secondaryColor) {
		ImageUtils.secondaryColor = secondaryColor;
		savePresetColor(context.getContentResolver(), SECONDARY_PROPERTY, secondaryColor);
	}

	public static void setTertiaryColor(Context context, int tertiaryColor) {
		ImageUtils.tertiaryColor = tertiaryColor;
		savePresetColor(context.getContentResolver(), TERTIARY_PROPERTY, tertiaryColor);
	}

	/**
	 * Updates, and never inserts, the row whose preset is DEFAULT_PRESET and whose property
	 * matches; with no such row the update changes nothing.
	 */
	private static void savePresetColor(ContentResolver contentResolver, int property, int color) {
		ContentValues values = new ContentValues();
		values.put("preset", DEFAULT_PRESET);
		values.put("property", property);
		values.put("color", color);
		contentResolver.update(ColorPresetUris.CONTENT_URI, values, "preset = " + DEFAULT_PRESET + " AND "
				+ "property = " + property, null);
	}

	public static void setOldColor(Context context, int color) {
		oldColor = color;
		// commit writes synchronously, so the value is stored when this returns.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("old_color", color).commit();
	}

	/**
	 * StateListDrawable takes the first matching state: pressed shows the primary color, selected
	 * shows black, other enabled states are transparent, and a disabled view matches none.
	 */
	public static void applyBackgroundSelector(View view) {
		StateListDrawable stateDrawable = new StateListDrawable();
		stateDrawable.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled }, new ColorDrawable(ImageUtils.getPrimaryColor()));
		stateDrawable.addState(new int[] { android.R.attr.state_selected, android.R.attr.state_enabled }, new ColorDrawable(view.getResources().getColor(android.R.color.black)));
		stateDrawable.addState(new int[] { android.R.attr.state_enabled }, new ColorDrawable(view.getResources().getColor(android.R.color.transparent)));
		view.setBackgroundDrawable(stateDrawable);
	}
	
	public static void applyLayoutAnimation(ListView listView, Context context) {
		LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_controller_list_item);
		listView.setLayoutAnimation(controller);
	}

	public static void initDefault(Context context) {
		initWithPreset(context, DEFAULT_PRESET);
	}

	/**
	 * Loads a class named by the package name plus ".utils.ImageUtils" through the context's class
	 * loader and invokes its initUiColor on a new instance with force true; any failure is only
	 * logged. This class's own initUiColor then runs regardless, also forced.
	 */
	public static void initWithPreset(Context context, int presetId) {
		String applicationClassName = context.getPackageName() + ".utils.ImageUtils";
		try {
			Class<?> clazz = context.getClassLoader().loadClass(applicationClassName);
			Method initImageUtilsColor = clazz.getMethod("initUiColor", Context.class, boolean.class, int.class);
			initImageUtilsColor.setAccessible(true);
			initImageUtilsColor.invoke(clazz.newInstance(), context, true, presetId);
		} catch (Exception e) {
			Logger.error("ImageUtils", "Fail init Image Utils", e);
		}
		new ImageUtils().initUiColor(context, true, presetId);
	}

	/**
	 * Reads every property and color row for the preset and stores the known properties; unknown
	 * ids are skipped, and an empty cursor loads nothing. initialized is set even when the query
	 * returns null, so without force a failed load is not retried.
	 */
	public void initUiColor(Context context, boolean force, int presetId) {
		if (!initialized || force) {
			oldColor = PreferenceManager.getDefaultSharedPreferences(context).getInt("old_color", 0);

			Cursor localCursor = context.getContentResolver().query(ColorPresetUris.CONTENT_URI, new String[] { "property", "color" },
					"preset = " + presetId, null, null);
			if (localCursor != null) {
				localCursor.moveToFirst();
				while (!localCursor.isAfterLast()) {
					int property = localCursor.getInt(0);
					int color = localCursor.getInt(1);
					switch (property) {
					case PRIMARY_PROPERTY:
						primaryColor = color;
						break;
					case SECONDARY_PROPERTY:
						secondaryColor = color;
						break;
					case TERTIARY_PROPERTY:
						tertiaryColor = color;
						break;
					case THEME_ID_PROPERTY:
						// The theme id is passed on as the decimal string of the stored integer.
						BackgroundThemeExplorer.applyTheme(context, String.valueOf(color));
						break;
					}
					localCursor.moveToNext();
				}
				try {
					localCursor.close();
				} catch (Exception e) {
					Logger.error("ImageUtils", "Fail close color cursor", e);
				}
			}
			initialized = true;
		}
	}

	/**
	 * Returns the stored theme id. When none is stored (-1), it looks for a theme row matching the
	 * saved path and repeat flag, passing the flag as the string "true" or "false". It returns the
	 * first matching _id, or -1 if nothing matches.
	 */
	public static int loadBackgroundThemeId(Context context) {
		int bgnd = PreferenceManager.getDefaultSharedPreferences(context).getInt("background_theme_id", -1);
		if (bgnd < 0) {// look the theme up by its path and repeat preferences
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			boolean isRepeat = prefs.getBoolean("background_theme_repeat_pref", true);
			String path = prefs.getString("background_theme_pref", "default");
			Cursor themes = context.getContentResolver().query(BackgroundThemeUris.CONTENT_URI, new String[] { "_id" }, "path=? and repeat=?",
					new String[] { path, isRepeat ? "true" : "false" }, null);
			if (themes != null) {
				if (themes.getCount() > 0) {
					themes.moveToFirst();
					bgnd = themes.getInt(0);
				}
				themes.close();
			}
		}
		return bgnd;
	}
}
