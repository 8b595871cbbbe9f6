/*
 * Activity tab that browses the file system within the configured music directories, lets the user
 * select songs and whole directories, and plays, enqueues, deletes, tag-edits or uploads them. The
 * selection is the inherited selectedPaths list of canonical song paths, mirrored by parentCounts,
 * which holds how many selected songs lie under each ancestor directory.
 * addSelection/incrementCounts and deselectFile must be used together so the two stay in step,
 * because directory select/deselect state is read from parentCounts. Listings come from
 * listDirectory, which filters with fileFilter and musicDirsFilter, and the last directory is
 * saved on destroy for initSelection to reopen.
 */
package com.galrovex.nrg.player.activity.musiclib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.activity.EditTagsActivity;
import com.galrovex.nrg.player.db.SongsTable;
import com.galrovex.nrg.player.library.PlaylistHelper;
import com.galrovex.nrg.player.model.Song;
import com.galrovex.nrg.player.stream.fshared.upload.ForSharedUploadService;
import com.galrovex.nrg.player.ui.dialog.ConfirmDialog;
import com.galrovex.nrg.player.ui.dialog.ContextMenu;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.Tracker;
import com.galrovex.nrg.player.utils.Utils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Класс файлового менюёра
 */
public class FileBrowserActivity extends MusicLibraryTab {

    /**
     * Directory most recently listed by listDirectory; its parent is the target of the "/.." entry
     * and its path is saved in onDestroy.
     */
    File currentDir;
    /**
     * Directory that was just left, set when going up via "/.." or when listDirectory climbs past
     * an unreadable directory; initSelection sets it to the start directory.
     */
    File browseDir;
    /**
     * Row whose context menu was opened in onActionSelected; every onSong* and performAction
     * callback acts on this file, not on their position argument.
     */
    File selectedFile;
    // SQL-фильтр по путям песен, построенный из списка музыкальных директорий
    String musicDirsFilter;
    // Набор разрешённых путей
    String[] musicDirs = new String[0];
    /**
     * Created in initSelection; while still null, listFiles accepts every entry.
     */
    FileFilter fileFilter;
    /**
     * Read from preferences in initSelection, defaulting to 0.
     */
    int queueId;
    /**
     * Canonical directory path mapped to the count of selected songs beneath it at any depth; an
     * entry is removed when its count drops to zero, so containsKey means "has a selection".
     */
    final HashMap parentCounts = new HashMap();
    /**
     * Canonical paths whose rows ignore taps and get no context menu.
     */
    final ArrayList unselectablePaths = new ArrayList();
    /**
     * Built in initView from the select_count_msg resource with a leading space.
     */
    String selectCountSuffix;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Starts library initialisation on a background thread so onCreate returns without waiting
        // for it.
        super.onCreate(savedInstanceState);

        logTag = "FileBrowser";

        // Tracker is configured from string resources before any session is started in onStart.
        Tracker.init(this, getResources().getString(R.string.trace_url), getResources().getString(R.string.trace_verification_code));

