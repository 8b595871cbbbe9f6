/*
 * Worker-thread step of choosing a background theme: stores the selected list entry as the current
 * background, applies preset 0, then posts the UI step that reskins and closes the progress
 * dialog.
 */
package com.galrovex.nrg.player.activity.settings;

import com.galrovex.nrg.player.ui.dialog.ProgressDialog;
import com.galrovex.nrg.skins.utils.ImageUtils;

class SettingsColorsActivity$11$1$1
  implements Runnable
{
    SettingsColorsActivity$11$1$1(SettingsColorsActivity$11$1 outer, String s, ProgressDialog progressDialog) {
      this.outerListener = outer;this.path = s;this.progressDialog = progressDialog;
  }
  
  @Override
  public void run()
  {
    ImageUtils.setBackground(outerListener.owner.activity.getApplicationContext(), path);
    outerListener.owner.activity.applyPreset(0);
    outerListener.owner.activity.runOnUiThread(new SettingsColorsActivity$11$1$1$1(this));
  }
  final SettingsColorsActivity$11$1 outerListener;
  /**
   * Holds the list entry id passed in from onSelect, not a file path.
   */
  final String path;
  final ProgressDialog progressDialog;
}
