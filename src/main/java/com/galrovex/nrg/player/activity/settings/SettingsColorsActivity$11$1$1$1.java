/*
 * UI-thread tail of applying a background theme: reapplies the skin to the top view so the new
 * background shows, then dismisses the progress dialog.
 */
package com.galrovex.nrg.player.activity.settings;

class SettingsColorsActivity$11$1$1$1
  implements Runnable
{
    SettingsColorsActivity$11$1$1$1(SettingsColorsActivity$11$1$1 outer) {
      owner = outer;
      }
  
  @Override
  public void run()
  {
    owner.outerListener.owner.activity.skinHelper.applySkin(owner.outerListener.owner.activity.findViewById(owner.outerListener.owner.activity.skinHelper.getId("top")));
    owner.progressDialog.dismiss();
  }
  final SettingsColorsActivity$11$1$1 owner;
}
