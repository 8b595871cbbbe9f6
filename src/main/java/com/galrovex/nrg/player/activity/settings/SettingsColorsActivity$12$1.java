/*
 * Callback run on the UI thread once an imported background is stored; it reapplies the skin to
 * the top view, found here through R.id.top, so the new image appears.
 */
package com.galrovex.nrg.player.activity.settings;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.ui.dialog.ActionListener;

class SettingsColorsActivity$12$1
  implements ActionListener
{
    SettingsColorsActivity$12$1(SettingsColorsActivity$12 outer) {
      owner = outer;
      }
  
  @Override
  public boolean onRemove(String id)
  {
    return false;
  }
  
  @Override
  public boolean onSelect(String id)
  {
    owner.activity.skinHelper.applySkin(owner.activity.findViewById(R.id.top));
    return false;
  }
  final SettingsColorsActivity$12 owner;
}
