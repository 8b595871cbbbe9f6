/*
 * First-run screen that offers three theme choices as swipeable pages: default, skins and custom.
 * onCreate wires the pager, its adapter and the next, previous and apply buttons, which all act
 * through fields read by the sibling listener classes. Choosing a page, through the apply button
 * or a page fragment's callback, ends in showScreen. showScreen either runs skin setup on a worker
 * thread behind a non-cancelable spinner, starts an update download, or opens colour settings. It
 * then logs the choice and the furthest page reached.
 */
package com.galrovex.nrg.player.startup;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.ads.AdManager;
import com.galrovex.nrg.player.analytics.ActivityTracker;
import com.galrovex.nrg.player.library.scanner.StoragePaths;
import com.galrovex.nrg.player.settings.theme.color.ui.SettingsColorsActivity;
import com.galrovex.nrg.player.utils.AppSetup;
import com.galrovex.nrg.player.utils.ads.AdSupport;
import com.galrovex.nrg.player.utils.FeatureUtils;
import com.galrovex.nrg.player.utils.activity.NrgFragmentActivity;
import com.galrovex.nrg.player.utils.ui.ProgressDialogs;
import com.galrovex.nrg.player.utils.ui.dialog.DialogCallback;
import com.galrovex.nrg.player.utils.ui.dialog.MessageDialog;
import com.galrovex.nrg.player.utils.ui.dialog.SpinnerDialog;
import com.galrovex.nrg.skins.SkinController;
import com.galrovex.nrg.skins.ui.jazzy.JazzyViewPager;
import com.viewpagerindicator.c;

import java.util.HashMap;

public class WelcomeActivity extends NrgFragmentActivity implements PageFragment.PageChoiceListener {

	JazzyViewPager pager;
	View nextButton, prevButton;
	TextView applyButton;

	/**
	 * Initialised in onCreate before the layout is set, and initialised again by SetupRunnable
	 * once the default package is stored.
	 */
	SkinController skinManager = new SkinController();

	/**
	 * Highest page index selected so far, kept by PageChangeListener and starting at 0.
	 */
	int scrollDepth;
	private c indicator;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		skinManager.init(getApplicationContext());
		setContentView(R.layout.welcome_activity);
		FeatureUtils.enableFeatures(getApplicationContext());
		
		// setup pager
		nextButton = findViewById(R.id.welcome_btn_next);
		prevButton = findViewById(R.id.welcome_btn_prev);
		nextButton.setOnClickListener(new NextClickListener(this));
		prevButton.setOnClickListener(new PrevClickListener(this));

		applyButton = ((TextView)findViewById(R.id.apply));
		applyButton.setText(R.string.apply);
		applyButton.setOnClickListener(new ApplyClickListener(this));

		pager = (JazzyViewPager)findViewById(R.id.pager);
		indicator = (c)findViewById(R.id.indicator);
		
		getResources();
		// images and titles are parallel arrays; the adapter takes its page count from images, so
		// both must keep the same length.
		int[] images = new int[3];
		images[0] = R.drawable.welcome_default;
		images[1] = R.drawable.welcome_skins;
		images[2] = R.drawable.welcome_custom;
		String[] titles = new String[3];
		titles[0] = getResources().getString(R.string.default_title);
		titles[1] = getResources().getString(R.string.skins);
		titles[2] = getResources().getString(R.string.welcome_ttl_your_theme);
		pager.setAdapter(new WelcomePagerAdapter(getSupportFragmentManager(), images, titles));
		// A limit of 2 keeps up to two pages on each side of the current one, so all three pages
		// stay instantiated.
		pager.setOffscreenPageLimit(2);

		indicator.a(pager);
		
		indicator.a(new PageChangeListener(this));
		
		
		// Below API 14 the lock-screen preference is forced on at every launch.
		if (Build.VERSION.SDK_INT < 14) 
			PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean(getResources().getString(R.string.lock_screen_pref), true)
				.commit();

