/*
 * onCreateView posts InitStep to the worker, which builds the FileBrowserManager and posts
 * OpenStartDir to the UI thread; that sets the directory and refreshes. Each refresh drops the
 * loader, so onCreateLoader builds a FileListLoader for the new directory, and onLoadFinished
 * wraps its files in a FileAdapter. Selection lives in the inherited selectedPaths plus per-folder
 * counts held by the file browser; taps change both on the worker, then the UI thread redraws and
 * broadcasts "UPDATE SELECTED SONGS". Song menu actions map a row to a canonical path and look the
 * song up in the library.
 */
package com.galrovex.nrg.player.library.browser.file.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galrovex.nrg.player.NrgApplication;
import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.library.browser.file.FileBrowserManager;
import com.galrovex.nrg.player.library.browser.file.listing.FileListData;
import com.galrovex.nrg.player.library.browser.file.listing.FileListLoader;
import com.galrovex.nrg.player.library.browser.ui.MusicLibraryTabFragment;
import com.galrovex.nrg.player.library.browser.ui.MusicLibraryTabFragment.MusicLibraryHost;
import com.galrovex.nrg.player.library.browser.ui.menu.SongContextMenu;
import com.galrovex.nrg.player.library.browser.ui.menu.SongInfoDialog;
import com.galrovex.nrg.player.library.lyrics.view.ui.ViewLyricsActivity;
import com.galrovex.nrg.player.library.songs.SongDatabase;
import com.galrovex.nrg.player.library.songs.SongInfo;
import com.galrovex.nrg.player.library.tags.ui.EditTagsActivity;
import com.galrovex.nrg.player.utils.DocumentFileUtils;
import com.galrovex.nrg.player.utils.EncodingUtils;
import com.galrovex.nrg.player.utils.ui.dialog.DialogCallback;
import com.galrovex.nrg.player.utils.ui.dialog.MessageDialog;
import com.galrovex.nrg.player.utils.ui.dialog.SpinnerDialog;
import com.galrovex.nrg.skins.ui.quickscroll.QuickScrollAdapter;
import com.galrovex.nrg.skins.utils.Callback;
import com.galrovex.nrg.skins.utils.ImageUtils;
import com.galrovex.nrg.skins.utils.Message2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The folders tab of the music library: lists the folders and music files of a directory, enters
 * folders, selects files and whole folders, plays a folder shuffled and shows a file's info and
 * lyrics. The older full copy of this tab is FileBrowserFragment.
 */
public final class BrowserFileUtils extends MusicLibraryTabFragment {

    /**
     * Null until InitStep runs on the worker; opening folders, selecting and shuffling all read
     * it, so they rely on InitStep having finished first.
     */
    FileBrowserManager fileBrowser;

    /**
     * The directory the loader reads and the title shown on the parent entry.
     */
    private String currentDir;

    /** Name of the folder just left, so that the parent's list scrolls back to it. */
    private String previousDirName;

    /** A file whose delete waits for the write permission. */
    private String pendingPath;

    public BrowserFileUtils() {
        tag = "FileBrowser";
    }

