/*
 * Hosts four browser activities as tabs (files, songs, albums, artists), reopens the tab last
 * used, and returns selectedSongs as the "songs" result when it closes. onCreate builds the tabs
 * only when the SD card is mounted; otherwise it shows a toast and finishes. tabsReady makes
 * finish() save the tab and set a result only once the tabs exist. A media receiver, active
 * between onStart and onStop, closes the screen when the card is ejected, and onResume does the
 * same if the card went away meanwhile. After setup, a one-shot rescan dialog may run, followed by
 * a dialog that decides whether it appears next time.
 */
package com.galrovex.nrg.player.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.ui.dialog.ConfirmDialog;
import com.galrovex.nrg.player.ui.dialog.ConfirmDialog.OnCancelListener;
import com.galrovex.nrg.player.ui.dialog.ConfirmDialog.OnConfirmListener;
import com.galrovex.nrg.player.ui.dialog.ScanDialog;
import com.galrovex.nrg.player.ui.dialog.ScanDialog.OnScanFinishListener;
import com.galrovex.nrg.player.util.Analytics;
import com.galrovex.nrg.player.util.AppUtils;

import java.util.ArrayList;

public class MusicLibraryActivity extends TabActivity {

	/**
	 * Raw list handed to every tab intent as the "selected" extra and sent back as the "songs"
	 * result; it is cleared whenever the card is found missing or ejected.
	 */
	ArrayList selectedSongs = new ArrayList();

	private TabHost tabHost;

	/**
	 * Static, so every instance shares it; onCreate resets it to 1 on a mounted card, and finish()
	 * passes it to setResult.
	 */
	public static int resultCode = 1;

	/** Start directory */
	private String startDir;

	/** Initial tab */
	private int initialTab;

	/**
	 * Set only after all tabs are added and the current tab is chosen, so a finish() from the
	 * no-card branch, where tabHost is still null, skips the preference write and the result.
	 */
	private boolean tabsReady;

	// Sets up a tab
	private void addTab(int labelId, int drawableId, Intent intent) {

		// The tag comes from the label resource ID, so each tab gets a distinct tag as long as its
		// labels differ.
		TabHost.TabSpec spec = tabHost.newTabSpec("tab" + labelId);
		// Inflated with the tab widget as parent but not attached, so the widget's layout params
		// apply while addTab does the attaching.
		View tabIndicator = LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, getTabWidget(), false);
		
		((TextView)tabIndicator.findViewById(R.id.title)).setText(labelId);
		((ImageView)tabIndicator.findViewById(R.id.icon)).setImageResource(drawableId);
		
