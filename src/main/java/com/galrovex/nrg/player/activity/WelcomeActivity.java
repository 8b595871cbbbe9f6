/*
 * Runs a first-run introduction: a pager of layouts listed in resources, next/previous buttons
 * that step through it, and an apply button whose action depends on the current page (page 0 opens
 * color settings, page 1 installs the app's own skin, page 2 installs or fetches the external
 * skin). onCreate initializes the skin helper and analytics before inflating the layout and wiring
 * the views. initViews ends by calling setupPager, so the pager exists before any click handler
 * reads it. furthestPage is raised by the page-selection listener and read by the apply handler
 * for analytics and a preference flag.
 */
package com.galrovex.nrg.player.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.activity.settings.SettingsColorsActivity;
import com.galrovex.nrg.player.license.LicenseChecker;
import com.galrovex.nrg.player.ui.dialog.ActionListener;
import com.galrovex.nrg.player.ui.dialog.ConfirmDialog;
import com.galrovex.nrg.player.ui.dialog.ProgressDialog;
import com.galrovex.nrg.player.ui.DialogFactory;
import com.galrovex.nrg.player.utils.ActivityStyler;
import com.galrovex.nrg.player.utils.Analytics;
import com.galrovex.nrg.player.utils.ConnectivityChecker;
import com.galrovex.nrg.skins.SkinManager;
import com.galrovex.nrg.skins.ui.jazzy.JazzyViewPager;

import java.util.HashMap;

public class WelcomeActivity extends NrgFragmentActivity
{

	/**
	 * Assigned in setupPager; every click handler dereferences it and relies on setupPager having
	 * run first.
	 */
	JazzyViewPager pager;
	private com.viewpagerindicator.c indicator;
	View nextButton;
	View prevButton;
	TextView applyButton;
	/**
	 * Highest page index selected so far. It starts at 0 and only grows, so visiting pages 0, 2, 1
	 * leaves it at 2.
	 */
	int furthestPage;
	SkinManager skinHelper = new SkinManager();

	/**
	 * Builds the dialog but does not show it; callers call show(). The message fills the update
	 * pattern with the title and the update info text, and confirming opens the market with the
	 * two given addresses.
	 */
	public static ConfirmDialog showUpdateDialog(final Activity activity, String title, final String downloadUrl, final String downloadFilename)
	{
		String pattern = activity.getResources().getString(R.string.toast_update_available);
		final ConfirmDialog dialog = new ConfirmDialog(activity, R.string.dlg_ttl_download_update, 0);
		final String changes = LicenseChecker.getUpdateInfo(activity);
		dialog.setMessage(String.format(pattern, title, changes));
		dialog.setPositiveButton(R.string.download);
		dialog.setNegativeButton(R.string.cancel);
		dialog.setActionListener(new ActionListener()
		{
			@Override
			public boolean onCancel(String id)
			{
				return false;
			}

			@Override
			public boolean onConfirm(String id)
			{
				ActivityStyler.openMarket(activity, downloadUrl, downloadFilename);
				return false;
			}
		});
		return dialog;
	}
	
