/*
 * Shows the About screen from a layout, ids, font and strings that the skin helper supplies:
 * version, build date, site and email links, a list of actions, and an ad for non-pro users.
 * onCreate initializes the skin, loads the labels and the rated flag, drops the title bar before
 * setting content, then wires views and fills the list. isRated drives both which rows
 * populateList shows and how onListItemClick maps a tapped position to an action. Child screens
 * are started for result so that a result code of 103 closes this screen as well.
 */
package com.galrovex.nrg.player.settings.about.ui;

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
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.ads.AdManager;
import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.license.License;
import com.galrovex.nrg.player.playback.ui.main.view.PlaybackActivity;
import com.galrovex.nrg.player.utils.AndroidUtils;
import com.galrovex.nrg.player.utils.activity.NrgListActivity;
import com.galrovex.nrg.player.utils.url.UrlProvider;
import com.galrovex.nrg.skins.SkinController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Displays About content
 */
public class AboutActivity extends NrgListActivity
{
	
	/**
	 * List labels, loaded in loadStrings before populateList reads them.
	 */
	private String rateText;
	private String privacyPolicyText;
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
	/**
	 * Read from the "is rated" preference; set to true after the rate row is tapped.
	 */
	private boolean isRated;
	private SkinController skinHelper = new SkinController();

