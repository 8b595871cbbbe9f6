/*
 * Confirms an imported image from the repeat dialog: starts the import with the image path and the
 * repeatBackground value read at that moment, so the option chosen through the option listener
 * applies.
 */
package com.galrovex.nrg.player.activity.settings;

import com.galrovex.nrg.player.ui.dialog.ActionListener;

class SettingsColorsActivity$12
  implements ActionListener
{
    SettingsColorsActivity$12(final SettingsColorsActivity activity,final String path) {
      this.activity = activity;imagePath = path;
      }
  
  @Override
  public boolean onRemove(String id)
  {
    return false;
  }
  
  @Override
  public boolean onSelect(String id)
  {
    SettingsColorsActivity.importBackgroundImage(activity, imagePath, activity.repeatBackground, new SettingsColorsActivity$12$1(this));

    return false;
  }
  final SettingsColorsActivity activity;

  final String imagePath;
}
