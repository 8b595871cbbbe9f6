/*
 * Shows a credits screen without a title bar and sets the heading in a bundled font. While it is
 * shown, the volume keys control the music stream. An analytics session opens on each start and
 * closes on each stop.
 */
package com.galrovex.nrg.player.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.utils.Analytics;
import com.galrovex.nrg.player.utils.AppUtils;

public class CreditsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.credits);

        // Volume keys change playback volume here rather than the ringer.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Analytics.init(this, getResources().getString(R.string.trace_url),
                getResources().getString(R.string.trace_verification_code));

        // The title uses the bundled font "neuropol.ttf", loaded through AppUtils.
        Typeface tf = AppUtils.getTypeface(this, "neuropol.ttf");
        TextView actTitle = (TextView) findViewById(R.id.activity_title);
        actTitle.setTypeface(tf);
        actTitle.setText(R.string.credits);
	}

    @Override
    protected void onStart() {
        super.onStart();
        // Each start opens a session and sends queued events; onStop closes it.
        Analytics.startSession(this);
        Analytics.dispatch();
    }

    @Override
    protected void onStop() {
        Analytics.stopSession(this);
        super.onStop();
    }
    
}
