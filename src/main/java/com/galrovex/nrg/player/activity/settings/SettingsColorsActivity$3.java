/*
 * Save-preset input dialog whose duplicate check queries the color preset provider for rows with
 * exactly the typed title; any match, a count above zero, means the title exists.
 */
package com.galrovex.nrg.player.activity.settings;

import android.app.Activity;
import android.database.Cursor;

import com.galrovex.nrg.player.db.ColorPresetContract;
import com.galrovex.nrg.player.ui.dialog.InputDialog;

class SettingsColorsActivity$3
  extends InputDialog
{
    SettingsColorsActivity$3(SettingsColorsActivity activity, Activity hostActivity, boolean flag) {
      super(hostActivity, flag);this.activity= activity;
  }
  
  @Override
  protected boolean exists(String newText)
  {
    // The title is passed as a bound argument, so quotes inside it need no escaping.
    Cursor c = context.getContentResolver().query(ColorPresetContract.CONTENT_URI, new String[] { "_id" }, "title = ?", new String[] { newText }, null);
    boolean isExisting = c.getCount() > 0;
    c.close();
    return isExisting;
  }
  final SettingsColorsActivity activity;
 
}
