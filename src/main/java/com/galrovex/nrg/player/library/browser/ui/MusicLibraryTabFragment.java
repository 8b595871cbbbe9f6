/*
 * Base fragment for one list tab of the music library, shared by concrete tabs that supply the tab
 * type, the title resource, the action-menu rule and the write-permission follow-up. onAttach
 * builds the skin, the helpers and a worker thread, takes the selection list from the hosting
 * activity (which must implement MusicLibraryHost) and registers updateReceiver. onDetach
 * unregisters it, stops the worker thread and stops the cover manager. onCreateView inflates the
 * skinned list, wires click, long-click and touch handlers and builds the options menu. When a
 * selection-update broadcast arrives, reloadAsync waits on the worker thread until a subclass sets
 * initialized, then restarts the loader on the UI thread. Playback broadcasts only redraw the
 * rows.
 */
package com.galrovex.nrg.player.library.browser.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.library.artwork.CoverManager;
import com.galrovex.nrg.player.library.browser.file.ui.ChooseMusicDirActivity;
import com.galrovex.nrg.player.library.browser.ui.menu.SongContextMenu;
import com.galrovex.nrg.player.library.playlist.PlaylistManager;
import com.galrovex.nrg.player.library.playlistsave.PlaylistSaver;
import com.galrovex.nrg.player.library.songs.SongDatabase;
import com.galrovex.nrg.player.library.songs.SongInfo;
import com.galrovex.nrg.player.library.system.ui.GetWriteFilesPermissionActivity;
import com.galrovex.nrg.player.playback.service.engine.queue.QueueManager;
import com.galrovex.nrg.player.utils.AndroidUtils;
import com.galrovex.nrg.player.utils.EncodingUtils;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.db.MusicContract;
import com.galrovex.nrg.player.utils.ui.LoaderUtils;
import com.galrovex.nrg.player.utils.ui.dialog.DialogCallback;
import com.galrovex.nrg.player.utils.ui.dialog.SelectEncodingDialog;
import com.galrovex.nrg.player.utils.ui.popup.OptionsMenu;
import com.galrovex.nrg.skins.SkinController;
import com.galrovex.nrg.skins.ui.quickscroll.QuickScroll;
import com.galrovex.nrg.skins.ui.quickscroll.QuickScrollAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Abstract class for a list tab of the music library.
 */
