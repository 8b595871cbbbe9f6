/*
 * Lock screen variant that, once the inherited onCreate has run, sets the default background
 * texture on the main view.
 */
package com.galrovex.nrg.player.activity;

import android.os.Bundle;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.playback.ui.lockscreen.view.LockScreenActivity;

public class LockScreenActivity1_6 extends LockScreenActivity {
	 
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		findViewById(R.id.main_view).setBackgroundResource(R.drawable.bg_texture_default);
	}
}
