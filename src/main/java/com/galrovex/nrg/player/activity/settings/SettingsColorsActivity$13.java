/*
 * Option listener of the import dialog; Boolean.valueOf yields true only for "true" in any letter
 * case, so any other id, or null, sets repeatBackground to false.
 */
package com.galrovex.nrg.player.activity.settings;

import com.galrovex.nrg.player.ui.dialog.ActionListener;

class SettingsColorsActivity$13
  implements ActionListener
{
    SettingsColorsActivity$13(SettingsColorsActivity activity) {
      this.activity = activity;
    }
    
  @Override
  public boolean onRemove(String id)
  {
    return false;
  }
  
  @Override
  public boolean onSelect(String id)
  {
    activity.repeatBackground = Boolean.valueOf(id).booleanValue();
    return false;
  }
  final SettingsColorsActivity activity;
 
}
