/*
 * Keeps one process-wide copy of the equalizer state: the enabled flag, band levels, preamp, limit
 * flag, current preset id and a cached preset title. The first getInstance call loads all of it
 * from EqualizerSettings. Each setter updates memory and then persists through EqualizerSettings.
 * Preset save and load run on minimum-priority background threads and report through Callback on
 * that worker thread, not the caller's. getPresetTitle fills cachedTitle lazily, and every method
 * that changes presetId clears or replaces that cache.
 */
package com.galrovex.nrg.player.equalizer.core;

import android.content.Context;
import android.database.Cursor;

import com.galrovex.nrg.player.equalizer.core.state.EqualizerState;
import com.galrovex.nrg.skins.utils.Callback;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class EqualizerController implements EqualizerState {

	/**
	 * Volatile so that the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile EqualizerController instance;
	private static Lock lock = new ReentrantLock();

	private EqualizerSettings settings;
	private int[] defaultBands;
	private boolean eqEnabled;
	private int[] bands;
	public float preamp;
	private int presetId = -1;
	private boolean limitPreamp;
	private String cachedTitle;

	/**
	 * Reads every persisted value once, so later changes made directly through EqualizerSettings
	 * are not reflected here.
	 */
	private EqualizerController(final Context context) {
		settings = new EqualizerSettings(context);

		defaultBands = EqualizerSettings.getDefaultBands(context);

		eqEnabled = EqualizerSettings.isEqEnabled(context);
		bands = EqualizerSettings.getBands(context);
		preamp = EqualizerSettings.getPreampLevelPref(context);
		limitPreamp = EqualizerSettings.isLimitPreamp(context);
		presetId = EqualizerSettings.getStoredPreset(context);
	}

	/**
	 * Only the first caller's context is used for loading; later contexts are ignored once the
	 * instance exists.
	 */
	public static EqualizerController getInstance(final Context context) {

		if (instance == null) {
			lock.lock();
			try {
				if (instance == null) {
					instance = new EqualizerController(context);
				}
			} finally {
				lock.unlock();
			}
		}
		return instance;
	}

	public boolean isEnabled() {
		return eqEnabled;
	}

	public void setEnabled(final Context context, boolean enabled) {
		if (eqEnabled != enabled) {
			eqEnabled = enabled;
			EqualizerSettings.setEqEnabled(context, enabled);
		}
	}

	public int[] getBands() {
		return bands;
	}

	public static int getBandCount() {
		return 12;
	}

	public int getBassBoostLevel() {
		return settings.getBassBoostLevel();
	}

	public int getVirtualizerLevel() {
		return settings.getVirtualizerLevel();
	}

	public int getReverbLevel() {
		return settings.getReverbLevel();
	}

	public int getTrebleBoostLevel() {
		return settings.getReverbLevel();
	}

	public static String getPresetName(int presetNum) {
		return EqualizerSettings.getPresetName(presetNum);
	}

	public static int getNoPresetId() {
		return -1;
	}

	public static String getCustomPresetName() {
		return "---";
	}

	public int[] getDefaultBands() {
		return defaultBands;
	}

	/**
	 * An index at or past bands.length is ignored, yet the whole array is still saved and the
	 * callback still gets true; a negative index throws. The worker saves whatever the array holds
	 * when it runs, so rapid calls may persist later values.
	 */
	public void setBandLevel(final Context context, int band, int level, final Callback<Boolean> callback) {
		if (band < bands.length) {

			bands[band] = level;
		}

		Thread asynchroniusThread = new Thread(new Runnable() {

			@Override
			public void run() {

				EqualizerSettings.saveBands(context, bands);
				callback.onResult(true);
			}
		});

		asynchroniusThread.setPriority(Thread.MIN_PRIORITY);
		asynchroniusThread.start();
	}

	public void setBassBoostLevel(final Context context, int value) {
		settings.setBassBoostLevel(context, value);
	}

	public int getPreampLevel() {
		return settings.getPreampLevel();
	}

	public void setVirtualizerLevel(final Context context, int value) {
		settings.setVirtualizerLevel(context, value);
	}

	public void setReverbLevel(final Context context, int value) {
		settings.setReverbLevel(context, value);
	}

	public void setEffectLevel(final Context context, int value) {
		settings.setBassBoostPref(context, value);
	}

	public void setLimitPreamp(final Context context, boolean limit) {
		limitPreamp = limit;
		EqualizerSettings.setLimitPreamp(context, limit);
	}

	public boolean isLimitPreamp() {
		return limitPreamp;
	}

	/**
	 * Inserts a new preset row from the current bands and preamp, then adopts its row id as
	 * presetId. Unlike savePreset, it does not write the stored-preset preference.
	 */
	public void savePresetAsync(final Context context, final String presetName, final Callback<Long> callback) {

		Thread asynchroniusThread = new Thread(new Runnable() {

			@Override
			public void run() {

				long id = settings.insertPreset(context, presetName, bands, preamp);
				presetId = (int) id;
				cachedTitle = null;
				callback.onResult(id);
			}
		});

		asynchroniusThread.setPriority(Thread.MIN_PRIORITY);
		asynchroniusThread.start();
	}

	public static boolean presetExists(Context context, String name) {
		return EqualizerSettings.getPresetId(context.getContentResolver(), name) != -1;
	}

	/**
	 * Updates the row whose title matches presetName and returns its id; EqualizerSettings returns
	 * 0 when no row has that title, and that 0 becomes presetId.
	 */
	public int savePreset(final Context context, String presetName) {
		presetId = settings.updatePreset(context, presetName, bands, preamp);
		cachedTitle = null;
		EqualizerSettings.setStoredPreset(context, presetId);
		return presetId;
	}

	/**
	 * The callback runs even when no row matches id; it then receives the previous presetId
	 * unchanged.
	 */
	public void loadPresetAsync(final Context context, final int id, final Callback<Integer> callback) {

		Thread asynchroniusThread = new Thread(new Runnable() {

			@Override
			public void run() {

				EqualizerPreset preset = EqualizerSettings.getPresetById(context, id);
				if (preset != null) {

					presetId = id;
					bands = preset.getBands();
					preamp = preset.getPreamp();
					cachedTitle = preset.getTitle();

					// Persists the loaded bands, effects and preamp so that a restart reproduces
					// this preset; the current limitPreamp flag is kept.
					settings.savePreset(context, bands, preset.getBassBoost(), preset.getVirtualizer(), preset.getReverb(), preamp, limitPreamp);
					EqualizerSettings.setStoredPreset(context, presetId);
				}

				callback.onResult(presetId);
			}
		});

		asynchroniusThread.setPriority(Thread.MIN_PRIORITY);
		asynchroniusThread.start();
	}

	public int getPresetId() {
		return presetId;
	}

	/**
	 * With no preset (-1) and an empty cache the callback receives null; an id with no row caches
	 * "" until the next preset change.
	 */
	public void getPresetTitle(Context context, Callback<String> callback) {
		if (cachedTitle == null && presetId != -1) {
			cachedTitle = EqualizerSettings.getPresetTitleById(context.getContentResolver(), presetId);
		}
		callback.onResult(cachedTitle);
	}

	public static String getDefaultPresetName(Context context) {
		return EqualizerSettings.getNewPresetName(context);
	}

	public static ArrayList<String> getPresetNames(Context context) {
		return EqualizerSettings.getPresetNames(context);
	}

	public static void deletePreset(Context context, int presetId) {
		EqualizerSettings.deletePreset(context, presetId);
	}

	public static Cursor getPresetCursor(Context context) {
		return EqualizerSettings.getPresetCursor(context);
	}

	public static Cursor getPresetCursorDesc(Context context) {
		return EqualizerSettings.getPresetCursorDesc(context);
	}

	public static String getTitleColumn() {
		return EqualizerSettings.getTitleColumn();
	}

	/**
	 * Does nothing if no preset is selected, so the preference is not rewritten needlessly.
	 */
	public void clearPreset(final Context context) {
		if (presetId != -1) {
			presetId = -1;
			cachedTitle = null;
			EqualizerSettings.setStoredPreset(context, presetId);
		}
	}

	/**
	 * Builds the same Single that Single.fromCallable would build; isEnabled is read at
	 * subscription time, not when this method is called.
	 */
	@Override
	public io.reactivex.Single<Boolean> getEnabled() {

		Callable<Boolean> callable = new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				return isEnabled();
			}
		};
		io.reactivex.internal.functions.ObjectHelper.requireNonNull(callable, "callable is null");
		return io.reactivex.plugins.RxJavaPlugins.onAssembly(new io.reactivex.internal.operators.single.SingleFromCallable<Boolean>(callable));
	}
}
