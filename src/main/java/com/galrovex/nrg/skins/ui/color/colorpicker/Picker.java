/*
 * Contract shared by the pickers: accept a color and register the listener told about picks.
 */
package com.galrovex.nrg.skins.ui.color.colorpicker;

import android.support.annotation.Keep;
import android.view.View;

public interface Picker {
	@Keep
	void setColor(int color);
	@Keep
	void setOnColorChangedListener(View.OnClickListener listener);
}
