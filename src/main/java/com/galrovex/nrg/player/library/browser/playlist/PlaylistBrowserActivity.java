/*
 * Shows a playlist in a PlaylistFragment and acts as that fragment's listener, with the fragment
 * calling back for song paths, names, sort order and playback. setupContent builds the views and
 * creates the fragment, and onResumeFragments attaches it while fragmentPending is set. Playback
 * goes through IPlaybackService, which is bound in onStart and unbound in onStop, so every service
 * call can fail while it is unbound and is guarded with a catch. For non-premium users, finish
 * first shows an ad instead of closing, and the first service connection may also show an ad.
 */
package com.galrovex.nrg.player.library.browser.playlist;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.ads.AdManager;
import com.galrovex.nrg.player.library.browser.ui.BrowserUi;
import com.galrovex.nrg.player.library.browser.ui.actionbar.ActionBarFactory;
import com.galrovex.nrg.player.library.browser.ui.actionbar.ActionBarView;
import com.galrovex.nrg.player.library.common.settings.BrowserSettings;
import com.galrovex.nrg.player.playback.logic.background.IPlaybackService;
import com.galrovex.nrg.player.playback.logic.background.PlaybackService;
import com.galrovex.nrg.player.playback.ui.PlaybackActivity;
import com.galrovex.nrg.player.tracking.ActivityTracker;
import com.galrovex.nrg.player.utils.AppLogger;
import com.galrovex.nrg.player.utils.PremiumUtils;
import com.galrovex.nrg.player.utils.ThemeUtils;
import com.galrovex.nrg.player.utils.activity.NrgFragmentActivity;
import com.galrovex.nrg.player.utils.ui.UiThemeHelper;
import com.galrovex.nrg.player.utils.ui.menu.MenuHelper;
import com.galrovex.nrg.skins.SkinResources;

import java.util.ArrayList;
import java.util.Random;

public class PlaylistBrowserActivity extends NrgFragmentActivity implements PlaylistFragment.Listener, BrowserUi.Listener {
	private final static String TAG = "PlaylistBrowserActivity";

	/**
	 * Set when setupContent creates a new fragment; replaceFragment clears it after attaching that
	 * fragment.
	 */
	boolean fragmentPending;
	protected EditText searchEditText;

	private View searchLayout;
	private TextWatcher searchTextWatcher;
	private MenuHelper menuHelper;
	private ActionBarView actionBar;
	/**
	 * One list instance is handed out by getSongPaths, sent to the service by the add and play
	 * buttons, and emptied on back press.
	 */
	private ArrayList<String> songPaths = new ArrayList<String>();
	private String selectedCountText;
	private String selectedCountTextToPlay;
	private SkinResources resources = new SkinResources();
	private InputMethodManager inputMethodManager;
	private IPlaybackService playbackService;
	private ServiceConnection serviceConnection;

	private int sortOrder;
	private String playlistTitle;
	private String playlistName;
	private View titleBackLayout;
	private PlaylistFragment playlistFragment;
	private View hideButton;
	/**
	 * The first non-premium finish call sets this and shows an ad without closing; the next call
	 * closes the activity.
	 */
	private boolean finishRequested;
        /**
         * Limits the connect-time ad to one attempt per activity instance, even if the service
         * reconnects.
         */
        private boolean adsShown;