	/**
	 * List order must match the cases in onListItemClick. The rate item is listed only while the
	 * app is not rated.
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
		values.add(privacyPolicyText);

		// The adapter uses the skin context, layout and item id, so list rows follow the current
		// skin. The list is copied into an array.
		setListAdapter(new ArrayAdapter<String>(skinHelper.getSkinContext(), skinHelper.getLayoutResource("about_list_item"),
			skinHelper.getIdResource("item"), values.toArray(new String[0])));
	}

	/**
	 * Static so any Context can share. It sends the formatted text plus site address as text/plain
	 * through a chooser. The subject string serves only as the chooser title, not as an email
	 * subject.
	 */
	public static void shareApp(Context context)
	{
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		String site = context.getResources().getString(R.string.tell_friends_url);
		String text =  String.format(context.getResources().getString(R.string.tell_friends_text), site);
		String subject = context.getResources().getString(R.string.tell_friends);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_TEXT, text);
		Analytics.logEvent("Share with friends");
		context.startActivity(Intent.createChooser(emailIntent, subject));
	}
	/**
	 * Runs before setContentView. Besides the labels, it reads the rated flag and applies the
	 * saved screen orientation.
	 */
	private void loadStrings(){
		Resources resources = getResources();
		privacyPolicyText = resources.getString(R.string.privacy_policy);
				versionHistoryText = resources.getString(R.string.version_history);
				helpText = resources.getString(R.string.help);
				creditsText = resources.getString(R.string.credits);
				licensesText = resources.getString(R.string.licenses);
				rateText = resources.getString(R.string.rate);
				tellFriendsText = resources.getString(R.string.tell_friends);

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				isRated = prefs.getBoolean("is rated", false);
		AndroidUtils.applySavedOrientation(this);
	}



	/**
	 * Needs the content view already set, since every view is found by an id the skin helper
	 * resolves.
	 */
	private void setupViews()
	{

		Typeface font = skinHelper.getTypeface("neuropol.ttf");
		TextView titleView = (TextView) findViewById(skinHelper.getIdResource("activity_title"));
		titleView.setTypeface(font);
		titleView.setText(skinHelper.getStringResource("about"));
		
		adContainer = (ViewGroup) findViewById(skinHelper.getIdResource("with_ads"));

		titleBackLayout = findViewById(skinHelper.getIdResource("activity_title_back_layout"));
		titleBackLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override public void onClick(View v)
			{
				finish();
			}
		});

		sloganView = (TextView) findViewById(skinHelper.getIdResource("slogan"));
		sloganView.setTypeface(font);
		versionView = (TextView) findViewById(skinHelper.getIdResource("version"));
		buildDateView = (TextView) findViewById(skinHelper.getIdResource("date_build"));
		View siteView = findViewById(skinHelper.getIdResource("site"));
		View emailView = findViewById(skinHelper.getIdResource("email"));

		showVersion();
		showBuildDate();

		siteView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Returning true on ACTION_DOWN keeps the later ACTION_UP coming to this listener,
				// and acting only on ACTION_UP opens the page once per tap.
				if (event.getAction() != MotionEvent.ACTION_UP) return true;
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
				if (event.getAction() != MotionEvent.ACTION_UP) return true;
				String mail = getResources()
						.getString(R.string.email);

				Intent emailIntent = new Intent(Intent.ACTION_SENDTO);				
				// Address, subject and body are each URI-encoded so spaces and line breaks in the
				// body survive the mailto URI.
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
	 * Fills the feedback pattern with, in order: device model, OS release, app version name, and
	 * brand plus display build. If the package lookup fails, the version reads "no version".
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
		// The build_date resource must hold a millisecond timestamp. A non-numeric value makes
		// Long.parseLong throw NumberFormatException.
		Date date = new Date(Long.parseLong(dateStr));
		// Formats with the default locale and time zone, so the shown day and month name vary with
		// device settings.
		SimpleDateFormat s = new SimpleDateFormat("dd MMMM yyyy");
		String format = s.format(date);
		buildDateView.setText(format);
	}



	private void showVersion()
	{
		versionView.setText(AndroidUtils.getAppVersionName(this));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A child activity that returns result code 103 closes this screen too.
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
		loadStrings();
		// Must precede setContentView, which the platform requires for window features.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(skinHelper.inflateLayout("about"));
		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		skinHelper.applyBackground(findViewById(skinHelper.getIdResource("top")));
		setupViews();
		populateList();

		// Ads are added only for non-pro users, only when the skin layout has an ad container, and
		// only on a fresh start. After recreation adView stays null, so onPause and onResume skip
		// the ad manager.
		if (!License.isProUnlocked())
		if (adContainer!=null && savedInstanceState==null){
			adView = AdManager.getAdView();

			if (adView!=null) adContainer.addView(adView);
		}
	}



	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy()
	{
		// Prepares the skin controller and requests garbage collection before the activity is torn
		// down.
		SkinController.prepare();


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
		// When not rated, the rate row sits at position 0 and maps to -1, and every other row
		// shifts down one. For example, help at position 2 becomes 1. When rated, position 0 is
		// the share row.
		switch (position){
			case -1:
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				Editor editor = prefs.edit();
				// Clears the rate reminder, marks the app rated and commits synchronously before
				// opening the market. The list is then rebuilt without the rate row and redrawn.
				editor.putBoolean("need rate", false);
				editor.putBoolean("is rated", true);
				editor.commit();
				AndroidUtils.openMarketUrl(this, UrlProvider.getPlayerMobileUrl(this), UrlProvider.getPlayerWebUrl(this));

				isRated = true;
				populateList();
				l.invalidateViews();
				break;
			case 0:
				shareApp(this);
				break;
			case 1:
				Intent helpIntent = new Intent(this, PlaybackActivity.class);
				// Opens the playback screen with the "show help" action rather than a separate
				// help screen.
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
			case 5:
				Intent privacyIntent = new Intent(this, PrivacyPolicyActivity.class);
				startActivityForResult(privacyIntent, 0);
				break;
		}
	}

		/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPause()
	{
		// Only calls into the ad manager when an ad view was actually added in onCreate.
		if (adView!=null) AdManager.onPause();

		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (adView!=null) AdManager.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Analytics.init();
		Analytics.flush();
		// Re-applies the skin background when it changed while this screen was not visible.
		if (skinHelper.isBackgroundChanged()) skinHelper.applyBackground(findViewById(skinHelper.getIdResource("top")));
	}

	@Override
	protected void onStop()
	{
		// Pauses the analytics initialized and flushed in onStart.
		Analytics.pause();
		super.onStop();
	}

}
