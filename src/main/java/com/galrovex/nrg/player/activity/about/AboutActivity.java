package com.galrovex.nrg.player.activity.about;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.ads.AdManager;
import com.galrovex.nrg.player.activity.NrgListActivity;
import com.galrovex.nrg.player.activity.PlaybackActivity;
import com.galrovex.nrg.player.license.LicenseChecker;
import com.galrovex.nrg.player.registration.Registration;
import com.galrovex.nrg.player.ui.dialog.ProgressDialog;
import com.galrovex.nrg.player.utils.ActivityStyler;
import com.galrovex.nrg.player.utils.Analytics;
import com.galrovex.nrg.player.utils.ConnectivityChecker;
import com.galrovex.nrg.player.utils.ListViewStyler;
import com.galrovex.nrg.skins.SkinManager;
import com.galrovex.nrg.skins.utils.ImageUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Displays About content
 */
public class AboutActivity extends NrgListActivity
{
	
	private String rateText;
	private String checkUpdateText;
	private String versionHistoryText;
	private String helpText;
	private String creditsText;
	private String licensesText;
	private String tellFriendsText;

	private TextView versionView;
	private TextView buildDateView;
	private TextView sloganView;
	private ViewGroup adContainer;
	private View adView;

	private View titleBackLayout;
	private boolean isRated;
	private SkinManager skinHelper = new SkinManager();

	/**
	 * List order must match the cases in onListItemClick. The rate item is listed only while the
	 * app is not rated, and check-for-update is listed only when licensed and always last.
	 */
	private void populateList()
	{
		List<String> values = new LinkedList<String>();
		if (!isRated)values.add(rateText);
		values.add(tellFriendsText);
		values.add(helpText);
		values.add(versionHistoryText);
		values.add(creditsText);
		values.add(licensesText);
		if (LicenseChecker.isLicensed())values.add(checkUpdateText);

		setListAdapter(new AboutListAdapter(this, skinHelper.getSkinContext(), skinHelper.getLayoutId("about_list_item"),
			skinHelper.getId("item"), values.toArray(new String[0])));
	}