	/**
	 * Must run after resources.init, because every view and string here is looked up through the
	 * skin resources.
	 */
	private void setupContent(Bundle savedInstanceState) {
		setContentView(resources.getLayout("playlist_browser"));

		int layoutId = resources.getId("single_list");
        // Configuration changes pass null here, so a new fragment is built and inherits the old
        // fragment's song and queue ids before the old one is dropped.
        if (savedInstanceState == null && layoutId != 0) {
            // create a new fragment
        	ArrayList<Long> songIds = null;
        	ArrayList<Long> queueIds = null;
            if (playlistFragment != null) {
                songIds = playlistFragment.getSongIds();
                queueIds = playlistFragment.getQueueIds();
            }

            playlistFragment = PlaylistFragment.newInstance(songIds, queueIds);
            fragmentPending = true;
        } else {
            // Used on restore, and also when the layout has no single_list id; in that case no new
            // fragment is created.
            playlistFragment = (PlaylistFragment) getSupportFragmentManager().findFragmentById(layoutId);
        }

		getWindow().setFormat(PixelFormat.RGBA_8888);
                
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		sortOrder = BrowserSettings.getSortOrder(this);
		playlistTitle = BrowserSettings.getPlaylistTitle(this);

		ThemeUtils.applyTheme(this);
		
		UiThemeHelper.apply(this, prefs);

		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		resources.applySkin(findViewById(resources.getId("top")));

		titleBackLayout = findViewById(resources.getId("activity_title_back_layout"));
		titleBackLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		searchLayout = findViewById(resources.getId("search_layout"));
		searchEditText = (EditText) findViewById(resources.getId("search"));

		hideButton = (ImageView) findViewById(resources.getId("hide"));

		actionBar = ActionBarFactory.create(this, resources);
		// Clears the name when the queue already holds songs, so the stored title is empty. If the
		// service call fails, including when it is unbound, the name also stays empty.
		actionBar.setOnAddListener(new View.OnClickListener() {
			public void onClick(View v) {
				menuHelper.close();
				String name = "";
				try {
                                    name = playbackService.getSize() > 0 ? "" : playlistName;
				} catch (Exception e) {
					AppLogger.logWarning(TAG, "Failed to get playlist size", e);
				}
				addSongsToPlaylist(songPaths, name);
                                finish();
			}
		});
		actionBar.setOnPlayListener(new View.OnClickListener() {
			public void onClick(View v) {
				menuHelper.close();
				// Plays the collected paths from the first one, with sort order 0 and the current
				// playlist name as the title.
				playSongs(songPaths, 0, "", 0, playlistName);
                                finish();
			}
		});

		// neuropol title
		Typeface neuropol = resources.getTypeface("neuropol.ttf");
		TextView titleText = (TextView) findViewById(resources.getId("activity_title"));
		titleText.setTypeface(neuropol);
		titleText.setText(resources.getString("playlist_browser_title"));

		hideButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideSearch();
			}
		});

		ThemeUtils.updateTheme();

		menuHelper =
				new MenuHelper(this,
						resources,
						resources.getId("menu"),
						resources.getId("ics_menu_button"),
						new int[] { resources.getString("search"),
								resources.getString("delete_all"),
								resources.getString("import_playlists") },
						new int[] { resources.getDrawable("menu_ic_search"),
								resources.getDrawable("menu_ic_delete_plst_all"),
								resources.getDrawable("menu_ic_save_plst") },
						false, 10, 11, 12);


		View menuButton = findViewById(resources.getId("ics_menu_button"));
		menuButton.setVisibility(View.VISIBLE);

		// Copies the fragment's selected menu items into this menu. Items selected on the previous
		// click but not now are deselected. Example: last [1,2] and current [2,3] give a deselect
		// list of [1,2]; removing 2 and 3 leaves [1]. On the first click lastSelection is null, so
		// nothing is deselected.
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				// sync the menu items with the fragment's menu state and hide items
				// that were shown last time but are no longer selected
				MenuHelper state = playlistFragment.getMenuHelper();
				int[] currentSelection = state.getSelectedIds();
				int[] selection = lastSelection == null ? currentSelection : lastSelection;
				ArrayList<Integer> deselect = new ArrayList<>();
				for (int index : selection) {
					deselect.add(index);
				}
				menuHelper.setSelectedIds(currentSelection);
				for (int index : currentSelection) {
					// Integer.valueOf selects remove(Object); a plain int would remove by position
					// instead.
					deselect.remove(Integer.valueOf(index));
					menuHelper.setItemState(index, state.getItemState(index));
				}
				for (int index : deselect) {
					menuHelper.deselect(index);
				}
				lastSelection = currentSelection;
				
				if (menuHelper.isOpen()) {
					menuHelper.close();
				} else {
					menuHelper.open();
				}
			}
		});
	}

	private int[] lastSelection;

	/**
	 * The flag is cleared even when the activity is finishing, so the fragment is never attached
	 * afterwards.
	 */
	private void replaceFragment() {
		fragmentPending = false;
		if (!isFinishing()) {
			int layoutId = resources.getId("single_list");
			FragmentManager fm = getSupportFragmentManager();
			// Committing with allowed state loss avoids an exception if state was already saved.
			// executePendingTransactions then applies the replace immediately.
			fm.beginTransaction().replace(layoutId, playlistFragment).commitAllowingStateLoss();
			fm.executePendingTransactions();
		}
	}

	@Override public ArrayList<String> getSongPaths() {
		return songPaths;
	}

	@Override public void setSongCount(int count) {
		actionBar.setSongCount(count);
	}

	@Override public void onSongPositionChanged(long currentTime) {
	}

	@Override public void onProgressUpdate(long elapsed, long duration) {
	}

	@Override public void onQueueChanged(long position, ArrayList<Long> songIds) {
	}


	/**
	 * Detaches the previous watcher first, so at most one watcher listens to the search field.
	 */
	@Override public void setSearchTextWatcher(TextWatcher textWatcher) {
		if (searchTextWatcher != null) {
			searchEditText.removeTextChangedListener(searchTextWatcher);
		}
		searchTextWatcher = textWatcher;
		searchEditText.addTextChangedListener(textWatcher);
	}

	@Override public void onQueryChanged(String query) {
	}

	/**
	 * A null name is ignored and the previous name kept.
	 */
	@Override public void setPlaylistName(String name) {
		if (name != null) playlistName = name;
	}

	@Override public void setActionsEnabled(boolean enabled) {
		actionBar.setActionsEnabled(enabled);
	}

	@Override public void setEditMode(boolean isEditing) {
		actionBar.setEditMode(isEditing);
	}

	/**
	 * Stores the sort order and title both in settings and in the fields before playing. The
	 * service receives a fixed ordering string, and the sortOrder argument is only stored. Returns
	 * false on any exception, including a null service.
	 */
	@Override public boolean playSongs(ArrayList<String> songPaths, int position, String where, int sortOrder, String playlistTitle) {
		BrowserSettings.setSortOrder(getApplicationContext(), sortOrder);
		BrowserSettings.setPlaylistTitle(getApplicationContext(), playlistTitle);
		this.sortOrder = sortOrder;
		this.playlistTitle = playlistTitle;

		boolean result = true;
		try {
			String sortBy = "order_number ASC,song_title COLLATE NOCASE ASC";
			playbackService.playQueue(sortBy, songPaths.toArray(new String[]{}), position);
		} catch (Exception e) {
			AppLogger.logError(TAG, "Failed to play songs from a playlist", e);
			result = false;
		}

		return result;
	}

	/**
	 * Resets the stored sort order to 0 and saves the prefix as the playlist title before
	 * enqueuing the paths on the service.
	 */
	public boolean addSongsToPlaylist(ArrayList<String> songPaths, String playlistPrefix) {
		BrowserSettings.setSortOrder(getApplicationContext(), 0);
		BrowserSettings.setPlaylistTitle(getApplicationContext(), playlistPrefix);
		sortOrder = 0;
		playlistTitle = playlistPrefix;

		boolean result = true;
		try {
			playbackService.enqueue(songPaths.toArray(new String[]{}));
		} catch (Exception e) {
			AppLogger.logError(TAG, "Failed to add songs from a playlist", e);
			result = false;
		}

		return result;
	}

	@Override public void showSearch() {
		searchLayout.setVisibility(View.VISIBLE);

		searchEditText.requestFocus();
		searchEditText.performClick();
		// Toggles the soft keyboard, so it is hidden instead if it is already showing.
		inputMethodManager.toggleSoftInput(0, 0);
	}

	public void hideSearch() {
		searchLayout.setVisibility(View.GONE);
		// Clearing the text notifies the attached search watcher with an empty query.
		searchEditText.setText("");
	}

	@Override public void pauseSong() {
		try {
			playbackService.pause(false);
		} catch (Exception e) {
			AppLogger.logWarning(TAG, "Fail pause song in music library", e);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The menu sees every touch before normal dispatch, and the event is always passed on
		// afterwards.
		menuHelper.handleTouch(event);
		return super.dispatchTouchEvent(event);
	}

	@Override public int getSortOrder() {
		return sortOrder;
	}

	@Override public String getPlaylistName() {
		// Returns the stored title (playlistTitle), not the value set by setPlaylistName.
		return playlistTitle;
	}

	/**
	 * Premium users, and any second call, close the activity directly. Otherwise an ad is posted
	 * and this call returns without closing. With no bound service, isPlaying counts as true. If
	 * the isPlaying query throws, the activity closes at once.
	 */
	@Override public void finish() {
		if (finishRequested || PremiumUtils.isPremium()) {
			super.finish();
			return;
		}

		finishRequested = true;

		try {
			boolean isPlaying = playbackService == null || playbackService.isPlaying();
			runOnUiThread(new Runnable() {
				@Override public void run() {
					AdManager.showAd(PlaylistBrowserActivity.this, PlaylistBrowserActivity.this, true, !isPlaying, 11);
				}
			});
			return;
		} catch (Exception e) {
			AppLogger.logWarning(TAG, "Fail show ads", e);
		}

		super.finish();
	}

	/**
	 * Rebuilds the views with a null bundle, which forces a new fragment carrying the old ids, and
	 * attaches it right away instead of waiting for onResumeFragments.
	 */
	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		setContentView(resources.getLayout("music_library"));

		setupContent(null);

		replaceFragment();
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setupContent, which reads layouts, ids and strings through these
		// resources.
		resources.init(getApplicationContext());
		selectedCountText = getResources().getString(R.string.selected_songs_count_text);
		selectedCountTextToPlay = getResources().getString(R.string.selected_songs_count_text_to_play);

		setupContent(savedInstanceState);

		// Created here and used by onStart and onStop to bind and unbind on each start and stop.
		serviceConnection = new ServiceConnection() {
			@Override public void onServiceConnected(ComponentName componentName, final IBinder iBinder) {
				playbackService = IPlaybackService.Stub.asInterface(iBinder);
                                if (!PremiumUtils.isPremium() && !adsShown) {
                                    adsShown = true;
                                    // nextInt(1) can only return 0, so this branch is always
                                    // taken.
                                    if (new Random().nextInt(1) == 0) {
                                        try {
                                            // The local copy keeps the runnable on the service
                                            // bound at this moment, even if onServiceDisconnected
                                            // later clears the field.
                                            final IPlaybackService service = playbackService;
                                            runOnUiThread(new Runnable() {
                                                @Override public void run() {
                                                    try {
                                                        final boolean isPlaying = service.isPlaying();
                                                        AdManager.showAd(PlaylistBrowserActivity.this, PlaylistBrowserActivity.this, false, !isPlaying, 10);
                                                    } catch (RemoteException e) {
                                                        AppLogger.logWarning(TAG, "Fail to show ads", e);
                                                    }
                                                }
                                            });
                                        } catch (Exception e) {
                                                AppLogger.logWarning(TAG, "Fail check if a song playing", e);
                                        }
                                    }
                                }
			}
			@Override public void onServiceDisconnected(ComponentName componentName) {
				playbackService = null;
			}
		};
	}

	@Override protected void onDestroy() {
		findViewById(resources.getId("top"));
		// Releases the skin resources held statically.
		SkinResources.release();
		System.gc();
		super.onDestroy();
	}

	/**
	 * Passes the now-empty list to PlaybackActivity.setQueue. An IllegalStateException from the
	 * default back handling is logged instead of crashing.
	 */
	@Override public void onBackPressed() {
		songPaths.clear();
		PlaybackActivity.setQueue(songPaths);
		try {
			super.onBackPressed();
		} catch (IllegalStateException e) {
			AppLogger.logWarning(TAG, "Fail to process back command for playlists activity", e);
		}
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		BrowserUi.handleKey();
		return super.onKeyDown(keyCode, event);
	}

	@Override public void onResume() {
		super.onResume();

	}

	/**
	 * Fragment transactions are safe to run at this point, so a fragment created in setupContent
	 * is attached here.
	 */
	@Override protected void onResumeFragments() {
		super.onResumeFragments();

		if (fragmentPending) {
			replaceFragment();
		}
	}

	@Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		actionBar.onScroll(view);
	}

	@Override public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Only ejects show a toast; mounted events match the filter but do nothing.
	 */
	private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
		@Override public final void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			
			if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
				Toast.makeText(PlaylistBrowserActivity.this, R.string.insert_sd_card, Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override public void onStart() {
		super.onStart();
		ActivityTracker.track(this);
		ActivityTracker.init();

		IntentFilter mediaFilter = new IntentFilter();
		mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// Media broadcasts carry file URIs, and without this scheme the filter would not match
		// them.
		mediaFilter.addDataScheme("file");
		registerReceiver(mediaReceiver, mediaFilter);

		// Starting the service first matters because binding with flags 0 does not create it. The
		// explicit start also keeps the service alive after unbinding.
		startService(new Intent(this, PlaybackService.class));
		bindService((new Intent()).setClass(this, PlaybackService.class), serviceConnection, 0);
	}

	/**
	 * Undoes each registration and binding made in onStart; a failed unbind is only logged.
	 */
	@Override public void onStop() {
		unregisterReceiver(mediaReceiver);
		ActivityTracker.untrack(this);

		try {
			unbindService(serviceConnection);
		} catch (Exception e) {
			AppLogger.logWarning(TAG, "Fail unbind scan media service", e);
		}

		super.onStop();
	}

	/**
	 * These search and header hooks return empty values for this screen.
	 */
	@Override
	public String getHeaderText() {
		return new String("");
	}

	@Override
	public String[] getSearchColumns() {
		return new String[]{""};
	}

	@Override
	public String getEmptyMessage() {
		return new String("");
	}

	/**
	 * Reports false when the service is unbound or the call fails.
	 */
	@Override
	public boolean isSongPlaying() {
		boolean result = false;
		try {
			result = playbackService.isPlaying();
		} catch (Exception e) {
			AppLogger.logWarning(TAG, "Fail check if song playing", e);
		}

		return result;
	}
}
