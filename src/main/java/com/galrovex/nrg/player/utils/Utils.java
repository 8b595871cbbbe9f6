/*
 * Helpers for an Android music player: orientation and background handling from preferences,
 * cached typefaces, duration and plural text, charset re-encoding, storage and network checks, and
 * an unlock check. The unlock path starts at checkUnlockStatus, which picks between the trial
 * period, a stored key, and a handshake with the unlocker package. The handshake is driven by
 * checkState: 0 starts it in validateUnlocker, 1 waits for the reply, and 2 makes the switch do
 * nothing more. validateUnlocker registers the shared Receiver and broadcasts a random seed, and
 * Receiver.onReceive calls updateValidation to compare the reply with that seed and persist the
 * result. The static fields unlocked, seed, serverCode, checkState and receiver carry state
 * between these calls, so they must run in that order.
 */
package com.galrovex.nrg.player.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewConfiguration;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.model.Song;
import com.galrovex.nrg.player.licensing.KeyValidator;
import com.galrovex.nrg.player.licensing.UnlockerClient;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

public final class Utils {
	/**
	 * Result of the latest unlock check, written by checkUnlockStatus, validateUnlocker and
	 * updateValidation, and read by isUnlocked and Receiver.onReceive.
	 */
	static boolean unlocked;
	/**
	 * Copy of the last "lc" extra received by Receiver; updateValidation compares it with 291 when
	 * deciding whether to unlock.
	 */
	static long serverCode;

	/**
	 * Keyed by asset path and never evicted, so each font asset is loaded at most once per
	 * process.
	 */
	private static HashMap typefaceCache = new HashMap<String, Typeface>();

	/**
	 * Resolved by reflection on the first getServerTime call and reused afterwards; stays null
	 * until a lookup succeeds, so a failed lookup is retried on the next call.
	 */
	private static Method validateMethod = null;
	private static Class validateClass = null;
	/**
	 * Last drawable built by setBackground, paired with its own staleness test, isOutdated.
	 */
	private static BackgroundCache backgroundCache;
	/**
	 * Overwritten on every getDeviceUuid call; it is not read back as a cache by getDeviceUuid.
	 */
	private static String deviceUuid;
	/**
	 * Maps a target encoding key to the source encoding that changeEncodingByKey passes as "from".
	 */
	public static final HashMap encodingMap = new EncodingMap();
	private static final Object[] slots = new Object[5];

	/**
	 * Reads the rotate preference (default true) and the saved orientation (default portrait), and
	 * applies them through setOrientation; returns the saved orientation value unchanged.
	 */
	public static int applySavedOrientation(Activity activity) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(activity);
		boolean rotateScreen = prefs.getBoolean(activity.getResources()
				.getString(R.string.rotate_screen_pref), true);

