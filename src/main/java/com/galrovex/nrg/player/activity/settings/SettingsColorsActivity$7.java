/*
 * Opens the color picker for the neutral font, seeded with the current neutral font color and
 * color type 2; request code 0 lands in the default branch of onActivityResult.
 */
package com.galrovex.nrg.player.activity.settings;

import android.content.Intent;
import android.view.View;

import com.galrovex.nrg.skins.utils.ImageUtils;

class SettingsColorsActivity$7
  implements android.view.View.OnClickListener
{
    SettingsColorsActivity$7(SettingsColorsActivity activity) {
      this.activity = activity;
    }
  
  @Override
  public void onClick(View v)
  {
    Intent i = new Intent(activity, ColorPickerActivity.class);
    i.putExtra("init color", ImageUtils.getNeutralFontColor());
    i.putExtra("color type", 2);
    activity.startActivityForResult(i, 0);
  }
  
  final SettingsColorsActivity activity;
}
