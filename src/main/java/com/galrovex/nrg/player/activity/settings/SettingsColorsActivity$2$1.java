/*
 * Worker-thread step of selecting a color preset: reads the preset title, loads the preset colors
 * for the current skin, resets colors and logs the choice, then posts the title to the UI step.
 */
package com.galrovex.nrg.player.activity.settings;

import android.database.Cursor;

import com.galrovex.nrg.player.db.ColorPresetContract;
import com.galrovex.nrg.player.ui.dialog.ProgressDialog;
import com.galrovex.nrg.player.utils.Analytics;
import com.galrovex.nrg.skins.utils.ImageUtils;

class SettingsColorsActivity$2$1
  implements Runnable
{
    SettingsColorsActivity$2$1(SettingsColorsActivity$2 outer, String s, ProgressDialog progressDialog) {
      owner = outer;id = s;this.progressDialog = progressDialog;
  }
  
 @Override
 public void run()
  {
    // The id string is concatenated into the selection, so it must be a numeric id such as "5".
    Cursor c = owner.activity.getContentResolver().query(ColorPresetContract.CONTENT_URI, new String[] { "title" }, "_id = " + id, null, null);
    owner.activity.selectedPresetId = Integer.valueOf(id).intValue();
    ImageUtils.loadColorPreset(owner.activity.getApplicationContext(), owner.activity.skinHelper.getCurrentSkin(), true, owner.activity.selectedPresetId);
    
    owner.activity.applyPreset(0);
    // applyPreset(0) goes through loadPresetName(0), which replaces selectedPresetId when a row
    // with _id 0 exists, so the chosen id is set again here.
    owner.activity.selectedPresetId = Integer.valueOf(id).intValue();
    c.moveToFirst();
    final String title = c.getString(0);
    c.close();
    owner.activity.resetColors();
    Analytics.trackEvent(owner.activity, "SettingsColors", "Select Color Preset", owner.activity.getPresetLabel(owner.activity.selectedPresetId), 0);
    owner.activity.runOnUiThread(new SettingsColorsActivity$2$1$1(this, title));
  }
  final SettingsColorsActivity$2 owner;
  final String id;
  final ProgressDialog progressDialog;
}
