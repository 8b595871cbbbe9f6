/*
 * UI-thread tail of selecting a color preset: closes the progress dialog, shows the preset title
 * on the button and redraws the sample views.
 */
package com.galrovex.nrg.player.activity.settings;

class SettingsColorsActivity$2$1$1
  implements Runnable
{
    SettingsColorsActivity$2$1$1(SettingsColorsActivity$2$1 outer, String s) {
      owner = outer;title = s;
      }
  
  @Override
  public void run()
  {
    owner.progressDialog.dismiss();
    owner.owner.activity.colorPresetButton.setText(title);
    owner.owner.activity.refreshViews();
  }
  final SettingsColorsActivity$2$1 owner;
 
  final String title;
}
