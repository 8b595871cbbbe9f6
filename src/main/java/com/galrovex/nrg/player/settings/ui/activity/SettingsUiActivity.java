/*
 * Settings screen for the interface. Checkbox listeners push smooth progress, sound indicator,
 * screen wake and status bar choices into UiSettings, and the rotation box stores the orientation
 * and applies it. A colors entry either picks a day/night mode or opens a color editor, and a skin
 * list installs or switches skins. Switching to an available skin reloads the SkinController in
 * the background and restarts the activity. A skin not yet available is kept in
 * pendingSkinPackage, which survives recreation and is applied when a result with request code 106
 * arrives.
 */
package com.galrovex.nrg.player.settings.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.settings.UiSettings;
import com.galrovex.nrg.player.settings.theme.color.ui.SettingsColorsActivity;
import com.galrovex.nrg.player.utils.DeviceUtils;
import com.galrovex.nrg.player.utils.activity.ActivityRestarter;
import com.galrovex.nrg.player.utils.market.MarketLinks;
import com.galrovex.nrg.player.utils.ui.ProgressDialogFactory;
import com.galrovex.nrg.player.utils.ui.dialog.ProgressDialog;
import com.galrovex.nrg.skins.SkinController;

/**
 * Интерфейс
 * <ul>
 * <li> Плавное движение ползунка;
 * <li> Выбрать скин.
 * </ul>
 */
public class SettingsUiActivity extends DefaultSettingsActivity {

	/**
	 * Package of a requested skin that was not yet available; null or empty means nothing is
	 * pending.
	 */
	private String pendingSkinPackage;

	@Override
	protected int getPreferenceXmlId() {
		return R.xml.settings_ui;
	}

