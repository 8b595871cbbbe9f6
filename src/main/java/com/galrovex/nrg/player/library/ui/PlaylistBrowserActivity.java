/*
 * Hosts a playlist list fragment inside a skinned layout and passes its selections to a bound
 * playback service. setupViews builds the views from SkinManager ids, attaches or recovers the
 * PlaylistListFragment, and wires the top bar. The primary action appends selectedSongs to the
 * service queue and the secondary action plays them; both then finish the activity. The fragment
 * calls back through the SongListCallback and PlaylistCallback methods for the shared selection
 * list, sort order, filter and playback control. onStart starts and binds PlaybackService and
 * registers a media receiver, and onStop undoes both, so playbackService is set only between
 * connect and disconnect.
 */
package com.galrovex.nrg.player.library.ui;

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
import android.support.v4.app.Fragment;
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
import com.galrovex.nrg.player.tracking.ActivityTracker;
import com.galrovex.nrg.player.ads.AdsHelper;
import com.galrovex.nrg.player.library.modules.playlists.prefs.PlaylistPrefs;
import com.galrovex.nrg.player.library.ui.actionbar.ActionBar;
import com.galrovex.nrg.player.library.ui.actionbar.ActionBarFactory;
import com.galrovex.nrg.player.playback.logic.background.IPlaybackService;
import com.galrovex.nrg.player.playback.logic.background.PlaybackService;
import com.galrovex.nrg.player.playback.ui.PlaybackActivity;
import com.galrovex.nrg.player.utils.AppSetup;
import com.galrovex.nrg.player.utils.FeatureUtils;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.activity.NrgFragmentActivity;
import com.galrovex.nrg.player.utils.ui.UiUtils;
import com.galrovex.nrg.player.utils.ui.menu.SelectionMenu;
import com.galrovex.nrg.skins.SkinManager;

import java.util.ArrayList;
import java.util.Random;