		return setOrientation(activity, rotateScreen, prefs.getInt(
				"last_orientation", Configuration.ORIENTATION_PORTRAIT));
	}

	public static int setOrientation(Activity activity, boolean rotateScreen,
			int lastOrientation) {
		// With rotation off, the screen is locked to the saved orientation, and any value other
		// than landscape locks it to portrait. With rotation on, SCREEN_ORIENTATION_USER leaves
		// the choice to the user's system setting.
		if (!rotateScreen) {
			if (lastOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}
		return lastOrientation;
	}

	/**
	 * Gets the install date of this application, either from the install time
	 * checker or from the stored server install date, falling back to the
	 * modification time of the APK.
	 * 
	 * @param context
	 * @return The install date for this application
	 */
	public static long getInstallDate(Context context, boolean nearestDate) {
		long installDate;
		if (nearestDate) {
			// nearestDate selects InstallTimeChecker as the source; otherwise the stored server
			// date is used.
			InstallTimeChecker itc = new InstallTimeChecker(context);
			installDate = (long) itc.getInstallTime();
		} else {
			// server install date is saved in shared preferences
			installDate = (long) PreferenceManager.getDefaultSharedPreferences(
					context).getLong(
					context.getResources().getString(
							R.string.server_install_date), 0);
			// 0 is the preference default, so a missing value and a stored 0 both fall back to the
			// last-modified time of the installed APK file.
			if (0 == installDate) {
				String apkPath = context.getApplicationInfo().sourceDir;
				File apkFile = new File(apkPath);
				installDate = apkFile.lastModified();
			}
		}
		return installDate;
	}

	/**
	 * Returns the time given by the validation method, which is looked up by
	 * reflection from the class and method names in the resources.
	 * 
	 * @param resources
	 * @return The returned time, or 0 if an error occurs.
	 */
	private static long getServerTime(Resources resources) {
		long serverEquivalent = 0l;

		try {
			// The class and method names come from string resources; once resolved, they are not
			// looked up again.
			if (validateMethod == null) {
				String className = resources.getString(R.string.valid_class);
				String methodName = resources
						.getString(R.string.valid_method);

				validateClass = Class.forName(className);
				validateMethod = validateClass.getMethod(methodName);
				validateMethod.setAccessible(true);
			}

			// The class object is passed as the receiver, which Method.invoke ignores for a static
			// method. Any reflection, cast or unboxing failure is logged, and the method returns
			// 0, which the trial and expiry checks then treat as the current time.
			serverEquivalent = (Long) validateMethod.invoke(validateClass);
		} catch (Exception ex) {
			Logger.error("Utils", "Error", ex);
		}

		return serverEquivalent;
	}

	public static Bitmap loadBackgroundBitmap(Context context,
			BitmapFactory.Options options, int bkgWidth, int bkgHeight) {
		// The caller's options may be null; a fresh one is made so that the sample size can be set
		// below.
		if (options == null) {
			options = new BitmapFactory.Options();
		}

		Bitmap bmp;
		String bkgKey = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("background_theme_pref", "default");

		// A key without "/" is a drawable resource name ("default" maps to the built-in texture),
		// and any other key is a file path.
		if (!bkgKey.contains("/")) {
			int resId;
			if (bkgKey.equals("default")) {
				resId = R.drawable.bg_texture_default;
			} else {
				resId = context.getResources().getIdentifier(bkgKey,
						"drawable", context.getPackageName());
			}
			bmp = BitmapFactory.decodeResource(context.getResources(), resId);
		} else {
			// This first pass only reads the image dimensions, without allocating pixels, so the
			// sample size can be chosen before the real decode.
			BitmapFactory.Options bmpBounds = new BitmapFactory.Options();
			bmpBounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(bkgKey, bmpBounds);

			int originSize = Math.max(bmpBounds.outHeight, bmpBounds.outWidth);
			int targetSize = Math.max(bkgWidth, bkgHeight);

			// A view that has not been laid out reports 0×0, so 1024 is used as the target edge
			// instead; that also avoids dividing by zero below.
			if (targetSize == 0) {
				targetSize = 1024;
			}

			// Integer division of the longest edges, for example 3000 px over 1024 px gives 2,
			// halving each dimension. A result of 0 or 1 means no subsampling.
			options.inSampleSize = (int) Math.floor(originSize / targetSize);

			options.inDither = false;
			// RGB_565 stores two bytes per pixel and has no alpha, which suits an opaque
			// background.
			options.inPreferredConfig = Bitmap.Config.RGB_565;

			bmp = BitmapFactory.decodeFile(bkgKey, options);
		}

		// The sample size is reset on both branches, so a caller who reuses the options object
		// does not carry it into a later decode.
		options.inSampleSize = 1;

		return bmp;
	}

	public static Typeface getTypeface(Context context, String name) {
		// The lookup is by asset name alone, so the same name given with a different context
		// returns the first Typeface created.
		Typeface tf = (Typeface) typefaceCache.get(name);
		if (tf == null) {
			tf = Typeface.createFromAsset(context.getAssets(), name);
			typefaceCache.put(name, tf);
		}
		return tf;
	}

	public static Drawable getBackgroundDrawable(Context context, int width,
			int height) {
		Bitmap bmp = loadBackgroundBitmap(context, null, width, height);

		boolean bkgRepeat = PreferenceManager.getDefaultSharedPreferences(
				context).getBoolean("background_theme_repeat_pref", true);

		Drawable background = new BitmapDrawable(bmp);
		// With repeat on, the bitmap tiles in both directions; with it off, the drawable keeps
		// BitmapDrawable's default of drawing the bitmap once, scaled to its bounds.
		if (bkgRepeat) {
			((BitmapDrawable) background).setTileModeXY(
					Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}

		return background;
	}

	/**
	 * Chooses among three word forms by the last one and two digits: forms[0] for numbers ending
	 * in 1 except 11, forms[1] for endings 2–4 except 12–14, and forms[2] otherwise. For example,
	 * 21 gives forms[0], 3 gives forms[1], and 13 or 111 give forms[2]. forms must hold at least
	 * three entries.
	 */
	public static String pluralize(int number, String[] forms) {
		int number10 = number % 10;
		int number100 = number % 100;

		int index = 2;

		if (!(number10 == 0 || number10 > 4 || (number100 > 10 && number100 < 20))) {
			if (number10 == 1) {
				index = 0;
			} else {
				index = 1;
			}
		}

		return number + " " + forms[index];
	}

	public static String formatDuration(long timeSec) {
		String duration;

		if (timeSec >= 0) {
			String format;
			// From one hour up, hours are printed and minutes padded, so 3725 gives "1:02:05".
			// Below one hour the format skips the first argument, so 125 gives "2:05". Negative
			// input gives "--:--".
			if (timeSec >= 60 * 60) {
				format = "%1$d:%2$02d:%3$02d";
			} else {
				format = "%2$d:%3$02d";
			}
			duration = String
					.format(format, timeSec / 60 / 60, timeSec / 60 % 60,
							timeSec % 60);
		} else {
			duration = "--:--";
		}

		return duration;
	}

	public static void openMarket(Activity activity, String packageName) {
		Resources resources = activity.getResources();

		Intent goToMarket;

		// The market URI is built from a resource template filled with the package name.
		goToMarket = new Intent(Intent.ACTION_VIEW);
		goToMarket
				.setData(Uri.parse(String.format(
						resources.getString(R.string.market_template),
						packageName)));

		try {
			activity.startActivity(goToMarket);
		} catch (Exception e) { // exception occurs if market app is not found
			Logger.warn("Utils", "No market found", e);
			goToMarket = new Intent(Intent.ACTION_VIEW);
			goToMarket.setData(Uri
					.parse("http://market.android.com/details?" + "id="
							+ packageName));
			activity.startActivity(goToMarket);
		}
	}

	public static void setBackground(Context context, View decorView) {
		if (decorView == null) {
			return;
		}

		Drawable background;

		// The background is rebuilt when there is no cache, the cache is stale, or its bitmap is
		// missing or recycled. The recycled case matters because the branch below recycles the
		// view's current background bitmap, which can be the cached one.
		if (backgroundCache == null || backgroundCache.isOutdated(context)
				|| backgroundCache.getDrawable() == null
				|| backgroundCache.getDrawable().getBitmap() == null
				|| backgroundCache.getDrawable().getBitmap().isRecycled()) {

			// recycle the bitmap of the previous background
			Drawable prevBackground = decorView.getBackground();
			if (prevBackground != null
					&& prevBackground instanceof BitmapDrawable) {
				// The old bitmap is recycled before a new one is decoded, so the two large bitmaps
				// are not held in memory together.
				Bitmap bmp = ((BitmapDrawable) prevBackground).getBitmap();
				if (bmp != null) {
					bmp.recycle();
				}
			}

			// The view's current size sets the sample size; a 0×0 view uses the 1024 fallback in
			// loadBackgroundBitmap.
			background = getBackgroundDrawable(context, decorView.getWidth(),
					decorView.getHeight());
			backgroundCache = new BackgroundCache(context, background);
		} else {
			// getting from cache;
			background = backgroundCache.getDrawable();
		}

		decorView.setBackgroundDrawable(background);
	}

	public static void changeSongEncoding(Song song, String from, String to) {
		// Each field is turned into bytes with "from" and read back as "to", which reinterprets
		// text that was decoded with the wrong charset. "default" or a null song leaves the song
		// unchanged.
		if (!"default".equals(from) && song != null) {
			try {
				String title = song.getTitle();
				String author = song.getAuthor();
				String album = song.getAlbum();

				// Fields are converted in order: title, author, album. An unsupported charset
				// stops at the first field it hits, and fields already converted keep their new
				// values.
				if (title != null) {
					title = new String(title.getBytes(from), to);
					song.setTitle(title);
				}
				if (author != null) {
					author = new String(author.getBytes(from), to);
					song.setAuthor(author);
				}
				if (album != null) {
					album = new String(album.getBytes(from), to);
					song.setAlbum(album);
				}
			} catch (UnsupportedEncodingException e) {
				Logger.error("Utils", "Fail to change song encoding from " + from
						+ " to " + to, e);
			}
		}
	}

	/**
	 * Works in place on the params array, so the caller only sees results through an array it
	 * still holds. from must not be null, and "default" skips all conversion.
	 */
	public static void changeEncoding(String from, String to, String... params) {
		if (!from.equals("default")) {
			try {
				for (int i = 0; i < params.length; i++) {
					if (params[i] != null) {
						params[i] = new String(params[i].getBytes(from), to);
					}
				}
			} catch (UnsupportedEncodingException e) {
				Logger.error("Utils", "Fail to change song encoding from " + from
						+ " to " + to, e);
			}
		}
	}

	public static void changeEncodingByKey(String to, String... params) {
		// Looks up the source encoding for the target key in encodingMap and converts params in
		// place.
		changeEncoding((String) encodingMap.get(to), to, params);
	}

	public static boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();
		// Any state not listed, including a read-only mount, counts as available.
		return state != null && !state.equals(Environment.MEDIA_SHARED)
				&& !state.equals(Environment.MEDIA_UNMOUNTED)
				&& !state.equals(Environment.MEDIA_REMOVED)
				&& !state.equals(Environment.MEDIA_CHECKING)
				&& !state.equals(Environment.MEDIA_BAD_REMOVAL)
				&& !state.equals(Environment.MEDIA_UNMOUNTABLE)
				&& !state.equals(Environment.MEDIA_NOFS);
	}

	public static boolean isLockScreenEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(
						context.getResources().getString(
								R.string.lock_screen_pref), false);
	}

	/**
	 * Checks if the unlocker is installed and if so, checks licensing
	 * 
	 * @param context
	 * @param resources
	 * @return true if unlocker is valid
	 */
	private static boolean validateUnlocker(Context context, Resources resources) {
		// Returns true only when a client handshake was started. With no network, the result comes
		// from the ever-validated flag, consulting the content provider as well.
		boolean useClientChecker = false;
		if (!isNetworkAvailable(context)) {
			return isEverValidated(context, true);
		} else {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			if (isEverValidated(context, false)) {
				// validate on client
				IntentFilter filter = new IntentFilter();
				filter.addAction(context.getResources().getString(
						R.string.response));

				IntentFilter intentFilter = new IntentFilter(filter);

				// The receiver is registered before the request is broadcast, so an early reply is
				// not missed; Receiver.onReceive unregisters it.
				context.registerReceiver(receiver, intentFilter);

				// reset respond received
				receiver.responded = false;

				// update state
				checkState = 1;

				// generate a session seed
				seed = new SecureRandom().nextLong();

				// start_check_time is the base for the 40-second reply timeout and the two-hour
				// window in checkUnlockStatus.
				PreferenceManager.getDefaultSharedPreferences(context).edit()
						.putLong(resources.getString(R.string.start_check_time),
								getServerTime(resources)).commit();

				String packageName = resources
						.getString(R.string.unlocker_package);
				String className = resources
						.getString(R.string.unlocker_kick_service);

				// start and stop the unlocker's service so that it can respond
				Intent kick = new Intent();
				// The unlocker's service is started and at once stopped, as the original comment
				// says, before the request broadcast goes to that package.
				kick.setComponent(new ComponentName(packageName, className));
				context.startService(kick);
				context.stopService(kick);

				// send unlock request intent
				Intent intent = new Intent(
						resources.getString(R.string.request));

				intent.setPackage(packageName);
				intent.putExtra("seed", seed);

				context.sendBroadcast(intent);

				useClientChecker = true;
			}

			// The unlocker was never validated, or is missing or signed differently: the unlock
			// flag is cleared, persisted, and checkState is set to 2, so later switch passes do
			// nothing.
			if (!useClientChecker) {
				// reset preference and check state so that we validate locally.
				unlocked = false;
				checkState = 2;
				prefs.edit()
						.putBoolean(resources.getString(R.string.unlocker_valid),
								unlocked).commit();
			} else {
				// store the time the check was started
				PreferenceManager
						.getDefaultSharedPreferences(context)
						.edit()
						.putLong(
								resources.getString(R.string.start_check_time),
								getServerTime(resources)).commit();
			}

		}
		return useClientChecker;
	}

	/**
	 * Checks a stored key against its last verification time
	 * 
	 * @param key
	 * @return true if unlocker is valid
	 */
	private static boolean checkStoredKey(Context context, String key,
			String lastVerify) {
		boolean ok = false;

		try {

			// lastVerify is stored as the key followed by the timestamp (see validateKey), so
			// removing the key leaves the number. For example, with key "K", the value "K5000"
			// gives 5000. A parse failure returns false.
			long time = Long.valueOf(lastVerify.replace(key, ""));

			// 604,800,000 ms is seven days. A larger gap in either direction triggers an online
			// check with failOnNoConnection false, so a "no connection" result still passes.
			if (Math.abs(getServerTime(context.getResources())
					- (time)) > 604800000L) {
				// time expired check online
				ok = validateKey(key, context, false);
			} else {
				ok = true;
			}
		} catch (Exception ex) {
			ok = false;
		}
		return ok;
	}

	/**
	 * Checks a key validator
	 * 
	 * @param key
	 * @return true if unlocker is valid
	 */
	public static boolean validateKey(String key, Context context,
			boolean failOnNoConnection) {
		Resources resources = context.getResources();
		// 2 is also the value kept when the validator throws, so an exception is handled like
		// result 2.
		int result = 2;

		try {
			result = new KeyValidator(context).validate(key, failOnNoConnection);
		} catch (Exception ex) {
		}

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Only result 0, or result 2 when failOnNoConnection is false, keeps the key. Only result
		// 0 refreshes the verification time, so a key kept through result 2 ages toward the
		// seven-day recheck.
		if (0 == result || (2 == result && !failOnNoConnection)) {// valid or
																	// trial
			if (0 == result) {
				// if it was a valid response store the verification time
				prefs.edit()
						.putString(
								resources.getString(R.string.last_verify_time),
								key + getServerTime(resources)).commit();
			}

			prefs.edit()
					.putString(resources.getString(R.string.valid_key), key)
					.commit();
		} else {
			// invalid clear any stored data
			prefs.edit().putString(resources.getString(R.string.valid_key), "")
					.commit();
		}

		// trial or valid
		return 0 == result || (2 == result && !failOnNoConnection);
	}

	public static class Receiver extends BroadcastReceiver {
		/**
		 * Package-private so that validateUnlocker can reset it before each handshake.
		 */
		boolean responded = false;
		private long serverTime = 0;

		public final long getServerTime() {
			return serverTime;
		}

		public final boolean hasResponded() {
			return responded;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (context.getResources().getString(R.string.response)
					.equals(intent.getAction())) {
				responded = true;

				Bundle bundle = intent.getExtras();
				// The "lc" extra holds the unlocker's answer to the seed; it is kept here for
				// updateValidation and copied into the static serverCode.
				serverTime = bundle.getLong("lc");

				serverCode = serverTime;

				updateValidation(context, context.getResources(),
						PreferenceManager.getDefaultSharedPreferences(context));

				// When the check fails, the app broadcasts "complete app" to its own package.
				if (!unlocked) {
					Intent complete = new Intent("complete app");
					complete.setPackage(context.getPackageName());
					context.sendBroadcast(complete);
				}

				try {

					// The receiver unregisters itself after the first matching reply; an
					// unregister failure is ignored.
					context.unregisterReceiver(receiver);

				} catch (Exception e) {
				}
			}
		}

	}

	static void updateValidation(Context context, Resources resources,
			SharedPreferences prefs) {
		// Reads the reply from the shared receiver, so it gives a meaningful result only after
		// onReceive has stored one.
		long responseTime = receiver.getServerTime();

		boolean repackaged = false;
		int secret = context.getResources().getInteger(R.integer.secrent_key);

		// The expected reply is secret × (seed − 1), computed in long arithmetic. For example,
		// seed 5 and secret 3 expect 12; any other reply sets repackaged.
		if ((seed * secret - secret) != (responseTime)) {
			repackaged = true;
		}

		// There are three outcomes. A mismatch, unless the reply is 291, clears the ever-validated
		// preference; a match sets it; a mismatch with reply 291 moves start_check_time instead.
		if (repackaged && responseTime != 291) {
			String isEverValidatedKey = context.getResources().getString(
					R.string.is_ever_validated_pref);
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putBoolean(isEverValidatedKey, false).commit();
		} else if (!repackaged) {
			String isEverValidatedKey = context.getResources().getString(
					R.string.is_ever_validated_pref);
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putBoolean(isEverValidatedKey, true).commit();
		} else {
			SharedPreferences prefs2 = PreferenceManager
					.getDefaultSharedPreferences(context);
			Resources resources2 = context.getResources();

			// move the stored check time ten minutes ahead
			prefs2.edit()
					.putLong(
							resources2.getString(R.string.start_check_time),
							getServerTime(resources2) - 40000
									+ DateUtils.MINUTE_IN_MILLIS * 10).commit();
		}

		// Unlock fails only on a mismatch combined with either no earlier validation, or a network
		// with a serverCode other than 291.
		if (repackaged
				&& (!isEverValidated(context, true) || (isNetworkAvailable(context) && serverCode != 291))) {
			unlocked = false;
		} else {
			unlocked = true;
		}

		// without network, allow a limited number of failed checks
		if (!unlocked && !isNetworkAvailable(context)) {
			// Offline grace: at counts 0 and 1 the check still unlocks and the count is increased,
			// so two failed offline checks pass and the third (count 2) does not.
			int count = prefs.getInt("check", 0);
			if (Math.abs(count) <= 1) {
				unlocked = true;
				prefs.edit().putInt("check", ++count).commit();
			}
		} else {
			if (unlocked) {
				// reset failed check count
				prefs.edit().putInt("check", 0).commit();
			}
		}

		// The final decision is persisted, and checkUnlockStatus reads it back at the start of its
		// next call.
		prefs.edit().putBoolean(resources.getString(R.string.unlocker_valid),
				unlocked).commit();
	}

	/**
	 * Handshake state: 0 start, 1 waiting for the reply, 2 no further action. checkUnlockStatus
	 * also uses it as its lock object.
	 */
	public static Integer checkState = 0;

	public static long seed;

	public static Receiver receiver = new Receiver();

	public static boolean isUnlocked() {
		return unlocked;
	}

	public static boolean needsMenuButton(Activity activity) {
		int apiLevel = Build.VERSION.SDK_INT;
		// True on every 3.x release, and on 4.0 and above only when the device has no hardware
		// menu key; below 3.0 it is false. && binds tighter than ||.
		return apiLevel >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
				&& !ViewConfiguration.get(activity).hasPermanentMenuKey()
				|| apiLevel >= Build.VERSION_CODES.HONEYCOMB
				&& apiLevel < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean isHeadsetPrefEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(
						context.getResources().getString(R.string.headset_pref),
						true);
	}

	/**
	 * Checks if a package is installed
	 * 
	 * @param context
	 * @param packageName
	 * @return true if installed false otherwise
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {
		boolean installed = false;
		try {
			if (context.getPackageManager().getApplicationInfo(packageName, 0) != null) {
				installed = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return installed;
	}

	private static boolean isEverValidated(Context context,
			boolean checkContentProvider) {
		Resources resources = context.getResources();
		// Starts true, so when the content provider is not consulted the result depends only on
		// the install and signature tests below.
		boolean stillUnlocked = true;

		String unlockerPackage = resources.getString(R.string.unlocker_package);

		// see if they have used the unlocker before
		if (checkContentProvider) {

			Cursor cursor = context
					.getContentResolver()
					.query(Uri
							.parse("content://com.galrovex.nrg.plyaer.unlocker.UnlockProvider/is_ever_validated"),
							new String[] { "*" }, null, null, null);

			// A non-empty cursor decides from its first row and first column; an empty or null
			// cursor falls back to the stored preference.
			if (cursor != null && cursor.getCount() != 0) {
				cursor.moveToFirst();
				stillUnlocked = cursor.getInt(0) == 1; // column 0 is the
														// is_ever_validated
														// value
				cursor.close();
			} else {
				if (cursor != null) {
					cursor.close();
				}

				// fall back to the stored preference
				stillUnlocked = PreferenceManager
						.getDefaultSharedPreferences(context)
						.getBoolean(
								resources
										.getString(R.string.is_ever_validated_pref),
								false);
			}
		}

		// Even a positive answer is overridden when the unlocker package is missing or is not
		// signed like this app.
		if (!isPackageInstalled(context, unlockerPackage)
				|| !hasMatchingSignature(context, unlockerPackage)
				|| !stillUnlocked) {
			stillUnlocked = false;
		}

		return stillUnlocked;
	}

	public static String getVersionString(Context context) {
		// An empty string is returned if this package cannot be found.
		String version = "";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);

			version = String.format(
					context.getResources().getString(R.string.version_string),
					pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Validate signature
	 * 
	 * @param context
	 * @param packageName
	 * @return true if the package is signed like this application
	 */
	private static boolean hasMatchingSignature(Context context,
			String packageName) {
		boolean matching = false;

		try {
			// checkSignatures returns SIGNATURE_MATCH (0) for a match and negative codes
			// otherwise, so >= means the signatures match.
			if (context.getPackageManager().checkSignatures(packageName,
					context.getPackageName()) >= PackageManager.SIGNATURE_MATCH) {
				matching = true;
			}
		} catch (Exception e) {
		}

		return matching;
	}

	/**
	 * Checks if user is within the 10 day trial period
	 * 
	 * @param context
	 * @return true if in trial period, false if not or an error occurs
	 */
	private static boolean isWithinTrialPeriod(Context context,
			boolean nearestDate) {
		Resources resources = context.getResources();
		boolean trial = false;
		long installDate = getInstallDate(context, nearestDate);
		long serverEquivalent = getServerTime(resources);
		InstallTimeChecker itc = new InstallTimeChecker(context);
		if (nearestDate) {
			trial = itc.isInTrial();
		} else {
			// 864,000,000 ms is ten days, and the absolute value also accepts a clock up to ten
			// days before the install date. If getServerTime fails and returns 0, the gap is the
			// whole install timestamp, so the result is false.
			if (Math.abs(serverEquivalent - installDate) < 864000000L) {
				// Within trial period
				trial = true;
			}
		}
		return trial;
	}

	/**
	 * Resets the check state and, within the trial period, asks the unlocker
	 * client to validate if nothing has been validated or stored yet.
	 * 
	 * @param context
	 */
	public static void runValidationCheck(Context context) {
		// Resetting to 0 makes the next checkUnlockStatus start a fresh handshake.
		checkState = 0;
		if (isWithinTrialPeriod(context, false)) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			// This local variable shadows the static field, which this method does not change.
			boolean unlocked = prefs.getBoolean(
					context.getResources().getString(R.string.unlocker_valid),
					false);

			String lastKey = prefs.getString(
					context.getResources().getString(R.string.valid_key), "");

			// A validation request is sent only when nothing has been validated and no key is
			// stored; failures are ignored.
			if (!unlocked && "".equals(lastKey)) {
				try {
					new UnlockerClient(context).requestValidation();
				} catch (Exception ex) {
				}
			}

		}
	}

	public static boolean checkUnlockStatus(Context context) {

		Resources resources = context.getResources();
		String unlockerPackage = resources.getString(R.string.unlocker_package);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		String lastKey;

		// Starts from the last persisted result, which updateValidation or validateUnlocker wrote
		// earlier.
		unlocked = prefs.getBoolean(context.getResources().getString(
				R.string.unlocker_valid), false);

		// in trial period and unlocker not installed
		boolean inTrial = isWithinTrialPeriod(context, true)
				&& !isPackageInstalled(context, unlockerPackage);

		if (!unlocked && !inTrial) {
			synchronized (checkState) {
				lastKey = prefs.getString(
						resources.getString(R.string.valid_key), "");

				String lastVerify = prefs.getString(
						resources.getString(R.string.last_verify_time), "");

				boolean useStored = false;

				// A stored key is used only if it is longer than 8 characters, contains "g", and
				// lastVerify starts with it, which matches the format written by validateKey.
				if (!"".equals(lastKey) && lastKey != null
						&& lastKey.length() > 8 && lastKey.contains("g")
						&& lastVerify != null
						&& lastVerify.startsWith(lastKey)) {
					useStored = true;
				}

				if (useStored) {
					unlocked = checkStoredKey(context, lastKey, lastVerify);
				} else {

					// Each call advances the handshake by at most one step, so callers poll this
					// method until checkState reaches 2.
					switch (checkState) {
					case 0:
						unlocked = validateUnlocker(context, resources);
						break;
					case 1:
						if (receiver.hasResponded()) {
							// update local flags and finish the check
							updateValidation(context, resources, prefs);
							checkState = 2;
						} else {

							// Update local flags, allow user to continue in the
							// offline
							// case
							unlocked = isEverValidated(context, false)
									&& isNetworkAvailable(context);

							// While waiting, access is allowed only to an earlier-validated
							// unlocker on a network.
							long lastVerified = prefs
									.getLong(
											resources
													.getString(R.string.start_check_time),
											0);

							// 40 seconds since seed was sent, stop waiting
							if (Math.abs((getServerTime(resources)
									- lastVerified)) > 40000) {
								checkState = 2;
							}
						}
						break;
					default:
						break;
					}
				}
			}
		} else if (inTrial) {
			// free trial period valid
			unlocked = true;
		} else {
			// Reached when the persisted flag is already true outside the trial, so the check is
			// re-confirmed rather than taken as given.
			lastKey = prefs.getString(
					resources.getString(R.string.valid_key), "");

			if ("".equals(lastKey)) {

				long lastVerified = prefs.getLong(
						resources.getString(R.string.start_check_time), 0);

				// two hours since last check, validate locally
				if (prefs.getInt("check", 0) == 0
						&& isPackageInstalled(context, unlockerPackage)
						&& Math.abs((getServerTime(resources) - lastVerified)) < 7200000
						&& hasMatchingSignature(context, unlockerPackage)) {
					unlocked = true;
				} else {
					unlocked = validateUnlocker(context, resources);
				}

			} else {
				String lastVerify = prefs.getString(
						resources.getString(R.string.last_verify_time), "");
				unlocked = checkStoredKey(context, lastKey, lastVerify);
			}

		}

		try {
			// The install-time record is updated after every check; errors are ignored so they
			// cannot change the result.
			new InstallTimeChecker(context).update();
		} catch (Exception ex) {

		}

		return unlocked;
	}

	/**
	 * Checks if any network is available and connected
	 * 
	 * @param context
	 * @return true if a network is available and connected
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean networkAvailable = false;
		try {
			ConnectivityManager connMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNet = connMgr.getActiveNetworkInfo();

			// An active network must be both available and connected; a missing service or any
			// error gives false.
			networkAvailable = activeNet != null && activeNet.isAvailable()
					&& activeNet.isConnected();
		} catch (Exception e) {
			Logger.error("Utils", "Network error", e);
		}
		return networkAvailable;
	}

	/**
	 * Performs a local check to see if current network is WIFI.
	 * 
	 * @param context
	 * @return true if connected over WIFI
	 */
	public static boolean isWifiConnected(Context context) {
		boolean isWifi = false;

		try {
			ConnectivityManager connMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNet = connMgr.getActiveNetworkInfo();

			// The same test as isNetworkAvailable, plus a requirement that the active network is
			// Wi-Fi.
			isWifi = activeNet != null && activeNet.isAvailable()
					&& activeNet.isConnected()
					&& activeNet.getType() == ConnectivityManager.TYPE_WIFI;
		} catch (Exception e) {
			Logger.error("Utils", "Network error", e);
		}

		return isWifi;
	}

	/**
	 * Gets a simple identifier for the device.
	 * 
	 * @param context
	 * @return An identifier for the device
	 */
	public static String getDeviceUuid(Context context) {
		final TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		// Concatenating with "" turns a null id into the text "null" instead of throwing.
		final String deviceId = "" + tm.getDeviceId();

		final String androidId = ""
				+ Settings.Secure.getString(
						context.getContentResolver(),
						Settings.Secure.ANDROID_ID);

		// The high 64 bits come from the Android ID hash; the low 64 come from the device ID hash
		// shifted up 32 bits and ORed with the hash of "null". Equal inputs therefore always give
		// the same UUID.
		deviceUuid = new UUID(androidId.hashCode(), ((long) deviceId.hashCode()
				<< 32) | "null".hashCode()).toString();

		return deviceUuid;
	}

	/**
	 * Gets the number of remaining trial days.
	 * 
	 * @param context
	 * @return the remaining trial days, never negative
	 */
	public static int getRemainingTrialDays(Context context) {

		long installDate = getInstallDate(context, false);
		long diffDays = 0;
		// Ten days minus the time since install, rounded up to whole days. For example, 2.5 days
		// after install gives 7.5, so 8; after 11 days it gives −1, which is clamped to 0.
		diffDays = (10 * DateUtils.DAY_IN_MILLIS)
				- (getServerTime(context.getResources()) - installDate);
		return (int) Math.ceil(diffDays / (double) DateUtils.DAY_IN_MILLIS) < 0 ? 0
				: (int) Math.ceil(diffDays / (double) DateUtils.DAY_IN_MILLIS);
	}

	/**
	 * Checks if the cached background bitmap needs to be refreshed. This method
	 * is useful to determine if you need to create a new background
	 * BitmapDrawable (or another reason). SHOULD NOT be used to create
	 * bitmaps/handle for cached value - use loadBackgroundBitmap method for
	 * that.
	 * 
	 * @param context
	 * @return true if background bitmap needs to be refreshed
	 */
	public static boolean needsBackgroundRefresh(Context context) {
		// Only checks whether a rebuild is due; it does not touch the cached drawable.
		return backgroundCache == null || backgroundCache.isOutdated(context);
	}

	public static void noOp() {}

	public static void doNothing() {}
}