	/**
	 * The save and init run on a background thread behind a non-cancelable progress dialog. Only
	 * after both finish does the UI thread dismiss the dialog and open PlaybackActivity, so the
	 * user cannot leave before the skin is stored.
	 */
	final void installSkin(final String skinPackage){
		final ProgressDialog progressDialog = DialogFactory.createProgressDialog(this, R.string.please_wait, "");
		progressDialog.setCancelable(false);
		progressDialog.show();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The save comes before init on the same thread, so init runs only after the
				// package has been stored.
				SkinManager.saveSkinPackage(getApplicationContext(), skinPackage);
				skinHelper.init(getApplicationContext());
				runOnUiThread(new Runnable()
				{

					@Override public void run()
					{
						progressDialog.dismiss();
						Intent intent = new Intent(WelcomeActivity.this, PlaybackActivity.class);
						startActivity(intent);
					}
				});
			}
		}).start();
	}
	
	private void initViews(){
		// The connectivity check runs only for licensed copies.
		if (LicenseChecker.isLicensed()){
			ConnectivityChecker.check(this, getApplicationContext());
		}
		nextButton = findViewById(R.id.welcome_btn_next);
		prevButton = findViewById(R.id.welcome_btn_prev);
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pager.setCurrentItem(pager.getCurrentItem() + 1);
			}
		});
		prevButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pager.setCurrentItem(pager.getCurrentItem() - 1);
			}
		});
		applyButton = (TextView) findViewById(R.id.apply);

		applyButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Stays empty for any page index outside 0 to 2, so the analytics event then logs
				// an empty screen name.
				String screen="";
				switch (pager.getCurrentItem())
				{
					case 0:
						screen = "custom";
						Intent intent = new Intent(WelcomeActivity.this, SettingsColorsActivity.class);
						intent.putExtra("welcome", true);
						startActivity(intent);
						break;
					case 1:
						screen = "default";
						installSkin(getPackageName());
						break;
					case 2:screen = "holo";
					// Order of checks: the external skin must be installed, its declared minimum
					// player version must not exceed this app's versionCode, and the skin helper
					// must support it. The first failed check decides which update prompt or
					// market page is shown.
					if (isHoloInstalled()){
						try
						{
							Resources res = getPackageManager().getResourcesForApplication("com.galrovex.nrg.player.skin.holo");
							int minVersion = res.getInteger(res.getIdentifier("min_player_version","integer", "com.galrovex.nrg.player.skin.holo"));
							// the installed skin needs a newer player
							if (minVersion > getPackageManager().getPackageInfo(getPackageName(), 0).versionCode){
								showUpdateDialog(WelcomeActivity.this, getString(R.string.app_name), LicenseChecker.getPlayerMarketUrl(WelcomeActivity.this), LicenseChecker.getPlayerWebUrl(WelcomeActivity.this)).show();
								// Returning here skips both analytics events and the preference
								// write below.
								return;
							}
							if (!skinHelper.isSkinSupported("com.galrovex.nrg.player.skin.holo")){
								showUpdateDialog(WelcomeActivity.this, "HOLO", LicenseChecker.getHoloSkinMarketUrl(WelcomeActivity.this), LicenseChecker.getHoloSkinWebUrl(WelcomeActivity.this)).show();
							}else {
								installSkin("com.galrovex.nrg.player.skin.holo");
							}
						} catch (PackageManager.NameNotFoundException e)
						{
							// Reached if the skin package disappears between the install check and
							// the resource lookup. Execution then falls through to the logging
							// below.
							e.printStackTrace();
						}
					}else {
						ActivityStyler.openMarket(WelcomeActivity.this, LicenseChecker.getHoloSkinMarketUrl(WelcomeActivity.this), LicenseChecker.getHoloSkinWebUrl(WelcomeActivity.this));
					}
					break;
				}
				final String finalScreen = screen;
				// Logs two separate events, one carrying the chosen screen and one the scroll
				// depth, each in a double-brace HashMap subclass.
				Analytics.logEvent(WelcomeActivity.this, "[NRG:WelcomeActivity]", "First_Screen", new HashMap()
				{
					{
						put("screen", finalScreen);
					}
				});
				Analytics.logEvent(WelcomeActivity.this, "[NRG:WelcomeActivity]", "First_Screen", new HashMap()
				{
					{
						put("scroll_depth", String.valueOf(furthestPage));
					}
				});
				// The flag is written only once the user has reached page index 2, whichever page
				// the apply click came from.
				if (furthestPage == 2)
				{
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					Editor editor = prefs.edit();
					editor.putBoolean("skins notification shown", true).commit();
				}
			}
		});
		setupPager();
	}


	
	private void setupPager()
	{
		pager = (JazzyViewPager) findViewById(R.id.pager);

		indicator = (com.viewpagerindicator.c) findViewById(R.id.indicator);

		TypedArray welcome_layouts = getResources().obtainTypedArray(R.array.welcome_pages);
		int[] layouts = new int[welcome_layouts.length()];
		for (int i = 0; i < welcome_layouts.length(); i++)
		{
			// An entry that is not a resource reference yields -1.
			layouts[i] = welcome_layouts.getResourceId(i, -1);
		}
		// The TypedArray is recycled right after the ids are copied out, as the platform requires.
		welcome_layouts.recycle();
		String[] titles = getResources().getStringArray(R.array.welcome_titles);
		pager.setAdapter(new WelcomePagerAdapter(this, getSupportFragmentManager(), layouts, titles));
		// A limit of count minus one keeps every page alive. With 3 layouts the limit is 2, so no
		// page is ever torn down while swiping.
		pager.setOffscreenPageLimit(layouts.length - 1);
		indicator.setViewPager(pager);

		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{

			@Override
			public void onPageScrolled(int i, float v, int i1)
			{

			}

			@Override
			public void onPageSelected(int i)
			{
				if (i > furthestPage)
					furthestPage = i;
				// first page hides "previous", last page hides "next"
				int nextBtnVisibility = View.VISIBLE, prevBtnVisibility;
				int applyTitleId = R.string.apply;
				// With a single page, this first branch wins, so "next" stays visible and only
				// "previous" is hidden. The apply label reads "modify" only on page 0.
				if (i == 0)
				{
					applyTitleId = R.string.welcome_btn_modify;
					prevBtnVisibility = View.INVISIBLE;
				} else if (i == pager.getAdapter().getCount()-1){
					nextBtnVisibility = View.INVISIBLE;
					prevBtnVisibility = View.VISIBLE;
				} else {
					prevBtnVisibility = View.VISIBLE;
				}
				nextButton.setVisibility(nextBtnVisibility);
				prevButton.setVisibility(prevBtnVisibility);
				applyButton.setText(applyTitleId);
			}

			@Override
			public void onPageScrollStateChanged(int i)
			{

			}
		});

	}
	
	public boolean isHoloInstalled(){
		try {
			// A missing package throws NameNotFoundException, which is reported as not installed.
			ApplicationInfo info = getPackageManager().getApplicationInfo("com.galrovex.nrg.player.skin.holo", 0); 
			return info != null;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		} 
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The skin helper is initialized before the layout is set and before initViews can trigger
		// installSkin.
		skinHelper.init(getApplicationContext());
		Analytics.init(this, getResources().getString(R.string.trace_url), getResources().getString(R.string.trace_verification_code));
		setContentView(R.layout.welcome_activity);
		initViews();
		// Below API 14 the lock screen preference is forced on, and commit writes it
		// synchronously.
		if (Build.VERSION.SDK_INT < 14){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			prefs.edit().putBoolean(getResources().getString(R.string.lock_screen_pref), true).commit();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Analytics.startSession(this);
		Analytics.trackScreen(this, "[NRG:WelcomeActivity]");
	}

	@Override
	protected void onStop()
	{
		// The analytics session stopped here is the one started in onStart, keeping the two calls
		// paired.
		Analytics.stopSession(this);
		super.onStop();
	}

}
