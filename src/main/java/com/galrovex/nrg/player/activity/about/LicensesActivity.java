/*
 * Shows the licenses screen from the skinned "licenses" layout. Only the title text, its typeface
 * and the back button are set up in code, after the skin has been applied to the "top" view.
 * Analytics runs from onStart to onStop with a page view on each start, and onDestroy unbinds the
 * skin drawables before calling super.
 */
package com.galrovex.nrg.player.activity.about;

import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.activity.NrgActivity;
import com.galrovex.nrg.player.utils.ActivityStyler;
import com.galrovex.nrg.player.utils.Analytics;
import com.galrovex.nrg.skins.SkinManager;

/**
 * Licenses activity
 *
 */
public class LicensesActivity extends NrgActivity {
	private SkinManager skin = new SkinManager();
	private View backButtonLayout;

	private void populateLicenses() {
		// activity title
		Typeface lcdTypeface = skin.getTypeface("neuropol.ttf");
		TextView title = (TextView) findViewById(skin.getId("activity_title"));
		title.setTypeface(lcdTypeface);
		title.setText(skin.getString("licenses"));

		backButtonLayout = findViewById(skin.getId("activity_title_back_layout"));
		backButtonLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// DefaultSettingsActivity finishes itself on result code 103, so returning it can
				// close that screen as well.
				setResult(103);
				finish();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		skin.init(getApplicationContext());
		// requestWindowFeature has to come before setContentView, because Android rejects window
		// features once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ActivityStyler.applyWindowStyle(this);

		setContentView(skin.inflate("licenses", null));

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Analytics.init(this, getResources().getString(R.string.trace_url), getResources().getString(R.string.trace_verification_code));

		skin.applySkin(findViewById(skin.getId("top")));

		populateLicenses();

		ActivityStyler.applyStyle(this);
	}

	@Override
	protected void onDestroy() {
		skin.unbindDrawables(findViewById(skin.getId("top")));
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.start(this);
		Analytics.trackPageView(this, "Licenses");
		if (skin.isSkinChanged()) skin.applySkin(findViewById(skin.getId("top")));
	}

	@Override
	protected void onStop() {
		Analytics.stop(this);
		super.onStop();
	}
}
