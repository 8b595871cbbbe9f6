package com.galrovex.nrg.player.ui.color.colorpicker;

/**
 * The interface which every View giving possibility to select a color should
 * implement.
 * 
 */
public interface Picker {

  /**
   * Sets the currently active color.
   */
  void setColor(int color);

  /**
   * Registers the callback for the event when the user selects some color using
   * this Picker.
   */
  void setOnColorChangedListener(Picker$OnColorChangedListener listener);
}
