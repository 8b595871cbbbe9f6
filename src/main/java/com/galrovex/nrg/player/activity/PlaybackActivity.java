/*
 * Runs the main playback screen. It inflates a skinned layout, shows the current queue in a list
 * fed by a support loader, and forwards user actions to a bound playback service through its
 * binder interface. In onCreate, preferences are loaded first, then initServices and bindViews.
 * onStart starts and binds the service, and its connection callback calls openAndPlay, which hands
 * the first load to loadSource. The loadMode field selects how loadSource fills the queue and is
 * reset to 2 after every load. The fields songCount, playingIndex and the playlist cursor mirror
 * the service's state and are refreshed from the loader, from background executors and from
 * handler messages 0 and 2.
 */
package com.galrovex.nrg.player.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.activity.musiclib.MusicLibraryActivity;
import com.galrovex.nrg.player.activity.settings.SettingsActivity;
import com.galrovex.nrg.player.ads.AdManager;
import com.galrovex.nrg.player.animation.FlipAnimation;
import com.galrovex.nrg.player.animation.FlipAnimationListener;
import com.galrovex.nrg.player.db.MediaDbUtils;
import com.galrovex.nrg.player.db.QueueColumns;
import com.galrovex.nrg.player.equalizer.EqualizerSettings;
import com.galrovex.nrg.player.license.LicenseChecker;
import com.galrovex.nrg.player.model.Song;
import com.galrovex.nrg.player.playlist.PlaylistStore;
import com.galrovex.nrg.player.registration.Registration;
import com.galrovex.nrg.player.result.ActivityResultHandler;
import com.galrovex.nrg.player.scanner.IScanMediaService;
import com.galrovex.nrg.player.scanner.MusicDirs;
import com.galrovex.nrg.player.scanner.ScanMediaService;
import com.galrovex.nrg.player.service.IPlaybackService;
import com.galrovex.nrg.player.service.PlaybackService;
import com.galrovex.nrg.player.stream.fshared.upload.ForSharedUploadService;
import com.galrovex.nrg.player.ui.RatingDialog;
import com.galrovex.nrg.player.ui.SongMenuBar;
import com.galrovex.nrg.player.ui.dialog.ConfirmDialog;
import com.galrovex.nrg.player.ui.dialog.ContextMenu;
import com.galrovex.nrg.player.ui.dialog.InputConfirmListener;
import com.galrovex.nrg.player.ui.dialog.LoginDialog;
import com.galrovex.nrg.player.ui.dialog.ProgressDialog;
import com.galrovex.nrg.player.ui.dialog.SortDialog;
import com.galrovex.nrg.player.utils.ActivityStyler;
import com.galrovex.nrg.player.utils.Analytics;
import com.galrovex.nrg.player.utils.ArtLoader;
import com.galrovex.nrg.player.utils.ConnectivityChecker;
import com.galrovex.nrg.player.utils.CursorUtils;
import com.galrovex.nrg.player.utils.ListViewStyler;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.skins.SkinManager;
import com.galrovex.nrg.skins.ui.dragndrop.DragSortListView;
import com.galrovex.nrg.skins.utils.ImageUtils;
import com.galrovex.nrg.skins.utils.MemoryUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlaybackActivity extends NrgFragmentActivity implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener {

	/**
	 * Static, so every instance in the process shares it. handleIntentData compares each incoming
	 * data URI with it, so re-delivering the same URI does not load the file again, and an intent
	 * without data clears it.
	 */
	private static Uri lastUri;
	/**
	 * Last media version seen by checkMediaChange. Being static, it starts at 0 once per process,
	 * so the first check after process start compares against 0.
	 */
	private static long lastMediaVersion = 0;

	/**
	 * Set by a trackball press and cleared in onItemClick, which then plays the selected row at
	 * once instead of only recording the tap.
	 */
	private boolean trackballPressed;
	/**
	 * Lets the overridden finish() close the activity directly when it is being relaunched,
	 * skipping the branch that may only move the task to the back.
	 */
	boolean recreating;
	boolean finishRequested;

	SkinManager skinManager = new SkinManager();

	private boolean noStorage;

	boolean freshStart;

	/**
	 * Request codes that onActivityResult switches on. openPlaylists also passes 0, so its results
	 * take the BROWSE_MUSIC branch too.
	 */
	private final int BROWSE_MUSIC = 0;
	private final int EQUALIZER = 2;
	private final int EDIT_TAGS = 4;

	boolean wakeScreen;

	/**
	 * Set by checkLicense when the lite build is not licensed. While it is true, the service
	 * connection does not load the queue, and finish() may move the task to the back instead of
	 * closing.
	 */
	boolean unlockRequired = false;

	boolean rotateScreen = true;
	private int orientation;

	// resources
	Resources resources;
	SharedPreferences prefs;
	String encodingPrefKey;
	/**
	 * Raised by prefsListener for skin, background, size, seek speed and encoding changes.
	 * onResume then reloads the skin and rebuilds the layout.
	 */
	boolean settingsChanged;

	boolean showHelp;

	private ContentResolver contentResolver;

	boolean reverseTime;

	private Song selectedSong;

	// playback state
	int shuffleMode;
	int repeatMode;
	String sortOrder;
	int songCount;
	boolean soundIndicator;
	boolean smoothProgress;
	Boolean playingState;
	boolean trackballStart;
	/**
	 * When non-negative, updateProgress displays this value instead of querying the service; -1
	 * means no override.
	 */
	int seekPosition = -1;
	/**
	 * Tap state shared by handleTouch and onItemClick: -1 means no row is pending, and
	 * onItemClick's first branch acts only when it is -2.
	 */
	int tapIndex = -1;
	int seekStep;
	long lastTouchTime;
	boolean playlistExpanded;
	/**
	 * 1 means a row tap plays the song and 0 means it deletes it. toggleDeleteMode flips between
	 * the two and playSongAt switches on the value.
	 */
	private int deleteMode = 1;
	/**
	 * Cleared in onActivityResult. While it is true, shouldAutoScroll refuses to move the list.
	 */
	boolean resultPending;
	String encodingCharset;
	String encodingName;
	int menuIndex;
	int playPosition;
	boolean seekDone;
	int songDuration;
	private boolean paused;
	int seekSpeed;
	private String searchQuery;
	private boolean openedFromFile;
	private boolean autoShuffle;
	private int playlistId;
	private int storageVolumeId;
	Uri songsUri;
	/**
	 * Row of the playing song, -1 before anything plays. It is updated after taps, moves and
	 * deletions.
	 */
	int playingIndex = -1;
	/**
	 * Selects the branch of loadSource: 0 appends pending songs, 1 opens playlistId, 2 reloads the
	 * current queue, 3 runs a voice search, 4 opens the pending files. loadSource resets it to 2
	 * after each run, so every other mode applies to one load only.
	 */
	int loadMode = 2;

	// services
	ServiceConnection serviceConnection;
	IPlaybackService playbackService;
	IScanMediaService scanService;
	ProgressDialog progressDialog;
	PlaylistStore playlistStore;
	ActivityResultHandler activityResultHandler;

	// handlers
	PlaybackHandler handler = new PlaybackHandler(this);

	private BroadcastReceiver playbackReceiver = new PlaybackReceiver(this);

	/**
	 * Relaunches the activity when storage is ejected or mounted and then reports unmounted.
	 * Setting recreating first makes the overridden finish() close at once.
	 */
	private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_MEDIA_EJECT.equals(action) || Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
				if (!ActivityStyler.isStorageMounted() && !isFinishing()) {
					recreating = true;
					finish();
					startActivity(new Intent(PlaybackActivity.this, PlaybackActivity.class));
				}
			}
		}
	};

	private ServiceConnection scanServiceConnection;

	// controls

	final int swipeThreshold() {
		// Touches to the right of this x coordinate mark a row for rating instead of playback in
		// onItemClick. For a 480 px wide list it is (int)(480 * 0.8) = 384.
		return (int) (this.songList.getWidth() * 0.8);
	}

	// views
	private LayoutHolder layoutHolder;
	ListView songList;
	View tracksLayout;
	ViewGroup artLayout;
	private ImageView artView;
	private ImageView switchButton;
	ImageView playButton;
	ImageView previousButton;
	ImageView nextButton;
	private SeekBar progressBar;
	private ImageView seekbarLine;
	private Button addButton;
	private Button deleteButton;
	private ImageView repeatButton;
	private ImageView shuffleButton;
	private TextView repeatText;
	private TextView shuffleText;
	private Button playlistsButton;
	private Button equalizerButton;
	EditText searchEdit;
	private ImageView nextSearchButton;
	private ImageView prevSearchButton;
	ViewGroup searchLayout;
	TextView currentTimeText;
	TextView totalTimeText;
	TextView titleText;
	TextView numberText;
	TextView durationText;
	ImageView ratingView;
	TextView artistText;
	Toast toast;

	// animations and listeners
	private final SeekBarListener seekListener = new SeekBarListener(this);

	final GestureDetector gestureDetector = new GestureDetector(new TouchGestureListener(this));

	Animation rotateAnimation;
	private Animation turnInAnimation;
	private Animation turnOutAnimation;
	private Animation fadeAnimation;

	int playMask;
	int pauseMask;

	/**
	 * Only flags skin and layout-affecting keys for a rebuild in onResume. The reverse-time key is
	 * applied immediately because it only changes how updateProgress formats the clock.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if (key.equals("current_skin")) {
				settingsChanged = true;
			} else if (key.equals("use transparent background") || key.equals("minimal size") || key.equals("seek speed")
					|| key.equals(getResources().getString(R.string.encoding_pref))) {
				settingsChanged = true;
			} else if (key.equals("reverse current time")) {
				reverseTime = sharedPreferences.getBoolean(key, false);
			}
		}
	};

	/**
	 * Set to -2 (play) or -3 (rate or menu) when a row or the title is tapped or long-pressed.
	 * handleTouch resets it to -1 on every touch event.
	 */
	int tapAction = -1;

	/**
	 * Set to false by setAllEnabled(false). onStart then reloads the queue id and re-enables the
	 * controls before binding again.
	 */
	private boolean serviceReady = true;

	/**
	 * True while the track list is the visible side of the flip and false while the cover art is
	 * shown. bindViews derives it from the saved show_cover flag, inverted.
	 */
	boolean showingCoverFlag = true;

	/**
	 * Single-thread executor, so on API 11 and later each SongInfoTask runs after the previous
	 * one, in submission order.
	 */
	private ExecutorService singleExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Rebuilds the whole UI for the current skin: it inflates the layout, rebinds every view and
	 * reloads the queue with save set to true. Clearing currentArtPath makes the art load again
	 * into the new views.
	 */
	private void reloadLayout() {
		menuIndex = 0;
		setContentView(skinManager.inflate("playback", (ViewGroup) null));
		View top = findViewById(skinManager.getId("top"));
		skinManager.attachTopView(top);
		currentArtPath = null;
		bindViews();
		updateTrialBanner();
		openAndPlay(sortOrder, true);
		refreshSongInfo();
		updateNavButtons();
		// Negating and then toggling reapplies the current expand state to the new views. For
		// example, if playlistExpanded was true it becomes false, toggleExpand takes its expanding
		// branch and sets it back to true.
		playlistExpanded = !playlistExpanded;
		toggleExpand();

		// Delete mode survives the rebuild, but freshly inflated buttons show the off drawable, so
		// the on drawable is reapplied. The skin is reloaded first if its resources are missing.
		if (deleteMode == 0) {
			if (skinManager.getSkinResources() == null) {
				skinManager.reload(getApplicationContext());
			}
			styleButton(deleteButton, skinManager.getIdentifier("playback_main_btn_icon_del_on_color", "drawable"), true, buttonTint);
		}

	}

	/**
	 * When the stored media version differs from the last one seen, it shows a centered toast on
	 * the UI thread and starts a non-forced scan from a worker thread. The toast is created once
	 * and reused for later changes.
	 */
	final void checkMediaChange() {
		long newMediaVersion = PlaylistStore.getMediaVersion(getApplicationContext());
		if (newMediaVersion != lastMediaVersion) {
			lastMediaVersion = newMediaVersion;
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
			}
			new Thread(new Runnable() {
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							toast.setText(R.string.msg_media_changed);
							toast.show();
						}
					});
					ScanMediaService.startScan(getApplicationContext(), false);
				}
			}).start();
		}
	}

	/**
	 * Persists which flip side is visible and the expand state. bindViews reads both back, as
	 * show_cover and expand, after a rebuild or restart.
	 */
	private void saveUiState() {
		if (artLayout != null) {
			prefs.edit().putBoolean("show_cover", artLayout.getVisibility() == View.VISIBLE).commit();
		}
		prefs.edit().putBoolean("expand", playlistExpanded).commit();
	}

	/**
	 * Toggle repeat mode
	 */
	final void nextRepeatMode() {
		if (playbackService != null) {
			// Cycles 0 → 1 → 2 → 0. The preference is committed on an AsyncTask so the UI thread
			// does not wait for the write. Without a bound service the click is ignored.
			repeatMode = (repeatMode + 1) % 3;
			updateRepeatButton();
			new AsyncTask<Integer, Void, Void>() {
				protected Void doInBackground(Integer... params) {
					prefs.edit().putInt(resources.getString(R.string.repeat_mode_pref), repeatMode).commit();
					return null;
				}
			}.execute(new Integer[] { 1 });
		}
	}

	/**
	 * Preselects the choice whose SQL order string equals sortOrder exactly. An unrecognized order
	 * preselects the empty string, so no choice is marked. SongManagementOption receives the
	 * labels so it can map the picked one back to an order.
	 */
	final void showSortDialog() {
		String defaultSort = getResources().getString(R.string.default_sort);
		String artistSort = getResources().getString(R.string.artist_sort);
		String titleSort = getResources().getString(R.string.title_sort);
		String dateSort = getResources().getString(R.string.date_sort);
		String ratingSort = getResources().getString(R.string.rating_sort);

		SortDialog sortDialog = new SortDialog(this);
		sortDialog.setTitle(R.string.sort);
		sortDialog.setItems(defaultSort, artistSort, titleSort, dateSort, ratingSort);
		sortDialog.setListener(new SongManagementOption(this, artistSort, titleSort, dateSort, ratingSort));

		String currentSort = "";
		if ("order_number ASC,song_title COLLATE NOCASE ASC".equals(sortOrder)) {
			currentSort = defaultSort;
		} else if ("song_title COLLATE NOCASE ASC,artist_title COLLATE NOCASE ASC,album_title COLLATE NOCASE ASC,order_number ASC"
				.equals(sortOrder)) {
			currentSort = titleSort;
		} else if ("artist_title COLLATE NOCASE ASC,album_title COLLATE NOCASE ASC,order_number ASC,song_title COLLATE NOCASE ASC"
				.equals(sortOrder)) {
			currentSort = artistSort;
		} else if ("date_added DESC,artist_title COLLATE NOCASE ASC,album_title COLLATE NOCASE ASC,order_number ASC,song_title COLLATE NOCASE ASC"
				.equals(sortOrder)) {
			currentSort = dateSort;
		} else if ("rating DESC,order_number ASC,song_title COLLATE NOCASE ASC".equals(sortOrder)) {
			currentSort = ratingSort;
		}
		sortDialog.show(currentSort);
	}

	final void openMusicLibrary() {
		System.gc();
		// onActivityResult turns the result code of this request into loadMode 4 (with a play
		// position) or 0.
		startActivityForResult(new Intent(this, MusicLibraryActivity.class), BROWSE_MUSIC);
	}

	final void openEqualizer() {
		System.gc();
		Intent equalizer = new Intent(this, EqualizerActivity.class);
		// Passes along whether the help overlay is currently visible.
		equalizer.putExtra("show help", helpLayout.getVisibility() == View.VISIBLE);
		startActivityForResult(equalizer, EQUALIZER);
	}

	/**
	 * Flips between two states and updates playlistExpanded inside each branch, so callers never
	 * set it. Collapsing shows the control, time and repeat/shuffle rows (only the right mask
	 * changes on compact skins), disables drag and fast scroll, hides search and scrolls to the
	 * playing row. Expanding hides those rows and enables drag and fast scroll.
	 */
	final void toggleExpand() {
		if (playlistExpanded) {
			layoutHolder.controlLayout.setVisibility(View.VISIBLE);
			if (!compactLayout) {
				layoutHolder.timeLayout.setVisibility(View.VISIBLE);
				layoutHolder.repeatShuffleLayout.setVisibility(View.VISIBLE);
				layoutHolder.listBottom.setVisibility(View.GONE);
			} else {
				layoutHolder.listRight.setBackgroundResource(skinManager.getDrawableId("background_listlcd_right_mask"));
			}
			playlistExpanded = false;
			// Posted to the list's queue so the scroll happens after the visibility changes above
			// have been processed.
			songList.post(new Runnable() {
				public void run() {
					scrollToPosition(playingIndex);
				}
			});
			setDragEnabled(false);
			songList.setFastScrollEnabled(false);

			songMenuBar.setItemTitle(expandItem, skinManager.getStringId("expand_playlist"));
			songMenuBar.setItemIcon(expandItem, skinManager.getDrawableId("menu_ic_expand"));
			searchLayout.setVisibility(View.GONE);
			setBottomButtonsVisible(true);
		} else {
			layoutHolder.controlLayout.setVisibility(View.GONE);
			if (!compactLayout) {
				layoutHolder.timeLayout.setVisibility(View.GONE);
				layoutHolder.repeatShuffleLayout.setVisibility(View.GONE);
				layoutHolder.listBottom.setVisibility(View.VISIBLE);
			} else {
				layoutHolder.listRight.setBackgroundResource(skinManager.getDrawableId("background_listlcd_right_expand_mask"));
			}
			playlistExpanded = true;
			songList.setFastScrollEnabled(true);
			setDragEnabled(true);
			songMenuBar.setItemTitle(expandItem, skinManager.getStringId("minimize_playlist"));
			songMenuBar.setItemIcon(expandItem, skinManager.getDrawableId("menu_ic_collapse"));
		}

	}

	final void confirmClearPlaylist() {
		ConfirmDialog confirmDialog = new ConfirmDialog(this, R.string.clear_playlist, R.string.clear_playlist_msg);
		confirmDialog.setListener(new ClearPlaylistListener(this));
		confirmDialog.show();
	}

	final void openPlaylists() {
		System.gc();
		startActivityForResult(new Intent(this, PlaylistBrowserActivity.class), 0);
	}

	/**
	 * Auto-scrolls only when all of these hold: collapsed list, no result pending, songs loaded,
	 * playing row in range, playing row not already at the top, no touch for 4000 ms, and either
	 * the list is not showing its last row or the playing row is above the first visible one. For
	 * example, with 50 songs, first visible 10 and playing 30, it scrolls if the last row is not
	 * visible.
	 */
	final boolean shouldAutoScroll() {
		return !playlistExpanded && !resultPending && songCount > 0 && playingIndex < songCount
				&& songList.getFirstVisiblePosition() != playingIndex && System.currentTimeMillis() - lastTouchTime > 4000
				&& (songList.getLastVisiblePosition() < songCount - 1 || songList.getFirstVisiblePosition() > playingIndex);
	}

	final PlaylistAdapter getPlaylistAdapter() {

		// The list's adapter is wrapped in a HeaderViewListAdapter, so the PlaylistAdapter is
		// unwrapped. The result is null until onCursorLoaded installs an adapter.
		HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) songList.getAdapter();
		if (headerAdapter == null) {
			return null;
		} else {
			return (PlaylistAdapter) headerAdapter.getWrappedAdapter();
		}
	}

	final Cursor getPlaylistCursor() {
		PlaylistAdapter adapter = getPlaylistAdapter();
		// Null until the loader delivers a cursor, so most row actions return early on null.
		return adapter != null ? adapter.getCursor() : null;
	}

	/**
	 * Load repeat and shuffle mode
	 */
	final void loadPlaybackPrefs() {

		repeatMode = prefs.getInt(resources.getString(R.string.repeat_mode_pref), 0);
		shuffleMode = prefs.getInt(resources.getString(R.string.shuffle_mode_pref), 0);
	}

	final void notifyAdapter() {
		PlaylistAdapter adapter = getPlaylistAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public static ArrayList getPendingSongs() {
		return PlaylistStore.pendingSongs;
	}

	/**
	 * Negative positions are clamped to 0. seekDone lets updateProgress start the smooth animation
	 * on the next progress change, and on a failed call it stays unchanged.
	 */
	private void seekService(int pos) {
		try {
			if (pos < 0) {
				pos = 0;
			}
			playbackService.seek(pos);
			seekDone = true;
		} catch (Exception e) {
			Logger.error("Playback", e.getMessage(), e);
		}
	}

	private void setServiceFlag(boolean key) {
		// Without a bound service the flag is dropped. Binder failures are logged.
		if (playbackService != null) {
			try {
				playbackService.setFlag(key);
			} catch (Exception e) {
				Logger.error("Playback", e.getMessage(), e);
			}
		}
	}

	/*
	 * Animation methods: start flip animation to rotate between cover and playlist
	 */
	private void animateFlip(float from, float to) {
		// The pivot is the center of the view being turned away: the track list while it is
		// visible, otherwise the art layout.
		float cX;
		float cY;
		if (showingCoverFlag) {
			cX = tracksLayout.getWidth() / 2.0f;
			cY = tracksLayout.getHeight() / 2.0f;
		} else {
			cX = artLayout.getWidth() / 2.0f;
			cY = artLayout.getHeight() / 2.0f;
		}

		// 500 ms flip with accelerating motion. FlipAnimationListener receives the side being
		// switched to and both views.
		FlipAnimation rotation = new FlipAnimation(from, to, cX, cY);
		rotation.setDuration(500);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new FlipAnimationListener(!showingCoverFlag, artLayout, tracksLayout));

		if (!showingCoverFlag) {
			artLayout.startAnimation(rotation);
		} else {
			tracksLayout.startAnimation(rotation);
		}
	}

	private void swapSongs(int from, int to) {
		if (from < 0) {
			from = 0;
		}
		if (to < 0) {
			to = 0;
		}
		// Computed from the old positions before either store or service moves, so the playing row
		// stays on the same song after the move.
		final int newPlayingIndex = DragSortListView.getNewPosition(from, to, playingIndex);
		playlistStore.moveSong(sortOrder, from, to);
		try {
			playbackService.moveSong(from, to);
		} catch (Exception e) {
			Logger.error("Playback", "Fail to swap songs " + from + " and " + to, e);
		}

		// The new index and the adapter refresh are applied on the UI thread, because they touch
		// the list.
		runOnUiThread(new Runnable() {
			public void run() {
				playingIndex = newPlayingIndex;
				notifyAdapter();
			}
		});
	}

	/**
	 * With showWarning set, it only asks for confirmation, and DeleteSongListener keeps the index.
	 * Otherwise it removes the queue row by id from songsUri, tells the service, re-reads the
	 * playing index from it and refreshes the list. Any exception is logged and the remaining
	 * steps are skipped.
	 */
	private void deleteSong(int index, boolean showWarning) {
		String title;
		try {
			if (getPlaylistCursor() == null) {
				return;
			}
			final Song song = PlaylistStore.getSong(getPlaylistCursor(), index);
			if (showWarning) {
				// Placeholder title for the dialog when no song exists at the index.
				title = song == null ? "the song" : song.getTitle();
				ConfirmDialog confirmDialog = new ConfirmDialog(this, R.string.delete, R.string.dlg_delete_msg);
				confirmDialog.setListener(new DeleteSongListener(this, index));
				confirmDialog.show(new String[] { title });
			} else {
				// delete returns the number of rows removed, so songCount drops by exactly that
				// many.
				songCount -= contentResolver.delete(songsUri, "_id = " + song.getId(), null);
				playbackService.removeSong(index, song.getSongUri());
				playingIndex = playbackService.getCurrentIndex();
				getPlaylistAdapter().notifyDataSetChanged();
				updateNavButtons();
			}

		} catch (Exception e) {
			Logger.error("Playback", "Error while delete song", e);
		}
	}

	/*
	 * Post a message to the handler
	 */
	private void scheduleMessage(long timeout, int msg) {
		// Keeps at most one pending message per id. Nothing is queued while paused, and a timeout
		// of 0 or less only cancels pending ones. The message is obtained before removeMessages,
		// which cannot drop it because it is not queued yet.
		if (!paused) {
			Message message = handler.obtainMessage(msg);
			handler.removeMessages(msg);
			if (timeout > 0) {
				handler.sendMessageDelayed(message, timeout);
			}
		}
	}

	private void handleIntentData(Intent intent) {
		ArrayList<String> songs = new ArrayList<String>();
		Uri uri = intent.getData();
		if (uri != null && uri.toString().length() > 0) {
			// A URI equal to the last handled one is ignored, yet pending songs are still replaced
			// with an empty list below.
			if (!uri.equals(lastUri)) {
				lastUri = uri;
				String uriStr;
				// File URIs are converted to a filesystem path and made canonical; if that fails,
				// the raw path is kept. Other schemes keep the full URI string.
				if ("file".equals(uri.getScheme())) {
					uriStr = uri.getPath();
				} else {
					uriStr = uri.toString();
				}
				try {
					if ("file".equals(uri.getScheme())) {
						uriStr = new File(uriStr).getCanonicalPath();
					}
				} catch (Exception e) {
					Logger.warn("Playback", "Fail get canonical path for external file");
				}
				songs.add(uriStr);
				// loadMode 4 makes the next loadSource replace the queue with this file.
				loadMode = 4;
				openedFromFile = true;
				Analytics.trackEvent(this, "Playback", "Add songs from file", "", 0);
			}
		} else {
			lastUri = null;
		}
		// Always replaces the pending list, with an empty one when nothing new arrived.
		setPendingSongs(songs);
	}

	private void toggleDeleteMode(Button deleteButton) {
		int stringId = 0; // string to show in toast
		// Mode 1 (off) becomes 0 (on) and the reverse, restyling the button each way. Any other
		// value leaves stringId at 0.
		switch (deleteMode) {
			case 0:
				styleButton(deleteButton, skinManager.getDrawableId("playback_main_btn_icon_del_off_color"), false, buttonTint);
				stringId = R.string.toast_delete_mode_off;
				deleteMode = 1;
				break;

			case 1:
				styleButton(deleteButton, skinManager.getDrawableId("playback_main_btn_icon_del_on_color"), true, buttonTint);
				stringId = R.string.toast_delete_mode_on;
				deleteMode = 0;
				break;
		}

		// show toast according to the string id
		Toast.makeText(this, stringId, Toast.LENGTH_SHORT).show();
	}

	private void setButtonPart(Button button, int part) {
		try {
			// setPart(int) is looked up by reflection on the button's runtime class. Buttons
			// without it log an error and stay unchanged.
			Method m = button.getClass().getMethod("setPart", int.class);
			m.setAccessible(true);
			m.invoke(button, part);
		} catch (Exception e) {
			Logger.error("Playback", "Fail set drop listener to queue", e);
		}
	}

	private void styleButton(Button button, int resId, boolean on, int buttonTint) {
		// Combines the on/off flag with the tint bits. For example, on with tint 3 gives 16 | 3 =
		// 19 and off gives 32 | 3 = 35.
		int partMask = on ? 16 : 32;
		partMask |= buttonTint;
		setButtonPart(button, partMask);
		// A resId of 0 applies only the part mask and leaves the icons alone.
		if (resId == 0) {
			return;
		}
		// Every compound-drawable slot that already has an icon gets resId, and empty slots stay
		// empty, so the icon keeps its side (left, top, right, bottom).
		Drawable[] drawables = button.getCompoundDrawables();
		int[] ids = new int[4];
		for (int i = 0; i < drawables.length; i++) {
			if (drawables[i] == null) {
				ids[i] = 0;
			} else {
				ids[i] = resId;
			}
		}

		button.setCompoundDrawablesWithIntrinsicBounds(ids[0], ids[1], ids[2], ids[3]);
	}

	public static void setPendingSongs(ArrayList pending) {
		PlaylistStore.pendingSongs = pending;
	}

	/*
	 * Sets all player controls enabled/disabled
	 */
	private void setControlsEnabled(final boolean enabled, boolean noClear) {
		// Each view may be absent from a skin, so each is null-checked. With noClear set, both
		// navigation buttons follow the flag directly. Otherwise updateNavButtons decides from the
		// service and songCount.
		if (playButton != null) {
			playButton.setEnabled(enabled);
		}
		if (previousButton != null) {
			if (noClear) {
				previousButton.setEnabled(enabled);
				nextButton.setEnabled(enabled);
			} else {
				updateNavButtons();
			}
		}
		if (seekbarLine != null) {
			setSeekBarColorType(enabled ? "ui" : "text_gray_disable");
		}
		if (progressBar != null) {
			// Returning true while disabled consumes every touch, so the seek bar cannot be
			// dragged. The flag is captured per call, and each call installs a new listener.
			progressBar.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View view, MotionEvent event) {
					return !enabled;
				}
			});
		}
	}

	/**
	 * Picks the queue for the current storage. If that id is negative it uses the fallback queue
	 * and switches to loadMode 1 with playlist -1. It returns false when both ids are negative and
	 * leaves songsUri untouched. The id is stored under queueIdKey only when it changed.
	 */
	private boolean loadQueueId(String queueIdKey) {
		storageVolumeId = PlaylistStore.getQueueId(this);
		if (storageVolumeId < 0) {
			storageVolumeId = PlaylistStore.getFallbackQueueId(this);
			loadMode = 1;
			playlistId = -1;
		}
		if (storageVolumeId < 0) {
			return false;
		}
		songsUri = MediaDbUtils.getQueueUri(storageVolumeId);

		int prevQueueId = prefs.getInt(queueIdKey, -1);
		if (prevQueueId != storageVolumeId && storageVolumeId != -1) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt(queueIdKey, storageVolumeId);
			edit.commit();
		}
		return true;
	}

	private void setSeekBarColorType(String colorType) {
		try {
			// setColorType(String) is looked up by reflection, so a seek-bar line without it only
			// logs an error.
			Method method = seekbarLine.getClass().getMethod("setColorType", String.class);
			method.setAccessible(true);
			method.invoke(seekbarLine, colorType);
		} catch (Exception e) {
			Logger.error("Playback", "Fail set seek bar color type", e);
		}
	}

	final void loadSource(String query, boolean save) {
		switch (loadMode) {
			case 0:
				// Appends the pending paths to the service queue and grows songCount by their
				// number without requerying the list.
				if (getPendingSongs() != null) {
					songCount += getPendingSongs().size();
					try {
						playbackService.addSongs((String[]) getPendingSongs().toArray(new String[0]));
					} catch (Exception e) {
						Logger.error("Playback", "Error call method to save song in service", e);
					}
					Analytics.trackEvent(this, "Playback", "Add songs from music lib", "", 0);
				}
				break;

			case 1:
				// Creates the adapter through a query first when none exists, then loads
				// playlistId into the store and asks the service to open it.
				if (getPlaylistAdapter() == null) {
					queryPlaylist(query, save);
				}
				songCount = playlistStore.loadPlaylist(playlistId, query, save);
				notifyAdapter();
				try {
					playbackService.openPlaylist(playlistId, save);
				} catch (Exception e) {
					Logger.error("Playback", "Open new playlist on service failed", e);
				}
				Analytics.trackEvent(this, "Playback", "Add songs from playlist", "", 0);
				break;

			case 2:
				// Restarts the list query and only trusts a positive queue size from the service.
				// The service reopens the query only when save is true.
				queryPlaylist(query, save);
				if (playbackService != null) {
					try {
						int count = playbackService.getQueueSize();
						if (count > 0) {
							songCount = count;
							notifyAdapter();
						}
						if (save) {
							playbackService.openQuery(query, save);
						}
					} catch (Exception e) {
						Logger.error("Playback", "Open query on service failed", e);
					}
				}
				break;

			case 3:
				// Empties the local list and lets the service run the voice search. openAndPlay
				// clears searchQuery afterwards.
				playlistStore.clear();
				songCount = 0;
				notifyAdapter();
				if (getPlaylistAdapter() == null) {
					queryPlaylist(sortOrder, false);
				}
				try {
					playbackService.openSearch(searchQuery);
				} catch (Exception e) {
					Logger.error("Playback", "Open search query on service failed", e);
				}
				Analytics.trackEvent(this, "Playback", "Add songs from voice search", "", 0);
				break;

			case 4:
				// Replaces the queue with the pending files, starting at playPosition.
				// playPosition is reset to 0 only after openFiles returns without throwing.
				if (getPendingSongs() != null) {
					playlistStore.clear();
					if (getPlaylistCursor() == null) {
						queryPlaylist(sortOrder, false);
					}
					songCount = getPendingSongs().size();
					notifyAdapter();
					try {
						playbackService.openFiles(sortOrder, (String[]) getPendingSongs().toArray(new String[0]), playPosition);
						playPosition = 0;
					} catch (Exception e) {
						Logger.error("Playback", "Open search query on service failed", e);
					}
				}
				break;

			default:
				break;
		}
		// Resetting here makes every non-default mode a single load.
		loadMode = 2;
	}

	private void uploadSong(int position) {
		// A missing row is ignored.
		Song song = PlaylistStore.getSong(getPlaylistCursor(), position);
		if (song != null) {
			ForSharedUploadService.upload(this, song.getPath());
		}
	}

	/**
	 * Set cover art and background from file
	 */
	private void showArt(String path) {
		// Remembers the path, then loads the art into the art view, layout and list background,
		// falling back to the empty cover on failure. The fade plays on the list background while
		// the list is visible, otherwise on the art view.
		currentArtPath = path;
		if (!ArtLoader.loadArt(path, artView, artLayout, artListBackground)) {
			resetArt();
		}
		if (showingCoverFlag) {
			artListBackground.startAnimation(fadeAnimation);
			artListBackground.setVisibility(View.VISIBLE);
		} else {
			artView.startAnimation(fadeAnimation);
			artView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Load source list from specified query and start auto shuffle playback if requested
	 */
	final void openAndPlay(String loadQuery, boolean save) {
		loadSource(loadQuery, save);

		updateSongInfo();
		// Queues handler message 0 after 1 ms, the same message onResume schedules.
		scheduleMessage(1, 0);
		refreshSongInfo();
		// Search and file openings apply to one load, so their flags are cleared once it has run.
		if (searchQuery != null || openedFromFile) {
			searchQuery = null;
			openedFromFile = false;
		}

		// Auto shuffle fires once, and only with a bound service and a non-empty queue. Otherwise
		// it stays pending for the next openAndPlay, such as the one in onServiceConnected.
		if (playbackService != null && songCount > 0 && autoShuffle) {
			autoShuffle = false;
			shuffleMode = 1;
			setShuffle(shuffleMode);
			startPlayback();
		}
	}

	/**
	 * Enable/disable all play related buttons
	 */
	private void setAllEnabled(boolean enabled) {
		// Toggles the menu items and buttons that need the queue. Enabling refreshes the
		// navigation state. Disabling also disables the player controls and empties the count.
		songMenuBar.setItemEnabled(saveItem, enabled);
		songMenuBar.setItemEnabled(sortItem, enabled);
		songMenuBar.setItemEnabled(clearItem, enabled);

		playlistsButton.setEnabled(enabled);
		addButton.setEnabled(enabled);
		deleteButton.setEnabled(enabled);
		equalizerButton.setEnabled(enabled);
		repeatButton.setEnabled(enabled);
		shuffleButton.setEnabled(enabled);
		repeatText.setEnabled(enabled);
		shuffleText.setEnabled(enabled);

		if (enabled) {
			updateNavButtons();
			refreshSongInfo();
		} else {
			// onStart sees this flag and reloads the queue id before enabling again.
			serviceReady = false;
			setControlsEnabled(false, true);
			songCount = 0;
			notifyAdapter();
		}
	}

	private void setShuffle(int shuffleMode) {
		// Ignored without a bound service. Otherwise the new mode is shown at once and committed
		// on an AsyncTask.
		if (playbackService != null) {
			this.shuffleMode = shuffleMode;
			updateShuffleButton();
			new AsyncTask<Integer, Void, Void>() {
				protected Void doInBackground(Integer... params) {
					prefs.edit().putInt(resources.getString(R.string.shuffle_mode_pref), PlaybackActivity.this.shuffleMode).commit();
					return null;
				}
			}.execute(new Integer[] { 1 });
		}
	}

	private void setDragEnabled(boolean isDragEnabled) {
		try {
			// Looked up with a primitive boolean parameter, so only list classes declaring
			// setDragEnabled(boolean) respond. Others log an error.
			Method m = songList.getClass().getMethod("setDragEnabled", Boolean.TYPE);
			m.setAccessible(true);
			m.invoke(songList, isDragEnabled);
		} catch (Exception e) {
			Logger.error("Playback", "Fail set drop listener to queue", e);
		}
	}

	/**
	 * Create helpers and service connections
	 */
	private void initServices() {
		// Creates helpers, executors and both service connections before bindViews or any refresh
		// uses them. The search extra selects loadMode 3, but handleIntentData, running after it,
		// switches to 4 when the intent carries a new data URI.
		activityResultHandler = new ActivityResultHandler();

		playlistStore = new PlaylistStore(this, storageVolumeId);

		backgroundExecutor = Executors.newSingleThreadExecutor();
		infoExecutor = Executors.newSingleThreadExecutor();

		searchQuery = getIntent().getStringExtra("query");
		if (searchQuery != null) {
			loadMode = 3;
		}
		handleIntentData(getIntent());
		if (getIntent().getStringExtra("auto_shuffle") != null) {
			autoShuffle = true;
		}

		serviceConnection = new ServiceConnection() {

			public void onServiceConnected(ComponentName comp, IBinder binder) {
				playbackService = IPlaybackService.Stub.asInterface(binder);
				if (!unlockRequired) {
					// While an unlock is required, the queue is not loaded on connection.
					openAndPlay(sortOrder, false);
				}
				updateNavButtons();
			}

			public void onServiceDisconnected(ComponentName comp) {
				playbackService = null;
			}
		};

		scanServiceConnection = new ServiceConnection() {

			public void onServiceConnected(ComponentName comp, IBinder binder) {
				// The scan service is bound with flag 0 in onStart, so this connects only while
				// that service is already running.
				scanService = IScanMediaService.Stub.asInterface(binder);
			}

			public void onServiceDisconnected(ComponentName comp) {
				scanService = null;
			}
		};
	}

	private void editTags(int index) {
		// Kept so that onActivityResult for EDIT_TAGS knows a song was being edited and refreshes
		// the store.
		selectedSong = PlaylistStore.getSong(getPlaylistCursor(), index);
		if (selectedSong != null) {
			Intent editTags = new Intent(this, EditTagsActivity.class);
			editTags.putExtra("edit target", 1);
			editTags.putExtra("song", selectedSong.getSongUri());
			editTags.putExtra("encoding", encodingName);
			startActivityForResult(editTags, EDIT_TAGS);
		}
	}

	private void setBottomButtonsVisible(boolean visible) {
		bottomButtons.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void checkLicense() {
		// Only the lite build checks the license and updates the trial banner.
		if (LicenseChecker.isLiteVersion()) {
			if (!ConnectivityChecker.isLicensed(this, this)) {
				unlockRequired = true;
			}
			updateTrialBanner();
		}
	}

	/**
	 * Remove selected song from lists deleting the song file
	 */
	final void removeSong(int index) {
		// Deletes the song's file through PlaylistStore. A missing row shows an error toast
		// instead.
		Song song = PlaylistStore.getSong(getPlaylistCursor(), index);
		if (song != null) {
			PlaylistStore.deleteSongFile(song, getContentResolver());
		} else {
			Toast.makeText(this, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
		}
	}

	private TextView trialButton;

	private Drawable trialBackground;

	private String trialColor;

	/**
	 * Show or hide message about trial period
	 */
	final void updateTrialBanner() {
		// Shown only in the lite build when there is no valid key, the unlocker flag is false and
		// the unlocker package is not installed. Otherwise the banner is hidden.
		if (LicenseChecker.isLiteVersion()) {
			String validKey = prefs.getString(getResources().getString(R.string.valid_key), "");
			boolean unlockerValid = prefs.getBoolean(getResources().getString(R.string.unlocker_valid), false);
			if ("".equals(validKey) && !unlockerValid
					&& !ActivityStyler.isPackageInstalled(this, getResources().getString(R.string.unlocker_package))) {
				trialButton.setVisibility(View.VISIBLE);
				trialButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						openSettings();
					}
				});
				if (Build.VERSION.SDK_INT >= 16) {
					// Created once and reused, so the color picked below stays the same for the
					// life of the activity.
					if (trialBackground == null) {
						trialBackground = getResources().getDrawable(R.drawable.colorsample_mask);
						int color;
						// nextInt can be negative, and a negative odd value gives -1, which is not
						// 0. For example, -3 % 2 = -1 picks green.
						if (new Random().nextInt() % 2 == 0) {
							trialColor = "orange";
							color = R.color.ads_buy_button_color_orange;
						} else {
							trialColor = "green";
							color = R.color.ads_buy_button_color_green;
						}
						trialBackground.setColorFilter(getResources().getColor(color), PorterDuff.Mode.SRC_IN);
					}
					trialButton.setBackground(trialBackground);
					trialButton.setPadding(10, 5, 10, 5);
					trialButton.setTextColor(Color.BLACK);
				}
				trialButton.setText(getResources().getString(R.string.ads_button_remove_ads_short));
			} else {
				trialButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Add song to queue and save to database
	 */
	final void addSongToQueue(int position) {
		final ArrayList<String> songs = new ArrayList<String>();
		// Adds the single path at this row to the storage's queue through PlaylistStore.
		songs.add(PlaylistStore.getSongPath(getPlaylistCursor(), position));
		PlaylistStore.addSongs(this, songs, storageVolumeId);
	}

	/**
	 * Load all preferences: queueId, sort order, repeat and shuffle mode, encoding, sound indicator, smooth progress bar,
	 * wake screen, seek speed, screen rotation
	 */
	private void loadPreferences() {
		// Needs resources to be set already. It fills prefs and every preference-driven field
		// before setContentView and bindViews read them.
		String queueIdKey = resources.getString(R.string.queue_id);
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		sortOrder = prefs.getString(resources.getString(R.string.sort_pref), "order_number ASC,song_title COLLATE NOCASE ASC");
		if (sortOrder.contains("play_order")) { // update previous version pref value
			sortOrder = "order_number ASC,song_title COLLATE NOCASE ASC";
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(resources.getString(R.string.sort_pref), sortOrder);
			edit.commit();
		}
		// With storage unmounted, the last saved queue id is used without checking it.
		if (ActivityStyler.isStorageMounted()) {
			loadQueueId(queueIdKey);
		} else {
			storageVolumeId = prefs.getInt(queueIdKey, -1);
		}

		loadPlaybackPrefs();

		String defaultEncodingName = resources.getString(R.string.encoding_default);
		encodingPrefKey = resources.getString(R.string.encoding_pref);
		encodingName = prefs.getString(encodingPrefKey, defaultEncodingName);
		// Names missing from the map give a null charset.
		encodingCharset = (String) ActivityStyler.encodingMap.get(encodingName);

		soundIndicator = prefs.getBoolean(resources.getString(R.string.sound_indicator_pref), true);
		// Smooth progress needs both the preference and a skin that supports animation.
		smoothProgress = prefs.getBoolean(resources.getString(R.string.smooth_time_progress_pref), false) && skinManager.supportsAnimation();
		wakeScreen = prefs.getBoolean(resources.getString(R.string.wake_screen_pref), false);
		reverseTime = prefs.getBoolean("reverse current time", false);
		// The seek speed is stored as a string and parsed. Skins without animation always use
		// speed 1.
		seekSpeed = Integer.valueOf(skinManager.supportsAnimation() ? prefs.getString("seek speed", "1") : "1");

		rotateScreen = prefs.getBoolean(resources.getString(R.string.rotate_screen_pref), true);
		orientation = getResources().getConfiguration().orientation;
		// Saved for onConfigurationChanged, which compares it with the current orientation.
		prefs.edit().putInt("last_orientation", orientation).commit();
		ActivityStyler.setOrientation(this, rotateScreen, orientation);

		prefs.registerOnSharedPreferenceChangeListener(prefsListener);

	}

	/**
	 * Show rating dialog for song at given position
	 */
	final void showRateDialog(int index) {
		Song song = PlaylistStore.getSong(getPlaylistCursor(), index);
		if (song != null) {
			// Cancelling clears trackballStart, while a rating needs no handling here.
			RatingDialog rateDialog = new RatingDialog(this, song);
			rateDialog.setListener(new RatingDialog.DlgRatingListener() {

				public void onCancel() {
					trackballStart = false;
				}

				public void onRate(int i) {
				}
			});
			rateDialog.show();
		}
	}

	/**
	 * Menu item indices assigned in bindViews, in the same order as the title and icon arrays
	 * given to SongMenuBar.
	 */
	private int saveItem;
	private int clearItem;
	private int sortItem;
	private int expandItem;
	private int settingsItem;
	private int searchItem;

	private int menuId;

	SongMenuBar songMenuBar;

	/**
	 * Tint bits taken from the equalizer button and combined into every styleButton call.
	 */
	private int buttonTint;

	private View listBackground;

	private ImageView artListBackground;

	ViewGroup helpLayout;

	private ImageView indicatorLeft0;

	private ImageView indicatorLeft1;

	private ImageView indicatorLeft2;

	private ImageView indicatorLeft3;

	private ImageView indicatorLeft4;

	private ImageView indicatorRight0;

	private ImageView indicatorRight1;

	private ImageView indicatorRight2;

	private ImageView indicatorRight3;

	private ImageView indicatorRight4;

	/**
	 * True when the skin has no time layout. Indicators and the time and repeat rows are then
	 * skipped, and the right mask image marks the expand state.
	 */
	private boolean compactLayout;

	private View bottomButtons;

	/**
	 * Bind all views to fields before any action
	 */
	private void bindViews() {
		// bind views
		menuId = skinManager.getId("menu");
		// Indices 0 to 5 must match the position of each title and icon in the arrays passed to
		// SongMenuBar below.
		saveItem = 0;
		clearItem = 1;
		sortItem = 2;
		expandItem = 3;
		settingsItem = 4;
		searchItem = 5;

		playMask = skinManager.getDrawableId("btn_play_mask");
		pauseMask = skinManager.getDrawableId("btn_pause_mask");

		rating0Mask = skinManager.getDrawableId("rating_0_mask");
		rating1Mask = skinManager.getDrawableId("rating_1_mask");
		rating2Mask = skinManager.getDrawableId("rating_2_mask");
		rating3Mask = skinManager.getDrawableId("rating_3_mask");
		rating4Mask = skinManager.getDrawableId("rating_4_mask");
		rating5Mask = skinManager.getDrawableId("rating_5_mask");

		bottomButtons = findViewById(skinManager.getId("bottom_buttons_layout"));

		addButton = (Button) findViewById(skinManager.getId("add"));
		deleteButton = (Button) findViewById(skinManager.getId("del"));
		repeatButton = (ImageView) findViewById(skinManager.getId("repeat"));
		shuffleButton = (ImageView) findViewById(skinManager.getId("shuffle"));
		repeatText = (TextView) findViewById(skinManager.getId("text_repeat"));
		shuffleText = (TextView) findViewById(skinManager.getId("text_shuffle"));
		playlistsButton = (Button) findViewById(skinManager.getId("playlists"));
		equalizerButton = (Button) findViewById(skinManager.getId("equalizer"));

		playButton = (ImageView) findViewById(skinManager.getId("play"));

		previousButton = (ImageView) findViewById(skinManager.getId("previous"));

		nextButton = (ImageView) findViewById(skinManager.getId("next"));

		progressBar = (SeekBar) findViewById(skinManager.getId("progress"));

		seekbarLine = (ImageView) findViewById(skinManager.getId("seekbar_line"));

		currentTimeText = (TextView) findViewById(skinManager.getId("current_time"));

		totalTimeText = (TextView) findViewById(skinManager.getId("total_time"));

		titleText = (TextView) findViewById(skinManager.getId("title"));

		artistText = (TextView) findViewById(skinManager.getId("artist"));
		ratingView = (ImageView) findViewById(skinManager.getId("rating"));
		durationText = (TextView) findViewById(skinManager.getId("duration"));
		numberText = (TextView) findViewById(skinManager.getId("number"));
		trialButton = (TextView) findViewById(skinManager.getId("trial_icon"));

		// The holder is created once, but its view fields are rebound on every call because
		// reloadLayout inflates new views.
		if (layoutHolder == null) {
			layoutHolder = new LayoutHolder(this);
		}
		layoutHolder.controlLayout = (ViewGroup) findViewById(skinManager.getId("control_layout"));
		layoutHolder.repeatShuffleLayout = (ViewGroup) findViewById(skinManager.getId("repeat_shuffle_layout"));
		layoutHolder.timeLayout = (ViewGroup) findViewById(skinManager.getId("time_layout"));
		layoutHolder.listBottom = findViewById(skinManager.getId("listlcd_bottom"));
		layoutHolder.listRight = findViewById(skinManager.getId("listlcd_right"));

		// Must be set before setupHelpOverlay and before any code that uses the indicator fields,
		// which stay unbound on compact skins.
		compactLayout = layoutHolder.timeLayout == null;

		setupHelpOverlay();

		if (!compactLayout) {
			indicatorLeft0 = (ImageView) findViewById(skinManager.getId("indicator_left_0"));
			indicatorLeft1 = (ImageView) findViewById(skinManager.getId("indicator_left_1"));
			indicatorLeft2 = (ImageView) findViewById(skinManager.getId("indicator_left_2"));
			indicatorLeft3 = (ImageView) findViewById(skinManager.getId("indicator_left_3"));
			indicatorLeft4 = (ImageView) findViewById(skinManager.getId("indicator_left_4"));
			indicatorRight0 = (ImageView) findViewById(skinManager.getId("indicator_right_0"));
			indicatorRight1 = (ImageView) findViewById(skinManager.getId("indicator_right_1"));
			indicatorRight2 = (ImageView) findViewById(skinManager.getId("indicator_right_2"));
			indicatorRight3 = (ImageView) findViewById(skinManager.getId("indicator_right_3"));
			indicatorRight4 = (ImageView) findViewById(skinManager.getId("indicator_right_4"));
		}

		buttonTint = ListViewStyler.getButtonTint(equalizerButton);

		songMenuBar = new SongMenuBar(this, skinManager, menuId, skinManager.getId("ics_menu_button"), new int[] {
				skinManager.getStringId("save_playlist"), skinManager.getStringId("clear_playlist"), skinManager.getStringId("sort"),
				skinManager.getStringId("expand_playlist"), skinManager.getStringId("settings"), skinManager.getStringId("search") },
				new int[] { skinManager.getDrawableId("menu_ic_save_plst"), skinManager.getDrawableId("menu_ic_clear_plst"),
						skinManager.getDrawableId("menu_ic_sort"), skinManager.getDrawableId("menu_ic_expand"),
						skinManager.getDrawableId("menu_ic_settings"), skinManager.getDrawableId("menu_ic_search") }, false,
				saveItem, clearItem, sortItem, expandItem, settingsItem, searchItem);

		rotateAnimation = skinManager.loadAnimation("rotate");

		// set visual style for fonts
		Typeface tf = skinManager.getTypeface("neuropol.ttf");
		currentTimeText.setTypeface(tf);
		totalTimeText.setTypeface(tf);
		addButton.setTypeface(tf);
		deleteButton.setTypeface(tf);
		playlistsButton.setTypeface(tf);
		equalizerButton.setTypeface(tf);

		// seek bar listener
		progressBar.setMax(1000);
		// The maximum of 1000 set above matches updateProgress, which scales position to 1000 *
		// pos / duration.
		progressBar.setOnSeekBarChangeListener(seekListener);

		listBackground = findViewById(skinManager.getId("list_background"));
		listBackground.setBackgroundColor(ImageUtils.getListBackgroundColor());

		// The list uses the platform list id, not a skin id.
		songList = (ListView) findViewById(android.R.id.list);
		songList.setOnItemClickListener(this);
		setDropListener();

		songList.setCacheColorHint(0x0);

		// A separate detector for the list. The listener returns false, so the list still scrolls
		// and reports item clicks after handleTouch records the touch.
		final GestureDetector listMoveDetector = new GestureDetector(new TouchGestureListener(this));
		songList.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				handleTouch(listMoveDetector, event);
				return false;
			}
		});

		songList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView parent, View view, int position, long id) {
				lastTouchTime = System.currentTimeMillis();
			}

			public void onNothingSelected(AdapterView parent) {

			}
		});

		songList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView adapterView, View view, int pos, long id) {
				// Marks the gesture as a menu request so a following onItemClick does not also
				// play the row.
				tapAction = -3;
				showSongMenu(pos);
				return true;
			}
		});

		// art main_layout included
		artLayout = (ViewGroup) findViewById(skinManager.getId("art_layout"));
		// Skins may omit the art side. The flip, switch button and art gestures are wired only
		// when it exists.
		if (artLayout != null) {
			artView = (ImageView) findViewById(skinManager.getId("art"));
			artListBackground = (ImageView) findViewById(skinManager.getId("art_list_background"));
			tracksLayout = findViewById(skinManager.getId("tracks_list_layout"));

			final GestureDetector artGDetector = new GestureDetector(new ArtGestureListener(this));
			artView.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					return artGDetector.onTouchEvent(event);
				}
			});

			fadeAnimation = AnimationUtils.loadAnimation(skinManager.getSkinContext(), android.R.anim.fade_in);
			turnInAnimation = skinManager.loadAnimation("turn_in");
			turnOutAnimation = skinManager.loadAnimation("turn_out");
			turnOutAnimation.setAnimationListener(new TurnOutAnimationListener(this));

			switchButton = (ImageView) findViewById(skinManager.getId("switch_button"));
			if (switchButton != null) {
				switchButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (showingCoverFlag) {
							showArtView();
						} else {
							showPlaylistView();
						}

					}
				});
			}
			// Inverted: a saved show_cover of true means the art side is visible and the flag is
			// false.
			showingCoverFlag = !prefs.getBoolean("show_cover", true);
			if (!showingCoverFlag) {
				artLayout.setVisibility(View.VISIBLE);
				tracksLayout.setVisibility(View.GONE);
				switchButton.setImageResource(skinManager.getDrawableId("btn_playlist_current_mask"));
			} else {
				switchButton.setImageResource(skinManager.getDrawableId("btn_coverart_current_mask"));
			}
		}

		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startPlayback();
				Analytics.trackEvent(PlaybackActivity.this, "Playback", "Action play", "button", 0);
			}
		});

		previousButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Previous does nothing on the first row. A long press seeks to the start of the
				// current song instead.
				if (playingIndex > 0) {
					playSongAt(playingIndex - 1);
					Analytics.trackEvent(PlaybackActivity.this, "Playback", "Action previous", "button", 0);
				}
			}
		});
		previousButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				seekService(0);
				return true;
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Next does nothing on the last row. A long press seeks to songDuration, the end
				// of the current song.
				if (playingIndex + 1 < songCount) {
					playSongAt(playingIndex + 1);
					Analytics.trackEvent(PlaybackActivity.this, "Playback", "Action next", "button", 0);
				}
			}
		});
		nextButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				seekService(songDuration);
				return true;
			}
		});

		// set listeners

		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openMusicLibrary();
				Analytics.trackEvent(PlaybackActivity.this, "Playback", "Action addSong", "button", 0);
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleDeleteMode((Button) v);
				// Read after the toggle, so the event reports the new state.
				Analytics.trackEvent(PlaybackActivity.this, "Playback", "Delete mode", (deleteMode == 0 ? "on" : "off"), 0);
			}
		});

		repeatButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				nextRepeatMode();
				Analytics.trackEvent(PlaybackActivity.this, "Playback", "Action repeat", "button", 0);
			}
		});
		shuffleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Shuffle only has modes 0 and 1, so each click flips between them.
				setShuffle(shuffleMode == 0 ? 1 : 0);
				Analytics.trackEvent(PlaybackActivity.this, "Playback", "Action shuffle", shuffleMode == 0 ? "off" : "on", 0);
			}
		});
		repeatText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				nextRepeatMode();
				Analytics.trackEvent(PlaybackActivity.this, "Playback", "Action repeat", "text", 0);
			}
		});
		shuffleText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setShuffle(shuffleMode == 0 ? 1 : 0);
				Analytics.trackEvent(PlaybackActivity.this, "Playback", "Action shuffle", shuffleMode == 0 ? "off" : "on", 0);
			}
		});
		playlistsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openPlaylists();
				Analytics.trackEvent(PlaybackActivity.this, "Playback", "Open playlists", "", 0);
			}
		});
		updateEqualizerButton();
		equalizerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openEqualizer();
				Analytics.trackEvent(PlaybackActivity.this, "Playback", "Action openEqualizer", "", 0);
			}
		});

		songMenuBar.setItemListener(saveItem, new SongMenuBar.MenuItemListener() {

			public void onMenuItemSelected(int id) {
				// Saving and clearing need songs, and an empty queue shows a toast instead.
				if (songCount == 0) {
					Toast.makeText(PlaybackActivity.this, getResources().getString(R.string.playlist_empty), Toast.LENGTH_SHORT).show();
				} else {
					Intent showSave = new Intent(PlaybackActivity.this, SavePlaylistActivity.class);
					showSave.putExtra("playlist_id", playlistId);
					startActivity(showSave);
				}
			}
		});

		songMenuBar.setItemListener(clearItem, new SongMenuBar.MenuItemListener() {
			public void onMenuItemSelected(int id) {
				if (songCount == 0) {
					Toast.makeText(PlaybackActivity.this, getResources().getString(R.string.playlist_empty), Toast.LENGTH_SHORT).show();
				} else {
					confirmClearPlaylist();
				}
			}

		});

		songMenuBar.setItemListener(sortItem, new SongMenuBar.MenuItemListener() {
			public void onMenuItemSelected(int id) {
				showSortDialog();
			}
		});

		songMenuBar.setItemListener(expandItem, new SongMenuBar.MenuItemListener() {
			public void onMenuItemSelected(int id) {
				toggleExpand();
			}
		});

		songMenuBar.setItemListener(settingsItem, new SongMenuBar.MenuItemListener() {
			public void onMenuItemSelected(int id) {
				openSettings();
			}
		});
		songMenuBar.setItemListener(searchItem, new SongMenuBar.MenuItemListener() {
			public void onMenuItemSelected(int id) {
				onSearchRequested();
			}
		});

		updateRepeatButton();
		updateShuffleButton();
		// Controls start disabled. The false noClear lets updateNavButtons decide the navigation
		// buttons.
		setControlsEnabled(false, false);

		ViewGroup trackInfo = (ViewGroup) findViewById(skinManager.getId("current_title"));
		if (trackInfo != null) {
			final View ratingIcon = trackInfo.findViewById(skinManager.getId("rating"));
			trackInfo.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					// The title area shares the activity's main gesture detector, so its gestures
					// go through the same listener class as the list.
					return gestureDetector.onTouchEvent(event);
				}
			});

			trackInfo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Tapping the title rates the playing song. Before anything has played, it
					// opens the music library instead.
					if (playingIndex >= 0) {
						showRateDialog(playingIndex);
						Analytics.trackEvent(PlaybackActivity.this, "Playback", "Song rate", "button", 0);
					} else {
						openMusicLibrary();
					}
				}
			});

			trackInfo.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					tapAction = -3;
					showSongMenu(playingIndex);
					Analytics.trackEvent(PlaybackActivity.this, "Playback", "Open song menu", "ontitle", 0);
					return true;
				}
			});
		}

		searchEdit = (EditText) findViewById(skinManager.getId("search"));
		nextSearchButton = (ImageView) findViewById(skinManager.getId("next_search"));
		prevSearchButton = (ImageView) findViewById(skinManager.getId("prev_search"));
		searchLayout = (ViewGroup) findViewById(skinManager.getId("search_layout"));
		searchEdit.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				// Scrolls to the first row whose title contains the text, ignoring case, searching
				// from the top. Empty text or no cursor does nothing.
				String text = s.toString().toLowerCase();
				Cursor cursor = getPlaylistCursor();
				if (text.length() == 0 || cursor == null) {
					return;
				}
				for (int i = 0; i < cursor.getCount(); i++) {
					Song song = PlaylistStore.getSong(cursor, i);
					if (song != null && song.getTitle() != null && song.getTitle().toLowerCase().contains(text)) {
						scrollToPosition(i);
						return;
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		nextSearchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String text = searchEdit.getText().toString().toLowerCase();
				Cursor cursor = getPlaylistCursor();
				if (text.length() == 0 || cursor == null) {
					return;
				}
				// Starts one past the first visible row. With row 5 at the top, the search begins
				// at 6.
				for (int i = songList.getFirstVisiblePosition() + 1; i < cursor.getCount(); i++) {
					Song song = PlaylistStore.getSong(cursor, i);
					if (song != null && song.getTitle() != null && song.getTitle().toLowerCase().contains(text)) {
						scrollToPosition(i);
						return;
					}
				}
			}
		});

		prevSearchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String text = searchEdit.getText().toString().toLowerCase();
				Cursor cursor = getPlaylistCursor();
				if (text.length() == 0 || cursor == null) {
					return;
				}
				// Starts one before the first visible row, capped at the last row. With row 5 at
				// the top it starts at 4, and with row 0 the loop does not run.
				for (int i = Math.min(songList.getFirstVisiblePosition() - 1, cursor.getCount() - 1); i >= 0; i--) {
					Song song = PlaylistStore.getSong(cursor, i);
					if (song != null && song.getTitle() != null && song.getTitle().toLowerCase().contains(text)) {
						scrollToPosition(i);
						return;
					}
				}
			}
		});

		// Without mounted external storage, every queue-dependent control is disabled, and onStart
		// re-enables them later.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			setAllEnabled(false);
		}

		// Restores the saved expanded list. The art side is flipped away first, then the
		// negate-and-toggle step reapplies the expanded state.
		if (prefs.getBoolean("expand", false)) {
			if (artLayout != null && artLayout.getVisibility() == View.VISIBLE) {
				showPlaylistView();
				showingCoverFlag = true;
			}
			playlistExpanded = !playlistExpanded;
			toggleExpand();
		}

		currentTimeText.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Toggled and committed, so the change also reaches prefsListener, which reads the
				// same key.
				reverseTime = !reverseTime;
				prefs.edit().putBoolean("reverse current time", reverseTime).commit();
			}
		});
	}

	final void setAsRingtone(int index) {
		playlistStore.setAsRingtone(getPlaylistCursor(), index);
	}

	final void refreshQueueInfo() {
		// Queries the queue size on the background executor and applies it on the UI thread. A
		// size of 0, or a missing service, leaves songCount unchanged.
		backgroundExecutor.execute(new Runnable() {
			public void run() {
				try {
					final int count = playbackService == null ? 0 : playbackService.getQueueSize();
					runOnUiThread(new Runnable() {
						public void run() {
							if (count > 0) {
								songCount = count;
								notifyAdapter();
							}
						}
					});
				} catch (Exception e) {
					Logger.error("Playback", "Fail to refresh queue info", e);
				}
			}
		});
	}

	private void setIndicatorPosition(int hundredSeconds) {
		// Lights one matching pair of left and right indicators: 0 lights slot 0, 1–9 slot 1,
		// 10–19 slot 2, 20–29 slot 3, and 30 or more slot 4. Negative values fall into slot 1.
		// Compact skins and skins without indicators are skipped.
		if (!compactLayout) {
			if (indicatorLeft0 == null) {
				return;
			}
			if (hundredSeconds == 0) {
				indicatorLeft0.setVisibility(View.VISIBLE);
				indicatorLeft1.setVisibility(View.INVISIBLE);
				indicatorLeft2.setVisibility(View.INVISIBLE);
				indicatorLeft3.setVisibility(View.INVISIBLE);
				indicatorLeft4.setVisibility(View.INVISIBLE);
				indicatorRight0.setVisibility(View.VISIBLE);
				indicatorRight1.setVisibility(View.INVISIBLE);
				indicatorRight2.setVisibility(View.INVISIBLE);
				indicatorRight3.setVisibility(View.INVISIBLE);
				indicatorRight4.setVisibility(View.INVISIBLE);
			} else if (hundredSeconds < 10) {
				indicatorLeft0.setVisibility(View.INVISIBLE);
				indicatorLeft1.setVisibility(View.VISIBLE);
				indicatorLeft2.setVisibility(View.INVISIBLE);
				indicatorLeft3.setVisibility(View.INVISIBLE);
				indicatorLeft4.setVisibility(View.INVISIBLE);
				indicatorRight0.setVisibility(View.INVISIBLE);
				indicatorRight1.setVisibility(View.VISIBLE);
				indicatorRight2.setVisibility(View.INVISIBLE);
				indicatorRight3.setVisibility(View.INVISIBLE);
				indicatorRight4.setVisibility(View.INVISIBLE);
			} else if (hundredSeconds < 20) {
				indicatorLeft0.setVisibility(View.INVISIBLE);
				indicatorLeft1.setVisibility(View.INVISIBLE);
				indicatorLeft2.setVisibility(View.VISIBLE);
				indicatorLeft3.setVisibility(View.INVISIBLE);
				indicatorLeft4.setVisibility(View.INVISIBLE);
				indicatorRight0.setVisibility(View.INVISIBLE);
				indicatorRight1.setVisibility(View.INVISIBLE);
				indicatorRight2.setVisibility(View.VISIBLE);
				indicatorRight3.setVisibility(View.INVISIBLE);
				indicatorRight4.setVisibility(View.INVISIBLE);
			} else if (hundredSeconds < 30) {
				indicatorLeft0.setVisibility(View.INVISIBLE);
				indicatorLeft1.setVisibility(View.INVISIBLE);
				indicatorLeft2.setVisibility(View.INVISIBLE);
				indicatorLeft3.setVisibility(View.VISIBLE);
				indicatorLeft4.setVisibility(View.INVISIBLE);
				indicatorRight0.setVisibility(View.INVISIBLE);
				indicatorRight1.setVisibility(View.INVISIBLE);
				indicatorRight2.setVisibility(View.INVISIBLE);
				indicatorRight3.setVisibility(View.VISIBLE);
				indicatorRight4.setVisibility(View.INVISIBLE);

			} else {
				indicatorLeft0.setVisibility(View.INVISIBLE);
				indicatorLeft1.setVisibility(View.INVISIBLE);
				indicatorLeft2.setVisibility(View.INVISIBLE);
				indicatorLeft3.setVisibility(View.INVISIBLE);
				indicatorLeft4.setVisibility(View.VISIBLE);
				indicatorRight0.setVisibility(View.INVISIBLE);
				indicatorRight1.setVisibility(View.INVISIBLE);
				indicatorRight2.setVisibility(View.INVISIBLE);
				indicatorRight3.setVisibility(View.INVISIBLE);
				indicatorRight4.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Load source
	 */
	final void refreshPlaylistAsync() {
		// Runs loadSource and updateSongInfo on the background executor, and the load happens only
		// with a bound service.
		backgroundExecutor.execute(new Runnable() {
			public void run() {
				if (playbackService != null) {
					loadSource(sortOrder, false);
				}
				updateSongInfo();
			}
		});
	}

	final void playSongAt(final int position) {
		// Rows at or past songCount are ignored. In delete mode (0) a tap deletes without
		// confirmation; otherwise it plays.
		if (position < songCount) {
			switch (deleteMode) {
				case 0:
					deleteSong(position, false);
					break;
				case 1:
					if (position == playingIndex) {
						// Tapping the playing row acts like the play button.
						playButton.performClick();
					} else {
						playingIndex = position;
						getPlaylistAdapter().notifyDataSetChanged();
						// The index and list update first, then the binder call runs on its own
						// thread so the UI thread does not wait for the service.
						new Thread(new Runnable() {

							public void run() {
								try {
									playbackService.playAt(position);
								} catch (Exception e) {
									Logger.error("Playback", "Fail to play song " + position, e);
								}
							}
						}).start();
					}
					break;
			}
		}
	}

	/**
	 * Swap dropped songs
	 */
	private void setDropListener() {
		DropListener dropListener = new DropListener(this);
		try {
			// The list class must declare setDropListener(View.OnClickListener), and DropListener
			// is passed as that type. Otherwise the error is only logged.
			Method m = songList.getClass().getMethod("setDropListener", View.OnClickListener.class);
			m.setAccessible(true);
			m.invoke(songList, dropListener);
		} catch (Exception e) {
			Logger.error("Playback", "Fail set drop listener to queue", e);
		}
	}

	final void scrollToPosition(int position) {
		songList.setSelection(position);
	}

	/**
	 * Set EQ button active or inactive according to EQ settings
	 */
	private void updateEqualizerButton() {
		// The button's icon and on/off part follow the equalizer setting. It is refreshed when
		// returning from the equalizer.
		boolean equalizerOn = EqualizerSettings.isEnabled(getApplicationContext());
		int eqOn = skinManager.getIdentifier("playback_main_btn_icon_eql_on_color", "drawable");
		int eqOff = skinManager.getIdentifier("playback_main_btn_icon_eql_off_color", "drawable");
		styleButton(equalizerButton, equalizerOn ? eqOn : eqOff, equalizerOn, buttonTint);
	}

	final void showSongMenu(int index) {
		// Indices past the cursor end, or a missing cursor, show nothing. contextIndex remembers
		// the row for MenuItemClickListener.
		if (getPlaylistCursor() == null || index >= getPlaylistCursor().getCount()) {
			return;
		}
		Song song = PlaylistStore.getSong(getPlaylistCursor(), index);
		if (song != null) {
			contextIndex = index;
			buildSongMenu();

			songMenu.setTitle(song.getArtist() + " - " + song.getTitle());

			// Move up and down are offered only under the default order (or a null one), because
			// other orders would not show the move. The first row cannot move up and the last
			// cannot move down.
			if (sortOrder == null || sortOrder.equals("order_number ASC,song_title COLLATE NOCASE ASC")) {

				if (index == 0) {
					songMenu.removeItem(moveUpLabel);
				} else {
					songMenu.addItem(moveUpLabel, 3);
				}
				if (index == getPlaylistCursor().getCount() - 1) {
					songMenu.removeItem(moveDownLabel);
				} else {
					songMenu.addItem(moveDownLabel, 4);
				}
			} else {

				songMenu.removeItem(moveUpLabel);
				songMenu.removeItem(moveDownLabel);
			}

			// Stream URLs have no local file, so the upload, delete-file and ringtone items are
			// removed.
			if (song.getPath().startsWith("http://")) {
				songMenu.removeItem(uploadLabel);
				songMenu.removeItem(deleteFromStoreLabel);
				songMenu.removeItem(setRingtoneLabel);
			} else {
				songMenu.addItem(deleteFromStoreLabel, 6);
				songMenu.addItem(setRingtoneLabel, 8);
				songMenu.addItem(uploadLabel, 11);
			}

			songMenu.show();
		}
	}

	int contextIndex = -1;
	private int rating0Mask;
	private int rating1Mask;
	private int rating2Mask;
	private int rating3Mask;
	private int rating4Mask;
	private int rating5Mask;

	/**
	 * Returns rating drawable for the given rate value
	 */
	final int getRatingMask(int rate) {
		// Ratings 1 to 5 map to their masks. 0, negatives and anything above 5 use rating0Mask.
		switch (rate) {
			case 1:
				return rating1Mask;
			case 2:
				return rating2Mask;
			case 3:
				return rating3Mask;
			case 4:
				return rating4Mask;
			case 5:
				return rating5Mask;
			default:
				return rating0Mask;
		}
	}

	String rateLabel;
	String addToPlaylistLabel;
	String setRingtoneLabel;
	String deleteLabel;
	String deleteFromStoreLabel;
	String editTagsLabel;
	String moveUpLabel;
	String moveDownLabel;
	String shareLabel;
	String uploadLabel;
	private ContextMenu songMenu;

	private void buildSongMenu() {
		// A fresh menu is built for every request, while the labels are resolved only once, when
		// rateLabel is still null.
		songMenu = new ContextMenu(this);

		if (rateLabel == null) {
			rateLabel = resources.getString(R.string.rate);
			addToPlaylistLabel = resources.getString(R.string.add_to_playlist);
			setRingtoneLabel = resources.getString(R.string.set_as_ringtone);
			deleteLabel = resources.getString(R.string.delete);
			deleteFromStoreLabel = resources.getString(R.string.delete_from_store);
			editTagsLabel = resources.getString(R.string.edit_tags);
			moveDownLabel = resources.getString(R.string.move_down);
			moveUpLabel = resources.getString(R.string.move_up);
			shareLabel = resources.getString(R.string.share);
			uploadLabel = resources.getString(R.string.upload);
		}
		songMenu.setItems(deleteLabel, rateLabel, deleteFromStoreLabel, editTagsLabel, addToPlaylistLabel, moveUpLabel, moveDownLabel,
				shareLabel, setRingtoneLabel, uploadLabel);

		songMenu.setListener(new MenuItemClickListener(this));
	}

	/**
	 * Flip to cover view; show empty cover if there is no cover art
	 */
	final void showArtView() {
		switchButton.setImageResource(skinManager.getDrawableId("btn_playlist_current_mask"));
		try {
			// A null path shows the empty cover. A service failure hides the art view but the flip
			// still runs.
			String artPath = playbackService.getArtPath();
			if (artPath != null) {
				currentArtPath = artPath;
				if (!ArtLoader.loadArt(artPath, artView, artLayout, artListBackground)) {
					resetArt();
				}
				artView.setVisibility(View.VISIBLE);
			} else {
				resetArt();
			}
		} catch (Exception e) {
			Logger.error("Playback", "Fail get art", e);
			artView.setVisibility(View.GONE);
		}

		// The list is collapsed before flipping so the art side appears with the normal layout.
		if (playlistExpanded) {
			toggleExpand();
		}

		// animateFlip reads the flag before it changes, so the pivot is the track list, which is
		// turning away.
		animateFlip(0.0f, 90.0f);
		showingCoverFlag = false;
	}

	/**
	 * Flip to playlist view
	 */
	final void showPlaylistView() {
		// Here the flag is still false, so animateFlip pivots on the art layout and turns it away
		// in the opposite direction.
		animateFlip(0.0f, -90.0f);
		showingCoverFlag = true;
		switchButton.setImageResource(skinManager.getDrawableId("btn_coverart_current_mask"));
	}

	/**
	 * setup help view
	 */
	private void setupHelpOverlay() {
		// Binds the close button and the fonts of the help texts. The overlay is shown only when
		// showHelp is already set.
		helpLayout = (ViewGroup) findViewById(skinManager.getId("help_main"));
		Typeface tf = skinManager.getTypeface("betinasb_slave.ttf");
		findViewById(skinManager.getId("close_help")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				helpLayout.setVisibility(View.GONE);
				Analytics.trackEvent(PlaybackActivity.this, "Playback", "Help", "close", 0);
			}
		});

		// set visual style
		((TextView) findViewById(skinManager.getId("ratingText"))).setTypeface(tf);
		((TextView) findViewById(skinManager.getId("expandText"))).setTypeface(tf);
		((TextView) findViewById(skinManager.getId("seekbarText"))).setTypeface(tf);
		((TextView) findViewById(skinManager.getId("addText"))).setTypeface(tf);
		((TextView) findViewById(skinManager.getId("delText"))).setTypeface(tf);
		((TextView) findViewById(skinManager.getId("plsText"))).setTypeface(tf);
		((TextView) findViewById(skinManager.getId("eqlText"))).setTypeface(tf);
		((TextView) findViewById(skinManager.getId("close_help"))).setTypeface(tf);

		if (showHelp) {
			helpLayout.setVisibility(View.VISIBLE);
		}
	}

	final void updateShuffleButton() {
		// Values other than 0 and 1 leave the button as it was.
		switch (shuffleMode) {
			case 0:
				shuffleButton.setImageResource(skinManager.getDrawableId("btn_shuffle_no_mask"));
				shuffleText.setTextColor(ImageUtils.getDisabledColor(ImageUtils.getTextColor()));
				break;
			case 1:
				shuffleButton.setImageResource(skinManager.getDrawableId("btn_shuffle_mask"));
				shuffleText.setTextColor(ImageUtils.getTextColor());
				break;
		}
	}

	final void updateRepeatButton() {
		// Three states: 0 shows the dimmed no-repeat icon, 1 the all icon and 2 the one icon.
		// Other values leave the button unchanged.
		switch (repeatMode) {
			case 0:
				repeatButton.setImageResource(skinManager.getDrawableId("btn_rpt_no_mask"));
				repeatText.setTextColor(ImageUtils.getDisabledColor(ImageUtils.getTextColor()));
				break;
			case 1:
				repeatButton.setImageResource(skinManager.getDrawableId("btn_rpt_all_mask"));
				repeatText.setTextColor(ImageUtils.getTextColor());
				break;
			case 2:
				repeatButton.setImageResource(skinManager.getDrawableId("btn_rpt_one_mask"));
				repeatText.setTextColor(ImageUtils.getTextColor());
				break;
		}
	}

	final void startPlayback() {
		// Without a bound service nothing happens. Errors are logged.
		if (playbackService != null) {
			try {
				playbackService.play();
			} catch (Exception e) {
				Logger.error("Playback", e.getMessage(), e);
			}
		}
	}

	/**
	 * @return delay for next update message
	 */
	final long updateProgress() {
		// Returns the delay until the next whole second of playback, or -1 without a service or on
		// error. For example, at pos 12345 with duration 200000, the delay is 1000 − 345 = 655 and
		// the bar is set to 1000 * 12345 / 200000 = 61.
		long newDelay = -1;
		if (playbackService != null) {
			try {
				long pos;
				if (seekPosition >= 0) {
					pos = seekPosition;
				} else {
					pos = playbackService.getPosition();
				}
				long delay = 1000 - pos % 1000;
				// An unknown position or zero duration resets the bar to 0, which also avoids
				// dividing by zero.
				if (pos >= 0 && songDuration > 0) {
					int position = (int) (1000 * pos / songDuration);
					if (progressBar.getProgress() != position) {
						progressBar.setProgress(position);
						// The smooth animation starts only after a seek has completed and when the
						// option is on.
						if (seekDone && smoothProgress) {
							progressBar.startAnimation(rotateAnimation);
						}
					} else {
						rotateAnimation.setStartTime(-2147483648L);
					}
				} else {
					progressBar.setProgress(0);
				}
				if (pos >= 0) {
					// formatTime receives whole seconds of position and duration, and reverseTime
					// selects the direction of the clock.
					currentTimeText.setText(ActivityStyler.formatTime(pos / 1000, songDuration / 1000, reverseTime));
				} else {
					currentTimeText.setText("00:00");
				}
				newDelay = delay;
			} catch (Exception e) {
				Logger.error("Playback", "Failed to current position in playing song", e);
			}
		}
		return newDelay;
	}

	final void updateSongInfo() {
		if (playbackService != null) {
			try {
				Logger.error("Playback", "Play from lib: update song info " + playPosition + " - " + playbackService.getCurrentIndex());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			SongInfoTask task = new SongInfoTask(this);
			// On API 11 and later the task runs on the private single-thread executor, so
			// song-info loads never overlap. Older versions use execute().
			if (Build.VERSION.SDK_INT >= 11) {
				task.executeOnExecutor(singleExecutor, new String[] { "" });
			} else {
				task.execute(new String[] { "" });
			}
		}
	}

	String currentArtPath;

	/**
	 * The old bitmaps are recycled only after every view has been given its new content, so no
	 * view draws a recycled bitmap. When the art view holds a BitmapDrawable other than the skin's
	 * empty cover, the layout background and list background are recycled too if they hold bitmaps.
	 */
	final void resetArt() {
		currentArtPath = null;
		Drawable currentDrawable = artView.getDrawable();
		Bitmap oldBitmap = null;
		Bitmap oldBackground = null;
		Bitmap oldListBackground = null;
		Drawable emptyCover = skinManager.getDrawable("playback_coverart_empty");
		// The identity check keeps the skin's shared empty-cover bitmap from being recycled.
		if (currentDrawable != null && currentDrawable instanceof BitmapDrawable && !(emptyCover instanceof BitmapDrawable
				&& ((BitmapDrawable) emptyCover).getBitmap() == ((BitmapDrawable) currentDrawable).getBitmap())) {
			oldBitmap = ((BitmapDrawable) currentDrawable).getBitmap();
			if (artLayout.getBackground() instanceof BitmapDrawable) {
				oldBackground = ((BitmapDrawable) artLayout.getBackground()).getBitmap();
			}
			if (artListBackground.getDrawable() instanceof BitmapDrawable) {
				oldListBackground = ((BitmapDrawable) artListBackground.getDrawable()).getBitmap();
			}
		}
		// The views get their new content before any old bitmap is recycled.
		artView.setImageDrawable(emptyCover);
		artView.setScaleType(ImageView.ScaleType.FIT_XY);
		artLayout.setBackgroundColor(Color.TRANSPARENT);
		artListBackground.setImageDrawable(null);
		if (oldBitmap != null) {
			oldBitmap.recycle();
		}
		if (oldBackground != null) {
			oldBackground.recycle();
		}
		if (oldListBackground != null) {
			oldListBackground.recycle();
		}
	}

	final void refreshSongInfo() {
		// Hops through infoExecutor and back to the UI thread to refresh the navigation buttons,
		// only while a service is bound.
		infoExecutor.execute(new Runnable() {

			public void run() {
				if (playbackService != null) {
					runOnUiThread(new Runnable() {
						public void run() {
							updateNavButtons();
						}
					});
				}
			}
		});
	}

	/**
	 * Hide search panel
	 */
	final void hideSearch() {
		// Does nothing if search is already hidden. Otherwise the text is cleared and the bottom
		// buttons come back.
		if (searchLayout.getVisibility() != View.GONE) {
			searchLayout.setVisibility(View.GONE);
			searchEdit.setText("");
			setBottomButtonsVisible(true);
		}
	}

	protected void uploadWithLogin(final int index) {
		// Without the logged-in flag, a login dialog is shown and PlaybackLoginListener gets the
		// row. Otherwise the upload starts directly.
		if (!prefs.getBoolean("4shared logged in", false)) {
			LoginDialog loginDialog = new LoginDialog(this);
			loginDialog.setTitle(R.string.dlg_ttl_login_4shared);
			loginDialog.setMessage(R.string.dlg_msg_login_to_upload);
			loginDialog.setListener(new PlaybackLoginListener(this, index));
			loginDialog.show();
		} else {
			uploadSong(index);
		}
	}

	public void onCursorLoaded(android.support.v4.a.m loader, Cursor cursor) {
		loader.k();

		// songCount follows the delivered cursor. The cursor is swapped into an existing adapter,
		// or an adapter is created on first delivery.
		songCount = cursor.getCount();
		PlaylistAdapter adapter = getPlaylistAdapter();
		if (adapter != null) {
			CursorUtils.swapCursor(adapter, cursor);
			adapter.notifyDataSetChanged();
		} else {
			// The from and to arrays are empty.
			adapter = new PlaylistAdapter(this, skinManager.getSkinContext(), skinManager.getLayoutId("song_item"), cursor, new String[] {},
					new int[] {});
			songList.setAdapter(adapter);
		}

		updateSongInfo();
		// After the list content changes, the playing row is brought into view when
		// shouldAutoScroll allows.
		if (shouldAutoScroll()) {
			scrollToPosition(playingIndex);
		}
	}

	/**
	 * Make asynchronous queue query and create queue adapter for songList
	 */
	public void queryPlaylist(String newSortOrder, boolean onTop) {
		// With songs already counted, only an onTop request requeries.
		if (songCount > 0 && !onTop) {
			return;
		}
		Bundle args = new Bundle();
		// Both branches restart loader 100 with the current sort. The first also adopts
		// newSortOrder when there is no adapter yet or the order changed.
		if (getPlaylistAdapter() == null || !newSortOrder.equals(sortOrder)) {
			sortOrder = newSortOrder;
			args.putString("loader arg sort", sortOrder);
			getSupportLoaderManager().restartLoader(100, args, this);
		} else {
			args.putString("loader arg sort", sortOrder);
			getSupportLoaderManager().restartLoader(100, args, this);
		}
	}

	protected void showSearch(boolean isSearch) {
		// Forces the list side and the expanded state so results are visible. The bottom buttons
		// are hidden while searching.
		searchLayout.setVisibility(View.VISIBLE);
		searchEdit.requestFocus();
		if (artLayout != null && artLayout.getVisibility() == View.VISIBLE) {
			showPlaylistView();
		}
		if (!playlistExpanded) {
			toggleExpand();
		}
		setBottomButtonsVisible(false);
		if (isSearch) {
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(0, 0);
		}
	}

	/**
	 * Called for every list touch event. It stamps the touch time for auto-scroll, resets the tap
	 * state to -1 and records x for onItemClick's threshold check.
	 */
	protected boolean handleTouch(GestureDetector gestureDetector, MotionEvent event) {
		lastTouchTime = System.currentTimeMillis();
		boolean result = gestureDetector.onTouchEvent(event);
		tapIndex = -1;
		tapAction = -1;
		touchX = (int) event.getX();
		return result;
	}

	public long updateProgressDelay(boolean beatVisual) {
		// With the beat visual on, the indicators follow the service's sound level every 100 ms.
		// Otherwise they are reset and polled every 500 ms. It returns -1 without a service or on
		// error.
		long newDelay = -1;
		if (playbackService != null) {
			try {
				if (beatVisual) {
					setIndicatorPosition(Math.abs(playbackService.getSoundLevel()));
					newDelay = 100;
				} else {
					setIndicatorPosition(0);
					newDelay = 500;
				}
			} catch (Exception e) {
				Logger.error("Playback", "Failed to current position in playing song", e);
			}
		}
		return newDelay;
	}

	protected void openSettings() {
		// Request code 3 has no case in onActivityResult; settings changes are picked up through
		// prefsListener instead.
		startActivityForResult(new Intent(this, SettingsActivity.class), 3);
	}

	int touchX;

	protected void shareSong(int position) {
		Song song = PlaylistStore.getSong(getPlaylistCursor(), position);
		if (song != null) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			// The same text goes to subject and body. Without any app able to take the intent, a
			// toast is shown instead.
			String text = String.format(resources.getString(R.string.share_msg_text), song.getArtist(), song.getTitle());
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, text);
			intent.putExtra(Intent.EXTRA_TEXT, text);
			if (ActivityStyler.canHandleIntent(PlaybackActivity.this, intent)) {
				startActivity(Intent.createChooser(intent, song.getTitle()));
			} else {
				Toast.makeText(PlaybackActivity.this, R.string.cant_open, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Update prev/next navigation buttons state. If the service is available but no songs are loaded, reload the source.
	 */
	public void updateNavButtons() {
		// A bound service with no loaded songs triggers a UI thread reload and leaves the buttons
		// unchanged. Without a service, both buttons are disabled.
		if (playbackService == null) {
			nextButton.setEnabled(false);
			previousButton.setEnabled(false);
			if (!soundIndicator) {
				setIndicatorPosition(0);
			}
		} else {
			if (songCount <= 0) { // service is available but we have no songs loaded
				runOnUiThread(new Runnable() {

					public void run() {
						loadSource(sortOrder, false);
					}
				});
			} else {
				nextButton.setEnabled(songCount > 0);
				previousButton.setEnabled(songCount > 0);
			}
			if (!soundIndicator) {
				// 100 falls in the top range of setIndicatorPosition and lights the last pair.
				// With no songs the first pair lights.
				setIndicatorPosition(songCount > 0 ? 100 : 0);
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The menu bar sees every touch first, before normal dispatch.
		songMenuBar.dispatchTouch(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void finish() {
		// Finishes normally when relaunching, when no unlock is required, while help is shown, or
		// on a second call that finishRequested marks. Otherwise, if playback is stopped, it
		// re-enters finish through the flag; if playback continues, it moves the task to the back
		// instead.
		if (recreating || !unlockRequired || showHelp || finishRequested) {
			finishRequested = false;
			super.finish();
		} else {
			try {
				// A missing service counts as stopped.
				final boolean stop = playbackService == null || playbackService.isStopped();
				runOnUiThread(new Runnable() {

					public void run() {
						if (stop) {
							finishRequested = true;
							finish();
						} else {
							moveTaskToBack(true);
						}
					}
				});
			} catch (Exception e) {
				Logger.error("Playback", "Fail check if a song playing", e);
				super.finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result clears resultPending so auto-scroll can resume. Results that
		// ActivityResultHandler handles stop here.
		resultPending = false;
		if (activityResultHandler.handleResult(requestCode, resultCode, data))
			return;

		switch (requestCode) {
			case BROWSE_MUSIC:
				switch (resultCode) {
					// Result codes 3 and 4 replace the queue with the returned files at the given
					// play position. Any other result appends the pending songs. Both take effect
					// on the next loadSource.
					case 3:
					case 4:
						Analytics.trackEvent(this, "Playback", "Add songs from music lib", "", 0);
						if (data.getExtras() != null) {
							playPosition = data.getExtras().getInt("play position", 0);
						}
						loadMode = 4;
						break;

					default:
						loadMode = 0;
						break;
				}
				break;

			case EQUALIZER:
				updateEqualizerButton();
				break;

			case EDIT_TAGS:
				if (selectedSong != null) {
					playlistStore.refresh();
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while an ad is shown.
		if (!AdManager.isAdShown()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Saves the UI state before a possible rebuild, so bindViews restores the same side and
		// expand state.
		saveUiState();

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		int newOrientation = prefs.getInt("last_orientation", Configuration.ORIENTATION_PORTRAIT);
		// Rebuilds when rotation is allowed or the stored orientation differs from the one in use.
		if (rotateScreen || orientation != newOrientation) {
			orientation = newOrientation;
			reloadLayout();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cleared on every creation, so only the media receiver's relaunch path sets it.
		recreating = false;
		if (savedInstanceState == null) {
			freshStart = false;
		}
		Analytics.init(this, getResources().getString(R.string.trace_url), getResources().getString(R.string.trace_verification_code));
		String currentSkin = SkinManager.getCurrentSkin(getApplicationContext());
		String activityTheme = currentSkin;
		if (savedInstanceState != null) {
			activityTheme = savedInstanceState.getString("skin");
			if (TextUtils.isEmpty(activityTheme)) {
				activityTheme = getPackageName();
			}

			// A restored instance created with a different skin than the current one is finished
			// and restarted so the new skin applies. An empty saved skin counts as the package's
			// own skin.
			if (!activityTheme.equals(currentSkin)) {
				finish();
				ActivityHelper.restart(this);
				return;
			}
		}
		skinManager.load(getApplicationContext(), activityTheme);
		// An invalid skin falls back to the package's own skin, which is loaded again before the
		// welcome dialog appears.
		if (!skinManager.isSkinValid(null)) {
			ConfirmDialog skinDialog = WelcomeActivity.createWelcomeDialog(this, skinManager.getString("skin_name"),
					LicenseChecker.getWelcomeTitle(this), LicenseChecker.getWelcomeMessage(this));
			SkinManager.setCurrentSkin(this, getPackageName());
			skinManager.load(getApplicationContext(), getPackageName());
			skinDialog.show();
		}
		MemoryUtils.init(getApplicationContext(), getSupportFragmentManager());

		resources = getResources();
		contentResolver = getContentResolver();

		// Must run before setContentView because wakeScreen, orientation and storageVolumeId come
		// from it.
		loadPreferences();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (wakeScreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityStyler.applyStyle(this);
		setContentView(skinManager.inflate("playback", (ViewGroup) null));
		getWindow().setFormat(PixelFormat.RGBA_8888);

		// Without a queue id, the activity closes before services and views are set up. noStorage
		// makes onStop skip the receivers and the playback unbind.
		if (storageVolumeId < 0) {
			Toast.makeText(this, R.string.insert_sd_card, Toast.LENGTH_LONG).show();
			noStorage = true;
			finish();
			return;
		}
		initServices();
		bindViews();

		if (LicenseChecker.isLiteVersion()) {
			ConnectivityChecker.start(this);
			checkLicense();
			Registration.register(this);
		} else {
			ConnectivityChecker.disable(this);
		}
		boolean rateDialogShowed = false;
		String key = resources.getString(R.string.music_dirs_list);
		// The help overlay appears while the music-dirs key has never been stored.
		if (!prefs.contains(key)) {
			helpLayout.setVisibility(View.VISIBLE);
		}
		long currentTime = System.currentTimeMillis();
		// An empty music-dirs value marks a first run: it stores the default dirs, enables help
		// and suppresses the rate prompt for this start.
		if ("".equals(prefs.getString(key, ""))) {
			showHelp = true;
			prefs.edit().putString(key, MusicDirs.getDefaultDirs(this)).commit();
			rateDialogShowed = true;
		} else if (prefs.getBoolean("need rate", true)
				&& currentTime - prefs.getLong("last rate request", ConnectivityChecker.getInstallTime(this, false)) > 259200000) {
			int runsBeforeRate = prefs.getInt("run before rate", 0);
			// Runs are counted only while the time window is open. The tenth qualifying start
			// resets the counter, records the request time and shows the dialog. For example, a
			// stored 9 becomes 10, and the next start shows it.
			if (runsBeforeRate >= 10) {
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt("run before rate", 0);
				edit.putLong("last rate request", currentTime);
				edit.commit();

				InputConfirmListener rateDialog = new InputConfirmListener(this, R.string.rate, R.string.dlg_msg_rate_app);
				rateDialog.setPositiveButton(R.string.rate);
				rateDialog.setNegativeButton(R.string.later);
				rateDialog.setCheckBoxText(R.string.dlg_cbMsg_dont_show_again);
				rateDialog.setPositiveListener(new InputConfirmListener.ConfirmListener() {
					public void onConfirmed(String input) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
						// The dialog reports its checkbox state through the input string, and
						// "checked" stops future prompts.
						if ("checked".equals(input)) {
							prefs.edit().putBoolean("need rate", false).commit();
							Analytics.trackEvent(PlaybackActivity.this, "Rate", "Rate op selected", "Not showing again", 0);
						}
						Analytics.trackEvent(PlaybackActivity.this, "Rate", "Rate op selected", "Rate", 0);
					}
				});
				rateDialog.setNegativeListener(new InputConfirmListener.ConfirmListener() {
					public void onConfirmed(String input) {
						if ("checked".equals(input)) {
							prefs.edit().putBoolean("need rate", false).commit();
							Analytics.trackEvent(PlaybackActivity.this, "Rate", "Rate op selected", "Not showing again", 0);
						}
					}
				});
				rateDialog.show();
				rateDialogShowed = true;
			} else {
				runsBeforeRate++;
				prefs.edit().putInt("run before rate", runsBeforeRate).commit();
			}
		}

		// The skin notice never appears on the same start as the rate dialog.
		if (!rateDialogShowed && shouldShowSkinNotice()) {
			ConfirmDialog skinDialog = new ConfirmDialog(this, "dialog_top_image_yes_no");
			skinDialog.setTitle(resources.getString(R.string.create_new));
			skinDialog.setPositiveText(resources.getString(R.string.dlg_btn_try));
			skinDialog.setNegativeText(resources.getString(R.string.cancel));
			skinDialog.setImage(resources.getDrawable(R.drawable.welcome_skin_holo));
			skinDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
				public void onClick(ConfirmDialog dialog, int which) {
					Intent create = new Intent(PlaybackActivity.this, SkinSettingsActivity.class);
					create.putExtra("create_skin", true);
					startActivity(create);
				}
			});
			skinDialog.setListener(new ConfirmDialog.DismissListener() {
				public void onDismiss(ConfirmDialog dialog) {
				}
			});
			skinDialog.show();
		}
		if (!ConnectivityChecker.isAvailable()) {
		}
	}

	/**
	 * @return true if the skins notice should be shown
	 */
	private boolean shouldShowSkinNotice() {
		// Returns true at most once: only when the notice was never marked and no skins are
		// installed. Every path leaves the flag set, so later calls return false.
		boolean result = prefs.getBoolean("skins notification shown", false);
		if (!result) {
			result = SkinManager.hasInstalledSkins(getApplicationContext());
			if (result) {
				prefs.edit().putBoolean("skins notification shown", true).commit();
			}
		}
		if (!result) {
			prefs.edit().putBoolean("skins notification shown", true).commit();
		}
		return !result;
	}

	/**
	 * Trigger a media rescan if requested or if new media files were added since the last scan
	 */
	final void checkNewMedia() {
		// Rescans when the rescan preference is set, or when the newest music or podcast row's
		// date_added is greater than the stored "last scan" value. The preference is cleared
		// before the scan starts. It runs on a worker thread from onStart.
		boolean rescan = true;
		String rescanKey = resources.getString(R.string.rescan_media_pref);
		if (!prefs.getBoolean(rescanKey, false)) {
			rescan = false;
			try {
				Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { "date_added" },
						"is_music = 1 OR is_podcast = 1", null, "date_added DESC LIMIT 1");
				// A null or empty result leaves rescan false.
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						rescan = cursor.getLong(0) > prefs.getLong("last scan", 0);
					}
					cursor.close();
				}
			} catch (SQLiteDiskIOException e) {
				Logger.error("Playback", "Fail to check new media files update", e);
			}
		}
		if (rescan) {
			prefs.edit().putBoolean(rescanKey, false).commit();
			ScanMediaService.startScan(getApplicationContext(), false);
		}
	}

	ExecutorService backgroundExecutor;
	private ExecutorService infoExecutor;

	@Override
	public android.support.v4.a.m onCreateLoader(int id, Bundle args) {
		// Takes the sort from the loader arguments, falling back to sortOrder, and builds songsUri
		// lazily from the stored queue id when it is still null.
		String sort;
		if (args == null) {
			sort = null;
		} else {
			sort = args.getString("loader arg sort");
		}
		if (sort == null) {
			sort = sortOrder;
		}
		if (songsUri == null) {
			songsUri = MediaDbUtils.getQueueUri(PlaylistStore.getQueueId(this));
		}
		return new android.support.v4.a.f(this, songsUri, QueueColumns.PROJECTION, null, null, sort);
	}

	@Override
	protected void onDestroy() {
		// Unregisters the listener that loadPreferences registered.
		prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView l, View v, int position, long id) {
		// Ignores clicks until a cursor exists.
		if (getPlaylistCursor() == null) {
			return;
		}
		// On a pending tap (tapIndex -2), either plays the row or rates it, according to
		// tapAction.
		if (position < getPlaylistCursor().getCount() && tapAction != -1 && tapIndex == -2) {
			if (tapAction == -2) {
				playSongAt(position);
				Analytics.trackEvent(this, "Playback", "Action play", "tap", 0);
			} else if (tapAction == -3) {
				showRateDialog(position);
				Analytics.trackEvent(this, "Playback", "Song rate", "button", 0);
			}
		} else if (tapIndex < 0) {
			tapIndex = position;
			if (touchX > swipeThreshold()) {
				tapAction = -3;
			} else {
				tapAction = -2;
				if (trackballPressed) {
					trackballPressed = false;
					playSongAt(tapIndex);
					Analytics.trackEvent(PlaybackActivity.this, "Playback", "Action play", "trackball", 0);
				}
			}
		} else {
			// Any other state resets both tap fields.
			tapIndex = -1;
			tapAction = -1;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				songMenuBar.toggle();
				break;

			// Back closes the menu first, then search, then collapses an expanded list. Only after
			// that does it fall through to the default handling.
			case KeyEvent.KEYCODE_BACK:
				if (songMenuBar.isOpen()) {
					songMenuBar.close();
				} else if (searchLayout.getVisibility() == View.VISIBLE) {
					hideSearch();
				} else if (playlistExpanded) {
					toggleExpand();
				} else {
					result = super.onKeyDown(keyCode, event);
				}
				break;

			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}
		return result;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String action = intent.getAction();
		// View intents load a file. Voice-search intents set mode 3 and the query, but a new data
		// URI in the intent switches to mode 4. The help action shows the overlay.
		if (Intent.ACTION_VIEW.equals(action)) {
			handleIntentData(intent);
		} else if (MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH.equals(action)) {
			loadMode = 3;
			searchQuery = intent.getStringExtra("query");
			handleIntentData(intent);
		} else if ("show help".equals(action)) {
			showHelp = true;
			helpLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoadFinished(android.support.v4.a.m loader, Object data) {
		// Forwards to onCursorLoaded with the loaded data cast to a Cursor.
		onCursorLoaded(loader, (Cursor) data);
	}

	@Override
	public void onLoaderReset(android.support.v4.a.m loader) {
		// Detaches the cursor from the adapter when the loader resets.
		CursorUtils.swapCursor(getPlaylistAdapter(), null);
	}

	@Override
	public void onPause() {
		// paused makes scheduleMessage a no-op until onResume. The two message ids onResume
		// schedules are cancelled, and pending songs are dropped so they are not applied later.
		paused = true;
		handler.removeMessages(0);
		handler.removeMessages(2);
		setPendingSongs((ArrayList) null);
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		// Message 0 always restarts after 1 ms. Message 2 restarts only with the sound indicator
		// on.
		scheduleMessage(1, 0);
		if (soundIndicator) {
			scheduleMessage(1, 2);
		}
		// Settings flagged while away reload the skin, re-read smooth progress and seek speed, and
		// rebuild the layout.
		if (settingsChanged) {
			settingsChanged = false;
			skinManager.reload(getApplicationContext());
			smoothProgress = prefs.getBoolean(resources.getString(R.string.smooth_time_progress_pref), false)
					&& skinManager.supportsAnimation();
			seekSpeed = skinManager.supportsAnimation() ? Integer.valueOf(prefs.getString("seek speed", "1")) : 1;
			reloadLayout();
		}
		checkMediaChange();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate compares this saved skin with the current one on restore.
		outState.putString("skin", SkinManager.getCurrentSkin(getApplicationContext()));
	}

	@Override
	public boolean onSearchRequested() {
		songMenuBar.close();
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(0, 0);
		// Toggles the search panel and returns false.
		if (searchLayout.getVisibility() != View.VISIBLE) {
			showSearch(false);
		} else {
			hideSearch();
		}
		Analytics.trackEvent(this, "Search", "open", "Playback-hardware", 0);
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
		View top = findViewById(skinManager.getId("top"));
		skinManager.attachTopView(top);
		IntentFilter f = new IntentFilter();
		// Broadcast actions from the services that PlaybackReceiver handles; they are registered
		// on every start and released in onStop.
		f.addAction("playstate");
		f.addAction("meta");
		f.addAction("complete");
		f.addAction("play failed");
		f.addAction("queue_updated");
		f.addAction("queue_save_progress");
		f.addAction("TRACK MISSING");
		f.addAction("complete app");
		f.addAction("show msg");
		f.addAction("scan queue finished");
		registerReceiver(playbackReceiver, new IntentFilter(f));

		if (ActivityStyler.isStorageMounted()) {
			// Storage came back after a disabled state: the queue id is reloaded, or the activity
			// closes with a toast when none exists.
			if (!serviceReady) {
				serviceReady = true;
				if (!loadQueueId(resources.getString(R.string.queue_id))) {
					Toast.makeText(this, R.string.insert_sd_card, Toast.LENGTH_LONG).show();
					unregisterReceiver(playbackReceiver);
					noStorage = true;
					finish();
					return;
				}
				setAllEnabled(true);
			}
			// Started before binding because the bind uses flag 0, which does not create the
			// service by itself.
			startService(new Intent(this, PlaybackService.class));
			bindService(new Intent().setClass(this, PlaybackService.class), serviceConnection, 0);
		} else {
			setAllEnabled(false);
			Toast.makeText(this, R.string.insert_sd_card, Toast.LENGTH_LONG).show();
		}

		bindService(new Intent().setClass(PlaybackActivity.this, ScanMediaService.class), scanServiceConnection, 0);
		IntentFilter sdFilter = new IntentFilter();
		sdFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		sdFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		sdFilter.addDataScheme("file");
		registerReceiver(mediaReceiver, sdFilter);
		// Loader 100 restarts on every start with null arguments, so the query uses sortOrder.
		getSupportLoaderManager().restartLoader(100, null, this);
		Analytics.start(this);
		Analytics.trackPage(this, "Playback");
		// checkNewMedia queries the media store off the UI thread.
		new Thread(new Runnable() {
			public void run() {
				checkNewMedia();
			}
		}).start();
	}

	/**
	 * Receivers and the playback binding are released only when onStart set them up, which the
	 * noStorage path skips. The service unbinds can fail if they never bound, so they are guarded.
	 */
	@Override
	protected void onStop() {
		// Every stop detaches the top view and closes the menu. Unbinding the scan service is
		// guarded with a catch.
		SkinManager.detachTopView(findViewById(skinManager.getId("top")));
		if (!noStorage) {
			// The UI state is saved before the views go away, so the next bindViews restores it.
			saveUiState();
			unregisterReceiver(playbackReceiver);
			unregisterReceiver(mediaReceiver);

			try {
				unbindService(serviceConnection);
			} catch (Exception e) {
				Logger.error("Playback", "Fail unbind playback service", e);
			}
			// Cleared at once, because unbinding does not call onServiceDisconnected.
			playbackService = null;
		}
		songMenuBar.close();

		try {
			unbindService(scanServiceConnection);
		} catch (Exception e) {
			Logger.error("Playback", "Fail unbind scan media service", e);
		}
		Analytics.stop(this);
		super.onStop();
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// Only the press is handled. The touch is recorded and trackballPressed makes the next
		// onItemClick play its row directly.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				handleTouch(gestureDetector, event);
				trackballPressed = true;
				break;
		}

		return super.onTrackballEvent(event);
	}

}