        // инициализируем библиотеку
        new Thread(new LibraryInitRunnable(this)).start();
    }

    @Override
    protected void onDestroy() {
        // Stores the absolute path under the same key that initSelection reads as the starting
        // directory; commit writes synchronously before the activity is torn down.
        if (currentDir != null) {
            //store the last directory for the next time
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor e = sp.edit();
            e.putString(getResources().getString(R.string.last_dir_in_lib), currentDir.getAbsolutePath());
            e.commit();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // Back first goes to handleBack, which can consume it; otherwise the selection is emptied
        // before finishing, so no selected paths remain when the tab closes.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (handleBack()) {
                    return false;
                }

                ready = true;

                selectedPaths.clear();

                finish();
                return false;
            default:
                return super.onKeyDown(keyCode, msg);
        }
    }


    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        File f = (File) listView.getItemAtPosition(position);

        if (f != null) {
            if (unselectablePaths.contains(toCanonicalPath(f))) {
                v.setPressed(true);
                return;
            }
            // "/.." is the fake entry listDirectory puts first; it is matched by absolute path
            // because it has no real file behind it.
            if ("/..".equals(f.getAbsolutePath())) {
                browseDir = currentDir;
                if (currentDir != null && currentDir.getParentFile() != null) {
                    loadDirectory(currentDir.getParentFile().getAbsolutePath(), false);
                }
            } else {
                if (searchEnabled && f.isDirectory()) {
                    // A directory with a parentCounts entry already holds selected songs, so a tap
                    // removes them; otherwise the whole directory is selected in the background.
                    if (parentCounts.containsKey(toCanonicalPath(f))) {
                        new DeselectDirectoryTask(this, toCanonicalPath(f)).execute(f);
                    } else {
                        new SelectDirectoryTask(this, selectedPaths, parentCounts, toCanonicalPath(f)).execute(f);
                    }
                    Tracker.trackEvent("MediaLibrary", "Select - tap", logTag);
                }

                else if (f.isDirectory()) {
                    loadDirectory(f.getAbsolutePath(), true);
                } else {
                    try {
                        String path = f.getCanonicalPath();

                        // selectedPaths stores canonical paths, so the comparison must use the
                        // canonical form too.
                        if (selectedPaths.contains(path)) {
                            deselectFile(f);
                        } else {
                            addSelection(selectedPaths, parentCounts, f);
                        }
                    } catch (Exception e) {
                        Logger.error(logTag, "Fail get canonical path for " + f.getAbsolutePath(), e);
                    }

                    refreshViews();
                    Tracker.trackEvent("MediaLibrary", "Select - tap", logTag);
                }

                // Only refreshes the selected-count display from selectedPaths.size().
                hideSearch();
            }
        }

    }

    @Override
    protected void onDataReady() {
        // empty
    }

    @Override
    protected void onRefresh() {
        hideSearch();
        ((FileAdapter) getListAdapter()).notifyDataSetChanged();
    }

    @Override
    protected void startLoading() {
        // Reloading runs on a new thread each time; onResume calls this.
        Thread t = new Thread(new RefreshRunnable(this));
        t.start();
    }

    private void loadDirectory(String path, boolean scrollTop) {
        ListAdapter adapter = listView.getAdapter();
        // The search box is only cleared once the list has an adapter, i.e. after the first
        // listing.
        if (adapter != null) {
            searchBox.setText("");
        }

        new LoadDirectoryTask(this, path, scrollTop).execute(1);

    }

    /**
     * Opens the directory and sets up the select/deselect all menu items
     */
    private void initView(String path) {
        // res.getIdentifier resolves the ids and strings by name at runtime, so renaming those
        // resources breaks the menu setup without a compile error.
        loadDirectory(path, false);
        ((ViewGroup) findViewById(res.getIdentifier("title_layout", "id", appPackage)))
                .setVisibility(View.GONE);
        selectCountSuffix = " " + getResources().getString(R.string.select_count_msg);
        menuBar.setItemTitle(res.getIdentifier("select_all", "id", appPackage),
                res.getIdentifier("select_all_files", "string", appPackage));
        menuBar.setItemTitle(res.getIdentifier("deselect_all", "id", appPackage),
                res.getIdentifier("deselect_all_files", "string", appPackage));
        menuBar.setItemListener(res.getIdentifier("select_all", "id", appPackage), new SelectAllListener(this));
        menuBar.setItemListener(res.getIdentifier("deselect_all", "id", appPackage), new DeselectAllListener(this));
    }

    /**
     * Lists the directory, walking up to the first readable parent
     */
    private ArrayList listDirectory(String path) {
        File[] files;
        while (true) {
            currentDir = new File(path);
            files = currentDir.listFiles(fileFilter);
            if (files != null) {
                break;
            }
            // Posted through runOnUiThread so this method can run on a worker thread.
            runOnUiThread(new DirectoryUnreadableRunnable(this));
            browseDir = currentDir;
            path = currentDir.getParent();
            if (path == null) {
                files = new File[0];
                break;
            }
        }

        // Entries are narrowed by PlaylistHelper.filterFiles with the music-directory SQL filter,
        // then sorted with FileComparator.
        ArrayList list = PlaylistHelper.filterFiles(getContentResolver(), files, musicDirsFilter);
        if (list.size() > 0) {
            Collections.sort(list, new FileComparator(this));
        }

        String dirPath = toCanonicalPath(currentDir);
        // "/.." is offered only when a parent exists, the directory is not root, and the directory
        // lies inside or above a music directory.
        if (currentDir.getParentFile() != null && !"/".equals(currentDir.getAbsolutePath())
                && isInMusicDirs(dirPath)) {
            list.add(0, new File("/.."));
        }
        return list;
    }

    /**
     * Adds the file to the selection and increments the counters of its parent directories
     */
    private void addSelection(List songPaths, Map parentCounts, File song) {
        // Callers check selectedPaths.contains first, because adding a duplicate would count every
        // ancestor twice. Example: "/sdcard/m/a.mp3" adds 1 to "/sdcard/m", "/sdcard" and "/".
        incrementCounts(parentCounts, song.getParentFile());
        songPaths.add(toCanonicalPath(song));
    }

    private void incrementCounts(Map parentCounts, File parent) {
        // Walks every ancestor up to root; a level whose canonical path fails is logged and
        // skipped, but the walk goes on upward.
        while (parent != null) {
            try {
                String path = parent.getCanonicalPath();

                if (parentCounts.containsKey(path)) {
                    parentCounts.put(path, ((Integer) parentCounts.get(path)).intValue() + 1);

                } else {
                    parentCounts.put(path, 1);
                }

            } catch (Exception e) {
                Logger.error(logTag, "Fail get canonical path for " + parent.getAbsolutePath(), e);
            }

            parent = parent.getParentFile();
        }
    }

    /**
     * Only plain files of the current listing are added and already-selected ones skipped;
     * subdirectories are not entered.
     */
    private void selectAll(ArrayAdapter adapter) {
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                try {
                    String path = ((File) adapter.getItem(i)).getCanonicalPath();
                    if (((File) adapter.getItem(i)).isFile() && !selectedPaths.contains(path)) {
                        addSelection(selectedPaths, parentCounts, (File) adapter.getItem(i));
                    }
                } catch (Exception e) {
                    Logger.error(logTag,
                            "Fail get canonical path for " + ((File) adapter.getItem(i)).getAbsolutePath(), e);
                }
            }
            ((FileAdapter) getListAdapter()).notifyDataSetChanged();
            hideSearch();
        }
    }

    /**
     * Directory rows and "/.." are never in selectedPaths, so deselectFile leaves them alone and
     * only file rows are affected.
     */
    private void deselectAll(ArrayAdapter adapter) {
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                deselectFile((File) adapter.getItem(i));
            }
            ((FileAdapter) getListAdapter()).notifyDataSetChanged();
            hideSearch();
        }
    }

    /**
     * Reads the music directories from the preferences and builds the SQL filter for them
     */
    private void loadMusicDirs() {
        // Directories are stored as one string joined with "--;--"; an empty preference splits to
        // [""], which the check below treats as "no directories", leaving musicDirs and
        // musicDirsFilter unchanged.
        String[] dirs = prefs.getString(getResources().getString(R.string.music_dirs_list), "")
                .split("--;--");
        if (dirs.length > 0 && !dirs[0].equals("")) {
            musicDirs = dirs;
            if (dirs.length > 0 && !dirs[0].equals("")) {
                // Example: "/sdcard/Music--;--/ext/m" becomes "(path LIKE '%/sdcard/Music%' OR
                // path LIKE '%/ext/m%')"; sqlEscapeString quotes each pattern and setLength drops
                // the trailing " OR " of four characters.
                StringBuilder builder = new StringBuilder("(");
                for (String dir : dirs) {
                    builder.append("path LIKE ").append(DatabaseUtils.sqlEscapeString("%" + dir + "%")).append(" OR ");
                }
                builder.setLength(builder.length() - 4);
                musicDirsFilter = builder.append(")").toString();
                return;
            }
            musicDirsFilter = "";
        }
    }

    /**
     * Reads the passed selection and the settings, returns the directory to start from
     */
    private String initSelection() {
        // The caller's selection arrives as a serializable list under the "selected" extra.
        Intent intent = getIntent();
        if (intent != null) {
            selectedPaths = (ArrayList) intent.getExtras().getSerializable("selected");
        } else {
            selectedPaths = new ArrayList();
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        queueId = sp.getInt(getResources().getString(R.string.queue_id), 0);
        // The start directory falls back in order: saved path or "/sdcard", "/" when no SD card is
        // mounted, the first music directory when outside the music dirs, and "/" when it does not
        // exist. Example with musicDirs {"/sdcard/Music"}: unmounted gives "/", and
        // isInMusicDirs("/") is false, so it becomes "/sdcard/Music".
        String path = sp.getString(getResources().getString(R.string.last_dir_in_lib), "/sdcard");
        if (!Utils.isSdCardMounted()) {
            path = "/";
        }
        if (!isInMusicDirs(path)) {
            path = musicDirs[0];
        }

        browseDir = new File(path);
        if (!browseDir.exists()) {
            path = "/";
            browseDir = new File("/");
        }

        fileFilter = new MusicFileFilter(this);
        return path;
    }

    private void recountParents() {
        // parentCounts is cleared first so the counts are rebuilt purely from selectedPaths and
        // repeated calls give the same result.
        if (selectedPaths != null) {
            parentCounts.clear();
            try {
                for (int i = 0; i < selectedPaths.size(); i++) {
                    incrementCounts(parentCounts, new File((String) selectedPaths.get(i)).getParentFile());
                }
            } catch (Exception e) {
                Logger.error(logTag, "Fail select parents dirs", e);
            }
        }
    }

    final void hideSearch() {
        setSelectedCount(selectedPaths.size());
    }

    final void deselectFile(File f) {
        // Each ancestor's counter is decremented and removed at zero, keeping parentCounts
        // consistent with addSelection; remove on a path that is not selected changes nothing.
        try {
            String path = f.getCanonicalPath();

            if (selectedPaths.contains(path)) {
                File parent = f.getParentFile();

                while (parent != null) {
                    try {
                        String parentPath = parent.getCanonicalPath();
                        int counter = ((Integer) parentCounts.get(parentPath)).intValue() - 1;

                        if (counter == 0) {
                            parentCounts.remove(parentPath);

                        } else {
                            parentCounts.put(parentPath, counter);
                        }
                    } catch (Exception e) {
                        Logger.error(logTag, "Fail get canonical path for " + parent.getAbsolutePath(), e);
                    }

                    parent = parent.getParentFile();
                }
            }

            selectedPaths.remove(path);
        } catch (Exception e) {
            Logger.error(logTag, "Fail get canonical path for " + f.getAbsolutePath(), e);
        }
    }

    final void deselectRecursive(File file) {
        // Only entries accepted by fileFilter are visited, the same ones the listing shows.
        File[] children = file.listFiles(fileFilter);

        if (children != null) {
            for (final File child : children) {
                if (child.isDirectory()) {
                    deselectRecursive(child);
                } else {
                    deselectFile(child);
                }
            }
        }
    }

    public static String toCanonicalPath(File f) {
        String path;

        // Falls back to the absolute path when canonicalisation fails, so callers always get a
        // string.
        try {
            path = f.getCanonicalPath();
        } catch (Exception e) {
            Logger.error("FileBrowser", "Fail get canonical path", e);
            path = f.getAbsolutePath();
        }

        return path;
    }

    final void refreshViews() {
        if (listView != null) {
            listView.invalidateViews();
        }
    }

    protected final boolean isInMusicDirs(String dirPath) {
        // With no configured music directories every path is allowed.
        if (musicDirs.length == 0) {
            return true;
        }

        // Appending "/" makes the test match whole path segments. With musicDirs
        // {"/sdcard/Music"}: "/sdcard" passes as an ancestor, "/sdcard/Music/Rock" as a
        // descendant, but "/sdcard/Musical" fails both tests.
        dirPath += "/";

        for (String musicDir : musicDirs) {
            if (dirPath.startsWith(musicDir.endsWith("/") ? musicDir : musicDir + "/")
                    || musicDir.startsWith(dirPath)) {
                return true;
            }
        }

        return false;
    }

    protected final void deleteRecursive(File dir) {

        // Deletes depth-first so each directory is empty before its own delete; when listFiles
        // returns null nothing is deleted.
        File[] files = dir.listFiles();

        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteRecursive(file);
                } else {
                    file.delete();
                }
            }

            dir.delete();
        }
    }

    @Override
    protected final void onSongAction(int position, long id) {
        // Directories are gathered into a fresh list with a throwaway counts map, so the current
        // selection is untouched and SelectDirectoryListener gets only that directory's songs.
        File f = selectedFile;

        if (f.isDirectory()) {
            ArrayList newSelection = new ArrayList();
            Map dummy = new HashMap();
            SelectDirectoryTask task = new SelectDirectoryTask(this, newSelection, dummy, toCanonicalPath(f));
            task.setOnCompleteListener(new SelectDirectoryListener(this, newSelection));
            task.execute(f);

        } else {
            try {
                // A single file replaces the whole selection, then MusicLibraryActivity.activeTab
                // is set to 3 and the tab closes.
                selectedPaths.clear();
                selectedPaths.add(f.getCanonicalPath());
                // и тут же закрываем окно
                MusicLibraryActivity.activeTab = 3;
                finish();
            } catch (Exception e) {
                Logger.error(logTag, "Fail get canonical path for " + f.getAbsolutePath(), e);
            }
        }
    }

    @Override
    protected final void onSongFourthAction(int position, long id) {
        // Adds to the existing selection, using the shared parentCounts so directory states update
        // too.
        File f = selectedFile;

        if (f.isDirectory()) {
            new SelectDirectoryTask(this, selectedPaths, parentCounts, toCanonicalPath(f)).execute(f);
        } else {
            try {
                String path = f.getCanonicalPath();

                if (!selectedPaths.contains(path)) {
                    addSelection(selectedPaths, parentCounts, f);
                }
            } catch (Exception e) {
                Logger.error(logTag, "Fail get canonical path for " + f.getAbsolutePath(), e);
            }
        }
    }

    @Override
    protected final boolean onActionSelected(ContextMenu dialog, int position, long id) {
        selectedFile = (File) listView.getItemAtPosition(position);
        boolean contMenu = true;

        String path = toCanonicalPath(selectedFile);

        // Returning false for "/.." and unselectable rows means no context menu is shown.
        if (selectedFile.getAbsolutePath().equals("/..") || unselectablePaths.contains(path)) {
            contMenu = false;
        } else {
            if (selectedFile.isDirectory()) {
                // Directories offer deselect only when parentCounts shows selected songs below
                // them; files show select or deselect in the fourth slot depending on their own
                // state.
                if (parentCounts.containsKey(path)) {
                    dialog.setItems(new String[]{playLabel, addToPlaylistLabel, deleteLabel, selectLabel, deselectLabel, uploadLabel});

                } else {
                    dialog.setItems(new String[]{playLabel, addToPlaylistLabel, deleteLabel, selectLabel, uploadLabel});
                }
            } else {
                dialog.setItems(new String[]{playLabel, addToPlaylistLabel, deleteLabel,
                        selectedPaths.contains(path) ? deselectLabel : selectLabel, uploadLabel});
            }
            dialog.setTitle(selectedFile.getName());
        }
        return contMenu;
    }

    @Override
    protected final void onSongThirdAction(int position, long id) {
        File f = selectedFile;

        // Directory deselection runs as a background task; a single file is deselected at once.
        if (f.isDirectory()) {
            new DeselectDirectoryTask(this, toCanonicalPath(f)).execute(f);

        } else {
            deselectFile(f);
        }
    }

    @Override
    protected final void onSongThirdRemoved(long id) {

        // Both branches only ask for confirmation here; the listeners carry out the deletion. A
        // file's dialog shows the title of the song found by its canonical path.
        if (selectedFile.isDirectory()) {
            ConfirmDialog dialog = new ConfirmDialog(getHostActivity(),
                    R.string.dlg_ttl_delete_directory_from_sd, R.string.dlg_msg_delete_directory_from_sd, (byte) 0);

            dialog.setOnConfirmListener(new DeleteDirectoryListener(this));
            dialog.show(new String[]{selectedFile.getName()});

        } else {
            try {
                Song song = PlaylistHelper.findSongByPath(getContentResolver(), selectedFile.getCanonicalPath());
                ConfirmDialog dialog = new ConfirmDialog(getHostActivity(),
                        R.string.dlg_delete_song_from_store_title, R.string.dlg_delete_song_from_store_msg, (byte) 0);
                dialog.setConfirmToast(R.string.toast_delete_song_from_store);
                dialog.setOnConfirmListener(new DeleteSongListener(this, song));
                dialog.show(new String[]{song.getTitle()});

            } catch (Exception e) {
                Logger.error(logTag, "Fail get canonical path to delete song file ", e);
            }
        }
    }

    @Override
    protected final void onSongAltAction(int position, long id) {
        File f = selectedFile;

        // As in onSongAction, the directory's songs are collected into a separate list, here
        // handed to DeselectDirectoryListener; a single file is enqueued directly.
        if (f.isDirectory()) {
            ArrayList newSelection = new ArrayList();
            Map dummy = new HashMap();
            SelectDirectoryTask task = new SelectDirectoryTask(this, newSelection, dummy,
                    toCanonicalPath(f));
            task.setOnCompleteListener(new DeselectDirectoryListener(this, newSelection));
            task.execute(f);

        } else {
            ArrayList songPaths = new ArrayList();
            try {
                // If canonicalisation fails the list stays empty and is still passed to enqueue.
                songPaths.add(f.getCanonicalPath());
            } catch (Exception e) {
                Logger.error(logTag, "Fail get canonical path for " + f.getAbsolutePath(), e);
            }
            PlaylistHelper.enqueue(getHostActivity(), songPaths);
        }
    }

    @Override
    protected final void onSongAltRemoved(long id) {
        try {
            // Looks up the song id by exact canonical path; with no matching row nothing is
            // opened.
            String[] projection = new String[] { "_id" };
            String selection = "path=?";
            String[] selectionArgs = new String[] { selectedFile.getCanonicalPath() };
            Cursor cur = getContentResolver().query(SongsTable.CONTENT_URI, projection, selection, selectionArgs, null);
            if (cur.getCount() == 0) {
                cur.close();
            } else {
                cur.moveToFirst();
                int songId = cur.getInt(0);
                cur.close();
                // EditTagsActivity receives the target kind 1, the song id and the current
                // encoding preference.
                Intent intent = new Intent(FileBrowserActivity.this, EditTagsActivity.class);
                intent.putExtra("edit target", 1);
                intent.putExtra("song", songId);
                intent.putExtra("encoding", encodingPref);
                startActivity(intent);
            }
        } catch (Exception e) {
            Logger.error(logTag, "Fail get canonical path for " + selectedFile.getAbsolutePath(), e);
        }
    }

    @Override
    protected final void performAction(int position, long id) {
        File f = selectedFile;

        if (f.isDirectory()) {
            // Songs are collected recursively and each is uploaded under "dirs/<name>" plus its
            // subpath. Example: directory "/s/Album", song "/s/Album/cd1/t.mp3": dif becomes
            // "/cd1/t.mp3", then "/cd1/", giving "dirs/Album/cd1/"; a song directly inside yields
            // "/" and uploads to "dirs/Album".
            ArrayList<String> songPaths = new ArrayList<>();
            Map dummy = new HashMap();
            collectFiles(f, songPaths, dummy);

            String uploadTargetDir = "dirs/" + f.getName();
            for (String s : songPaths) {
                String fileName = s.substring(s.lastIndexOf("/") + 1);
                String dif = s.replace(toCanonicalPath(f), "");
                dif = dif.replace(fileName, "");
                ForSharedUploadService.uploadToDir(getHostActivity(), s, uploadTargetDir + ("/".equals(dif) ? "" : dif));
            }
        } else {
            ForSharedUploadService.upload(getHostActivity(), toCanonicalPath(f));
        }
    }

    private void collectFiles(File dir, List result, Map dummy) {
        // Recurses into subdirectories in natural File order; addSelection fills the dummy map, so
        // the shared parentCounts is not touched, and duplicate paths are skipped.
        File[] files = dir.listFiles(fileFilter);
        if (files != null) {
            ArrayList<File> list = PlaylistHelper.filterFiles(getContentResolver(), files, musicDirsFilter);
            Collections.sort(list);
            for (final File f : list) {
                if (f.isDirectory()) {
                    collectFiles(f, result, dummy);
                } else {
                    try {
                        String path = f.getCanonicalPath();
                        if (!result.contains(path)) {
                            addSelection(result, dummy, f);
                        }
                    } catch (Exception e) {
                        Logger.error(logTag, "Fail get canonical path for " + dir.getAbsolutePath(), e);
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A Tracker session is open between onStart and onStop, and queued events are dispatched
        // when it starts.
        Tracker.startSession(this);
        Tracker.dispatch();
    }

    @Override
    protected void onStop() {
        Tracker.stopSession(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listing is reloaded on every resume, so changes made while the tab was hidden show
        // up.
        startLoading();
    }
}
