/*
 * Shows one ad and closes. onCreate reads the stop-music flag and placement from the saved state,
 * or on first launch from the launching intent's extras. onResume passes them to AdManager.show.
 * onSaveInstanceState writes them back under the same keys, so a recreated activity shows the ad
 * with the same settings. Any touch finishes the activity.
 */
package com.galrovex.nrg.player.activity;

import android.media.AudioManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.ads.AdManager;
import com.galrovex.nrg.player.utils.Analytics;

/**
 * Wrapper activity for showing an ad. Closes on any touch.
 */
public class AdActivity extends NrgFragmentActivity
{
	boolean stopMusic;
	int placement;

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		finish();
		return super.dispatchTouchEvent(event);
	}

	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);
		Analytics.init(this, getResources().getString(R.string.trace_url),
				getResources().getString(R.string.trace_verification_code));
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (state != null)
		{
			stopMusic = state.getBoolean("stop music");
			placement = state.getInt("placement");
		}
		else
		{
			// Missing extras default to stopping the music and placement 0.
			stopMusic = getIntent().getBooleanExtra("stop music", true);
			placement = getIntent().getIntExtra("placement", 0);
		}
	}

	private boolean started;

	@Override
	public void onResume()
	{
		super.onResume();
		// The started flag stops show from running again on each later resume. The flag is not
		// saved in onSaveInstanceState, so a recreated activity shows the ad again.
		if (!started) {
			started = true;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AdManager.show(AdActivity.this, AdActivity.this, true, stopMusic, placement);
				}
			});
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putBoolean("stop music", stopMusic);
		state.putInt("placement", placement);
	}
}
