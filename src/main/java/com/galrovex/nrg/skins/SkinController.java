/*
 * Resolves UI resources such as layouts, drawables, strings, colors, animations and fonts by name
 * from a separately installed skin package, and falls back to the app's own resources when the
 * skin lacks a name. initWithUiPackage must run first: it picks the skin package, builds its
 * Resources, themed Context and inflater, and when the skin differs from the one last recorded it
 * clears cached fonts, rewrites preset colors through a content provider and drops the shared
 * background. Some state is static and shared by every instance: the last skin package, the cached
 * background, the known packages list and the set of handed-out bitmaps. The class also switches
 * between day and night colors using a light sensor, the clock or a stored setting, through a
 * handler that repeats its check every five seconds while automatic mode is on and the controller
 * is resumed. Static helpers store and compare per-skin license records in preferences.
 */
package com.galrovex.nrg.skins;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.RemoteViews;

import com.galrovex.nrg.license.LicenseIdProvider;
import com.galrovex.nrg.skins.contracts.SkinUris;
import com.galrovex.nrg.skins.network.ConnectionChecker;
import com.galrovex.nrg.skins.ui.color.filter.ColorFilterPaint;
import com.galrovex.nrg.skins.ui.material.ripple.RippleHelper;
import com.galrovex.nrg.skins.ui.material.tabs.MaterialTabs;
import com.galrovex.nrg.skins.utils.BackgroundCache;
import com.galrovex.nrg.skins.utils.FontLoader;
import com.galrovex.nrg.skins.utils.ImageCacheUtils;
import com.galrovex.nrg.skins.utils.ImageUtils;
import com.galrovex.nrg.skins.utils.Logger;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;
import com.viewpagerindicator.TitlePageIndicator;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Implements the sensor listener itself so that light readings go straight into luxSamples; the
 * per-instance fields hold the resolved skin and own resources, while the static fields are shared
 * by every controller.
 */
public class SkinController implements SensorEventListener {

	private static final String TAG = "[NRG:SkinController]";
	/**
	 * The skin package recorded in preferences, cached for the whole process; it is loaded on the
	 * first init and then always tracks the latest package.
	 */
	private static String previousUiPackage;
	/**
	 * Turns the skin's bottom-buttons type string into a number for getBottomButtonsType, for
	 * example "icon" gives 1.
	 */
	public static final Map<String, Integer> propertyIndex = new HashMap<String, Integer>() {
		{
			put("text", 0);
			put("icon", 1);
			put("background", 2);
		}
	};

	/**
	 * The package whose resources are searched first; it equals ownPackageName when no usable skin
	 * is set.
	 */
	private String uiPackageName;

	private Context skinContext;
	private LayoutInflater skinInflater;
	private Resources skinResources;

	/**
	 * Own-package counterparts of the skin fields, used whenever a name is missing from the skin.
	 */
	private Context context;
	private LayoutInflater ownInflater;
	private Resources ownResources;
	private String ownPackageName;

	/**
	 * Static so that a decoded background survives across controllers and screens until the theme
	 * changes or the skin is switched.
	 */
	private static BackgroundCache cachedBackground;
	/**
	 * Bitmaps that applyBackground has handed out; a view's previous background is not recycled
	 * while its bitmap is in this set, and the weak keys let entries disappear once a bitmap is
	 * garbage collected.
	 */
	private static final Set<Bitmap> sharedBackgrounds = Collections
			.newSetFromMap(new WeakHashMap<Bitmap, Boolean>());

	/**
	 * Grows with each package that a controller resolves; the contains check keeps entries unique.
	 */
	private static ArrayList<String> knownUiPackages = new ArrayList<String>() {
		{
			add("com.galrovex.nrg.player");
		}
	};

    private boolean initialized;
    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
     * that constructs the controller, and that thread must have one.
     */
    private DayNightHandler handler = new DayNightHandler();

	public static void prepare() {
	}

	/**
	 * Uses the skin package stored in preferences.
	 */
	public final void init(Context context) {
        initWithUiPackage(context, null);
	}

	/**
	 * A null r means the skin package is read from preferences. setupResources has to run first
	 * because everything after it uses this.context and uiPackageName.
	 */
	public void initWithUiPackage(Context context, String r) {
        initialized = true;
		setupResources(context, r);
		// Load the previously used UI package
		if (TextUtils.isEmpty(previousUiPackage)) {
			previousUiPackage = PreferenceManager.getDefaultSharedPreferences(
					this.context).getString("previous ui package",
					this.context.getPackageName());
		}
		// Check if the UI package were changed and reset the settings
		if (!uiPackageName.equals(previousUiPackage)) {
			Logger.debug(TAG, "Overwrite ui package: " + previousUiPackage
					+ " -> " + uiPackageName);
			previousUiPackage = uiPackageName;
			PreferenceManager.getDefaultSharedPreferences(this.context).edit()
					.putString("previous ui package", previousUiPackage)
					.commit();
			{
				// Typefaces cached for the old skin would otherwise keep being served.
				FontLoader.clearCache();
			}
			try {
				savePresets();
				// The old skin's background is recycled and forgotten so that the next
				// applyBackground decodes one from the new skin.
				if ((cachedBackground != null)
						&& (cachedBackground.getBackground() != null)) {
					cachedBackground.getBackground().getBitmap()
							.recycle();
					cachedBackground = null;
				}
			} catch (Exception e) {
				Logger.debug(TAG, "Fail to overwrite default preset", e);
			}
		}
		// Runs on every init, whether or not the skin changed.
		ImageUtils.initUiColors(this.context);
	}

