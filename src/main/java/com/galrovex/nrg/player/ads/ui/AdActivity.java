/*
 * Ad host activity that, on its first resume, asks AdManager to show an ad using the stop-music
 * flag and placement from the launch extras or saved state, and finishes on any touch.
 */
package com.galrovex.nrg.player.ads.ui;

import android.os.Bundle;
import android.view.MotionEvent;

import com.galrovex.nrg.player.ads.AdManager;
import com.galrovex.nrg.player.utils.activity.NrgActivity;

public class AdActivity extends NrgActivity {

	boolean stopMusic;
	int placement = 0;
	private boolean shown;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state wins so a recreated activity keeps its values; with neither bundle,
		// stopMusic stays false and placement 0, while a bundle lacking the key gives true.
		Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
		if (bundle != null){
			stopMusic = bundle.getBoolean("stop music", true);
			placement = bundle.getInt("placement", 0);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		finish();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("stop music", stopMusic);
		outState.putInt("placement", placement);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// shown is not saved in the bundle, so a recreated instance requests the ad again on its
		// first resume.
		if (!this.shown) {
			this.shown = true;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AdManager.showAd(AdActivity.this, AdActivity.this, true, stopMusic, placement);
				}
			});
		}
	}
}
