/*
 * Opens the color picker for UI elements, seeded with the current UI elements color and color type
 * 1; request code 0 lands in the default branch of onActivityResult.
 */
package com.galrovex.nrg.player.activity.settings;

import android.content.Intent;
import android.view.View;

import com.galrovex.nrg.skins.utils.ImageUtils;

class SettingsColorsActivity$8
  implements android.view.View.OnClickListener
{
    SettingsColorsActivity$8(SettingsColorsActivity activity) {
      this.activity = activity;
   }
  
  @Override
  public void onClick(View v)
  {
    Intent i = new Intent(activity, ColorPickerActivity.class);
    i.putExtra("init color", ImageUtils.getUiElementsColor());
    i.putExtra("color type", 1);
    activity.startActivityForResult(i, 0);
  }
  final SettingsColorsActivity activity;
}