		spec.setIndicator(tabIndicator);
		// Giving an intent makes the tab host start that activity as the tab's content.
		spec.setContent(intent);
		tabHost.addTab(spec);
	}

	@Override
	public void finish() {
		// Only after successful setup: stores the current tab index that onCreate reads back as
		// initialTab, then returns the selection.
		if (tabsReady) {
			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(this).edit();
			editor.putInt(this.getResources().getString(R.string.last_tab_in_lib), 
				this.tabHost.getCurrentTab()).commit();
			Intent result = new Intent();
			result.putExtra("songs", selectedSongs);
			setResult(resultCode, result);
		}
		super.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

		// Initialize the contents of the tab content host.
	    super.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    super.setContentView(R.layout.music_library);
		// Allow the user to control volume for music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		Analytics.init(this, getResources().getString(R.string.trace_url), getResources().getString(R.string.trace_verification_code));
		// Checking if SD card is mounted
		if (AppUtils.isSdCardMounted()) {
			resultCode = 1;

			// что бы следующий раз открылась последняя вкладка
	    	initialTab = PreferenceManager.getDefaultSharedPreferences(this)
	    		.getInt(getResources().getString(R.string.last_tab_in_lib), 0);
			
			// Create tab host
			Resources resources = this.getResources();
			tabHost = getTabHost();

			// Files tab
			Intent fbIntent = new Intent();
			fbIntent.putExtra("start dir", startDir);
			fbIntent.putExtra("selected", selectedSongs);
			fbIntent.setClass(this, FileBrowserActivity.class);
			this.addTab(R.string.files, R.drawable.tab_folders, fbIntent);

			//if started for search
			Intent sbIntent = new Intent(this, SongBrowserActivity.class);
			sbIntent.putExtra("selected", selectedSongs);
			// A launch intent carrying a "search intent" key overrides the saved tab with index 1,
			// the songs tab, since files is added first, and tells the song browser to start in
			// search mode.
			Bundle extras = this.getIntent().getExtras();
			if (extras != null) {
				if (extras.containsKey("search intent")) {
					initialTab = 1;
					sbIntent.putExtra("search intent", true);
				}
			}
			
			// Songs tab
			this.addTab(R.string.songs, R.drawable.tab_songs, sbIntent);

			// Albums tab
			Intent abIntent = new Intent(this, AlbumBrowserActivity.class);
			abIntent.putExtra("selected", selectedSongs);
			this.addTab(R.string.albums, R.drawable.tab_albums, abIntent);

			// Artists tab
			Intent arIntent = new Intent(this, ArtistBrowserActivity.class);
			arIntent.putExtra("selected", selectedSongs);
			this.addTab(R.string.artists, R.drawable.tab_artists, arIntent);
			
			int tabCount = this.getTabWidget().getChildCount();
			for (int i = 0; i < tabCount; i++) {
				View tab = this.getTabWidget().getChildTabViewAt(i);
			}
			
			// initialTab is the saved index, 0 (files) when nothing was saved yet, or 1 when
			// opened for search.
			tabHost.setCurrentTab(initialTab);
			
			tabsReady = true;
		} else {
			// Show message, if SD card is missing
			Toast.makeText(this, R.string.sdcard_missing_title, Toast.LENGTH_LONG)
					.show();
			// finish() runs with tabsReady still false, so no result is set; the return keeps the
			// rescan dialog below from starting.
			finish();
			return;
		}		
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MusicLibraryActivity.this);
		Resources r = getResources();
		
		// The dialog appears only when a rescan was requested and showing it is not turned off
		// (default on); the request flag is cleared first, so each request shows it once.
		if (prefs.getBoolean(r.getString(R.string.rescan_media_pref), false)) {
			if (prefs.getBoolean(getResources().getString(R.string.show_scan_dlg_pref), true)) {
				prefs.edit().putBoolean(r.getString(R.string.rescan_media_pref), false).commit();
				ScanDialog dlg = new ScanDialog(this);
				// Closing the scan dialog for any reason broadcasts "STOP SCANNING" so the scan
				// does not go on unseen.
				dlg.setOnDismissListener(new OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						sendBroadcast(new Intent("STOP SCANNING"));
					}
				});
				dlg.prepare();
				dlg.setOnFinishListener(new OnScanFinishListener() {
					
					@Override
					public void onScanFinish() {
						
						// Confirming stores show_scan_dlg_pref as false, which makes the check
						// above skip future rescan dialogs; cancelling stores true so they keep
						// appearing.
						ConfirmDialog dlg = new ConfirmDialog(MusicLibraryActivity.this, 
								R.string.dlg_ttl_confirmation, 
								R.string.dlg_msg_do_not_check_next_time);
						dlg.setOnCancelListener(new OnCancelListener() {

							@Override
							protected void onCancel() {
								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MusicLibraryActivity.this);
								prefs.edit().putBoolean(getResources().getString(R.string.show_scan_dlg_pref), true).commit();
								
							}
						});
						dlg.setOnConfirmListener(new OnConfirmListener() {

							@Override
							protected void onConfirm() {
								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MusicLibraryActivity.this);
								prefs.edit().putBoolean(getResources().getString(R.string.show_scan_dlg_pref), false).commit();
								
							}
						});
						dlg.show();
						
					}
				});
				dlg.show();
			}
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back skips super.onKeyDown and reports the key as unhandled; all other keys get the
		// default handling.
		switch (keyCode) {
		// If 'back' key was pressed
		case KeyEvent.KEYCODE_BACK:
			result = false;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Covers the card being removed while the activity was paused, when mediaReceiver was not
		// registered.
		if (!AppUtils.isSdCardMounted()) {
			selectedSongs.clear();
			Toast.makeText(this, R.string.sdcard_missing_title, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.startTracking(this);
		Analytics.startSession();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// Media mount and eject broadcasts carry a file: URI, so without this scheme the filter
		// would match neither action.
		filter.addDataScheme("file");
		registerReceiver(mediaReceiver, filter);
	}

	private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
				Toast.makeText(context, R.string.sd_eject,
						Toast.LENGTH_LONG).show();
				// Unless the stored play mode equals the shuffle mode string (a missing value
				// reads as "", which never matches), a mode change is broadcast before the
				// selection is dropped.
				if (!PreferenceManager.getDefaultSharedPreferences(
						context).getString(getResources().getString(R.string.play_mode_pref), "")
						.equals(getResources().getString(R.string.shuffle_mode))) {
					context.sendBroadcast(new Intent("MEDIA EJECT MODE CHANGE"));
				}
				selectedSongs.clear();
				Toast.makeText(MusicLibraryActivity.this, R.string.sdcard_missing_title, Toast.LENGTH_LONG).show();
				finish();
			}
		}
	};
	
	@Override
	protected void onStop() {
		Analytics.stopTracking(this);
		// Pairs with the registration in onStart; unregistering a receiver that is not registered
		// throws.
		unregisterReceiver(mediaReceiver);
        super.onStop();
	}


}
