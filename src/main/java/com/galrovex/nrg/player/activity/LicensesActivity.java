/*
 * Shows the licenses screen with the app font on its title and makes the links in the two license
 * texts clickable. onStart and onStop open and close an analytics session.
 */
package com.galrovex.nrg.player.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Window;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.util.Analytics;
import com.galrovex.nrg.player.util.AppUtils;

public class LicensesActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.licenses);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Analytics.initTrace(this, getResources().getString(R.string.trace_url), getResources().getString(R.string.trace_verification_code));

		Typeface font = AppUtils.loadTypeface(this, "neuropol.ttf");

		TextView title = (TextView) findViewById(R.id.activity_title);
		title.setTypeface(font);
		title.setText(R.string.licenses);
		
		TextView licenseView = (TextView) findViewById(R.id.license_mpg123);
		// LinkMovementMethod lets taps on links inside the text be followed.
		licenseView.setMovementMethod(LinkMovementMethod.getInstance());

		licenseView = (TextView) findViewById(R.id.license_jaudiotagger);
		licenseView.setMovementMethod(LinkMovementMethod.getInstance());

	}
    
	@Override
	protected void onStart() {
		super.onStart();
		
		Analytics.startSession(this);
 		Analytics.dispatch();		

	}

	@Override
	protected void onStop() {
		Analytics.stopSession(this);
		super.onStop();
	}
}
