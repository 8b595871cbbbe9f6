package com.galrovex.nrg.player.ui.color.colorpicker;

import android.graphics.Paint;

/**
 * This interface allows to register the callback for the event which is fired
 * when the user selects some color using some Picker.
 * 
 */
public interface Picker$OnColorChangedListener {
  
  /**
   * Called when the user selects some color.
   * 
   * @param paint
   *          Contains information about selected color.
   */
  public void onColorChanged(Paint paint);
}