    /**
     * The tab position travels in the arguments bundle, which the framework keeps when it
     * recreates the fragment.
     */
    public static BrowserFileUtils newInstance(int tabPosition) {
        Bundle args = new Bundle();
        args.putInt("tab position", tabPosition);
        BrowserFileUtils fragment = new BrowserFileUtils();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        // The manager is built on the worker; the start directory opens on the UI thread after it.
        workerHandler.post(new InitStep(this));
        // Item 2 of the context menu selects every music file in the current folder.
        if (contextMenu != null) {
            contextMenu.setItemClickListener(2, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectAllFiles();
                }
            });
        }
        return rootView;
    }

    /**
     * These static helpers let the nested step classes reach the fragment's fields.
     */
    static String getStartDir(BrowserFileUtils fragment) {
        return fragment.fileBrowser.getStartDir();
    }

    /**
     * Sets the directory on the fragment and the file browser together, so the loader and later
     * folder walks agree, and marks the tab initialized.
     */
    static void setCurrentDir(BrowserFileUtils fragment, String path) {
        fragment.currentDir = path;
        fragment.fileBrowser.setCurrentDir(path);
        fragment.initialized = true;
    }

    static void refresh(BrowserFileUtils fragment) {
        // The loader reads the directory when it is built, so a new directory needs a new loader.
        FragmentActivity activity = fragment.getActivity();
        if (activity != null) {
            activity.getSupportLoaderManager().destroyLoader(fragment.getTitleRes());
        }
        // With no activity attached the loader is not dropped, but showTabContent still runs.
        fragment.showTabContent();
    }

    static void showMessage(BrowserFileUtils fragment, Message2 message) {
        FragmentActivity activity = fragment.getActivity();
        if (activity != null && ImageUtils.isActivityAlive(activity)) {
            // A message carries either text or a string resource code, and text is used when
            // present; nothing shows once the activity is gone.
            Toast.makeText(activity, message.text != null ? message.text
                    : activity.getString(message.code), Toast.LENGTH_SHORT).show();
        }
    }

    static void attachAdapter(BrowserFileUtils fragment, FileAdapter adapter) {
        fragment.setListAdapter(adapter);
    }

    @Override
    protected int getTitleRes() {
        // Used as the loader id, so each tab instance keeps its own loader.
        return hashCode();
    }

    @Override
    protected String getTabType() {
        return "file";
    }

    @Override
    protected void onWritePermissionGranted() {
        // pendingPath is cleared before the retry; if the delete fails again, removeFile stores
        // the path and asks for permission once more.
        if (pendingPath != null) {
            String path = pendingPath;
            pendingPath = null;
            removeFile(path);
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // previousDirName lets the loader report the position of the folder just left, which
        // onLoadFinished scrolls to.
        return new FileListLoader(getActivity(), currentDir, previousDirName);
    }

    @Override
    public void onLoadFinished(Loader loader, Object result) {
        FileListData data = (FileListData) result;
        // The loader's info message is shown even when no file list came back.
        if (data.getInfo() != null) {
            showMessage(this, data.getInfo());
        }
        if (listView == null || data.getFiles() == null) {
            return;
        }
        FileAdapter adapter = new FileAdapter(getActivity(), data.getFiles());
        attachAdapter(this, adapter);
        // The loader's position counts entries only and the shuffle row adds one row, so a folder
        // left at index 3 is selected at row 4.
        listView.setSelection(data.getPosition() + (adapter.shuffleRow ? 1 : 0));
        setSongCount(selectedPaths.size());
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileAdapter adapter = (FileAdapter) getListAdapter();
        // The shuffle row is the one row whose id is -1 (see FileAdapter).
        if (id == -1) {
            // the shuffle row plays every music file below the current folder in random order
            new ShuffleTask(this).execute();
            return;
        }
        File file = adapter.getFile(position);
        // Going up remembers the current folder's name so the parent list scrolls to it; a folder
        // tapped away from the right edge opens with no scroll target; files, and folders touched
        // on the right edge, toggle selection.
        if ("/..".equals(file.getAbsolutePath())) {
            previousDirName = new File(currentDir).getName();
            openDir(fileBrowser.getParentDir());
        } else if (file.isDirectory() && !touchingRightEdge) {
            previousDirName = null;
            openDir(file.getAbsolutePath());
        } else {
            toggleSelection(file);
        }
        Analytics.logEvent("file");
    }

    /**
     * A null path changes nothing.
     */
    private void openDir(String path) {
        if (path != null) {
            setCurrentDir(this, path);
            refresh(this);
        }
    }

    /** A file is selected or unselected; a folder (tapped on its right edge) with all its music. */
    private void toggleSelection(final File file) {
        // The canonical path is taken here so the worker and the adapter compare paths in the same
        // form.
        final String path = FileBrowserManager.canonicalPath(file);
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                if (file.isDirectory()) {
                    // A folder that already counts as parent of a selected path is cleared with
                    // everything under it; otherwise all its music is added, updating the parent
                    // counts.
                    if (fileBrowser.isParentPath(path)) {
                        fileBrowser.removeFilesRecursively(file, selectedPaths);
                    } else {
                        fileBrowser.collectMusicFiles(file, selectedPaths, fileBrowser.getParentCounts());
                    }
                } else if (selectedPaths.contains(path)) {
                    fileBrowser.removeFileWithParents(selectedPaths, file);
                } else {
                    FileBrowserManager.addFileWithParents(selectedPaths, fileBrowser.getParentCounts(), file);
                }
                // Views are changed only on the UI thread, after the worker has updated the
                // selection.
                postToUi(new Runnable() {
                    @Override
                    public void run() {
                        invalidateList();
                        setSongCount(selectedPaths.size());
                        skin.getContext().sendBroadcast(new Intent("UPDATE SELECTED SONGS"));
                    }
                });
            }
        });
    }

    /** Selects every music file the current folder lists. */
    private void selectAllFiles() {
        // Runs on the UI thread, unlike toggleSelection. The shuffle row is skipped because
        // getFile maps it to the entry after it, which comes up again on its own row; folders and
        // files already selected are skipped too.
        FileAdapter adapter = (FileAdapter) getListAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            File file = adapter.getFile(i);
            if (adapter.getItemId(i) != -1 && file.isFile()
                    && !selectedPaths.contains(FileBrowserManager.canonicalPath(file))) {
                FileBrowserManager.addFileWithParents(selectedPaths, fileBrowser.getParentCounts(), file);
            }
        }
        invalidateList();
        setSongCount(selectedPaths.size());
        skin.getContext().sendBroadcast(new Intent("UPDATE SELECTED SONGS"));
    }

    @Override
    protected boolean shouldShowActionMenu(SongContextMenu menu) {
        File file = ((FileAdapter) getListAdapter()).getFile(menu.getPosition());
        // Folders, the parent entry and the shuffle row get no song menu.
        if (menu.getSongId() == -1 || file.isDirectory()) {
            return false;
        }
        // The two items come back to addSongToNamedPlaylist, which tells them apart by their text.
        menu.addItem(getResources().getString(R.string.nrg_songContext_getInfo));
        menu.addItem(getResources().getString(R.string.nrg_songContext_lyrics));
        return true;
    }

    private String pathAt(int position) {
        // Goes through getFile, so the shuffle row's offset is taken out of the position.
        return FileBrowserManager.canonicalPath(((FileAdapter) getListAdapter()).getFile(position));
    }

    @Override
    public void addSongToPlaylist(int position, long id) {
        ArrayList<String> songs = new ArrayList<String>();
        songs.add(pathAt(position));
        songAdapter.addPathsToPlaylist(songs);
    }

    @Override
    public void addSongToNamedPlaylist(String item, long id) {
        // Here the id is the row position. Info loads the library song by path and lyrics its song
        // id, both asynchronously, each handing its result to a step class.
        String path = pathAt((int) id);
        if (getResources().getString(R.string.nrg_songContext_getInfo).equals(item)) {
            songRepository.getSongByPathAsync(getActivity(), path, new SongInfoStep(this));
        } else if (getResources().getString(R.string.nrg_songContext_lyrics).equals(item)) {
            songRepository.findSongIdAsync(getActivity(), path, new LyricsStep(this));
        }
    }

    /** The menu's song id is the row's position; the tag editor takes the song's library id. */
    @Override
    public void editSongTags(long id) {
        // With no library song for the path no editor opens; the editor gets the song's library id
        // and the current encoding.
        SongInfo song = SongDatabase.getSongByPath(getActivity(), pathAt((int) id));
        if (song != null) {
            Intent intent = new Intent(getActivity(), EditTagsActivity.class);
            intent.putExtra("edit target", 1);
            intent.putExtra("song", (int) song.getMediaId());
            intent.putExtra("encoding", EncodingUtils.getEncoding());
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void deleteSong(int position, long id) {
        final String path = pathAt(position);
        MessageDialog dialog = new MessageDialog(getActivity(), R.string.delete, R.string.dlg_delete_msg);
        dialog.setListener(new DialogCallback() {
            @Override
            public boolean onConfirm(String text) {
                return removeFile(path);
            }

            @Override
            public boolean onReject(String text) {
                return false;
            }
        });
        // formatMessage shows the dialog.
        dialog.formatMessage(new String[] { new File(path).getName() });
    }

    /** On a failed delete the file is kept and write permission is asked for; it is retried once granted. */
    private boolean removeFile(String path) {
        // The library song is looked up before the file is deleted. On success the path leaves the
        // selection with its parents' counts, the song, when found, goes to playItem, and the list
        // reloads.
        SongInfo song = SongDatabase.getSongByPath(getActivity(), path);
        boolean deleted = DocumentFileUtils.deleteFilePath(path);
        if (deleted) {
            if (selectedPaths.contains(path)) {
                fileBrowser.removeFileWithParents(selectedPaths, new File(path));
            }
            if (song != null) {
                playItem(song);
            }
            refresh(this);
        } else {
            pendingPath = path;
            requestWritePermission();
        }
        return deleted;
    }

    /**
     * The folder's entries, with a shuffle row after the parent entry. The shuffle row has id -1,
     * the others their position.
     */
    final class FileAdapter extends ArrayAdapter<File> implements QuickScrollAdapter {

        /**
         * True when the folder has any entry besides the parent entry; the shuffle row then sits
         * at shufflePosition, right after the parent entry or first.
         */
        final boolean shuffleRow;

        private final int shufflePosition;

        /**
         * Example: [/.., a, b] gives shufflePosition 1 and four rows, parent, shuffle, a, b; [/..]
         * alone or an empty list gives no shuffle row.
         */
        FileAdapter(Context context, List<File> files) {
            super(context, 0, files);
            boolean hasParent = !files.isEmpty() && "/..".equals(files.get(0).getAbsolutePath());
            shufflePosition = hasParent ? 1 : 0;
            shuffleRow = files.size() > shufflePosition;
        }

        File getFile(int position) {
            // Rows after the shuffle row shift back by one: with [/.., a, b], row 2 gives a and
            // row 3 gives b.
            return getItem(shuffleRow && position > shufflePosition ? position - 1 : position);
        }

        @Override
        public int getCount() {
            return super.getCount() + (shuffleRow ? 1 : 0);
        }

        @Override
        public long getItemId(int position) {
            return shuffleRow && position == shufflePosition ? -1 : position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (getItemId(position) == -1) {
                View row = skin.inflateLayout("music_library_list_item_shuffle");
                ((TextView) row.findViewById(skin.getIdResource("title"))).setText(skin.getStringByName("nrg_musicLibrary_shuffle_songs"));
                return row;
            }
            File file = getFile(position);
            String path = FileBrowserManager.canonicalPath(file);
            // A folder is highlighted when it is parent of a selected path, a file when its own
            // path is selected.
            boolean selected = file.isDirectory() ? fileBrowser.isParentPath(path) : selectedPaths.contains(path);
            View row = skin.inflateLayout(selected ? "file_browser_item_active" : "file_browser_item");
            boolean parentEntry = "/..".equals(file.getAbsolutePath());
            ((TextView) row.findViewById(skin.getIdResource("title"))).setText(parentEntry ? currentDir : file.getName());
            TextView count = (TextView) row.findViewById(skin.getIdResource("count"));
            if (count != null) {
                // The number comes from the file browser's per-folder counts; it stays blank at
                // zero and on the parent entry.
                int number = file.isDirectory() && !parentEntry ? fileBrowser.getParentCount(path) : 0;
                count.setText(number > 0 ? String.valueOf(number) : "");
            }
            return row;
        }

        @Override
        public String getSectionTitle(int position) {
            String name = getFile(position).getName();
            // The name's first letter in upper case, or empty for an empty name; the shuffle row
            // gets the letter of the entry after it.
            return TextUtils.isEmpty(name) ? "" : name.substring(0, 1).toUpperCase();
        }

        @Override
        public int getSectionIndex(int position) {
            // Each row is its own section.
            return position;
        }
    }

    /**
     * Builds the file browser and resolves the start directory, then hands the directory to a step
     * posted to the UI thread.
     */
    static final class InitStep implements Runnable {

        final BrowserFileUtils outer;

        InitStep(BrowserFileUtils activity) {
            this.outer = activity;
        }

        @Override
        public final void run() {
            // fileBrowser is assigned before anything is posted, because the posted step and later
            // file actions read it from the fragment.
            this.outer.fileBrowser = new FileBrowserManager(NrgApplication.getAppContext());
            // The start directory is resolved on the worker and carried to the UI step in the
            // posted object.
            final String startDir = BrowserFileUtils.getStartDir(this.outer);
            this.outer.postToUi(new OpenStartDir(this, startDir));
        }
    }

    /**
     * Second step of InitStep, posted to the UI thread with the start directory resolved
     * there.
     */
    static final class OpenStartDir implements Runnable {
        final InitStep    parent;
        final String    path;

        OpenStartDir(InitStep activity, String path) {
            this.parent = activity;
            this.path = path;
        }

        @Override
        public final void run() {
            // Runs on the UI thread, after fileBrowser has been assigned.
            BrowserFileUtils.setCurrentDir(this.parent.outer, this.path);
            BrowserFileUtils.refresh(this.parent.outer);
        }
    }

    /**
     * Confirm handler that starts playback of a ready song list under the given title.
     */
    static final class PlayConfirm implements DialogCallback {

        final BrowserFileUtils   outer;

        final String             title;

        final ArrayList         songs;

        final MusicLibraryHost host;

        PlayConfirm(BrowserFileUtils activity, ArrayList songs2, MusicLibraryHost host2, String title2) {
            this.outer = activity;
            this.songs = songs2;
            this.host = host2;
            this.title = title2;
        }

        @Override
        public final boolean onReject(String text) {
            return false;
        }

        /**
         * An empty list shows no_tracks_found while the activity is alive instead of playing;
         * otherwise the host gets the list and the title. True is returned either way.
         */
        @Override
        public final boolean onConfirm(String text) {
            if (songs.size() == 0) {
                FragmentActivity activity = outer.getActivity();
                if (activity != null && ImageUtils.isActivityAlive(activity)) {
                    Toast.makeText(activity, R.string.no_tracks_found, Toast.LENGTH_SHORT).show();
                }
            } else if (host != null) {
                host.startPlayback(songs, 0, 1, title);
            }
            return true;
        }
    }

    /**
     * Opens the lyrics screen for a song id passed in as the result.
     */
    static final class LyricsStep extends Callback {

        final BrowserFileUtils   outer;

        LyricsStep(BrowserFileUtils activity) {
            this.outer = activity;
        }

        @Override
        public final void onResult(Object object) {
            // The result is the song's id as a Long, sent to the lyrics screen under "song id".
            Long id = (Long) object;
            Intent i = new Intent(outer.getActivity(), ViewLyricsActivity.class);
            i.putExtra("song id", id);
            outer.startActivity(i);
            Analytics.logEvent("file");
        }
    }

    /**
     * Receives the loaded SongInfo, which may be null, and posts the dialog work to the UI thread.
     */
    static final class SongInfoStep extends Callback {

        final BrowserFileUtils   outer;

        SongInfoStep(BrowserFileUtils activity) {
            this.outer = activity;
        }

        @Override
        public final void onResult(Object object) {
            // The song may be null; the dialog work is posted to the UI thread.
            final SongInfo song = (SongInfo) object;
            this.outer.postToUi(new ShowSongInfo(this, song));
        }
    }

    /**
     * Runs on the UI thread and shows either the song info dialog or a cant_open message.
     */
    static final class ShowSongInfo implements Runnable {
        final SongInfoStep    parent;
        final SongInfo    song;

        ShowSongInfo(SongInfoStep activity, SongInfo song) {
            this.parent = activity;
            this.song = song;
        }

        @Override
        public final void run() {
            if (this.song != null) {
                new SongInfoDialog(this.parent.outer.getActivity(), this.song).show();
            } else {
                BrowserFileUtils.showMessage(this.parent.outer, new Message2(this.parent
                        .outer.getResources().getString(R.string.cant_open)));
            }
        }
    }

    /**
     * Click handler that re-attaches the list's current adapter.
     */
    static final class ReattachAdapter implements View.OnClickListener {

        final BrowserFileUtils   fragment;

        ReattachAdapter(BrowserFileUtils fileFragment) {
            this.fragment = fileFragment;
        }

        @Override
        public final void onClick(View v) {
            // Setting the same adapter again makes the list rebuild its rows.
            BrowserFileUtils.attachAdapter(this.fragment, (BrowserFileUtils.FileAdapter) this.fragment
                    .getListAdapter());
            Analytics.logEvent("file");
        }
    }

    /**
     * Collects every music file under the current directory in the background, shuffles the list and
     * starts playback of it.
     */
    static final class ShuffleTask extends AsyncTask {

        final BrowserFileUtils      outer;

        private SpinnerDialog   dialog;

        /**
         * The dialog is built here, so this task must be created while the fragment is attached to an
         * activity.
         */
        ShuffleTask(BrowserFileUtils activity) {
            // The spinner is built from getActivity, which is why the fragment must be attached
            // here.
            this.outer = activity;
            this.dialog = new SpinnerDialog(this.outer.getActivity(),
                    R.string.please_wait);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            ArrayList files = new ArrayList();
            // A fresh list and a throwaway count map are passed, so the walk leaves the selection
            // and its counts alone.
            this.outer.fileBrowser.collectMusicFiles(new File(
                    this.outer.fileBrowser.getCurrentDir()), files,
                    new HashMap());
            Collections.shuffle(files);
            return files;
        }

        @Override
        protected final void onPostExecute(Object result) {
            ArrayList files = (ArrayList) result;
            // A cancelled task plays nothing.
            if (!this.isCancelled()) {
                this.outer.listView.invalidateViews();
                this.dialog.dismissDialog();
                if (this.outer.getActivity() != null) {
                    // The activity must implement MusicLibraryHost or the cast throws; the current
                    // directory's path becomes the playback title.
                    final MusicLibraryHost host = (MusicLibraryHost) this.outer.getActivity();
                    if (host != null) {
                        host.startPlayback(files, 0, 1, this.outer.fileBrowser
                                .getCurrentDir());
                    }
                }
            }
        }

        @Override
        protected final void onPreExecute() {
            // The spinner shows on the UI thread before the folder walk starts.
            this.dialog.show2();
        }
    }
}
