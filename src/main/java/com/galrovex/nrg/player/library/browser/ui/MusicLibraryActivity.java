/*
 * Hosts the music library screen. It shows a swipeable pager of five browser tabs (files, songs,
 * albums, artists, genres). Tabs open drill-down lists through the host methods, and these lists
 * stack in the single_list container; the back stack size decides whether the pager or a list is
 * shown. Tabs put chosen file paths into one shared list, and the header buttons set the static
 * pendingAction and call finish(). finish() then hands that list to the playback service (add) or
 * to the calling activity as result 3 (play), showing an ad first when no pro license exists. The
 * playback and scan services are bound in onStart and unbound in onStop: the first supplies song
 * path, album, artist, genre and playing state to the tabs, while the scan service and scan
 * broadcasts drive a progress header, and a configuration change re-inflates the layout but keeps
 * the pager, indicator and tab fragments.
 */
package com.galrovex.nrg.player.library.browser.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.ads.AdManager;
import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.library.artwork.CoverManager;
import com.galrovex.nrg.player.library.browser.albums.AlbumBrowserFragment;
import com.galrovex.nrg.player.library.browser.file.ui.BrowserFileUtils;
import com.galrovex.nrg.player.library.browser.fragments.ArtistBrowserFragment;
import com.galrovex.nrg.player.library.browser.songs.SongBrowserFragment;
import com.galrovex.nrg.player.library.browser.tabs.GenreBrowserFragment;
import com.galrovex.nrg.player.library.browser.ui.buttons.ActionButtons;
import com.galrovex.nrg.player.library.browser.ui.buttons.ActionButtonsFactory;
import com.galrovex.nrg.player.library.playlist.PlaylistManager;
import com.galrovex.nrg.player.library.scanner.IScanMediaService;
import com.galrovex.nrg.player.library.scanner.ScanMediaService;
import com.galrovex.nrg.player.library.scanner.ScanUtils;
import com.galrovex.nrg.player.license.License;
import com.galrovex.nrg.player.playback.logic.background.IPlaybackService;
import com.galrovex.nrg.player.playback.service.view.PlaybackService;
import com.galrovex.nrg.player.playback.ui.main.view.PlaybackActivity;
import com.galrovex.nrg.player.utils.AndroidUtils;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.activity.NrgFragmentActivity;
import com.galrovex.nrg.player.utils.ui.UiUtils;
import com.galrovex.nrg.player.utils.ui.popup.OptionsMenu;
import com.galrovex.nrg.skins.SkinController;
import com.galrovex.nrg.skins.ui.jazzy.JazzyViewPager;
import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.Random;

/**
 * Activity for browsing and selecting songs
 */
