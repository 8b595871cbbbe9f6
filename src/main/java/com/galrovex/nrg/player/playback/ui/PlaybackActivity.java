/*
 * Runs the main playback screen: it inflates a skin-supplied layout, binds to the playback and
 * media-scan services through their AIDL binder proxies, and shows the current queue in a
 * cursor-backed list with transport, repeat/shuffle, rating, search and cover-art controls.
 * Startup goes from onCreate through restoreSkinState (skin check, worker threads, controllers,
 * layout, views); then onStart starts and binds the services. Once the playback service connects,
 * reloadQueue applies the pending queueMode, and the loader keyed by activityHash hands a cursor
 * to onDataLoaded, which swaps it into QueueAdapter. Many service calls and slow lookups run on
 * six HandlerThreads or AsyncTasks and post their results back with runOnUiThread, while service
 * broadcasts such as meta, playstate and queue_updated drive refreshes. playingPosition,
 * queueMode, coverShown and expanded are the state these paths share.
 */
package com.galrovex.nrg.player.playback.ui;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.ads.AdsController;
import com.galrovex.nrg.player.ads.AdsManager;
import com.galrovex.nrg.player.ads.ui.OfflineAdActivity;
import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.billing.LicenseHelper;
import com.galrovex.nrg.player.billing.result.handler.ActivityResultHandler;
import com.galrovex.nrg.player.control.ControlNotifier;
import com.galrovex.nrg.player.equalizer.logic.EqualizerHelper;
import com.galrovex.nrg.player.equalizer.ui.EqualizerActivity;
import com.galrovex.nrg.player.library.LibraryAnalytics;
import com.galrovex.nrg.player.library.browser.file.ui.FileBrowserFragment;
import com.galrovex.nrg.player.library.browser.playlist.browse.ui.PlaylistBrowserActivity;
import com.galrovex.nrg.player.library.browser.ui.MusicLibraryActivity;
import com.galrovex.nrg.player.library.cover.cache.BitmapHelper;
import com.galrovex.nrg.player.library.cover.cache.CoverCache;
import com.galrovex.nrg.player.library.media.store.MediaStoreHelper;
import com.galrovex.nrg.player.library.model.Song;
import com.galrovex.nrg.player.library.scanner.LibraryScanner;
import com.galrovex.nrg.player.library.scanner.MediaScanner;
import com.galrovex.nrg.player.library.scanner.ScanMediaInterface;
import com.galrovex.nrg.player.library.scanner.ScanMediaService;
import com.galrovex.nrg.player.library.system.SystemMediaManager;
import com.galrovex.nrg.player.library.system.SystemSongInfo;
import com.galrovex.nrg.player.library.system.ui.GetWriteFilesPermissionActivity;
import com.galrovex.nrg.player.playback.PlaybackEvents;
import com.galrovex.nrg.player.playback.actions.QueueActions;
import com.galrovex.nrg.player.playback.loader.PlaybackLoader;
import com.galrovex.nrg.player.playback.loader.PlaylistDetails;
import com.galrovex.nrg.player.playback.loader.PlaylistLoadResult;
import com.galrovex.nrg.player.playback.logic.background.IPlaybackService;
import com.galrovex.nrg.player.playback.logic.background.PlaybackService;
import com.galrovex.nrg.player.playback.logic.settings.PlaybackSettings;
import com.galrovex.nrg.player.playback.rating.RatingIconProvider;
import com.galrovex.nrg.player.playback.ui.controller.PlaybackController;
import com.galrovex.nrg.player.playback.ui.controller.QueueSongMenu;
import com.galrovex.nrg.player.playback.ui.controller.RepeatShuffleController;
import com.galrovex.nrg.player.playback.ui.controller.TimeController;
import com.galrovex.nrg.player.playback.ui.dialog.ContextMenuHolder;
import com.galrovex.nrg.player.playback.ui.dialog.RatingDialog;
import com.galrovex.nrg.player.playback.ui.dialog.SongContextDialog;
import com.galrovex.nrg.player.settings.ui.activity.SettingsActivity;
import com.galrovex.nrg.player.setup.wizard.SetupHelper;
import com.galrovex.nrg.player.utils.AppLog;
import com.galrovex.nrg.player.utils.CacheUtils;
import com.galrovex.nrg.player.utils.DeviceUtils;
import com.galrovex.nrg.player.utils.activity.ActivityRestarter;
import com.galrovex.nrg.player.utils.activity.NrgFragmentActivity;
import com.galrovex.nrg.player.utils.db.CursorUtils;
import com.galrovex.nrg.player.utils.db.MediaStoreContract;
import com.galrovex.nrg.player.utils.store.StoreLinks;
import com.galrovex.nrg.player.utils.ui.ListScrollHelper;
import com.galrovex.nrg.player.utils.ui.LoaderHelper;
import com.galrovex.nrg.player.utils.ui.ProgressDialogFactory;
import com.galrovex.nrg.player.utils.ui.ThemeHelper;
import com.galrovex.nrg.player.utils.ui.anim.Rotate3dAnimation;
import com.galrovex.nrg.player.utils.ui.anim.RotationListener;
import com.galrovex.nrg.player.utils.ui.dialog.ActionListener;
import com.galrovex.nrg.player.utils.ui.dialog.ConfirmDialog;
import com.galrovex.nrg.player.utils.ui.dialog.ListDialog2;
import com.galrovex.nrg.player.utils.ui.dialog.WaitDialog;
import com.galrovex.nrg.player.utils.ui.menu.OverflowMenu;
import com.galrovex.nrg.skins.SkinController;
import com.galrovex.nrg.skins.network.NetworkChecker;
import com.galrovex.nrg.skins.ui.dragndrop.DragSortListView;
import com.galrovex.nrg.skins.ui.quickscroll.QuickScrollController;
import com.galrovex.nrg.skins.ui.quickscroll.QuickScrollSection;
import com.galrovex.nrg.skins.utils.ErrorInfo;
import com.galrovex.nrg.skins.utils.ImageCacheUtils;
import com.galrovex.nrg.skins.utils.ImageUtils;
import com.galrovex.nrg.skins.utils.ResultCallback;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Random;

/**
 * Main playback screen.
 *
 * Shows the current queue, playback controls and, if the skin supports it, a cover art
 * view that can be switched with the song list.
 *
 * This activity also binds to <code>PlaybackService</code> and <code>ScanMediaService</code>.
 */
