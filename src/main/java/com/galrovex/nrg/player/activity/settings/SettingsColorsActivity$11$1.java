/*
 * Reacts to a choice in the background theme list: shows a progress dialog, logs the choice,
 * clears the selected preset and hands the rest of the work to a worker thread.
 */
package com.galrovex.nrg.player.activity.settings;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.ui.DialogFactory;
import com.galrovex.nrg.player.ui.dialog.ActionListener;
import com.galrovex.nrg.player.ui.dialog.ProgressDialog;
import com.galrovex.nrg.player.utils.Analytics;

class SettingsColorsActivity$11$1
  implements ActionListener
{
    SettingsColorsActivity$11$1(SettingsColorsActivity$11 outer) {
      this.owner = outer;
     }
  
  @Override
  public boolean onRemove(String id)
  {
    return false;
  }
  
  private String toPresetLabel(String id)
  {
    // Ids above 6 are reported as "user" and the rest as themselves, so "3" gives "3" and "9"
    // gives "user"; a non-numeric id throws NumberFormatException.
    return Integer.valueOf(id).intValue() > 6 ? "user" : id;
  }
  
  @Override
  public boolean onSelect(final String id)
  {
    final ProgressDialog progressDialog = DialogFactory.createProgressDialog(owner.activity, R.string.please_wait, "");
    progressDialog.show();
    
    Analytics.trackEvent(owner.activity, "Background", "select", toPresetLabel(id), 0);
    
    owner.activity.resetPreset();
    new Thread(new SettingsColorsActivity$11$1$1(this, id, progressDialog))
      .start();
    return true;
  }
  final SettingsColorsActivity$11 owner;
}