public class PlaylistBrowserActivity extends NrgFragmentActivity implements
        ListNavigator.SongListCallback, PlaylistListFragment.PlaylistCallback {
    /**
     * Menu positions recorded on the last menu-button press; null until the first press, when the
     * menu's own current positions stand in.
     */
    private int[] selectedIndices;
    private SelectionMenu selectionMenu;
    private String playlistName;
    private int savedSortOrder;
    private String savedFilter;
    /**
     * Shared with the fragment through getSelectedSongs; the top bar actions hand it to the
     * service, and onBackPressed empties it. Elements must be Strings, or the toArray(new
     * String[0]) calls throw and the service call reports failure.
     */
    private ArrayList selectedSongs = new ArrayList();
    private PlaylistListFragment listFragment;
    /**
     * Limits the ad branch in finish to one run, so a second finish call closes the activity
     * normally.
     */
    private boolean finishHandled;
    private String selectedCountText;
    private String selectedCountToPlayText;
    /**
     * Null before onServiceConnected and after onServiceDisconnected; every call on it sits in a
     * try that catches Exception, so a null service is logged rather than crashing.
     */
    private IPlaybackService playbackService;
    private ActionBar topBar;
    private View hideButton;
    private View searchLayout;
    private View titleBackLayout;
    protected EditText searchField;
    private InputMethodManager inputMethodManager;
    private TextWatcher searchWatcher;
    /**
     * Limits the connect-time ad roll to one per activity instance, even if the service connects
     * again.
     */
    private boolean adsShown;

    private SkinManager skinManager = new SkinManager();
    
    /**
     * The filter also admits ACTION_MEDIA_MOUNTED, but only an eject produces the toast.
     */
    private BroadcastReceiver mediaEjectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
                Toast.makeText(PlaylistBrowserActivity.this, R.string.insert_sd_card,
                        Toast.LENGTH_LONG).show();
            }
        }
    };
    /**
     * Built in onCreate, after setupViews; used to bind in onStart and unbind in onStop.
     */
    private ServiceConnection serviceConnection;

    private void setupViews(Bundle savedInstanceState) {
        setContentView(skinManager.getLayoutId("playlist_browser"));

        int fragmentViewId = skinManager.getId("single_list");

        // On a fresh start a new fragment is created. On restore, the fragment manager has already
        // recreated it, so it is looked up by its container id instead.
        if (savedInstanceState == null && fragmentViewId != 0) {
            ArrayList songList = null;
            ArrayList selectedItems = null;

            // listFragment is non-null here only when setupViews runs again on the same instance,
            // as from onConfigurationChanged; the old fragment's songs and selection then seed the
            // new one.
            if (listFragment != null) {
                songList = listFragment.getSongs();
                selectedItems = listFragment.getSelectedItems();
            }

            listFragment = PlaylistListFragment.newInstance(songList, selectedItems);
            FragmentManager fragmentManager = getSupportFragmentManager();
            // commitAllowingStateLoss lets the replace go through even after state has been saved,
            // accepting that the change may be missing on a later restore.
            fragmentManager.
                    beginTransaction().
                    replace(fragmentViewId, listFragment).
                    commitAllowingStateLoss();
            // Runs the replace now, so listFragment is attached before the rest of the setup uses
            // it.
            fragmentManager.executePendingTransactions();

        } else {
            listFragment = (PlaylistListFragment) getSupportFragmentManager().
                    findFragmentById(fragmentViewId);
        }

//        initialize necessary data

        getWindow().setFormat(PixelFormat.RGBA_8888);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Loaded from prefs so that getSortOrder and getFilter report the last saved values before
        // anything is played here.
        savedSortOrder = PlaylistPrefs.getSavedSortOrder(this);
        savedFilter = PlaylistPrefs.getSavedFilter(this);

        AppSetup.init(this);

        UiUtils.setupTheme(this, preferences);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        skinManager.setContext(findViewById(skinManager.getId("top")));

        titleBackLayout = findViewById(skinManager.getId("activity_title_back_layout"));
        titleBackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        searchLayout = findViewById(skinManager.getId("search_layout"));
        searchField = (EditText) findViewById(skinManager.getId("search"));
        hideButton = (ImageView) findViewById(skinManager.getId("hide"));
        topBar = ActionBarFactory.create(this, skinManager);

        // setup callbacks
        topBar.setPrimaryAction(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // filterName stays empty unless the service queue is empty. Example: a size of 0
                // makes the playlist name the saved filter, a size of 5 leaves it "", and a
                // failing getSize also leaves it "".
                selectionMenu.hide();
                String filterName = "";
                try {
                    if (playbackService.getSize() <= 0) {
                        filterName = playlistName;
                    }
                } catch (Exception e) {
                    Logger.logError("PlaylistBrowserActivity", "Failed to get playlist size", e);
                }

                addSongsToPlaylist(selectedSongs, filterName);
                PlaylistBrowserActivity.this.finish();
            }
        });

        topBar.setSecondaryAction(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectionMenu.hide();
                // Plays from index 0 with sort order 0, passing "" as the name argument and the
                // current playlistName as the saved filter.
                playPlaylist(selectedSongs, 0, "", 0, playlistName);
                PlaylistBrowserActivity.this.finish();
            }
        });

        // setup custom typeface
        Typeface neuropolTypeface = skinManager.getTypeface("neuropol.ttf");

        TextView textView = (TextView) findViewById(skinManager.getId("activity_title"));
        textView.setTypeface(neuropolTypeface);
        textView.setText(skinManager.getStringId("playlist_browser_title"));

        // setup button to hide search field
        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSearch();
            }
        });

        AppSetup.prepare();

        // Three menu entries, for search, delete all and import, each paired by position with its
        // drawable.
        selectionMenu = new SelectionMenu(this, skinManager,
                skinManager.getId("menu"),
                skinManager.getId("ics_menu_button"),
                new int[]{skinManager.getStringId("search"),
                        skinManager.getStringId("delete_all"),
                        skinManager.getStringId("import_playlists")},
                new int[]{skinManager.getDrawableId("menu_ic_search"),
                        skinManager.getDrawableId("menu_ic_delete_plst_all"),
                        skinManager.getDrawableId("menu_ic_save_plst")},
                false, 10, 11, 12);

        View menuButton = findViewById(skinManager.getId("ics_menu_button"));
        menuButton.setVisibility(View.VISIBLE);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reconciles the menu with the current selection. Example: previous indices {1,3}
                // and current {1,2} give removeItems {3}; titles for 1 and 2 are refreshed, item 3
                // is removed, {1,2} is stored, and visibility toggles.
                SelectionMenu adapter = listFragment.getAdapter();
                int[] menuSelections = selectionMenu.getSelectedPositions();
                int[] selectedPositions = (selectedIndices == null) ?
                        selectionMenu.getSelectedPositions() : selectedIndices;
                ArrayList removeItems = new ArrayList();
                for (int position : selectedPositions) {
                    removeItems.add(position);
                }
                selectionMenu.selectPositions(menuSelections);
                for (int i = 0; i < menuSelections.length; i++) {
                    // Integer.valueOf makes this remove by value; a plain int would be taken as a
                    // list index.
                    removeItems.remove(Integer.valueOf(menuSelections[i]));
                    selectionMenu.setItemTitle(menuSelections[i],
                            adapter.getTitle(menuSelections[i]));
                }
                for (int position : (ArrayList<Integer>) removeItems) {
                    selectionMenu.removeItem(position);
                }
                selectedIndices = menuSelections;
                if (selectionMenu.isShown()) {
                    selectionMenu.hide();
                } else {
                    selectionMenu.show();
                }
            }
        });
    }

    /**
     * Returns the live list, not a copy, so the fragment's changes are what the top bar actions
     * later send.
     */
    @Override
    public final ArrayList getSelectedSongs() {
        return selectedSongs;
    }

    @Override
    public final void setSelectedCount(int selectedCount) {
        topBar.setSelectedCount(selectedCount);
    }

    @Override
    public final void onProgressChanged(long progress) {}

    @Override
    public final void onDurationChanged(long position, long duration) {}

    @Override
    public final void onSongsChanged(long position, ArrayList songs) {}

    /**
     * Detaches the previous watcher first, so only the latest one reacts to typing in searchField.
     */
    @Override
    public final void setSearchWatcher(TextWatcher watcher) {
        if (searchWatcher != null) {
            searchField.removeTextChangedListener(searchWatcher);
        }
        searchWatcher = watcher;
        searchField.addTextChangedListener(searchWatcher);
    }

    @Override
    public final void onQueryChanged(String query) {}

    @Override
    public final void setActionsEnabled(boolean actionsEnabled) {
        topBar.setActionsEnabled(actionsEnabled);
    }

    /**
     * Always false; this activity reports no fragment as shown.
     */
    @Override
    public final boolean isFragmentShown(Fragment fragment) {
        return false;
    }

    /**
     * Sort order and filter are saved to prefs and fields before the service call, so they change
     * even when playback fails. Returns false on any exception, including a null service or
     * non-String songs.
     */
    @Override
    public final boolean playPlaylist(ArrayList songs, int startPosIndex,
                                String playlistName, int savedSortOrder, String savedFilter) {
        PlaylistPrefs.setSavedSortOrder(getApplicationContext(), savedSortOrder);
        PlaylistPrefs.setSavedFilter(getApplicationContext(), savedFilter);

        this.savedSortOrder = savedSortOrder;
        this.savedFilter = savedFilter;

        boolean isSuccess = true;
        try {
            playbackService.play("order_number ASC,song_title COLLATE NOCASE ASC",
                    (String[]) songs.toArray(new String[0]), startPosIndex);
        } catch (Exception e) {
            isSuccess = false;
            Logger.logWarning("PlaylistBrowserActivity", "Failed to play songs from a playlist", e);
        }

        return isSuccess;
    }

    /**
     * Resets the sort order to 0 and stores playlistName as the filter, then appends the songs to
     * the service queue. Returns false on any exception.
     */
    public final boolean addSongsToPlaylist(ArrayList songs, String playlistName) {
        PlaylistPrefs.setSavedSortOrder(getApplicationContext(), 0);
        PlaylistPrefs.setSavedFilter(getApplicationContext(), playlistName);

        this.savedSortOrder = 0;
        this.savedFilter = playlistName;

        boolean isSuccess = true;
        try {
            playbackService.addSongs((String[]) songs.toArray(new String[0]));
        } catch (Exception e) {
            isSuccess = false;
            Logger.logWarning("PlaylistBrowserActivity", "Failed to add songs from a playlist", e);
        }

        return isSuccess;
    }

    @Override
    public final ArrayList getExtraSongs() {
        return new ArrayList();
    }

    /**
     * A null name is ignored, so the last non-null name is kept.
     */
    @Override
    public final void setPlaylistName(String playlistName) {
        if (playlistName != null) {
            this.playlistName = playlistName;
        }
    }

    @Override
    public final void setAddVisible(boolean visible) {
        topBar.setAddVisible(visible);
    }

    /**
     * Clearing the text also fires the attached search watcher with an empty query.
     */
    public final void hideSearch() {
        searchLayout.setVisibility(View.GONE);
        searchField.setText("");
    }

    @Override
    public final void onSearchToggled(boolean searchToggled) {
    }

    /**
     * The selection menu sees every touch before normal dispatch, and the event is still passed
     * on.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        selectionMenu.handleTouch(event);

        return super.dispatchTouchEvent(event);
    }

    /**
     * In a build that is not ad-free, the first call schedules ads and returns without closing.
     * The last argument is true only when a service is bound and not playing. A second call, or an
     * ad-free build, goes straight to super.finish. If isPlaying throws, the error is logged and
     * the activity closes, with finishHandled already set.
     */
    @Override
    public void finish() {
        if (!finishHandled && !FeatureUtils.isAdFree()) {
            finishHandled = true;
            try {
                final boolean showInterstitial =
                        playbackService == null || playbackService.isPlaying();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AdsHelper.showAds(PlaylistBrowserActivity.this,
                                PlaylistBrowserActivity.this,
                                true,
                                !showInterstitial, 11);
                    }
                });
                return;
            } catch (Exception e) {
                Logger.logError("PlaylistBrowserActivity", "Fail show ads", e);
            }
        }
        super.finish();
    }

    /**
     * toggleSoftInput flips the keyboard state, so a keyboard that is already open would be
     * hidden.
     */
    @Override
    public final void showSearch() {
        searchLayout.setVisibility(View.VISIBLE);
        searchField.requestFocus();
        searchField.performClick();
        inputMethodManager.toggleSoftInput(0, 0);
    }

    @Override
    public final int getSortOrder() {
        return savedSortOrder;
    }

    @Override
    public final String getFilter() {
        return savedFilter;
    }

    @Override
    public final String getSearchText() {
        return new String("");
    }

    @Override
    public final String[] getSearchTerms() {
        return new String[]{""};
    }

    @Override
    public final String getFilterName() {
        return new String("");
    }

    /**
     * Reports false whenever the service is unbound or the call fails.
     */
    @Override
    public final boolean isPlaying() {
        boolean isPlaying = false;
        try {
            isPlaying = playbackService.isPlaying();
        } catch (Exception e) {
            Logger.logError("PlaylistBrowserActivity", "Fail check if song playing", e);
        }
        return isPlaying;
    }

    /**
     * A failure, including an unbound service, is logged and playback is left as it was.
     */
    @Override
    public final void pausePlayback() {
        try {
            playbackService.setPlaying(false);
        } catch (Exception e) {
            Logger.logError("PlaylistBrowserActivity", "Fail pause song in music library", e);
        }
    }

    /**
     * Also reached from the title back layout. The selection is emptied and the empty list is
     * pushed to PlaybackActivity.updateQueue before default back handling.
     */
    @Override
    public void onBackPressed() {
        selectedSongs.clear();
        PlaybackActivity.updateQueue(selectedSongs);
        super.onBackPressed();
    }

    /**
     * setupViews(null) then sets its own layout and recreates the fragment from the current one's
     * songs and selection.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setContentView(skinManager.getLayoutId("music_library"));
        setupViews(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The skin manager needs a context before setupViews resolves any layout or id.
        skinManager.setContext(getApplicationContext());

        selectedCountText = getResources().getString(R.string.selected_songs_count_text);
        selectedCountToPlayText = getResources().getString(R.string.selected_songs_count_text_to_play);

        setupViews(savedInstanceState);

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // asInterface wraps the binder in the AIDL proxy used by all later service calls.
                playbackService = IPlaybackService.Stub.asInterface(service);
                // adsShown is set before the coin toss, so a losing toss (nextInt(2) returning 1,
                // half the time) also uses up the one chance.
                if (!FeatureUtils.isAdFree() && !adsShown) {
                    adsShown = true;
                    if (new Random().nextInt(2) == 0) {
                        try {
                            // Captured in a final local for the runnable, which reads it later on
                            // the UI thread.
                            final IPlaybackService boundService = playbackService;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    boolean showInterstitial = false;
                                    try {
                                        // The interstitial flag is true only when nothing is
                                        // playing.
                                        showInterstitial = !boundService.isPlaying();
                                        AdsHelper.showAds(PlaylistBrowserActivity.this,
                                                PlaylistBrowserActivity.this,
                                                false,
                                                showInterstitial, 10);
                                    } catch (RemoteException e) {
                                        Logger.logError("PlaylistBrowserActivity", "Fail to show ads", e);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            Logger.logError("PlaylistBrowserActivity", "Fail check if a song playing", e);
                        }
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing the reference makes later service calls fail inside their try blocks
                // instead of reaching a dead binder.
                playbackService = null;
            }
        };
    }

    @Override
    protected void onDestroy() {
        findViewById(skinManager.getId("top"));
        // Releases the skin manager's static resources and requests a collection before the
        // framework teardown.
        SkinManager.release();
        System.gc();

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key steps the list back, before the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ListNavigator.handleBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only the list view reaches the top bar; the position counts are not used.
        topBar.onScroll(view);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
    }

    @Override
    public void onStart() {
        super.onStart();

        ActivityTracker.register(this);
        ActivityTracker.start();
        // listen for SD card status changes
        IntentFilter mediaFilter = new IntentFilter();
        mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media intents carry a file URI, and an IntentFilter with no data scheme would not match
        // them.
        mediaFilter.addDataScheme("file");
        registerReceiver(mediaEjectReceiver, mediaFilter);

        // startService creates the service and keeps it running after unbind; bindService with
        // flags 0 does not create it.
        startService(new Intent(this, PlaybackService.class));

        bindService(new Intent().setClass(this, PlaybackService.class),
                serviceConnection, 0);
    }

    @Override
    public void onStop() {
        // Mirrors the registration in onStart; the receiver is registered only while the activity
        // is started.
        unregisterReceiver(mediaEjectReceiver);
        ActivityTracker.unregister(this);

        try {
            // unbindService throws if the connection is not bound, so the failure is logged and
            // stopping continues.
            unbindService(serviceConnection);
        } catch (Exception e) {
            Logger.logError("PlaylistBrowserActivity", "Fail unbind scan media service", e);
        }

        super.onStop();
    }
}