public class PlaybackActivity extends NrgFragmentActivity implements LoaderManager.LoaderCallbacks,
		AdapterView.OnItemClickListener, PlaybackController.Listener, SkinController.SkinListener {

	/**
	 * Last content URI opened from an external intent; being static it outlives this instance, so
	 * handleIntent can skip a URI it already queued.
	 */
	private static Uri lastUri;
	/**
	 * Format strings for the track info panel, read from resources the first time SongInfoUpdater
	 * needs them and then shared by every later instance because they are static.
	 */
	private static String bitrateFormat;
	private static String sampleRateFormat;
	private static String sizeFormat;

	// sort orders which support quick scroll by first letter
	private static final ArrayList<String> sortOrders = new ArrayList<String>()
	{{
		// Only these two orders give scrollTitleAt a first letter (artist or title);
		// updateScrollAdapter enables the quick scroller only when the current order is in this
		// list, so these strings must match the ones written by showSortDialog character for
		// character.
		add( "artist_title COLLATE NOCASE ASC,album_title COLLATE NOCASE ASC,order_number ASC,song_title COLLATE NOCASE ASC" );
		add( "song_title COLLATE NOCASE ASC,artist_title COLLATE NOCASE ASC,album_title COLLATE NOCASE ASC,order_number ASC" );
	}};

	/**
	 * Draws the current song, playlist info and cover/list state; created in initTimeController
	 * and replaced each time initViews runs, including on layout rebuilds.
	 */
	private PlaybackController playbackController;
	/**
	 * touchDownX is the x of the last touch inside the queue list, read by onItemClick to tell a
	 * rating tap from a play tap; touchRawX is the raw screen x of the last touch on the
	 * current-song row.
	 */
	private int touchDownX;
	private int touchRawX;
	// time when list item was selected last time
	private long lastScrollTime;
	/**
	 * True while the list fills the screen with the controls hidden; toggleExpand flips it,
	 * saveViewState persists it as expand, and drag reordering and drag handles follow it.
	 */
	private boolean expanded;
	// flag indicating if scrolling started by user tap
	private boolean userScrolling;
	/**
	 * Becomes true once finish() has shown the exit ad instead of finishing, so the next finish()
	 * call goes straight to super.finish.
	 */
	private boolean finishing;
	/**
	 * Set once the startup ad has been shown from the service connection, so a later rebind of the
	 * same instance does not show it again.
	 */
	private boolean adsShownOnStart;
	/**
	 * Lets one finish() call skip the exit ad; it is set before leaving for the skin store or the
	 * offline ad screen and cleared by the next finish().
	 */
	private boolean skipExitCheck;

	// worker threads
	private HandlerThread mainCheckThread;
	/**
	 * Each HandlerThread below has one Handler on its looper, and a Runnable posted to a handler
	 * runs in order on that thread; all six are created together in startWorkerThreads and quit
	 * together in quitThreads.
	 */
	private Handler mainCheckHandler;
	private HandlerThread songUpdateThread;
	private Handler songUpdateHandler;
	private HandlerThread lowPriorityThread;
	private Handler lowPriorityHandler;
	private HandlerThread playbackThread;
	private Handler playbackHandler;
	private HandlerThread queueThread;
	private Handler queueHandler;
	private HandlerThread gcThread;
	private Handler gcHandler;

	/**
	 * Gets every activity result first in onActivityResult; when it claims one, the request codes
	 * handled there are not looked at.
	 */
	private ActivityResultHandler shareHelper;

	// search
	private ViewGroup searchLayout;
	private EditText searchField;

	// repeat / shuffle
	private ImageView repeatButton;
	private ImageView shuffleButton;
	private TextView repeatText;
	private TextView shuffleText;

	// buttons
	private View playlistsButton;
	private View equalizerButton;

	// cover art
	private ViewGroup artLayout;
	/**
	 * The cover fields stay null when the skin has no art_layout, which is why cover code checks
	 * artLayout before touching them.
	 */
	private ImageView artView;
	private ImageView switchButton;
	/**
	 * Platform fade-in, reused both for the big cover and for the small list background whenever a
	 * new cover is shown.
	 */
	private Animation fadeInAnimation;

	// playback track info
	private TextView trackInfoType;
	/**
	 * Track info views exist only in skins that provide track_info_type; the other three are
	 * looked up only when it is present, so the code tests trackInfoType alone before using any of
	 * them.
	 */
	private TextView trackInfoBitrate;
	private TextView trackInfoSampleRates;
	private TextView trackInfoFileSize;

	// settings
	private Resources resources;
	private SharedPreferences preferences;

	private ViewGroup helpLayout;
	// should Add button have icon shaking before user press it
	private boolean addPressed;
	/**
	 * Position to start at when a whole new queue is set in queue mode 4; taken from the library
	 * result or set to 0 when switching playlists, and reset to 0 after setQueueAndPlay succeeds.
	 */
	private int playPosition;
	/**
	 * Path of the cover now shown; applySongInfo compares it with the service's path to avoid
	 * reloading the same image, while clearCoverArt and recreateLayout set it to null so the next
	 * update loads again.
	 */
	private String currentCoverPath;
	/**
	 * True after showInsertSdCardAndFinish; onStop then skips saving view state, unregistering
	 * receivers and unbinding the playback service.
	 */
	private boolean launchAborted;

	// loaded icons id
	private int playIconRes;
	/**
	 * Skin drawable ids for the play and pause states, loaded by loadButtonIcons; eqColorPart is
	 * the equalizer label's part value read once for skin type 0 and combined with the on/off
	 * state in applyEqualizerIcon.
	 */
	private int pauseIconRes;
	private int eqColorPart;

	// controllers
	private EqualizerHelper equalizerManager;
	private CoverCache coverLoader;
	private PlaybackSettings playbackSettings;

	// Layouts
	private ControlLayouts controlLayouts;
	private ListView queueList;
	private View trackListLayout;
	private ImageView artListBackground;
	private QueueActions queueActions;

	// overflow menu
	private OverflowMenu optionsMenu;

	/**
	 * trialIcon is the remove-ads button, shown only in pro builds without a licence;
	 * trialBackground is tinted once and reused, so the colour picked in updateRemoveAdsButton
	 * stays the same for the life of this instance.
	 */
	private TextView trialIcon;
	private Drawable trialBackground;
	/**
	 * Icon id last set on playButton; compared before setImageResource so the image is not reset
	 * needlessly, and zeroed by recreateLayout so the new button always receives an icon.
	 */
	private int currentPlayIcon;

	private ImageView playButton;
	private ImageView previousButton;
	private ImageView nextButton;
	private View bottomButtonsLayout;
	private View addButton;
	private View deleteButton;

	/**
	 * True when the skin has no time_layout; such skins keep time and repeat/shuffle inside a list
	 * LCD panel, and toggleExpand swaps that panel's background instead of hiding layouts.
	 */
	private boolean useListLcd;

	/**
	 * playbackService is null until the connection reports in and again after a disconnect or
	 * onStop, so callers either test it for null or catch the failure of the call.
	 */
	private ServiceConnection playbackConnection;
	private IPlaybackService playbackService;
	private ServiceConnection scanConnection;
	private ScanMediaInterface scanService;
	/**
	 * scanDialog is shown while the service scans the queue and dismissed on scan queue finished;
	 * licenseDialog is the progress dialog of an online skin licence check and is consulted when
	 * the check result broadcast arrives.
	 */
	private WaitDialog scanDialog;
	private WaitDialog licenseDialog;

	/**
	 * Last known play state, written on the low-priority thread in updatePlayPauseButton and read
	 * on the UI thread to show the paused time display.
	 */
	private boolean isPlayingFlag;
	/**
	 * searchQuery and openedFromFile describe a queue requested by the launching intent;
	 * reloadQueue clears them after the first reload so later reloads do not repeat the search or
	 * the file open.
	 */
	private String searchQuery;
	private boolean openedFromFile;
	/**
	 * Set by an auto_shuffle intent extra; the first reload with a bound service and a non-empty
	 * queue turns shuffle on, skips to the next song and clears it.
	 */
	private boolean autoShuffle;
	/**
	 * Tells applySortOrder how to fill the queue on the next reload: 0 appends the shared songs, 1
	 * loads playlistId, 2 re-queries with the sort order, 3 runs the search query, 4 replaces the
	 * queue with the shared songs and plays. applySortOrder resets it to 2 after every use.
	 */
	private int queueMode;
	private int playlistId;
	/**
	 * Boxed so null can mean not read yet; the previous button reads the preference lazily and the
	 * preference listener keeps it current afterwards.
	 */
	private Boolean returnToBeginPref;
	private boolean wakeScreen;
	/**
	 * Orientation at creation, also stored as last_orientation and compared against the stored
	 * value in onConfigurationChanged.
	 */
	private int orientation;

	/**
	 * Loader id for the queue loader; fixed at construction so every notifyQueueChanged restarts
	 * the same loader instead of adding a new one.
	 */
	private final int activityHash = hashCode();

	// playing song position
	private int playingPosition = -1;

	// position to delete from sd
	private int pendingDeletePosition = -1;

	/**
	 * Registered in onStart (the media receiver only when startPlaybackServices does not abort)
	 * and unregistered in onStop unless the launch was aborted.
	 */
	private BroadcastReceiver queueReceiver = new PlaybackEventReceiver();
	private BroadcastReceiver mediaReceiver = new MediaStateReceiver();
	private BroadcastReceiver licenseReceiver = new LicenseChangeReceiver();
	/**
	 * Set when a pro build lacks a valid licence or when the service reports complete app; it
	 * enables both the startup ad on service connection and the exit ad in finish().
	 */
	private boolean startupAdPending = false;
	/**
	 * Mirror of the rotate screen preference; while true, onConfigurationChanged rebuilds the
	 * layout on every configuration change.
	 */
	private boolean rotateScreen = true;

	/**
	 * These controllers draw the repeat/shuffle and time UI and get the playback proxy through
	 * updateControllersService whenever the service binds or the layout is rebuilt.
	 */
	private RepeatShuffleController repeatShuffleController = new RepeatShuffleController();

	private TimeController timeController = new TimeController();

	// scroll with gestures
	protected QuickScrollController scrollController = new QuickScrollController();

	// avoid checking storage availability on first bind
	private boolean firstBindPending = true;

	/**
	 * True while the track list is in front and false while the cover art is; showCoverArt and
	 * showPlaylistView set it, and saveViewState stores its inverse as show_cover.
	 */
	private boolean coverShown = true;

	/**
	 * Supplies every layout, id, drawable, animation and typeface from the active skin package, so
	 * view lookups go through skinManager.getId rather than fixed R ids.
	 */
	private SkinController skinManager = new SkinController();

	/**
	 * Receives shuffle and repeat mode changes only while resumed; it is added in onResume and
	 * removed in onPause.
	 */
	private PlaybackSettings.ShuffleModeListener playbackListener = new PlaybackModeListener();
	private SongContextDialog songContextDialog = new SongContextDialog( "playback screen context menu" );
	private ContextMenuHolder contextMenuHolder = new ContextMenuHolder();

	/**
	 * Reacts to preference edits made elsewhere, such as in settings, from the moment
	 * loadPreferences registers it until onDestroy unregisters it.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key ) {
			// Keys are resource strings, so each branch compares the changed key with the resolved
			// string rather than a constant.
			if ( resources.getString( R.string.sound_indicator_pref ).equals( key ) ) {
				repeatShuffleController.applyPreferences( preferences );

			} else if ( resources.getString( R.string.prev_return_to_begin_pref ).equals( key ) ) {
				returnToBeginPref = preferences.getBoolean( key, true );

			} else if ( resources.getString( R.string.ui_color_pref ).equals( key ) ||
					resources.getString( R.string.ui_package ).equals( key ) ) {

				// A colour or skin package change only marks the skin for reload; nothing is
				// rebuilt here.
				skinManager.setNeedsReload( true );

			} else if ( resources.getString( R.string.rotate_screen_pref ).equals( key ) ) {
				rotateScreen = preferences.getBoolean( key, true );
				DeviceUtils.refreshOrientation( PlaybackActivity.this );

			} else if ( resources.getString( R.string.valid_key ).equals( key ) ) {
				// The button update goes through runOnUiThread, which runs it at once when already
				// on the main thread and posts it otherwise.
				runOnUiThread( new Runnable() {
					@Override
					public void run() {
						updateRemoveAdsButton();
					}
				} );

			} else if ( resources.getString( R.string.wake_screen_pref ).equals( key ) ) {
				wakeScreen = preferences.getBoolean( key, false );
				if (wakeScreen) {
					// FLAG_KEEP_SCREEN_ON holds the display on only while this window is visible;
					// clearing it returns to the normal screen timeout.
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		}
	};

	/**
	 * Used by showBackgroundAds; nextInt(1) can only return 0, so that part of the check passes on
	 * every call and canShow decides.
	 */
	private Random random = new Random();

	/**
	 * Raw LoaderCallbacks signature; the only loader made in onCreateLoader is a PlaybackLoader,
	 * so the result is cast to PlaylistLoadResult and handed to onDataLoaded.
	 */
	@Override
	public void onLoadFinished( Loader loader, Object result ) {
		onDataLoaded( loader, (PlaylistLoadResult) result );
	}

	/**
	 * The shared song list lives in a static of MediaStoreHelper so other screens can hand paths
	 * to this one; applySortOrder reads it for modes 0 and 4, handleIntent and the playlist
	 * switches write it, and onPause sets it to null.
	 */
	public static void setSharedSongs( ArrayList<String> songs ) {
		MediaStoreHelper.sharedSongs = songs;
	}

	public static ArrayList<String> getSharedSongs() {
		return MediaStoreHelper.sharedSongs;
	}

	/**
	 * Every step after restoreSkinState needs the views and preferences it sets up, so they run
	 * only when it returns true; on a skin restart or a missing saved queue the activity is
	 * already finishing.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		if ( restoreSkinState( savedInstanceState ) ) {

			initStateFromBundle( savedInstanceState );

			checkOfflineAds();

			showStartupAds();

			checkSkinLicense();
		}
	}

	protected void initStateFromBundle( Bundle savedInstanceState ) {
		finishing = false;
		if ( savedInstanceState == null ) {
			adsShownOnStart = false;
		}
	}

	/**
	 * returns true if the screen was initialized, false if it restarts itself with new skin
	 * or finishes because there is no saved queue state
	 */
	protected boolean restoreSkinState( Bundle savedInstanceState ) {
		// Order matters: the skin is set up before threads and controllers, controllers before
		// hasSavedState is asked, and loadPreferences before inflateLayout reads wakeScreen and
		// initViews reads preferences.
		boolean restored = false;
		if ( handleSkinChange( savedInstanceState ) ) {
			startWorkerThreads();

			bindControllers();

			// Without a saved queue the screen cannot be built, so it sets the default queue mode,
			// shows the SD card message and finishes.
			if ( !playbackSettings.hasSavedState() ) {
				setDefaultQueueMode();
				showInsertSdCardAndFinish();
			} else {
				loadPreferences();
				inflateLayout();
				initServiceConnections();
				initViews( savedInstanceState );
				restored = true;
			}
		}
		return restored;
	}

	/**
	 * Main check and low-priority UI threads run at background priority, song updates at
	 * foreground, and the playback, queue and gc threads at audio priority; every handler must
	 * exist before any listener or service callback posts to it, which is why this runs before the
	 * views are set up.
	 */
	private void startWorkerThreads() {
		mainCheckThread = new HandlerThread( "main check updates", Process.THREAD_PRIORITY_BACKGROUND );
		mainCheckThread.start();
		mainCheckHandler = new Handler( mainCheckThread.getLooper() );
		// create thread for updating song info
		songUpdateThread = new HandlerThread( "song updates", Process.THREAD_PRIORITY_FOREGROUND );
		songUpdateThread.start();
		songUpdateHandler = new Handler( songUpdateThread.getLooper() );
		// create thread for low priority ui updates
		lowPriorityThread = new HandlerThread( "low priorityUi", Process.THREAD_PRIORITY_BACKGROUND );
		lowPriorityThread.start();
		lowPriorityHandler = new Handler( lowPriorityThread.getLooper() );
		// create thread for playback actions
		playbackThread = new HandlerThread( "playback thread", Process.THREAD_PRIORITY_AUDIO );
		playbackThread.start();
		playbackHandler = new Handler( playbackThread.getLooper() );
		// create thread for queue actions
		queueThread = new HandlerThread( "queue thread", Process.THREAD_PRIORITY_AUDIO );
		queueThread.start();
		queueHandler = new Handler( queueThread.getLooper() );
		gcThread = new HandlerThread( "gc thread", Process.THREAD_PRIORITY_AUDIO );
		gcThread.start();
		gcHandler = new Handler( gcThread.getLooper() );
	}

	/**
	 * On the very first launch the help/loading overlay is shown instead of an ad; otherwise the
	 * startup ad is shown unless AdsManager reports it already shown. Both ad managers are
	 * initialised either way.
	 */
	protected void showStartupAds() {
		if ( isFirstLaunch() ) {
			showLoadingLayout();

		} else if ( !AdsManager.wasStartupShown( this, preferences ) ) {
			AdsManager.showStartup( this, preferences );
		}
		AdsManager.init( skinManager, this );
		AdsController.init( this );
	}

	/**
	 * First launch means the music_dirs_list key has never been written to preferences.
	 */
	protected boolean isFirstLaunch() {
		final String musicDirListPref = resources.getString( R.string.music_dirs_list );
		return !preferences.contains( musicDirListPref );
	}

	/**
	 * Shows the help overlay and stops the add button's shake animation so the two are not seen
	 * together.
	 */
	protected void showLoadingLayout() {
		helpLayout.setVisibility( View.VISIBLE );
		if ( addButton != null ) {
			addButton.clearAnimation();
		}
	}

	/**
	 * Pro builds set up the licence locally, decide about startup ads and start the setup wizard;
	 * other builds ask LicenseHelper to check the licence instead.
	 */
	protected void checkOfflineAds() {
		if ( StoreLinks.isProBuild() ) {
			LicenseHelper.initLicense();

			checkAdsOnStart();

			SetupHelper.start( this );
		} else {
			LicenseHelper.checkLicense( this );
		}
	}

	/**
	 * launchAborted tells onStop to skip cleanup that only a full start performs.
	 */
	protected void showInsertSdCardAndFinish() {
		Toast.makeText( this, R.string.insert_sd_card, Toast.LENGTH_LONG ).show();
		launchAborted = true;
		finish();
	}

	/**
	 * The keep-screen-on flag is set before the content view; the layout comes from the skin's
	 * playback layout rather than an app resource, and RGBA_8888 requests a 32-bit window surface.
	 */
	protected void inflateLayout() {
		if (wakeScreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		setContentView( skinManager.inflate( "playback", (ViewGroup) null ) );

		getWindow().setFormat( PixelFormat.RGBA_8888 );
	}

	protected void setDefaultQueueMode() {
		queueMode = 1;
		playlistId = -1;
	}

	/**
	 * Gets the singletons for equalizer, queue settings and cover cache and a QueueActions bound
	 * to this activity; resources is cached here because later steps such as isFirstLaunch read
	 * it.
	 */
	protected void bindControllers() {
		equalizerManager = EqualizerHelper.getInstance( this );
		playbackSettings = PlaybackSettings.getInstance( this );
		coverLoader = CoverCache.getInstance( this );
		queueActions = new QueueActions( this );
		resources = getResources();
	}

	/**
	 * adjusts and checks skin change
	 * returns true if no skin change occurred, false if change occurred and restart performed.
	 */
	private boolean handleSkinChange( Bundle savedInstanceState ) {
		// On a fresh start the current package is used as is. On recreation the package saved in
		// onSaveInstanceState is compared with the current one, and a difference finishes and
		// restarts the activity instead of restoring views built for the old skin; an empty saved
		// value falls back to this app's own package.
		String currentUiPackage = SkinController.getCurrentPackage( getApplicationContext() );
		String newUiPackage;
		if ( savedInstanceState == null ) {
			newUiPackage = currentUiPackage;

		} else {
			newUiPackage = savedInstanceState.getString( "skin" );
			if ( TextUtils.isEmpty( newUiPackage ) ) {
				newUiPackage = getPackageName();
			}
			if ( !newUiPackage.equals( currentUiPackage ) ) {
				finish();
				ActivityRestarter.restart( this );
				return false;
			}
		}
		// Skin setup order: load the package, register for skin events, apply its theme, reset,
		// init the image cache, then bind the activity.
		skinManager.init( getApplicationContext(), newUiPackage );
		skinManager.setListener( (SkinController.SkinListener) this );

		ThemeHelper.applyTheme( this, skinManager );
		skinManager.reset();

		ImageCacheUtils.init( this, getSupportFragmentManager() );

		skinManager.bindActivity( this );
		return true;
	}

	/**
	 * A check is needed when the installed skin is invalid or due for validation. Offline, only an
	 * invalid skin raises the no-internet dialog, while a valid one due for revalidation is left
	 * alone; online, a progress dialog opens, the skin is marked validated, and the verdict comes
	 * back in the skin_license_check_finished broadcast.
	 */
	private void checkSkinLicense() {
		if ( SkinController.isSkinPresent( this, skinManager.getCurrentSkin() ) ) {
			boolean isValid = SkinController.isSkinValid( this, skinManager.getCurrentSkin() );
			boolean canCheck = SkinController.isValidationRequired( this, skinManager.getCurrentSkin() );

			if ( !isValid || canCheck ) {
				// need license check

				if ( !NetworkChecker.isOnline( this ) ) {
					if ( !isValid ) {
						// offline and skin license invalid
						showNoInternetDialog();
					}
				} else {
					showLicenseCheckDialog();
					SkinController.markValidated( this, skinManager.getCurrentSkin() );
				}
			}
		}
	}

	/**
	 * Cancelling the progress dialog picks the next step: a skin never valid gets the proceed
	 * dialog, a skin valid before but invalid now gets the fail dialog, and a valid skin just
	 * continues.
	 */
	private void showLicenseCheckDialog() {
		String title = getResources().getString( R.string.dlg_ttl_skin_license_check );
		licenseDialog = ProgressDialogFactory.create( this, title, "" );
		licenseDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel( DialogInterface dialog ) {
				if ( !SkinController.isEverValid( PlaybackActivity.this, skinManager.getCurrentSkin() ) ) {
					// first time, show proceed license check dialog
					showLicenseProceedDialog();

				} else if ( !SkinController.isSkinValid( PlaybackActivity.this, skinManager.getCurrentSkin() ) ) {
					showLicenseFailDialog();
				}
			}
		} );
		licenseDialog.show();
	}

	/**
	 * Positive reruns the check only when the skin has been valid at some point; negative opens
	 * the skin store. Both listeners return false.
	 */
	protected void showLicenseProceedDialog() {
		int title = R.string.dlg_ttl_skin_license_check;
		int message = R.string.dlg_msg_license_check_progress;
		ConfirmDialog dialog = new ConfirmDialog( this, title, message );
		dialog.setCancelable( false );
		dialog.setPositiveText( R.string.dlg_btn_try );
		dialog.setNegativeText( R.string.later );
		dialog.setActionListener( new ActionListener() {
			@Override
			public boolean onPositive( String value ) {
				if ( SkinController.isEverValid( PlaybackActivity.this, skinManager.getCurrentSkin() ) ) {
					checkSkinLicense();
				}
				return false;
			}

			@Override
			public boolean onNegative( String value ) {
				ListScrollHelper.openSkinStore( skinManager, PlaybackActivity.this );
				return false;
			}
		} );
		dialog.show();
	}

	/**
	 * Positive reruns the whole licence check, which raises this dialog again if the device is
	 * still offline and the skin invalid; negative opens the skin store.
	 */
	private void showNoInternetDialog() {
		int title = R.string.dlg_ttl_no_internet;
		int message = R.string.dlg_msg_no_internet_to_check_skin_license;
		ConfirmDialog dialog = new ConfirmDialog( this, title, message );

		dialog.setCancelable( false );
		dialog.setPositiveText( R.string.dlg_btn_try );
		dialog.setNegativeText( R.string.later );
		dialog.setActionListener( new ActionListener() {
			@Override
			public boolean onPositive( String value ) {
				checkSkinLicense();
				return false;
			}

			@Override
			public boolean onNegative( String value ) {
				ListScrollHelper.openSkinStore( skinManager, PlaybackActivity.this );
				return false;
			}
		} );
		dialog.show();
	}

	/**
	 * Buying sets skipExitCheck so the following finish() leaves without the exit ad, opens the
	 * store for the current skin with both its mobile and web links, and closes the screen.
	 */
	private void showLicenseFailDialog() {
		int title = R.string.dlg_ttl_skin_license_check;
		int message = R.string.dlg_msg_license_check_fail;
		ConfirmDialog dialog = new ConfirmDialog( this, title, message );

		dialog.setCancelable( false );
		dialog.setPositiveText( R.string.buy );
		dialog.setNegativeText( R.string.later );
		dialog.setActionListener( new ActionListener() {
			@Override
			public boolean onPositive( String value ) {
				skipExitCheck = true;
				String mobileSkinUrl = StoreLinks.mobileSkinUrl( PlaybackActivity.this, skinManager.getCurrentSkin() );
				String webSkinUrl = StoreLinks.webSkinUrl( PlaybackActivity.this, skinManager.getCurrentSkin() );
				DeviceUtils.openSkinStore( PlaybackActivity.this, mobileSkinUrl, webSkinUrl );
				finish();
				return false;
			}

			@Override
			public boolean onNegative( String value ) {
				ListScrollHelper.openSkinStore( skinManager, PlaybackActivity.this );
				return false;
			}
		} );
		dialog.show();
	}

	/**
	 * Runs before the services are bound, so the intent's search query, file data and auto_shuffle
	 * flag are already turned into queueMode, shared songs and autoShuffle by the time the
	 * playback service connects.
	 */
	private void initServiceConnections() {
		shareHelper = new ActivityResultHandler();
		searchQuery = getIntent().getStringExtra( SearchManager.QUERY );
		if ( searchQuery != null ) {
			queueMode = 3;
		}
		handleIntent( getIntent() );
		if ( getIntent().getStringExtra( "auto_shuffle" ) != null ) {
			autoShuffle = true;
		}

		playbackConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected( ComponentName className, IBinder service ) {
				onPlaybackServiceBound( service );
				// The second argument is true for every order except the default, so a non-default
				// sort is reapplied on the service and the list reloaded on each connection.
				reloadQueue( playbackSettings.getSortOrder(),
						!"order_number ASC,song_title COLLATE NOCASE ASC".equals( playbackSettings.getSortOrder() ) );

				// The startup ad shows at most once per instance, only when pending and not over
				// the help overlay; nextInt(1) always gives 0, so the ads-disabled setting
				// decides, and isPlaying is read on the UI thread so the ad knows whether playback
				// is stopped.
				if ( startupAdPending && !adsShownOnStart && !isHelpVisible() ) {
					adsShownOnStart = true;
					Random rand = new Random();
					boolean isAdsNeeded = !AdsManager.isAdsDisabled( PlaybackActivity.this, preferences );
					if ( rand.nextInt( 1 ) == 0 && isAdsNeeded ) {
						try {
							final IPlaybackService localService = playbackService;
							runOnUiThread( new Runnable() {
								@Override
								public void run() {
									try {
										boolean isPlaying = localService.isPlaying();
										AdsController.show( PlaybackActivity.this, PlaybackActivity.this, false, !isPlaying, 1 );
									} catch ( RemoteException ex ) {
										AppLog.error( "Playback", "Fail to show ads", ex );
									}
								}
							} );
						} catch ( Exception ex ) {
							AppLog.error( "Playback", "Fail check if a song playing", ex );
						}
					}
				}

				// Unless the intent carries not fresh launch, the play-on-start preference is
				// honoured on the playback thread, and only when nothing is already playing.
				Intent intent = getIntent();
				if ( intent != null && !intent.getBooleanExtra( "not fresh launch", false ) ) {
					playbackHandler.post( new Runnable() {
						@Override
						public void run() {
							try {
								if ( !playbackService.isPlaying() ) {
									SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( PlaybackActivity.this );
									if ( prefs.getBoolean( getResources().getString( R.string.play_on_start_pref ), false ) ) {
										playbackService.play();
									}
								}
							} catch ( Exception ex ) {
								AppLog.error( "Playback", "Fail check if song playing", ex );
							}
						}
					} );
				}
			}

			@Override
			public void onServiceDisconnected( ComponentName className ) {
				playbackService = null;
			}
		};

		scanConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected( ComponentName className, IBinder service ) {
				// A scan of type 1 in progress shows a wait dialog, but only while the activity is
				// visible and the dialog is not already up; otherwise any open dialog is closed.
				scanService = ScanMediaInterface.Stub.asInterface( service );
				try {
					if ( scanService.isScanning() && 1 == scanService.getScanType() ) {
						if ( scanDialog == null ) {
							scanDialog = new WaitDialog( PlaybackActivity.this, R.string.please_wait );
						}
						if ( ImageUtils.isActivityVisible( PlaybackActivity.this ) && !scanDialog.isShowing() ) {
							scanDialog.show();
						}
					} else if ( scanDialog != null && scanDialog.isShowing() ) {
						scanDialog.dismiss();
					}
				} catch ( Exception ex ) {
					AppLog.error( "Playback", "Fail show dialog for scaning queue", ex );
				}
			}

			@Override
			public void onServiceDisconnected( ComponentName className ) {
				scanService = null;
			}
		};
	}

	/**
	 * Wraps the binder in the proxy, then hands it to the controllers that query position, time
	 * and modes.
	 */
	private void onPlaybackServiceBound( IBinder service ) {
		playbackService = IPlaybackService.Stub.asInterface( service );

		updateControllersService();
	}

	private void updateControllersService() {
		// service should be available for this components
		repeatShuffleController.setService( playbackService );
		timeController.setService( playbackService );
	}

	/**
	 * Only pro builds without a valid licence queue the startup and exit ads; the remove-ads
	 * button is refreshed in any pro build.
	 */
	private void checkAdsOnStart() {
		if ( StoreLinks.isProBuild() ) {
			if ( !LicenseHelper.isLicenseValid( this ) ) {
				startupAdPending = true;
			}
			updateRemoveAdsButton();
		}
	}

	/**
	 * Called from the preference listener, the licence receiver, onResume and layout rebuilds;
	 * repeated calls only reset visibility, listener, background and text, and the cached
	 * background keeps its first colour.
	 */
	private void updateRemoveAdsButton() {
		if ( StoreLinks.isProBuild() ) {
			if ( !LicenseHelper.isLicensed() ) {
				trialIcon.setVisibility(View.VISIBLE);
				trialIcon.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						skipExitCheck = true;
						startActivity( new Intent( PlaybackActivity.this, OfflineAdActivity.class ) );
					}
				} );
				if (trialBackground == null ) {
					trialBackground = skinManager.getDrawable("trial_background_mask");
					Random rand = new Random();
					int color;
					// nextInt() may be negative, and a negative odd value gives -1 here, so every
					// odd number selects green and every even one orange, about half each.
					if (rand.nextInt() % 2 == 0) {
						color = R.color.ads_buy_button_color_orange;
					}
					else {
						color = R.color.ads_buy_button_color_green;
					}
					trialBackground.setColorFilter( ContextCompat.getColor(this, color), PorterDuff.Mode.SRC_IN);
				}
				// setBackground exists from API 16; older releases use setBackgroundDrawable.
				if (Build.VERSION.SDK_INT >= 16) {
					trialIcon.setBackground( trialBackground );
				}
				else {
					//noinspection deprecation
					trialIcon.setBackgroundDrawable(trialBackground);
				}
				trialIcon.setText( getResources().getString( R.string.ads_button_remove_ads_short ) );
			} else {
				trialIcon.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * A running instance handles only view intents and play-from-search; the search action sets
	 * mode 3 and the query before handleIntent, which can still switch the mode to 4 when the
	 * intent has data.
	 */
	@Override
	protected void onNewIntent( Intent intent ) {
		super.onNewIntent( intent );
		String action = intent.getAction();
		if ( Intent.ACTION_VIEW.equals( action ) ) {
			handleIntent( intent );

		} else if ( MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH.equals( action ) ) {
			queueMode = 3;
			searchQuery = intent.getStringExtra( SearchManager.QUERY );
			handleIntent( intent );
		}
	}

	/**
	 * Turns an intent's file into the shared song list: the path is resolved and scanned into the
	 * media store, and a new non-empty data URI switches the queue to mode 4 with that one path.
	 * Because a non-empty path clears lastUri first, the duplicate check only applies when no path
	 * was found. The handled intent is replaced with an empty one, and without a URI the shared
	 * list becomes an empty list, not null.
	 */
	private void handleIntent( Intent intent ) {
		ArrayList<String> filenames = new ArrayList<String>();
		String filename = DeviceUtils.getFilePath( intent );

		filename = FileBrowserFragment.resolvePath( new File( filename ) );
		Uri uri = intent.getData();

		if ( !TextUtils.isEmpty( filename ) ) {
			new MediaScanner( getApplicationContext() ).scanFile( filename, true, false );
			lastUri = null;
		}
		if ( uri != null && uri.toString().length() > 0 ) {
			if ( !uri.equals( lastUri ) ) {
				lastUri = uri;
				filenames.add( filename );
				queueMode = 4;
				openedFromFile = true;
				setIntent( new Intent() );
				LibraryAnalytics.logSource( "External file manager" );
			}
		} else {
			lastUri = null;
		}
		setSharedSongs( filenames );
	}

	/**
	 * Reads the screen preferences, records the current orientation as last_orientation for
	 * onConfigurationChanged, applies the orientation policy and starts listening for preference
	 * changes.
	 */
	private void loadPreferences() {
		preferences = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
		wakeScreen = preferences.getBoolean( resources.getString(R.string.wake_screen_pref), false );
		rotateScreen = preferences.getBoolean( resources.getString(R.string.rotate_screen_pref), true );

		orientation = getResources().getConfiguration().orientation;
		preferences.edit().putInt( "last_orientation", orientation ).apply();

		DeviceUtils.applyOrientation( this, rotateScreen, orientation );
		preferences.registerOnSharedPreferenceChangeListener( preferenceListener );
	}

	/**
	 * Order matters: playbackController (initTimeController) must exist before initArtLayout,
	 * controlLayouts before initRatingControllers, the bottom buttons before initTypefaces, the
	 * options menu and search layout before restoreExpandState calls toggleExpand, and the buttons
	 * before checkStorageMounted may disable them.
	 */
	private void initViews( Bundle savedInstanceState ) {

		initTimeController();

		initRepeatShuffleHolder();

		initBottomButtons( savedInstanceState );

		initHelpOverlay( savedInstanceState );

		initButtons();

		initRepeatShuffleIcons();

		initCurrentSongRow();

		initTrackInfoViews();

		initTrialIcon();

		initControlLayouts();

		initRatingControllers();

		initVolumeButtons();

		initOptionsMenu();

		initTypefaces();

		initQueueList( savedInstanceState );

		initArtLayout();

		initSearch();

		checkStorageMounted();

		restoreExpandState();
	}

	private void initRepeatShuffleHolder() {
		// init holder
		contextMenuHolder.setListener( new QueueContextMenuListener() );
	}

	/**
	 * The progress listener forwards each time update to playbackController, so the controller is
	 * created first.
	 */
	private void initTimeController() {
		playbackController = new PlaybackController( this, skinManager );
		timeController.setProgressListener( new TimeController.ProgressListener() {
			@Override
			public void onProgress( long position ) {
				playbackController.onProgress( position );
			}
		} );
	}

	private void initTrialIcon() {
		trialIcon = (TextView) findViewById( skinManager.getId( "trial_icon" ) );
	}

	/**
	 * A skin without time_layout is treated as list-LCD; toggleExpand reads the same flag.
	 */
	private void initRatingControllers() {
		useListLcd = controlLayouts.timeLayout == null;
		repeatShuffleController.init( this, skinManager, useListLcd );

		timeController.init( this, skinManager, preferences );
	}

	/**
	 * With external storage not mounted the controls start disabled; the media receiver enables
	 * them again on mount.
	 */
	private void checkStorageMounted() {
		if ( !Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
			setControlsEnabled( false );
		}
	}

	/**
	 * Runs only for skins that are not simple and only when expand was saved as true.
	 */
	private void restoreExpandState() {
		if ( !skinManager.isSimpleSkin() && preferences.getBoolean( "expand", false ) ) {
			// hide artView and restore coverShown state
			if ( artLayout != null && artLayout.getVisibility() == View.VISIBLE ) {
				showPlaylistView();
				coverShown = true;
			}
			// toggle expand to show it as opened
			expanded = false;
			toggleExpand();
		}
	}

	/**
	 * The LCD font goes to the time display in every skin, and to the four bottom buttons only in
	 * skin type 0, where those buttons are TextViews.
	 */
	private void initTypefaces() {
		Typeface font = skinManager.loadTypeface( "neuropol.ttf" );

		timeController.setTypeface( font );
		if ( skinManager.getSkinType() == 0 ) {
			( (TextView) addButton ).setTypeface( font );
			( (TextView) deleteButton ).setTypeface( font );
			( (TextView) playlistsButton ).setTypeface( font );
			( (TextView) equalizerButton ).setTypeface( font );
		}
	}

	/**
	 * Search matches the lowercased text against title or artist of each queue row and scrolls to
	 * a match; the list itself is never filtered.
	 */
	private void initSearch() {
		searchField = (EditText) findViewById( skinManager.getId( "search" ) );
		final ImageView next_search = (ImageView) findViewById( skinManager.getId( "next_search" ) );
		final ImageView prev_search = (ImageView) findViewById( skinManager.getId( "prev_search" ) );
		searchLayout = (ViewGroup) findViewById( skinManager.getId( "search_layout" ) );
		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(final CharSequence s, int start, int before, int count) {
				// Each keystroke starts a task, but the scan happens in onPreExecute on the main
				// thread; doInBackground only passes the found row on to onPostExecute.
				AsyncTask<Integer, Integer, Integer> task = new AsyncTask<Integer, Integer, Integer>() {

					@Override
					protected void onPostExecute( Integer result ) {
						if (result >= 0) {
							scrollToPosition( result);
						}
					}

					private int found = -1;

					@Override
					protected void onPreExecute() {
						found = findFirstMatch();
					}

					@Override
					protected Integer doInBackground( Integer... params ) {
						return found;
					}

					// Walks the cursor from the first row and returns the first row whose title or
					// artist contains the text; an empty query or any cursor error gives -1, which
					// means no scroll. Example: the text lo in a title Hello at row 7 returns 7.
					private int findFirstMatch() {
						try {
							String searchString = s.toString().toLowerCase();
							if (!TextUtils.isEmpty( searchString )) {
								Cursor cursor = getQueueCursor();
								cursor.moveToFirst();
								while (!cursor.isAfterLast()) {
									if (cursor.getString(MediaStoreContract.TITLE).toLowerCase().contains( searchString ) ||
											cursor.getString(MediaStoreContract.ARTIST).toLowerCase().contains( searchString )) {
										return cursor.getPosition();
									}

									cursor.moveToNext();
								}
							}

						} catch (Exception ex) {
							AppLog.error( "Playback", "Fail scroll to search song", ex );
						}
						return -1;
					}
				};
				task.execute( 0 );
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Next starts one row past the first visible row and walks forward; the query is read in
		// onPreExecute because views are read on the main thread.
		next_search.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				AsyncTask<Integer, Integer, Integer> task = new AsyncTask<Integer, Integer, Integer>(){
					private String searchString;

					@Override
					protected Integer doInBackground( Integer... integers ) {
						try {
							Cursor cursor = getQueueCursor();
							cursor.moveToPosition(integers[0]);

							while (!cursor.isAfterLast()) {
								if (cursor.getString(MediaStoreContract.TITLE).toLowerCase().contains( searchString ) ||
										cursor.getString(MediaStoreContract.ARTIST).toLowerCase().contains( searchString )) {
									return cursor.getPosition();
								}

								cursor.moveToNext();
							}
						} catch (Exception ex) {
							AppLog.error( "Playback", "Fail next search song", ex );
						}
						return -1;
					}

					@Override
					protected void onPreExecute() {
						searchString = searchField.getText().toString().toLowerCase();
					}

					@Override
					protected void onPostExecute( Integer integer ) {
						if (integer >= 0) {
							scrollToPosition( integer);
						}
					}
				};
				task.execute( queueList.getFirstVisiblePosition() + 1 );
			}
		} );
		// Previous starts one row above the first visible row and walks back; at the top the start
		// is -1, moveToPosition(-1) leaves the cursor before the first row, the loop does not run
		// and -1 means no scroll.
		prev_search.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				AsyncTask<Integer, Integer, Integer> task = new AsyncTask<Integer, Integer, Integer>(){
					private String searchString;

					@Override
					protected Integer doInBackground( Integer... integers ) {
						try {
							Cursor cursor = getQueueCursor();
							cursor.moveToPosition(integers[0]);

							while (!cursor.isBeforeFirst()) {
								if (cursor.getString(MediaStoreContract.TITLE).toLowerCase().contains( searchString ) ||
										cursor.getString(MediaStoreContract.ARTIST).toLowerCase().contains( searchString )) {
									return cursor.getPosition();
								}

								cursor.moveToPrevious();
							}
						} catch (Exception ex) {
							AppLog.error( "Playback", "Fail next search song", ex );
						}
						return -1;
					}

					@Override
					protected void onPreExecute() {
						searchString = searchField.getText().toString().toLowerCase();
					}

					@Override
					protected void onPostExecute( Integer integer ) {
						if (integer >= 0) {
							scrollToPosition( integer);
						}
					}
				};
				task.execute( queueList.getFirstVisiblePosition() - 1 );
			}
		} );
	}

	/**
	 * Only skins with art_layout get a cover view; it receives fling gestures for next and
	 * previous, and the switch button flips between cover and list.
	 */
	private void initArtLayout() {
		artLayout = (ViewGroup) findViewById( skinManager.getId( "art_layout" ) );
		if ( artLayout != null ) {
			artView = (ImageView) findViewById( skinManager.getId( "art" ) );
			artListBackground = (ImageView) findViewById( skinManager.getId( "art_list_background" ) );
			trackListLayout = findViewById( skinManager.getId( "tracks_list_layout" ) );
			// The detector gets every touch on artView through the touch listener below.
			final GestureDetector gestureDetector = new GestureDetector( new FlingGestureListener() );

			artView.setOnTouchListener( new View.OnTouchListener() {
				@Override
				public boolean onTouch( View v, MotionEvent event ) {
					return gestureDetector.onTouchEvent( event );
				}
			} );

			fadeInAnimation = AnimationUtils.loadAnimation( skinManager.getContext(), android.R.anim.fade_in );

			Animation outAnim = skinManager.loadAnimation( "turn_out" );
			outAnim.setAnimationListener( new TurnAnimationListener() );

			switchButton = (ImageView) findViewById( skinManager.getId( "switch_button" ) );
			if (switchButton != null) {
				switchButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!coverShown) {
							showCoverArt();
						} else {
							showPlaylistView();
						}
					}
				});
			}
			// show_cover is the stored inverse of coverShown, so a stored true starts with the art
			// in front and the list hidden; simple skins skip this and keep their own layout
			// visibility.
			coverShown = !preferences.getBoolean( "show_cover", false );
			if (!skinManager.isSimpleSkin()) {
				if ( !coverShown ) {
					artLayout.setVisibility( View.VISIBLE );
					trackListLayout.setVisibility( View.GONE );
					switchButton.setImageResource( skinManager.getDrawableId( "btn_playlist_current_mask" ) );
					playbackController.showPlaylistView();
				} else {
					switchButton.setImageResource( skinManager.getDrawableId( "btn_coverart_current_mask" ) );
					playbackController.showCoverView();
				}
			}
		}
	}

	/**
	 * Click, touch, selection and long-press listeners are wired before the quick scroller is
	 * matched to the current sort order.
	 */
	private void initQueueList( Bundle savedInstanceState ) {
		queueList = (ListView) findViewById(android.R.id.list);
		queueList.setOnItemClickListener( this );

		setupDropListener();

		// A zero cache colour hint keeps the list transparent while scrolling so the skin
		// background shows through.
		queueList.setCacheColorHint(0);

		queueList.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch( View v, MotionEvent event ) {
				// Returns false so the list still handles the touch; only the x position is kept
				// for the rating zone in onItemClick.
				touchDownX = (int) event.getX();
				return false;
			}
		});

		// store selection time
		queueList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				lastScrollTime = System.currentTimeMillis();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});

		queueList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				showSongContextMenu( position );
				return true;
			}
		});

		View backgroundView = findViewById( skinManager.getId( "list_background" ) );
		backgroundView.setBackgroundColor( ImageUtils.getListBackgroundColor() );

		updateScrollAdapter( playbackSettings.getSortOrder() );
	}

	/**
	 * Six items in a fixed order; the indexes 0 to 5 passed to setItemListener, setItemTitle and
	 * setItemIcon must follow this array order, with 3 being expand/minimize.
	 */
	private void initOptionsMenu() {
		// build menu
		int popupMenuId = skinManager.getId( "menu" );
		optionsMenu = new OverflowMenu(this, skinManager, popupMenuId, skinManager.getId( "ics_menu_button" ), new int[]{
				R.string.save_playlist,
				R.string.clear_playlist,
				R.string.sort,
				R.string.expand_playlist,
				R.string.settings,
				R.string.search},
				new int[]{
						skinManager.getDrawableId( "menu_ic_save_plst" ),
						skinManager.getDrawableId( "menu_ic_clear_plst" ),
						skinManager.getDrawableId( "menu_ic_sort" ),
						skinManager.getDrawableId( "menu_ic_expand" ),
						skinManager.getDrawableId( "menu_ic_settings" ),
						skinManager.getDrawableId( "menu_ic_search" )}, false, 0, 1, 2, 3, 4, 5);

		optionsMenu.setItemListener( 0, new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				queueActions.showSaveDialog();
				optionsMenu.dismiss();
				LibraryAnalytics.logScreen( "playback screen" );
				PlaybackEvents.logSavePlaylist( "options menu");
			}
		} );
		optionsMenu.setItemListener( 1, new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				showClearPlaylistDialog();
				optionsMenu.dismiss();
				LibraryAnalytics.logScreen( "playback screen" );
				PlaybackEvents.logClearPlaylist( "options menu");
			}
		} );
		optionsMenu.setItemListener( 2, new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				showSortDialog();
				optionsMenu.dismiss();
				PlaybackEvents.logSort( "options menu");
			}
		} );
		// Expanding from the cover view brings the list to the front first.
		optionsMenu.setItemListener( 3, new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				if ( !skinManager.isSimpleSkin() && artLayout != null
						&& artLayout.getVisibility() == View.VISIBLE ) {
					showPlaylistView();
				}
				toggleExpand();
				optionsMenu.dismiss();
				PlaybackEvents.logExpand( "options menu");
			}
		} );
		optionsMenu.setItemListener( 4, new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				openSettings();
				optionsMenu.dismiss();
				PlaybackEvents.logSettings( "options menu");
			}
		} );
		optionsMenu.setItemListener( 5, new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				if ( searchLayout.getVisibility() == View.VISIBLE ) {
					hideSearch();
				} else {
					showSearch(true);
				}
				optionsMenu.dismiss();
				LibraryAnalytics.logSearch( "playback screen");
				PlaybackEvents.logSearch( "options menu");
			}
		} );
	}

	/**
	 * The same ControlLayouts holder is kept across layout rebuilds and its views refreshed from
	 * the new layout; views a skin lacks are null.
	 */
	private void initControlLayouts() {
		if ( controlLayouts == null ) {
			controlLayouts = new ControlLayouts();
		}
		controlLayouts.controlLayout = (ViewGroup) findViewById( skinManager.getId( "control_layout" ) );
		controlLayouts.repeatShuffleLayout = (ViewGroup) findViewById( skinManager.getId( "repeat_shuffle_layout" ) );
		controlLayouts.timeLayout = (ViewGroup) findViewById( skinManager.getId( "time_layout" ) );
		controlLayouts.listLcdBottom = findViewById( skinManager.getId( "listlcd_bottom" ) );
		controlLayouts.listLcdRight = findViewById( skinManager.getId( "listlcd_right" ) );
		controlLayouts.drawerLayout = findViewById( skinManager.getId( "drawer" ) );
	}

	/**
	 * Icons are loaded before the play button is wired; play starts disabled and next/previous
	 * take their state from updateNavigationState.
	 */
	private void initButtons() {
		loadButtonIcons();

		initPlayButton();

		initNextButton();

		initPreviousButton();

		updateNavButtons( false, false );
	}

	private void loadButtonIcons() {
		playIconRes = skinManager.getDrawableId( "btn_play_mask" );
		pauseIconRes = skinManager.getDrawableId( "btn_pause_mask" );
	}

	private void initNextButton() {
		nextButton = (ImageView) findViewById( skinManager.getId( "next" ) );
		nextButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// Service calls go to the playback thread; showBackgroundAds and
				// scrollToPlayingSong hand their UI work back through runOnUiThread and a view
				// post.
				playbackHandler.post( new Runnable() {

					@Override
					public void run() {
						showBackgroundAds();

						playNextSong();

						scrollToPlayingSong();

						ControlNotifier.notifyAction("next");
					}
				} );
			}

		} );
		// A long press switches to the next playlist instead; returning true stops the normal
		// click from also firing.
		nextButton.setOnLongClickListener( new View.OnLongClickListener() {
			@Override
			public boolean onLongClick( View v ) {
				nextPlaylist();
				ControlNotifier.notifyAction("next playlist");
				return true;
			}
		} );
	}

	private void initPreviousButton() {
		previousButton = (ImageView) findViewById( skinManager.getId( "previous" ) );
		previousButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View arg0 ) {
				playbackHandler.post( new Runnable(){

					@Override
					public void run() {
						showBackgroundAds();

						// Read lazily the first time; the preference listener updates it after
						// that.
						if (returnToBeginPref == null) {
							returnToBeginPref = preferences.getBoolean(resources.getString( R.string.prev_return_to_begin_pref ), true);
						}

						playPreviousSong( returnToBeginPref.booleanValue() );

						scrollToPlayingSong();

						ControlNotifier.notifyAction("prev");
					}
				});
			}
		} );
		previousButton.setOnLongClickListener( new View.OnLongClickListener() {
			@Override
			public boolean onLongClick( View v ) {
				previousPlaylist();
				return true;
			}
		} );
	}

	private void initPlayButton() {
		playButton = (ImageView) findViewById( skinManager.getId( "play" ) );
		playButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View arg0 ) {
				// The ad check runs on the main thread and the toggle in PlayPauseTask, which
				// keeps the binder calls off it; nothing happens until the service is bound.
				showBackgroundAds();
				if (playbackService != null) {
					new PlayPauseTask().execute( "" );
				}
			}

		} );
	}

	/**
	 * Both the icon and the label toggle the mode, so either can be tapped.
	 */
	private void initRepeatShuffleIcons() {
		repeatButton = (ImageView) findViewById( skinManager.getId( "repeat" ) );
		shuffleButton = (ImageView) findViewById( skinManager.getId( "shuffle" ) );
		repeatText = (TextView) findViewById( skinManager.getId( "text_repeat" ) );
		shuffleText = (TextView) findViewById( skinManager.getId( "text_shuffle" ) );
		repeatButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View arg0 ) {
				toggleRepeat();
			}

		} );
		shuffleButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View btn ) {
				toggleShuffle();
			}
		} );
		repeatText.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View arg0 ) {
				toggleRepeat();
			}

		} );
		shuffleText.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View btn ) {
				toggleShuffle();
			}
		} );

	}

	private void initBottomButtons( Bundle savedInstanceState ) {
		bottomButtonsLayout = findViewById( skinManager.getId( "bottom_buttons_layout" ) );

		initEqualizerButton();

		initAddButton();

		initDeleteButton();

		initPlaylistsButton();
	}

	private void initPlaylistsButton() {
		playlistsButton = findViewById( skinManager.getId( "playlists" ) );
		playlistsButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View btn ) {
				openPlaylistBrowser();
			}
		} );
	}

	private void initAddButton() {
		addButton = findViewById( skinManager.getId( "add" ) );
		addButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View arg0 ) {
				markAddPressed();
				openMusicLibrary();
			}
		} );
		startAddShakeIfNeeded();
	}

	/**
	 * The add button shakes on every start until it has been pressed once (stored as press add),
	 * except in skin type 0 and while the help overlay is up.
	 */
	private void startAddShakeIfNeeded() {
		if ( !isAddPressedBefore() && skinManager.getSkinType() != 0 && !isHelpVisible() ) {
			Animation animation = skinManager.loadAnimation( "shake" );
			addButton.startAnimation( animation );
		}
	}

	/**
	 * Skin type 0 uses a label whose colour part is read once here and reused for the on and off
	 * states.
	 */
	private void initEqualizerButton() {
		equalizerButton = findViewById( skinManager.getId( "equalizer" ) );
		if ( skinManager.getSkinType() == 0 ) {
			eqColorPart = ListScrollHelper.getColorPart( equalizerButton );
		}
		equalizerButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View btn ) {
				openEqualizer();
			}
		} );
		updateEqualizerButton();
	}

	/**
	 * Takes the playing song out of the queue only; this button never deletes the file.
	 */
	private void initDeleteButton() {
		deleteButton = findViewById( skinManager.getId( "del" ) );
		deleteButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View btn ) {
				deleteSong( playingPosition, false );
				LibraryAnalytics.logButton( "playback screen button" );
			}
		} );
	}

	private void initTrackInfoViews() {
		trackInfoType = (TextView) findViewById( skinManager.getId( "track_info_type" ) );
		if ( trackInfoType != null ) {
			trackInfoBitrate = (TextView) findViewById( skinManager.getId( "track_info_bitrate" ) );
			trackInfoSampleRates = (TextView) findViewById( skinManager.getId( "track_info_sampling_rates" ) );
			trackInfoFileSize = (TextView) findViewById( skinManager.getId( "track_info_file_size" ) );
		}
	}

	// initialize artist and title
	private void initCurrentSongRow() {
		// The current-song row splits taps by x: inside the rating view opens the rating dialog,
		// right of it opens the options menu, right of about 20% of the row width opens the song
		// menu, and the leftmost part swaps cover and list.
		final ViewGroup currentSongLayout = (ViewGroup) findViewById( skinManager.getId( "current_title" ) );
		if ( currentSongLayout != null ) {
			final View currentRatingView = currentSongLayout.findViewById( skinManager.getId( "rating" ) );
			currentSongLayout.setOnTouchListener( new View.OnTouchListener() {
				@Override
				public boolean onTouch( View v, MotionEvent event ) {
					touchRawX = (int) event.getRawX();
					final int queueCount = playbackSettings.getCount();
					// Returning true consumes the touch, which stops the click when no valid song
					// is playing; with queueCount 5, a playingPosition of -1 or 5 both block it.
					return playingPosition < 0 || playingPosition >= queueCount || queueCount <= 0;
				}
			});
			currentSongLayout.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View view ) {
					int[] loc = new int[2];
					currentRatingView.getLocationInWindow( loc );
					// touchRawX is a raw screen x, compared with the rating view's window position
					// and with the row width. Example: a row 1000 wide gives a threshold of about
					// 200, so a tap at 300 left of the rating opens the song menu.
					if ( touchRawX > loc[0] ) {
						if ( touchRawX < loc[0] + currentRatingView.getWidth() ) {
							showRatingDialog( playingPosition );
						} else {
							optionsMenu.show();
						}
					} else if ( touchRawX > currentSongLayout.getWidth() * (1 - 0.8) ) {
						showSongContextMenu( playingPosition );
					} else if ( artLayout != null ) {
						if ( artLayout.getVisibility() == View.GONE ) {
							showCoverArt();
						} else {
							showPlaylistView();
						}
					}
				}
			});
			currentSongLayout.setOnLongClickListener( new View.OnLongClickListener() {
				@Override
				public boolean onLongClick( View view ) {
					showSongContextMenu( playingPosition );
					return true;
				}
			});
		}
	}

	/**
	 * Reads press add only while the field is false; once true the field answers without touching
	 * preferences.
	 */
	private boolean isAddPressedBefore() {
		if ( !addPressed ) {
			addPressed = PreferenceManager.getDefaultSharedPreferences( this ).getBoolean( "press add", false );
		}
		return addPressed;
	}

	/**
	 * Stops the shake and persists the flag; the early return keeps repeat taps from rewriting
	 * preferences.
	 */
	private void markAddPressed() {
		if ( addPressed ) {
			return;
		}

		addButton.clearAnimation();
		addPressed = true;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( this );
		preferences.edit().putBoolean("press add", true).apply();
	}

	/**
	 * playingPosition is read when the delayed runnable runs, 100 ms later, not when it is posted.
	 */
	protected void scrollToPlayingSong() {
		queueList.postDelayed( new Runnable() {
			@Override
			public void run() {
				scrollToPosition(playingPosition);
			}
		}, 100 );
	}

	/**
	 * The code expects vol_down whenever vol_up exists; each tap moves the music stream by one
	 * step and shows the system volume UI.
	 */
	private void initVolumeButtons() {
		final View volUpButton = findViewById( skinManager.getId( "vol_up" ) );
		if ( volUpButton != null ) {
			View volDownButton = findViewById( skinManager.getId( "vol_down" ) );
			final AudioManager am = (AudioManager)getSystemService( Context.AUDIO_SERVICE );
			volUpButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					am.setStreamVolume( AudioManager.STREAM_MUSIC, am.getStreamVolume( AudioManager.STREAM_MUSIC ) + 1, AudioManager.FLAG_SHOW_UI );
				}
			} );
			volDownButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					am.setStreamVolume( AudioManager.STREAM_MUSIC, am.getStreamVolume( AudioManager.STREAM_MUSIC ) - 1, AudioManager.FLAG_SHOW_UI );
				}
			} );
		}
	}

	/**
	 * Called from the playback thread too, so the ad is shown through runOnUiThread; nextInt(1)
	 * only returns 0, so canShow alone decides.
	 */
	private void showBackgroundAds() {
		if ( random.nextInt( 1 ) == 0 && AdsController.canShow( this, 6 ) ) {
			runOnUiThread( new Runnable() {
				@Override
				public void run() {
					AdsController.show( PlaybackActivity.this, PlaybackActivity.this, false, false, 6 );
				}
			} );
		}
	}

	/**
	 * The playlist lookup runs on the queue thread and a null result changes nothing; otherwise
	 * the queue becomes the next playlist's songs from position 0 through mode 4, applied on the
	 * UI thread.
	 */
	private void nextPlaylist() {
		queueHandler.post( new Runnable() {
			@Override
			public void run() {
				setSharedSongs( MediaStoreHelper.getNextPlaylistSongs( getApplicationContext() ) );
				if (getSharedSongs() != null) {
					queueMode = 4;
					playPosition = 0;
					MediaStoreHelper.setCurrentPlaylist( getApplicationContext(), MediaStoreHelper.getNextPlaylistName( getApplicationContext() ) );
					runOnUiThread( new Runnable() {
						@Override
						public void run() {
							applySortOrder( playbackSettings.getSortOrder(), true );
						}
					} );
				}
			}
		} );
		ControlNotifier.notifyAction("next playlist");
	}

	/**
	 * Same flow as nextPlaylist in the other direction; here the control notice is sent before the
	 * lookup.
	 */
	private void previousPlaylist() {
		ControlNotifier.notifyAction("prev playlist");
		queueHandler.post( new Runnable() {
			@Override
			public void run() {
				setSharedSongs( MediaStoreHelper.getPreviousPlaylistSongs( getApplicationContext() ) );
				if (getSharedSongs() != null) {
					queueMode = 4;
					playPosition = 0;
					MediaStoreHelper.setCurrentPlaylist( getApplicationContext(), MediaStoreHelper.getPreviousPlaylistName( getApplicationContext() ) );
					runOnUiThread( new Runnable() {
						@Override
						public void run() {
							applySortOrder( playbackSettings.getSortOrder(), true );
						}
					} );
				}
			}
		} );
	}

	// list is a drag and drop list only in some skins, so the listener is set by reflection
	private void setupDropListener() {
		DropListener dropListener = new DropListener();
		try {
			Class<?> cls = queueList.getClass();
			Method setDropListenerMethod = cls.getMethod( "setDropListener", View.OnClickListener.class );
			setDropListenerMethod.setAccessible( true );
			// When the list class has no such method the exception is only logged and the list
			// works without drop handling.
			setDropListenerMethod.invoke( queueList, dropListener );
		} catch ( Exception ex ) {
			AppLog.error( "Playback", "Fail set drop listener to queue", ex );
		}
	}

	/**
	 * Icons are looked up by name at runtime; type 0 changes a label's part and compound icons,
	 * type 1 swaps the image, type 2 swaps the background between selected and normal.
	 */
	private void updateEqualizerButton() {
		boolean enabled = equalizerManager.isEnabled();
		int eqOnId = skinManager.getIdentifier( "playback_main_btn_icon_eql_on_color", "drawable" );
		int eqOffId = skinManager.getIdentifier( "playback_main_btn_icon_eql_off_color", "drawable" );

		int icon = enabled ? eqOnId : eqOffId;

		switch ( skinManager.getSkinType() ) {
		case 0:
			applyEqualizerIcon( (TextView) equalizerButton, icon, enabled, eqColorPart );
			break;

		case 1:
			( (ImageView) equalizerButton ).setImageResource( icon );
			break;

		case 2: {
			int bgId = skinManager.getIdentifier( enabled ? "playback_main_btn_background_selected_mask" : "playback_main_btn_background_normal_mask", "drawable" );
			equalizerButton.setBackgroundResource( bgId );
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Brings the cover to the front: the service supplies the path, no path shows the empty cover
	 * and an error hides the art view. An expanded list is collapsed first, simple skins with
	 * background show the view directly while others play a 3D turn, and coverShown changes after
	 * rotateArtView because the turn picks its pivot from the old value.
	 */
	private void showCoverArt() {
		switchButton.setImageResource( skinManager.getDrawableId( "btn_playlist_current_mask" ) );
		final Animation outAnim = skinManager.loadAnimation( "switch_playlist" );
		switchButton.startAnimation( outAnim );

		try {
			final String coverPath = playbackService.getCoverPath();

			if ( coverPath != null ) {
				artView.setVisibility( View.VISIBLE );

			} else {
				clearCoverArt();
			}

		} catch ( Exception ex ) {
			AppLog.error( "Playback", "Fail get art", ex );
			artView.setVisibility( View.GONE );
		}

		if ( expanded ) {
			toggleExpand();
		}

		if (skinManager.isSimpleSkinWithBackground()) {
			artLayout.setBackgroundColor( Color.TRANSPARENT );
			artView.setVisibility( View.VISIBLE );
		} else {
			rotateArtView(0, 90);
		}
		coverShown = false;
		playbackController.showPlaylistView();
	}

	/**
	 * Blur skins also paint a blurred background onto artLayout; a false result makes showCoverFor
	 * clear the cover.
	 */
	private boolean loadCoverArt(String path) {
		boolean result;
		if (skinManager.usesBlur()) {
			result = coverLoader.loadWithBackground( path, artView, artLayout, artListBackground );

		} else {
			result = coverLoader.load( path, artView, artListBackground );
		}
		return result;
	}

	/**
	 * Mirror of showCoverArt: turns by -90 degrees, or for simple skins with background hides the
	 * art and shows the list directly.
	 */
	private void showPlaylistView() {
		switchButton.setImageResource( skinManager.getDrawableId( "btn_coverart_current_mask" ) );
		final Animation inAnim = skinManager.loadAnimation( "switch_coverart" );
		switchButton.startAnimation( inAnim );

		if (skinManager.isSimpleSkinWithBackground()) {
			artLayout.setBackgroundColor( Color.TRANSPARENT );
			artView.setVisibility( View.INVISIBLE );
			trackListLayout.setVisibility( View.VISIBLE );
		} else {
			rotateArtView( 0, -90 );
		}
		coverShown = true;
		playbackController.showCoverView();
	}

	/**
	 * Pivots at the centre of whichever layout is in front, the list while coverShown is true; a
	 * 720 by 1000 list turns around (360, 500). The turn lasts 500 ms, accelerates, and
	 * RotationListener receives !coverShown and both layouts.
	 */
	private void rotateArtView( float start, float end ) {
		float centerX;
		float centerY;

		if ( coverShown ) {
			centerX = trackListLayout.getWidth() / 2f;
			centerY = trackListLayout.getHeight() / 2f;
		} else {
			centerX = artLayout.getWidth() / 2f;
			centerY = artLayout.getHeight() / 2f;
		}

		Rotate3dAnimation rotAnim = new Rotate3dAnimation(start, end, centerX, centerY);
		rotAnim.setDuration( 500 );
		rotAnim.setInterpolator( new AccelerateInterpolator() );
		rotAnim.setAnimationListener( new RotationListener( !coverShown, artLayout, trackListLayout) );

		if ( !coverShown ) {
			artLayout.startAnimation( rotAnim );

		} else {
			trackListLayout.startAnimation( rotAnim );
		}
	}

	/**
	 * Help visibility comes from the saved state on recreation and from the show main help
	 * preference otherwise; skins with a close button close on it, others store the overlay's
	 * visibility on a tap and may start the add shake.
	 */
	private void initHelpOverlay( Bundle savedInstanceState ) {
		boolean showHelp;
		if ( savedInstanceState != null ) {
			showHelp = savedInstanceState.getBoolean( "show main help" );

		} else {
			showHelp = PreferenceManager.getDefaultSharedPreferences( this ).getBoolean( "show main help", false );
		}
		helpLayout = (ViewGroup) findViewById( skinManager.getId( "help_main" ) );

		View closeButton = findViewById( skinManager.getId( "close_help" ) );
		if (closeButton != null) {
			setHelpCloseListener( closeButton);
		} else if (helpLayout != null) {
			setHelpClickListener();
		}

		if ( showHelp ) {
			showLoadingLayout();
		}
	}

	private void setHelpClickListener() {
		helpLayout.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				saveHelpShown();
				startAddShakeIfNeeded();
			}
		} );
	}

	private void setHelpCloseListener(View closeButton) {
		closeButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				helpLayout.setVisibility( View.GONE );
			}
		} );
		// All eight help labels use the same skin font, and each id is expected in a layout that
		// has close_help.
		Typeface font = skinManager.loadTypeface( "betinasb_slave.ttf" );
		((TextView) findViewById( skinManager.getId( "ratingText" ) )).setTypeface( font );
		((TextView) findViewById( skinManager.getId( "expandText" ) )).setTypeface( font );
		((TextView) findViewById( skinManager.getId( "seekbarText" ) )).setTypeface( font );
		((TextView) findViewById( skinManager.getId( "addText" ) )).setTypeface( font );
		((TextView) findViewById( skinManager.getId( "delText" ) )).setTypeface( font );
		((TextView) findViewById( skinManager.getId( "plsText" ) )).setTypeface( font );
		((TextView) findViewById( skinManager.getId( "eqlText" ) )).setTypeface( font );
		((TextView) findViewById( skinManager.getId( "close_help" ) )).setTypeface( font );
	}

	/**
	 * Stores whether the overlay is visible right now, so a closed overlay stays closed on the
	 * next launch.
	 */
	private void saveHelpShown() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
		boolean showHelp = helpLayout != null && helpLayout.getVisibility() == View.VISIBLE;
		pref.edit().putBoolean( "show main help", showHelp).apply();
	}

	/**
	 * Disabling also resets the queue count to 0 and clears firstBindPending, so the next
	 * startPlaybackServices with storage ready restores the saved queue before binding.
	 */
	private void setControlsEnabled( boolean enabled ) {
		playlistsButton.setEnabled( enabled );
		addButton.setEnabled( enabled );
		deleteButton.setEnabled( enabled );
		equalizerButton.setEnabled( enabled );
		repeatButton.setEnabled( enabled );
		shuffleButton.setEnabled( enabled );
		repeatText.setEnabled( enabled );
		shuffleText.setEnabled( enabled );

		if ( enabled ) {
			// enable controls
			updateNavigationState();
			updatePlayPauseButton();

		} else {
			firstBindPending = false;
			// disable controls and reset queue size
			updateNavButtons( false, true );
			playbackSettings.setCount( 0 );
			updateQueueCount(0);
		}
	}

	protected void openSettings() {
		Intent intent = new Intent( this, SettingsActivity.class );
		startActivityForResult( intent, 110 );
	}

	/**
	 * State is saved before the rebuild so the new views keep the cover and expand state.
	 */
	@Override
	public void refreshAfterPlaybackChange() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				saveViewState();
				recreateLayout();
			}
		});
	}

	@Override
	public void onPlaylistDetails( PlaylistDetails details ) {
		contextMenuHolder.showPlaylistDetails( this, details );
		contextMenuHolder.setExpanded(expanded);
	}

	/**
	 * Mode 0 uses the no-shuffle icon and dims the label with the inactive form of the active
	 * colour; mode 1 uses the shuffle icon; other values change nothing.
	 */
	private void updateShuffleIcon(int mode) {
		switch ( mode ) {
		case 0:
			shuffleButton.setImageResource( skinManager.getDrawableId( "btn_shuffle_no_mask" ) );
			shuffleText.setTextColor( ImageUtils.getInactiveColor( ImageUtils.getActiveColor() ) );
			break;
		case 1:
			shuffleButton.setImageResource( skinManager.getDrawableId( "btn_shuffle_mask" ) );
			shuffleText.setTextColor( ImageUtils.getActiveColor() );
			break;

		default:
			break;
		}
	}

	/**
	 * Mode 0 uses the no-repeat icon and dims the label, 1 the repeat-all icon and 2 the
	 * repeat-one icon; other values change nothing.
	 */
	private void updateRepeatIcon(int mode) {
		switch ( mode ) {
		case 0:
			repeatButton.setImageResource( skinManager.getDrawableId( "btn_rpt_no_mask" ) );
			repeatText.setTextColor( ImageUtils.getInactiveColor( ImageUtils.getActiveColor() ) );
			break;
		case 1:
			repeatButton.setImageResource( skinManager.getDrawableId( "btn_rpt_all_mask" ) );
			repeatText.setTextColor( ImageUtils.getActiveColor() );
			break;
		case 2:
			repeatButton.setImageResource( skinManager.getDrawableId( "btn_rpt_one_mask" ) );
			repeatText.setTextColor( ImageUtils.getActiveColor() );
			break;
		default:
			break;
		}
	}

	/**
	 * With force, next and previous follow enable directly; without it their state comes from
	 * updateNavigationState. The time controller always follows enable.
	 */
	private void updateNavButtons( boolean enable, boolean force ) {
		if ( playButton != null ) {
			playButton.setEnabled( enable );
		}
		if ( previousButton != null ) {
			if ( force ) {
				previousButton.setEnabled( enable );
				nextButton.setEnabled( enable );
			} else {
				updateNavigationState();
			}
		}

		timeController.setEnabled( enable );
	}

	/**
	 * Consumes queueMode and resets it to 2, so each requested mode is applied once. Mode 0 grows
	 * the count by the shared songs and appends them on the service; 1 loads playlistId; 2 takes
	 * the service's queue size and re-queries when the order changed; 3 clears the queue and runs
	 * the search; 4 replaces the queue and starts at playPosition. Example: 12 queued plus 3
	 * shared in mode 0 gives 15.
	 */
	private void applySortOrder( String sortOrder, boolean sortOrderChanged ) {
		switch ( queueMode ) {
		// when songs added from music library
		case 0: {
			if (getSharedSongs() != null) {
				playbackSettings.setCount( playbackSettings.getCount() + getSharedSongs().size() );
				updateQueueCount( playbackSettings.getCount() );
				try {
					playbackService.addSongs( getSharedSongs().toArray( new String[0] ) );
				} catch ( Exception ex ) {
					AppLog.error( "Playback", "Error call method to save song in service", ex );
				}
			}
		}
		break;

		case 1: {
			// Without an adapter yet, applySortOrderPublic may start the loader before the
			// playlist itself is loaded.
			if ( getQueueAdapter() == null ) {
				applySortOrderPublic( sortOrder, sortOrderChanged );
			}
			playbackSettings.loadPlaylist( this, playlistId );
			updateQueueCount( playbackSettings.getCount() );
			LibraryAnalytics.logSource( "Playlists browser" );
			try {
				playbackService.openPlaylist( playlistId, sortOrderChanged );
			} catch ( Exception ex ) {
				AppLog.error( "Playback", "Open new playlist on service failed", ex );
			}
		}
		break;

		case 2: {
			applySortOrderPublic( sortOrder, sortOrderChanged );
			if ( playbackService != null ) {
				try {
					final int savedQueueSize = playbackService.getQueueSize();
					// A zero size from the service keeps the count already known.
					if ( savedQueueSize > 0 ) {
						playbackSettings.setCount( savedQueueSize );
						updateQueueCount( savedQueueSize );
					}
					if ( sortOrderChanged ) {
						playbackService.openQuery( sortOrder, sortOrderChanged );
					}
				} catch ( Exception ex ) {
					AppLog.error( "Playback", "Open query on service failed", ex );
				}
			}
		}
		break;

		case 3: {
			playbackSettings.clearQueue( this );
			refreshQueueAdapter();
			if ( getQueueAdapter() == null ) {
				applySortOrderPublic( playbackSettings.getSortOrder(), false );
			}
			try {
				playbackService.searchSongs( searchQuery );
			} catch ( Exception ex ) {
				AppLog.error( "Playback", "Open search query on service failed", ex );
			}
			LibraryAnalytics.logSource( "Voice search" );
		}
		break;

		case 4: {
			if (getSharedSongs() != null) {
				playbackSettings.clearQueue( this );
				if ( getQueueCursor() == null ) {
					applySortOrderPublic( playbackSettings.getSortOrder(), false );
				}
				playbackSettings.setCount( getSharedSongs().size() );
				updateQueueCount( playbackSettings.getCount() );
				try {
					// playPosition returns to 0 only when this call succeeds.
					playbackService.setQueueAndPlay( playbackSettings.getSortOrder(), getSharedSongs().toArray( new String[0] ), playPosition );
					playPosition = 0;
				} catch ( Exception ex ) {
					AppLog.error( "Playback", "Open search query on service failed", ex );
				}
			}
		}
		break;

		default:
			break;
		}
		queueMode = 2;
	}

	/**
	 * QueueAdapter.getCount returns this value, so the list length follows the queue count even
	 * before the loader brings a new cursor.
	 */
	private void updateQueueCount( int count) {
		QueueAdapter adapter = getQueueAdapter();
		if ( adapter != null ) {
			adapter.setCount( count );
		}
	}

	private void playNextSong() {
		if ( playbackService != null ) {
			try {
				playbackService.playNext();
			} catch ( Exception e ) {
				AppLog.error( "Playback", e.getMessage(), e );
			}
		}
	}

	private void playPreviousSong( boolean returnToBegin ) {
		if ( playbackService != null ) {
			try {
				playbackService.playPrevious( returnToBegin );
			} catch ( Exception e ) {
				AppLog.error( "Playback", e.getMessage(), e );
			}
		}
	}

	/**
	 * Negative positions play the first song, so -1 becomes 0; the flag is set before any
	 * playstate broadcast, and updatePlayPauseButton later sets it from the service.
	 */
	private void playAtPosition(int position) {
		try {
			int validPosition = position < 0 ? 0 : position;
			playbackService.playPosition( validPosition );
			isPlayingFlag = true;
		} catch ( Exception e ) {
			AppLog.error( "Playback", e.getMessage(), e );
		}
	}

	/**
	 * Song info is read on the song update thread and applied on the UI thread by SongInfoUpdater;
	 * nothing is posted without a service.
	 */
	private void refreshQueueView() {
		if ( playbackService != null ) {
			songUpdateHandler.post( new SongInfoUpdater() );
		}
	}

	/**
	 * Bitmaps are taken from the views before the views get the empty cover and recycled only
	 * afterwards, so no view still draws a recycled bitmap; they are taken only when
	 * currentCoverPath showed a cover was loaded.
	 */
	private void clearCoverArt() {
		boolean hadCover = currentCoverPath != null;
		currentCoverPath = null;

		Bitmap bmp = null;
		Bitmap bgBitmap = null;
		Bitmap bgBitmapSmall = null;

		Drawable drawable = artView.getDrawable();
		if ( drawable != null && hadCover ) {
			bmp = BitmapHelper.toBitmap( drawable );

			if (skinManager.usesBlur()) {
				bgBitmap = BitmapHelper.toBitmap( artLayout.getBackground() );
			}

			bgBitmapSmall = BitmapHelper.toBitmap( artListBackground.getDrawable() );
		}

		artView.setImageDrawable( skinManager.getDrawable( "playback_coverart_empty" ) );
		artView.setScaleType( ImageView.ScaleType.FIT_XY );
		artListBackground.setImageDrawable( null );

		if ( bmp != null ) {
			bmp.recycle();
		}
		if ( bgBitmapSmall != null ) {
			bgBitmapSmall.recycle();
		}
		if ( bgBitmap != null ) {
			bgBitmap.recycle();
		}

		coverLoader.clear( artView );
		if (skinManager.isSimpleSkinWithBackground()) {
			artView.setBackgroundColor( Color.BLACK );
			if ( !coverShown ) {
				artView.setVisibility( 1 );
			}
		} else {
			artLayout.setBackgroundColor( Color.TRANSPARENT );
		}
	}

	/**
	 * The isPlaying binder call runs on the low-priority thread, then the play icon, paused time
	 * display and nav buttons are updated on the UI thread; on a binder error the flag and iconRes
	 * keep their previous values.
	 */
	private void updatePlayPauseButton() {
		lowPriorityHandler.post( new Runnable() {
			int iconRes;

			@Override
			public void run() {
				try {
					if ( playbackService != null && playbackService.isPlaying() ) {
						iconRes = pauseIconRes;
						isPlayingFlag = true;
					} else {
						iconRes = playIconRes;
						isPlayingFlag = false;
					}
				} catch ( Exception ex ) {
					AppLog.error( "Playback", "Fail set pause button image", ex );
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if ( !isPlayingFlag ) {
							timeController.showPaused();
						}
						if ( currentPlayIcon != iconRes ) {
							currentPlayIcon = iconRes;
							playButton.setImageResource( iconRes );
						}
						updateNavButtons( playbackSettings.getCount() > 0 && playbackService != null, false );
					}
				});
			}
		} );
	}

	/**
	 * With removeFromDeice false the song only leaves the queue in settings and on the service and
	 * the playing position is reread. With true the file is deleted; on success the queue and
	 * position are updated, and on error the position is kept and write permission is requested
	 * with code 112, whose result retries the delete.
	 */
	private void deleteSong( final int position, boolean removeFromDeice ) {
		try {
			Cursor cursor = getQueueCursor();
			if ( cursor != null ) {
				final Song song = MediaStoreHelper.getSong( getQueueCursor(), position );
				if (removeFromDeice) {
					MediaStoreHelper.deleteFromSd(this, song, new ResultCallback<Boolean>() {
						@Override
						public void onSuccess(Boolean response) {
							try {
								playingPosition = playbackService.getCurrentPosition();
							} catch ( RemoteException ex ) {
								AppLog.error( "Playback", "Can't get new song position after delete from sd", ex );
							}
							timeController.updatePosition(playingPosition);
							playbackSettings.removeSong(getApplicationContext(), song, position, playingPosition);
							notifyQueueChanged();
						}

						@Override
						public void onError(ErrorInfo info) {
							pendingDeletePosition = position;
							Intent intent = new Intent(PlaybackActivity.this, GetWriteFilesPermissionActivity.class);
							startActivityForResult(intent, 112);
						}
					});
				} else {
					playbackSettings.removeSongFromQueue(this, song.getPath());
					playbackService.replaceQueueItem( position, song.getUri() );
					playingPosition = playbackService.getCurrentPosition();
					notifyQueueChanged();
					updateNavigationState();
				}
			}
		} catch ( Exception ex ) {
			AppLog.error( "Playback", "Error while delete song", ex );
		}
	}

	/**
	 * Toggles the soft keyboard and the search bar together; returning false means no system
	 * search UI is started.
	 */
	@Override
	public boolean onSearchRequested() {
		optionsMenu.dismiss();
		InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
		imm.toggleSoftInput(0, 0);
		if ( searchLayout.getVisibility() != View.VISIBLE ) {
			showSearch(true);
		} else {
			hideSearch();
		}
		LibraryAnalytics.logSearch( "playback screen" );
		return false;
	}

	/**
	 * Clearing the text fires the watcher with an empty query, which finds nothing and does not
	 * scroll.
	 */
	private void hideSearch() {
		if ( searchLayout.getVisibility() != View.GONE ) {
			searchLayout.setVisibility( View.GONE );
			searchField.setText("");

			setBottomButtonsVisible(true);
		}
	}

	/**
	 * On full skins search works on the expanded list, so the cover is swapped out, the list
	 * expanded and the bottom buttons hidden.
	 */
	protected void showSearch( boolean showKeyboard ) {
		searchLayout.setVisibility( View.VISIBLE );
		searchField.requestFocus();
		if (!skinManager.isSimpleSkin()) {
			if ( artLayout != null && artLayout.getVisibility() == View.VISIBLE ) {
				showPlaylistView();
			}
			if ( !expanded ) {
				toggleExpand();
			}
			setBottomButtonsVisible(false);
		}
		if ( showKeyboard ) {
			InputMethodManager imm = (InputMethodManager) getSystemService( "input_method" );
			imm.toggleSoftInput( 0, 0 );
		}
	}

	/**
	 * A tap in the right 20% of the row opens the rating dialog and elsewhere plays the song.
	 * Example: a list 500 wide gives a limit of 400, so a touch at x 450 rates and one at 120
	 * plays.
	 */
	@Override
	public void onItemClick( AdapterView<?> arg0, View arg1, int arg2, long arg3 ) {
		if ( getQueueCursor() != null ) {
			if (touchDownX > queueItemWidth()) {
				showRatingDialog( arg2 );
				LibraryAnalytics.logSelection( "playback screen" );
			} else {
				onQueueItemTapped( arg2 );
				ControlNotifier.notifyAction("play on tap");
			}
		}
	}

	private int queueItemWidth() {
		int width = (int) (queueList.getWidth() * .8);
		return width;
	}

	/**
	 * The layout is rebuilt when rotation is allowed or the orientation differs from the stored
	 * last_orientation; being called here means the activity handles the change itself instead of
	 * being recreated.
	 */
	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );

		saveViewState();
		preferences = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
		final int defaultOrientation = preferences.getInt( "last_orientation", Configuration.ORIENTATION_PORTRAIT );
		if ( rotateScreen || orientation != defaultOrientation ) {
			orientation = defaultOrientation;
			recreateLayout();
		}
	}

	/**
	 * Inflates a fresh playback layout and reruns initViews with no saved state, then reloads the
	 * queue with a forced save. expanded is inverted before toggleExpand so the toggle restores
	 * the same state on the new views: true becomes false and toggles back to true.
	 */
	private void recreateLayout() {
		currentPlayIcon = 0;

		setContentView( skinManager.inflate( "playback", (ViewGroup) null ) );
		skinManager.applyTo( findViewById( skinManager.getId( "top" ) ) );

		currentCoverPath = null;
		initViews( null );
		updateControllersService();
		updateRemoveAdsButton();

		reloadQueue( playbackSettings.getSortOrder(), true );
		updatePlayPauseButton();
		updateNavigationState();

		expanded = !expanded;
		toggleExpand();

		if ( skinManager.getSkinResources() == null ) {
			skinManager.reload( getApplicationContext() );
		}
	}

	/**
	 * Apply color part and icons on equalizer label
	 *
	 * @param equalizerButton - TextView with icons
	 * @param iconId - id for given icons
	 * @param enabled - whether equalizer is on
	 * @param textColor - default color part of the label
	 */
	private void applyEqualizerIcon(TextView equalizerButton, int iconId, final boolean enabled, final int textColor) {
		int state = enabled ? 16 : 32;
		setTextPart(equalizerButton, textColor | state);

		// Each filled compound drawable slot gets the new icon and empty slots stay empty; with
		// only a top icon the ids become {0, iconId, 0, 0}.
		if (iconId != 0) {
			Drawable[] drawables = equalizerButton.getCompoundDrawables();
			int[] ids = new int[4];
			for (int i = 0; i < drawables.length; i++) {
				ids[i] = drawables[i] == null ? 0 : iconId;
			}
			equalizerButton.setCompoundDrawablesWithIntrinsicBounds(ids[0], ids[1], ids[2], ids[3]);
		}
	}

	// label class is known only to some skins, so the part is set by reflection
	private void setTextPart(TextView equalizerButton, int state) {
		// Labels without setPart make the lookup throw; the error is logged and the label keeps
		// its colour.
		try {
			Class<?> cls = equalizerButton.getClass();
			Method method = cls.getMethod( "setPart", int.class );
			method.setAccessible( true );
			method.invoke( equalizerButton, state );
		} catch ( Exception ex ) {
			AppLog.error( "Playback", "Fail set drop listener to queue", ex );
		}
	}

	/**
	 * Back does nothing while an ad is showing and closes the help overlay when it is up; an
	 * IllegalStateException from the framework back handling is logged instead of crashing.
	 */
	@Override
	public void onBackPressed() {
		if ( AdsController.isShowing() ) {
			return;
		}
		if ( isHelpVisible() ) {
			helpLayout.setVisibility( View.GONE );

		} else {
			try {
				super.onBackPressed();
			} catch ( IllegalStateException e ) {
				AppLog.error( "Playback", "Fail to process back command for playback activity", e );
			}
		}
	}

	/**
	 * For a full launch, view and help state are saved, the receivers unregistered and the
	 * playback service unbound; the menu is closed and the scan service unbound in every case, and
	 * unbind failures are only logged.
	 */
	@Override
	protected void onStop() {
		SkinController.clearBackground( findViewById( skinManager.getId( "top" ) ) );

		if ( !launchAborted ) {
			saveViewState();

			saveHelpShown();

			unregisterReceiver( licenseReceiver );
			unregisterReceiver( queueReceiver );
			unregisterReceiver( mediaReceiver );

			try {
				unbindService( playbackConnection );
			} catch ( Exception ex ) {
				AppLog.error( "Playback", "Fail unbind playback service", ex );
			}
			playbackService = null;
		}

		optionsMenu.dismiss();

		try {
			unbindService( scanConnection );
		} catch ( Exception ex ) {
			AppLog.error( "Playback", "Fail unbind scan media service", ex );
		}

		Analytics.stopSession( this );

		super.onStop();
	}

	/**
	 * Pause stops skin and controller updates, drops the shared song list and stops listening for
	 * mode changes.
	 */
	@Override
	public void onPause() {
		skinManager.pause();
		repeatShuffleController.pause();
		timeController.pause();
		setSharedSongs( null );
		playbackSettings.removeListener(playbackListener);
		super.onPause();
	}

	/**
	 * The skin package and help visibility are read back by handleSkinChange and initHelpOverlay.
	 */
	@Override
	protected void onSaveInstanceState( Bundle outState ) {
		outState.putString( "skin", SkinController.getCurrentPackage( getApplicationContext() ) );
		outState.putBoolean( "show main help", isHelpVisible() );
		super.onSaveInstanceState( outState );
	}

	/**
	 * userScrolling is reset so automatic scrolling to the playing song works again after
	 * returning.
	 */
	@Override
	public void onResume() {
		super.onResume();
		userScrolling = false;
		skinManager.resume();
		repeatShuffleController.resume();
		timeController.resume();
		updateRemoveAdsButton();

		playbackSettings.addListener(playbackListener);
	}

	/**
	 * Restarts the queue loader under activityHash; the result arrives in onLoadFinished and then
	 * onDataLoaded.
	 */
	private void notifyQueueChanged() {
		LoaderHelper.restart( this, activityHash, null, this );
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		Analytics.logEvent( "First launch app" );
		Analytics.logEvent( "Launch app" );
	}

	/**
	 * show_cover is stored as !coverShown and only when the skin has a cover layout.
	 */
	private void saveViewState() {
		if ( artLayout != null ) {
			preferences.edit().putBoolean( "show_cover", !coverShown).apply();
		}
		preferences.edit().putBoolean( "expand", expanded).apply();
	}

	/**
	 * When an exit ad is due, the first call shows it instead of finishing and sets finishing, so
	 * the next finish() goes straight to super.finish. The flag passed to the ad is true only when
	 * the service is bound and not playing; skipExitCheck lets a single call through and is
	 * cleared by it.
	 */
	@Override
	public void finish() {
		if ( !finishing && startupAdPending && !isHelpVisible() && !skipExitCheck ) {
			try {
				final boolean isAdsBackPressed = playbackService == null || playbackService.isPlaying();

				runOnUiThread( new Runnable() {
					@Override
					public void run() {
						finishing = true;
						AdsController.show( PlaybackActivity.this, PlaybackActivity.this, true, !isAdsBackPressed, 4 );
					}
				} );

			} catch ( Exception ex ) {
				AppLog.error( "Playback", "Fail check if a song playing", ex );
				super.finish();
			}
		} else {
			skipExitCheck = false;
			super.finish();
		}
	}

	private boolean isHelpVisible() {
		return helpLayout != null && helpLayout.getVisibility() == View.VISIBLE;
	}

	/**
	 * mainCheckThread marks that startWorkerThreads ran, since all six threads are created there
	 * together.
	 */
	@Override
	protected void onDestroy() {
		if (preferences != null) {
			preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
		}

		if ( coverLoader != null ) {
			coverLoader.release();
		}
		if ( mainCheckThread != null ) {
			quitThreads();
		}

		super.onDestroy();
	}

	/**
	 * quit drops pending messages, so work still queued on these threads is not run after destroy.
	 */
	private void quitThreads() {
		mainCheckThread.quit();
		songUpdateThread.quit();
		lowPriorityThread.quit();
		playbackThread.quit();
		queueThread.quit();
		gcThread.quit();
	}

	/**
	 * Receivers for licence and service events are registered first. startPlaybackServices returns
	 * true only when it had to finish the screen; otherwise the media receiver is registered, the
	 * loader restarted, the library scanned in the background and the help overlay shown if due.
	 */
	@Override
	public void onStart() {
		super.onStart();

		skinManager.applyTo( findViewById( skinManager.getId( "top" ) ) );

		registerLicenseReceiver();

		registerQueueReceiver();

		if (!startPlaybackServices()) {
			registerMediaReceiver();

			notifyQueueChanged();

			logAppLaunch();

			scanMediaAsync();
			showHelpIfNeeded();
		}
	}

	private void logAppLaunch() {
		Analytics.startSession(this);
		Analytics.startScreen(this, "Playback");
	}

	private void registerLicenseReceiver() {
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction( "license changed" );
		registerReceiver( licenseReceiver, iFilter );
	}

	/**
	 * Mount and eject broadcasts carry a file data URI, so the filter needs the file scheme to
	 * match them.
	 */
	private void registerMediaReceiver() {
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		iFilter.addDataScheme("file");
		registerReceiver(mediaReceiver, iFilter);
	}

	/**
	 * Storage not ready disables the controls and warns. Storage ready with controls disabled
	 * before (firstBindPending false) restores the saved queue, and a failed restore finishes the
	 * screen and returns true. The service is started explicitly because binding with flags 0 does
	 * not create it; the scan service is bound in both cases.
	 */
	private boolean startPlaybackServices() {
		if (DeviceUtils.isSdCardReady()) {
			if (!firstBindPending) {
				firstBindPending = true;
				if (!playbackSettings.restoreQueue(this)) {
					showInsertSdCardAndFinish();
					return true;
				}
				setControlsEnabled( true );
			}
			startService( new Intent( this, PlaybackService.class ) );
			bindService(new Intent().setClass(this, PlaybackService.class), playbackConnection, 0);
		} else {
			setControlsEnabled( false );
			Toast.makeText( this, R.string.insert_sd_card, Toast.LENGTH_LONG ).show();
		}
		bindService( new Intent().setClass( this, ScanMediaService.class ), scanConnection, 0 );
		return false;
	}

	/**
	 * Action names must match what the playback and scan services broadcast; PlaybackEventReceiver
	 * handles each one.
	 */
	private void registerQueueReceiver() {
		IntentFilter f = new IntentFilter();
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
		f.addAction("com.galrovex.nrg.player.skin.skin_license_check_finished");
		registerReceiver( queueReceiver, new IntentFilter( f ) );
	}

	/**
	 * The posted task lowers its own thread priority before scanning the library.
	 */
	private void scanMediaAsync() {
		mainCheckHandler.post( new Runnable() {
			@Override
			public void run() {
				Process.setThreadPriority( Process.THREAD_PRIORITY_BACKGROUND );
				LibraryScanner.scan(PlaybackActivity.this, preferences);
			}
		} );
	}

	private void showHelpIfNeeded() {
		lowPriorityHandler.post(new Runnable() {
			@Override
			public void run() {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( PlaybackActivity.this );
				boolean showHelp = pref.getBoolean("show main help", false);
				showHelp = showHelp && helpLayout != null;
				if ( showHelp ) {
					runOnUiThread( new Runnable() {
						@Override
						public void run() {
							helpLayout.setVisibility(View.VISIBLE);
						}
					} );
				}
			}
		});
	}

	/**
	 * Back closes, in order, the options menu, the search bar and the expanded list, and falls
	 * through to default when none is open; Menu toggles the overflow menu. handled is true only
	 * from the default branch.
	 */
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		boolean handled = false;
		switch ( keyCode ) {
			case KeyEvent.KEYCODE_BACK:
				if ( optionsMenu.isShowing() ) {
					optionsMenu.dismiss();
					break;
				}
				if ( searchLayout.getVisibility() == View.VISIBLE ) {
					hideSearch();
					break;
				}
				if ( expanded ) {
					toggleExpand();
					break;
				}
				// nothing to close, let the activity handle the key
			default:
				handled = super.onKeyDown( keyCode, event );
				break;

			case KeyEvent.KEYCODE_MENU:
				optionsMenu.toggle();
				break;
		}

		return handled;
	}

	/**
	 * The mode change comes back through PlaybackModeListener, which updates the icons.
	 */
	private void toggleShuffle() {
		playbackSettings.toggleShuffle(this);
		ControlNotifier.notifyAction("shuffle");
	}

	private void toggleRepeat() {
		playbackSettings.toggleRepeat(this);
		ControlNotifier.notifyAction("repeat");
	}

	/**
	 * The dialog items are display strings, and the chosen one maps to an ORDER BY string stored
	 * in settings; the default label and any unknown one map to the default order. After saving,
	 * the quick scroller follows the order and the queue reloads in mode 2 with a forced re-query.
	 */
	private void showSortDialog() {
		Resources r = getResources();
		String defaultSort = r.getString(R.string.default_sort);
		final String artSort = r.getString(R.string.artist_sort);
		final String titleSort = r.getString(R.string.title_sort);
		final String dateSort = r.getString(R.string.date_sort);
		final String ratingSort = r.getString( R.string.rating_sort );
		ListDialog2 dialog = new ListDialog2(this);
		dialog.setTitle(R.string.sort);
		dialog.setItems(defaultSort, artSort, titleSort, dateSort, ratingSort);
		final ActionListener actionListener = new ActionListener() {
			@Override
			public boolean onNegative( String value ) {
				return false;
			}

			@Override
			public boolean onPositive( String value ) {
				String sortOrder;
				String type;
				if ( artSort.equals( value ) ) {
					sortOrder = "artist_title COLLATE NOCASE ASC,album_title COLLATE NOCASE ASC,order_number ASC,song_title COLLATE NOCASE ASC";
					type = "artist";

				} else if ( titleSort.equals( value ) ) {
					sortOrder = "song_title COLLATE NOCASE ASC,artist_title COLLATE NOCASE ASC,album_title COLLATE NOCASE ASC,order_number ASC";
					type = "title";

				} else if ( dateSort.equals( value ) ) {
					sortOrder = "date_added DESC,artist_title COLLATE NOCASE ASC,album_title COLLATE NOCASE ASC,order_number ASC,song_title COLLATE NOCASE ASC";
					type = "date";

				} else if ( ratingSort.equals( value ) ) {
					sortOrder = "rating DESC,order_number ASC,song_title COLLATE NOCASE ASC";
					type = "rating";

				} else {
					sortOrder = "order_number ASC,song_title COLLATE NOCASE ASC";
					type = "default";
				}
				playbackSettings.setSortOrder(PlaybackActivity.this, sortOrder);
				updateScrollAdapter( sortOrder );
				queueMode = 2;
				// reload data
				reloadQueue(sortOrder, true);
				PlaybackEvents.logSortOrder( type);

				return true;
			}
		};
		dialog.setActionListener(actionListener);
		// The current order is matched back to its label to preselect it; an unrecognised order
		// passes an empty label.
		String current = "";
		String sortOrder = playbackSettings.getSortOrder();
		if ( "order_number ASC,song_title COLLATE NOCASE ASC".equals( sortOrder ) ) {
			current = defaultSort;
		} else if ( "song_title COLLATE NOCASE ASC,artist_title COLLATE NOCASE ASC,album_title COLLATE NOCASE ASC,order_number ASC"
				.equals( sortOrder ) ) {
			current = titleSort;
		} else if ( "artist_title COLLATE NOCASE ASC,album_title COLLATE NOCASE ASC,order_number ASC,song_title COLLATE NOCASE ASC"
				.equals( sortOrder ) ) {
			current = artSort;
		} else if ( "date_added DESC,artist_title COLLATE NOCASE ASC,album_title COLLATE NOCASE ASC,order_number ASC,song_title COLLATE NOCASE ASC"
				.equals( sortOrder ) ) {
			current = dateSort;
		} else if ( "rating DESC,order_number ASC,song_title COLLATE NOCASE ASC".equals( sortOrder ) ) {
			current = ratingSort;
		}
		dialog.setCurrentItem(current);
	}

	/**
	 * Request code 107 is shared with the playlist browser, and onActivityResult turns its result
	 * into queue mode 0 or 4; the extra tells the library whether the queue is empty.
	 */
	private void openMusicLibrary() {
		runGcAsync();
		final Intent i = new Intent(this, MusicLibraryActivity.class);
		i.putExtra( "is empty queue", playbackSettings.getCount() == 0 );
		startActivityForResult(i, 107);
	}

	private void openEqualizer() {
		runGcAsync();
		final Intent intent = new Intent(this, EqualizerActivity.class);
		startActivityForResult(intent, 109);
	}

	/**
	 * Requests a garbage collection on its own thread at background priority before opening
	 * another screen.
	 */
	private void runGcAsync() {
		gcHandler.post(new Runnable() {
			@Override
			public void run() {
				Process.setThreadPriority( Process.THREAD_PRIORITY_BACKGROUND );
				System.gc();
			}
		});
	}

	/**
	 * Collapse shows the control, time and repeat/shuffle layouts (or the normal LCD background
	 * for list-LCD skins), restores the drawer and the list's bottom margin to slider_height,
	 * turns drag off, hides the quick scroller and search bar and shows the bottom buttons. Expand
	 * reverses this, sets the margin to 0, turns drag on and shows the quick scroller with its
	 * popup hidden.
	 */
	private void toggleExpand() {
		if (expanded) { // to collapse

			controlLayouts.controlLayout.setVisibility( View.VISIBLE );
			if (!useListLcd) {
				controlLayouts.timeLayout.setVisibility( View.VISIBLE );
				controlLayouts.repeatShuffleLayout.setVisibility(View.VISIBLE);
				controlLayouts.listLcdBottom.setVisibility(View.GONE);
			} else {
				controlLayouts.listLcdRight.setBackgroundResource( skinManager.getDrawableId( "background_listlcd_right_mask" ) );
			}
			if ( controlLayouts.drawerLayout != null ) {
				controlLayouts.drawerLayout.setVisibility( View.VISIBLE );
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) trackListLayout.getLayoutParams();
				int sliderHeight = skinManager.getIdentifier( "slider_height", "dimen" );
				params.bottomMargin = (int) skinManager.getSkinResources().getDimension(sliderHeight);
				trackListLayout.setLayoutParams( params );
				trackListLayout.invalidate();
			}
			expanded = false;
			updateExpandMenu();
			if ( scrollController.isAttached() ) {
				queueList.setVerticalScrollBarEnabled( true );
				scrollController.setVisibility( View.GONE );
			}

			optionsMenu.setItemTitle( 3, R.string.expand_playlist );
			optionsMenu.setItemIcon( 3, skinManager.getDrawableId( "menu_ic_expand" ) );
			searchLayout.setVisibility( View.GONE );
			// show bottom panel
			setBottomButtonsVisible(true);

		} else { // to expand
			controlLayouts.controlLayout.setVisibility( View.GONE );
			if (!useListLcd) {
				controlLayouts.timeLayout.setVisibility( View.GONE );
				controlLayouts.repeatShuffleLayout.setVisibility(View.GONE);
				controlLayouts.listLcdBottom.setVisibility(View.VISIBLE);
			} else {
				controlLayouts.listLcdRight.setBackgroundResource( skinManager.getDrawableId( "background_listlcd_right_expand_mask" ) );
			}
			if ( controlLayouts.drawerLayout != null ) {
				controlLayouts.drawerLayout.setVisibility( View.GONE );
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) trackListLayout.getLayoutParams();
				params.bottomMargin = 0;
				trackListLayout.setLayoutParams( params );
				trackListLayout.invalidate();
			}
			expanded = true;
			if ( scrollController.isAttached() ) {
				queueList.setVerticalScrollBarEnabled( false );
				queueList.post( new Runnable() {
					@Override
					public void run() {
						scrollController.hide();
					}
				} );
				scrollController.setVisibility( View.VISIBLE );
			}
			updateExpandMenu();

			optionsMenu.setItemTitle( 3, R.string.minimize_playlist);
			optionsMenu.setItemIcon( 3, skinManager.getDrawableId( "menu_ic_collapse" ) );
		}
	}

	// drag is enabled only in expanded mode; list class is known only to some skins
	private void updateExpandMenu() {
		try {
			Class<?> cls = queueList.getClass();
			Method setDragMethod = cls.getMethod( "setDragEnabled", boolean.class );
			setDragMethod.setAccessible( true );
			setDragMethod.invoke( queueList, expanded);
		} catch ( Exception ex ) {
			AppLog.error( "Playback", "Fail set drop listener to queue", ex );
		}
	}

	private void setBottomButtonsVisible(boolean visible) {
		int v = visible?View.VISIBLE:View.GONE;
		bottomButtonsLayout.setVisibility(v);
	}

	/**
	 * A null song at that position opens nothing.
	 */
	private void showRatingDialog(int position) {
		Song song = MediaStoreHelper.getSong( getQueueCursor(), position );
		if (song != null) {
			RatingDialog mRatingDialog = new RatingDialog( this, song );
			mRatingDialog.setListener( new RatingDialogListener() );
			mRatingDialog.show();
		}
	}

	private void showClearPlaylistDialog() {
		ConfirmDialog confirmDialog = new ConfirmDialog( this, R.string.clear_playlist, R.string.clear_playlist_msg );
		confirmDialog.setActionListener( new ClearPlaylistListener() );
		confirmDialog.show();
	}

	private void openPlaylistBrowser() {
		runGcAsync();
		final Intent i = new Intent(this, PlaylistBrowserActivity.class);
		i.putExtra( "is empty queue", playbackSettings.getCount() == 0 );
		startActivityForResult(i, 107);
	}

	/**
	 * Codes: 107 library or playlist browser, 109 equalizer, 111 reload playback settings, 112
	 * write permission for a pending delete. Result 3 from 107 replaces the queue starting at play
	 * position (0 if absent); any other result appends the shared songs.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		if ( shareHelper.handleResult( requestCode, resultCode, data ) ) {
			return;
		}
		switch ( requestCode ) {
		case 107: {
			// update queue mode to correctly update sort order
			switch ( resultCode ) {
			case 3:
				if (data.getExtras() != null) {
					playPosition = data.getExtras().getInt( "play position", 0 );
				}
				queueMode = 4;
				break;
			default:
				queueMode = 0;
				break;
			}
		}
		break;

		case 109: {
			updateEqualizerButton();
		}
		break;

		case 111: {
			playbackSettings.reload( this );
		}
		break;

		case 112: {
			if (resultCode == RESULT_OK) {
				if (pendingDeletePosition != -1) {
					deleteSong(pendingDeletePosition, true);
					pendingDeletePosition = -1;
				}
			}
			else {
				Toast.makeText(this, R.string.nrg_toast_no_permissions_to_finish_operation, Toast.LENGTH_SHORT).show();
			}
		}
		break;

		default:
			break;
		}
	}

	/**
	 * Auto-scroll only while collapsed, with no user drag since resume, the playing row in range
	 * and not already on top, the last selection over 4 s old, and either the list not at its end
	 * or the playing row above the view. Example: 50 songs, playing 30, rows 10 to 20 visible and
	 * a selection 5 s ago gives true.
	 */
	private boolean shouldAutoScroll() {
		return !expanded &&
				!userScrolling && playbackSettings.getCount() > 0 && playingPosition < playbackSettings.getCount()
				&& queueList.getFirstVisiblePosition() != playingPosition
				&& (System.currentTimeMillis() - lastScrollTime > 4000)
				&& ( (queueList.getLastVisiblePosition() < playbackSettings.getCount() - 1) || (queueList.getFirstVisiblePosition() > playingPosition) );
	}

	/**
	 * Tapping the playing song toggles play/pause through the play button; another row is marked
	 * as playing at once for the highlight and played on the playback thread. Rows at or past the
	 * queue count are ignored.
	 */
	private void onQueueItemTapped( final int arg2 ) {
		if ( arg2 < playbackSettings.getCount() ) {
			if ( arg2 == playingPosition ) {
				playButton.performClick();
			} else {
				playingPosition = arg2;
				getQueueAdapter().notifyDataSetChanged();
				playbackHandler.post( new Runnable() {
					@Override
					public void run() {
						playAtPosition( arg2 );
					}
				});
			}
		}
	}

	/**
	 * Selects at once and again after 500 ms only when shouldAutoScroll still holds.
	 */
	private void scrollToPosition( final int pos ) {
		queueList.setSelection(pos);
		queueList.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (shouldAutoScroll()) {
					queueList.setSelection(pos);
				}
			}
		}, 500);
	}

	/**
	 * Return adapter with current queue
	 */
	private QueueAdapter getQueueAdapter() {
		// The code expects the list to wrap its adapter in a HeaderViewListAdapter whose wrapped
		// adapter is the QueueAdapter set in createQueueAdapter.
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) queueList.getAdapter();
		return adapter == null ? null : (QueueAdapter) adapter.getWrappedAdapter();
	}

	/**
	 * Return cursor with current queue
	 *
	 * @return Cursor
	 */
	private Cursor getQueueCursor() {
		Cursor cursor = null;
		QueueAdapter adapter = getQueueAdapter();
		if ( adapter != null ) {
			cursor = adapter.getCursor();
		}
		return cursor;
	}

	/**
	 * forceSave becomes applySortOrder's sortOrderChanged; after the queue is applied, song info,
	 * time and the play button are refreshed.
	 */
	private void reloadQueue( String sortOrder, boolean forceSave ) {
		applySortOrder( sortOrder, forceSave );
		refreshQueueView();
		timeController.refresh();
		updatePlayPauseButton();
		if ( searchQuery != null || openedFromFile ) {
			searchQuery = null;
			openedFromFile = false;
		}
		if ( playbackService != null && playbackSettings.getCount() > 0 && autoShuffle ) {
			autoShuffle = false;
			playbackSettings.setShuffleMode( this, 1 );
			playNextSong();
		}
	}

	/**
	 * No service disables next, previous and repeat/shuffle; an empty queue disables
	 * repeat/shuffle and enables next/previous only when a next playlist exists, looked up on the
	 * queue thread; otherwise everything is enabled.
	 */
	public void updateNavigationState() {
		if ( playbackService == null ) {
			nextButton.setEnabled( false );
			previousButton.setEnabled( false );
			repeatShuffleController.disableControls();
		} else if ( playbackSettings.getCount() <= 0 ) {
			repeatShuffleController.disableControls();
			queueHandler.post( new Runnable() {
				@Override
				public void run() {
					final String nextPlaylistName = MediaStoreHelper.getNextPlaylistName( getApplicationContext() );
					runOnUiThread( new Runnable() {
						@Override
						public void run() {
							nextButton.setEnabled( nextPlaylistName != null );
							previousButton.setEnabled( nextPlaylistName != null );
						}
					} );
				}
			} );
		} else {
			repeatShuffleController.enableControls();
			nextButton.setEnabled( true );
			previousButton.setEnabled( true );
		}
	}

	/**
	 * Negative indexes become 0. The new playing position is computed before the move, the move is
	 * made in settings and on the service, and the UI part is posted because this may run on an
	 * AsyncTask worker.
	 */
	private void moveQueueItem( int from, int to ) {
		if ( from < 0 ) {
			from = 0;
		}
		if ( to < 0 ) {
			to = 0;
		}
		final int newPlayingPos = DragSortListView.computeNewPosition( from, to, playingPosition );
		playbackSettings.moveSong( this, from, to );
		try {
			playbackService.moveSong( from, to );
		} catch ( Exception ex ) {
			AppLog.error( "Playback", "Fail to swap songs " + from + " and " + to, ex );
		}
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				playingPosition = newPlayingPos;
				timeController.updatePosition( newPlayingPos );
				getQueueAdapter().notifyDataSetChanged();
			}
		} );
	}

	@Override
	public boolean dispatchTouchEvent( MotionEvent ev ) {
		optionsMenu.handleTouch( ev );
		return super.dispatchTouchEvent( ev );
	}

	/**
	 * Needs a cursor, a position inside both the cursor and the queue count, and a song at that
	 * position.
	 */
	private void showSongContextMenu(int position) {
		if ( getQueueCursor() != null && position < getQueueCursor().getCount() ) {
			Song song = MediaStoreHelper.getSong( getQueueCursor(), position );
			if ( song != null && position >= 0 && position < playbackSettings.getCount() ) {
				setupSongContextMenu( songContextDialog, song, position );
				songContextDialog.show();
			}
		}
	}

	/**
	 * The menu's remove and delete items call deleteSong without and with file deletion; rating
	 * changes reuse RatingDialogListener.
	 */
	private void setupSongContextMenu( SongContextDialog dialog, Song song, int position ) {
		dialog.prepare( this, song, position );
		QueueSongMenu adapter = new QueueSongMenu( this, "playback screen context menu" ) {
			@Override
			public void onRemoveFromQueue( int songPosition ) {
				deleteSong( songPosition, false );
			}

			@Override
			public void onDeleteFromStorage( int songPosition ) {
				deleteSong( songPosition, true );
			}
		};
		adapter.setListener( new RatingDialogListener() );
		dialog.setAdapter( adapter );
	}

	/**
	 * Records the path first so the same path is not loaded again; a failed load shows the empty
	 * cover. With the list in front only the small list background fades in, otherwise the art
	 * view does.
	 */
	private void showCoverFor(String coverPath) {
		currentCoverPath = coverPath;

		if (!loadCoverArt( coverPath )) {
			clearCoverArt();
		}

		if ( coverShown ) {
			// play fade in animation
			artListBackground.startAnimation( fadeInAnimation );
			artListBackground.setVisibility( View.VISIBLE );
		} else {
			if (skinManager.isSimpleSkinWithBackground()) {
				artLayout.setBackgroundColor( Color.BLACK );
				artView.setVisibility( 1 );
			} else {
				artView.setVisibility( View.VISIBLE );
			}
			artView.startAnimation( fadeInAnimation );
		}
	}

	/**
	 * Acts only on an empty queue or a forced reload; a new order is stored before the loader
	 * restarts, an unchanged order with an adapter just restarts it, and the quick scroller
	 * follows the order either way.
	 */
	public void applySortOrderPublic( String sortOrder, boolean forceReload ) {
		if ( playbackSettings.getCount() <= 0 || forceReload ) {
			if ( getQueueAdapter() != null && sortOrder.equals( playbackSettings.getSortOrder() ) ) {
				notifyQueueChanged();

			} else {
				playbackSettings.setSortOrder(this, sortOrder);
				notifyQueueChanged();
			}
			updateScrollAdapter(sortOrder);
		}
	}

	protected void updateScrollAdapter(String sortOrder) {
		if (sortOrders.contains( sortOrder )) {
			scrollController.enable();
		} else {
			scrollController.disable();
		}
	}

	/**
	 * Every loader id gets a PlaybackLoader; the only id used here is activityHash.
	 */
	@Override
	public Loader<PlaylistLoadResult> onCreateLoader( int loaderId, Bundle loaderBundle ) {
		return new PlaybackLoader( this );
	}

	/**
	 * Set new adapter with loaded cursor, on adapter changed update current position
	 *
	 * @param playlist - loaded queue cursor and playlist details
	 */
	public void onDataLoaded( Loader<PlaylistLoadResult> loader, PlaylistLoadResult playlist ) {
		// Results without a cursor are ignored. The count comes from the playlist info, not the
		// cursor; after the adapter swap the list is scrolled on its next frame, where quick
		// scroll is also set up at the playing row or at 0.
		if ( playbackSettings != null && playlist != null && playlist.getCursor() != null ) {
			playbackSettings.setCount( playlist.getInfo().getSize() );
			playbackController.updateInfo( playlist.getInfo() );
			final QueueAdapter adapter = createQueueAdapter( playlist.getCursor() );

			refreshQueueView();
			updatePlayPauseButton();

			queueList.clearFocus();
			queueList.post( new Runnable() {
				@Override
				public void run() {
					int pos;
					if ( shouldAutoScroll() ) {
						pos = playingPosition;
						scrollToPosition(playingPosition);
					} else {
						pos = 0;
					}
					setupQuickScroll( adapter, pos );
				}
			} );
		}
	}

	/**
	 * Skins with scrollbar_layout get the quick scroller, attached once and given the new adapter
	 * afterwards and hidden unless expanded; other skins only get the user-scroll listener.
	 */
	protected void setupQuickScroll(final QuickScrollSection adapter, final int pos) {
		final ViewGroup scrollLayout = (ViewGroup) findViewById( skinManager.getId( "scrollbar_layout" ) );
		if ( scrollLayout != null ) {
			queueList.post( new Runnable() {
				@Override
				public void run() {

					if ( !scrollController.isAttached() ) {
						scrollController.attach(skinManager, scrollLayout, queueList, adapter, pos);
						scrollController.setScrollListener( createScrollListener() );
						scrollController.setMode( 1 );
					} else {
						scrollController.setAdapter(adapter);
					}
					scrollController.applyColors(skinManager, ImageUtils.getListBackgroundColor(), ImageUtils.getListBackgroundColor());
					scrollController.setSize(ImageUtils.getListBackgroundColor(), ImageUtils.getSecondaryColor() );
					updateScrollAdapter(playbackSettings.getSortOrder());

					if ( !expanded ) {
						scrollController.setVisibility( View.GONE );
					}
				}
			} );
		} else {
			queueList.setOnScrollListener( createScrollListener() );
		}
	}

	/**
	 * Reuses the existing adapter by swapping in the new cursor; the first call creates it with
	 * empty column mappings because getView binds every row itself.
	 */
	@NonNull
	protected QueueAdapter createQueueAdapter( Cursor cursor ) {
		QueueAdapter adapter = getQueueAdapter();
		if ( adapter != null ) {
			adapter.setCount( cursor.getCount() );
			CursorUtils.swapCursor( adapter, cursor );
			adapter.notifyDataSetChanged();

		} else {
			adapter = new QueueAdapter( skinManager.getContext(), skinManager.getLayoutId( "song_item" ), cursor, new String[0], new int[0] );
			adapter.setCount( cursor.getCount() );
			queueList.setAdapter( adapter );
		}
		return adapter;
	}

	@NonNull
	private AbsListView.OnScrollListener createScrollListener() {
		// Only SCROLL_STATE_TOUCH_SCROLL sets userScrolling, which stops automatic scrolling until
		// onResume.
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged( AbsListView view, int scrollState ) {
				if ( scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL ) {
					userScrolling = true;
				}
			}

			@Override
			public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount ) {
			}
		};
	}

	/**
	 * Removes the cursor so the adapter no longer reads one the loader is releasing.
	 */
	@Override
	public void onLoaderReset( Loader arg0 ) {
		QueueAdapter adapter = getQueueAdapter();
		if ( adapter != null ) {
			CursorUtils.swapCursor( adapter, null );
			adapter.notifyDataSetChanged();
		}
	}

	private void refreshQueueAdapter() {
		QueueAdapter adapter = getQueueAdapter();
		if ( adapter != null ) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Both expand and collapse call toggleExpand, so each flips whatever state the list is in.
	 */
	private class QueueContextMenuListener implements ContextMenuHolder.Listener {

		@Override
		public void onSetPlaylistClicked() {
			queueActions.showSaveDialog();
			PlaybackEvents.logSavePlaylist( "queue context menu");
		}

		@Override
		public void onClearPlaylist() {
			showClearPlaylistDialog();
			PlaybackEvents.logClearPlaylist( "queue context menu");
		}

		@Override
		public void onSortClicked() {
			showSortDialog();
			PlaybackEvents.logSort( "queue context menu");
		}

		@Override
		public void onExpandClicked() {
			expandPlaylist();
			PlaybackEvents.logExpand( "queue context menu");
		}

		@Override
		public void onCollapseClicked() {
			expandPlaylist();
			PlaybackEvents.logExpand( "queue context menu");
		}

		@Override
		public void onSearchClicked() {
			if ( searchLayout.getVisibility() == View.VISIBLE ) {
				hideSearch();
			} else {
				showSearch(true);
			}
			optionsMenu.dismiss();
			LibraryAnalytics.logSearch( "playback screen");
			PlaybackEvents.logSearch( "queue context menu");
		}

		@Override
		public void onNextPlaylistClicked() {
			nextPlaylist();
			PlaybackEvents.logNextPlaylist( "queue context menu");
		}

		@Override
		public void onPreviousPlaylistClicked() {
			previousPlaylist();
			PlaybackEvents.logPreviousPlaylist( "queue context menu");
		}

		private void expandPlaylist() {
			toggleExpand();
		}
	}

	/**
	 * Eject disables the controls. Mount enables them, reapplies the queue, and when the service
	 * is gone starts and rebinds it after a one second wait on the playback thread.
	 */
	private class MediaStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( action.equals( Intent.ACTION_MEDIA_EJECT ) ) {
				setControlsEnabled( false );
			} else if ( action.equals( Intent.ACTION_MEDIA_MOUNTED ) ) {
				setControlsEnabled( true );
				applySortOrder( playbackSettings.getSortOrder(), true );
				playbackHandler.post( new Runnable(){
					@Override
					public void run() {
						if ( playbackService == null ) {
							// service was killed, start and bind to service
							try {
								Thread.sleep(1000);
							} catch ( InterruptedException e ) {
								e.printStackTrace();
							}
							startService( new Intent( PlaybackActivity.this, PlaybackService.class ) );
							bindService(new Intent().setClass(PlaybackActivity.this, PlaybackService.class), playbackConnection, 0);
						}
					}
				});
			}
		}
	}

	/**
	 * Sent as license changed; only the remove-ads button depends on it here.
	 */
	private class LicenseChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			updateRemoveAdsButton();
		}
	}

	/**
	 * After a rating change the list reloads; with the rating order the service re-queries so rows
	 * move with the new rating, otherwise it only refreshes its queue.
	 */
	private class RatingDialogListener implements RatingDialog.Listener {
		@Override
		public void onRatingChanged( int newRating ) {
			refreshQueueUi();
			reopenPlaylist();
		}

		public void refreshQueueUi() {
			runOnUiThread( new Runnable() {
				@Override
				public void run() {
					notifyQueueChanged();
				}
			} );
		}

		private void reopenPlaylist() {
			try {
				if ( playbackSettings.getSortOrder().equals( "rating DESC,order_number ASC,song_title COLLATE NOCASE ASC" ) ) {
					playbackService.openQuery( playbackSettings.getSortOrder(), true );

				} else {
					playbackService.refreshQueue();
				}
			} catch ( Exception ex ) {
				AppLog.error( "Playback", "Open new playlist on service failed", ex );
			}
		}
	}

	/**
	 * Icons are updated through runOnUiThread, which also works when the callback already runs on
	 * the main thread.
	 */
	private class PlaybackModeListener implements PlaybackSettings.ShuffleModeListener {

		@Override
		public void onShuffleModeChanged( final int mode ) {
			runOnUiThread( new Runnable() {
				@Override
				public void run() {
					updateShuffleIcon( mode );
				}
			} );
		}

		@Override
		public void onRepeatModeChanged( final int mode ) {
			runOnUiThread( new Runnable() {
				@Override
				public void run() {
					updateRepeatIcon( mode );
				}
			} );
		}
	}

	/**
	 * The drag list reports a drop by calling this listener with a Bundle tag holding drop from
	 * and drop to. A target past the end is clamped to the last row, so 12 in a 10-row queue
	 * becomes 9; moves of more than three rows run on an AsyncTask behind a wait dialog, shorter
	 * ones run directly.
	 */
	private class DropListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			Bundle b = (Bundle)view.getTag();
			final int from = b.getInt("drop from");
			final int to = b.getInt("drop to");

			if (getQueueCursor() != null) {
				final int tmp = to >= getQueueCursor().getCount() ? getQueueCursor().getCount() - 1 : to;
				if (from != tmp) {
					if (Math.abs(from - tmp) > 3) {
						AsyncTask<Integer, Integer, Integer> task = new AsyncTask<Integer, Integer, Integer>() {
							private WaitDialog d;

							@Override
							protected void onPreExecute() {
								Song song = MediaStoreHelper.getSong(getQueueCursor(), from);
								if (song != null) {
									song.loadDetails();
								}
								d = ProgressDialogFactory.createWithTitle( PlaybackActivity.this,
										R.string.please_wait, "" );
								d.show();
								super.onPreExecute();
							}

							@Override
							protected Integer doInBackground(Integer... integers) {
								moveQueueItem( from, tmp );
								return null;
							}

							@Override
							protected void onPostExecute(Integer result) {
								super.onPostExecute(result);
								d.dismiss();
							}
						};
						task.execute(1);
					} else {
						moveQueueItem( from, tmp );
					}
					PlaybackEvents.logDrop();
				}
			}
		}
	}

	/**
	 * Runs on the song update thread: loadCurrentSongInfo talks to the service and media data
	 * there, and applySongInfo updates views on the UI thread, with the string fields carrying
	 * formatted values between the two.
	 */
	private class SongInfoUpdater implements Runnable {
		private String coverPath;
		private String type = "";
		private String bitrate = "";
		private String samplingRates = "";
		private String fileSize = "";

		@Override
		public void run() {
			final Song song = loadCurrentSongInfo();
			runOnUiThread( new Runnable() {
				@Override
				public void run() {
					applySongInfo( song );
				}
			} );
		}

		@Nullable
		private Song loadCurrentSongInfo() {
			Song song = null;

			try {
				// The service's position drives the list highlight and the time controller.
				playingPosition = playbackService.getCurrentPosition();
				timeController.updatePosition(playingPosition);

				if ( playingPosition >= 0 ) {
					song = MediaStoreHelper.getSong( getQueueCursor(), playingPosition );
					if ( song != null ) {
						CacheUtils.cache( song );

						int duration = song.getDuration();

						timeController.setDuration(duration);

						coverPath = playbackService.getCoverPath();
						if ( trackInfoType != null ) {
							if ( bitrateFormat == null ) {
								bitrateFormat = getResources().getString( R.string.song_info_bitrate_format );
								sizeFormat = getResources().getString( R.string.song_size_format );
								sampleRateFormat = getResources().getString( R.string.song_info_samplerate_format );
							}
							SystemMediaManager mediaManager = SystemMediaManager.getInstance( PlaybackActivity.this );
							SystemSongInfo songInfo = mediaManager.getSongInfo( song.getId() );
							type = songInfo.type;
							// File size in megabytes with the resource format, so 5,242,880 bytes
							// gives 5.0; bitrate and sample rate are filled only when positive,
							// the rate in kHz (44100 gives 44.1), and stay empty otherwise, which
							// hides their views.
							fileSize = String.format( sizeFormat, songInfo.size / 1024.0F / 1024.0F );
							if ( songInfo.bitrate > 0L ) {
								bitrate = String.format( bitrateFormat, songInfo.bitrate );
							}
							if ( songInfo.sampleRate > 0 ) {
								samplingRates = String.format( sampleRateFormat, songInfo.sampleRate / 1000.0F );
							}
						}
					}
				}

			} catch ( Exception ex ) {
				AppLog.error( "Playback", "Fail update song info", ex );
				// Any failure while reading song info closes the screen.
				finish();
			}
			return song;
		}

		/**
		 * Always refreshes the list first; the cover reloads only when the path differs from
		 * currentCoverPath and a null path clears it. Without a song the time, song row, track
		 * info and a visible cover are cleared.
		 */
		private void applySongInfo(Song song) {
			refreshQueueAdapter();
			if ( song != null ) {

				timeController.show();

				playbackController.updateSong( song, playingPosition );

				if ( trackInfoType != null ) {
					trackInfoType.setText( type );
					trackInfoFileSize.setText( fileSize );
					if ( !TextUtils.isEmpty( bitrate ) ) {
						trackInfoBitrate.setText( bitrate );
						trackInfoBitrate.setVisibility( View.VISIBLE );
					} else {
						trackInfoBitrate.setVisibility( View.GONE );
					}
					if ( !TextUtils.isEmpty( samplingRates ) ) {
						trackInfoSampleRates.setText( samplingRates );
						trackInfoSampleRates.setVisibility( View.VISIBLE );
					} else {
						trackInfoSampleRates.setVisibility( View.GONE );
					}
				}
				// show cover art
				if ( artLayout != null) {
					if ( coverPath != null ) {
						if ( !coverPath.equals( currentCoverPath ) ) {
							showCoverFor( coverPath );
						}
					} else {
						clearCoverArt();
					}
				}
			} else {
				timeController.hide();
				playbackController.clearSong();

				if (trackInfoType != null) {
					trackInfoType.setText("");
					trackInfoBitrate.setText("");
					trackInfoSampleRates.setText("");
					trackInfoFileSize.setText("");
				}

				// clear current cover
				if ( artLayout != null && artLayout.getVisibility() == View.VISIBLE ) {
					clearCoverArt();
				}
			}
		}
	}

	/**
	 * Binder calls run in doInBackground; the returned icon is the state after the toggle, pause
	 * when starting playback and play when pausing.
	 */
	private class PlayPauseTask extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... strings) {
			return togglePlayPause(strings);
		}

		@Override
		protected void onPostExecute(Integer resIcon) {
			updatePlayIcon(resIcon);
		}

		protected Integer togglePlayPause(String... params) {
			int iconRes = playIconRes;
			try {
				final boolean playing = playbackService.isPlaying();
				if (!playing) {
					iconRes = pauseIconRes;
				}
				if (playing) {
					playbackService.pausePlayback(false);
				} else {
					playbackService.play();
				}
			} catch (Exception e) {
				AppLog.error("Playback", "Request service is playing", e);
			}
			ControlNotifier.notifyAction("play");
			return iconRes;
		}

		/**
		 * Runs on the UI thread from onPostExecute.
		 */
		protected void updatePlayIcon(Integer iconRes) {
			if ( shouldAutoScroll() ) {
				scrollToPosition( playingPosition);
			}
			if ( currentPlayIcon != iconRes ) {
				currentPlayIcon = iconRes;
				playButton.setImageResource( iconRes );
			}
		}
	}

	/**
	 * After the turn animation the layouts swap 10 ms later: a hidden list comes back and the art
	 * hides, otherwise the list hides and the art shows.
	 */
	private class TurnAnimationListener implements Animation.AnimationListener {
		@Override
		public void onAnimationEnd( final Animation animation ) {
			final boolean turnOnTrackList = trackListLayout.getVisibility() == View.GONE;
			trackListLayout.postDelayed( new Runnable() {
				@Override
				public void run() {

					if ( !turnOnTrackList ) {
						trackListLayout.setVisibility( View.GONE );
						artLayout.setVisibility( View.VISIBLE );
					} else {
						trackListLayout.setVisibility( View.VISIBLE );
						artLayout.setVisibility( View.GONE );
					}
				}
			}, 10 );
		}

		@Override
		public void onAnimationRepeat( Animation animation ){}

		@Override
		public void onAnimationStart( Animation animation ){}
	}

	/**
	 * Views a skin may omit stay null; toggleExpand uses timeLayout, repeatShuffleLayout and
	 * listLcdBottom only when not list-LCD, and listLcdRight only when list-LCD.
	 */
	private class ControlLayouts {
		public ViewGroup controlLayout;

		public ViewGroup timeLayout;

		public ViewGroup repeatShuffleLayout;

		public View listLcdBottom;

		public View listLcdRight;

		public View drawerLayout;
	}

	/**
	 * On a service failure false is returned and the local queue is kept. On success the local
	 * queue is cleared and reloaded, the playlist id set to 1 with an empty name, and unlicensed
	 * users see an ad.
	 */
	private class ClearPlaylistListener implements ActionListener {
		@Override
		public boolean onPositive( String value ) {
			try {
				playbackService.clearQueue();

				if ( playbackService.getPlaylistName() == null ) {
					updateNavButtons( false, false );
				}
			} catch ( Exception ex ) {
				AppLog.error( "Playback", "Error clear playlist", ex );
				return false;
			}

			// clear from db
			playbackSettings.clearQueue( PlaybackActivity.this );
			notifyQueueChanged();

			MediaStoreHelper.setPlaylistId( PlaybackActivity.this, 1L );
			MediaStoreHelper.setCurrentPlaylist( PlaybackActivity.this, "" );

			if ( !LicenseHelper.isLicensed() ) {
				AdsController.show( PlaybackActivity.this, PlaybackActivity.this, false, false, 9 );
			}
			return true;
		}

		@Override
		public boolean onNegative( String value ) {
			return false;
		}
	}

	/**
	 * queue_save_progress is ignored; receivers registered this way run on the main thread, and
	 * meta and track missing still post through runOnUiThread.
	 */
	private class PlaybackEventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, final Intent intent ) {
			final String action = intent.getAction();
			if ( action.equals( "queue_updated" ) ) {
				if ( getQueueCursor() != null && queueList != null && playbackService != null ) {
					refreshQueueAdapter();
					notifyQueueChanged();
				}

			} else if ( !action.equals( "queue_save_progress" ) ) {
				if ( action.equals( "TRACK MISSING" ) ) {
					if ( ImageUtils.isActivityVisible( PlaybackActivity.this ) ) {
						runOnUiThread( new Runnable() {
							@Override
							public void run() {
								Toast.makeText(
										PlaybackActivity.this,
										String.format( getResources().getString( R.string.miss_tracks ),
												intent.getExtras().getInt( "MISS TRACK COUNT" ) ), Toast.LENGTH_SHORT ).show();
							}
						} );
					}

				} else if ( action.equals( "meta" ) ) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// meta carries the new playing position; the refreshes run only once
							// an adapter exists.
							playingPosition = intent.getExtras().getInt( "position" );
							if (getQueueAdapter() != null) {
								notifyQueueChanged();
								refreshQueueView();
								updateNavigationState();
								timeController.refresh();
								repeatShuffleController.refresh();
							}
						}
					});

				} else if ( action.equals( "complete" ) ) {
					updateNavigationState();
					refreshQueueView();
					timeController.onComplete();

				} else if ( action.equals( "playstate" ) ) {
					updatePlayPauseButton();

				} else if ( action.equals( "play failed" ) ) {
					if ( ImageUtils.isActivityVisible( PlaybackActivity.this ) ) {
						Toast.makeText( PlaybackActivity.this, getResources().getString(R.string.cant_open), Toast.LENGTH_SHORT ).show();
					}
					if ( queueList != null ) {
						refreshQueueView();
						QueueAdapter adapter = getQueueAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}

				} else if ( action.equals( "complete app" ) ) {
					updateRemoveAdsButton();
					startupAdPending = true;

				} else if ( action.equals( "show msg" ) ) {
					if ( ImageUtils.isActivityVisible( PlaybackActivity.this ) ) {
						String msg = intent.getStringExtra( "msg" );
						Toast.makeText( PlaybackActivity.this, msg, Toast.LENGTH_SHORT ).show();
					}

				} else if ( action.equals( "scan queue finished" ) ) {
					if ( scanDialog != null ) {
						scanDialog.dismiss();
					}
				} else if ( action.equals( "com.galrovex.nrg.player.skin.skin_license_check_finished" ) ) {
					// The backend verdict is stored first; an open licence dialog then closes when
					// the skin is valid now and has been valid before, otherwise the fail dialog
					// appears.
					String backendValidation = intent.getStringExtra( "com.galrovex.nrg.player.skin.is_valid" );
					SkinController.storeValidation(PlaybackActivity.this, skinManager.getCurrentSkin(), backendValidation);
					// check license if dialog is active
					if ( licenseDialog != null ) {
						String skinPackage = skinManager.getCurrentSkin();
						boolean isEverValid = SkinController.isEverValid( PlaybackActivity.this, skinPackage );
						boolean isValid = SkinController.isSkinValid( PlaybackActivity.this, skinPackage );

						if ( isEverValid && isValid) {
							licenseDialog.dismiss();
						} else {
							showLicenseFailDialog();
						}
					}
				}
			}
		}
	}

	/**
	 * Row count comes from itemCount rather than the cursor, so rows past the cursor show the
	 * loading text until the loader catches up; the playing row has its own view type and layout.
	 */
	private class QueueAdapter extends SimpleCursorAdapter implements QuickScrollSection {
		private int itemCount;
		private final Resources resources = PlaybackActivity.this.getResources();
		private final String loadingText = resources.getString(R.string.loading);
		private final RatingIconProvider ratingIcons = new RatingIconProvider();

		public QueueAdapter( Context context, int layout, Cursor c, String[] from, int[] to ) {
			super( context, layout, c, from, to, 0 );
			ratingIcons.init( skinManager );
		}

		@Override
		public int getCount() {
			return itemCount;
		}

		public void setCount(int count) {
			this.itemCount = count;
			refreshQueueAdapter();
		}

		@Override
		public int getItemViewType( int position ) {
			// Type 0 is the playing row, inflated from song_item_active; type 1 is every other
			// row.
			return playingPosition == position ? 0 : 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public long getItemId( int position ) {
			// Returns 0 for rows outside the cursor, for a closed cursor and when there is no _ID
			// column.
			Cursor cursor = getCursor();
			return cursor != null && !cursor.isClosed() && cursor.getCount() > position
					&& cursor.getColumnIndex( "_ID" ) >= 0 ? super.getItemId( position ) : 0L;
		}

		@Override
		public View getView( int position, View oldView, ViewGroup parent ) {
			SongViewHolder holder = null;
			if ( oldView != null ) {
				holder = (SongViewHolder) oldView.getTag();
			}

			Cursor cursor = getQueueCursor();
			int type = getItemViewType( position );
			// The holder's active flag records which layout a recycled view was built from.
			boolean isActiveView = oldView == null ? false : holder.active;

			int duration = 0;
			int rating = 0;
			String trackArtist = null;
			String songTitle = null;
			boolean loaded;

			try {
				// A row counts as loaded only when the cursor reaches it; an error while reading
				// also falls back to the loading state.
				loaded = cursor != null && cursor.getCount() > position && !cursor.isClosed();

				if (loaded && cursor.moveToPosition(position)) {
					duration = cursor.getInt(MediaStoreContract.DURATION);

					trackArtist = cursor.getString(MediaStoreContract.ARTIST);

					songTitle = cursor.getString(MediaStoreContract.TITLE);

					rating = cursor.getInt( MediaStoreContract.RATING );
				}
			} catch ( Exception ex ) {
				AppLog.error( "Playback", "Fail get song info from cursor", ex );
				loaded = false;
			}

			// reuse old view only if it has the same (active or regular) type
			if ( oldView != null && ( !isActiveView || type != 1 ) && ( isActiveView || type != 0 ) ) {
				holder = (SongViewHolder) oldView.getTag();

			} else {
				holder = new SongViewHolder();
				switch ( type ) {
				case 0:
					oldView = skinManager.inflate( "song_item_active", (ViewGroup) null );
					holder.active = true;
					break;
				case 1:
					oldView = skinManager.inflate( "song_item", (ViewGroup) null );
					holder.active = false;
					break;
				default:
					break;
				}

				int dragHandle = skinManager.getId( "drag_handle" );
				holder.dragHandle = (ImageView) oldView.findViewById(dragHandle);
				holder.numberText = (TextView) oldView.findViewById( skinManager.getId( "number" ) );
				holder.artistText = (TextView) oldView.findViewById( skinManager.getId( "artist" ) );
				holder.titleText = (TextView) oldView.findViewById( skinManager.getId( "title" ) );
				holder.durationText = (TextView) oldView.findViewById( skinManager.getId( "duration" ) );
				holder.ratingIcon = (ImageView) oldView.findViewById( skinManager.getId( "rating" ) );
				holder.texts = new String[2];
				oldView.setTag(holder);
			}

			holder.dragHandle.setVisibility(isDefaultOrderLoaded(loaded));
			// Row numbers are 1-based, so position 0 shows 1.
			holder.numberText.setText( (position + 1) + ". " );

			if (loaded) {

				bindRating(holder, rating);

				// set text values and update cache
				holder.durationText.setText(DeviceUtils.formatDuration(duration / 1000));

				holder.texts[0] = songTitle;
				holder.texts[1] = trackArtist;

				CacheUtils.prepareTexts(holder.texts);

				holder.titleText.setText( holder.texts[0]);
				holder.artistText.setText( holder.texts[1]);
			} else {
				holder.titleText.setText(loadingText);
				holder.artistText.setText("");
				holder.ratingIcon.setVisibility( View.INVISIBLE );
				holder.durationText.setText( "" );
			}

			return oldView;
		}

		/**
		 * Drag handles show only in expanded mode, on a loaded row, with the default order.
		 */
		protected int isDefaultOrderLoaded(boolean loaded) {
			boolean isDefaultOrder = "order_number ASC,song_title COLLATE NOCASE ASC".equals( playbackSettings.getSortOrder() );
			return expanded && loaded && isDefaultOrder ? View.VISIBLE : View.GONE;
		}

		/**
		 * The icon is reloaded only when the rating differs from what the holder shows, which
		 * starts at -1.
		 */
		private void bindRating(SongViewHolder holder, int rating) {
			if (rating != holder.ratingValue) {
				holder.ratingValue = rating;
				holder.ratingIcon.setImageResource(ratingIcons.iconFor(rating));
			}
			holder.ratingIcon.setVisibility(View.VISIBLE);
		}

		/**
		 * First letter, uppercased, of the artist or title depending on the order; other orders
		 * and empty values give an empty string. Example: title zebra under title order gives Z.
		 */
		@Override
		public String scrollTitleAt( int childposition, int groupposition ) {
			Cursor cursor = getCursor();
			cursor.moveToPosition( childposition );

			String title;

			switch ( playbackSettings.getSortOrder() ) {
			case "artist_title COLLATE NOCASE ASC,album_title COLLATE NOCASE ASC,order_number ASC,song_title COLLATE NOCASE ASC":
				title = cursor.getString(MediaStoreContract.ARTIST);
				break;

			case "song_title COLLATE NOCASE ASC,artist_title COLLATE NOCASE ASC,album_title COLLATE NOCASE ASC,order_number ASC":
				title = cursor.getString(MediaStoreContract.TITLE);
				break;

			default:
				title = null;
				break;
			}

			return TextUtils.isEmpty(title) ? "" : title.substring(0, 1).toUpperCase();
		}

		/**
		 * Each row is its own group, so the quick scroller maps positions one to one.
		 */
		@Override
		public int getGroupPosition( int childposition, int groupposition ) {
			return childposition;
		}

		public class SongViewHolder {
			public ImageView dragHandle;
			public TextView numberText;
			public TextView artistText;
			public TextView titleText;
			public TextView durationText;
			public ImageView ratingIcon;
			public String[] texts;
			public boolean active;
			public int ratingValue = -1;
		}
	}

	/**
	 * Horizontal flings on the cover change songs and a long press opens the playing song's menu.
	 */
	private class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// The fling arrives only if the press is taken.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// xDif is start x minus end x: right to left by more than 100 px plays the next song,
			// left to right by more than 100 px the previous one, which passes false as
			// returnToBegin. Example: 400 to 250 gives 150, the next song.
			final int xDif = (int) (e1.getX() - e2.getX());

			boolean miniSwipeMade = true;
			if ( isSwipePrevious( xDif ) ) {
				playPreviousSong( false );
				ControlNotifier.notifyAction("prev gesture");
			} else if ( isSwipeNext( xDif ) ) {
				playNextSong();
				ControlNotifier.notifyAction("next gesture");
			} else {
				miniSwipeMade = false;
			}

			return miniSwipeMade;
		}

		private boolean isSwipeNext( int xDif ) {
			return xDif > 0 && xDif > 100;
		}

		private boolean isSwipePrevious( int xDif ) {
			return xDif < 0 && xDif < -100;
		}

		@Override
		public void onLongPress( MotionEvent e ) {
			showSongContextMenu( playingPosition );
		}
	}
}
