/*
 * UI-thread tail of a background import: calls the optional callback with an empty id, then
 * dismisses the progress dialog.
 */
package com.galrovex.nrg.player.activity.settings;

class SettingsColorsActivity$5$1
  implements Runnable
{
    SettingsColorsActivity$5$1(SettingsColorsActivity$5 outer) {
      this.owner = outer;
      }
  
    @Override
    public void run()
    {
      if (owner.callback != null) {
        owner.callback.onSelect("");
      }
      
      owner.progressDialog.dismiss();
    }
  final SettingsColorsActivity$5 owner;
}
