/*
 * Views that can free their cached bitmaps when asked.
 */
package com.galrovex.nrg.player.ui.color;

public interface Recycleable {
    void recycle();
}