	@Override
	protected void populatePreferences() {

		final Resources res = getResources();

		CheckBoxPreference smoothTimeProgress = (CheckBoxPreference) findPreference(res
				.getString(R.string.smooth_time_progress_pref));
		smoothTimeProgress.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				final boolean value = (Boolean) newValue;
				// меняем значение в глобальном объекте настроек
				UiSettings.setSmoothTimeProgress(value);
				// Returning true lets the preference framework persist the checkbox value as well.
				return true;
			}
		});

		CheckBoxPreference soundIndicator = (CheckBoxPreference) findPreference(res
				.getString(R.string.sound_indicator_pref));
		soundIndicator.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				final boolean sound_indicator = (Boolean) newValue;
				// меняем значение в глобальном объекте настроек
				UiSettings.setSoundIndicator(sound_indicator);
				return true;
			}
		});

		// The current skin is loaded only to decide which options it supports; unsupported ones
		// stay visible but disabled.
		SkinController skinController = new SkinController();
		skinController.load(getApplicationContext());
		smoothTimeProgress.setEnabled(skinController.supportsSmoothTimeProgress());
		soundIndicator.setEnabled(skinController.supportsSoundIndicator());

		CheckBoxPreference rotateScreen = (CheckBoxPreference) findPreference(res
				.getString(R.string.rotate_screen_pref));
		rotateScreen.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// определение текущей ориентации
				int mDefaultOrientation = getResources().getConfiguration().orientation;

				// сохранение текущей ориентации
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsUiActivity.this);
				// The framework stores a new value only after this listener returns, so the
				// checkbox state is committed here together with the orientation before the
				// rotation is applied.
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt("last_orientation", mDefaultOrientation);

				// сохранение состояния чекбокса
				edit.putBoolean(res.getString(R.string.rotate_screen_pref), (Boolean) newValue).commit();

				// применение
				DeviceUtils.applyScreenRotation(SettingsUiActivity.this);
				return true;
			}
		});

		CheckBoxPreference wakeScreen = (CheckBoxPreference) findPreference(res
				.getString(R.string.wake_screen_pref));
		wakeScreen.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean keepScreenOn = (Boolean) newValue;

				UiSettings.setWakeScreen(keepScreenOn);
				return true;
			}
		});

		CheckBoxPreference hide_status_bar = (CheckBoxPreference) findPreference(res
				.getString(R.string.hide_status_bar_pref));
		hide_status_bar.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean keepScreenOn = (Boolean) newValue;

				UiSettings.setHideStatusBar(keepScreenOn);
				return true;
			}
		});

		Preference uiColor = findPreference("colors");

		// A mode of -1 leaves the summary as is and makes clicks open SettingsColorsActivity. Any
		// other mode indexes the dlg_colors_day_and_night array, so mode 1 shows the array's
		// second string as the summary.
		int currentMode = colorTheme.getDayNightMode();
		final String[] ss;

		String[] modes;
		if (currentMode != -1) {
			modes = getResources().getStringArray(R.array.dlg_colors_day_and_night);
			uiColor.setSummary(modes[currentMode]);
		} else {
			modes = null;
		}
		// ss is a final copy the dialog callback can read; it is null when the mode was -1 at this
		// point.
		ss = modes;

		uiColor.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				// The mode is read again at click time rather than reused from currentMode.
				if (colorTheme.getDayNightMode() != -1) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SettingsUiActivity.this);
					builder.setTitle(uiColor.getTitle())
							.setSingleChoiceItems(R.array.dlg_colors_day_and_night, colorTheme.getDayNightMode(),
									new OnClickListener() {
										public void onClick(DialogInterface dialogInterface, int i) {
											// The chosen row index becomes the new mode and picks
											// the matching summary label.
											colorTheme.setDayNightMode(i);
											uiColor.setSummary(ss[i]);
											dialogInterface.dismiss();
										}
									});
					builder.create().show();
				} else {
					Intent colorSettingsIntent = new Intent(SettingsUiActivity.this,
							SettingsColorsActivity.class);
					startActivityForResult(colorSettingsIntent, 0);
				}
				return true;
			}
		});

		final String skinPref = res.getString(R.string.ui_package);

		final ListPreference skins = (ListPreference) findPreference(skinPref);
		final String packageName =  getPackageName();
		// The app's own package is the default value; choosing it later restores the summary
		// captured on the next line.
		skins.setDefaultValue(packageName);
		final String defaultSummary = skins.getSummary().toString();

		//ищем скин из настроек
		if( !packageName.equals(skins.getValue()) && skins.getEntry() != null) {
			// A non-default stored skin with a matching list entry shows that entry's text as the
			// summary.
			setSummaryFromEntry(skins, null, skins.getEntry().toString());
		}

		// When the user changes skin
		skins.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			public boolean onPreferenceChange(final Preference preference, final Object newValue_) {
				//результат работы программы. Если скин не меняем, то ничего не делаем
				boolean success = false;

				final String newValue = (String) newValue_;
				// Choosing the car skin also records that the skins notification was shown.
				if ("com.galrovex.nrg.player.skin.car".equals(newValue)) {
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SettingsUiActivity.this);
					preferences.edit().putBoolean("skins notification shown", true).apply();
				}

				final String downloadValue = getResources().getString(R.string.download_new_skin_value);

				// The download entry only opens the market; success stays false, so the stored
				// skin is unchanged.
				if (downloadValue.equals(newValue_)) {
					String searchUrl = MarketLinks.getSkinSearchUrl(SettingsUiActivity.this);
					String pageUrl = MarketLinks.getSkinPageUrl(SettingsUiActivity.this);
					DeviceUtils.openMarket(SettingsUiActivity.this, searchUrl, pageUrl);
				} else if (DeviceUtils.isSkinAvailable(SettingsUiActivity.this, newValue)) {
					//значение сменилось
					success = true;
					//если меняем на другое значение
					if( !packageName.equals(newValue) ) {
						// The summary follows the list entry at the new value's index.
						SettingsUiActivity.this.setSummaryFromIndex(skins, null, skins.findIndexOfValue(newValue) );
					}
					//если ставим дефолтный скин
					else {
						skins.setSummary(defaultSummary);
					}

					//если смогли установить скин, то переоткрываем UI
					applySkinInBackground();
				} else {
					// An unavailable skin is remembered and requested. Returning false keeps the
					// old value until onActivityResult saves the skin itself.
					pendingSkinPackage = newValue;
					DeviceUtils.requestSkin(SettingsUiActivity.this, newValue, false);
				}
				return success;
			}
		});
	}

	/**
	 * Shows a non-cancelable progress dialog and loads the skin on a worker thread. It then
	 * dismisses the dialog and restarts this activity so the UI reopens with the new skin.
	 */
	private void applySkinInBackground() {
		//применение скина
		AsyncTask<Integer, Integer, Integer> asyncTask = new AsyncTask<Integer, Integer, Integer>() {
			ProgressDialog progressDialog;
			SkinController skinController;

			@Override
			protected void onPreExecute() {

				progressDialog = ProgressDialogFactory.create(SettingsUiActivity.this, R.string.please_wait, "");
				progressDialog.setCancelable(false);
				progressDialog.show();

				skinController = new SkinController();
			}

			@Override
			protected Integer doInBackground(Integer... params) {
				// Only load runs off the main thread; the controller itself was created in
				// onPreExecute on the UI thread.
				skinController.load(getApplicationContext());
				return null;
			}

			protected void onPostExecute(Integer integer) {

				onSkinApplied(integer);
			}

			protected void onSkinApplied(Integer l) {

				progressDialog.dismiss();
				// The dialog is dismissed before the restart so it is not left attached to the
				// finishing activity.
				ActivityRestarter.restart(SettingsUiActivity.this);
			}
		};

		asyncTask.execute(0);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The pending skin is saved so that recreating the activity while the skin is being
		// installed does not lose it.
		outState.putString("new skin", pendingSkinPackage);
		super.onSaveInstanceState(outState);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			pendingSkinPackage = savedInstanceState.getString("new skin");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 106:
				// For request code 106 the pending skin is saved and applied only if it is
				// non-empty and now available; otherwise nothing happens and it stays pending.
				if (!TextUtils.isEmpty(pendingSkinPackage)) {
					if (DeviceUtils.isSkinAvailable(this, pendingSkinPackage)) {
						SkinController.saveSkinPackage(this, pendingSkinPackage);
						applySkinInBackground();
					}
				}
				break;
		}
	}
}