		AdManager.initAsync(this);
	}

	/**
	 * Maps 0 to default, 1 to skins and 2 to custom; any other index takes no action, but both
	 * tracking events and the scrollDepth check still run.
	 */
	protected final void showScreen(int index) {
		String s = "";
		
		switch (index) {
		case 0:
			s = "default";
			
			String packageName = getPackageName();
			SpinnerDialog progressDialog = ProgressDialogs.createProgressDialog(this, "");
			// The user cannot dismiss the spinner; only PlaybackRunnable closes it once setup is
			// done.
			progressDialog.disableCancel();
			progressDialog.show2();

			// Setup runs off the UI thread; SetupRunnable posts its UI work back through
			// runOnUiThread.
			new Thread(new SetupRunnable(this, packageName, progressDialog)).start();			
			
			break;
		case 1:
			s = "skins";

			// The storage paths are saved as the music directory list before the update starts.
			PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString(getResources().getString(R.string.music_dirs_list),  
						StoragePaths.getStoragePaths(this))
				.commit();
			AppSetup.startUpdate(this, AdSupport.getUpdateUrl(this), AdSupport.getUpdateName(this));
			break;
		case 2:
			s = "custom";
			Intent intent = new Intent(this, SettingsColorsActivity.class);
			intent.putExtra("welcome", true);
			startActivity(intent);
			break;

		}
		
		// s is assigned in several branches, so it is copied to a final local that the anonymous
		// map initialiser can capture.
		final String screen = s;
		ActivityTracker.trackEvent("[NRG:WelcomeActivity]", "First_Screen", new HashMap<String, String>() {{put("screen", screen); }} );
		ActivityTracker.trackEvent("[NRG:WelcomeActivity]", "First_Screen", new HashMap<String, String>() {{put("scroll_depth", String.valueOf(scrollDepth)); }} );
		
		// The flag is set only when the furthest page reached was exactly index 1; reaching index
		// 2 does not set it.
		if (scrollDepth == 1)
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
			.edit()
			.putBoolean("skins notification shown", true)
			.commit();
	}

	@Override
	public final void onOptionSelected(int option) {
			// Choices made inside a page fragment follow the same path as the apply button.
			showScreen(option);
	}

	/**
	 * Also records each created page object with the JazzyViewPager so the pager can find the view
	 * at a position.
	 */
	private final class WelcomePagerAdapter extends FragmentStatePagerAdapter {
		private int[] images;

		private String[] titles;

		public WelcomePagerAdapter(FragmentManager fm, int[] images, String[] titles) {
			super(fm);
			this.images = images;
			this.titles = titles;
		}

		@Override
		public final Fragment getItem(int position) {
			return PageFragment.newInstance(images[position], titles[position]);
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view the pager looks up for this position; super.destroyItem is not
			// called.
			container.removeView(pager.getViewForPosition(position));
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			Object obj = super.instantiateItem(container, position);
			// Registers the object under its position so that getViewForPosition can later return
			// it.
			pager.setObjectForPosition(obj, position);
			return obj;
		}

		@Override
		public final int getCount() {
			return images.length;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.startSession(this);
		// The session starts before the flush.
		ActivityTracker.flush();
	}

	@Override
	protected void onStop() {
		// The session ends before the superclass stops the activity.
		ActivityTracker.endSession(this);
		super.onStop();
	}


	/**
	 * Builds an update prompt without showing it. Confirming starts the download from url under
	 * name, and rejecting does nothing further.
	 */
	public static MessageDialog createUpdateDialog(
			final Activity context,
			final String versionName,
			final String url,
			final String name) {

		String message = context.getResources().getString(R.string.toast_update_available);

		MessageDialog md = new MessageDialog(context, R.string.dlg_ttl_download_update, 0);
		// The message is filled with the offered version first and the installed version second.
		md.setMessage(String.format(message, versionName, AdSupport.getVersionName(context)));
		md.setYesTextResource(R.string.download);
		md.setNoTextResource(R.string.cancel);

		md.setListener(new DialogCallback() {
			@Override
			public final boolean onConfirm(String text) {
				AppSetup.startUpdate(context, url, name);
				return false;
			}

			@Override
			public final boolean onReject(String text) {
				return false;
			}
		});

		return md;
	}
	
	
}
