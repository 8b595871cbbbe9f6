/*
 * Persists equalizer data in two stores: default SharedPreferences hold the live band string,
 * preamp, limit flag, enabled flag and stored preset id, while the MusicContract.Preset provider
 * holds named preset rows (preset_title, bands, immutable). Band strings are semicolon-separated
 * integers; preset rows append four effect values after the ten bands, which getPresetById reads
 * back at positions 10 to 13. The four effect preference objects are per instance, so only
 * instance methods touch effect levels. Static methods open a fresh query each time and close
 * their cursors, except the two that return cursors to the caller.
 */
package com.galrovex.nrg.player.equalizer.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.equalizer.core.prefs.BalancePreference;
import com.galrovex.nrg.player.equalizer.core.prefs.BassBoostPreference;
import com.galrovex.nrg.player.equalizer.core.prefs.ReverbPreference;
import com.galrovex.nrg.player.equalizer.core.prefs.TrebleBoostPreference;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.db.MusicContract;

import java.util.ArrayList;

final class EqualizerSettings {

	private BassBoostPreference bassBoostController;
	private TrebleBoostPreference reverbController;
	private ReverbPreference preampController;
	private BalancePreference virtualizerController;

	public EqualizerSettings(final Context context) {

		bassBoostController = new BassBoostPreference(context);
		reverbController = new TrebleBoostPreference(context);
		preampController = new ReverbPreference(context);
		virtualizerController = new BalancePreference(context);
	}

	private static final String[] presetNames = { "default", "bass", "classical", "club", "dance", "headphones", "live", "pop", "reggae", "rock", "techno" };
	private static final String PREFERENCE_PREAMP = "preamp pref float";
	private static final String PREFERENCES_LIMIT_PREAMP = "limit preamp pref";
	private static final String PREFERENCES_EQ_STATE = "eq on";
	private static final String PREFERENCES_EQ_PREFERENCES = "eq preferences";
	private static final String PREFERENCES_EQ_PRESET = "eq preset";

	/**
	 * Appends, in order, bbl, vl, the preamp times 100 (truncated) and rl. For example, bands 0..9
	 * with bbl 3, vl 4, pl 0.5 and rl 5 give "0;1;...;9;3;4;50;5".
	 */
	private static String encodeBands(int[] bands, int bbl, int vl, int rl, float pl) {
		String string = bandsToString(bands);
		// band effects
		string = appendBand(string, bbl);
		string = appendBand(string, vl);

		// preamp
		string = appendBand(string, (int) (pl * 100f));

		string = appendBand(string, rl);

		return string;
	}

	/**
	 * Falls back to the eq_preset_headphones resource when nothing is stored. Either branch yields
	 * ten bands.
	 */
	static public int[] getBands(final Context context) {

		String preferences = PreferenceManager.getDefaultSharedPreferences(context).getString(PREFERENCES_EQ_PREFERENCES,
				context.getResources().getString(R.string.eq_preset_headphones));

		int[] bands = new int[10];
		if (preferences.contains(".")) { // decimal format
			parseDecimalBands(preferences, bands);
		} else {
			bands = parseBands(preferences);
		}
		return bands;
	}

	/**
	 * Reads only the first ten values, so preset strings with trailing effect fields parse fine;
	 * fewer than ten integers throws ArrayIndexOutOfBoundsException, and a non-numeric value
	 * throws NumberFormatException.
	 */
	private static int[] parseBands(String value) {

		int[] bands = new int[10];
		if (value.contains(".")) { // decimal format
			parseDecimalBands(value, bands);

		} else {
			String[] vals = value.split(";");
			for (int i = 0; i < bands.length; i++) {
				bands[i] = Integer.parseInt(vals[i]);
			}
		}
		return bands;
	}

	/**
	 * Maps each decimal d to (int)(15*d - 15), truncating toward zero: 1.0 gives 0, 2.0 gives 15,
	 * 0.5 gives -7. Missing values stay 0.0 and become -15; more than 32 values overflow decBands.
	 */
	private static void parseDecimalBands(String data, int[] bands) {

		double[] decBands = new double[32]; // max
		String[] vals = data.split(";");

		for (int j = 0; j < vals.length; j++) {
			decBands[j] = Double.parseDouble(vals[j]);
		}

		for (int i = 0; i < 10; i++) {
			bands[i] = (int) (15f * decBands[i] - 15f);
		}
	}

	public int getBassBoostLevel() {
		return bassBoostController.getValue(null);
	}

	public int getVirtualizerLevel() {
		return virtualizerController.getValue(null);
	}

	public int getReverbLevel() {
		return reverbController.getValue(null);
	}

	public int getPreampLevel() {
		return preampController.getValue(null);
	}

	public static float getPreampLevelPref(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getFloat(PREFERENCE_PREAMP, 0.5f);
	}

