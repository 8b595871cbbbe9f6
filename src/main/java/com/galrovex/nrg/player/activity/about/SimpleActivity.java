/*
 * Shows the help_main layout and sets five of its text views to the betinasb_slave.ttf typeface.
 * Tracker is initialised in onCreate, started and flushed in onStart, and stopped in onStop.
 */
package com.galrovex.nrg.player.activity.about;

import android.app.Activity;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.utils.Tracker;
import com.galrovex.nrg.player.utils.Utils;

public class SimpleActivity extends Activity {
    private TextView ratingView;
    private TextView expandView;
    private TextView seekbarView;
    private TextView addView;
    private TextView deleteView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	// Window features must be requested before setContentView.
    	requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        Tracker.init(this, getResources().getString(R.string.trace_url), getResources().getString(R.string.trace_verification_code));
		setContentView(R.layout.help_main);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	       
		// One font object is shared by all five views. Each view must exist in help_main, since
		// findViewById would otherwise return null.
		Typeface font = Utils.getTypeface(this, "betinasb_slave.ttf");
		ratingView = (TextView) findViewById(R.id.ratingText);
		ratingView.setTypeface(font);
		expandView = (TextView) findViewById(R.id.expandText);
		expandView.setTypeface(font);
		seekbarView = (TextView) findViewById(R.id.seekbarText);
		seekbarView.setTypeface(font);
		addView = (TextView) findViewById(R.id.addText);
		addView.setTypeface(font);
		deleteView = (TextView) findViewById(R.id.delText);
		deleteView.setTypeface(font);
	}
	
    @Override
    protected void onStart() {
        super.onStart();
        Tracker.start(this);
        Tracker.flush();
    }
    @Override
    protected void onStop() {
        Tracker.stop(this);
        super.onStop();
    }
}