	/**
	 * Static so other screens can share too. The subject string is used only as the chooser title,
	 * never as an email extra.
	 */
	public static void shareApp(Context context)
	{
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		String site = context.getResources().getString(R.string.tell_friends_url);
		String text =  String.format(context.getResources().getString(R.string.tell_friends_text), site);
		String subject = context.getResources().getString(R.string.tell_friends);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_TEXT, text);
		Analytics.trackEvent(context, "About", "Share with friends", "", 1);
		context.startActivity(Intent.createChooser(emailIntent, subject));
	}
	/**
	 * Must run before populateList, because it loads the item texts and the "is rated" flag that
	 * decides whether the rate item is listed.
	 */
	private void loadStrings(){
		Resources resources = getResources();
		String devTitle = resources.getString(R.string.check_for_update);
		checkUpdateText = devTitle;
				versionHistoryText = resources.getString(R.string.version_history);
				helpText = resources.getString(R.string.help);
				creditsText = resources.getString(R.string.credits);
				licensesText = resources.getString(R.string.licenses);
				rateText = resources.getString(R.string.rate);
				tellFriendsText = resources.getString(R.string.tell_friends);

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				isRated = prefs.getBoolean("is rated", false);
		ActivityStyler.applySettings(this);
		ListViewStyler.apply(this, prefs);
	}



	private void setupViews()
	{

		Typeface font = skinHelper.getTypeface("neuropol.ttf");
		TextView titleView = (TextView) findViewById(skinHelper.getId("activity_title"));
		titleView.setTypeface(font);
		titleView.setText(skinHelper.getString("about"));
		
		adContainer = (ViewGroup) findViewById(skinHelper.getId("with_ads"));

		titleBackLayout = findViewById(skinHelper.getId("activity_title_back_layout"));
		titleBackLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override public void onClick(View v)
			{
				finish();
			}
		});

		sloganView = (TextView) findViewById(skinHelper.getId("slogan"));
		sloganView.setTypeface(font);
		versionView = (TextView) findViewById(skinHelper.getId("version"));
		buildDateView = (TextView) findViewById(skinHelper.getId("date_build"));
		View siteView = findViewById(skinHelper.getId("site"));
		View emailView = findViewById(skinHelper.getId("email"));

		showVersion();
		showBuildDate();
		ActivityStyler.styleListView(getListView());

		siteView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				String site = getResources()
						.getString(R.string.site);
				Intent browserIntent = new Intent(  Intent.ACTION_VIEW );
				browserIntent.setData( Uri.parse(String.format("http://%1$s", site)));
				startActivityForResult(browserIntent, 0);
				return true;
			}
		});

		emailView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				String mail = getResources()
						.getString(R.string.email);

				Intent emailIntent = new Intent(Intent.ACTION_SENDTO);				
				// Each part is URI-encoded so spaces, "&" or "?" in the address, subject or body
				// cannot break the mailto query.
				emailIntent .setData(
						Uri.parse("mailto:"+Uri.encode(mail) + 
								"?subject=" + Uri.encode("NRG Player feedback") +
								"&body=" + Uri.encode(buildFeedbackBody())
							)
						);
				startActivity(Intent.createChooser(emailIntent, mail));
				return true;
			}
		});
	}

	/**
	 * Pattern arguments in order: device model, OS release, app version name (or "no version" if
	 * the lookup fails), then brand and build display.
	 */
	final String buildFeedbackBody(){
		String pattern = getResources().getString(R.string.feedback_email_body_pattern);
		String deviceModel = Build.MODEL;
		String osVersion = Build.VERSION.RELEASE;
		PackageInfo pInfo = null;
		try
		{
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		String appVersion = pInfo == null ? "no version" : pInfo.versionName;
		String deviceName = Build.BRAND + " " + Build.DISPLAY;
		return String.format(pattern, deviceModel, osVersion, appVersion, deviceName);
	}

	private void showBuildDate()
	{
		String dateStr = getResources().getString(R.string.build_date);
		// build_date must hold epoch milliseconds as a decimal string; anything else makes
		// parseLong throw. It is shown as day, full month name and four-digit year.
		Date date = new Date(Long.parseLong(dateStr));
		SimpleDateFormat s = new SimpleDateFormat("dd MMMM yyyy");
		String format = s.format(date);
		buildDateView.setText(format);
	}



	private void checkForUpdate()
	{
		// A null result means no update; anything else opens the player's market page.
		new AsyncTask<Integer, Integer, String>()
		{

			private ProgressDialog progressDialog;

			@Override
			protected String doInBackground(Integer... params)
			{
				return Registration.checkForUpdate((Context) AboutActivity.this);
			}

			@Override
			protected void onPostExecute(String result)
			{
				onUpdateChecked(result);
			}

			@Override
			protected void onPreExecute()
			{
				progressDialog = new ProgressDialog(AboutActivity.this, R.string.please_wait);
				progressDialog.show();
			}

			private void onUpdateChecked(String result)
			{
				progressDialog.dismiss();
				if (result==null){
					// The toast is shown only while this activity is in the foreground.
					if (ImageUtils.isForeground(AboutActivity.this)) Toast.makeText(AboutActivity.this, R.string.no_update_found, Toast.LENGTH_LONG).show();
				} else {
					ActivityStyler.openMarket(AboutActivity.this, LicenseChecker.getPlayerMarketUrl(AboutActivity.this), LicenseChecker.getPlayerWebUrl(AboutActivity.this));
				}


			}
		}.execute(1);
	}

	private void showVersion()
	{
		versionView.setText(ActivityStyler.getVersionText(this));
	}

	private void releaseTopView()
	{
		skinHelper.releaseView(findViewById(skinHelper.getId("top")));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Result code 103 from any child started for a result closes this screen too.
		if (resultCode == 103)
		{
			this.finish();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		skinHelper.init(getApplicationContext());
		Analytics.init(this, getResources().getString(R.string.trace_url), getResources().getString(R.string.trace_verification_code));
		loadStrings();
		// Must precede setContentView; Android rejects window features requested after content is
		// set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		ActivityStyler.applyStyle(this);
		setContentView(skinHelper.inflate("about", (ViewGroup) null));
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		skinHelper.applySkin(findViewById(skinHelper.getId("top")));
		setupViews();
		populateList();

		// An ad is added only on a fresh creation, not on recreation with saved state, and only
		// when a container exists and the app is not ad-free.
		if (!ConnectivityChecker.isAdFree())
		if (adContainer!=null && savedInstanceState==null){
			adView = AdManager.createAdView(this, "about");

			if (adView!=null) adContainer.addView(adView);
		}
	}



	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy()
	{
		// Releases the skinned top view applied in onCreate before the activity is torn down.
		releaseTopView();


		System.gc();

		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		// the rate item is only listed while the app is not rated
		if (!isRated) position--;
		switch (position){
			// Marks the app as rated and rebuilds the list without the rate item, so later clicks
			// are no longer shifted.
			case -1:
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				Editor editor = prefs.edit();
				editor.putBoolean("need rate", false);
				editor.putBoolean("is rated", true);
				editor.commit();
				ActivityStyler.openMarket(this, LicenseChecker.getRateMarketUrl(this), LicenseChecker.getRateWebUrl(this));

				isRated = true;
				populateList();
				l.invalidateViews();
				break;
			case 0:
				shareApp(this);
				break;
			case 1:
				Intent helpIntent = new Intent(this, PlaybackActivity.class);
				helpIntent.setAction("show help");
				startActivity(helpIntent);
				break;
			case 2:
				Intent intent = new Intent(this, VersionHistoryActivity.class);
				startActivityForResult(intent, 0);
				break;
			case 3:
				Intent creditsIntent = new Intent(this, CreditsActivity.class);
				startActivityForResult(creditsIntent, 0);
				break;
			case 4:
				Intent licensesIntent = new Intent(this, LicensesActivity.class);
				startActivityForResult(licensesIntent, 0);
				break;
			// Reachable only when licensed, since the item is listed only then.
			case 5:
				checkForUpdate();
				break;
		}
	}

		/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPause()
	{
		// The ad is paused before super.onPause and resumed after super.onResume.
		if (adView!=null) AdManager.pause(adView);

		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (adView!=null) AdManager.resume(adView);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Analytics.startSession(this);
		Analytics.trackScreen(this, "About");
		// Re-skins the top view if the skin changed while this activity was stopped.
		if (skinHelper.isSkinChanged()) skinHelper.applySkin(findViewById(skinHelper.getId("top")));
	}

	@Override
	protected void onStop()
	{
		Analytics.stopSession(this);
		super.onStop();
	}

}