	public static boolean isLimitPreamp(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREFERENCES_LIMIT_PREAMP, false);
	}

	/**
	 * For example, 1 gives "default", 11 gives "techno", and 0 or 12 gives "user".
	 */
	public static String getPresetName(final int preset) {
		// preset numbers are 1-based
		if (preset > presetNames.length || preset < 1) {
			return "user";
		} else {
			return presetNames[preset - 1];
		}
	}

	public static boolean isEqEnabled(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREFERENCES_EQ_STATE, false);
	}

	/**
	 * Does nothing when bands is null. apply() writes asynchronously, so a read straight after may
	 * still see the old string.
	 */
	public void savePreset(final Context context, int[] bands, int bassBoostLevel, int virtualizerLevel, int reverbLevel, float preampLevel, boolean limitPreamp) {

		if (bands != null) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

			bassBoostController.setValue(context, bassBoostLevel);
			reverbController.setValue(context, virtualizerLevel);
			preampController.setValue(context, reverbLevel);

			editor.putString(PREFERENCES_EQ_PREFERENCES, bandsToString(bands));
			editor.putFloat(PREFERENCE_PREAMP, preampLevel);
			editor.putBoolean(PREFERENCES_LIMIT_PREAMP, limitPreamp);
			editor.apply();
		}
	}

	/**
	 * Uses commit(), which blocks until written; EqualizerController calls this only from its
	 * background thread.
	 */
	public static void saveBands(final Context context, int[] bands) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

		editor.putString(PREFERENCES_EQ_PREFERENCES, bandsToString(bands));
		editor.commit();
	}

	public void setBassBoostPref(final Context context, int value) {
		virtualizerController.setValue(context, value);
	}

	// save values to the preferences
	public void setBassBoostLevel(final Context context, int value) {
		bassBoostController.setValue(context, value);
	}

	public void setVirtualizerLevel(final Context context, int value) {
		reverbController.setValue(context, value);
	}

	public void setReverbLevel(final Context context, int value) {
		preampController.setValue(context, value);
	}

	public static void setLimitPreamp(final Context context, boolean limit) {
		putPrefBoolean(context, PREFERENCES_LIMIT_PREAMP, limit);
	}

	public static void setEqEnabled(final Context context, boolean state) {
		putPrefBoolean(context, PREFERENCES_EQ_STATE, state);
	}

	private static void putPrefBoolean(final Context context, String name, boolean value) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit().putBoolean(name, value).apply();
	}

	// save new bands values into string
	private static String bandsToString(int[] bands) {
		StringBuilder eq = new StringBuilder(String.valueOf(bands[0]));
		for (int i = 1; i < bands.length; i++) {
			eq.append(";" + bands[i]);
		}
		return eq.toString();
	}

	// helper
	private static String appendBand(String pref, int value) {
		return pref + ";" + value;
	}

	/**
	 * Returns "" when the cursor is null or no row has that id; the id is concatenated into the
	 * selection.
	 */
	static public String getPresetTitleById(ContentResolver resolver, int id) {
		String title = "";
		Cursor cur = resolver.query(MusicContract.Preset.CONTENT_URI, 
				new String[] {"preset_title"},
				"_id = " + id,
				null,
				null);
		if (cur != null) {
			try {
				if (cur.moveToFirst()) {
					title = cur.getString(0);
				}
			} finally {
				cur.close();
			}
		}
		return title;
	}

	/**
	 * A missing position gives defaultValue, but an unparsable one is logged and gives 0, not
	 * defaultValue. For example, a ten-band string yields preamp 50, i.e. 0.5f.
	 */
	private static int parseEffectLevel(String preference, int position, int defaultValue) {
		String[] vals = preference.split(";");
		int level = defaultValue; // default value
		if (vals.length > position) {
			try {
				level = Integer.valueOf(vals[position]);
			} catch (NumberFormatException e) {
				Logger.errorWithThrowable("[NRG:SoundEffectsController]", "Fail get effect from store", e);
				level = 0;
			}
		}
		return level;
	}

	/**
	 * Stores immutable as the string "false", which getPresetNames filters on, and returns the new
	 * row id parsed from the last segment of the returned URI.
	 */
	public int insertPreset(final Context context, String curName, int[] currentBands, float preamp) {
		ContentValues cv = new ContentValues();
		cv.put("preset_title", curName);

		String string = encodeBands(currentBands, bassBoostController.getValue(context), reverbController.getValue(context), preampController.getValue(context), preamp);
		cv.put("bands", string);

		cv.put("immutable", Boolean.FALSE.toString());

		Uri uri = context.getContentResolver().insert(MusicContract.Preset.CONTENT_URI, cv);
		int preset = Integer.parseInt(uri.getLastPathSegment());
		return preset;
	}

	/**
	 * Rewrites only the bands column of every row with that title; the title and the immutable
	 * flag are untouched.
	 */
	public int updatePreset(final Context context, String curName, int[] currentBands, float preamp) {
		ContentValues cv = new ContentValues();
		String string = encodeBands(currentBands, bassBoostController.getValue(context), reverbController.getValue(context), preampController.getValue(context), preamp);

		cv.put("bands", string);
		context.getContentResolver().update(MusicContract.Preset.CONTENT_URI, cv, "preset_title = ?", new String[] { curName });

		return getPresetIdByTitle(context, curName);
	}

	/**
	 * Returns 0 when nothing matches, unlike getPresetId, which returns -1.
	 */
	private static int getPresetIdByTitle(final Context context, String title) {
		int id = 0;
		Cursor cur = context.getContentResolver().query(MusicContract.Preset.CONTENT_URI, new String[] { "_id" },
				"preset_title = ?", new String[] { title }, null);

		if (cur != null) {
			try {
				if (cur.moveToFirst()) {
					id = cur.getInt(cur.getColumnIndex("_id"));
				}
			} finally {
				cur.close();
			}
		}
		return id;
	}

	public static int[] getDefaultBands(Context context) {
		return parseBands(context.getResources().getString(R.string.eq_preset_default));
	}

	public static void setStoredPreset(final Context context, int preset) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREFERENCES_EQ_PRESET, preset).apply();
	}

	/**
	 * Defaults to 6 when no preset was ever stored.
	 */
	public static int getStoredPreset(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREFERENCES_EQ_PRESET, 6);
	}

	public static int getPresetId(ContentResolver resolver, String presetName) {
		int id = -1;
		Cursor cur = resolver.query(MusicContract.Preset.CONTENT_URI,
				new String[] { "_id" },
				"preset_title = ?",
				new String[] { presetName },
				null);
		if (cur != null) {
			try {
				if (cur.moveToFirst()) {
					id = cur.getInt(0);
				}
			} finally {
				cur.close();
			}
		}
		return id;
	}

	/**
	 * Tries "<base> 1", "<base> 2" and so on, and returns the first title not in the provider. If
	 * 1 and 2 exist, the pre-increment advances i to 3 and the result is "<base> 3".
	 */
	public static String getNewPresetName(final Context context) {
		String preset = context.getResources().getString(R.string.default_preset_name);
		String newName = preset + " 1";
		int i = 1;
		while (presetExists(context, newName)) {
			newName = preset + " " + ++i;
		}
		return newName;
	}

	private static boolean presetExists(final Context context, String name) {
		Cursor cur = context.getContentResolver().query(MusicContract.Preset.CONTENT_URI, new String[] { "_id" },
				"preset_title = ?", new String[] { name }, null);
		boolean result = false;
		if (cur != null) {
			try {
				result = cur.getCount() > 0;
			} finally {
				cur.close();
			}
		}
		return result;
	}

	/**
	 * Lists only rows whose immutable column is "false", i.e. those written by insertPreset, in
	 * provider order.
	 */
	public static ArrayList<String> getPresetNames(final Context context) {

		ArrayList<String> presets = new ArrayList<String>();
		
		Cursor cursor = context.getContentResolver()
				.query(MusicContract.Preset.CONTENT_URI,
						new String[] { "preset_title" },
						"immutable = '" + Boolean.FALSE.toString() + "'", null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			presets.add(cursor.getString(0));
			cursor.moveToNext();
		}
		cursor.close();
		return presets;
	}

	/**
	 * Returns the number of rows deleted, 0 if the id was absent.
	 */
	public static int deletePreset(final Context context, int id) {

		return context.getContentResolver().delete(MusicContract.Preset.CONTENT_URI, "_id = " + id, null);
	}

	public static Cursor getPresetCursor(final Context context) {
		return queryPresetCursor(context, "ASC");
	}

	public static Cursor getPresetCursorDesc(final Context context) {
		return queryPresetCursor(context, "DESC");
	}

	/**
	 * Excludes rows titled "---" (EqualizerController's custom-preset name) and sorts by immutable
	 * and then by title, both in the given direction, since %1$s reuses the one argument. The
	 * caller must close the cursor.
	 */
	private static Cursor queryPresetCursor(final Context context, String order) {
		Cursor cursor = context.getContentResolver()
				.query(MusicContract.Preset.CONTENT_URI,
						new String[] { "_id", "preset_title", "immutable",
								"bands" }, "preset_title != ?", new String[] { "---" },
						String.format("immutable %1$s, preset_title %1$s", order));
		return cursor;
	}

	public static String getTitleColumn() {
		return "preset_title";
	}

	/**
	 * Returns null when no row has the id; otherwise decodes bands and effect fields from the
	 * single bands string.
	 */
	public static EqualizerPreset getPresetById(final Context context, int id) {

		Cursor cursor = context.getContentResolver().query(
				MusicContract.Preset.CONTENT_URI,
				new String[] { "_id", "preset_title", "bands" },
				"_id = " + id, null, null);

		EqualizerPreset result = null;
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					result = new EqualizerPreset();
					String bands = cursor.getString(cursor.getColumnIndex("bands"));
					result.setBands(EqualizerSettings.parseBands(bands));
					result.setBassBoost(parseEffectLevel(bands, 10, 0));
					result.setVirtualizer(parseEffectLevel(bands, 11, 0));
					float preamp = parseEffectLevel(bands, 12, 50) / 100f;
					result.setPreamp(preamp);
					result.setReverb(parseEffectLevel(bands, 13, 0));
					result.setTitle(cursor.getString(cursor.getColumnIndex("preset_title")));
				}
			} finally {
				cursor.close();
			}
		}
		return result;
	}
}
