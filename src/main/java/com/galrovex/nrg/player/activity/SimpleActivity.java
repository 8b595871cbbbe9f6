/*
 * Help screen that sets its layout, lets the volume keys control music, and applies one custom
 * typeface from AppUtils.loadTypeface to five text views; analytics tracking runs from onStart to
 * onStop.
 */
package com.galrovex.nrg.player.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.util.Analytics;
import com.galrovex.nrg.player.util.AppUtils;

public class SimpleActivity extends Activity {

    private TextView ratingText;
    private TextView expandText;
    private TextView seekbarText;
    private TextView addText;
    private TextView delText;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    
   	  requestWindowFeature(Window.FEATURE_NO_TITLE);//не показываем титл
	     Analytics.init(this, getResources().getString(R.string.trace_url), getResources().getString(R.string.trace_verification_code));

      setContentView(R.layout.help_main);

      	setVolumeControlStream(AudioManager.STREAM_MUSIC);//volume keys control the music stream

        // Loaded once and shared by all five views instead of being loaded once per view.
        Typeface face = AppUtils.loadTypeface(this, "betinasb_slave.ttf");
        ratingText = (TextView) findViewById(R.id.ratingText);
        ratingText.setTypeface(face);
        
        expandText = (TextView) findViewById(R.id.expandText);
        expandText.setTypeface(face);
        
        seekbarText = (TextView) findViewById(R.id.seekbarText);
        seekbarText.setTypeface(face);

        addText= (TextView) findViewById(R.id.addText);
        addText.setTypeface(face);

        delText= (TextView) findViewById(R.id.delText);
        delText.setTypeface(face);
  }

    @Override
    protected void onStart() {
	    super.onStart();
		Analytics.startTracking(this);
		Analytics.startSession();
    }

    @Override
    protected void onStop() {
		Analytics.stopTracking(this);
        super.onStop();
    }
}
