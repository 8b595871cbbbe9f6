/*
 * Runs the main playback screen: a skinnable queue list with transport, repeat and shuffle, search
 * and bottom buttons, driven by PlaybackPresenterImpl through the PlaybackView contract. A loader
 * keyed by contextId fills a cursor-backed QueueAdapter, while an AIDL IPlaybackService bound
 * through playbackConnection does the playing; most queue actions change the local QueueManager
 * first and then the service. Background work goes to six HandlerThreads created in restoreState
 * and quit in onDestroy, so restoreState must run before anything posts to their handlers. Views
 * are found by name through SkinController and looked up again on each layout reload, and some
 * skin-only view methods are reached by reflection.
 */
package com.galrovex.nrg.player.playback.ui.main.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrovex.nrg.player.equalizer.ui.EqualizerActivity;
import com.galrovex.nrg.player.library.browser.playlist.browse.ui.PlaylistBrowserActivity;
import com.galrovex.nrg.player.library.browser.ui.MusicLibraryActivity;
import com.galrovex.nrg.player.library.scanner.ScanMediaService;
import com.galrovex.nrg.player.playback.logic.background.IPlaybackService;
import com.galrovex.nrg.player.playback.service.view.PlaybackService;
import com.galrovex.nrg.player.startup.UpdateSkinActivity;
import com.galrovex.nrg.player.utils.activity.NrgFragmentActivity;
import com.galrovex.nrg.skins.ui.dragndrop.DragSortListView;
import com.galrovex.nrg.skins.utils.ImageCacheUtils;
import com.galrovex.nrg.skins.utils.ImageUtils;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.equalizer.settings.EqualizerSettings;
import com.galrovex.nrg.player.feature.promotion.RatePrompt;
import com.galrovex.nrg.player.library.playlist.PlaylistManager;
import com.galrovex.nrg.player.library.songs.SongInfo;
import com.galrovex.nrg.player.playback.service.engine.queue.QueueManager;
import com.galrovex.nrg.player.playback.ui.main.loader.PlaybackPresenterImpl;
import com.galrovex.nrg.player.playback.ui.main.loader.PlaylistLoader;
import com.galrovex.nrg.player.playback.ui.main.loader.contract.PlaybackView;
import com.galrovex.nrg.player.playback.ui.main.playbackinfo.PlaybackInfo;
import com.galrovex.nrg.player.playback.ui.main.playbackinfo.CursorPlaybackInfo;
import com.galrovex.nrg.player.playback.ui.main.view.controls.CurrentPlaybackInfoAdapter;
import com.galrovex.nrg.player.playback.ui.main.view.controls.PlaybackMenu;
import com.galrovex.nrg.player.playback.ui.main.view.controls.SoundLevelAdapter;
import com.galrovex.nrg.player.playback.ui.main.view.controls.TimeProgressAdapter;
import com.galrovex.nrg.player.playback.ui.main.view.controls.TrialButtonController;
import com.galrovex.nrg.player.playback.ui.main.view.dialogs.SongMenu;
import com.galrovex.nrg.player.utils.AndroidUtils;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.activity.RestartHelper;
import com.galrovex.nrg.player.utils.ui.LoaderUtils;
import com.galrovex.nrg.player.utils.ui.dialog.MessageDialog;
import com.galrovex.nrg.player.utils.ui.dialog.RadioListDialog;
import com.galrovex.nrg.player.utils.ui.dialog.SpinnerDialog;
import com.galrovex.nrg.player.utils.url.UrlProvider;
import com.galrovex.nrg.skins.SkinController;
import com.galrovex.nrg.skins.ui.quickscroll.QuickScrollAdapter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class PlaybackActivity extends NrgFragmentActivity
        implements LoaderManager.LoaderCallbacks,
        AdapterView.OnItemClickListener, PlaybackView, CurrentPlaybackInfoAdapter.PlaybackInfoListener {

    static String defaultSortOrder;
    static String shuffleSortOrder;
    static String repeatSortOrder;

    public static final int NO_POSITION = 0;

    /**
     * Files chosen in the library, a playlist or another app, waiting to be handed to the queue.
     */
    private static List<String> selectedFiles;

    /**
     * Static, so the list is shared by every instance of the screen and outlives any one of them;
     * it stays null until something sets it.
     */
    public static void setSelectedFiles(List<String> files) {
        selectedFiles = files;
    }

    public static List<String> getSelectedFiles() {
        return selectedFiles;
    }

    /**
     * Sort orders for which updateScrollbar turns fast scrolling off, built once when the class
     * loads.
     */
    private static final ArrayList scrollSkipQueries;

    static {
        scrollSkipQueries = new ScrollSkipQueryList();
    }

    QueueManager playbackQueue;
    ListView queueList;
    SkinController resourceHelper;
    IPlaybackService playbackService;
    SpinnerDialog sortDialog;
    TextView trackInfoType;
    TextView trackInfoBitrate;
    TextView trackInfoSamplingRates;
    TextView trackInfoFileSize;
    EditText searchField;
    int pendingSeek;
    boolean userScrolling;
    ViewGroup searchLayout;
    SpinnerDialog optionsDialog;
    /**
     * Loader id passed to every initOrRestartLoader call in this class, taken from hashCode in the
     * constructor.
     */
    private final int contextId;
    private Handler queueHandler;
    boolean skipNextPending;
    PlaybackPresenterImpl presenter;
    private ListLcdViews listLcdViews;
    /**
     * Reset to 0 by reloadLayout before the new layout is inflated.
     */
    int loadState;
    private ServiceConnection scanConnection;
    /**
     * True while the list is expanded: controls hidden and dragging turned on through
     * setQueueDragEnabled. toggleExpanded flips it and saveExpandedState stores it under "expand".
     */
    boolean expanded;
    /**
     * True when the skin layout has no time_layout; toggleExpanded then swaps the right panel
     * background instead of hiding the time and repeat/shuffle rows.
     */
    private boolean compactLayout;
    /**
     * Mirrors the "press add" preference; once true the add button stops shaking.
     */
    private boolean helpShown;
    /**
     * Set when the launch intent carries an "auto_shuffle" extra; onQueueChanged uses it once, for
     * the first non-empty queue, and clears it.
     */
    private boolean autoShuffle;
    /**
     * Orientation at creation, also written to the "last_orientation" preference;
     * onConfigurationChanged compares the two.
     */
    private int lastOrientation;
    private HandlerThread mainUpdateThread;
    private Handler mainUpdateHandler;
    private HandlerThread songUpdateThread;
    private Handler songUpdateHandler;
    private HandlerThread lowPriorityThread;
    private Handler lowPriorityHandler;
    private HandlerThread playbackThread;
    Handler playbackHandler;
    private HandlerThread queueThread;
    private HandlerThread gcThread;
    private Handler gcHandler;
    /**
     * Last touch x on the list, compared in onItemClick against 80% of the list width.
     */
    int lastTouchX;
    /**
     * Queue row of the playing song, or -1 when none is known; swapSongs, onItemClick and
     * deleteSong keep it current.
     */
    int currentIndex;
    /**
     * Row whose deletion waits for the result of request 112; -1 means none is waiting.
     */
    int pendingDeleteIndex;
    int searchMatch;
    private BroadcastReceiver playbackReceiver;
    private BroadcastReceiver mediaReceiver;
    private BroadcastReceiver licenseReceiver;
    CurrentPlaybackInfoAdapter queueHeader;
    /**
     * Time of the last list scroll, in milliseconds; isCurrentSongOffScreen waits 4000 ms after it
     * before asking for an auto-scroll.
     */
    long lastScrollTime;
    Boolean pendingFlag;
    boolean wakeScreen;
    boolean rotateScreen;
    SoundLevelAdapter playbackControls;
    TimeProgressAdapter mediaControls;
    protected boolean fastScrollEnabled;
    private QueueManager.QueueListener queueListener;
    ServiceConnection playbackConnection;
    PlaybackMenu optionsMenu;
    ViewGroup helpOverlay;
    SharedPreferences preferences;
    private TextView repeatText;
    private TextView shuffleText;
    private ImageView repeatButton;
    private ImageView shuffleButton;
    int playMaskRes;
    int pauseMaskRes;
    private View tracksLayout;
    private View bottomButtonsLayout;
    ImageView previousButton;
    ImageView nextButton;
    ImageView playButton;
    private View addButton;
    private View deleteButton;
    private View playlistsButton;
    private View equalizerButton;
    /**
     * Part value read by reflection from a text-style equalizer button; setEqualizerEnabled ORs
     * its on or off bit onto this base value.
     */
    private int equalizerPart;
    private SongMenu contextMenu;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    private Random random;
    private TrialButtonController trialButton;

    /**
     * The receivers are only built here; onStart registers them and unbindService unregisters
     * them. currentIndex and pendingDeleteIndex start at -1, meaning no row.
     */
    public PlaybackActivity() {
        contextId = hashCode();
        currentIndex = -1;
        pendingDeleteIndex = -1;
        playbackReceiver = new ActivityReceiver(this, 1, 0);
        mediaReceiver = new ActivityReceiver(this, 2, 0);
        licenseReceiver = new ActivityReceiver(this, 0, 0);
        rotateScreen = true;
        playbackControls = new SoundLevelAdapter();
        mediaControls = new TimeProgressAdapter();
        resourceHelper = new SkinController();
        queueListener = new QueueChangeListener(this);
        contextMenu = new SongMenu("playback screen context menu");
        preferenceListener = new PreferenceChangeListener(this);
        random = new Random();
    }

    /**
     * The task goes to the gc thread before the library screen opens; the "is empty queue" extra
     * is true when the local queue holds no songs. The result comes back under request code 107.
     */
    static void openPlaylistBrowser(PlaybackActivity activity) {
        activity.gcHandler.post(new ActivityTask(activity, 6));
        Intent intent = new Intent(activity, PlaylistBrowserActivity.class);
        intent.putExtra("is empty queue", activity.playbackQueue.getSongCount() == 0);
        activity.startActivityForResult(intent, 107);
    }

    /**
     * Runs its body only the first time: it stops the shake on the add button and stores "press
     * add" so showHelpIfNeeded will not start it again.
     */
    static void markHelpSeen(PlaybackActivity activity) {
        if (!activity.helpShown) {
            activity.addButton.clearAnimation();
            activity.helpShown = true;
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("press add", true).apply();
        }
    }

    /**
     * Set here and cleared in onResume; while true, isCurrentSongOffScreen always answers false.
     */
    static void markUserScrolling(PlaybackActivity activity) {
        activity.userScrolling = true;
    }

    /**
     * Same launch steps as openPlaylistBrowser, but for the music library; both share request code
     * 107, so onActivityResult treats them alike.
     */
    static void openMusicLibrary(PlaybackActivity activity) {
        activity.gcHandler.post(new ActivityTask(activity, 6));
        Intent intent = new Intent(activity, MusicLibraryActivity.class);
        intent.putExtra("is empty queue", activity.playbackQueue.getSongCount() == 0);
        activity.startActivityForResult(intent, 107);
    }

    /**
     * The equalizer result comes back as request 109, which makes the presenter subscribe to
     * equalizer changes again.
     */
    static void openEqualizer(PlaybackActivity activity) {
        activity.gcHandler.post(new ActivityTask(activity, 6));
        Intent intent = new Intent(activity, EqualizerActivity.class);
        activity.startActivityForResult(intent, 109);
    }

    /**
     * Moves one queue row from oldIndex to index in the local queue and in the service, then fixes
     * currentIndex so the playing row stays highlighted. Negative indexes are clamped to 0.
     * lowIndex and highIndex end up as the lower and upper bound of the moved span.
     */
    static void swapSongs(PlaybackActivity activity, int oldIndex, int index) {
        // Both indexes are clamped before use, so a drag that ends above the first row moves the
        // song to row 0.
        int fromIndex = oldIndex < 0 ? 0 : oldIndex;
        int toIndex = index < 0 ? 0 : index;
        int currIndex = activity.currentIndex;
        int highIndex = DragSortListView.dragState;

        // lowIndex and highIndex bound the rows that shift by one. For example, moving 2 to 5
        // gives low 2 and high 5.
        int lowIndex;
        if (fromIndex > toIndex) {
            lowIndex = toIndex;
            highIndex = fromIndex;
        } else {
            lowIndex = fromIndex;
            highIndex = toIndex;
        }

        // keep the playing song highlighted after it or its neighbours moved
        int newCurrIndex;
        // The playing row follows a moved song. Inside the span it shifts one step away from the
        // removed row. Moving 2 to 5 with the current song at 4 gives 3, because rows 3 to 5 move
        // up. Moving 5 to 2 with the current song at 3 gives 4. Outside the span nothing changes.
        if (currIndex == fromIndex) {
            newCurrIndex = toIndex;
        } else if (lowIndex <= currIndex && highIndex >= currIndex) {
            newCurrIndex = fromIndex > currIndex ? currIndex + 1 : currIndex - 1;
        } else {
            newCurrIndex = currIndex;
        }

        // The local queue is moved first; if the service call then throws, the failure is only
        // logged and the local order stays changed.
        activity.playbackQueue.moveSong(activity, fromIndex, toIndex);
        try {
            activity.playbackService.moveQueueItem(fromIndex, toIndex);
        } catch (Exception e) {
            String text = "Fail to swap songs " + fromIndex + " and " + toIndex;
            Log.e("Playback", text, e);
        }

        // The highlight update is posted to the UI thread because this method can be reached from
        // the drop listener off the main thread.
        activity.runOnUiThread(new PositionTask(activity, newCurrIndex, 3));
    }

    static void requestDeleteSong(int index, PlaybackActivity activity, boolean shouldAsk) {
        activity.deleteSong(index, shouldAsk);
    }

    /**
     * Mode 0 uses the "no" mask with the tertiary colour shifted to yellow, and mode 1 uses the
     * active mask with the plain tertiary colour; other modes leave the button untouched.
     */
    static void updateShuffleButton(PlaybackActivity activity, int mode) {
        switch (mode) {
            default:
                return;

            case 0:
                activity.shuffleButton.setImageResource(activity.resourceHelper.getDrawableId("btn_shuffle_no_mask"));
                activity.shuffleText.setTextColor(ImageUtils.toHueYellow(ImageUtils.getTertiaryColor()));
                break;

            case 1:
                activity.shuffleButton.setImageResource(activity.resourceHelper.getDrawableId("btn_shuffle_mask"));
                activity.shuffleText.setTextColor(ImageUtils.getTertiaryColor());
                break;
        }
    }

    /**
     * Follows the same pattern as updateShuffleButton with three modes: 0 off, 1 repeat all, 2
     * repeat one, each picking its own drawable by name.
     */
    static void updateRepeatButton(PlaybackActivity activity, int mode) {
        switch (mode) {
            default:
                break;

            case 0:
                activity.repeatButton.setImageResource(activity.resourceHelper.getDrawableId("btn_rpt_no_mask"));
                activity.repeatText.setTextColor(ImageUtils.toHueYellow(ImageUtils.getTertiaryColor()));
                break;

            case 1:
                activity.repeatButton.setImageResource(activity.resourceHelper.getDrawableId("btn_rpt_all_mask"));
                activity.repeatText.setTextColor(ImageUtils.getTertiaryColor());
                break;

            case 2:
                activity.repeatButton.setImageResource(activity.resourceHelper.getDrawableId("btn_rpt_one_mask"));
                activity.repeatText.setTextColor(ImageUtils.getTertiaryColor());
                break;
        }
    }

    /**
     * Dragging is allowed only while expanded is true; if the list class lacks the method, the
     * error is logged and dragging keeps its previous state.
     */
    private void setQueueDragEnabled() {
        // the queue list may be a skin-provided view, so dragging is toggled by reflection
        try {
            Method method = queueList.getClass().getMethod("setDragEnabled", Boolean.TYPE);
            method.setAccessible(true);
            method.invoke(queueList, expanded);
        } catch (Exception e) {
            Logger.errorWithThrowable("Playback", "Fail set drop listener to queue", e);
        }
    }

    /**
     * Wraps the binder as the AIDL interface and hands the same reference to both control
     * adapters, so seek and volume widgets talk to the same service.
     */
    static void handlePlaybackServiceConnected(PlaybackActivity activity, IBinder iBinder) {
        activity.playbackService = IPlaybackService.Stub.asInterface(iBinder);
        activity.playbackControls.setPlaybackService(activity.playbackService);
        activity.mediaControls.setPlaybackService(activity.playbackService);
    }

    /**
     * Called when the service connection drops; later calls that check for null skip the service.
     */
    static void clearPlaybackService(PlaybackActivity activity) {
        activity.playbackService = null;
    }

    static void updateControlsEnabled(PlaybackActivity activity, boolean enabled) {
        activity.setControlsEnabled(enabled, false);
    }

    static void requestQueueRefresh(PlaybackActivity activity) {
        // Starts the queue loader or restarts it under contextId; the new cursor arrives in
        // onLoadFinished.
        LoaderUtils.initOrRestartLoader(activity, activity.contextId, activity);
    }

    /**
     * Selects the row at once and posts a follow-up task for the same index 500 ms later.
     */
    static void scrollToPosition(PlaybackActivity activity, int idx) {
        activity.queueList.setSelection(idx);
        activity.queueList.postDelayed(new PositionTask(activity, idx, 2), 500L);
    }

    static void notifyQueueChanged(PlaybackActivity activity) {
        BaseAdapter adapter = activity.getQueueAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds every skin view of the current layout and must run after setContentView, since all
     * lookups go through resource names in that layout. It reads preferences and presenter, so
     * both must be set first.
     */
    private void initViews(Bundle bundle) {
        queueHeader = new CurrentPlaybackInfoAdapter(this, resourceHelper);
        mediaControls.setPositionListener(new ActivityCallback(this));
        bottomButtonsLayout = findViewById(resourceHelper.getViewId("bottom_buttons_layout"));
        equalizerButton = findViewById(resourceHelper.getViewId("equalizer"));
        // Bottom buttons of type 0 are text buttons; only then is the skin's part value read by
        // reflection, falling back to 0 on any failure.
        if (resourceHelper.getBottomButtonsType() == 0) {
            try {
                Method method = equalizerButton.getClass().getMethod("getPart");
                method.setAccessible(true);
                equalizerPart = ((Integer) method.invoke(equalizerButton)).intValue();
            } catch (Exception e) {
                Log.e("[NRGPlayer:UiUtils]", "Fail set color type to color filter image view ", e);
                equalizerPart = 0;
            }
        }
        equalizerButton.setOnClickListener(new ButtonClickListener(this, 11));
        addButton = findViewById(resourceHelper.getViewId("add"));
        addButton.setOnClickListener(new ButtonClickListener(this, 10));
        showHelpIfNeeded();
        deleteButton = findViewById(resourceHelper.getViewId("del"));
        deleteButton.setOnClickListener(new ButtonClickListener(this, 12));
        playlistsButton = findViewById(resourceHelper.getViewId("playlists"));
        playlistsButton.setOnClickListener(new ButtonClickListener(this, 9));
        boolean showHelp = false;
        // Help visibility comes from the saved instance state after a recreation, and from the
        // "show main help" preference on a fresh start; both are written by this class.
        if (bundle != null) {
            showHelp = bundle.getBoolean("show main help");
        } else {
            android.content.SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            showHelp = sharedPreferences.getBoolean("show main help", false);
        }
        helpOverlay = (ViewGroup) findViewById(resourceHelper.getViewId("help_main"));
        View closeHelp = findViewById(resourceHelper.getViewId("close_help"));
        // Skins with a close button get the custom typeface on all help texts; otherwise a tap
        // anywhere on the overlay closes it.
        if (closeHelp != null) {
            closeHelp.setOnClickListener(new ButtonClickListener(this, 14));
            Typeface typeface = resourceHelper.getTypeface("betinasb_slave.ttf");
            TextView ratingText = (TextView) findViewById(resourceHelper.getViewId("ratingText"));
            TextView expandText = (TextView) findViewById(resourceHelper.getViewId("expandText"));
            TextView seekbarText = (TextView) findViewById(resourceHelper.getViewId("seekbarText"));
            TextView addText = (TextView) findViewById(resourceHelper.getViewId("addText"));
            TextView delText = (TextView) findViewById(resourceHelper.getViewId("delText"));
            TextView plsText = (TextView) findViewById(resourceHelper.getViewId("plsText"));
            TextView eqlText = (TextView) findViewById(resourceHelper.getViewId("eqlText"));
            TextView closeHelpText = (TextView) findViewById(resourceHelper.getViewId("close_help"));
            ratingText.setTypeface(typeface);
            expandText.setTypeface(typeface);
            seekbarText.setTypeface(typeface);
            addText.setTypeface(typeface);
            delText.setTypeface(typeface);
            plsText.setTypeface(typeface);
            eqlText.setTypeface(typeface);
            closeHelpText.setTypeface(typeface);
        } else if (helpOverlay != null) {
            helpOverlay.setOnClickListener(new ButtonClickListener(this, 13));
        }
        if (showHelp) {
            showMusicDirsPrompt();
        }

        playMaskRes = resourceHelper.getDrawableId("btn_play_mask");
        pauseMaskRes = resourceHelper.getDrawableId("btn_pause_mask");
        playButton = (ImageView) findViewById(resourceHelper.getViewId("play"));
        playButton.setOnClickListener(new ButtonClickListener(this, 4));
        nextButton = (ImageView) findViewById(resourceHelper.getViewId("next"));
        nextButton.setOnClickListener(new ButtonClickListener(this, 2));
        nextButton.setOnLongClickListener(new ButtonLongClickListener(this, 0));
        previousButton = (ImageView) findViewById(resourceHelper.getViewId("previous"));
        previousButton.setOnClickListener(new ButtonClickListener(this, 3));
        previousButton.setOnLongClickListener(new ButtonLongClickListener(this, 1));
        // Runs only after play, next and previous are bound, because the non-forced path calls
        // updateNavigationButtons, which uses both navigation buttons.
        setControlsEnabled(false, false);
        repeatButton = (ImageView) findViewById(resourceHelper.getViewId("repeat"));
        shuffleButton = (ImageView) findViewById(resourceHelper.getViewId("shuffle"));
        repeatText = (TextView) findViewById(resourceHelper.getViewId("text_repeat"));
        shuffleText = (TextView) findViewById(resourceHelper.getViewId("text_shuffle"));
        repeatButton.setOnClickListener(new ButtonClickListener(this, 5));
        shuffleButton.setOnClickListener(new ButtonClickListener(this, 6));
        repeatText.setOnClickListener(new ButtonClickListener(this, 7));
        shuffleText.setOnClickListener(new ButtonClickListener(this, 8));
        ViewGroup currentTitle = (ViewGroup) findViewById(resourceHelper.getViewId("current_title"));
        if (currentTitle != null) {
            View ratingView = currentTitle.findViewById(resourceHelper.getViewId("rating"));
            currentTitle.setOnTouchListener(new ListTouchListener(this, 1));
            currentTitle.setOnClickListener(new TitleClickListener(this, ratingView, currentTitle));
            currentTitle.setOnLongClickListener(new ButtonLongClickListener(this, 2));
        }
        trackInfoType = (TextView) findViewById(resourceHelper.getViewId("track_info_type"));
        if (trackInfoType != null) {
            trackInfoBitrate = (TextView) findViewById(resourceHelper.getViewId("track_info_bitrate"));
            trackInfoSamplingRates = (TextView) findViewById(resourceHelper.getViewId("track_info_sampling_rates"));
            trackInfoFileSize = (TextView) findViewById(resourceHelper.getViewId("track_info_file_size"));
        }
        // The holder is created once and its fields are pointed at the new views on each layout.
        if (listLcdViews == null) {
            listLcdViews = new ListLcdViews();
        }
        listLcdViews.controlLayout = (ViewGroup) findViewById(resourceHelper
                .getViewId("control_layout"));
        listLcdViews.repeatShuffleLayout = (ViewGroup) findViewById(resourceHelper.getViewId("repeat_shuffle_layout"));
        listLcdViews.timeLayout = (ViewGroup) findViewById(resourceHelper.getViewId("time_layout"));
        listLcdViews.listLcdBottom = findViewById(resourceHelper.getViewId("listlcd_bottom"));
        listLcdViews.listLcdRight = findViewById(resourceHelper.getViewId("listlcd_right"));
        listLcdViews.drawer = findViewById(resourceHelper.getViewId("drawer"));
        compactLayout = listLcdViews.timeLayout == null;
        playbackControls.bind(this, resourceHelper, compactLayout);
        mediaControls.bind(this, resourceHelper, preferences);
        View volumeUp = findViewById(resourceHelper.getViewId("vol_up"));
        // Volume buttons are optional in skins; when vol_up exists, vol_down is expected too.
        if (volumeUp != null) {
            View volumeDown = findViewById(resourceHelper.getViewId("vol_down"));
            AudioManager audioManager = (AudioManager) getSystemService("audio");
            volumeUp.setOnClickListener(new VolumeClickListener(audioManager, 0));
            volumeDown.setOnClickListener(new VolumeClickListener(audioManager, 1));
        }
        optionsMenu = new PlaybackMenu(resourceHelper, this);
        optionsMenu.setArtView(new ActivityCallback(this));
        trialButton = new TrialButtonController(this, resourceHelper, new ActivityCallback(this));
        Typeface buttonTypeface = resourceHelper.getTypeface("neuropol.ttf");
        mediaControls.setTypeface(buttonTypeface);
        // Only text-style bottom buttons can take a typeface; the casts rely on type 0 meaning
        // TextView.
        if (resourceHelper.getBottomButtonsType() == 0) {
            ((TextView) addButton).setTypeface(buttonTypeface);
            ((TextView) deleteButton).setTypeface(buttonTypeface);
            ((TextView) playlistsButton).setTypeface(buttonTypeface);
            ((TextView) equalizerButton).setTypeface(buttonTypeface);
        }
        tracksLayout = findViewById(resourceHelper.getViewId("tracks_list_layout"));
        queueList = (ListView) findViewById(android.R.id.list);
        queueList.setOnItemClickListener(this);
        QueueDropListener dropListener = new QueueDropListener(this);
        // The drop listener is set by reflection because the list's class comes from the skin; on
        // failure the list simply cannot reorder by drag.
        try {
            Method method = queueList.getClass().getMethod("setDropListener", View.OnClickListener.class);
            method.setAccessible(true);
            method.invoke(queueList, new Object[]{
                    dropListener
            });
        } catch (Exception exception) {
            Log.e("Playback", "Fail set drop listener to queue", exception);
        }
        queueList.setCacheColorHint(0);
        queueList.setOnTouchListener(new ListTouchListener(this, 0));
        queueList.setOnItemSelectedListener(new QueueItemSelectedListener(this));
        queueList.setOnItemLongClickListener(new QueueItemLongClickListener(this));
        findViewById(resourceHelper.getViewId("list_background")).setBackgroundColor(ImageUtils.getPrimaryColor());
        searchField = (EditText) findViewById(resourceHelper.getViewId("search"));
        View nextSearch = (ImageView) findViewById(resourceHelper.getViewId("next_search"));
        View prevSearch = (ImageView) findViewById(resourceHelper.getViewId("prev_search"));
        searchLayout = (ViewGroup) findViewById(resourceHelper.getViewId("search_layout"));
        searchField.addTextChangedListener(new SearchTextWatcher(this));
        nextSearch.setOnClickListener(new ButtonClickListener(this, 0));
        prevSearch.setOnClickListener(new ButtonClickListener(this, 1));
        // Without mounted external storage the presenter is told to disable the queue.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            setBackgroundMode(false);
        }
        // toggleExpanded flips expanded itself, so the flip here decides which branch it runs.
        if (preferences.getBoolean("expand", false)) {
            expanded ^= true;
            toggleExpanded();
        }
        presenter.refreshSortOrder();
    }

    /**
     * Negative positions are clamped to 0. skipNextPending is set only when the service call
     * returns normally; a null service throws, and that is caught and logged like any other
     * failure.
     */
    static void playPosition(PlaybackActivity activity, int position) {
        int index = position < 0 ? 0 : position;
        try {
            activity.playbackService.setQueuePosition(index);
            activity.skipNextPending = true;
        } catch (Exception exception) {
            Logger.errorWithThrowable("Playback", exception.getMessage(), exception);
        }
    }

    /**
     * Answers true only when the list is collapsed, the user is not scrolling, the playing row is
     * inside the queue, it is not already the first visible row, and more than 4000 ms have passed
     * since the last scroll. Then the list must either not show its last row or start below the
     * playing row. For example, with 50 songs, rows 10 to 20 visible and current 30, last visible
     * 20 < 49 gives true.
     */
    static boolean isCurrentSongOffScreen(PlaybackActivity activity) {
        if (!activity.expanded && !activity.userScrolling && activity.playbackQueue.getSongCount() > 0
                && activity.currentIndex < activity.playbackQueue.getSongCount()
                && activity.queueList.getFirstVisiblePosition() != activity.currentIndex
                && System.currentTimeMillis() - activity.lastScrollTime > 4000L) {
            int lastVisiblePosition = activity.queueList.getLastVisiblePosition();
            int size = activity.playbackQueue.getSongCount();
            boolean offScreen = true;
            if (lastVisiblePosition < size - 1 || activity.queueList.getFirstVisiblePosition() > activity.currentIndex) {
                return offScreen;
            }
        }
        return false;
    }

    /**
     * force is passed through to the service unchanged; a missing service makes this a no-op, and
     * remote failures are logged.
     */
    static void playPrevious(PlaybackActivity activity, boolean force) {
        IPlaybackService service = activity.playbackService;
        if (service != null) {
            try {
                service.prev(force);
            } catch (Exception e) {
                Logger.errorWithThrowable("Playback", e.getMessage(), e);
            }
        }
    }

    static void playNext(PlaybackActivity activity) {
        IPlaybackService service = activity.playbackService;
        if (service != null) {
            try {
                service.next();
            } catch (Exception e) {
                Logger.errorWithThrowable("Playback", e.getMessage(), e);
            }
        }
    }

    /**
     * Fast scroll is off for any sort order in scrollSkipQueries and on for every other order,
     * including null.
     */
    protected final void updateScrollbar(String sortOrder) {
        if (scrollSkipQueries.contains(sortOrder)) {
            fastScrollEnabled = false;
        } else {
            fastScrollEnabled = true;
        }
    }

    /**
     * When the skin has a scrollbar layout, the setup is posted so it runs after the list has been
     * laid out; without one, a plain scroll listener is installed instead.
     */
    protected final void setupScrollbar(QuickScrollAdapter config, int viewId) {
        ViewGroup scrollbarLayout = (ViewGroup) findViewById(resourceHelper.getViewId("scrollbar_layout"));
        if (scrollbarLayout != null) {
            queueList.post(new ScrollbarSetup(this, scrollbarLayout, config, viewId));
        } else {
            queueList.setOnScrollListener(new QueueScrollListener(this));
        }
    }

    /**
     * The preference is read only while helpShown is still false, so once it turns true it stays
     * true for this instance. The shake needs a non-text bottom button style and a hidden help
     * overlay.
     */
    final void showHelpIfNeeded() {
        if (!helpShown) {
            helpShown = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("press add", false);
        }
        if (!helpShown && resourceHelper.getBottomButtonsType() != 0 && !isHelpVisible()) {
            Animation animation = resourceHelper.loadAnimation("shake");
            addButton.startAnimation(animation);
        }
    }

    /**
     * forceNavigation forces prev/next to enabled. Otherwise their state comes from updateNavigationButtons.
     * nextButton is assumed present whenever previousButton is.
     */
    final void setControlsEnabled(boolean enabled, boolean forceNavigation) {
        if (playButton != null) {
            playButton.setEnabled(enabled);
        }
        if (previousButton != null) {
            if (forceNavigation) {
                previousButton.setEnabled(enabled);
                nextButton.setEnabled(enabled);
            } else {
                updateNavigationButtons();
            }
        }
        // Seeking always follows enabled, whatever forceNavigation says.
        mediaControls.setSeekEnabled(enabled);
    }

    /**
     * The true branch collapses the list: it shows the controls and, when a drawer exists, lifts
     * the track list by the skin's slider_height. The false branch expands it: it hides the
     * controls, drops that margin and turns on fast scroll when the sort order allows it. expanded
     * is flipped inside each branch before drag mode is applied, because setQueueDragEnabled reads
     * it.
     */
    final void toggleExpanded() {
        if (expanded) {
            listLcdViews.controlLayout.setVisibility(0);
            if (!compactLayout) {
                listLcdViews.timeLayout.setVisibility(0);
                listLcdViews.repeatShuffleLayout.setVisibility(0);
                listLcdViews.listLcdBottom.setVisibility(View.GONE);
            } else {
                listLcdViews.listLcdRight.setBackgroundResource(resourceHelper
                        .getDrawableId("background_listlcd_right_mask"));
            }
            if (listLcdViews.drawer != null) {
                listLcdViews.drawer.setVisibility(0);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tracksLayout
                        .getLayoutParams();
                int height = resourceHelper.getIdentifier2("slider_height", "dimen");
                layoutParams.bottomMargin = (int) resourceHelper.getResources().getDimension(
                        height);
                tracksLayout.setLayoutParams(layoutParams);
                tracksLayout.invalidate();
            }
            expanded = false;
            setQueueDragEnabled();
            // Collapsing brings back the normal scrollbar and turns fast scroll off; both are left
            // alone when the sort order has fast scroll disabled.
            if (fastScrollEnabled) {
                queueList.setVerticalScrollBarEnabled(true);
                queueList.setFastScrollEnabled(false);
            }
            optionsMenu.expandMenu();
            // Collapsing always closes search and shows the bottom buttons again.
            searchLayout.setVisibility(View.GONE);
            bottomButtonsLayout.setVisibility(View.VISIBLE);
        } else {
            listLcdViews.controlLayout.setVisibility(View.GONE);
            if (!compactLayout) {
                listLcdViews.timeLayout.setVisibility(View.GONE);
                listLcdViews.repeatShuffleLayout.setVisibility(View.GONE);
                listLcdViews.listLcdBottom.setVisibility(View.VISIBLE);
            } else {
                listLcdViews.listLcdRight.setBackgroundResource(resourceHelper
                        .getDrawableId("background_listlcd_right_expand_mask"));
            }
            if (listLcdViews.drawer != null) {
                listLcdViews.drawer.setVisibility(8);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tracksLayout
                        .getLayoutParams();
                layoutParams.bottomMargin = 0;
                tracksLayout.setLayoutParams(layoutParams);
                tracksLayout.invalidate();
            }
            expanded = true;
            if (fastScrollEnabled) {
                queueList.setVerticalScrollBarEnabled(false);
                queueList.post(new ActivityTask(this, 7));
                queueList.setFastScrollEnabled(true);
            }
            setQueueDragEnabled();
            optionsMenu.minimizeMenu();
        }
    }

    /**
     * Skipped until the service is bound; otherwise the track info refresh runs on the song update
     * thread.
     */
    final void updateTrackInfo() {
        if (playbackService == null) {
            return;
        }
        songUpdateHandler.post(new TrackInfoUpdater(this));
    }

    final boolean isHelpVisible() {
        return helpOverlay != null && helpOverlay.getVisibility() == 0;
    }

    /**
     * Re-inflates the skin layout, for example after a rotation or skin change, then rebinds views
     * and the service and reloads the queue.
     */
    final void reloadLayout() {
        loadState = 0;
        setContentView(resourceHelper.getLayoutId("playback"));
        resourceHelper.applyBackground(findViewById(resourceHelper.getViewId("top")));
        initViews(null);
        presenter.showSongCountPlaceholder();
        playbackControls.setPlaybackService(playbackService);
        mediaControls.setPlaybackService(playbackService);
        refreshPresenter();
        onQueueChanged(playbackQueue.getSortOrder(), true);
        updateSortTitle();
        updateNavigationButtons();
        // The flip plus toggleExpanded leave expanded at the value it had just before and apply
        // the matching visibility to the new views.
        expanded ^= true;
        toggleExpanded();
        presenter.checkSkinState();
    }

    /**
     * The list adapter is expected to be a HeaderViewListAdapter wrapping the QueueAdapter; before
     * the first load there is no adapter and this returns null.
     */
    final QueueAdapter getQueueAdapter() {
        HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) queueList.getAdapter();
        return headerAdapter != null ? (QueueAdapter) headerAdapter.getWrappedAdapter() : null;
    }

    final Cursor getQueueCursor() {
        CursorAdapter cursorAdapter = getQueueAdapter();
        return cursorAdapter != null ? cursorAdapter.getCursor() : null;
    }

    /**
     * Written on finish through saveState; initViews reads it back on a fresh start.
     */
    final void saveHelpState() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        boolean helpVisible;
        if (helpOverlay != null && helpOverlay.getVisibility() == 0) {
            helpVisible = true;
        } else {
            helpVisible = false;
        }
        editor.putBoolean("show main help", helpVisible).apply();
    }

    /**
     * Does nothing when search is already hidden; clearing the field also fires the search text
     * watcher.
     */
    final void hideSearch() {
        if (searchLayout.getVisibility() != View.GONE) {
            searchLayout.setVisibility(View.GONE);
            searchField.setText("");
            bottomButtonsLayout.setVisibility(View.VISIBLE);
        }
    }

    static boolean isSearchActive(PlaybackActivity activity) {
        return activity.searchLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Builds a fresh SongMenu on each call and does nothing when the row has no song.
     */
    final void showSongContextMenu(int idx) {
        Cursor cursor = getQueueCursor();
        SongInfo song = PlaylistManager.getSongFromPlaylist(cursor, idx);
        if (song == null) {
            return;
        }
        SongMenu actionsMenu = new SongMenu("playback screen context menu");
        actionsMenu.show(this, song, idx);
        actionsMenu.setActions(new SongMenuListener(this, this));
        actionsMenu.open();
    }

    /**
     * The dialog offers five fixed orders; the current one is matched by its exact SQL ORDER BY
     * text. The default order keeps the default label. Any order not in the list passes an empty
     * string instead of a label. The choice goes to DialogClickListener with code 1.
     */
    static void showSortDialog(PlaybackActivity activity) {
        String sortOrder = activity.playbackQueue.getSortOrder();
        DialogClickListener listener = new DialogClickListener(activity, 1);
        RadioListDialog dialog = new RadioListDialog(activity);
        dialog.setTitle(com.galrovex.nrg.player.R.string.sort);
        String[] items = new String[5];
        String selected = activity.getResources().getString(com.galrovex.nrg.player.R.string.default_sort);
        items[0] = selected;
        String artistSort = activity.getResources().getString(com.galrovex.nrg.player.R.string.artist_sort);
        items[1] = artistSort;
        String titleSort = activity.getResources().getString(com.galrovex.nrg.player.R.string.title_sort);
        items[2] = titleSort;
        String dateSort = activity.getResources().getString(com.galrovex.nrg.player.R.string.date_sort);
        items[3] = dateSort;
        String ratingSort = activity.getResources().getString(com.galrovex.nrg.player.R.string.rating_sort);
        items[4] = ratingSort;
        dialog.setItems(items);
        if (!"order_number ASC,song_title COLLATE NOCASE ASC".equals(sortOrder)) {
            if ("song_title COLLATE NOCASE ASC,artist_title COLLATE NOCASE ASC,album_title COLLATE NOCASE ASC,order_number ASC"
                    .equals(sortOrder)) {
                selected = titleSort;
            } else if ("artist_title COLLATE NOCASE ASC,album_title COLLATE NOCASE ASC,order_number ASC,song_title COLLATE NOCASE ASC"
                    .equals(sortOrder)) {
                selected = artistSort;
            } else if ("date_added DESC,artist_title COLLATE NOCASE ASC,album_title COLLATE NOCASE ASC,order_number ASC,song_title COLLATE NOCASE ASC"
                    .equals(sortOrder)) {
                selected = dateSort;
            } else if ("rating DESC,order_number ASC,song_title COLLATE NOCASE ASC".equals(sortOrder)) {
                selected = ratingSort;
            } else {
                selected = "";
            }
        }
        dialog.setListener(listener);
        dialog.selectItem(selected);
        dialog.show2();
    }

    static void refreshHeader(PlaybackActivity activity) {
        activity.queueHeader.showPlaylistInfo();
    }

    static void maybeShowRating(PlaybackActivity activity) {
        // nextInt(1) always returns 0, so the rate check runs on each call; the dialog is posted
        // to the UI thread only when RatePrompt agrees.
        if (activity.random.nextInt(1) == 0) {
            boolean shouldAsk = RatePrompt.shouldAskRate(activity, PreferenceManager.getDefaultSharedPreferences(activity));
            if (shouldAsk) {
                activity.runOnUiThread(new ActivityTask(activity, 1));
            }
        }
    }

    /**
     * Stores the current queue as a playlist named by the queue_title string.
     */
    static void saveQueueState(PlaybackActivity activity) {
        activity.playbackQueue.saveAsPlaylist(activity, activity.getResources().getString(R.string.queue_title));
    }

    static void restoreQueueState(PlaybackActivity activity) {
        activity.playbackQueue.loadQueue(activity);
    }

    public final void showShareDialog() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, UrlProvider.getPlayerWebUrl(this));
        startActivity(Intent.createChooser(send, getResources().getString(R.string.share)));
    }

    /**
     * Search always shows in expanded mode, so the list is expanded first if needed; the bottom
     * buttons hide while search is open.
     */
    protected final void showSearch() {
        searchLayout.setVisibility(View.VISIBLE);
        searchField.requestFocus();
        if (!expanded) {
            toggleExpanded();
        }
        bottomButtonsLayout.setVisibility(View.GONE);
        ((InputMethodManager) getSystemService("input_method")).toggleSoftInput(0, 0);
    }

    public final void showBottomMenu() {
        showSortDialog(this);
    }

    /**
     * "updateSkinActivityShown" is read from the skin's own context. When the skin is its own UI
     * package, the update screen opens at most once and the flag is set first. For the base skin
     * the flag is set in this app's preferences without showing anything.
     */
    public final void checkSkinUpdate() {
        SkinController skin = resourceHelper;
        String packageName = skin.getOwnContext().getPackageName();
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(skin.getOwnContext());
        boolean shown = defaultSharedPreferences.getBoolean("updateSkinActivityShown", false);
        if (packageName.equals(skin.getUiPackageName())) {
            if (!shown) {
                defaultSharedPreferences.edit().putBoolean("updateSkinActivityShown", true).apply();
                startActivity(new Intent(this, UpdateSkinActivity.class));
            }
        } else if ("com.galrovex.nrg.player.skin.base".equals(skin.getUiPackageName()) && !shown) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("updateSkinActivityShown", true)
                    .apply();
        }
    }

    public final void setupActions() {
        // Flag 0 means the bind does not create the scan service; it connects only when the
        // service is already running.
        bindService(new Intent().setClass(this, ScanMediaService.class), scanConnection, 0);
    }

    public final void stopPlayback() throws RemoteException {
        playbackService.stop();
    }

    /**
     * Builds all six handler threads before anything can post to them. Background priority 10 goes
     * to the update and low-priority threads, foreground -2 to song updates, and audio priority
     * -16 to the playback, queue and gc threads. initViews runs last because it needs the content
     * view, preferences and presenter set up here.
     */
    public final void restoreState(Bundle bundle) {
        ImageCacheUtils.initImageCache(this, getSupportFragmentManager());
        mainUpdateThread = new HandlerThread("main check updates", 10);
        mainUpdateThread.start();
        mainUpdateHandler = new Handler(mainUpdateThread.getLooper());
        songUpdateThread = new HandlerThread("song updates", -2);
        songUpdateThread.start();
        songUpdateHandler = new Handler(songUpdateThread.getLooper());
        lowPriorityThread = new HandlerThread("low priorityUi", 10);
        lowPriorityThread.start();
        lowPriorityHandler = new Handler(lowPriorityThread.getLooper());
        playbackThread = new HandlerThread("playback thread", -16);
        playbackThread.start();
        playbackHandler = new Handler(playbackThread.getLooper());
        queueThread = new HandlerThread("queue thread", -16);
        queueThread.start();
        queueHandler = new Handler(queueThread.getLooper());
        gcThread = new HandlerThread("gc thread", -16);
        gcThread.start();
        gcHandler = new Handler(gcThread.getLooper());
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        wakeScreen = preferences.getBoolean(getResources().getString(
                com.galrovex.nrg.player.R.string.wake_screen_pref), false);
        rotateScreen = preferences.getBoolean(
                getResources().getString(com.galrovex.nrg.player.R.string.rotate_screen_pref), true);
        lastOrientation = getResources().getConfiguration().orientation;
        preferences.edit().putInt("last_orientation", lastOrientation).apply();
        // When rotation is disabled, the screen is locked to the orientation it started in:
        // landscape when the configuration reports 2, portrait otherwise. With rotation enabled
        // the user setting applies.
        if (!rotateScreen) {
            if (lastOrientation == 2) {
                setRequestedOrientation(0);
            } else {
                setRequestedOrientation(1);
            }
        } else {
            setRequestedOrientation(2);
        }
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
        // 128 is the keep-screen-on window flag, added only when the wake screen preference is
        // set.
        if (wakeScreen) {
            getWindow().addFlags(128);
        }
        setContentView(resourceHelper.getLayoutId("playback"));
        getWindow().setFormat(1);
        // A voice search query in the launch intent goes to the presenter before the intent itself
        // is handled.
        String query = getIntent().getStringExtra("query");
        if (query != null) {
            presenter.onVoiceSearch(query);
        }
        Intent intent = getIntent();
        presenter.handleIntent(intent);
        if (getIntent().getStringExtra("auto_shuffle") != null) {
            autoShuffle = true;
        }
        // Both connections are created before initViews, which can start the binding chain.
        playbackConnection = new ActivityServiceConnection(this, 0);
        scanConnection = new ActivityServiceConnection(this, 1);
        initViews(bundle);
    }

    public final void onReady() {
        playbackHandler.post(new ActivityTask(this, 3));
    }

    public final void disableControls() {
        setControlsEnabled(false, true);
    }

    /**
     * Unbinding throws when the scan service was never bound; that is logged instead of crashing.
     */
    public final void releaseResources() {
        try {
            unbindService(scanConnection);
        } catch (Exception exception) {
            Logger.errorWithThrowable("Playback", "Fail unbind scan media service", exception);
        }
    }

    /**
     * Turns every bottom and repeat/shuffle control back on, then refreshes navigation from the
     * service and queue state.
     */
    public final void showQueuePanel() {
        playlistsButton.setEnabled(true);
        addButton.setEnabled(true);
        deleteButton.setEnabled(true);
        equalizerButton.setEnabled(true);
        repeatButton.setEnabled(true);
        shuffleButton.setEnabled(true);
        repeatText.setEnabled(true);
        shuffleText.setEnabled(true);
        updateNavigationButtons();
        updateSortTitle();
    }

    /**
     * The service is unbound only when a connection is known, and the reference is cleared at once
     * so later calls skip the service.
     */
    public final void unbindService() {
        unregisterReceiver(licenseReceiver);
        unregisterReceiver(playbackReceiver);
        unregisterReceiver(mediaReceiver);
        if (playbackService != null) {
            unbindService(playbackConnection);
            playbackService = null;
        }
    }

    /**
     * The size reported by the service is used only when it is positive. The service query is
     * opened only when keepSame is true.
     */
    public final void showBrowseDone(String sortOrder, boolean keepSame) {
        IPlaybackService service = playbackService;
        if (service != null) {
            try {
                int openedQueue = service.getQueueSize();
                if (openedQueue > 0) {
                    playbackQueue.setSongCount(openedQueue);
                    QueueAdapter queueAdapter = getQueueAdapter();
                    if (queueAdapter != null) {
                        queueAdapter.setSongCount(openedQueue);
                    }
                }
                if (keepSame) {
                    playbackService.openQueue(sortOrder, keepSame);
                }
            } catch (Exception e) {
                Log.e("Playback", "Open query on service failed", e);
            }
        }
    }

    @Override
    public final void finish() {
        // Expanded and help state are saved on every normal finish; finishActivity closes without
        // saving.
        saveState();
        finishActivity();
    }

    public final void finishActivity() {
        super.finish();
    }

    public final void hideOptionsMenu() {
        optionsMenu.closeMenuIfOpen();
    }

    /**
     * A count of 0 makes the adapter show no rows while its cursor stays in place.
     */
    public final void clearSelection() {
        QueueAdapter queueAdapter = getQueueAdapter();
        if (queueAdapter != null) {
            queueAdapter.setSongCount(0);
        }
    }

    /**
     * Refreshes sort, track info, total time and sort title in all cases; the auto shuffle is
     * applied only with a bound service and a non-empty queue.
     */
    public final void onQueueChanged(String sortOrder, boolean reload) {
        presenter.setSortOrder(sortOrder, reload);
        updateTrackInfo();
        mediaControls.refreshTotalTime();
        updateSortTitle();

        if (playbackService == null) {
            return;
        }
        // Sets shuffle mode 1 on the local queue and then skips to the next song, so playback
        // starts on a shuffled track.
        if (playbackQueue.getSongCount() > 0 && autoShuffle) {
            autoShuffle = false;
            playbackQueue.setShuffleMode(this, 1);
            IPlaybackService service = playbackService;
            if (service != null) {
                try {
                    service.next();
                } catch (Exception e) {
                    Logger.errorWithThrowable("Playback", e.getMessage(), e);
                }
            }
        }
    }

    public final void showSortOrder(String sortOrder) {
        updateScrollbar(sortOrder);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // The options menu sees every touch before normal dispatch, so a tap outside it can close
        // it.
        optionsMenu.handleTouch(event);
        return super.dispatchTouchEvent(event);
    }

    public final void refreshPresenter() {
        presenter.refreshSortOrder();
    }

    public final void refreshToolbar() {
        runOnUiThread(new ActivityTask(this, 2));
    }

    public final void showContextMenu() {
        optionsMenu.showMenu();
    }

    /**
     * When no cursor exists yet, the loader is started first; the local count is set from paths
     * before the service call so the list can size itself. Service failures are logged.
     */
    public final void showQueueWithSelection(List paths, String sortOrder, int selectPosition) {
        if (getQueueCursor() == null) {
            ensureQueueLoaded(sortOrder, false);
        }

        playbackQueue.setSongCount(paths.size());
        int songCount = playbackQueue.getSongCount();
        QueueAdapter queueAdapter = getQueueAdapter();
        if (queueAdapter != null) {
            queueAdapter.setSongCount(songCount);
        }

        try {
            playbackService.setQueue(sortOrder, (String[]) paths.toArray(new String[0]), selectPosition);
        } catch (Exception e) {
            Log.e("Playback", "Open search query on service failed", e);
        }
    }

    /**
     * Loads the list first when there is no adapter, then asks the service to open the playlist; a
     * failed call leaves the local count as it is.
     */
    public final void showPlaylistAt(int index, String sortOrder, boolean autoplay) {
        if (getQueueAdapter() == null) {
            ensureQueueLoaded(sortOrder, autoplay);
        }
        int songCount = playbackQueue.getSongCount();
        QueueAdapter queueAdapter = getQueueAdapter();
        if (queueAdapter != null) {
            queueAdapter.setSongCount(songCount);
        }

        try {
            playbackService.openPlaylist(index, autoplay);
        } catch (Exception e) {
            Log.e("Playback", "Open new playlist on service failed", e);
        }
    }

    /**
     * Acts only when the queue is empty or removeOld is true. The sort order is stored only when
     * there is no adapter yet or the order differs from the queue's; in both cases the loader
     * restarts and the scrollbar follows the order.
     */
    public final void ensureQueueLoaded(String sortOrder, boolean removeOld) {
        QueueAdapter queueAdapter;

        if (playbackQueue.getSongCount() <= 0 || removeOld) {
            queueAdapter = getQueueAdapter();
            if (queueAdapter != null && sortOrder.equals(playbackQueue.getSortOrder())) {
                LoaderUtils.initOrRestartLoader(this, contextId, this);
                updateScrollbar(sortOrder);
            } else {
                playbackQueue.setSortOrder(this, sortOrder);
                LoaderUtils.initOrRestartLoader(this, contextId, this);
                updateScrollbar(sortOrder);
            }
        }
    }

    /**
     * The service gets a null playlist name; the list is refreshed first and loaded if it has no
     * adapter.
     */
    public final void openSearchQuery(String sortOrder) {
        QueueAdapter queueAdapter;

        queueAdapter = getQueueAdapter();
        if (queueAdapter != null) {
            queueAdapter.notifyDataSetChanged();
        }

        if (getQueueAdapter() == null) {
            ensureQueueLoaded(sortOrder, false);
        }

        try {
            playbackService.loadPlaylist(null);
        } catch (Exception e) {
            Log.e("Playback", "Open search query on service failed", e);
        }
    }

    public final void showSelectedFiles(String[] paths) {
        try {
            playbackService.addFiles(paths);
        } catch (Exception e) {
            Log.e("Playback", "Error call method to save song in service", e);
        }
    }

    /**
     * Rejects positions beyond the cursor or the local count, and rows without a song. Unlike
     * showSongContextMenu, it reuses the single contextMenu instance.
     */
    static void showSongMenu(PlaybackActivity activity, int position) {
        if (activity.getQueueCursor() == null || position >= activity.getQueueCursor().getCount()) {
            return;
        }

        Cursor cursor = activity.getQueueCursor();
        SongInfo song = PlaylistManager.getSongFromPlaylist(cursor, position);
        if (song == null || position < 0 || position >= activity.playbackQueue.getSongCount()) {
            return;
        }

        SongMenu menu = activity.contextMenu;
        menu.show(activity, song, position);
        menu.setActions(new SongMenuListener(activity, activity));
        activity.contextMenu.open();
    }

    @Override
    public final Loader onCreateLoader(int id, Bundle args) {
        // Each load builds a new PlaylistLoader; its result is a CursorPlaybackInfo handled in
        // onLoadFinished.
        return new PlaylistLoader(this);
    }

    public final void saveState() {
        saveExpandedState();
        saveHelpState();
    }

    final void saveExpandedState() {
        preferences.edit().putBoolean("expand", expanded).apply();
    }

    protected final void scrollToTop() {
        // Posted 100 ms later so it runs after the list has laid out its new data.
        queueList.postDelayed(new ActivityTask(this, 0), 100L);
    }

    public final void setBackgroundMode(boolean backgroundMode) {
        if (backgroundMode) {
            presenter.enableQueue();
        } else {
            presenter.disableQueue();
        }
    }

    /**
     * Type 0 buttons change their reflected part and compound icons, type 1 swaps the image and
     * type 2 swaps the background; other types are ignored. Icons are found by name and are 0 when
     * the skin lacks them.
     */
    public final void setEqualizerEnabled(boolean enabled) {
        int icon = resourceHelper.getIdentifier2("playback_main_btn_icon_eql_on_color", "drawable");
        int iconOff = resourceHelper.getIdentifier2("playback_main_btn_icon_eql_off_color", "drawable");
        if (!enabled)
            icon = iconOff;
        switch (resourceHelper.getBottomButtonsType()) {
            case 0:
                TextView equalizerText = (TextView) equalizerButton;
                int part = equalizerPart;
                // The enabled bit is ORed onto equalizerPart as read at setup, never onto the previous
                // result, so on and off never pile up. Base 3 gives 19 when on and 35 when off.
                int newPart = part | (enabled ? 16 : 32);
                try {
                    Method method = equalizerText.getClass().getMethod("setPart", Integer.TYPE);
                    method.setAccessible(true);
                    method.invoke(equalizerText, newPart);
                } catch (Exception exception) {
                    Logger.errorWithThrowable("Playback", "Fail set drop listener to queue", exception);
                }
                if (icon != 0) {
                    Drawable[] drawables = equalizerText.getCompoundDrawables();
                    int[] drawableIds = new int[4];
                    // Only sides that already hold a drawable get the new icon; empty sides stay
                    // 0, which sets no drawable there. For example, an icon only on the left stays
                    // only on the left.
                    for (int side = 0; side < drawables.length; side++) {
                        drawableIds[side] = drawables[side] == null ? 0 : icon;
                    }

                    equalizerText.setCompoundDrawablesWithIntrinsicBounds(drawableIds[0], drawableIds[1], drawableIds[2], drawableIds[3]);
                }
                return;

            case 1:
                ((ImageView) equalizerButton).setImageResource(icon);
                return;

            case 2:
                int background;
                if (enabled) {
                    background = resourceHelper.getIdentifier2("playback_main_btn_background_selected_mask", "drawable");
                } else {
                    background = resourceHelper.getIdentifier2("playback_main_btn_background_normal_mask", "drawable");
                }
                equalizerButton.setBackgroundResource(background);
                return;
        }
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            default:
                break;

            case 109:
                presenter.subscribeEqualizer();
                break;

            // "queue_updated" is one of the actions the playback receiver listens for, so this
            // sends the change back to this screen's own receiver.
            case 111:
                sendBroadcast(new Intent("queue_updated"));
                break;

            case 107: {
                // Result code 3 carries a "play position" extra, defaulting to 0 when there are no
                // extras. The queue is refreshed for any result from the library or playlist
                // screens.
                if (resultCode == 3) {
                    int playPosition;
                    if (intent.getExtras() != null)
                        playPosition = intent.getExtras().getInt("play position", 0);
                    else
                        playPosition = 0;
                    presenter.setSelectedIndex(playPosition);
                }
                presenter.onQueueRefresh();
                break;
            }

            case 112: {
                // On RESULT_OK the waiting deletion is retried with the prompt and the index
                // reset; any other result shows a short toast and keeps the index.
                if (resultCode == -1) {
                    if (pendingDeleteIndex != -1) {
                        deleteSong(pendingDeleteIndex, true);
                        pendingDeleteIndex = -1;
                    }
                } else {
                    Toast.makeText(this, com.galrovex.nrg.player.R.string.nrg_toast_no_permissions_to_finish_operation, 0).show();
                }
                break;
            }

        }
    }

    @Override
    public final void onBackPressed() {
        // An open help overlay takes the back press first; an IllegalStateException from the
        // default handling is logged rather than crashing.
        if (isHelpVisible()) {
            helpOverlay.setVisibility(View.GONE);
        } else {
            try {
                super.onBackPressed();
            } catch (IllegalStateException exception) {
                Log.e("Playback", "Fail to process back command for playback activity", exception);
            }
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        saveExpandedState();
        // The stored orientation is the one written in restoreState; the layout reloads when
        // rotation is allowed or that value differs from lastOrientation.
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int orientation = preferences.getInt("last_orientation", 1);
        if (rotateScreen || lastOrientation != orientation) {
            lastOrientation = orientation;
            reloadLayout();
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The queue and presenter are built before initialize, because the presenter drives the
        // rest of setup through the view callbacks. Missing permissions are requested here and
        // answered in onRequestPermissionsResult.
        playbackQueue = QueueManager.getInstance(this);
        presenter = new PlaybackPresenterImpl(this, PlaylistManager.create(this), playbackQueue, resourceHelper, EqualizerSettings.getInstance(this));
        presenter.attachView(this);
        presenter.initialize(bundle);
        if (!Permissions.hasRequired(this)) {
            Permissions.request(this);
        }
    }

    @Override
    protected final void onDestroy() {
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        }
        // The six threads are created together in restoreState, so a non-null gcThread means all
        // exist; the check covers a destroy before that setup ran.
        if (gcThread != null) {
            mainUpdateThread.quit();
            songUpdateThread.quit();
            lowPriorityThread.quit();
            playbackThread.quit();
            queueThread.quit();
            gcThread.quit();
        }
        presenter.release();
        super.onDestroy();
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        // Nothing happens before the queue cursor loads.
        if (getQueueCursor() == null) {
            return;
        }

        // a tap on the right edge of a row opens the song menu instead of playing it
        if (lastTouchX > (int) ((double) queueList.getWidth() * 0.8D)) {
            showSongContextMenu(position);
        } else {
            // Taps past the queue's song count are ignored. A tap on the playing row toggles play
            // through the play button; any other row becomes current at once for the highlight,
            // and the switch is posted to the playback thread.
            if (position < playbackQueue.getSongCount()) {
                if (position == currentIndex) {
                    playButton.performClick();
                } else {
                    currentIndex = position;
                    BaseAdapter adapter = getQueueAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    playbackHandler.post(new PositionTask(this, position, 1));
                }
            }
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes, in order: an open menu, the search bar, then expanded mode; only when none
        // applies does the default handling run. The menu key always opens the menu.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                optionsMenu.showMenu();
                return false;

            case KeyEvent.KEYCODE_BACK:
                if (optionsMenu.closeMenuIfOpen()) {
                    return false;
                }
                if (searchLayout.getVisibility() == View.VISIBLE) {
                    hideSearch();
                    return false;
                }
                if (expanded) {
                    toggleExpanded();
                    return false;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        // VIEW intents go straight to the presenter; a voice search also passes its query before
        // the intent is handled.
        if ("android.intent.action.VIEW".equals(action)) {
            presenter.handleIntent(intent);
            return;
        }
        if ("android.media.action.MEDIA_PLAY_FROM_SEARCH".equals(action)) {
            presenter.onVoiceSearch(intent.getStringExtra("query"));
            presenter.handleIntent(intent);
        }
    }

    /**
     * Mirrors onResume: the queue listener is removed here and added back there, so queue events
     * reach this screen only while it is in the foreground.
     */
    @Override
    public final void onPause() {
        resourceHelper.pauseSensors();
        playbackControls.pause();
        mediaControls.pause();
        playbackQueue.removeListener(queueListener);
        super.onPause();
    }

    @Override
    protected final void onPostResume() {
        super.onPostResume();
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean isScanServiceStarted = false;

        // The first denied permission shows a toast and stops the loop. A granted storage
        // permission found before that starts the scan service once, flagged as the first scan.
        for (int i = 0; i < grantResults.length; i++) {
            int grantResult = grantResults[i];
            String permission = permissions[i];

            if (grantResult == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(this, "Please grant required permissions to prevent issues with the app", Toast.LENGTH_LONG).show();
                break;
            } else if (!isScanServiceStarted) {
                if (Permissions.isStorage(permission)) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("first scan", true);

                    ScanMediaService.start(this, bundle);
                    isScanServiceStarted = true;
                }
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Cleared on each resume so the list can auto-scroll to the playing song again.
        userScrolling = false;
        resourceHelper.resumeSensors();
        playbackControls.resume();
        mediaControls.resume();
        refreshPresenter();
        playbackQueue.addListener(queueListener);
    }

    @Override
    protected final void onSaveInstanceState(Bundle bundle) {
        // The saved help state is read back by initViews on recreation.
        bundle.putString("skin", SkinController.getUiPackage(getApplicationContext()));
        bundle.putBoolean("show main help", isHelpVisible());
        super.onSaveInstanceState(bundle);
    }

    @Override
    public final boolean onSearchRequested() {
        // Toggles the keyboard and search together; returning false keeps the system search dialog
        // from opening.
        hideOptionsMenu();
        ((InputMethodManager) getSystemService("input_method")).toggleSoftInput(0, 0);
        if (searchLayout.getVisibility() != View.VISIBLE) {
            showSearch();
        } else {
            hideSearch();
        }
        return false;
    }

    /**
     * The license and playback receivers are registered even when the presenter is closing. The
     * media receiver, the loader restart and the background task are skipped in that case.
     */
    @Override
    public final void onStart() {
        super.onStart();
        presenter.attachView(this);
        resourceHelper.applyBackground(findViewById(resourceHelper.getViewId("top")));
        IntentFilter licenseFilter = new IntentFilter();
        licenseFilter.addAction("license changed");
        registerReceiver(licenseReceiver, licenseFilter, Context.RECEIVER_EXPORTED);
        IntentFilter playbackFilter = new IntentFilter();
        playbackFilter.addAction("playstate");
        playbackFilter.addAction("meta");
        playbackFilter.addAction("complete");
        playbackFilter.addAction("play failed");
        playbackFilter.addAction("queue_updated");
        playbackFilter.addAction("queue_save_progress");
        playbackFilter.addAction("TRACK MISSING");
        playbackFilter.addAction("complete app");
        playbackFilter.addAction("show msg");
        playbackFilter.addAction("scan queue finished");
        playbackFilter.addAction("com.galrovex.nrg.player.skin.skin_license_check_finished");
        registerReceiver(playbackReceiver, new IntentFilter(playbackFilter), Context.RECEIVER_NOT_EXPORTED);
        if (isFinishing()) {
            return;
        }
        IntentFilter mediaFilter = new IntentFilter();
        mediaFilter.addAction("android.intent.action.MEDIA_EJECT");
        mediaFilter.addAction("android.intent.action.MEDIA_MOUNTED");
        mediaFilter.addDataScheme("file");
        registerReceiver(mediaReceiver, mediaFilter, Context.RECEIVER_EXPORTED);
        LoaderUtils.initOrRestartLoader(this, contextId, this);
        mainUpdateHandler.post(new ActivityTask(this, 4));
    }

    final void deleteSong(int songIndex, boolean shouldAsk) {
        try {
            Cursor cursor = getQueueCursor();
            if (cursor == null) {
                return;
            }

            // With shouldAsk, the deletion is handed to PlaylistManager with a callback that knows
            // the song and row. Otherwise the song is removed locally by id and from the service
            // by row, and currentIndex is read back from the service. Any failure, including a
            // missing song, is caught and logged.
            SongInfo info = PlaylistManager.getSongFromPlaylist(cursor, songIndex);
            if (shouldAsk) {
                PlaylistManager.deleteSong(this, info, new DeleteSongCallback(this, info, songIndex));
            } else {
                playbackQueue.removeSong(this, info.getId());
                playbackService.removeSong(songIndex, info.getMediaId());
                currentIndex = playbackService.getQueuePosition();
                LoaderUtils.initOrRestartLoader(this, contextId, this);
                updateNavigationButtons();
            }
        } catch (Exception exception) {
            Log.e("Playback", "Error while delete song", exception);
        }
    }

    @Override
    protected final void onStop() {
        findViewById(resourceHelper.getViewId("top"));
        // Pairs with attachView in onStart, so the presenter is detached while the screen is
        // stopped.
        presenter.destroy();
        super.onStop();
    }

    /**
     * Without a service both navigation buttons are disabled. An empty queue hides the indicators
     * and posts a task to the queue thread but leaves the buttons as they are. A non-empty queue
     * enables both.
     */
    public final void updateNavigationButtons() {
        if (playbackService == null) {
            nextButton.setEnabled(false);
            previousButton.setEnabled(false);
            playbackControls.hideIndicators();
            return;
        }

        if (playbackQueue.getSongCount() <= 0) {
            playbackControls.hideIndicators();
            queueHandler.post(new ActivityTask(this, 8));
        } else {
            playbackControls.showAllIndicators();
            nextButton.setEnabled(true);
            previousButton.setEnabled(true);
        }
    }

    @Override
    public final void onLoaderReset(Loader loader) {
        // The adapter drops its cursor when the loader is reset, so no closed cursor stays bound
        // to the list.
        QueueAdapter queueAdapter = getQueueAdapter();
        if (queueAdapter != null) {
            queueAdapter.swapCursor(null);
            queueAdapter.notifyDataSetChanged();
        }
    }

    public final void showSongCount(int count) {
        QueueAdapter queueAdapter = getQueueAdapter();
        if (queueAdapter != null) {
            queueAdapter.setSongCount(count);
        }
    }

    /**
     * Ignores results without a cursor. The local count comes from the info and the adapter count
     * from the cursor. The first result creates the adapter; later ones swap cursors. The
     * follow-up AdapterTask is posted so it runs after the list has taken the new data.
     */
    @Override
    public final void onLoadFinished(Loader loader, Object result) {
        CursorPlaybackInfo queueData = (CursorPlaybackInfo) result;
        if (playbackQueue == null || queueData == null || queueData.getCursor() == null) {
            return;
        }

        playbackQueue.setSongCount(queueData.getInfo().getCount());
        queueHeader.bindPlaylistInfo(queueData.getInfo());
        Cursor cursor = queueData.getCursor();

        QueueAdapter adapter = getQueueAdapter();
        if (adapter != null) {
            adapter.setSongCount(cursor.getCount());
            adapter.swapCursor(cursor);
            adapter.notifyDataSetChanged();
        } else {
            adapter = new QueueAdapter(this, resourceHelper.getSkinContext(),
                    resourceHelper.getLayoutId("song_item"), cursor,
                    new String[0], new int[0]);
            adapter.setSongCount(cursor.getCount());
            queueList.setAdapter(adapter);
        }

        updateTrackInfo();
        updateSortTitle();
        presenter.onQueueHide();
        queueList.clearFocus();
        queueList.post(new AdapterTask(1, this, adapter));
    }

    final void updateSortTitle() {
        // The sort title is refreshed on the low-priority thread.
        lowPriorityHandler.post(new PositionTask(this));
    }

    public final void showTab(int tab, boolean scrollToCurrent) {
        // Presenter calls can arrive off the main thread, so the tab change is posted to the UI
        // thread.
        runOnUiThread(new PlaybackStateTask(tab, this, scrollToCurrent));
    }

    public final void showSkinUnsupported() {
        DialogClickListener listener = new DialogClickListener(this, 0);
        MessageDialog dialog = new MessageDialog(this, R.string.dlg_ttl_skin_license_check, R.string.dlg_msg_license_check_progress);
        dialog.setYesTextResource(com.galrovex.nrg.player.R.string.dlg_btn_try);
        dialog.setNoTextResource(com.galrovex.nrg.player.R.string.later);
        dialog.setListener(listener);
        dialog.show2();
    }

    public final void showSkinUpdateRequired() {
        DialogClickListener listener = new DialogClickListener(this, 3);
        MessageDialog dialog = new MessageDialog(this, R.string.dlg_ttl_skin_license_check, R.string.dlg_msg_license_check_fail);
        dialog.setYesTextResource(com.galrovex.nrg.player.R.string.buy);
        dialog.setNoTextResource(com.galrovex.nrg.player.R.string.later);
        dialog.setListener(listener);
        dialog.show2();
    }

    public final void showSkinUnavailable() {
        DialogClickListener listener = new DialogClickListener(this, 2);
        MessageDialog dialog = new MessageDialog(this, R.string.dlg_ttl_no_internet, R.string.dlg_msg_no_internet_to_check_skin_license);
        dialog.setYesTextResource(com.galrovex.nrg.player.R.string.dlg_btn_try);
        dialog.setNoTextResource(com.galrovex.nrg.player.R.string.later);
        dialog.setListener(listener);
        dialog.show2();
    }

    public final void showSkinChecking() {
        // The spinner is kept in optionsDialog, and cancelling it reaches LicenseProgressListener.
        LicenseProgressListener listener = new LicenseProgressListener(this);
        String title = getResources().getString(com.galrovex.nrg.player.R.string
                .dlg_ttl_skin_license_check);
        SpinnerDialog dialog = new SpinnerDialog(this);
        dialog.setTitle(title);
        dialog.setMessage("");
        dialog.setOnCancelListener(listener);
        optionsDialog = dialog;
        dialog.show2();
    }

    public final void showSkinUpdateDialog(String version, String downloadLink,
                                       String isForceUpdate) {
        UpdateDialogListener listener = new UpdateDialogListener(this, downloadLink, isForceUpdate);
        MessageDialog dialog = new MessageDialog(this, R.string.dlg_ttl_download_update, 0);
        String template = getResources().getString(com.galrovex.nrg.player.R.string
                .toast_update_available);
        // The template gets the version and the distribution name, in that order; copyOf with
        // length 2 passes the same two values.
        String message = String.format(
                template, Arrays.copyOf(new Object[]{
                        version, getResources().getString(com.galrovex
                        .nrg.player.R.string.distribution_name)
                }, 2));
        dialog.setMessage(message);
        dialog.setYesTextResource(com.galrovex.nrg.player.R.string.download);
        dialog.setNoTextResource(com.galrovex.nrg.player.R.string.cancel);
        dialog.setListener(listener);
        dialog.show2();
    }

    public final void showMusicDirsPrompt() {
        // Showing the help overlay also stops the add button from shaking.
        helpOverlay.setVisibility(View.VISIBLE);
        if (addButton != null) {
            addButton.clearAnimation();
        }
    }


    public final void reloadSkin() {
        RestartHelper.restartApp(this);
    }

    public final void showNoSongs() {
        Toast.makeText(this, R.string.insert_sd_card, Toast.LENGTH_LONG).show();
    }

    /**
     * Starts the playback service so that music goes on after the screen closes, and binds to it.
     */
    public final void initViews() {
        // The service is started before the bind, so flag 0 is enough to connect to it.
        Intent intent = new Intent(this, PlaybackService.class);
        startService(intent);
        bindService(intent, playbackConnection, 0);
    }

    public final void showRateDialog() {
        RatePrompt.showRateDialog(this, preferences);
    }

    public final void setupTabs() {
        checkSkinUpdate();
    }

    public final void clearQueuePanel() {
        clearSelection();
    }

    public final void hideQueuePanel() {
        disableControls();
    }

    public final void showInvalidLicense() {
        trialButton.show();
    }

    public final void showValidLicense() {
        trialButton.hide();
    }

    /**
     * A new sort order reloads the list and hands the order to the service's queue.
     */
    public final void updateSortOrder(String sortOrder, boolean direction) {
        // The list is reloaded even when the order has not changed, and the service reopens its
        // queue with the new order.
        ensureQueueLoaded(sortOrder, true);
        showBrowseDone(sortOrder, true);
    }

    public final void showNotPlaying() {
        // Controls are enabled only while a service is bound; navigation state comes from
        // updateNavigationButtons.
        setControlsEnabled(playbackService != null, false);
    }

    public final void showStoreLink(String mobileUrl, String webUrl) {
        AndroidUtils.openMarketUrl(this, mobileUrl, webUrl);
    }

    public final void showPlaybackError() {
        Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
    }

    /**
     * The opened file is taken from the intent, so a recreated screen does not open it again.
     */
    public final void showExternalFile() {
        getIntent().setData(null);
    }

    public final void setQueueLoading(boolean loading) {
        // While loading, play and seek are off and navigation follows updateNavigationButtons.
        setControlsEnabled(!loading, false);
    }

    public final void startPlayback() {
        // Playback starts through the play button's own click listener.
        playButton.performClick();
    }

    public final void showBrowse(String sortOrder, boolean removeOld) {
        ensureQueueLoaded(sortOrder, removeOld);
    }

    public final void showVoiceResults(String query, String sortOrder) {
        openSearchQuery(sortOrder);
    }

    public final void refreshSkin() {
        reloadLayout();
    }

    public final void refreshContent() {
        requestQueueRefresh(this);
    }

    /**
     * A tap on the playlist info opens the playlists.
     */
    public final void onPlaybackInfoChanged(PlaybackInfo info) {
        openPlaylistBrowser(this);
    }

    public final void openSkinMarketPage(String mobileUrl, String webUrl) {
        AndroidUtils.openMarketUrl(this, mobileUrl, webUrl);
    }

    public final void showSkinPromotion() {
        DialogClickListener listener = new DialogClickListener(this, 4);
        MessageDialog dialog = new MessageDialog(this, R.string.skins, R.string.skin_promotion_msg);
        dialog.setListener(listener);
        dialog.setOnCancelListener(listener);
        dialog.show2();
    }

}
