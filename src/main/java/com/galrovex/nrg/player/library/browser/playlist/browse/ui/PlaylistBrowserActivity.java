/*
 * Hosts a playlist browser list and turns the user's song selection into queue or playback
 * commands for a bound playback service. onCreate builds the skinned views and the service
 * connection; onStart starts and binds the service; onPostResume attaches the list fragment once
 * views exist; onStop unbinds. The list fragment reads and fills the shared selectedPaths list
 * through getSelectedPaths, and reports the chosen playlist name through onSelectionChanged, which
 * the two action buttons later read. Unless the pro license is unlocked, an ad is requested once
 * after the service first connects and once when the activity first tries to finish.
 */
package com.galrovex.nrg.player.library.browser.playlist.browse.ui;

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
import android.text.TextUtils;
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
import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.license.License;
import com.galrovex.nrg.player.library.browser.ui.MusicLibraryTabFragment;
import com.galrovex.nrg.player.library.browser.ui.buttons.ActionButtons;
import com.galrovex.nrg.player.library.browser.ui.buttons.ActionButtonsFactory;
import com.galrovex.nrg.player.library.playlist.PlaylistManager;
import com.galrovex.nrg.player.playback.logic.background.IPlaybackService;
import com.galrovex.nrg.player.playback.service.view.PlaybackService;
import com.galrovex.nrg.player.playback.ui.main.view.PlaybackActivity;
import com.galrovex.nrg.player.utils.AndroidUtils;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.activity.NrgFragmentActivity;
import com.galrovex.nrg.player.utils.ui.UiUtils;
import com.galrovex.nrg.player.utils.ui.popup.OptionsMenu;
import com.galrovex.nrg.skins.SkinController;

import java.util.ArrayList;
import java.util.Random;

