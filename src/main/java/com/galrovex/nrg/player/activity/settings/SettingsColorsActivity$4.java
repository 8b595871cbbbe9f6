/*
 * Handles the save-preset menu: the unquoted create new item opens the save dialog, while any
 * quoted user preset opens the overwrite dialog for that title.
 */
package com.galrovex.nrg.player.activity.settings;

import com.galrovex.nrg.player.ui.dialog.ActionListener;
import com.galrovex.nrg.player.ui.dialog.ConfirmDialog;
import com.galrovex.nrg.player.ui.dialog.InputDialog;

class SettingsColorsActivity$4
  implements ActionListener
{
    SettingsColorsActivity$4(SettingsColorsActivity activity, String s, InputDialog inputDialog, ConfirmDialog confirmdialog) {
      this.activity = activity;presetTitle = s;saveDialog = inputDialog;overwriteDialog = confirmdialog;
     }
  
  @Override
  public boolean onRemove(String id)
  {
    return false;
  }
  
  @Override
  public boolean onSelect(String id)
  {
    // User titles are listed wrapped in single quotes, so a stored title equal to the create new
    // label never matches item 0.
    if (id.equals(presetTitle)) {
      saveDialog.show();
    } else {
      // strip the quotes around the preset title
      overwriteDialog.setTitle(id.substring(1, id.length() - 1));
      overwriteDialog.show(new String[] { id.substring(1, id.length() - 1) });
    }
    return true;
  }
  final SettingsColorsActivity activity;
 
  final String presetTitle;
  final InputDialog saveDialog;
  final ConfirmDialog overwriteDialog;
}