	/**
	 * The package is chosen in this order: the explicit argument, then the preference, then the
	 * app's own package.
	 */
	protected final void setupResources(Context context, String r) {
		this.context = context;
		this.ownResources = context.getResources();
		this.ownPackageName = context.getPackageName();
		this.ownInflater = LayoutInflater.from(context);

		uiPackageName = r != null ? r : getUiPackage(context);

		if (uiPackageName == null) {
			uiPackageName = ownPackageName;
		}

		// Set to default if skin doesn't installed
		if (!ownPackageName.equals(uiPackageName)
				&& !isPackageInstalled(context, uiPackageName)) {
			uiPackageName = ownPackageName;
			setUiPackage(context, ownPackageName);
		}

		if (!knownUiPackages.contains(uiPackageName)) {
			knownUiPackages.add(uiPackageName);
		}
		// If the skin's resources cannot be loaded, the own package's resources are used; if that
		// also fails, skinResources keeps its previous value, which is null on a first call.
		try {
			this.skinResources = context.getPackageManager()
					.getResourcesForApplication(uiPackageName);
		} catch (NameNotFoundException e) {
			Logger.debug(TAG, "Fail get ui resource", e);
			try {
				this.skinResources = context.getPackageManager()
						.getResourcesForApplication(
								context.getPackageName());
			} catch (NameNotFoundException e1) {
				Logger.debug(TAG, "Fail get package name", e);
			}
		}
		// Get the skin's theme
		try {
			// Including the skin's code lets initImageCache load classes from it. The theme is set
			// to the skin's nrgTheme style so that views from skinInflater pick up the skin's
			// attributes.
			this.skinContext = context.createPackageContext(uiPackageName,
					Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
			this.skinContext.setTheme(skinResources.getIdentifier(
					"nrgTheme", "style", uiPackageName));
			this.skinInflater = ((LayoutInflater) skinContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		} catch (NameNotFoundException e) {
			Logger.error(TAG, "Fail get layout inflator", e);
		}
	}

	public static String getPreviousUiPackage() {
		return previousUiPackage;
	}

	public final Resources getSkinResources() {
		return this.skinResources;
	}

	public final Context getSkinContext() {
		return this.skinContext;
	}

	public final String getUiPackageName() {
		return uiPackageName;
	}

	public final Context getOwnContext() {
		return context;
	}

	// The context given to init under the names the library screens call it by.
	public final Context getActivity() {
		return context;
	}

	public final Context getContext() {
		return context;
	}

	public final Context getAppContext() {
		return context.getApplicationContext();
	}

	/**
	 * Returns the skin's id, or 0 when the skin lacks the name. Unlike getString2 or getDrawable,
	 * this lookup does not fall back to own resources, so callers must handle 0.
	 */
	public final int getIdResource(String r) {
		return getIdentifier2(r, "id");
	}

	public final int getDrawableResource(String r) {
		return getIdentifier2(r, "drawable");
	}

	public final int getStringResource(String r) {
		return getIdentifier2(r, "string");
	}

	public final int getBoolResource(String r) {
		return getIdentifier2(r, "bool");
	}

	/**
	 * Tries the skin first and then the own package. A name that is missing from both makes
	 * ownResources throw Resources.NotFoundException for id 0.
	 */
	private boolean getBoolean2(String r) {
		int id = getIdentifier2(r, "bool");
		if (id == 0) {
			id = getOwnIdentifier(r, "bool");
			return ownResources.getBoolean(id);
		}
		return skinResources.getBoolean(id);
	}

	/**
	 * Uses the same skin-then-own fallback as getBoolean2, and throws if neither package defines
	 * the string.
	 */
	public final String getString2(String r) {
		int id = getIdentifier2(r, "string");
		if (id == 0) {
			id = getOwnIdentifier(r, "string");
			return ownResources.getString(id);
		}
		return skinResources.getString(id);
	}

	public final int getLayoutResource(String r) {
		return getIdentifier2(r, "layout");
	}

	// The same lookups under the names other screens call them by.
	public final int getId(String r) {
		return getIdResource(r);
	}

	public final int getViewId(String r) {
		return getIdResource(r);
	}

	public final int getIdByName(String r) {
		return getIdResource(r);
	}

	public final int getDrawableId(String r) {
		return getDrawableResource(r);
	}

	public final int getLayoutId(String r) {
		return getLayoutResource(r);
	}

	public final int getStringId(String r) {
		return getStringResource(r);
	}

	public final String getString(String r) {
		return getString2(r);
	}

	public final String getStringByName(String r) {
		return getString2(r);
	}

	/**
	 * Returns the skin's Resources, not the app's own.
	 */
	public final Resources getResources() {
		return getSkinResources();
	}

	/** @return the skin's integer of that name, or 0 if the skin has none. */
	public final int getInteger(String r) {
		int id = getIdentifier2(r, "integer");
		return id == 0 ? 0 : skinResources.getInteger(id);
	}

	/**
	 * Skin-then-own fallback; the Drawable comes from whichever Resources owns the id.
	 */
	public final Drawable getDrawable(String r) {
		int id = getIdentifier2(r, "drawable");
		if (id == 0) {
			id = this.getOwnIdentifier(r, "drawable");
			return ownResources.getDrawable(id);
		}

		return skinResources.getDrawable(id);
	}

	/**
	 * Used by savePresets to read preset colors; it throws when neither package has the color, and
	 * initWithUiPackage catches that.
	 */
	private int getColor(String r) {
		int id = getIdentifier2(r, "color");
		if (id == 0) {
			id = this.getOwnIdentifier(r, "color");
			return ownResources.getColor(id);
		}

		return skinResources.getColor(id);
	}

	/*
	 * Вспомогательные методы
	 */
	public final View inflateLayout(String layoutToInflate) {
		return inflate(getIdentifier2(layoutToInflate, "layout"));
	}

	public final View inflate(int layout) {
		return skinInflater.inflate(layout, null);
	}

	/**
	 * The animation is loaded with the context whose package owns the id, because an id resolves
	 * only within its own package's resources.
	 */
	public final Animation loadAnimation(String animResource) {
		int id = getIdentifier2(animResource, "anim");
		if (id == 0) {
			id = getOwnIdentifier(animResource, "anim");
			return AnimationUtils.loadAnimation(context, id);
		}
		return AnimationUtils.loadAnimation(skinContext, id);
	}

	public final LayoutAnimationController loadLayoutAnimation(
			String animResource) {
		int id = getIdentifier2(animResource, "anim");
		if (id == 0) {
			id = getOwnIdentifier(animResource, "anim");
			return AnimationUtils.loadLayoutAnimation(context, id);
		}
		return AnimationUtils.loadLayoutAnimation(skinContext, id);
	}

	public final Typeface getTypeface(String typefaceString) {
		return findTypeface(typefaceString, skinContext,
				context);
	}

	/**
	 * Tries the skin's fonts first and then the app's; the result is null if neither has the
	 * typeface.
	 */
	public static Typeface findTypeface(String typefaceString,
			Context skinContext, Context context) {
		// Try to load typeface from the skin
		Typeface typeface = FontLoader.loadTypeface(skinContext,
				typefaceString);
		// Fall back to the default context
		if (typeface == null) {
			typeface = FontLoader.loadTypeface(context, typefaceString);
		}
		return typeface;
	}

	/*
	 * Полезные методы для работы с UI
	 */

	public static boolean isVersionCompatible(Context ctx, String skinPackage) {
		if (ctx != null) {
			PackageManager pm = ctx.getPackageManager();
			int version = 0;
			try {
				version = pm.getPackageInfo(skinPackage, 0).versionCode;
			} catch (NameNotFoundException e) {
				Logger.debug(TAG, "Can't find current package info", e);
			}
			int minversion = ctx.getResources().getInteger(
					ctx.getResources().getIdentifier(
							"min_player_version", "integer",
							ctx.getPackageName()));
			return minversion <= version;
		}
		return false;
	}

	/**
	 * The core lookup: every name is resolved in the skin package's namespace through
	 * skinResources.
	 */
	public final int getIdentifier2(String resource, String type) {
		return skinResources.getIdentifier(resource, type, uiPackageName);
	}

	private int getOwnIdentifier(String resource, String type) {
		return ownResources.getIdentifier(resource, type, ownPackageName);
	}

	/**
	 * Получение изображения в драйвабл, по названию ресурса драйвабла
	 * 
	 * @param name
	 *            Строка, содержащая адрес драйвабла
	 * @return графика в виде драйвабла
	 */
	public final BitmapDrawable getBitmapDrawable(String name) {
		int resource = getIdentifier2(name, "drawable");
		if (resource == 0) {
			resource = getOwnIdentifier(name, "drawable");
			return new BitmapDrawable(ownResources, BitmapFactory
					.decodeResource(ownResources, resource));
		}
		return new BitmapDrawable(skinResources, BitmapFactory
				.decodeResource(skinResources, resource));
	}

	/**
	 * A RemoteViews must name the package that owns the layout id, so the package is paired with
	 * the resources the id came from.
	 */
	public final RemoteViews getRemoteViews(String name) {
		int resource = getIdentifier2(name, "layout");
		if (resource == 0) {
			resource = getOwnIdentifier(name, "layout");
			return new RemoteViews(ownPackageName, resource);
		}
		return new RemoteViews(uiPackageName, resource);
	}

	/**
	 * True when nothing is cached yet or when BackgroundCache reports that the theme has changed
	 * since it was built.
	 */
	public final boolean isBackgroundChanged() {
		return cachedBackground == null || cachedBackground.isThemeChanged(this);
	}

	/**
	 * The background is decoded again when there is no cache, the theme changed, or the cached
	 * bitmap is missing or recycled; otherwise the cached drawable is reused.
	 */
	public final void applyBackground(View v) {
		if (v != null) {
			final BitmapDrawable bitmap;
			if ((cachedBackground == null)
					|| (cachedBackground.isThemeChanged(this))
					|| (cachedBackground.getBackground() == null)
					|| (cachedBackground.getBackground().getBitmap() == null)
					|| (cachedBackground.getBackground().getBitmap()
							.isRecycled())) {
				{
					// Clear prev bitmap
					Drawable prevBackground = v.getBackground();
					if ((prevBackground != null)
							&& (prevBackground instanceof BitmapDrawable)) {
						Bitmap b = ((BitmapDrawable) prevBackground)
								.getBitmap();
						// Only bitmaps that were not handed out by this method are recycled, so
						// other views sharing the cached background keep a live bitmap.
						if (b != null && !sharedBackgrounds.contains(b)) {
							b.recycle();
						}
					}
				}

				// First, ui decoding background
				// Second, selected by user background
				// Third, default background
				int w = v.getWidth();
				int h = v.getHeight();
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(context);
				// A skin with a fixed background ignores the user's chosen image.
				String file = isFixedBackground() ? "default" : prefs
						.getString("background_theme_pref", "default");
				Bitmap b = createBackgroundBitmap(w, h, file);

				// Загрузка настроек для фоновых изображений
				prefs = PreferenceManager.getDefaultSharedPreferences(context);
				boolean repeat = prefs.getBoolean(
						"background_theme_repeat_pref", true);

				// Проверка для фиксированного фона
				String bkgName = skinResources.getBoolean(getIdentifier2(
						"fixed_background", "bool")) ? "default" : prefs
						.getString("background_theme_pref", "default");
				// The user's repeat preference applies only to user-chosen images; the default
				// texture tiles according to the skin's repeat_default_background flag.
				boolean tileModeRepeat = "default".equals(bkgName)
						|| "bg_texture_default".equals(bkgName) ? isRepeatBackground()
						: repeat;

				bitmap = new BitmapDrawable(skinContext.getResources(), b);
				if (tileModeRepeat) {
					bitmap.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
				}
				// b can be null if decoding failed; the drawable is still built and cached.
				if (b != null) {
					sharedBackgrounds.add(b);
				}
				// Kept both in the image cache under "theme" and in the static cache, so later
				// views reuse it without decoding.
				ImageCacheUtils.addDrawableToCache("theme", bitmap);
				cachedBackground = new BackgroundCache(this, bitmap);
			} else {
				bitmap = cachedBackground.getBackground();
			}
			v.setBackgroundDrawable(bitmap);
		}
	}

	/**
	 * An id without "/" is a drawable name, looked up in the skin and then in the own package
	 * ("default" means bg_texture_default). An id with "/" is a file path, decoded downsampled.
	 */
	public final Bitmap createBackgroundBitmap(int w, int h, String backThemeId) {
		Bitmap b;
		Options options = new Options();

		if (!backThemeId.contains("/")) {
			boolean fromSkin = false;
			int backId;
			if (backThemeId.equals("default")) {
				backId = getIdentifier2("bg_texture_default", "drawable");
				if (backId == 0) {
					backId = getOwnIdentifier("bg_texture_default",
							"drawable");
				} else {
					fromSkin = true;
				}
			} else {
				backId = getIdentifier2(backThemeId, "drawable");
				if (backId == 0) {
					backId = getOwnIdentifier(backThemeId, "drawable");
				} else {
					fromSkin = true;
				}
			}
			Resources resources = fromSkin ? skinResources : ownResources;
			b = BitmapFactory.decodeResource(resources, backId);
		} else {
			// Set maximum size (and bit count) of the bitmap
			Options opt = new Options();
			// This first pass reads only the image dimensions, without allocating pixels.
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(backThemeId, opt);
			int max = Math.max(opt.outHeight, opt.outWidth);
			int size = Math.max(w, h);
			if (size == 0) {
				size = 1024;
			}
			// Integer division chooses the subsampling step. For example, a 4000x3000 file on a
			// 1080x1920 view gives 4000/1920 = 2, and an image smaller than the view gives 0,
			// which becomes 1.
			int sampleSize = (int) Math.floor(max / size);
			if (sampleSize == 0) {
				sampleSize = 1;
			}
			options.inSampleSize = sampleSize;
			options.inDither = false;
			// RGB_565 uses half the memory of ARGB_8888 but has no alpha, which a full-screen
			// background does not need.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			// Lets ImageCacheUtils adjust the options before the real decode.
			ImageCacheUtils.addInBitmapOptions(options);
			b = BitmapFactory.decodeFile(backThemeId, options);
		}// end of if/else
		options.inSampleSize = 1;
		return b;
	}

	/*
	 * Загружаем и сохраняем цвета
	 */

	/**
	 * Сохраняем цвета неизменяемых пресетов скина в базу данных
	 */
	public final void savePresets() {

        // Counts the immutable rows in the preset table; that count decides how many presets are
        // rewritten from the skin's colors.
        Cursor cursor = context.getContentResolver().query(SkinUris.ColorsPresetUris.colorsPresetUri,
        		new String[] { "_id" },
        		"immutable = 'true' OR immutable = 1", null,
        		null);
		int count = cursor.getCount();
		cursor.close();
		// Preset numbers start at 1, while skin color names start at 0. For example, a count of 2
		// writes preset 1 from preset_0_* and preset 2 from preset_1_*.
		for (int index = 1; index <= count; index++) {
			// Генерируем строки для записи
			ContentValues[] items = new ContentValues[3];
			items[0] = new ContentValues();
			items[0].put("property", 0);
			items[0]
					.put(
							"color",
							getColor("preset_" + (index - 1) + "_background"));
			items[0].put("preset", index);
			items[1] = new ContentValues();
			items[1].put("property", 1);
			items[1].put("color", getColor("preset_" + (index - 1)
					+ "_ui"));
			items[1].put("preset", index);
			items[2] = new ContentValues();
			items[2].put("property", 2);
			items[2].put("color", getColor("preset_" + (index - 1)
					+ "_text"));
			items[2].put("preset", index);

			ContentResolver resolver = context.getContentResolver();
			// Deleting before inserting replaces the preset's old rows instead of adding a second
			// set.
			resolver
					.delete(SkinUris.ColorsUris.colorsUri, "preset"
							+ " = " + index, null);
			resolver.bulkInsert(SkinUris.ColorsUris.colorsUri, items);
		}
		// Проверяем, является ли пресет выбранным пользователем
		int checkedPreset = PreferenceManager.getDefaultSharedPreferences(
				context).getInt("color preset", 1);
		if ((checkedPreset != -1)) {
			ImageUtils.initUiColor(context, true, checkedPreset);
			savePresetColors(context, 0);
		}
	}

	/**
	 * Writes the current ImageUtils colors (properties 0 to 2) and the background theme id
	 * (property 3) as rows for the given preset, replacing any existing rows. savePresets and
	 * applyMode call it with position 0.
	 */
	public static void savePresetColors(final Context context, int position) {
		// Generate items for writing
		ContentValues[] items = new ContentValues[4];
		items[0] = new ContentValues();
		items[0].put("property", 0);
		items[0].put("color", ImageUtils.getPrimaryColor());
		items[0].put("preset", position);
		items[1] = new ContentValues();
		items[1].put("property", 1);
		items[1].put("color", ImageUtils.getTertiaryColor());
		items[1].put("preset", position);
		items[2] = new ContentValues();
		items[2].put("property", 2);
		items[2].put("color", ImageUtils.getSecondaryColor());
		items[2].put("preset", position);
		items[3] = new ContentValues();
		items[3].put("property", 3);
		items[3].put("color", ImageUtils
				.getBackgroundThemeId(context));
		items[3].put("preset", position);

		ContentResolver resolver = context.getContentResolver();
		resolver.delete(SkinUris.ColorsUris.colorsUri, "preset"
				+ " = " + position, null);
		resolver.bulkInsert(SkinUris.ColorsUris.colorsUri, items);
	}

	/**
	 * The preference key comes from an own string resource; the default is the app's own package.
	 */
	public static String getUiPackage(Context context) {
		return PreferenceManager
				.getDefaultSharedPreferences(context)
				.getString(
						context.getResources().getString(
								StyleAttrs.SettingsKeys.uiPackage),
						context.getPackageName());
	}

	public static void setUiPackage(Context context, String packageName) {
		PreferenceManager
				.getDefaultSharedPreferences(context)
				.edit()
				.putString(
						context.getResources().getString(
								StyleAttrs.SettingsKeys.uiPackage), packageName)
				.commit();
	}

	/**
	 * Returns the shared static list itself, so changes made by a caller affect every controller.
	 */
	public static ArrayList<String> getKnownUiPackages() {
		return knownUiPackages;
	}

	/**
	 * The skin must define fixed_background: a missing name gives id 0, and getBoolean then
	 * throws, with no default.
	 */
	public final boolean isFixedBackground() {
		return skinResources.getBoolean(getIdentifier2("fixed_background",
				"bool"));
	}

	public final boolean isRepeatBackground() {
		return skinResources.getBoolean(getIdentifier2(
				"repeat_default_background", "bool"));
	}

	/**
	 * A missing flag defaults to true, unlike isRevealArtEffect and isVisualization, which default
	 * to false.
	 */
	public final boolean isPlaybackArtWithShadow() {
		int r = getIdentifier2("playback_art_with_shadow", "bool");
		return r == 0 ? true : skinResources.getBoolean(r);
	}

	public final boolean isCircleSeekbar() {
		return getBoolean2("circle_seekbar");
	}

	/**
	 * A missing resource gives 0; otherwise the skin's string is mapped through propertyIndex, so
	 * "background" gives 2.
	 */
	public final int getBottomButtonsType() {
		int r = getIdentifier2("playback_bottom_buttons_select_type",
				"string");
		String type;
		int typeId = 0;
		if (!(r == 0)) {
			type = skinResources.getString(r);
			typeId = propertyIndex.get(type);
		}
		return typeId;
	}

	private static boolean isPackageInstalled(Context context, String packageName) {
	    try
	    {
	        return context.getPackageManager().getApplicationInfo(packageName, 0) != null;
	    }
	    catch (NameNotFoundException e)
	    {
	        return false;
	    }
	}

	public final boolean isRevealArtEffect() {
		final int defResId = getIdentifier2("reveal_art_effect", "bool");
		return defResId == 0 ? false : skinResources.getBoolean(defResId);
	}

	public final boolean isVisualization() {
		final int defResId = getIdentifier2("visualization", "bool");
		return defResId == 0 ? false : skinResources.getBoolean(defResId);
	}

    /**
     * Returns -1 unless the skin's color_mode is "day and night". Otherwise it returns the stored
     * mode, which defaults to 2; computeDayNightMode treats 0 as day, 1 as night and 2 as
     * automatic.
     */
    public final int getDayNightMode() {
        if ("day and night".equals(getString2("color_mode"))) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("day_and_night_mode", 2);
        } else {
            return -1;
        }
    }

    /**
     * Stored synchronously; it affects the next computeDayNightMode, which resumeSensors or a
     * handler tick runs.
     */
    public final void setDayNightMode(int mode) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("day_and_night_mode", mode).commit();
    }