public class PlaylistBrowserActivity extends NrgFragmentActivity implements
        PlaylistBrowserFragment.PlaylistSelectionListener, MusicLibraryTabFragment.MusicLibraryHost {

    private static final String TAG = "PlaylistBrowserActivity";

    private SkinController skinController = new SkinController();

    private View titleBackLayout;
    private View searchLayout;
    private View hideButton;

    protected EditText searchInput;
    private InputMethodManager inputManager;

    /**
     * Same list instance handed out by getSelectedPaths and read by both action buttons;
     * onBackPressed empties it in place rather than replacing it, so holders of the reference see
     * the cleared state.
     */
    private ArrayList<String> selectedPaths = new ArrayList<>();
    private PlaylistBrowserFragment fragment;
    private TextWatcher searchWatcher;

    private String playlistName;
    private ActionButtons actionButtons;
    private OptionsMenu optionsMenu;
    /**
     * Menu item ids applied by the last menu-button click; null until the first click, when the
     * current ids are used as the previous set.
     */
    private int[] previousSelection;
    private String selectedCountText, selectedCountToPlayText;

    /**
     * Loaded from PlaylistManager in setupViews and overwritten by startPlayback and
     * addSongsFromPlaylist; getTabPosition returns it and getEncoding returns storedPlaylistName.
     */
    private int playlistType;
    private String storedPlaylistName;
    private String statusText;
    private int statusCount;

    /**
     * Limits the connection-time ad to one per activity instance, since onServiceConnected runs
     * again after each rebind in onStart.
     */
    private boolean adShown;
    /**
     * Lets finish pass straight through after the first call has requested the exit ad.
     */
    private boolean finishAdShown;

    /**
     * Set by setupViews when it creates a new fragment, and cleared by replaceListFragment.
     * Deferring the replace to onPostResume keeps the fragment transaction out of onCreate.
     */
    boolean pendingFragmentReplace;

    // Handle media mount/eject
    private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            // The filter also admits ACTION_MEDIA_MOUNTED, but only an eject shows the toast;
            // mounts are received and ignored.
            if ((intent.getAction()).equals(Intent.ACTION_MEDIA_EJECT)) {
                Toast.makeText(PlaylistBrowserActivity.this, R.string.insert_sd_card, Toast.LENGTH_LONG).show();
            }
        }
    };

    private ServiceConnection serviceConnection;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; every caller wraps its
     * use in a catch of Exception, so calls made while unbound are logged or reported as failure
     * instead of crashing.
     */
    private IPlaybackService playbackService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        skinController.initWithUiPackage(getApplicationContext(), null);

        selectedCountText = getResources().getString(R.string.selected_songs_count_text);
        selectedCountToPlayText = getResources().getString(R.string.selected_songs_count_text_to_play);

        setupViews(savedInstanceState);

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                playbackService = IPlaybackService.Stub.asInterface(binder);
                // show the ad just once, unless the pro version is unlocked
                if (License.isProUnlocked() || adShown) {
                    return;
                }
                adShown = true;
                // Random.nextInt(1) can only return 0, so this branch runs whenever the license
                // and adShown checks above let execution reach it.
                if (new Random().nextInt(1) == 0) {
                    try {
                        // Copied to a final local so the posted runnable uses the service that
                        // just connected, even if the field is set to null by a disconnect before
                        // the runnable runs.
                        final IPlaybackService service = playbackService;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The ad's fourth argument is true only when nothing is
                                    // playing, so the ad call knows whether audio is active.
                                    boolean isLooping = service.isPlaying();
                                    AdManager.showAd(PlaylistBrowserActivity.this, PlaylistBrowserActivity.this,
                                            false, !isLooping, 10);
                                } catch (RemoteException e) {
                                    Logger.errorWithThrowable(TAG, "Fail to show ads", e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        Logger.errorWithThrowable(TAG, "Fail check if a song playing", e);
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                playbackService = null;
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.init();
        Analytics.flush();
        // Handle media mount/eject
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_MEDIA_EJECT);
        f.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media mount and eject broadcasts carry a file: URI as data, and an IntentFilter with no
        // data scheme would not match them.
        f.addDataScheme("file");
        registerReceiver(mediaReceiver, f);

        // The bind below passes flag 0 rather than BIND_AUTO_CREATE, so it only connects to an
        // already running service; starting it first ensures there is one to bind to.
        startService(new Intent(this, PlaybackService.class));

        Intent intent = new Intent().setClass(this, PlaybackService.class);
        bindService(intent, serviceConnection, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        // Pairs with the registerReceiver in onStart, so the receiver is registered only while the
        // activity is started.
        unregisterReceiver(mediaReceiver);
        Analytics.pause();

        try {
            // unbindService throws IllegalArgumentException when the connection is not bound; the
            // catch keeps that from stopping onStop before super.onStop runs.
            unbindService(serviceConnection);
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "Fail unbind scan media service", e);
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        findViewById(skinController.getIdResource("top"));
        SkinController.prepare();

        System.gc();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keycode, final KeyEvent event) {
        MusicLibraryTabFragment.isMultiSelect();
        return super.onKeyDown(keycode, event);
    }

    /**
     * Called from onCreate with the saved state and from onConfigurationChanged with null, so a
     * configuration change always takes the new-fragment branch.
     */
    private void setupViews(Bundle savedInstanceState) {
        int id;

        setContentView(skinController.inflateLayout("playlist_browser"));
        id = skinController.getIdResource("single_list");

        // A fresh fragment is built only without saved state and when the skin defines the list
        // container; otherwise the fragment the FragmentManager restored into that container is
        // reused.
        if (savedInstanceState == null && id != 0) {
            ArrayList<Long> pids = null;
            ArrayList<Long> sids = null;
            // On a rebuild from onConfigurationChanged the old fragment's selected and adding
            // playlist ids are carried into the new one; on the first call fragment is null and
            // both lists stay null.
            if (fragment != null) {
                pids = fragment.getSelectedPlaylistIds();
                sids = fragment.getAddingPlaylistIds();
            }
            fragment = PlaylistBrowserFragment.newInstance(pids, sids);

            // Only flags the fragment for attachment; the transaction itself happens in
            // replaceListFragment.
            pendingFragmentReplace = true;
        } else {
            fragment = (PlaylistBrowserFragment) getSupportFragmentManager().findFragmentById(id);
        }

        getWindow().setFormat(PixelFormat.RGBA_8888);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        playlistType = PlaylistManager.getPlaylistType(this);
        storedPlaylistName = PlaylistManager.getPlaylistName(this);

        AndroidUtils.applySavedOrientation(this);
        UiUtils.applyWakeScreenPref(this, prefs);

        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        skinController.applyBackground(findViewById(skinController.getIdResource("top")));

        titleBackLayout = findViewById(skinController.getIdResource("activity_title_back_layout"));
        titleBackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlaylistBrowserActivity.this.onBackPressed();
            }
        });

        searchLayout = findViewById(skinController.getIdResource("search_layout"));
        searchInput = (EditText) findViewById(skinController.getIdResource("search"));
        hideButton = (ImageView) findViewById(skinController.getIdResource("hide"));

        actionButtons = ActionButtonsFactory.create(this, skinController);
        actionButtons.setFirstClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                optionsMenu.showIfHidden();
                String playlistName = "";
                int playlistType = 0;
                try {
                    // Uses type 6 with the selected name only when the launching intent sets the
                    // "is empty queue" extra and a playlist name was reported; in every other case
                    // type 2 with an empty name is stored.
                    if (getIntent().getBooleanExtra("is empty queue", false) &&
                            !TextUtils.isEmpty(PlaylistBrowserActivity.this.playlistName)) {
                        playlistName = PlaylistBrowserActivity.this.playlistName;
                        playlistType = 6;
                    } else {
                        playlistType = 2;
                    }
                } catch (Exception e) {
                    Logger.errorWithThrowable(TAG, "Failed to get playlist size", e);
                }
                // Queues the selection and then calls finish, which on a first non-pro call
                // requests the exit ad instead of closing right away.
                addSongsFromPlaylist(selectedPaths, playlistType, playlistName);
                finish();
            }
        });
        actionButtons.setSecondClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                optionsMenu.showIfHidden();
                String playlistName = "";
                int playlistType = 0;
                try {
                    // Unlike the first button, this ignores the intent extra: any reported
                    // playlist name gives type 6, no name gives type 2.
                    if (TextUtils.isEmpty(PlaylistBrowserActivity.this.playlistName)) {
                        playlistType = 2;
                    } else {
                        playlistName = PlaylistBrowserActivity.this.playlistName;
                        playlistType = 6;
                    }
                } catch (Exception e) {
                    Logger.errorWithThrowable(TAG, "Failed to get playlist size", e);
                }
                // Starts playback from index 0 of the selected paths.
                startPlayback(selectedPaths, 0, playlistType, playlistName);
                finish();
            }
        });

        Typeface typeface = skinController.getTypeface("neuropol.ttf");
        TextView titleText = (TextView) findViewById(skinController.getIdResource("activity_title"));
        titleText.setTypeface(typeface);
        titleText.setText(skinController.getStringResource("playlist_browser_title"));

        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSearch();
            }
        });

        // Labels, icons and item ids are matched by array position: the first label and first icon
        // belong to id 10, the fifth to id 14.
        optionsMenu = new OptionsMenu(this, skinController, skinController.getIdResource("menu"),
                skinController.getIdResource("ics_menu_button"),
                new int[]{
                        R.string.search, R.string.nrg_playlist_menu_import, R.string.nrg_playlist_menu_deleteAll, R.string.nrg_playlist_menu_backup, R.string.nrg_playlist_menu_recover,
                },
                new int[]{
                        skinController.getDrawableResource("menu_ic_search"), skinController.getDrawableResource("menu_ic_plst_import"), skinController.getDrawableResource("menu_ic_delete_plst_all"), skinController.getDrawableResource("menu_ic_plst_backup"), skinController.getDrawableResource("menu_ic_plst_recover")
                },
                false,
                10, 11, 12, 13, 14
        );

        View menuButton = findViewById(skinController.getIdResource("ics_menu_button"));
        menuButton.setVisibility(View.VISIBLE);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                OptionsMenu menu = fragment.getContextMenu();
                int[] menuIds = optionsMenu.getItemIds();
                // On the first click prev is the menu's own current ids, so nothing is removed;
                // later clicks compare against the ids stored from the previous click.
                int[] prev = previousSelection == null?optionsMenu.getItemIds():previousSelection;

                ArrayList<Integer> toRemove = new ArrayList<Integer>();
                for(int id: prev){
                    toRemove.add(id);
                }

                // for adding or removing items
                optionsMenu.addItems(menuIds);

                for(int i=0;i<menuIds.length;i++){
                    // The cast to Integer selects remove(Object) instead of remove(int index), so
                    // the id value is removed, not the element at that index. Example: prev
                    // {10,11,12} and menuIds {10,11} leave toRemove as {12}.
                    toRemove.remove((Integer)menuIds[i]);
                    // Each remaining item takes its click handler from the fragment's context
                    // menu, so an id that menu lacks would be looked up there with no match.
                    optionsMenu.setItemClickListener(menuIds[i], menu.getItemClickListener(menuIds[i]));
                }
                for(Integer id: toRemove){
                    optionsMenu.removeItem(id);
                }
                previousSelection = menuIds;
                // After the items change, the button toggles the menu between shown and hidden.
                if(optionsMenu.isShowing()){
                    optionsMenu.hideIfShowing();
                }else{
                    optionsMenu.showIfHidden();
                }
            }
        });

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (pendingFragmentReplace) {
            replaceListFragment();
        }
    }

    /**
     * Replaces whatever is in the single_list container with the field fragment and runs the
     * transaction at once, so the fragment is attached before the method returns.
     */
    private void replaceListFragment() {
        // The flag is cleared first so a later onPostResume does not replace the fragment
        // again, even when the activity is finishing.
        pendingFragmentReplace = false;
        // Skips the transaction while the activity is finishing, where attaching a fragment would
        // serve no purpose.
        if (!isFinishing()) {
            int id = skinController.getIdResource("single_list");
            FragmentManager fragmentManager = getSupportFragmentManager();
            // commitAllowingStateLoss avoids the IllegalStateException a plain commit raises after
            // the activity state has been saved.
            fragmentManager.beginTransaction().replace(id, fragment)
                    .commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public void onBackPressed() {
        // clear the selection before leaving the playlists activity
        this.selectedPaths.clear();
        // Passes the now empty list to PlaybackActivity so it holds no selection from this screen.
        PlaybackActivity.setSelectedFiles(this.selectedPaths);
        try {
            // IllegalStateException from the back handling is logged instead of crashing the
            // activity.
            super.onBackPressed();
        } catch (IllegalStateException ex) {
            Logger.errorWithThrowable(TAG,
                    "Fail to process back command for playlists activity", ex);
        }
    }

    @Override
    public void finish() {
        // Closes at once when the exit ad was already requested or pro is unlocked; otherwise the
        // first call only requests the ad and leaves the activity open.
        if (finishAdShown || License.isProUnlocked()) {
            super.finish();
            return;
        }

        finishAdShown = true;
        try {
            final IPlaybackService service = playbackService;
            // An unbound service is treated as playing, so the ad's fourth argument is false; if
            // isPlaying throws, the catch below logs it and finishes without an ad.
            final boolean playing = service == null || service.isPlaying();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AdManager.showAd(PlaylistBrowserActivity.this, PlaylistBrowserActivity.this,
                            true, !playing, 11);
                }
            });
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "Fail show ads", e);
            super.finish();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Gives the options menu a chance to close on touches outside it before the event takes
        // its normal route; optionsMenu is always set in setupViews during onCreate, before any
        // touch arrives.
        optionsMenu.dismissOnOutsideTouch(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public final ArrayList<String> getSelectedPaths() {
        return selectedPaths;
    }

    @Override
    public final void setLoading(boolean loading) {
        // The loading flag is passed unchanged as the first action button's enabled state.
        actionButtons.setFirstEnabled(loading);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        actionButtons.onListScrolled(view);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public final void setShuffleMode(boolean enabled) {
        actionButtons.setSecondEnabled(enabled);
    }

    @Override
    public final void setSearchWatcher(TextWatcher watcher) {
        // Detaches the previous watcher so only the latest one reacts to edits in the search
        // field.
        if (searchWatcher != null) {
            searchInput.removeTextChangedListener(searchWatcher);
        }
        searchWatcher = watcher;
        searchInput.addTextChangedListener(watcher);
    }

    @Override
    public final void onSearchOpened() {
        searchLayout.setVisibility(View.VISIBLE);
        searchInput.requestFocus();
        searchInput.performClick();
        // toggleSoftInput flips the keyboard state, so it shows the keyboard only if it was
        // hidden.
        inputManager.toggleSoftInput(0, 0);
    }

    public final void hideSearch() {
        searchLayout.setVisibility(View.GONE);
        // Clearing the text also notifies the attached search watcher, which sees an empty query.
        searchInput.setText("");
    }

    @Override
    public final void setEmptyMessage(String msg) {
    }

    @Override
    public final void setStatusText(int count, String status) {
        // Stored only; the values are kept in fields and not displayed.
        statusText = status;
        statusCount = count;
    }

    @Override
    public final void setSongCountDisplay(int count) {
        actionButtons.updateCount(count);
    }

    @Override
    public final void onSelectionChanged(String name) {
        // A null name is ignored, so the last reported playlist name stays in effect for the
        // action buttons.
        if (name != null) {
            playlistName = name;
        }
    }

    @Override
    public final void setPlaylistIds(long id, ArrayList<Long> ids) {
    }

    @Override
    public final void setPlaybackPosition(long secs, long total) {
    }

    @Override
    public final void setPlayingId(long id) {
    }

    @Override
    public final void clearSelection() {
        try {
                // Pauses playback rather than touching selectedPaths; an unbound service throws
                // here and the exception is only logged.
                playbackService.pause(false);
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "Fail pause song in music library", e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContentView(skinController.inflateLayout("music_library"));
        // Passing null forces a new fragment that keeps the old selection ids, and the direct
        // replace below attaches it immediately instead of waiting for onPostResume, also clearing
        // the pending flag.
        setupViews(null);
        replaceListFragment();
    }

    @Override
    public final boolean startPlayback(ArrayList<String> paths, int position, int type, String encoding) {
        // The type and name are saved to preferences and to the fields before the service call, so
        // they stay updated even when queuing fails and false is returned.
        PlaylistManager.setPlaylistType(getApplicationContext(), type);
        PlaylistManager.setPlaylistName(getApplicationContext(), encoding);
        playlistType = type;
        storedPlaylistName = encoding;
        boolean success;
        try {
                // Replaces the queue with the given paths in the stated sort order and starts at
                // the given position; any failure, including an unbound service, yields false.
                playbackService.setQueue("order_number ASC,song_title COLLATE NOCASE ASC", paths.toArray(new String[0]), position);
            success = true;
        } catch (Exception e) {
            Logger.debugWithThrowable(TAG,
                    "Failed to play songs from a playlist", e);
            success = false;
        }
        return success;
    }

    /**
     * Same preference and field updates as startPlayback, but appends the paths to the current
     * queue through addFiles instead of replacing it.
     */
    public final boolean addSongsFromPlaylist(ArrayList<String> paths, int type, String encoding) {
        PlaylistManager.setPlaylistType(getApplicationContext(), type);
        PlaylistManager.setPlaylistName(getApplicationContext(), encoding);
        playlistType = type;
        storedPlaylistName = encoding;
        boolean success;
        try {
            playbackService.addFiles(paths.toArray(new String[0]));
            success = true;
        } catch (Exception e) {
            Logger.debugWithThrowable(TAG,
                    "Failed to add songs from a playlist", e);
            success = false;
        }
        return success;
    }

    @Override
    public final int getTabPosition() {
        return playlistType;
    }

    @Override
    public final String getSearchText() {
        return new String("");
    }

    @Override
    public final String getEncoding() {
        return storedPlaylistName;
    }

    @Override
    public final String[] getPaths() {
        return new String[] { "" };
    }

    @Override
    public final String getTabTitle() {
        return new String("");
    }

    @Override
    public final boolean isSearchActive() {
        try {
            // Reports whether the service is playing; an unbound service or a remote failure is
            // logged and gives false.
            return playbackService.isPlaying();
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "Fail check if song playing", e);
        }
        return false;
    }

}
