/*
 * Shows the user's playlists as a list tab, and lets them select, play, rename, delete, back up
 * and restore playlists. onCreateView creates the PlaylistBrowser and PlaylistManager and wires
 * the context-menu items, touch, click and long-click handlers. The loader callbacks then build or
 * refresh the PlaylistAdapter from PlaylistBrowser's cursor. Taps go through onItemClick to
 * runSelectionTask, which runs handleItemAction on an AsyncTask while the id sits in
 * addingPlaylistIds. Selection state is kept in selectedPlaylistIds and the inherited
 * selectedPaths and reported to the host activity as an "id--;;--title" string. Backup and
 * recovery launch ChooseDirectoryActivity and finish in onActivityResult.
 */
package com.galrovex.nrg.player.library.browser.playlist.browse.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.galrovex.nrg.player.NrgApplication;
import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.browser.playlist.browse.PlaylistBrowser;
import com.galrovex.nrg.player.library.browser.playlist.browse.adapter.PlaylistAdapter;
import com.galrovex.nrg.player.library.browser.playlist.export.PlaylistBackupManager;
import com.galrovex.nrg.player.library.browser.playlist.export.ui.ChooseDirectoryActivity;
import com.galrovex.nrg.player.library.browser.ui.MusicLibraryTabFragment;
import com.galrovex.nrg.player.library.browser.ui.menu.SongContextMenu;
import com.galrovex.nrg.player.library.playlist.PlaylistManager;
import com.galrovex.nrg.player.library.songs.SongInfo;
import com.galrovex.nrg.player.license.FeatureLogger;
import com.galrovex.nrg.player.license.pro.ProManager;
import com.galrovex.nrg.player.license.pro.ui.ProUpgradeDialog;
import com.galrovex.nrg.player.utils.AndroidUtils;
import com.galrovex.nrg.player.utils.db.CursorUtils;
import com.galrovex.nrg.player.utils.db.MusicContract;
import com.galrovex.nrg.player.utils.ui.UiUtils;
import com.galrovex.nrg.player.utils.ui.dialog.DialogCallback;
import com.galrovex.nrg.player.utils.ui.dialog.InfoDialog;
import com.galrovex.nrg.player.utils.ui.dialog.InputDialog;
import com.galrovex.nrg.player.utils.ui.dialog.ListDialog;
import com.galrovex.nrg.player.utils.ui.dialog.MessageDialog;
import com.galrovex.nrg.player.utils.ui.dialog.SpinnerDialog;
import com.galrovex.nrg.skins.utils.Callback;

import java.util.ArrayList;

public final class PlaylistBrowserFragment extends MusicLibraryTabFragment {

    /**
     * Implemented by the host activity: notifyActivity casts getActivity() to this type without a
     * check. It receives either an "id--;;--title" string when exactly one playlist is selected,
     * or an empty string otherwise.
     */
    public interface PlaylistSelectionListener {
        void onSelectionChanged(String str);
    }

    /**
     * Ids of playlists whose song paths have been added to selectedPaths by handleItemAction.
     * setArguments may replace this list with the one passed to newInstance, so it is not final.
     */
    ArrayList<Long> selectedPlaylistIds = new ArrayList<>();
    /**
     * Ids whose selection or playback task is still running. runSelectionTask adds and removes
     * them while holding this list's lock. While an id is here, a long-click on it is ignored, a
     * click only sets its row pressed, and the adapter's isPlaying reports true for it.
     */
    final ArrayList<Long> addingPlaylistIds = new ArrayList<>();

    PlaylistBrowser playlistBrowser;

    PlaylistManager playlistManager;
    /**
     * Directory path of an export that failed; kept so onWritePermissionGranted can retry that
     * export once write permission arrives.
     */
    String pendingPlaylist;

    ListDialog listDialog;
    /**
     * Loaded in loadPreferences; used both as the long-click dialog's item texts and as the values
     * the dialog's tag is compared against in onConfirm.
     */
    String renameLabel, deleteLabel;
    Resources resources;

    @Override
    protected int getTitleRes() {
        return hashCode();
    }

    @Override
    public ListAdapter getListAdapter() {
        return getPlaylistAdapter();
    }

