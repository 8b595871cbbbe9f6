/*
 * Shows the credits screen. onCreate initialises the skin, inflates the skinned "credits" layout
 * and applies the skin to its "top" view, and populateCredits then fills in the title, the back
 * button, the site link and the translator list. Analytics is set up once in onCreate, started
 * with a page view on each onStart and stopped in onStop. onDestroy unbinds the skinned drawables
 * before the activity goes away.
 */
package com.galrovex.nrg.player.activity.about;

import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.activity.NrgActivity;
import com.galrovex.nrg.player.utils.ActivityStyler;
import com.galrovex.nrg.player.utils.Analytics;
import com.galrovex.nrg.skins.SkinManager;

/**
 * Credits activity
 *
 */
public class CreditsActivity extends NrgActivity {
	private SkinManager skin = new SkinManager();
	private View backButtonLayout;

	/**
	 * Must run after setContentView, because every view here is looked up by skin id in the
	 * inflated layout.
	 */
	private void populateCredits() {
		// activity title
		Typeface lcdTypeface = skin.getTypeface("neuropol.ttf");
		TextView title = (TextView) findViewById(skin.getId("activity_title"));
		title.setTypeface(lcdTypeface);
		title.setText(skin.getString("credits"));

		backButtonLayout = findViewById(skin.getId("activity_title_back_layout"));
		backButtonLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// 103 is the result code that DefaultSettingsActivity.onActivityResult answers by
				// finishing itself.
				setResult(103);
				finish();
			}
		});

		//site link
		final TextView site = (TextView) findViewById(skin.getId("site"));
		site.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String siteLink = site.getText().toString();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(String.format("http://%1$s", siteLink)));
				startActivityForResult(intent, 0);
				Analytics.trackEvent(CreditsActivity.this, "Credits", "Open get localization", null, 1);
			}
		});

		LinearLayout list = (LinearLayout) findViewById(skin.getId("list"));
		String languages[] = getResources().getStringArray(R.array.translatioin_languages);
		// The two arrays are read in parallel: row i pairs languages[i] with translators[i].
		// translators therefore needs at least as many entries as languages, or the loop throws
		// ArrayIndexOutOfBoundsException.
		String translators[] = getResources().getStringArray(R.array.translatioin_translators);

		//fillup list
		for (int i = 0; i < languages.length; i++) {
			// A fresh row is inflated for each language and appended in array order.
			View creditsItem = skin.inflate("credits_item", null);
			TextView language = (TextView) creditsItem.findViewById(skin.getId("language"));
			TextView translator = (TextView) creditsItem.findViewById(skin.getId("translator"));
			language.setText(languages[i]);
			translator.setText(translators[i]);
			list.addView(creditsItem);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		skin.init(getApplicationContext());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ActivityStyler.applyWindowStyle(this);

		setContentView(skin.inflate("credits", null));
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Analytics.init(this, getResources().getString(R.string.trace_url), getResources().getString(R.string.trace_verification_code));

		skin.applySkin(findViewById(skin.getId("top")));

		populateCredits();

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
		Analytics.trackPageView(this, "Credits");
		// If the skin changed while this screen was in the background, it is applied again on
		// return.
		if (skin.isSkinChanged()) skin.applySkin(findViewById(skin.getId("top")));
	}

	@Override
	protected void onStop() {
		Analytics.stop(this);
		super.onStop();
	}
}