	/**
	 * The own ui_level must exist, while a skin without one counts as 0. For example, own 3 and
	 * skin 2 give 1, equal levels give 0, and a higher skin level gives -1.
	 */
	public final int compareUiLevel() {
		int ownUilevel = this.ownResources.getInteger(getOwnIdentifier("ui_level", "integer"));
		int r = getIdentifier2("ui_level", "integer");
		Resources res = skinResources;
		int skinUilevel = 0;
		if ((r != 0) && (res != null)) {
			skinUilevel = res.getInteger(r);
		}
	    return ownUilevel == skinUilevel ? 0 : (ownUilevel > skinUilevel ? 1 : -1);
	}

    /**
     * Any failure, including a package that is not installed, gives false.
     */
    public static boolean isPaidSkin(Context ctx, String packageName) {
        boolean isCurrentPaidSkin = false;
        if ( packageName != null ) {
	        try {
	            Resources res = ctx.getPackageManager().getResourcesForApplication(packageName);
	            int r = res.getIdentifier("paid", "bool", packageName);
	            isCurrentPaidSkin = r != 0 && res.getBoolean(r);
	        }
	        catch ( Exception e ) {
	            Logger.debug(TAG, "Fail get skin ui level", e);
	        }
        }
        return isCurrentPaidSkin;
    }
    