    @Override
    protected String getTabType() {
        return "playlist";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inherited view is reused as rootView; the manager and browser below must exist
        // before showTabContent and the menu handlers, which use playlistBrowser.
        rootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        playlistManager = PlaylistManager.create(getActivity());
        playlistBrowser = new PlaylistBrowser(NrgApplication.getAppContext());

        showTabContent();

        // The item click listener is this fragment, so every tap lands in onItemClick.
        listView = findListView();
        listView.setOnItemClickListener(this);

        // Menu item 10 starts search: it adds the search watcher, tells the host activity that
        // search opened, and closes the menu.
        contextMenu.setItemClickListener(10, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addSearchWatcher();
                ((MusicLibraryHost) getActivity()).onSearchOpened();
                contextMenu.hideIfShowing();
            }
        });
        // Menu item 11 restores the default playlists after the user confirms. A spinner stays up
        // until restoreDefaults reports back, and then the tab content is reloaded.
        contextMenu.setItemClickListener(11, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessageDialog dlg = new MessageDialog(getActivity(), R.string.nrg_playlist_menu_import,
                        R.string.nrg_playlist_import_dlg_msg_confirmation);
                dlg.setListener(new DialogCallback() {
                    @Override
                    public boolean onReject(String tag) {
                        return false;
                    }

                    @Override
                    public boolean onConfirm(String tag) {
                        SpinnerDialog dialog = new SpinnerDialog(getActivity());
                        dialog.show2();
                        playlistBrowser.restoreDefaults(new Callback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean success) {
                                showTabContent();
                                dialog.dismissDialog();
                            }
                        });
                        // Returning true from onConfirm and false from onReject is the
                        // DialogCallback contract as used throughout this file; the menu is hidden
                        // right after the dialog is shown.
                        return true;
                    }
                });
                dlg.show2();
                contextMenu.hideIfShowing();
            }
        });

        // Menu item 12 deletes every playlist after confirmation. The completion callback reloads
        // the tab through postToUi rather than directly.
        contextMenu.setItemClickListener(12, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessageDialog dialog = new MessageDialog(getActivity(), R.string.delete, R.string.nrg_playlist_deleteAll_dlg_msg_confirmation);
                dialog.setListener(new DialogCallback() {
                    @Override
                    public boolean onReject(String tag) {
                        return false;
                    }

                    @Override
                    public boolean onConfirm(String tag) {
                        playlistBrowser.deleteAllPlaylists(new Callback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean success) {
                                postToUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTabContent();
                                    }
                                });
                            }
                        });
                        return true;
                    }
                });
                dialog.show2();
                contextMenu.hideIfShowing();
            }
        });


        // Menu item 13 backs up playlists, but only for pro users; others get the upgrade dialog
        // and both the view and the upgrade request are logged. Pro users get the directory
        // chooser, starting at the last backup directory, and the result returns under
        // ACTIVITY_RESULT_BACKUP_DIR.
        contextMenu.setItemClickListener(13, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ProManager.isPro()) {
                    FeatureLogger.trackProFeature("backup playlists");
                    ProUpgradeDialog.createUpgradeDialog(getActivity(), new ProUpgradeDialog.UpgradeListener() {
                        @Override
                        public void onUpgradeRequested() {
                            FeatureLogger.logProRequest("backup playlists");
                        }
                    }).show2();} else {

                    Intent intent = new Intent(getActivity(), ChooseDirectoryActivity.class);
                    intent.putExtra("title", getString(R.string.nrg_playlist_menu_backup));
                    intent.putExtra("button text", getString(R.string.nrg_playlist_button_backupHere));
                    intent.putExtra("start dir", new PlaylistBackupManager(getContext()).getLastBackupDirectory());
                    startActivityForResult(intent, ACTIVITY_RESULT_BACKUP_DIR);}

                contextMenu.hideIfShowing();
            }
        });

        // Menu item 14 recovers playlists from a backup file, with the same pro gate as backup.
        // The chooser is opened with type 1, only ".np" files listed and the skin's backup icon.
        // The picked file returns under ACTIVITY_RESULT_RECOVER_BACKUP.
        contextMenu.setItemClickListener(14, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ProManager.isPro()) {
                    FeatureLogger.trackProFeature("backup playlists");
                    ProUpgradeDialog.createUpgradeDialog(getActivity(), new ProUpgradeDialog.UpgradeListener() {
                        @Override
                        public void onUpgradeRequested() {
                            FeatureLogger.logProRequest("backup playlists");
                        }
                    }).show2();} else {

                    Intent intent = new Intent(getActivity(), ChooseDirectoryActivity.class);
                    intent.putExtra("title", getString(R.string.nrg_playlist_menu_recover));
                    intent.putExtra("type", 1);
                    intent.putExtra("file filter extension", ".np");
                    intent.putExtra("file icon id", skin.getDrawableId("menu_ic_plst_backup"));
                    intent.putExtra("start dir", new PlaylistBackupManager(getContext()).getLastBackupDirectory());
                    startActivityForResult(intent, ACTIVITY_RESULT_RECOVER_BACKUP);
                    contextMenu.hideIfShowing();}

            }
        });

        // Records whether each touch falls within iconTouchWidth of the row's left or right edge,
        // so the following click can tell an icon tap from a row tap. Returning false leaves the
        // event unconsumed, so click and long-click still fire and read these flags. Example: with
        // a 480-pixel-wide view and iconTouchWidth 60, x = 30 sets touchingLeftEdge and x = 430
        // sets touchingRightEdge.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                touchingRightEdge = event.getX() > view.getWidth() - iconTouchWidth;
                touchingLeftEdge = event.getX() < iconTouchWidth;
                return false;
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, final long id) {
                contextMenu.hideIfShowing();
                // A playlist with a task in flight gets no options dialog; returning false leaves
                // the long-press unconsumed.
                if (addingPlaylistIds.contains(id)) {
                    return false;
                }

                final String playlistName = getPlaylistAdapter().getTitle(position);

                listDialog = new ListDialog(getActivity());

                // Only rows with a non-negative id get the delete and rename items; other rows
                // still show a dialog, with just the title.
                if (id >= 0) {
                    listDialog.setItems(new String[]{deleteLabel, renameLabel});
                }

                listDialog.setListener(new DialogCallback() {

                    @Override
                    public boolean onReject(String tag) {
                        return false;
                    }

                    @Override
                    public boolean onConfirm(String tag) {
                        if (position < 0) {
                            return false;
                        }

                        Cursor cursor = getPlaylistAdapter().getCursor();

                        // Rename: the playlist id is narrowed from long to int, so it only
                        // survives for ids within int range. The new title goes through
                        // OverwriteCallback, bound to that id.
                        if (renameLabel.equals(tag)) {
                            cursor.moveToPosition(position);
                            int playlistDbId = (int) id;

                            String currentText = getPlaylistAdapter().getTitle(position);
                            final String finalCurrentText = currentText;
                            InputDialog inputDialog = new InputDialog(getActivity(), true) {
                                @Override
                                protected boolean validate(String text) {
                                    // Counts playlists that already carry the typed title, leaving
                                    // out the current title, so returning true means the name
                                    // clashes with another playlist. Example: renaming "Road" and
                                    // typing "Road" matches nothing because of the != clause, so
                                    // this returns false; typing "Gym" while a "Gym" playlist
                                    // exists returns true.
                                    Cursor cursr = activity.getContentResolver().query(MusicContract.Playlist.CONTENT_URI,
                                            new String[] { "_id" }, "playlist_title = ? and playlist_title != ?", new String[] { text, finalCurrentText }, null);
                                    // The cursor is closed in finally, so it is released even when
                                    // getCount throws.
                                    try {
                                        return cursr.getCount() > 0;
                                    } finally {
                                        cursr.close();
                                    }
                                }
                            };
                            inputDialog.setTitle(R.string.rename_playlist);
                            inputDialog.setText(currentText);
                            inputDialog.setMessage(resources.getString(R.string.dlg_msg_input_title));
                            inputDialog.setListener(new OverwriteCallback(playlistDbId));
                            inputDialog.show2();

                        } else if (deleteLabel.equals(tag)) {
                            cursor.moveToPosition(position);
                            final int playlistDbId = (int) id;

                            final String currentText = getPlaylistAdapter().getTitle(position);

                            MessageDialog deleteDialog = new MessageDialog(getActivity(), R.string.delete, R.string.dlg_delete_msg);
                            deleteDialog.setListener(new DialogCallback() {
                                @Override
                                public boolean onReject(String tag) {
                                    return false;
                                }

                                @Override
                                public boolean onConfirm(String tag) {
                                    playlistManager.deletePlaylist(getActivity(), playlistDbId);
                                    showTabContent();
                                    findListView().invalidateViews();
                                    return true;

                                }
                            });
                            deleteDialog.formatMessage(new String[]{currentText});
                        }

                        return true;
                    }
                });


                listDialog.setTitle(playlistName);
                listDialog.show2();

                return true;
            }
        });
        // Brings the song count display in line with any selection carried over, for example
        // through setArguments, before the view is returned.
        setSongCount(selectedPaths.size());
        initialized = true;
        return rootView;
    }

    @Override
    protected void loadPreferences() {
        // Resources and the two labels are cached here, because the long-click handlers compare
        // dialog tags against deleteLabel and renameLabel.
        resources = getResources();

        deleteLabel = resources.getString(R.string.delete);
        renameLabel = resources.getString(R.string.rename_playlist);

        Activity parent = getActivity();
        if (parent != null) {
            AndroidUtils.applySavedOrientation(parent);
        }
    }

    /**
     * Returns null until listView has been found. Otherwise it casts whatever adapter the list
     * holds to PlaylistAdapter, which onLoadFinished installs.
     */
    protected PlaylistAdapter getPlaylistAdapter() {
        return listView != null ? (PlaylistAdapter)listView.getAdapter() : null;
    }

    /**
     * Request codes that tell the backup-directory chooser apart from the recovery-file chooser
     * when results come back in onActivityResult.
     */
    static final int ACTIVITY_RESULT_BACKUP_DIR         = 100;
    static final int ACTIVITY_RESULT_RECOVER_BACKUP     = 101;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // A backup result carries the chosen directory as the Intent's data URI; its path is
            // handed to exportPlaylists. Results other than RESULT_OK are ignored.
            case ACTIVITY_RESULT_BACKUP_DIR:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    exportPlaylists(uri.getPath());
                }
                break;
            // Recovery imports the chosen file behind a spinner. Both callbacks hand their UI work
            // to postToUi and end with refreshTab, so the list reloads after either outcome.
            case ACTIVITY_RESULT_RECOVER_BACKUP:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    String path = uri.getPath();

                    final SpinnerDialog dialog = new SpinnerDialog(getActivity());
                    dialog.show2();

                    PlaylistBackupManager backupManager = new PlaylistBackupManager(getContext());
                    backupManager.importFromFile(path, new Callback<Boolean>() {
                        @Override
                        public void onSuccess(final Boolean successfulImport) {
                            postToUi(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismissDialog();
                                    // A false result from importFromFile still counts as
                                    // onSuccess. The user then gets an OK-only info dialog about
                                    // missing songs instead of the success toast.
                                    if (successfulImport) {
                                        Toast.makeText(getContext(), R.string.nrg_playlist_recover_toast_success, Toast.LENGTH_SHORT).show();
                                    } else {
                                        InfoDialog infoDialog = new InfoDialog(getActivity(), "", getResources().getString(R.string.nrg_playlist_recover_dlg_msg_songsMissing));
                                        infoDialog.setListener(new DialogCallback() {
                                            @Override
                                            public boolean onConfirm(String tag) {
                                                return false;
                                            }

                                            @Override
                                            public boolean onReject(String tag) {
                                                return false;
                                            }
                                        });
                                        infoDialog.setYesText(getResources().getString(R.string.ok));
                                        infoDialog.show2();
                                    }
                                    refreshTab();
                                }
                            });
                        }

                        @Override
                        public void onFailure() {
                            postToUi(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismissDialog();
                                    Toast.makeText(getContext(), R.string.nrg_playlist_recover_toast_error, Toast.LENGTH_SHORT).show();
                                    refreshTab();
                                }
                            });
                        }
                    });
                }
                break;
        }
    }

    /**
     * Shows a spinner while PlaylistBackupManager writes the backup to path. onSuccess shows the
     * success toast for whatever Boolean it carries. onFailure keeps the path in pendingPlaylist
     * and asks for write permission, so onWritePermissionGranted can repeat the export.
     */
    private void exportPlaylists(final String path) {
        final SpinnerDialog dialog = new SpinnerDialog(getActivity());
        dialog.show2();

        PlaylistBackupManager backupManager = new PlaylistBackupManager(getContext());
        backupManager.exportToFile(path, new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean successfulExport) {
                postToUi(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismissDialog();
                        Toast.makeText(getContext(), R.string.nrg_playlist_backup_toast_success, Toast.LENGTH_SHORT).show();
                    }

                });
            }

            @Override
            public void onFailure() {
                postToUi(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismissDialog();
                        pendingPlaylist = path;
                        requestWritePermission();
                    }
                });
            }
        });
    }

    @Override
    protected void onWritePermissionGranted() {
        // Retries only an export that failed before; pendingPlaylist is cleared after the retry
        // starts, so a later grant does not export a second time.
        if (pendingPlaylist != null) {
            exportPlaylists(pendingPlaylist);
            pendingPlaylist = null;
        }
    }

    /**
     * The song-level actions of the tab base class have empty bodies here, because this tab lists
     * playlists rather than songs.
     */
    @Override
    public void addSongToNamedPlaylist(String title, long id) {
    }

    @Override
    public void refresh() {
    }

    @Override
    public void editSongTags(long id) {
    }

    @Override
    public void deleteSong(int position, long id) {
    }

    @Override
    public void addSongToPlaylist(int position, long id) {
    }

    /**
     * Returning false keeps the song action menu from appearing for this tab.
     */
    @Override
    protected boolean shouldShowActionMenu(SongContextMenu menu) {
        return false;
    }

    /**
     * Picks the action for a tap. An id whose task is still running only shows its row pressed. A
     * tap near the left edge (flag set by the touch listener) plays the playlist with action 3.
     * Tapping a selected playlist deselects it with 1, and any other tap selects it with 0.
     */
    @Override
    public void onItemClick( AdapterView<?> parent, View view, final int position, final long playlistId ) {
        contextMenu.hideIfShowing();
        if (addingPlaylistIds.contains(playlistId)) {
            view.setPressed(true);
        } else if (touchingLeftEdge) {
            runSelectionTask(3, playlistId, position);
        } else if (selectedPlaylistIds.contains(playlistId)) {
            runSelectionTask(1, playlistId, position);
        } else {
            runSelectionTask(0, playlistId, position);
        }
    }

    /**
     * onPreExecute, on the UI thread, adds the id to addingPlaylistIds, calls setBusy(false) and
     * redraws the rows so the in-flight state shows. handleItemAction then runs on the worker
     * thread. onPostExecute removes the id and, only once no ids remain, calls setBusy(true),
     * updates the song count and redraws. Example: tapping A and then B; when A finishes the set
     * still holds B, so nothing refreshes until B finishes and the set is empty.
     */
    private void runSelectionTask(final int action, final long playlistId, final int position) {
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object[] params) {
                handleItemAction(action, playlistId, position);
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                synchronized (addingPlaylistIds) {
                    addingPlaylistIds.remove(playlistId);
                    if (addingPlaylistIds.size() == 0) {
                        setBusy(true);
                        setSongCount(selectedPaths.size());
                        listView.invalidateViews();
                        super.onPostExecute(o);
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                synchronized (addingPlaylistIds) {
                    addingPlaylistIds.add(playlistId);
                }
                setBusy(false);
                listView.invalidateViews();
            }
        }.execute();
    }

    /**
     * Runs on the AsyncTask worker thread. Action 3 toggles playback of the playlist, 0 adds its
     * songs to the selection, and 1 removes them. Any other value does nothing, so the task only
     * clears its in-flight flag.
     */
    protected void handleItemAction(int action, long playlistId, int position) {

        switch (action) {
            case 3: // play the playlist
                MusicLibraryHost host = (MusicLibraryHost) getActivity();
                if (host != null) {
                    ArrayList<String> paths = new ArrayList<>();
                    // The playback identity is the playlist id and title joined by "--;;--", for
                    // example id 7 titled "Road" gives "7--;;--Road". If it equals the host's
                    // current encoding, the host's selection is cleared instead of restarting
                    // playback. Otherwise every song path is collected in order and passed to
                    // startPlayback starting at index 0.
                    String encoding = playlistId + "--;;--" + getPlaylistAdapter().getTitle(position);
                    if (matchesEncoding(encoding)) {
                        host.clearSelection();
                    } else {
                        ArrayList<SongInfo> songs = playlistBrowser.getPlaylistSongs(playlistId);
                        for (SongInfo song : songs) {
                            paths.add(song.getPath());
                        }
                        host.startPlayback(paths, 0, 6, encoding);
                    }
                }
                break;
            case 0: // select
                // A playlist with no songs is never marked selected, so the next tap on it tries
                // selection again instead of deselection.
                if (!selectedPlaylistIds.contains(playlistId)) {
                    ArrayList<SongInfo> songs = playlistBrowser.getPlaylistSongs(playlistId);
                    if (songs.size() > 0) {
                        for (SongInfo song : songs) {
                            selectedPaths.add(song.getPath());
                        }
                        selectedPlaylistIds.add(playlistId);
                    }
                }

                notifyActivity(position, playlistId);
                break;
            case 1: // cancel selection
                // The id is only dropped when the playlist still has songs; if it has become
                // empty, the id stays in selectedPlaylistIds.
                if (selectedPlaylistIds.contains(playlistId)) {
                    ArrayList<SongInfo> songs = playlistBrowser.getPlaylistSongs(playlistId);
                    if (songs.size() > 0) {
                        for (SongInfo song : songs) {
                            selectedPaths.remove(song.getPath());
                        }
                        selectedPlaylistIds.remove(playlistId);
                    }
                }

                notifyActivity(position, playlistId);
                break;
        }
    }

    /**
     * Because && binds tighter than ?:, this is true only when the host exists, search is active
     * and the given encoding equals the host's encoding; in every other case it is false.
     */
    private boolean matchesEncoding(String encoding) {
        MusicLibraryHost host = (MusicLibraryHost) getActivity();
        return host != null && host.isSearchActive() ? encoding.equals(host.getEncoding()) : false;
    }

    /**
     * Reports the selection to the host activity: an empty string unless exactly one playlist is
     * selected, and then the tapped row's "id--;;--title". Example: with playlists 3 and 7
     * selected, the listener receives "". Nothing is sent while the fragment is detached.
     */
    private void notifyActivity(int position, long id) {
        final Activity activity = getActivity();
        if (activity != null) {
            String encoding = "";
            if (selectedPlaylistIds.size() == 1) {
                encoding = id + "--;;--" + getPlaylistAdapter().getTitle(position);
            }

            ((PlaylistSelectionListener)activity).onSelectionChanged(encoding);
            ((PlaylistSelectionListener)activity).onSelectionChanged(encoding);
        }
    }

    /**
     * Both getters return the live lists, not copies, so callers share the state the tasks and the
     * adapter listener read.
     */
    public ArrayList<Long> getSelectedPlaylistIds() {
        return selectedPlaylistIds;
    }

    public ArrayList<Long> getAddingPlaylistIds() {
        return addingPlaylistIds;
    }

    /**
     * Passes both id lists as Serializable arguments; setArguments below reads them back into the
     * fields.
     */
    public static PlaylistBrowserFragment newInstance(ArrayList<Long> selectedPlaylistIds, ArrayList<Long> addingPlaylistIds) {
        PlaylistBrowserFragment fragment = new PlaylistBrowserFragment();

        Bundle args = new Bundle();
        args.putSerializable("selected plsts", selectedPlaylistIds);
        args.putSerializable("adding plsts", addingPlaylistIds);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The adding ids are appended to the existing final list, so anything already in it is kept.
     * The selected ids replace the field with the list taken from the bundle. A missing key leaves
     * the matching field as it was.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        ArrayList<Long> addingPlsts = (ArrayList<Long>) args.getSerializable("adding plsts");
        if (addingPlsts != null) {
            addingPlaylistIds.addAll(addingPlsts);
        }
        ArrayList<Long> selectedPlsts = (ArrayList<Long>) args.getSerializable("selected plsts");
        if (selectedPlsts != null) {
            selectedPlaylistIds = selectedPlsts;
        }
    }

    /**
     * Relies on playlistBrowser, which onCreateView assigns, so the loader must not be created
     * before the view exists.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return playlistBrowser.createCursorLoader();
    }

    /**
     * On later loads, the existing adapter's cursor is swapped and its observers notified. On the
     * first load, an adapter is built from the skin's "playlist_browser_item" layout, binding the
     * playlist_title column and four skin view ids. Text filtering goes through searchPlaylists.
     * Row state comes from addingPlaylistIds, selectedPlaylistIds and matchesEncoding. A null
     * cursor changes nothing.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        if (cursor != null) {
            listView = findListView();
            listView.setTextFilterEnabled(true);
            PlaylistAdapter adapter = getPlaylistAdapter();

            @SuppressWarnings("ConstantConditions")
            PlaylistAdapter skinAdapter = getPlaylistAdapter();
            if (skinAdapter != null) {
                adapter.changeCursor(cursor);
                adapter.notifyDataSetChanged();
            } else {
                adapter = new PlaylistAdapter(skin, cursor,
                        skin.getLayoutId("playlist_browser_item"),
                        new String[]{ "playlist_title" },
                        new int[]{
                        skin.getViewId("count"),
                        skin.getViewId("title"),
                        skin.getViewId("img"),
                        skin.getViewId("ml_play")
                });
                adapter.setFilterQueryProvider(new FilterQueryProvider() {
                    @Override
                    public Cursor runQuery(CharSequence constraint) {
                        return playlistBrowser.searchPlaylists(constraint.toString());
                    }
                });
                adapter.setListener(new PlaylistAdapter.ItemStateListener() {
                    @Override
                    public boolean isPlaying(long playlistId) {
                        return addingPlaylistIds.contains(playlistId);
                    }

                    @Override
                    public boolean isSelected(long playlistId) {
                        return selectedPlaylistIds.contains(playlistId);
                    }

                    @Override
                    public boolean isSelectedAt(int position, long playlistId) {
                        String encoding = playlistId + "--;;--" + getPlaylistAdapter().getTitle(position);
                        return matchesEncoding(encoding);
                    }
                });
                setListAdapter(adapter);
                UiUtils.applyListAnimation(listView, skin);
            }
        }
    }

    /**
     * Detaches the adapter from the cursor being reset by passing null to
     * CursorUtils.swapOrChangeCursor.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        CursorUtils.swapOrChangeCursor(getPlaylistAdapter(), null);
    }

    /**
     * Receives the rename dialog's outcome for the playlist whose id it holds. onConfirm writes
     * the new title straight to that row. onReject gets the clashing title and asks whether to
     * overwrite the playlist that already has it.
     */
    private final class OverwriteCallback implements DialogCallback {
        private final int playlistId;

        private OverwriteCallback(int playlistId) {
            super();
            this.playlistId = playlistId;
        }

        @Override
        public boolean onReject(final String text) {
            MessageDialog dialog = new MessageDialog(getActivity(), R.string.overwrite, R.string.overwrite_question);
            dialog.setYesTextResource(R.string.overwrite);
            dialog.setNoTextResource(R.string.cancel);
            dialog.setListener(new DialogCallback() {

                @Override
                public boolean onReject(String tag) {
                    return false;
                }

                @Override
                public boolean onConfirm(String tag) {
                    // Returns false without changes when the fragment is detached, because the
                    // content resolver comes from the activity.
                    Activity activity = getActivity();
                    if (activity == null) {
                        return false;
                    }

                    ContentResolver contentResolver = activity.getContentResolver();

                    // delete conflicting playlist first
                    Cursor cursor = contentResolver.query(MusicContract.Playlist.CONTENT_URI,
                            new String[] { "_id" }, "playlist_title = ?", new String[] { text }, null);
                    // Only the first playlist matching the title is deleted. It is removed before
                    // the update so that afterwards the renamed playlist holds that title.
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                playlistManager.deletePlaylist(activity, cursor.getInt(0));
                            }
                        } finally {
                            cursor.close();
                        }
                    }

                    // update current playlist
                    ContentValues values = new ContentValues();
                    values.put("playlist_title", text);
                    contentResolver.update(MusicContract.Playlist.CONTENT_URI, values,
                            "_id = " + playlistId, null);
                    showTabContent();
                    return true;
                }
            });
            dialog.show2();
            return false;
        }

        @Override
        public boolean onConfirm(String text) {
            Activity activity = getActivity();
            if (activity == null) {
                return false;
            }

            // Renames without any conflict check; the tab content is reloaded afterwards so the
            // list shows the new title.
            ContentValues values = new ContentValues();
            values.put("playlist_title", text);
            activity.getContentResolver().update(MusicContract.Playlist.CONTENT_URI, values,
                    "_id = " + playlistId, null);
            showTabContent();
            return true;
        }
    }

}