public class MusicLibraryActivity extends NrgFragmentActivity implements MusicLibraryTabFragment.MusicLibraryHost,
    MusicLibraryScannerListener.ScanCallback {
  private static final String LOG = "MusicLibrary";

  /**
   * This is static, so it is shared by every instance. 1 means add to the playlist, 3 means play,
   * 0 means nothing (set by clearSongSelection). finish() tracks 4 as "Play from library" and does not
   * track 2.
   */
  public static int pendingAction = 1;
  
  public static int sessionState = 0;

  private ViewGroup adContainer;

  /**
   * Set once this instance's first playback-service connection has had its ad chance, so
   * reconnecting after onStop and onStart does not roll the one-in-two chance again.
   */
  private boolean adShown;
  /**
   * Set on the UI thread just before the closing ad is shown; once true, the next finish() call
   * skips the hand-over and closes the activity directly.
   */
  private boolean adDismissed;
  /**
   * True only after onCreate found external storage and built the views; until then finish()
   * closes without handing songs over or touching the pager.
   */
  private boolean initialized;
  
  JazzyViewPager pager;
  private boolean tabsWithIcons;
  /**
   * Tab index opened when the pager is first created: read from preferences in onCreate (default
   * 1, the Songs tab in the adapter's order) and captured from the pager before a configuration
   * change.
   */
  private int lastTab;
  /**
   * Sort type and order last used for playback; loaded from PlaylistManager in onCreate and
   * rewritten by saveSort, which also persists them.
   */
  private int sortType;
  private String sortOrder;
  PageIndicator tabIndicator;
  
  private InputMethodManager inputMethodManager;
  private ServiceConnection playbackConnection;

  private IPlaybackService playbackService;
    
  protected EditText searchBox;
  private TextWatcher textWatcher;
  private View searchLayout;
  private View hideButton;

  private TextView titleView;
  private View titleBackLayout;

  /**
   * Header with two buttons: the first sets action 1 (add), the second action 3 (play); both close
   * through finish() only when songs are selected.
   */
  ActionButtons actionBar;
  
  private ProgressBar scanProgress;
  private View scanLayout;
  
  // Scanning media service connection
  private IScanMediaService scanService;
  private ServiceConnection scanConnection;

  /**
   * One popup menu shared by all tabs; showContextMenu swaps its items for those of the current
   * page before each opening.
   */
  private OptionsMenu contextMenu;

  /**
   * Item ids the shared menu holds after the last merge; null until the first showContextMenu,
   * which then starts from the items the menu was built with.
   */
  private int[] selectedSongIndexes;
  /**
   * Icon ids of the last merged page menu, stored alongside the item ids.
   */
  private int[] selectedFileIndexes;
  
  /**
   * Holds the file paths of the selected songs. The tabs fill the same list.
   */
  private ArrayList<String> selectedSongs = new ArrayList<String>();

  /**
   * Static, so at most one media check runs at a time across all instances of this screen; the
   * thread clears the field itself when done.
   */
  private static Thread scanThread;

  SkinController skin = new SkinController();

  /**
   * A skin may lack the help view; when this is null, every help branch is skipped.
   */
  private View helpOverlay;

  ////////////////////////////////
  // Message passing area
  ////////////////////////////////

  private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
    @Override
    public final void onReceive(Context context, Intent intent) {
      // Only eject produces a message; the mounted action is also in the filter registered in
      // onStart but leads to nothing here.
      String action = intent.getAction();

      if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
        // Inform user
        Toast.makeText(MusicLibraryActivity.this, R.string.insert_sd_card, Toast.LENGTH_LONG)
            .show();
      }
    }
  };

  /**
   * Registered in onStart for the scan broadcasts; it is given this activity as its ScanCallback,
   * whose two methods follow.
   */
  private BroadcastReceiver scanReceiver = new MusicLibraryScannerListener(this);

  @Override
  public final void onScanProgress(final int index, final int count) {
    // Posts to the UI thread, since views may only be changed there.
    runOnUiThread(new Runnable() {
      @Override
      public final void run() {
        // Updates only while the scan is unfinished (count above index). Example: count 200 and
        // index 5 show 20, the one-tenth minimum, while index 50 shows 50; a count of 0 leaves the
        // bar unchanged.
        if (count > index) {
          scanLayout.setVisibility(View.VISIBLE);
          scanProgress.setMax(count);
          // Do not accept progress smaller than 10%
          scanProgress.setProgress(index > count / 10 ? index : count / 10);
        }
      }
    });
  }

  @Override
  public final void onScanFinished() {
    // Fills the bar to its maximum and hides the whole scan header.
    runOnUiThread(new Runnable() {
      @Override
      public final void run() {
        scanProgress.setProgress(scanProgress.getMax());
        scanLayout.setVisibility(View.GONE);
      }
    });
  }

  /*
   * Stores the sort used when songs are handed to the playback service
   */
  private void saveSort(int type, String order) {
    // Make sort persistent
    PlaylistManager.setPlaylistType(getApplicationContext(), type);
    PlaylistManager.setPlaylistName(getApplicationContext(), order);

    // The in-memory copy lets getTabPosition and getEncoding answer without reading preferences
    // again.
    this.sortType = type;
    this.sortOrder = order;
  }
  
  /*
   * Here the scanner thread is started.
   */
  static void startScanThread(final Context context) {
    // A new thread starts only when none exists or the previous one has ended; a call during a
    // running check does nothing.
    if (scanThread == null || !scanThread.isAlive()) {
      scanThread = new Thread(new Runnable() {
        @Override
        public final void run() {
          // Uses the default shared preferences of the given context; onCreate passes the
          // application context, and the method is static, so the thread holds no reference to an
          // activity.
          ScanUtils.checkForNewMedia(context, PreferenceManager.getDefaultSharedPreferences(context));

          // Clears the static slot so the next call starts afresh; isAlive() also covers a thread
          // that ended through an exception before this line.
          scanThread = null;
        }
      });
      // Lowest priority, so the background check competes least with the app's other threads.
      scanThread.setPriority(Thread.MIN_PRIORITY);
      scanThread.start();
    }
  }
  
  /*
   * Inflate views and adjust them to specific skin
   */
  private void setupViews(Bundle savedInstanceState) {
    adContainer = (ViewGroup) findViewById(skin.getIdResource("with_ads"));
    // The ad view is added only without a pro license and only when savedInstanceState is null,
    // which includes the rebuild from onConfigurationChanged.
    if (!License.isProUnlocked() && adContainer != null && savedInstanceState == null) {
      View adView = AdManager.getAdView();
      if (adView != null) {
        adContainer.addView(adView);
      }
    }

    // Help overlay
    helpOverlay = findViewById(skin.getIdResource("help_main"));

    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    Bundle extras = getIntent().getExtras();
    
    // Shows the help when the preference still allows it (default true) or when the starting
    // intent carries a true "show help" extra; a first start without extras therefore shows it.
    boolean showHelp = helpOverlay != null
    && (settings.getBoolean("show library help", true) || extras != null && extras.containsKey("show help") && extras.getBoolean("show help"));
    if (showHelp) {
      helpOverlay.setVisibility(View.VISIBLE);

      helpOverlay.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // A Boolean tag on the overlay picks which event is logged; no tag logs nothing.
          // hideHelp changes only the stored preference, not the overlay's visibility.
          Boolean showAll = (Boolean)v.getTag();
          if (showAll != null) {
            Analytics.logEvent(showAll ? "Help library view all" : "Help library interrupted");
          }
          hideHelp();
        }
      });
    } else {
      // Written even when the overlay is missing or not shown, so the help stays off on later
      // starts.
      hideHelp();
    }

    // Header panel with controls
    actionBar = ActionButtonsFactory.create(this, skin);
    actionBar.setFirstClickListener(new View.OnClickListener(){

      @Override
      public void onClick(View v) {
        // Both buttons refuse to close with an empty selection and show a toast instead; otherwise
        // they set the shared action code and let finish() do the hand-over.
        if (hasNoSelection()) {
          Toast.makeText(
              MusicLibraryActivity.this,
              R.string.no_songs_selected,
              Toast.LENGTH_SHORT).show();
        } else {
          pendingAction = 1;
          finish();
        }
      }});

    actionBar.setSecondClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (hasNoSelection()) {
          Toast.makeText(
              MusicLibraryActivity.this,
              R.string.no_songs_selected,
              Toast.LENGTH_SHORT).show();
        } else {
          pendingAction = 3;
          finish();
        }
      }});

    //header panel with progress info
    scanProgress = (ProgressBar) findViewById(skin.getIdResource("scan_progress"));
    scanLayout = findViewById(skin.getIdResource("scan_layout"));
    
    titleView = (TextView) findViewById(skin.getIdResource("activity_title"));
    Typeface typeface = skin.getTypeface("neuropol.ttf");
    titleView.setTypeface(typeface);
    titleView.setText(skin.getStringResource("music_library"));

    titleBackLayout = findViewById(skin.getIdResource("activity_title_back_layout"));
    titleBackLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // With drill-down lists on the back stack the title acts as back within the library; at
        // the top level it clears the selection (action 0) and closes, so nothing is added.
        if (!hasBackStack()) {
          clearSongSelection();
          finish();
        } else {
          getSupportFragmentManager().popBackStack();
        }
      }
    });

    // Search panel layout
    searchLayout = findViewById(skin.getIdResource("search_layout"));
    searchBox = (EditText) findViewById(skin.getIdResource("search"));
    hideButton = findViewById(skin.getIdResource("hide"));
    hideButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hideSearch();
      }
    });

    // Inflate context menu; its items and actions come from the current tab (showContextMenu)
    contextMenu = new OptionsMenu(this, skin, skin
        .getIdResource("menu"), skin.getIdResource("ics_menu_button"), new int[] {
        R.string.search, R.string.select_all, R.string.encoding, R.string.music_dirs },
        new int[] { skin.getDrawableResource("menu_ic_search"), skin.getDrawableResource("menu_ic_select"),
        skin.getDrawableResource("menu_ic_charset"), skin.getDrawableResource("menu_ic_dir") }, false, 1,
        2, 4, 5);
    
    // The menu button opens the merged menu built by showContextMenu.
    View menuButton = findViewById(skin.getIdResource("ics_menu_button"));
    menuButton.setVisibility(View.VISIBLE);
    menuButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showContextMenu();
      }
    });

    // Read from the skin's resources; getIconResId uses it to decide whether tabs get icons.
    tabsWithIcons = skin.getSkinResources().getBoolean(skin.getBoolResource("tabs_with_icons"));
    // Initialize tabs
    ViewGroup pagerPlacement = (ViewGroup) findViewById(skin.getIdResource("pager"));
    pagerPlacement.removeAllViews();

    // The pager and indicator survive a layout rebuild, so each is detached from its old parent
    // before being placed into the new layout, as a view can have only one parent.
    if (tabIndicator == null) {
      tabIndicator = skin.getTabIndicator();
    } else {
      ViewGroup parent = (ViewGroup)((View)tabIndicator).getParent();
      if (parent != null) {
        parent.removeAllViews();
      }
    }
    
    LinearLayout.LayoutParams vlpTabs = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    ViewGroup tabsPlacement = (ViewGroup) findViewById(skin.getIdResource("tabs"));
    // Skins without a separate tabs view put the indicator into the pager's container; that
    // container was just cleared, so the indicator comes before the pager added at the end.
    if (tabsPlacement == null) {
      tabsPlacement = pagerPlacement;
    }  
    
    tabsPlacement.removeAllViews();
    tabsPlacement.addView((View)tabIndicator, vlpTabs);

    // First build only: creates the pager and adapter; later rebuilds reuse both, keeping the tab
    // fragments.
    if (pager == null) {
      pager = new JazzyViewPager(skin.getSkinContext());
      pager.setId(123);
      pager.setTransitionEffect(JazzyViewPager.TransitionEffect.ZoomIn);

      TabsPagerAdapter adapter = new TabsPagerAdapter(getSupportFragmentManager());
      pager.setAdapter(adapter);
      // Keeps count - 1 = 4 pages beside the current one, so all five tabs stay alive while the
      // user swipes.
      pager.setOffscreenPageLimit(adapter.getCount() - 1);

      tabIndicator.setViewPager(pager);
      tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {

        }
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
          // instantiateItem returns the already created fragment for the position where one
          // exists; its isSelectable decides whether the buttons and menu anchor show.
          MusicLibraryTabFragment page = (MusicLibraryTabFragment)pager.getAdapter().instantiateItem(pager, position);
          boolean entered = page.isSelectable();
          updateActionBar(entered);
          actionBar.setVisibility(entered ? View.VISIBLE : View.GONE);
        }

      });
      // Opens the remembered tab; this happens only when the pager is first created.
      pager.setCurrentItem(lastTab);

    } else {
      ViewGroup parent = (ViewGroup)pager.getParent();
      if (parent != null) {
        parent.removeAllViews();
      }

    }
    pagerPlacement.addView(pager);

    // Back stack size decides what shows: at 0 the tabs return with the library title; the first
    // pushed list hides pager and tabs; at any depth above 0 the title takes the subtitle of the
    // list now in single_list.
    getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
      @Override
      public void onBackStackChanged() {
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count == 0) {
          pager.setVisibility(View.VISIBLE);
          ((View)tabIndicator).setVisibility(View.VISIBLE);
          setEmptyMessage(getResources().getString(R.string.music_library));
        } else {
          if (count == 1) {
            pager.setVisibility(View.GONE);
            ((View)tabIndicator).setVisibility(View.GONE);
          }
          MusicLibraryTabFragment fragment = (MusicLibraryTabFragment)getSupportFragmentManager().findFragmentById(skin.getIdResource("single_list"));
          setEmptyMessage(fragment.getSubtitle());
        }
      }
    });
  }
  
  /**
   * Supplies five fixed tabs in the order files, songs, albums, artists, genres; titles and icons
   * are resolved once in the constructor and looked up by position.
   */
  private final class TabsPagerAdapter extends FragmentStatePagerAdapter implements IconPagerAdapter {

    private final String[] titles = new String[5];
    private final int[] iconResIds = new int[5];

    public TabsPagerAdapter(FragmentManager manager) {
      super(manager);

      Resources resources = getResources();

      titles[0] = resources.getString(R.string.files);
      titles[1] = resources.getString(R.string.songs);
      titles[2] = resources.getString(R.string.albums);
      titles[3] = resources.getString(R.string.artists);
      titles[4] = resources.getString(R.string.genres);

      iconResIds[0] = skin.getDrawableResource("ml_tab_icon_folders");
      iconResIds[1] = skin.getDrawableResource("ml_tab_icon_songs");
      iconResIds[2] = skin.getDrawableResource("ml_tab_icon_albums");
      iconResIds[3] = skin.getDrawableResource("ml_tab_icon_artists");
      iconResIds[4] = skin.getDrawableResource("ml_tab_icon_genres");
    }
    @Override
    public int getIconResId(int index) {
      // Returns 0 instead of an icon id when the skin's tabs_with_icons flag is off.
      return tabsWithIcons ? iconResIds[index] : 0;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      // Removes only the page view that JazzyViewPager recorded for this position in
      // instantiateItem; the superclass version is not called.
      container.removeView(pager.getViewForPosition(position));
    }

    @Override
    public int getCount() {
      return 5;
    }

    @Override
    public Fragment getItem(int position) {
      MusicLibraryTabFragment fragment = null;
      switch (position) {
      case 0:
        // Top-level tabs pass false with empty ids or zeros, while the drill-down lists opened by
        // the host methods below pass true with the chosen ids.
        fragment = BrowserFileUtils.newInstance(position);
        break;
      case 1:
        fragment = SongBrowserFragment.newInstance(false, 0, 0, position);
        break;
      case 2:
        fragment = AlbumBrowserFragment.newInstance(false, new ArrayList<Long>(), 0, position);
        break;
      case 3:
        fragment = ArtistBrowserFragment.newInstance(position);
        break;
      case 4:
        fragment = GenreBrowserFragment.newInstance(position);
        break;
      }

      return fragment;
    }
    
    @Override
    public CharSequence getPageTitle(int position) {
      return titles[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      Object obj = super.instantiateItem(container, position);
      // Records each page object with the JazzyViewPager, which destroyItem later reads back to
      // remove the matching view.
      pager.setObjectForPosition(obj, position);
      return obj;
    }
  }
  
  /*
   * Hands the selected songs to the playback service according to the chosen action
   */
  private boolean addSelectedSongs(int action) {
    // Action 1 adds to the current playlist and reports the service's success; every code other
    // than 1 and 3 returns false.
    if (action == 1) {
      return addPlaylistSongs(selectedSongs, "");
    } else if (action == 3) {
      // Play: the main screen sets the queue from the selection handed over with result 3
      saveSort(2, "");
      return true;
    }

    return false;
  }
  
  /*
   * Adds the given songs to the current playlist.
   */
  private boolean addPlaylistSongs(ArrayList<String> songIds, String playlistName) {
    boolean result = true;
    // The sort is stored before the service call, so it persists even when adding fails; a missing
    // service connection throws here and is caught, giving false.
    saveSort(2, playlistName);

    try {
      playbackService.addFiles(songIds.toArray(new String[0]));
    } catch (Exception e) {
      Logger.errorWithThrowable(LOG, "Failed to add songs from a playlist", e);
      result = false;
    }
    
    return result;
  }

  /*
   * Looks for cover files of every album again (after tags were edited)
   */
  static void updateCovers(Context context) {
    CoverManager.create(context).updateAlbumCovers(context);
  }

  /*
   * Turns the help overlay off for later starts
   */
  final void hideHelp() {
    // Only the preference is written; apply() stores it asynchronously.
    SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
    e.putBoolean("show library help", false);
    e.apply();
  }
  
  /*
   * Displays a context menu in Music Library/Folders/Artists/Songs.
   * Note that context menus in Songs/Artists/Folders are different.
   */
  final void showContextMenu() {
    // The current page supplies ids, titles, icons and listeners as parallel arrays; the loop
    // below walks icons.length entries, so the id and title arrays must be at least that long.
    OptionsMenu menu = currentFragment().getContextMenu();
    
    int[] newIds = menu.getItemIds();
    int[] icons = menu.getIconIds();

    int[] newTexts = menu.getTitleIds();

    // On the first call, the shared menu's original items form the old set.
    if (selectedSongIndexes == null) {
      selectedSongIndexes = contextMenu.getItemIds();
    }
    
    int [] oldIds = selectedSongIndexes;
    
    ArrayList<Integer> toHide = new ArrayList<Integer>();
    // Every previously shown id starts out marked for removal.
    for (int oldId : oldIds) {
      toHide.add(oldId);
    }

    contextMenu.addItems(newIds);

    // Integer.valueOf makes remove() drop the matching value rather than the element at that
    // index. Example: old ids {1, 2, 4, 5} and page ids {1, 2} leave 4 and 5 to be removed.
    for (int i = 0; i < icons.length; i++) {
      // remove from a set all new IDs.
      toHide.remove(Integer.valueOf(newIds[i]));
      contextMenu.setItemTitle(newIds[i], newTexts[i]);
      contextMenu.setItemIcon(newIds[i], icons[i]);
      contextMenu.setItemClickListener(newIds[i], menu.getItemClickListener(newIds[i]));
    }
    
    // hide those that remain in the set.
    for (int idToHide : toHide) {
      contextMenu.removeItem(idToHide);
    }

    // The merged ids become the old set for the next call.
    this.selectedSongIndexes = newIds;
    this.selectedFileIndexes = icons;
    
    contextMenu.toggle();
  }

  /**
   * A navigation tab where user currently is
   */
  private MusicLibraryTabFragment currentFragment() {
    // With a drill-down list on the back stack the current page is the fragment in single_list;
    // otherwise it is the pager's visible tab, fetched through instantiateItem, which returns the
    // existing fragment.
    MusicLibraryTabFragment fragment = getSupportFragmentManager().getBackStackEntryCount() > 0 ?
        (MusicLibraryTabFragment)getSupportFragmentManager().findFragmentById(skin.getIdResource("single_list")) :
          (MusicLibraryTabFragment)pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    return fragment;
  }

  ///////////////////////////////////
  // MusicLibraryTabFragment.MusicLibraryHost implementation
  ///////////////////////////////////

  @Override
  public final ArrayList<String> getSelectedPaths() {
    // Returns the live list, not a copy, so tabs change the very list that finish() hands over.
    return selectedSongs;
  }
  /**
   * Set a visual state of the header according to currently performed action
   */
  @Override
  public final void setSongCountDisplay(int state) {
    // The update is skipped while the header does not exist yet.
    if (this.actionBar != null) {
      this.actionBar.updateCount(state);
    }
  }

  @Override
  public final void setStatusText(int status, String subInfo) {
  }

  @Override
  public final void setPlayingId(long artistId) {
    // Opens the albums of the given artist id as a new back stack entry; add() stacks it over the
    // current list rather than replacing it.
    actionBar.setVisibility(View.GONE);
    ArrayList<Long> artistIds = new ArrayList<Long>();
    artistIds.add(artistId);
    AlbumBrowserFragment albums = AlbumBrowserFragment.newInstance(true, artistIds, 0, 0);
    FragmentManager fragmentManager = getSupportFragmentManager();
    // commitAllowingStateLoss commits even after the state was saved, at the cost that the entry
    // may be lost if the activity is restored.
    fragmentManager.beginTransaction()
      .add(skin.getIdResource("single_list"), albums, "fragment albums")
      .addToBackStack("fragment albums")
      .commitAllowingStateLoss();

    // Runs the commit before this method returns, so the new list and the back stack listener's
    // changes are in place for the caller.
    fragmentManager.executePendingTransactions();
  }

  @Override
  public final void setPlaybackPosition(long id, long type) {
    actionBar.setVisibility(View.GONE);
    // Opens songs for the given id and type; replace() removes whatever sits in single_list first,
    // unlike the album lists, which are added on top.
    SongBrowserFragment songs = SongBrowserFragment.newInstance(true, id, type, 0);
    FragmentManager fragmentManager = getSupportFragmentManager();
    fragmentManager.beginTransaction()
      .replace(skin.getIdResource("single_list"), songs, "fragment songs")
      .addToBackStack("fragment songs")
      .commitAllowingStateLoss();

    fragmentManager.executePendingTransactions();
  }

  @Override
  public final void setPlaylistIds(long genreId, ArrayList<Long> data) {
    // Albums from the given id list for the given genre id; unlike the two methods above, the
    // header visibility is left unchanged.
    AlbumBrowserFragment songs = AlbumBrowserFragment.newInstance(true, data, genreId, 0);
    FragmentManager fragmentManager = getSupportFragmentManager();
    fragmentManager.beginTransaction()
      .add(skin.getIdResource("single_list"), songs, "fragment albums")
      .addToBackStack("fragment albums")
      .commitAllowingStateLoss();

    fragmentManager.executePendingTransactions();
  }

  @Override
  public final void setSearchWatcher(TextWatcher searchWatcher) {
    // Detaches the previous watcher, so only the latest registered one filters on the search text.
    if (this.textWatcher != null) {
      searchBox.removeTextChangedListener(textWatcher);
    }
    this.textWatcher = searchWatcher;
    searchBox.addTextChangedListener(searchWatcher);
  }

  ///////////////////////////////////
  // Playback service connection
  ///////////////////////////////////

  final void onPlaybackConnected(IPlaybackService service) {
    playbackService = service;
    // Without a pro license, this instance's first connection has a one-in-two chance of showing
    // an ad, since nextInt(2) returns 0 or 1.
    if (!License.isProUnlocked()) {
      if (!adShown) {
        adShown = true;
        if (new Random().nextInt(2) == 0) { // 50%  
          try {
            // The playing state is read before posting and passed negated to the ad call; if the
            // remote call fails, no ad is shown.
            final boolean songPlayed = playbackService.isPlaying();
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                AdManager.showAd(MusicLibraryActivity.this, MusicLibraryActivity.this, false, !songPlayed, 2);
              }
            });
          } catch (Exception e) {
            Logger.warnWithThrowable(LOG, "Fail check if a song playing", e);
          }
        }
      }
    }
  }

  ////////////////////////////////
  // Common Actions
  ////////////////////////////////

  @Override
  public final void setEmptyMessage(String title) {
    titleView.setText(title);
  }

  @Override
  public final void setShuffleMode(boolean visible) {
    // The second (play) button follows the flag; setLoading below does the same for the first
    // (add) button.
    actionBar.setSecondEnabled(visible);
  }

  @Override
  public final void setLoading(boolean loading) {
    actionBar.setFirstEnabled(loading);
  }

  /**
   * Play the selected songs.
   *
   */
  @Override
  public final boolean startPlayback(ArrayList<String> songIds, int startIndex, int sort,
      String order) {
    // The given sort is persisted, while the queue itself is built with the fixed order string
    // below.
    saveSort(sort, order);
    Analytics.logEvent("Play from library");

    boolean result = false;
    try {
      // Queues songIds and starts at startIndex; a missing service throws and is caught, returning
      // false.
      playbackService.setQueue("order_number ASC,song_title COLLATE NOCASE ASC", songIds.toArray(new String[0]), startIndex);
      result = true;
    } catch (Exception e) {
      Logger.errorWithThrowable(LOG, "Fail play songs from music library", e);
    }

    return result;
  }
  
  /*
   * When selection is made, all buttons appear, when it's clear - disappear.
   */
  final void updateActionBar(final boolean visible) {
    runOnUiThread(new Runnable() {
      @Override
      public final void run() {
        // INVISIBLE rather than GONE keeps the buttons' space, so the header does not reflow when
        // the page changes.
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;

        actionBar.setFirstVisibility(visibility);
        actionBar.setSecondVisibility(visibility);

        // The menu anchor is hidden together with the buttons when the menu has one.
        if (contextMenu.getAnchor() != null) {
          contextMenu.getAnchor().setVisibility(visibility);
        }
      }
    });
  }
  
  protected final boolean hasNoSelection() {
    // True when no tab has put a path into the shared list.
    return selectedSongs.size() == 0;
  }
  
  protected final void clearSongSelection() {
    selectedSongs.clear();
    // Action 0 makes finish() add nothing yet count as completed, since completion can fail only
    // for action 1.
    pendingAction = 0;
    // Passes the emptied list on, so the playback screen sees no selection either.
    PlaybackActivity.setSelectedFiles(selectedSongs);
  }
  
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // The menu sees every touch first so it can close on touches outside it; the event is then
    // dispatched as usual.
    if (contextMenu != null) {
      contextMenu.dismissOnOutsideTouch(ev);
    }

    return super.dispatchTouchEvent(ev);
  }

  protected final boolean hasBackStack() {
    return (getSupportFragmentManager().getBackStackEntryCount() != 0);
  }
  
  /*
   * Hide search layout and clear text from search box
   */
  public final void hideSearch() {
    searchLayout.setVisibility(View.GONE);
    // Setting empty text fires the registered TextWatcher, so the current tab's filter is reset
    // too.
    searchBox.setText("");
  }

  /*
   * Hands the selection over for the pending action, remembers the last tab and
   * shows an ad before closing when ads are enabled
   */
  @Override
  public void finish() {
    // The hand-over runs at most once: only after a successful onCreate and before the closing ad
    // was shown.
    if (initialized && !adDismissed) {
      String event;
      // Maps the action code to an analytics label; code 2 is not logged, and codes without a case
      // log as "unknown".
      switch (pendingAction) {
      case 1:
        event = "Add";
        break;
      case 3:
        event = "Play";
        break;
      case 4:
        event = "Play from library";
        break;
      default:
        event = "unknown";
        break;
      }
      if (pendingAction != 2) {
        Analytics.logEvent("Add Songs " + event);
      }
      
      final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
      // Stores the visible tab under the key that onCreate reads, so the next start opens it.
      editor.putInt(getResources().getString(R.string.last_tab_in_lib), pager.getCurrentItem());
      editor.apply();

      // add the songs from the local storage
      boolean completed = addSelectedSongs(pendingAction) || pendingAction != 1;
      if (pendingAction == 3) {
        // The main screen reads result 3 as "playback was requested from the library" and plays
        // the selection it is handed.
        PlaybackActivity.setSelectedFiles(selectedSongs);
        // Result code 3 with play position 0 goes to the activity that started this one.
        setResult(3, new Intent().putExtra("play position", 0));
      }
      if (!License.isProUnlocked()) {
        try {
          // Copied into a final local so the posted Runnable can read it.
          final boolean success = completed;
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // No super.finish() happens in this branch: the next finish() call, now seeing
              // adDismissed true, takes the last branch and closes.
              adDismissed = true;
              AdManager.showAd(MusicLibraryActivity.this, MusicLibraryActivity.this, success, !isSearchActive(), 3);
            }
          });
        } catch (Exception e) {
          Logger.warnWithThrowable(LOG, "Fail show ads", e);
          if (completed) {
            // If posting the ad throws, the activity closes only when the hand-over completed.
            super.finish();
          }
        }
      } else {
        if (completed) {
          super.finish();
        }
      }
    } else {
      // Reached when storage was missing at creation or after the ad was shown: closes directly.
      super.finish();
    }
  }
  
  ///////////////////////////////////
  // Activity Callbacks
  ///////////////////////////////////

  @Override
  public final void onSearchOpened() {
    // Shows the search row, focuses the box and toggles the soft keyboard.
    searchLayout.setVisibility(View.VISIBLE);
    searchBox.requestFocus();
    searchBox.performClick();
    inputMethodManager.toggleSoftInput(0, 0);
  }

  /**
   * Return a sort type.
   */
  @Override
  public final int getTabPosition() {
    return sortType;
  }
  
  /**
   * Return a sort order
   */
  @Override
  public final String getEncoding() {
    return sortOrder;
  }
  
  @Override
  public final String getSearchText() {
    try {
      // Path of the song the playback service has loaded; null without a connection or when the
      // remote call fails.
      return playbackService != null ? playbackService.getPath() : null;
    } catch (RemoteException e) {
      Logger.warnWithThrowable(LOG, "Fail get current playing song path", e);
    }
    return null;
  }
  
  @Override
  public final String[] getPaths() {
    // Starts with empty strings, so a failure keeps "" in place: if getAlbum throws, both stay
    // empty; a null service throws at once and is caught the same way.
    String[] result = {"", ""};
    try {
      result[0] = playbackService.getAlbum();
      result[1] = playbackService.getArtist();
    } catch (Exception e) {
      Logger.warnWithThrowable(LOG, "Fail get album title and artist title", e);
    }
    return result;
  }

  @Override
  public final String getTabTitle() {
    try {
      // Genre of the loaded song, or null on the same conditions as getSearchText.
      return playbackService != null ? playbackService.getGenre() : null;
    } catch (RemoteException e) {
      Logger.warnWithThrowable(LOG, "Fail get current playing song genre", e);
    }
    return null;
  }

  @Override
  public final boolean isSearchActive() {
    boolean result = false;
    try {
      // Reports whether playback is running; false when the service is missing or the call fails.
      result = playbackService.isPlaying();
    } catch (Exception e) {
      Logger.warnWithThrowable(LOG, "Fail check if song playing", e);
    }
    return result;
  }
  
  @Override
  public final void clearSelection() {
    try {
      // Pauses playback through the service with argument false; failures, including a missing
      // connection, are only logged.
      playbackService.pause(false);
    } catch (Exception e) {
      Logger.warnWithThrowable(LOG, "Fail pause song in music library", e);
    }
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Remembers the tab, then inflates the layout again; setupViews reattaches the kept pager and
    // indicator and, with null state, adds an ad view to the new container.
    lastTab = pager.getCurrentItem();

    setContentView(skin.inflateLayout("music_library"));
    tabIndicator.notifyDataSetChanged();
    setupViews(null);

    View top = findViewById(skin.getIdResource("top"));

    skin.applyBackground(top);
  }
  
  /*
   * On initial start set pending action to be "adding songs" by default
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Reset on each creation because the field is static.
    MusicLibraryActivity.sessionState = 0;

    if (savedInstanceState == null) {
      adShown = false;
    }

    // Initialises the skin before the layout and id lookups below use it.
    skin.initWithUiPackage(getApplicationContext(), null);

    setContentView(skin.inflateLayout("music_library"));

    getWindow().setFormat(PixelFormat.RGBA_8888);

    View top = findViewById(skin.getIdResource("top"));

    skin.applyBackground(top);

    // Without external storage the screen closes at once; initialized stays false, so finish()
    // goes straight to super.finish().
    if (!AndroidUtils.isExternalStorageAvailable()) {
      Toast.makeText(this, R.string.insert_sd_card, Toast.LENGTH_LONG).show();
      finish();
    } else {
      // pendingAction is static and may still hold an earlier instance's code, such as 0 from
      // clearSongSelection, so each start resets it to add.
      pendingAction = 1;
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      // Default 1 opens the Songs tab on a first start.
      lastTab = prefs.getInt(getResources().getString(R.string.last_tab_in_lib), 1);

      // Retrieve previous sort
      sortType = PlaylistManager.getPlaylistType(MusicLibraryActivity.this);
      sortOrder = PlaylistManager.getPlaylistName(MusicLibraryActivity.this);

      AndroidUtils.applySavedOrientation(this);
      UiUtils.applyWakeScreenPref(this, prefs);

      setupViews(savedInstanceState);
      initialized = true;
    }

    inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    scanConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className,
          IBinder service) {
        // Shows the state of a scan already running when the connection is made, with the same
        // one-tenth minimum as onScanProgress; otherwise the bar is filled and hidden.
        scanService = IScanMediaService.ScanMediaServiceStub.asInterface(service);
        try {
          if (scanService.isScanning()) {
            int count = scanService.getTotal();
            int index = scanService.getProgress();
            if (count > index) {
              scanLayout.setVisibility(View.VISIBLE);
              scanProgress.setMax(count);
              // Do not accept progress smaller than 10%
              scanProgress.setProgress(index > count / 10 ? index : count / 10);
            }
          } else {
            scanProgress.setProgress(scanProgress.getMax());
            scanLayout.setVisibility(View.GONE);
          }
        } catch (RemoteException e) {
          Logger.warnWithThrowable(LOG, "Fail show scan progress", e);
        }
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
        scanService = null;
      }
    };

    playbackConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder) {
        // Converts the binder and passes it to onPlaybackConnected, which stores it and may show
        // an ad.
        onPlaybackConnected(IPlaybackService.Stub.asInterface(binder));
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
        // Later calls that use playbackService find null and fall into their null checks or catch
        // blocks.
        playbackService = null;
      }
    };

    // A media check starts on each creation; startScanThread keeps it from running twice.
    startScanThread(getApplicationContext());

  }

  @Override
  protected void onDestroy() {
    findViewById(skin.getIdResource("top"));

    SkinController.prepare();

    super.onDestroy();
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    // Any key first closes a visible help overlay and is consumed; otherwise an open menu is
    // closed and the key consumed.
    boolean expand = helpOverlay != null && helpOverlay.getVisibility() == View.VISIBLE;
    if (expand) {
      helpOverlay.setVisibility(View.GONE);
    } else {
      if (contextMenu != null && contextMenu.isShowing()) {
        contextMenu.hideIfShowing();
      } else {
        currentFragment();
        MusicLibraryTabFragment.isMultiSelect();

        switch (keyCode) {
        // Back closes an open search row first; at the top level (empty back stack) it also clears
        // the selection so finish() adds nothing; the superclass then handles back.
        case KeyEvent.KEYCODE_BACK:
          // If Search Box is visible hide it
          if (searchLayout.getVisibility() == View.VISIBLE) {
            hideSearch();
            return true;
          } else if (!hasBackStack()) {
            clearSongSelection();
          }
          break;
        case KeyEvent.KEYCODE_MENU:
          // Menu opens the shared popup only on pages that accept selection.
          if (currentFragment().isSelectable()) {
            showContextMenu();
          } 
          break;
        default:
          break;
        }
        return super.onKeyDown(keyCode, event);
      }
    }
    return true;
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The tabs start the music folders chooser (105) through this activity; chosen folders are
    // scanned as from the settings page.
    if (requestCode == 105 && resultCode == RESULT_OK) {
      Bundle params = new Bundle();
      params.putBoolean("manual scan", true);
      ScanMediaService.start(getApplicationContext(), params);
      // The list tabs (1 to 4) read the folder filter when their loader is built, so the new
      // folders need new loaders; the scan's "UPDATE SELECTED SONGS" then reloads them.
      for (int i = 1; i < pager.getAdapter().getCount(); i++) {
        MusicLibraryTabFragment tab = (MusicLibraryTabFragment) pager.getAdapter().instantiateItem(pager, i);
        // The tab's title resource id serves as its loader id, with the tab itself as the loader
        // callbacks.
        getSupportLoaderManager().restartLoader(tab.getTitleRes(), null, tab);
      }
    }
  }

  @Override 
  public void onResume() {
    super.onResume();
    if (!AndroidUtils.isExternalStorageAvailable()) {
      // Clears the selection before finish() so nothing is handed over once storage has gone.
      selectedSongs.clear();
      Toast.makeText(this, R.string.insert_sd_card, Toast.LENGTH_LONG).show();
      finish();
    }
  }
  
  @Override
  public void onScroll(AbsListView view, int firstVisible, int totalItems, int visibleCount) {
    // Forwards list scrolls to the header.
    actionBar.onListScrolled(view);
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {

  }
  /**
   * Check if a current tab is searchable and show search dialog
   */
  @Override
  public boolean onSearchRequested() {
    // Toggles the keyboard and lets the current page decide whether a search starts; its answer is
    // returned.
    inputMethodManager.toggleSoftInput(0, 0);
    return currentFragment().startSearch();
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    Analytics.init();
    Analytics.flush();

    // Set up a filter to receiving SD Card unmount events
    IntentFilter iFilter = new IntentFilter();
    iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
    iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
    // Media broadcasts carry file: URIs, so the filter needs the file scheme to match them.
    iFilter.addDataScheme("file");
    registerReceiver(mediaReceiver, iFilter);

    IntentFilter iFilter2 = new IntentFilter();
    // Scan broadcasts use plain action strings without data, so they get a second filter with no
    // scheme.
    iFilter2.addAction("ALL SCAN PROGRESS");
    iFilter2.addAction("SCAN FINISHED");
    registerReceiver(scanReceiver, iFilter2);

    // Re-applies the background only when the skin reports a change.
    if (skin.isBackgroundChanged()) {
      View top = findViewById(skin.getIdResource("top"));
      skin.applyBackground(top);
    }
    Intent intent = new Intent().setClass(this, ScanMediaService.class);
    // Flag 0 binds without creating the scan service, so the connection fires only while that
    // service exists.
    bindService(intent, scanConnection, 0);

    // The playback service is started first, so it keeps running after onStop unbinds; it is then
    // bound, likewise with flag 0.
    startService(new Intent(this, PlaybackService.class));
    bindService(new Intent(this, PlaybackService.class), playbackConnection, 0);
  }

  /**
   * When activity is stopped, stop listening for an SD 
   * Card unmount event.
   */
  @Override
  protected void onStop() {
    Analytics.pause();
    // Both receivers registered in onStart are unregistered here, keeping registration paired with
    // the start and stop calls.
    unregisterReceiver(mediaReceiver);

    unregisterReceiver(scanReceiver);
    // Help is turned off for later starts whenever the screen stops.
    hideHelp();
    try {
      // unbindService throws when the connection is not bound, so each unbind is guarded and a
      // failure is only logged.
      this.unbindService(scanConnection);
    } catch (Exception e) {
      Logger.warnWithThrowable(LOG, "Fail unbind scan media service", e);
    }
    try {
      this.unbindService(playbackConnection);
    } catch (Exception e) {
      Logger.warnWithThrowable(LOG, "Fail unbind playback service", e);
    }

    super.onStop();
  }
}