    /**
     * The stored value for the package is first compared with LicenseIdProvider's id; if that does
     * not match, a UUID built from telephony, Wi-Fi and Android ids is accepted instead.
     */
    public static boolean isLicenseValid(Context ctx, String packageName) {
    	String lastValidation = PreferenceManager.getDefaultSharedPreferences(ctx).getString(
    			licensePreferenceKey(packageName), "");
    	String deviceId = LicenseIdProvider.getDeviceId(ctx);
    	if (!deviceId.equals(lastValidation)) {
			TelephonyManager tManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			WifiManager wManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

			// Concatenating with "" turns a null id into the text "null", so hashCode below always
			// has a string to work on.
			String tmDevice = "" + tManager.getDeviceId();
			String wfMac = "" + wManager.getConnectionInfo().getMacAddress();
			String androidId = "" + android.provider.Settings.Secure.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID); 

			// The high 64 bits come from the Android id hash; the low 64 bits put the telephony
			// hash in the upper half and OR the Wi-Fi hash into the lower half.
			UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | wfMac.hashCode());
			
	    	if (!deviceUuid.toString().equals(lastValidation)) {
	    		return false;
	    	}
    	}
    	return true;
    }
    
    public static boolean hasLicenseRecord(Context ctx, String packageName) {
    	return PreferenceManager.getDefaultSharedPreferences(ctx).contains(licensePreferenceKey(packageName));
    }
    
    /**
     * Loads a license class from the skin package's own code by reflection and calls its
     * checkLicense with the skin's context; any failure is printed and swallowed.
     */
    public static void runLicenseCheck(Context ctx, String packageName) {
		try {
			Context modContext = ctx.createPackageContext(packageName,
					Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
			ClassLoader loader = modContext.getClassLoader();
			Class<?> licenseClass = loader.loadClass("com.galrovex.nrg.player.skin.utils.CheckLicense");
			Method method = licenseClass.getMethod("checkLicense", new Class[] {Context.class});
			method.setAccessible(true);
			Object licenseObj = licenseClass.newInstance();
			method.invoke(licenseObj, modContext);
		} catch (Exception e) {
            e.printStackTrace();
		}
    }
    
    /**
     * Saves the id and the current time; isLicenseValid reads the id, and needsLicenseCheck reads
     * the time.
     */
    public static void storeLicense(Context ctx, String packageName, String deviceId) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor ed = prefs.edit();
		ed.putString(licensePreferenceKey(packageName), deviceId);
		ed.putLong("last_validation." + packageName, System.currentTimeMillis());
		ed.commit();
    }

	private static String licensePreferenceKey(String package_name2) {
		String VALID_KEY = "com.galrovex.nrg.player.skin.is_valid--";
		return VALID_KEY + package_name2;
	}

    /**
     * True only when connected and more than seven days have passed since the stored validation
     * time, measured in either direction so a clock set back also counts. A package that was never
     * validated has time 0, so it qualifies.
     */
    public static boolean needsLicenseCheck(Context ctx, String packageName) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    	long lastValidation = prefs.getLong("last_validation." + packageName, 0);
		long now = System.currentTimeMillis();
    	boolean aWeek = Math.abs(now - lastValidation) > AlarmManager.INTERVAL_DAY * 7;
    	return ConnectionChecker.isConnected(ctx) && aWeek;
    }

    /**
     * Loads ImageCacheUtils through the skin's class loader, so the copy of the class visible to
     * the skin's code is the one initialized with ctx; failures are only logged.
     */
    public final void initImageCache(Context ctx) {
		try {
			Class<?> modClass;
			ClassLoader cl = skinContext.getClassLoader();
			modClass = cl
					.loadClass("com.galrovex.nrg.skins.utils.ImageCacheUtils");
			Method get = modClass.getMethod("initImageCache",
					new Class[] { Context.class });
			get.setAccessible(true);
			Object instance = modClass.newInstance();
			get.invoke(instance, ctx);
		} catch (Exception e) {
			Logger.debug(TAG, "Fail init image cache in the skin", e);
		}
	}

    /**
     * Holds up to the 50 most recent light readings; both onSensorChanged and computeDayNightMode
     * synchronize on the list itself.
     */
    private LinkedList<Float> luxSamples = new LinkedList<Float>();
    private Sensor lightSensor;
    private SensorManager sensorManager;
    
    /**
     * Called after the skin has been rebuilt because of a day/night switch or a requested refresh.
     */
    public interface SkinChangeListener {
    	public void onSkinChanged();
    }
    private SkinChangeListener skinChangeListener;
	// 0 - day, 1 - night
	private int currentMode = 0;

	/**
	 * While true, sendDelayedMessage schedules nothing, which stops the tick loop.
	 */
	private boolean paused;
    
    public final void setSkinChangeListener(SkinChangeListener listener) {
		this.skinChangeListener = listener;
	}
    
    /**
     * Does nothing unless the skin supports day/night mode. It obtains the light sensor, which may
     * be null, and applies the computed mode at once; the listener is registered only in
     * resumeSensors, so this must be called first.
     */
    public final void startSensors() {
		if (getDayNightMode() != -1) {
			sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			this.lightSensor  = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
			currentMode = computeDayNightMode();
    		applyMode(currentMode);
		}
    }
    
    /**
     * Stops readings and removes any pending tick; paused is set first so that a tick already
     * running cannot reschedule itself.
     */
    public final void pauseSensors() {
    	paused  = true;
    	if (lightSensor != null) {
    		sensorManager.unregisterListener(this);
    		handler.removeMessages(DayNightHandler.ON_TICK_CHECK_SENSORS);
		}
    }
    
    /**
     * Registers for light readings and schedules the first tick after 5 seconds. It then catches
     * any mode change that happened while paused, and a pending refresh rebuilds the skin and
     * notifies the listener.
     */
    public final void resumeSensors() {
    	paused  = false;
    	if ( lightSensor != null ) {
    		sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
    		sendDelayedMessage(DayNightHandler.DELAY_5s, DayNightHandler.ON_TICK_CHECK_SENSORS);
		}
    	if (getDayNightMode() != -1) {
			int newMode = computeDayNightMode();
			if (currentMode != newMode) {
				currentMode = newMode;
	    		applyMode(newMode);
	    		pendingRefresh = true;
			}
		}
    	if (pendingRefresh) {
    		pendingRefresh = false;
    		initWithUiPackage(context, null);
    		if (skinChangeListener != null) {
    			skinChangeListener.onSkinChanged();
    		}
		}
    }

	/**
	 * For mode 2, the median of the stored readings decides: above 5 lux means day. For example,
	 * readings 3, 8 and 12 give a median of 8, so day. With a sensor but no readings, the current
	 * mode is kept; without a sensor, hours 6 to 20 inclusive count as day. The unsupported value
	 * -1 falls to day.
	 */
	private int computeDayNightMode() {
		int modeToApply = getDayNightMode();
		switch (modeToApply) {
			case 0: // day
			case 1: // night
				break;
			case 2: // day and night, by the light sensor or by the time
				if (luxSamples.size() > 0) {
					synchronized (luxSamples) {
						// The newest reading is saved before sorting and kept afterwards, so the
						// next check always has at least one sample.
						float currentLux = luxSamples.get(luxSamples.size() - 1);
						Collections.sort(luxSamples);
						int median = luxSamples.get(luxSamples.size() / 2).intValue();
						modeToApply = median > 5 ? 0 : 1;
						luxSamples.clear();
						luxSamples.add(currentLux);
					}
				} else if (lightSensor != null) {
					modeToApply = currentMode;
				} else {
					long hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
					boolean dayTime = hour <= 20 && hour >= 6;
					modeToApply = dayTime ? 0 : 1;
				}
				break;
			default:
				modeToApply = 0;
				break;
		}
		return modeToApply;
	}
    
    @Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent event) {
		synchronized (luxSamples) {
			if (luxSamples.size() < 50) {
				luxSamples.add(event.values[0]);
			} else {
				luxSamples.remove(0);
				luxSamples.add(event.values[0]);
			}
		}
	}

    /**
     * Maps day (0) to UI mode 1 and night (1) to UI mode 2, then stores the resulting colors as
     * preset 0.
     */
    private void applyMode(int mode) {
    	int uiMode = mode == 0 ? 1 : 2;
		ImageUtils.initUiColorsInPackages(context, uiMode);
		savePresetColors(context, 0);
	}

	public final PageIndicator getTabIndicator() {
		return createTabIndicator(true);
	}

	public final PageIndicator getTabIndicatorVariableWeight() {
		return createTabIndicator(false);
	}

	/**
	 * The skin must define tabs_type, because getString with id 0 throws. "tab" and "material-tab"
	 * pick those widgets, and anything else gives a TitlePageIndicator.
	 */
	private PageIndicator createTabIndicator(boolean sameWeightTabs) {
		PageIndicator tabs = null;
		int r = getIdentifier2("tabs_type", "string");
		String type = skinResources.getString(r);
		if ("tab".equals(type)) {
			tabs = new TabPageIndicator(skinContext, getIdentifier2("tab_indicator", "layout"));
		} else if ("material-tab".equals(type)) {
			MaterialTabs materialTabs = new MaterialTabs(skinContext, getIdentifier2("mt_text_tab", "layout"));
			materialTabs.setSameWeightTabs(sameWeightTabs);
			tabs = materialTabs;

			String backgroundColor = getString2("tabs_background_color");
			materialTabs.setBackgroundColor(ColorFilterPaint.resolveColor(skinContext, backgroundColor));

			int indicatorColor;
			indicatorColor = getColorByName("mtIndicatorColor");
			// A color that resolves to 0 is treated as absent, so the widget keeps its default.
			if (indicatorColor != 0) materialTabs.setIndicatorColor(indicatorColor);

			indicatorColor = getColorByName("mtUnderlineColor");
			if (indicatorColor != 0) materialTabs.setUnderlineColor(indicatorColor);

			indicatorColor = getColorByName("mtTextColorSelected");
			if (indicatorColor != 0) materialTabs.setTextColorSelected(indicatorColor);

			indicatorColor = getColorByName("mtTextColorUnselected");
			if (indicatorColor != 0) materialTabs.setTextColorUnselected(indicatorColor);

			Float floatValue;
			floatValue = getOptionalDimension("mtIndicatorHeight");
			if (floatValue != null) materialTabs.setIndicatorHeight(floatValue.intValue());

			floatValue = getOptionalDimension("mtUnderlineHeight");
			if (floatValue != null) materialTabs.setUnderlineHeight(floatValue.intValue());

			floatValue = getOptionalDimension("mtTabPaddingLeftRight");
			if (floatValue != null) materialTabs.setTabPaddingLeftRight(floatValue.intValue());

			Boolean boolValue = getOptionalBoolean("mtTextAllCaps");
			if (boolValue != null) materialTabs.setAllCaps(boolValue);

			boolValue = getOptionalBoolean("mtPaddingMiddle");
			if (boolValue != null) materialTabs.setPaddingMiddle(boolValue);

			Integer intValue;
			intValue = getOptionalInteger("mtTextUnselectedStyle");
			if (intValue != null) materialTabs.setTabTypefaceUnselectedStyle(intValue);

			intValue = getOptionalInteger("mtTextSelectedStyle");
			if (intValue != null) materialTabs.setTabTypefaceSelectedStyle(intValue);
		} else { // default: TitlePageIndicator
			TitlePageIndicator titleIndicator = new TitlePageIndicator(skinContext);
			tabs = titleIndicator;
			r = getIdentifier2("tabs_custom", "bool");
			boolean customTabs = r != 0 && skinResources.getBoolean(r);
			// Custom tabs need every tabs_* string in the skin or the own package, because
			// getString2 throws otherwise.
			if (customTabs) {
				String backgroundColor = getString2("tabs_background_color");
				titleIndicator.setBackgroundColor(ColorFilterPaint.resolveColor(skinContext, backgroundColor));
				String footerColor = getString2("tabs_footer_color");
				titleIndicator.setFooterColor(ColorFilterPaint.resolveColor(skinContext, footerColor));
				String textColor = getString2("tabs_text_color");
				titleIndicator.setTextColor(ColorFilterPaint.resolveColor(skinContext, textColor));
				String textSelectedColor = getString2("tabs_text_selected_color");
				titleIndicator.setSelectedColor(ColorFilterPaint.resolveColor(skinContext, textSelectedColor));
				boolean uppercase = getBoolean2("tabs_text_capitalize");
				if (uppercase) {
					titleIndicator.setTextCaps(true);
				}
			} else {
				// Without custom tabs, the footer follows the current secondary UI color.
				titleIndicator.setFooterColor(ImageUtils.getSecondaryColor());
			}
		}
		return tabs;
	}

	/**
	 * The color is stored as a string resource and resolved by ColorFilterPaint; the method
	 * returns 0 when the name is missing.
	 */
	private int getColorByName(String name) {
		int indicatorColor = 0;
		int r = getIdentifier2(name, "string");
		if (r != 0) {
			String color = skinResources.getString(r);
			indicatorColor = ColorFilterPaint.resolveColor(skinContext, color);
		}
		return indicatorColor;
	}

	/**
	 * The optional getters return null for a missing name, so the caller leaves that widget
	 * setting untouched.
	 */
	private Boolean getOptionalBoolean(String name) {
		Boolean optional = null;
		int r = getIdentifier2(name, "bool");
		if (r != 0) {
			boolean value = skinResources.getBoolean(r);
			optional = value;
		}
		return optional;
	}

	private Integer getOptionalInteger(String name) {
		Integer optional = null;
		int r = getIdentifier2(name, "integer");
		if (r != 0) {
			int value = skinResources.getInteger(r);
			optional = value;
		}
		return optional;
	}

	private Float getOptionalDimension(String name) {
		Float optional = null;
		int r = getIdentifier2(name, "dimen");
		if (r != 0) {
			// getDimension returns the value already converted to pixels; callers truncate it to
			// an int.
			float value = skinResources.getDimension(r);
			optional = value;
		}
		return optional;
	}

	/**
	 * Reads the flag from the view's own context resources, not from the skin's, and returns null
	 * when the effect is off.
	 */
	public static RippleHelper createRippleEffect(View v, AttributeSet attrs) {
		RippleHelper helper = null;
		Context context = v.getContext();
		int r = context.getResources().getIdentifier("conf_ripple_effect", "bool", context.getPackageName());
		if (r != 0 && context.getResources().getBoolean(r)) {
			helper = new RippleHelper(v, attrs);
		}
		return helper;
	}

	public final boolean isShowListAndArt() {
		boolean r = false;
		try {
			int showListAndArt = getIdentifier2("conf_showListAndArt", "bool");
			if (showListAndArt != 0 && skinResources.getBoolean(showListAndArt)) {
				r = true;
			}
		} catch (Resources.NotFoundException e) {
			Logger.warn(TAG, "Fail to find showListAndArt resource", e);
		}
		return r;
	}

    /**
     * Each tick in automatic mode (2) posts a mode check and reschedules itself 5 seconds later;
     * in any other mode the delay stays -1 and the loop ends.
     */
    @SuppressLint("HandlerLeak")
	private final class DayNightHandler extends Handler {

    	static final int DELAY_5s = 5000;

    	static final int ON_TICK_CHECK_SENSORS = 3;

		@Override
		public final void handleMessage(Message msg) {
			long delay = -1;
    		switch (msg.what) {
				case ON_TICK_CHECK_SENSORS:
					// Day and night mode
					if (getDayNightMode() == 2) {
						// Posted to the same handler, so the check runs on the handler's thread
						// after the current message finishes.
						handler.post(new Runnable() {
							@Override
							public final void run() {
								int newMode = computeDayNightMode();
								if (currentMode != newMode) {
									currentMode = newMode;
									applyMode(newMode);
									initWithUiPackage(context, null);
					        		if (skinChangeListener != null) {
										skinChangeListener.onSkinChanged();
									}
								}
							}
						});
						delay = DELAY_5s;
					}
					break;
				default:
					break;
    		}
    		// With a delay of -1, this only removes queued ticks and sends nothing.
    		sendDelayedMessage(delay, msg.what);
		}
	}

	/**
	 * Removing queued messages of the same kind before sending keeps at most one tick pending; the
	 * obtained message is not queued yet, so the removal does not affect it.
	 */
	private void sendDelayedMessage(long delay, int whatToSend) {
		if (!paused) {
			Message msg = handler.obtainMessage(whatToSend);
	    	handler.removeMessages(whatToSend);
	    	if (delay > 0) {
	    		handler.sendMessageDelayed(msg, delay);
	    	}
		}
	}

	/**
	 * Set by requestRefresh or by a mode change; resumeSensors consumes it.
	 */
	private boolean pendingRefresh;

	/**
	 * The refresh is deferred until the next resumeSensors, which reinitializes the skin and
	 * notifies the listener.
	 */
	public final void requestRefresh() {
		pendingRefresh = true;
	}

	/**
	 * Lets other components ask their owner for its shared controller.
	 */
	public interface SkinControllerOwner {
		SkinController getController();
	}
}