public abstract class MusicLibraryTabFragment extends Fragment implements
        LoaderManager.LoaderCallbacks,
        AdapterView.OnItemClickListener,
        SongContextMenu.Listener {
    /**
     * Read from the "tab position" argument in setArguments, so it is only set if arguments are
     * supplied.
     */
    protected int tabPosition;
    /**
     * Charset alias for tag text, loaded in loadPreferences and preselected in the encoding
     * dialog.
     */
    protected String encoding;
    protected String fileEncoding;
    protected PlaylistSaver songAdapter;

    protected CoverManager libraryHelper;
    protected SongDatabase songRepository;


    public ListView listView;


    /**
     * Last text passed to the adapter filter by the search watcher; it stays null until the first
     * keystroke.
     */
    public String searchText;
    public String tag = "MusicLibraryTab";

    /** Contains file paths of selected songs*/
    public ArrayList<String> selectedPaths = new ArrayList<>();

    protected ViewGroup rootView;

    /** If true, tab can display shuffle mode. */
    protected boolean shuffleEnabled;

    public boolean pendingRefresh;

    /**
     * Restored from a preference whose key is built from tag, e.g.
     * "MusicLibraryTab_last_position", defaulting to 0.
     */
    private int lastPosition;

    /**
     * One thread per attach, named by tag; reloadAsync queues its waits here so the UI thread
     * never sleeps.
     */
    protected HandlerThread workerThread;
    public Handler workerHandler;


    public SharedPreferences prefs;
    public OptionsMenu contextMenu;
    /**
     * Built during field initialisation, so it receives whatever tag holds at that moment, the
     * default "MusicLibraryTab".
     */
    protected SongContextMenu actionMenu = new SongContextMenu(tag);

    // if it is true, we finish load data to db and can show it
    public volatile boolean initialized;
    /**
     * Set on every touch by the list's touch listener, so click handlers can tell whether the
     * press landed within iconTouchWidth of either edge.
     */
    public boolean touchingRightEdge;
    public boolean touchingLeftEdge;
    /**
     * Pixel width of the edge zones, read from R.dimen.ml_icon_touch_width in onCreateView; it
     * stays 0 until then, so neither edge flag can be set before that.
     */
    public int iconTouchWidth;

    /**
     * Remembered from the last long click so a subclass can act on the row after the action menu
     * closes.
     */
    int longClickPosition;
    long longClickId;

    public SkinController skin = new SkinController();
    protected QuickScroll quickScroll = new QuickScroll();


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The thread must be started before getLooper, which returns null for a thread that has
        // not started, so the Handler could not be built.
        workerThread = new HandlerThread(tag, 0);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());

        skin.initWithUiPackage(getActivity(), null);

        shuffleEnabled = skin.getInteger("music_library_list_item_shuffle") != 0;

        songAdapter = new PlaylistSaver(activity, getTabType());
        libraryHelper = CoverManager.create(activity);
        songRepository = SongDatabase.create(activity);
        // Replaces the initial empty list with the one the host returns, so the tab reads the same
        // selection the activity keeps.
        selectedPaths = ((MusicLibraryHost)activity).getSelectedPaths();
        quickScroll.setOnScrollListener((MusicLibraryHost) getActivity());

        loadPreferences();

        IntentFilter filter = new IntentFilter();
        filter.addAction("UPDATE SELECTED SONGS");
        filter.addAction("meta");
        filter.addAction("complete");
        filter.addAction("play failed");
        filter.addAction("playstate");
        // Registered on the skin's own context, so onDetach must unregister from that same context
        // or the call fails.
        skin.getOwnContext().registerReceiver(updateReceiver, filter);
    }

    protected boolean isShuffleEnabled() {
        return true;
    }

    @Override
    public void onDetach() {
        // Must match the context used for registration in onAttach.
        skin.getOwnContext().unregisterReceiver(updateReceiver);

        releaseWorker();
        libraryHelper.stop();

        super.onDetach();
    }

    private void releaseWorker() {
        // On API 18 and later quitSafely lets messages already due run before the looper stops;
        // older versions only have quit, which drops every pending message.
        if (Build.VERSION.SDK_INT >= 18) {
            workerThread.quitSafely();
        } else {
            workerThread.quit();
        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        tabPosition = args.getInt("tab position");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = (ViewGroup) skin.inflateLayout("list_browser");

        listView = findListView();
        listView.setOnItemClickListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            listView.setNestedScrollingEnabled(true);
        }
        listView.setTextFilterEnabled(true);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The row is stored before the menu opens, so later callbacks can still tell which
                // row was long-pressed.
                longClickPosition = position;
                longClickId = id;
                actionMenu.show(getActivity(), id, position);
                actionMenu.setListener(MusicLibraryTabFragment.this);
                // The menu is always prepared and given this fragment as listener, but only a
                // subclass decides whether the dialog is actually shown.
                if (shouldShowActionMenu(actionMenu)) {
                    actionMenu.showDialog();
                }

                return true;
            }
        });
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Both edge flags are recomputed on each touch event; returning false leaves the
                // event to the list, so clicks and scrolling still work.
                touchingRightEdge = event.getX() > v.getWidth() - iconTouchWidth;
                touchingLeftEdge = event.getX() < iconTouchWidth;
                return false;
            }
        });

        final int contextSelectId = skin.getIdResource("list_menu");
        if (getActivity() != null) {
            // The four labels and icons line up by index; the trailing numbers are the item ids
            // that the listeners below attach to (1 search, 4 encoding, 5 music folders).
            contextMenu = new OptionsMenu(getActivity(), skin, contextSelectId, 0,
                    new int[] {R.string.search, R.string.select_all, R.string.encoding, R.string.music_dirs},
                    new int[] {skin.getDrawableResource("menu_ic_search"), skin.getDrawableResource("menu_ic_select"),
                            skin.getDrawableResource("menu_ic_charset"), skin.getDrawableResource("menu_ic_dir")},
                    true, 1, 2,4, 5);
            contextMenu.setItemClickListener(1, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addSearchWatcher();
                    ((MusicLibraryHost)getActivity()).onSearchOpened();
                    Analytics.logEvent(getTabType());
                }
            });
            contextMenu.setItemClickListener(4, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEncodingDialog();
                    Analytics.logEvent(getTabType());
                }
            });
            contextMenu.setItemClickListener(5, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.logEvent(getTabType());
                    Intent intent = new Intent(getActivity(), ChooseMusicDirActivity.class);
                    // Started from the activity, so result 105 goes to the activity's
                    // onActivityResult and not to this fragment.
                    getActivity().startActivityForResult(intent, 105);
                }
            });
        }

        MusicLibraryHost activity = (MusicLibraryHost) getActivity();
        if (activity != null) {
            // The count display is reset to 0 until refreshTab sets the real selection size.
            activity.setSongCountDisplay(0);
            iconTouchWidth = (int) getResources().getDimension(R.dimen.ml_icon_touch_width);
        }
        return rootView;
    }

    /**
     * Busy-waits, checking the volatile flag every 50 ms; it must run off the UI thread, and an
     * interrupt is only logged, so waiting continues until a subclass sets initialized.
     */
    protected final void awaitInitialized() {
        while (!initialized) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Logger.errorWithThrowable(tag, "Wait for init artist tab interrupted", e);
            }
        }
    }

    protected abstract boolean shouldShowActionMenu(SongContextMenu actionMenu);

    /**
     * The worker thread absorbs the wait for initialized, then refreshTab is posted to the UI
     * thread; if the fragment is detached by then, postToUi drops it.
     */
    protected void reloadAsync() {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                awaitInitialized();
                postToUi(new Runnable() {
                    @Override
                    public void run() {
                        refreshTab();
                    }
                });
            }
        });
    }

    /**
     * Calling invalidateViews method on listView if it is not null
     */
    protected final void invalidateList() {
        if (listView != null) listView.invalidateViews();
    }

    /**
     * Refresh tab after reloading tracks data
     */
    public final void refreshTab() {
        // Does nothing before onCreateView has set listView, so a broadcast arriving early causes
        // no refresh.
        if (listView != null && selectedPaths != null) {
            showTabContent();
            setSongCount(selectedPaths.size());
        }
    }

    /**
     * Shows tab content on screen
     */
    public void showTabContent() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The loader id is the tab's title resource, so each tab type keeps its own loader,
            // and this fragment receives the callbacks.
            LoaderUtils.initOrRestartLoader(activity, getTitleRes(), this);
        }
    }

    protected final void setBusy(boolean busy) {
        // Both the loading indicator and the host's shuffle mode follow the busy flag.
        final MusicLibraryHost activity = (MusicLibraryHost) getActivity();
        if (activity != null) {
            activity.setLoading(busy);
            activity.setShuffleMode(busy);
        }
    }

	public final void postToUi(Runnable runnable) {
		Activity activity = getActivity();
		// Without an activity the runnable is silently dropped.
		if (activity != null) activity.runOnUiThread(runnable);
	}

    /**
     * Loads global preferences from Shared Preferences
     */
    protected void loadPreferences() {
        Resources resources = getResources();
        prefs = PreferenceManager.getDefaultSharedPreferences(skin.getOwnContext());
        // The default-encoding preference is itself looked up first and falls back to "default";
        // the tag and file encodings then fall back to it before being turned into charset
        // aliases.
        String defaultEncoding = prefs.getString(resources.getString(R.string.encoding_default), "default");
        encoding = EncodingUtils.getCharsetAlias(prefs.getString(resources.getString(R.string.encoding_pref), defaultEncoding));
        fileEncoding = EncodingUtils.getCharsetAlias(prefs.getString(resources.getString(R.string.file_encoding_pref), defaultEncoding));

        if (getActivity() != null) {
            AndroidUtils.applySavedOrientation(getActivity());
        }
        lastPosition = prefs.getInt(String.format("%1$s_last_position", tag), 0);
    }

    public final ListView findListView() {
        return (ListView) rootView.findViewById(android.R.id.list);
    }

    protected final void setListAdapter(final ListAdapter adapter) {
        listView.setAdapter(adapter);
        // The quick-scroll bar is optional: only skins whose layout contains scrollbar_layout get
        // one.
        final ViewGroup group = (ViewGroup) rootView.findViewById(skin.getIdResource("scrollbar_layout"));
        if (group != null) {
            // Deferred with post so quickScroll sees the list after it has been laid out; the
            // first call initialises and starts it, later calls only swap in the new adapter,
            // which must implement QuickScrollAdapter.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    if (!quickScroll.isInitialized()) {
                        quickScroll.setOnScrollListener((MusicLibraryHost) getActivity());
                        quickScroll.init(skin, group, listView, (QuickScrollAdapter) adapter, 0);
                        quickScroll.start();
                    } else {
                        quickScroll.setAdapter((QuickScrollAdapter)adapter);
                    }
                }
            });
        }
    }

    public ListAdapter getListAdapter() {
        return listView != null ? listView.getAdapter() : null;
    }

    /**
     * Starts search: shows filter editbox and filter listview
     * @return always false
     */
    public final boolean startSearch() {
        addSearchWatcher();
        return false;
    }

    public final void addSearchWatcher() {
        if ((MusicLibraryHost) getActivity() != null) {
            ((MusicLibraryHost) getActivity()).setSearchWatcher(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The list adapter must be Filterable; a failed cast or filter error is logged
                    // and searchText keeps its previous value.
                    try {
                        ((Filterable) listView.getAdapter()).getFilter().filter(s.toString());
                        searchText = s.toString();
                    } catch (Exception e) {
                        Logger.errorWithThrowable(tag, "Fail filter search", e);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void afterTextChanged(Editable s) {}
            });
        }
    }

    protected final void showEncodingDialog() {
        // Works only when something is selected; on confirm, SaveTagsTask re-decodes every
        // selected song with the chosen encoding, and returning false from the callbacks is what
        // the dialog receives.
        if (selectedPaths.size() > 0) {
            final SelectEncodingDialog dialog = new SelectEncodingDialog(getActivity());
            dialog.setTitle(R.string.dlg_ttl_change_selected_songs_encoding);
            // The message reports how many songs will change, e.g. 12 for twelve selected paths.
            dialog.setMessage(String.format(getResources().getString(R.string.dlg_msg_change_selected_songs_encoding), selectedPaths.size()));
            dialog.setListener(new DialogCallback() {
                @Override
                public boolean onReject(String inputOne) {
                    return false;
                }

                @Override
                public boolean onConfirm(String inputOne) {
                    SaveTagsTask saveTagsTask = new SaveTagsTask(MusicLibraryTabFragment.this, inputOne);
                    saveTagsTask.execute();
                    return false;
                }
            });
            dialog.setSelectedValue(encoding);
        } else {
            Toast.makeText(getActivity(), R.string.no_songs_selected, Toast.LENGTH_LONG).show();
        }
    }

    public String getSubtitle() {
        return null;
    }


    protected abstract String getTabType();

    protected abstract int getTitleRes();

    /**
     * Sets count of songs display
     * @param songCount
     */
    public final void setSongCount(int songCount) {
        MusicLibraryHost activity = (MusicLibraryHost) getActivity();
        if (activity != null) {
            activity.setSongCountDisplay(songCount);
        }
    }

    public final void playItem(SongInfo data) {
        if (data != null) {
            PlaylistManager.removeSongFromPlaylist(
                    skin.getOwnContext(),
                    QueueManager.getInstance(skin.getOwnContext()).getQueueUri(skin.getOwnContext()),
                    data, 0, 0);
        }
    }


    @Override
    public void addSongToNamedPlaylist(String playlistName, long playlistId) {
        // nothing
    }

    @Override
    public void refresh() {
    }


    /**
     * @param filesCountMap key = song id / count
     * @param songIdColumn can be genre_id, playlist_id etc
     */
    protected final void countByColumn(HashMap<Long, Integer> filesCountMap, String songIdColumn) {
        // The map is cleared first, so a call with an empty selection leaves it empty rather than
        // keeping stale counts.
        filesCountMap.clear();
        if (selectedPaths.size() <= 0) {
            return;
        }

        StringBuilder whereSB = new StringBuilder();
        List<String> filledPathList = new ArrayList<>();
        for (int i = 0; i < selectedPaths.size(); i++) {
            String path = selectedPaths.get(i);
            // Empty or null paths are dropped before paging, so they never become query arguments.
            if (!TextUtils.isEmpty(path)) {
                filledPathList.add(path);
            }
        }

        int allSize = filledPathList.size();
        String[] pathArray = filledPathList.toArray(new String[0]);
        int processedSize;
        // Paths go into the query in pages of at most 500 "path=?" terms; for 1200 paths the pages
        // are 500, 500 and 200.
        int pageSize = 500;
        int currentPageSize;
        String[] pathLimit = null;

        for(int i = 0; i < allSize; i += currentPageSize){
            currentPageSize = Math.min(pageSize, allSize - i);
            whereSB.setLength(0);
            whereSB.append("path=?");
            // The argument array is reused between pages and only reallocated when the page size
            // changes, so its length always equals the number of placeholders.
            if (pathLimit == null || pathLimit.length != currentPageSize) {
                pathLimit = new String[currentPageSize];
            }
            pathLimit[0] = pathArray[i];

            for(int j = 1; j < currentPageSize; j++) {
                whereSB.append(" OR path=?");
                pathLimit[j] = pathArray[i + j];
            }

            Cursor cur = skin.getOwnContext().getContentResolver().query(
                    MusicContract.Song.CONTENT_URI,
                    new String[]{songIdColumn},
                    whereSB.toString(),
                    pathLimit,
                    null);
            if (cur != null) {
                try {
                    // Runs of consecutive rows with the same id are counted, and each count is
                    // added to what the map already holds, so ids split across runs or pages still
                    // total correctly; rows with ids 3,3,7 give {3:2, 7:1}.
                    for (cur.moveToFirst(); !cur.isAfterLast(); ) {
                        long groupId = cur.getLong(0);
                        processedSize = 0;
                        while (!cur.isAfterLast() && cur.getLong(0) == groupId) {
                            processedSize++;
                            cur.moveToNext();
                        }
                        Integer count = filesCountMap.get(groupId);
                        if (count == null) {
                            count = 0;
                        }
                        filesCountMap.put(groupId, count + processedSize);
                        // The inner loop already stopped on the next group's first row; stepping
                        // back and then forward returns there, so no row is skipped or counted
                        // twice.
                        if (!cur.isAfterLast()) {
                            // step back so the following moveToNext lands on the next group
                            cur.moveToPrevious();
                        }
                        cur.moveToNext();
                    }
                } finally {
                    cur.close();
                }
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Request 1 has no break, so after updating covers it also runs the redraw for request
            // 2.
            case 1:
                MusicLibraryActivity.updateCovers(skin.getOwnContext());
            case 2:
                if (listView != null) listView.invalidate();
                break;
            // 112 is the code sent by requestWritePermission; only RESULT_OK continues the
            // subclass operation, any other result shows a toast.
            case 112:
               if (resultCode == Activity.RESULT_OK) {
                   onWritePermissionGranted();
               } else {
                   Toast.makeText(getActivity(), R.string.nrg_toast_no_permissions_to_finish_operation, Toast.LENGTH_SHORT).show();
               }
               break;
            default:
                break;
        }


    }

    /**
     * Callback when user has granted permission for writing files
     */
    protected abstract void onWritePermissionGranted();

    public Context getContext() {
        return getActivity();
    }

    public final OptionsMenu getContextMenu() {
        return contextMenu;
    }



    @Override
    public void onStart() {
        super.onStart();
    }

    protected final void setTabStatus(int statusId, String statusText) {
        ((MusicLibraryHost) getActivity()).setStatusText(statusId, statusText);
    }

    @Override
    public void onDestroy() {
        releaseWorker();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Context context = skin.getOwnContext();
        // Each pause tells listeners to hide the top menu, so it does not stay open over another
        // screen.
        Intent intent = new Intent("hide top menu");
        context.sendBroadcast(intent);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("show menu");
        filter.addAction("hide menu");
        filter.addAction("press menu item");
        if (getActivity() != null){
            ((MusicLibraryHost)getActivity()).setLoading(isShuffleEnabled());
        }
    }

    protected static boolean isSelectable() {
        return true;
    }

    public static boolean isMultiSelect() {
        return false;
    }

    /**
     * Asks for permission to write files, the result comes to onActivityResult
     */
    public final void requestWritePermission() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Started from the fragment, so the result comes back to this fragment's
            // onActivityResult under request code 112.
            startActivityForResult(new Intent(activity, GetWriteFilesPermissionActivity.class), 112);
        }
    }

    /**
     * Contract the hosting activity must fulfil; the fragment casts getActivity() to it
     * throughout, and it also serves as the quick-scroll scroll listener.
     */
    public interface MusicLibraryHost extends AbsListView.OnScrollListener {

        /**
         * @return list of files that are selected from the tab
         */
        ArrayList<String> getSelectedPaths();

        /**
         * Sets count of songs display
         * @param count
         */
        void setSongCountDisplay(int count);

        /**
         * Sets current status of tab
         * @param status
         */
        void setStatusText(int status, String subInfo);

        void setPlayingId(long playingId);

        void setPlaybackPosition(long position, long playingId);

        void setPlaylistIds(long playlistId, ArrayList<Long> ids);

        void setSearchWatcher(TextWatcher textWatcher);

        void setLoading(boolean loading);

        boolean startPlayback(ArrayList<String> path, int position, int songPosition, String playlist);

        void onSearchOpened();

        void setEmptyMessage(String message);

        /**
         * Enables/disables Shuffle mode
         * @param shuffleMode
         */
        void setShuffleMode(boolean shuffleMode);

        void clearSelection();

        int getTabPosition();

        String getTabTitle();

        String getEncoding();

        String[] getPaths();

        String getSearchText();

        boolean isSearchActive();
    }

    /**
     * Selection updates (sent, among others, by the scanner listener) mark the host busy and
     * reload the tab in the background; playback-state actions only redraw the visible rows, since
     * the data is unchanged.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("UPDATE SELECTED SONGS".equals(action)) {
                setBusy(isShuffleEnabled());
                reloadAsync();
            } else if ("meta".equals(action)
                    || "complete".equals(action)
                    || "play failed".equals(action)
                    || "playstate".equals(action)) {
                invalidateList();
            }
        }
    };

}
