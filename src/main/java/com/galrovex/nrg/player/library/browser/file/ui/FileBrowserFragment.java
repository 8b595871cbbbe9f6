/*
 * Shows a browsable folder list in the music library and lets the user select, play, queue, tag
 * and delete songs by their file paths. Directory contents come from a FileListLoader keyed by the
 * fragment's hash code. showSelectionMenu resets that loader whenever currentDir differs from the
 * directory last shown, and onLoadFinished fills FileListAdapter, which inserts an optional
 * shuffle row and picks one of eleven row types from selection, playback and processing state.
 * Recursive song collection for folder selection, queueing and folder playback runs on
 * workerHandler through SelectionTask subclasses, while shuffle and folder deletion use AsyncTask.
 * Context actions read contextFile, which isSelectionAllowed sets when the item dialog opens, and
 * failed deletions wait in the pending fields until onPermissionGranted retries them.
 */
package com.galrovex.nrg.player.library.browser.file.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galrovex.nrg.player.NrgApplication;
import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.LibraryAnalytics;
import com.galrovex.nrg.player.library.browser.file.FileBrowserManager;
import com.galrovex.nrg.player.library.browser.file.loader.FileListLoader;
import com.galrovex.nrg.player.library.browser.file.loader.FileListResult;
import com.galrovex.nrg.player.library.browser.ui.MusicLibraryTabFragment;
import com.galrovex.nrg.player.library.browser.ui.dialog.BrowserDialog;
import com.galrovex.nrg.player.library.browser.ui.dialog.SongInfoDialog;
import com.galrovex.nrg.player.library.lyrics.view.ui.ViewLyricsActivity;
import com.galrovex.nrg.player.library.model.Song;
import com.galrovex.nrg.player.library.playback.prefs.MediaStoreHelper;
import com.galrovex.nrg.player.library.tags.ui.EditTagsActivity;
import com.galrovex.nrg.player.utils.AppLog;
import com.galrovex.nrg.player.utils.CacheUtils;
import com.galrovex.nrg.player.utils.FileOperations;
import com.galrovex.nrg.player.utils.db.MediaStoreContract;
import com.galrovex.nrg.player.utils.ui.ListScrollHelper;
import com.galrovex.nrg.player.utils.ui.LoaderHelper;
import com.galrovex.nrg.player.utils.ui.ProgressDialogFactory;
import com.galrovex.nrg.player.utils.ui.dialog.ActionListener;
import com.galrovex.nrg.player.utils.ui.dialog.ConfirmDialog;
import com.galrovex.nrg.player.utils.ui.dialog.ProgressDialog;
import com.galrovex.nrg.skins.ui.quickscroll.QuickScrollSection;
import com.galrovex.nrg.skins.utils.ErrorInfo;
import com.galrovex.nrg.skins.utils.ImageUtils;
import com.galrovex.nrg.skins.utils.ResultCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileBrowserFragment extends MusicLibraryTabFragment {
    /**
     * Directory of the last load result that was scrolled into place; onLoadFinished and
     * showSelectionMenu compare it with the new directory so a reload of the same folder neither
     * resets the loader nor jumps the scroll position.
     */
    private String displayedDir;

    /**
     * The tab index is stored under the "tab position" argument key, so it survives the framework
     * recreating the fragment from its arguments.
     */
    public static FileBrowserFragment newInstance(int index) {
        FileBrowserFragment f = new FileBrowserFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("tab position", index);
        f.setArguments(args);

        return f;
    }

    public FileBrowserFragment() {
        logTag = "FileBrowser";
    }

    /**
     * Stays null until the worker task in initBrowser builds it, so UI code that may run earlier,
     * such as canEnableActions and saveFirstVisible, checks for null first.
     */
    private FileBrowserManager fileBrowserManager;
    /**
     * Row the item dialog was opened on, set by isSelectionAllowed; every context handler (tags,
     * queue, info, lyrics, delete) reads it, so it must be set before any of them runs.
     */
    private File contextFile;
    /**
     * currentDir is the folder the next load should show, and previousDir is the name handed to
     * FileListLoader alongside it; both are read only when onCreateLoader builds a new loader.
     */
    private String currentDir;
    private String previousDir;
    /**
     * Targets of a deletion that failed and is waiting for write permission; onPermissionGranted
     * retries pendingSong first, otherwise pendingDirectory, then clears them.
     */
    private Song pendingSong;
    private int pendingPosition;
    private File pendingDirectory;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The superclass builds the skinned root view; browsing starts asynchronously afterwards,
        // so the list is empty until the first load finishes.
        rootView = (ViewGroup)super.onCreateView(inflater, container, savedInstanceState);

        initBrowser();

        return rootView;
    }

    /**
     * Builds the manager and reads the start directory on the worker thread, then hops back to the
     * UI thread to open it, because openDirectory touches views and the loader.
     */
    private void initBrowser() {
        workerHandler.post(new Runnable() {
            public void run() {
                fileBrowserManager = new FileBrowserManager(NrgApplication.getAppContext());

                final String startDir = getStartDir();

                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        openDirectory(startDir);
                        // Set only after the first directory has been requested, so waitForInit in
                        // scheduleRefresh cannot pass before fileBrowserManager exists.
                        tabInitialized = true;
                    }
                });
            }
        });
    }

    private String getStartDir() {
        return fileBrowserManager.getStartDirectory();
    }


    /**
     * Drives the directory loader: when the requested folder differs from the one on screen (or
     * nothing is shown yet), the loader with this fragment's id is reset first so initLoader
     * builds a fresh FileListLoader for currentDir.
     */
    @Override
    protected void showSelectionMenu() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (displayedDir == null || !displayedDir.equals(currentDir)) {
                LoaderHelper.resetLoader(activity, getMenuResId());
            }
            LoaderHelper.initLoader(activity, getMenuResId(), null, this);
        }
    }

    /**
     * Requests the first directory and wires context-menu button 2 as "select all", which acts
     * only on the rows of the adapter currently shown.
     */
    private void openDirectory(String startDir) {
        navigateTo(startDir);
        contextMenu.setButtonText(2, R.string.select_all);
        contextMenu.setButtonListener(2, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileListAdapter files = (FileListAdapter)getAdapter();
                selectAllItems(files);

                LibraryAnalytics.trackSelectAll(
                        getDataSource());
            }
        });
    }

    /**
     * Both fields must be set before showSelectionMenu, since onCreateLoader reads them when the
     * loader is rebuilt; goToParent passes the name of the folder being left, navigateTo passes
     * null.
     */
    private void setDirectory(String directoryPath, String previousDirName) {
        currentDir = directoryPath;
        previousDir = previousDirName;
        showSelectionMenu();
    }

    /**
     * An id of -1 comes only from the shuffle row (see FileListAdapter.getItemId), so that row
     * plays the folder in random order instead of opening an entry.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        if (l == -1) {
            shuffleFolder();
        } else {
            File file = (File)listView.getItemAtPosition(position);
            if (file != null) {
                // Folders still being collected by a SelectionTask are ignored; the row is only
                // shown pressed so a second task cannot start on the same folder.
                if (fileBrowserManager.isBusy(file)) {
                    view.setPressed(true);
                } else {
                    openEntry(file);
                }
            }
        }
    }

    /**
     * The synthetic "/.." row always goes up. Otherwise an edge touch chooses the action: right
     * edge on a folder selects the whole folder, left edge plays the entry, and a plain tap enters
     * a folder or toggles a single file's selection.
     */
    private void openEntry(File file) {
        if ("/..".equals(file.getAbsolutePath())) {
            goToParent();
        } else {
            if (rightEdgeTouched && file.isDirectory()) {
                selectDirectory(file);
            } else if (leftEdgeTouched) {
                openFile(file);
            } else if (file.isDirectory()) {
                enterDirectory(file);
            } else {
                selectFile(file);
            }

            refreshSelectionCount();
        }
    }

    /**
     * Toggles one file by its canonical path, since selectedSongPaths holds canonical paths; if
     * the path cannot be resolved the error is logged, the selection is left unchanged, and the
     * views are still refreshed.
     */
    private void selectFile(File file) {
        try {
            String path = file.getCanonicalPath();
            if (selectedSongPaths.contains(path)) {
                fileBrowserManager.unselectFile(selectedSongPaths, file, true);
            } else {
                fileBrowserManager.selectFile(selectedSongPaths, fileBrowserManager.getSelectedDirs(), file, true);
            }

            // Announces the changed selection to other parts of the app as soon as a single file
            // is toggled, unlike folder tasks, which broadcast only once every task has finished.
            skinInflater.getAppContext().sendBroadcast(new Intent("UPDATE SELECTED SONGS"));
        } catch (Exception e) {
            AppLog.error(logTag, "Fail get canonical path for " + file.getAbsolutePath(), e);
        }

        refreshViews();

        LibraryAnalytics.trackSelect(getDataSource());
    }

    /**
     * The name of the first visible row is remembered before leaving, which lets the manager
     * restore the scroll position when the user comes back up.
     */
    private void enterDirectory(File file) {
        fileBrowserManager.rememberFirstVisible(firstVisibleName(-1));
        navigateTo(file.getAbsolutePath());
    }

    private void navigateTo(String directoryPath) {
        setDirectory(directoryPath, null);
    }

    /**
     * A folder that already has selected songs is unselected through SongAddTask; otherwise its
     * songs are collected into selectedSongPaths in the background.
     */
    private void selectDirectory(File file) {
        if (fileBrowserManager.hasSelectedSongs(file)) {
            (new SongAddTask(pathOf(file))).start(file);
        } else {
            // The selection mode becomes 2 with an empty value when other songs are already
            // selected, and 1 with this folder's path when this folder is the first thing
            // selected.
            if (selectedSongPaths.size() > 0) {
                updateSelectionMode(2, "");
            } else {
                updateSelectionMode(1, pathOf(file));
            }
            (new SelectTask(selectedSongPaths, fileBrowserManager.getSelectedDirs(), pathOf(file))).start(file);
        }

        LibraryAnalytics.trackSelect(getDataSource());
    }

    /**
     * A null parent path means there is nothing above the current folder, and the tap is ignored.
     */
    private void goToParent() {
        String directoryPath = fileBrowserManager.getParentPath();
        if (directoryPath != null) {
            setDirectory(directoryPath, fileBrowserManager.getCurrentDirName());
        }
    }

    /**
     * Collects every song under the current folder, shuffles the list, and plays it from index 0.
     * The progress dialog is created when the task object is built, so getActivity() must be
     * non-null at that moment.
     */
    private void shuffleFolder() {
        new AsyncTask() {
            private ProgressDialog progressDialog = new ProgressDialog(
                    getActivity(), R.string.please_wait);

            @Override
            protected Object doInBackground(Object[] objects) {
                return loadSongs(objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                onSongsLoaded((ArrayList) o);
            }

            protected ArrayList<String> loadSongs(Object... owners) {
                ArrayList<String> mPlayingTracks;
                mPlayingTracks = new ArrayList<>();
                // collectSongs is given a throwaway directory map, so the shuffle walk leaves the
                // user's selected-directory state untouched.
                fileBrowserManager.collectSongs(new File(
                                fileBrowserManager.getCurrentPath()), mPlayingTracks,
                        new HashMap<String, Integer>()
                );
                Collections.shuffle(mPlayingTracks);
                return mPlayingTracks;
            }

            protected void onSongsLoaded(ArrayList<String> mPlayingTracks) {
                // A cancelled task skips everything, including dismissing the dialog; playback
                // starts only if the fragment is still attached and callbacks exist.
                if (!isCancelled()) {
                    listView.invalidateViews();
                    progressDialog.dismiss();
                    
                    Activity activity = getActivity();
                    if (activity != null) {
                        TabCallbacks listener = requireCallbacks();
                        if (listener != null) {
                            // Starting index 0 on an already shuffled list, so the first song is
                            // random; "folders-file-shuffle" and the current path identify the
                            // playback source.
                            listener.playSongs(mPlayingTracks,
                                    0, "folders-file-shuffle", 1,
                                    fileBrowserManager.getCurrentPath());
                        }
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }
        }.execute(1);
    }


    @Override
    protected boolean canEnableActions() {
        // Actions stay enabled before the manager exists; after that they follow isReady, which
        // turns false while folder tasks are running.
        return fileBrowserManager == null ? true : fileBrowserManager.isReady();
    }

    /**
     * Collects every song under a folder into the given lists. With selectedSongPaths it extends
     * the user's selection; with fresh lists (queue, play folder) it only gathers paths and
     * reports them through the listener.
     */
    private class SelectTask extends SelectionTask {
        private List<String> selectedFiles;
        private Map<String, Integer> selectedDirs;
        private ActionListener listener;

        public SelectTask(List<String> selectedFiles, Map<String, Integer> selectedDirs, String selectDir) {
            setSelectDir(selectDir);
            this.selectedFiles = selectedFiles;
            this.selectedDirs = selectedDirs;
        }

        /**
         * Optional; when set, onConfirm is invoked on the UI thread after collection, which is
         * when the lists passed to the constructor are complete.
         */
        public void setListener(ActionListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onFinished() {
            if (listener != null) {
                listener.onConfirm("");
            }
            refreshSelectionCount();

            super.onFinished();
        }

        @Override
        public Integer selectInBackground(File directory) {
            // Runs on the worker thread and writes into lists that are shared with the UI; the
            // return value is not used by SelectionTask.
            fileBrowserManager.collectSongs(directory, selectedFiles, selectedDirs);
            return 0;
        }
    }

    /**
     * Despite its name, removes a folder's songs from the selection; selectDirectory uses it when
     * the tapped folder already has selected songs.
     */
    private class SongAddTask extends SelectionTask {
        public SongAddTask(String selectDir) {
            setSelectDir(selectDir);
        }

        @Override
        protected Integer selectInBackground(File directory) {
            fileBrowserManager.unselectDirectory(directory, selectedSongPaths);
            return 0;
        }

        @Override
        protected void onFinished() {
            refreshSelectionCount();

            super.onFinished();
        }
    }

    /**
     * Shared life cycle for background folder work. start() marks the folder as processing on the
     * UI thread, runs selectInBackground on workerHandler, then calls onFinished back on the UI
     * thread; subclasses must call super.onFinished so the processing mark is cleared.
     */
    private abstract class SelectionTask {
        private String selectDir;

        protected void setSelectDir(String selectDir) {
            this.selectDir = selectDir;
        }

        /**
         * Marking the folder first makes dirType report type 4 (spinner, pressed row) and makes
         * onItemClick and isSelectionAllowed refuse it until the task ends.
         */
        protected void reset() {
            fileBrowserManager.startProcessing(selectDir);

            setControlsEnabled(false);

            listView.invalidateViews();
        }

        /**
         * Controls are re-enabled and the selection broadcast is sent only when the manager
         * reports that every running task is done, so overlapping folder tasks produce a single
         * broadcast at the end.
         */
        protected void onFinished() {
            FileListAdapter files = (FileListAdapter)getAdapter();
            if (files != null) {
                files.notifyDataSetChanged();
            }

            fileBrowserManager.finishProcessing(selectDir);

            if (fileBrowserManager.allTasksFinished()) {
                setControlsEnabled(true);

                Context context = skinInflater.getAppContext();
                if (context != null) {
                    context.sendBroadcast(new Intent("UPDATE SELECTED SONGS"));
                }
            }
        }

        /**
         * Order matters: reset must run on the caller's (UI) thread before the work is queued,
         * otherwise the row would not show its busy state while collection runs.
         */
        public void start(final File directory) {
            reset();

            // Work runs on the worker handler, the result is delivered on the UI thread
            workerHandler.post(new Runnable() {
                public void run() {
                    selectInBackground(directory);
                    runOnUi(new Runnable() {
                        public void run() {
                            onFinished();
                        }
                    });
                }
            });
        }

        protected abstract Integer selectInBackground(File directory);
    }

    /**
     * Deletes a folder on an AsyncTask thread behind a progress dialog, then reloads the listing;
     * a failure inside deleteDirectory requests write permission instead of reporting an error
     * here.
     */
    private class DeleteTask extends AsyncTask {
        private ProgressDialog progressDialog;
        private File directory;
        private int position;

        @Override
        protected Object doInBackground(Object[] objects) {
            return deleteInBackground((Integer[])objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onTaskFinished((Integer)o);
        }

        public DeleteTask(File directory, int position) {
            this.directory = directory;
            this.position = position;
        }

        protected Integer deleteInBackground(Integer[] integers) {
            // The result of deleteDirectory is not passed on; null reaches onTaskFinished, which
            // ignores it.
            deleteDirectory(directory, position);
            return null;
        }

        protected void onTaskFinished(Integer success) {
            // Reloading through showSelectionMenu refreshes the folder after the deletion; the
            // dialog built in onPreExecute is always dismissed here.
            showSelectionMenu();

            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialogFactory.create(
                    getHostActivity(), R.string.please_wait, "");
            progressDialog.show();

        }
    }

    /**
     * Canonical path through the manager, the same form as the paths in selectedSongPaths and the
     * manager's directory state.
     */
    public static String pathOf(File file) {
        return FileBrowserManager.canonicalPath(file);
    }

    private void refreshSelectionCount() {
        updateSelectionCount(selectedSongPaths.size());
    }

    /**
     * Selects every plain file in the visible list that is not already selected; folders are
     * skipped, and a file whose canonical path fails is logged and skipped while the loop goes on.
     */
    private void selectAllItems(ArrayAdapter<File> adapter) {
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                try {
                    String path = adapter.getItem(i).getCanonicalPath();
                    if (adapter.getItem(i).isFile() && !selectedSongPaths.contains(path)) {
                        fileBrowserManager.selectFile(selectedSongPaths, fileBrowserManager.getSelectedDirs(), adapter.getItem(i), true);
                    }
                } catch (Exception e) {
                    AppLog.error(logTag, "Fail get canonical path for " + adapter.getItem(i).getAbsolutePath(), e);
                }
            }
            ((FileListAdapter)getAdapter()).notifyDataSetChanged();

            refreshSelectionCount();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        scheduleRefresh();
    }

    /**
     * Runs off the UI thread because waitForInit blocks until the first directory has been opened;
     * the selection is saved before onSelectionChanged updates the UI.
     */
    @Override
    protected void scheduleRefresh() {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                waitForInit();

                persistSelection();

                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        onSelectionChanged();
                    }
                });
            }
        });

    }

    /**
     * The fragment's identity hash is used as the loader id, so showSelectionMenu's reset and init
     * always address the same loader for this instance.
     */
    @Override
    protected int getMenuResId() {
        return hashCode();
    }

    @Override
    public void onDestroy() {
        saveFirstVisible();

        super.onDestroy();
    }

    /**
     * Saves the first visible row's name so the scroll position can be restored after a
     * configuration change or a new fragment instance; skipped if the manager was never built.
     */
    protected void saveFirstVisible() {
        if (fileBrowserManager != null) {
            fileBrowserManager.storeFirstVisible(firstVisibleName(-1));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        saveFirstVisible();

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Writes the in-memory selection through the manager; called from scheduleRefresh on the
     * worker thread.
     */
    private void persistSelection() {
        if (selectedSongPaths != null) {
            fileBrowserManager.saveSelection(selectedSongPaths);
        }
    }

    /**
     * Built whenever the loader is (re)created, so it always sees the currentDir and previousDir
     * set by the latest setDirectory call.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new FileListLoader(
                getContext(), currentDir, previousDir);
    }

    /**
     * Applies a finished directory listing. Errors are shown first, and currentDir takes the
     * directory the loader reports, which can differ from the one requested.
     */
    @Override
    public void onLoadFinished(Loader loader, Object d) {
        FileListResult result = (FileListResult) d;
        showError(result.getError());
        currentDir = result.getDirectory();

        // Without a list view or file list only the error and currentDir are applied, leaving the
        // manager's current path and the adapter untouched.
        if (listView == null || result.getFiles() == null) {
            return;
        }

        // Updated before the adapter is filled, since row binding and the shuffle action read the
        // manager's current path.
        fileBrowserManager.setCurrentPath(result.getDirectory());
         
        FileListAdapter adapter = (FileListAdapter)listView.getAdapter();
        if (adapter == null) {
            adapter = createAdapter(result);
            setAdapter(adapter);
        } else {
            adapter.replaceItems(result.getFiles());                 
        }

        // Scrolling happens only when the directory changed, so reloads of the same folder (after
        // deletions or selection changes) keep the user's position.
        if (displayedDir == null || !displayedDir.equals(result.getDirectory())) {
            // The shuffle row shifts file rows down by one; for example a previous position of 4
            // with shuffle on selects row 5.
            int position = result.getPreviousPosition() + (shuffle ? 1 : 0);
         
            listView
                    .setSelection(position);
            displayedDir = result.getDirectory();
         
            ListScrollHelper.apply(listView, skinInflater);
        }
    }

    /**
     * Builds the skinned adapter over the loaded files, clearing any adapter already attached to
     * the list first.
     */
    @NonNull
    private FileListAdapter createAdapter(FileListResult result) {
        FileListAdapter adapter;adapter = (FileListAdapter)listView.getAdapter();
        if (adapter != null) {
            adapter.clear();
        }

        adapter = new FileListAdapter(
                skinInflater.getSkinContext(),
                skinInflater.getLayoutId("file_browser_item"),
                skinInflater.getId("title"),
                result.getFiles());
        return adapter;
    }

    /**
     * Returns true when there was an error to report; the toast is posted to the UI thread and
     * shown only while the activity is alive, so a detached fragment reports nothing.
     */
    private boolean showError(final ErrorInfo error) {
        if (error != null) {
            final Activity activity = getActivity();

            if (activity != null && ImageUtils.isAlive(activity)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            return true;
        }

        return false;
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Holds the current folder's files with an optional shuffle row inserted in front of them or
     * after "/..". Adapter positions include that row, while the underlying list does not, and
     * toListIndex translates between the two.
     */
    private class FileListAdapter extends ArrayAdapter implements QuickScrollSection {
        /**
         * showShuffle and shufflePosition are recomputed by updateShuffle whenever the items
         * change, and the filter turns shuffle off while a search is active.
         */
        private boolean showShuffle = true;
        private int shufflePosition = 1;
        /**
         * Unfiltered copy of the folder listing; it is guarded by its own lock because
         * performFiltering reads it on the filter's background thread.
         */
        private final List<File> allFiles = new ArrayList<>();
        /**
         * Drawable ids for the pause overlay on the currently playing row, resolved once from the
         * skin.
         */
        private int pauseMask;
        private int selectedPauseMask;
        private Filter filter;

        public FileListAdapter(Context context, int resource,
                               int textViewResourceId, List<File> objects) {
            super(context, resource, textViewResourceId, objects);

            updateShuffle(objects);
                
            // The full list must be filled before createFilter can be used, since an empty
            // constraint restores the list from allFiles.
            synchronized (allFiles) {
                allFiles.addAll(objects);
            }
            createFilter();

            pauseMask = skinInflater.getDrawableId("drawableleft_ml_pause_mask");
            selectedPauseMask = skinInflater.getDrawableId("drawableleft_ml_pause_selected_mask");
        }

        /**
         * Swaps in a new listing with change notification turned off, so the clear and addAll
         * produce a single notifyDataSetChanged at the end instead of several redraws.
         */
        private void replaceItems(List<File> newItems) {
            setNotifyOnChange(false);

            clear();

            addAll(newItems);

            synchronized (allFiles) {
                allFiles.clear();
                allFiles.addAll(newItems);
            }

            updateShuffle(newItems);

            notifyDataSetChanged();
        }

        /**
         * Filtering runs on a background thread, which is why allFiles is read only under its
         * lock; results are applied on the UI thread by publishing them into the adapter.
         */
        private void createFilter() {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<File> filteredData = new ArrayList<>();

                    // An empty constraint shows the full list again and recomputes whether the
                    // shuffle row belongs.
                    if (constraint == null || constraint.toString().length() <= 0) {
                        updateShuffle(allFiles);

                        synchronized (allFiles) {
                            filteredData.addAll(allFiles);
                        }
                    }
                    else {
                        // Matching is a case-insensitive substring test on the file name; for
                        // example "roc" keeps "Rock Hits" and "baroque.mp3".
                        showShuffle = false;

                        String filterString = constraint.toString().toLowerCase();

                        synchronized (allFiles) {
                            for (File file : allFiles) {
                                if (file.getName().toLowerCase().contains(filterString)) {
                                    filteredData.add(file);
                                }
                            }
                        }

                        // The "/.." entry is named "..", so a search would usually drop it; it is
                        // put back at the front so the user can still go up while filtering, and
                        // the size check keeps isParentEntry from reading an empty list.
                        if (fileBrowserManager.hasParent()
                                && (filteredData.size() == 0 || !isParentEntry(filteredData))) {
                            filteredData.add(0, new File("/.."));
                        }
                    }

                    FilterResults results = new FilterResults();
                    results.values = filteredData;
                    results.count = filteredData.size();
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Published items bypass the shuffle logic: showShuffle stays as
                    // performFiltering left it.
                    List<File> filteredData = (List<File>) results.values;
                    clear();
                    if (filteredData != null) {
                        for (File path : filteredData) {
                            add(path);
                        }
                    }
                }
            };
        }

        // The shuffle row goes first, or right after the "/.." entry when there is one
        private void updateShuffle(List<File> objects) {
            // Shuffle needs something to play: the list must hold two or more entries, or one
            // entry that is not "/..". The short-circuit order means isParentEntry is reached only
            // when the list is known to be non-empty.
            showShuffle = shuffle && objects != null
                    && (objects.size() > 1 || (objects.size() == 1 && !isParentEntry(objects)));
            if (showShuffle) {
                // For ["/..", a.mp3] the shuffle row goes at position 1, after the parent row; for
                // [a.mp3, b.mp3] it goes at 0.
                shufflePosition = !isParentEntry(objects) ? 0 : 1;
            }
        }

        /**
         * Reads element 0, so callers must rule out an empty list first.
         */
        private boolean isParentEntry(List<File> objects) {
            return objects.get(0).getAbsolutePath().equals("/..");
        }

        /**
         * Row type codes: 10 shuffle; 0/2 file selected/unselected, 8/6 the same while playing;
         * 1/3 folder selected/unselected, 7/5 the same while playing; 4 folder being processed; 9
         * the parent row. getViewTypeCount returns 11 to cover 0 to 10.
         */
        @Override
        public int getItemViewType(int i) {
            // Positions past the end fall back to type 2, the plain unselected-file layout.
            if (i >= getCount()) {
                return 2;
            }

            if (isShuffleItem(i)) {
                return 10;
            }

            File file = getFile(i);
            boolean parentDir = false;
            String path = file.getAbsolutePath();
            if (path.equals("/..")) {
                parentDir = true;
            } else {
                try {
                    path = file.getCanonicalPath();
                } catch (Exception e) {
                    AppLog.error(logTag, "Fail get canonical path for " + file.getPath(), e);
                }
            }

            // "/.." keeps its raw path, while other entries are compared by canonical path; if
            // canonicalisation fails, the absolute path is used and the error is logged.
            return file.isDirectory() ?
                    dirType(parentDir, path)
                    : fileType(path);
        }

        /**
         * A playing file maps to 8 when selected and 6 when not; otherwise 0 when selected and 2
         * when not.
         */
        private int fileType(String path) {
            int type = 0;
            if (isCurrentlyPlaying(path, false)) {
                type = selectedSongPaths.contains(path) ? 8 : 6;
            } else {
                if (!selectedSongPaths.contains(path)) {
                    type = 2;
                }
            }
            return type;
        }

        /**
         * Processing wins over every other state, then playback (7 selected, 5 not), then the
         * parent row (9), then plain folders (1 selected, 3 not).
         */
        private int dirType(boolean parentDir, String path) {
            int type = 1;
            if (fileBrowserManager.isProcessing(path)) {
                type = 4;
            } else if (isCurrentlyPlaying(path, true)) {
                if (fileBrowserManager.isDirectorySelected(path)) {
                    type = 7;
                } else {
                    type = 5;
                }
            } else {
                if (parentDir) {
                    type = 9;
                } else if (!fileBrowserManager.isDirectorySelected(path)) {
                    type = 3;
                }
            }
            return type;
        }

        /**
         * Maps the adapter position to the underlying list, so the shuffle row's position returns
         * the first list entry instead of failing.
         */
        public File getFile(int i) {
            return (File)super.getItem(toListIndex(i));
        }

        @Override
        public Object getItem(int i) {
            return getFile(i);
        }

        /**
         * -1 marks the shuffle row for onItemClick and isSelectionAllowed.
         */
        @Override
        public long getItemId(int i) {
            return isShuffleItem(i) ? -1 : super.getItemId(i);
        }

        @Override
        public int getViewTypeCount() {
            return 11;
        }

        /**
         * One extra position is reported while the shuffle row is shown.
         */
        @Override
        public int getCount() {
            return (showShuffle ? 1 : 0) + super.getCount();
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        /**
         * Recycled views are reused only when their holder was built for the same row type;
         * otherwise a new layout is inflated, because the active, plain and shuffle layouts
         * differ.
         */
        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ItemHolder holder = null;

            int type = getItemViewType(i);
            if (convertView != null) {
                holder = (ItemHolder)convertView.getTag();
            }

            if (convertView == null || (holder != null && holder.type != type)) {
                String layoutType = "";

                // Types 0, 8 and any unlisted code fall into the default branch with 1, 4 and 7,
                // using the active layout; 2, 3, 5, 6 and 9 use the plain item layout.
                switch (type) {
                    case 1:
                    case 4:
                    case 7:
                    default:
                        layoutType = "file_browser_item_active";
                        break;
                    case 9:
                        layoutType = "file_browser_item";
                        break;
                    case 2:
                    case 3:
                    case 5:
                    case 6:
                        layoutType = "file_browser_item";
                        break;
                    case 10:
                        layoutType = "music_library_list_item_shuffle";
                        break;
                }

                convertView = skinInflater.inflate(layoutType, null);

                if (type != 10) {
                    holder = new FileHolder(convertView, type);
                } else {
                    holder = new ShuffleHolder(convertView, type);
                }


                convertView.setTag(holder);
            }

            if (holder != null) {
                holder.bind(i, type);
            }

            return convertView;
        }

        /**
         * With the shuffle row at 1: position 0 maps to 0 ("/.."), 1 (shuffle) to 0, and 3 to 2.
         * With it at 0: position 0 maps to 0 and 2 to 1.
         */
        private int toListIndex(int i) {
            int position;

            if (showShuffle) {
                position = i == shufflePosition ? 0 : i - (i > shufflePosition ? 1 : 0);
            } else {
                position = i;
            }

            // Clamped to the last index of the full listing.
            if(position >= allFiles.size()) position = allFiles.size()-1;

            return position;
        }

        private boolean isShuffleItem(int i) {
            return i == shufflePosition && showShuffle;
        }

        /**
         * Quick-scroll letter: the first character of the first visible entry, upper-cased, for
         * example "ambient.mp3" gives "A"; an empty name gives "".
         */
        @Override
        public String getIndicatorText(int firstVisibleItem, int totalItemCount) {
            String name = allFiles.get(toListIndex(firstVisibleItem)).getName();
            return TextUtils.isEmpty(name) ? "" : name.substring(0,1).toUpperCase();
        }

        @Override
        public int getIndicatorPosition(int firstVisibleItem, int totalItemCount) {
            return firstVisibleItem;
        }

        /**
         * View holder kept in the row's tag; type records which layout it was built for so getView
         * can tell when a recycled view no longer fits.
         */
        private abstract class ItemHolder {
            public TextView titleView;
            public ImageView iconView;
            public ImageView playView;
            public TextView countView;
            public String[] textBuffer;
            public ProgressBar progressBar;
            public int type = -1;
            protected View itemView;

            public ItemHolder(View convertView, int type) {
                itemView = convertView;
                this.type = type;
            }

            public abstract void bind(int position, int type);
        }

        /**
         * Holder for file, folder and parent rows. The type-specific icons and visibility are
         * applied once in applyType, and again only when bind receives a different type.
         */
        private class FileHolder extends ItemHolder {
            
            public FileHolder(View convertView, int type) {
                super(convertView, type);

                titleView = (TextView)convertView.
                        findViewById(skinInflater.getId("title"));
                countView = (TextView)convertView.
                        findViewById(skinInflater.getId("count"));
                iconView= (ImageView)convertView.
                        findViewById(skinInflater.getId("img"));
                playView = (ImageView)convertView.
                        findViewById(skinInflater.getId("ml_play"));
                progressBar = (ProgressBar)convertView.
                        findViewById(skinInflater.getId("progress"));

                // One-slot buffer for CacheUtils.convertEncoding, which takes an array.
                textBuffer = new String[1];

                applyType(type);
            }

            /**
             * Sets the title and the folder count for the row at this adapter position.
             */
            @Override
            public void bind(int position, int type) {
                if (this.type != type) {
                    applyType(type);
                }

                String  fileCount = "";
                File file = getFile(position);

                boolean isDir = false;
                String absolutePath = file.getAbsolutePath();
                // The parent row shows the current folder's full path as its title instead of a
                // file name.
                if (absolutePath.equals("/..")) {
                    isDir = true;
                } else {
                    absolutePath = pathOf(file);
                }

                if (type == 1 || type == 7) {
                    // Selected-song count in brackets for selected folders only (types 1 and 7),
                    // for example "(12)".
                    fileCount = String.format("(%1$s)", fileBrowserManager.getSelectedCount(absolutePath));
                }

                String name = isDir ?
                        fileBrowserManager.getCurrentPath()
                        : file.getName();

                // Names are re-encoded only when a non-default file-name encoding is configured.
                if(!"default".equals(fileEncoding))
                {
                    textBuffer[0] = name;
                    CacheUtils.convertEncoding(textBuffer);
                    name = textBuffer[0];
                }


                titleView.setText(name);

                // Paths are truncated at the start so their last folders stay visible; file names
                // are truncated at the end.
                titleView.setEllipsize(isDir ?
                        TextUtils.TruncateAt.START : TextUtils.TruncateAt.END);

                if (type == 1 || type == 7) {
                    countView.setText(fileCount);
                } else {
                    countView.setText("");
                }
            }

            /**
             * Chooses icon, play overlay and count drawable per row type. A play mask of 0 leaves
             * the play icon's current image in place and only sets its visibility.
             */
            private void applyType(int t) {
                type = t;

                int playMask=0;
                int iconMask=0;
                int countDrawable = 0;
                int visibilityCount=View.VISIBLE;
                int visibilityPlay=View.VISIBLE;
                int visibilityImage = View.VISIBLE;

                switch (type) {
                
                case 1:
                case 7:
                    if (type == 7) {
                        playMask = selectedPauseMask;
                    }
                    iconMask = skinInflater.getDrawableId("drawableleft_dir_selected_mask");
                    countDrawable = skinInflater.getDrawableId("checkbox_active_mask");
                    visibilityCount = View.VISIBLE;
                    visibilityPlay = View.VISIBLE;
                    visibilityImage = View.VISIBLE;
                    break;

                case 3:
                case 5:
                    if (type == 5) {
                        playMask = pauseMask;
                    }
                    iconMask = skinInflater.getDrawableId("drawableleft_dir_mask");
                    countDrawable = skinInflater.getDrawableId("checkbox_mask");
                    visibilityCount = View.VISIBLE;
                    visibilityPlay = View.VISIBLE;
                    visibilityImage = View.VISIBLE;
                    break;
                case 4:
                    iconMask = skinInflater.getDrawableId("drawableleft_dir_mask");
                    visibilityCount = View.VISIBLE;
                    visibilityPlay = View.VISIBLE;
                    visibilityImage = View.VISIBLE;
                    // Processing folders show a spinner and a pressed row, matching the busy check
                    // in onItemClick.
                    progressBar.setVisibility(View.VISIBLE);
                    itemView.setPressed(true);
                    break;
                case 9:
                    iconMask = skinInflater.getDrawableId("drawableleft_dir_step_up_mask");
                    countDrawable = skinInflater.getDrawableId("checkbox_mask");
                    visibilityCount = View.GONE;
                    visibilityPlay = View.INVISIBLE;
                    visibilityImage = View.VISIBLE;
                    break;

                case 0:
                case 8:
                    if (type == 8) {
                        playMask = selectedPauseMask;
                    }
                    visibilityCount = View.GONE;
                    visibilityPlay = View.VISIBLE;
                    visibilityImage = View.GONE;
                    break;
                case 2:
                case 6:
                    if (type == 6) {
                        playMask = pauseMask;
                    }
                    visibilityCount = View.GONE;
                    visibilityPlay = View.VISIBLE;
                    visibilityImage = View.GONE;
                    break;

                
                }
                // The play view is optional in the skin layout, so it is touched only if it
                // exists.
                if (playView!=null) {
                    if (playMask!=0) {
                        playView.setImageResource(playMask);
                    }
                    playView.setVisibility(visibilityPlay);
                }
                iconView.setImageResource(iconMask);
                iconView.setVisibility(visibilityImage);
                countView.setVisibility(visibilityCount);

                // The checkbox drawable is set only for types that show the count field.
                if (visibilityCount == View.VISIBLE) {
                    countView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            countDrawable, 0);
                }
            }
        }

        /**
         * The shuffle row's text is fixed at creation from the skin strings, so bind has nothing
         * to update.
         */
        private class ShuffleHolder extends ItemHolder {
            public ShuffleHolder(View convertView, int type) {
                super(convertView, type);

                titleView = (TextView)convertView.
                        findViewById(skinInflater.getId("title"));
                if (titleView != null) {
                    titleView.setText(skinInflater.getString("nrg_musicLibrary_shuffle_songs"));
                }
            }

            @Override
            public void bind(int position, int type) {
                // Do nothing
            }
        }

    }

    /**
     * Source name passed to analytics calls from this tab.
     */
    @Override
    protected String getDataSource() {
        return "file";
    }

    @Override
    public void onEditTags(int position, long id) {
        openSongTags();
    }

    /**
     * Finds the song id by matching the context file's canonical path in the songs content
     * provider and opens the tag editor for the first match; no match opens nothing, and failures
     * are logged.
     */
    private void openSongTags() {
        try {
            String columns[] = new String[] {
                    "song._id",
            };
            
            String args[] = new String[] {
                    contextFile.getCanonicalPath(),
            };
            String where = "path=?";

            Context context = skinInflater.getAppContext();
            Cursor cursor = context.getContentResolver().query(MediaStoreContract.Songs.CONTENT_URI,
                    columns, where, args, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int songId = cursor.getInt(0);
                        openSongTags(songId);
                    }
                } finally {
                    cursor.close();
                }
            }

        } catch (Exception e) {
            AppLog.error(logTag, "Fail get canonical path for " + contextFile.getAbsolutePath(), e);
        }
    }

    /**
     * Edit target 1 together with the song id tells the tag editor which song to open; the current
     * encoding name goes along as well.
     */
    private void openSongTags(int songId) {
        Intent intent = new Intent(getActivity(), EditTagsActivity.class);
        intent.putExtra("edit target", 1);
        intent.putExtra("song", songId);
        intent.putExtra("encoding", CacheUtils.getEncodingName(encoding));
        startActivity(intent);
    }

    /**
     * Queues without touching the user's selection. A folder is collected into fresh lists on the
     * worker thread and added once the listener fires; a single file is added by canonical path,
     * or an empty list is passed if that path fails.
     */
    @Override
    public void onAddToQueue(int index, long id) {
        if (contextFile.isDirectory()) {
            ArrayList<String> files = new ArrayList<>();
            HashMap<String, Integer> dirs = new HashMap<>();
            SelectTask selectTask =
                    new SelectTask(files, dirs, pathOf(contextFile));
            selectTask.setListener(new ActionListener() {
                @Override
                public boolean onCancel(String actionValue) {
                    return false;
                }

                @Override
                public boolean onConfirm(String actionValue) {
                    songAdapter.addSongs(files);

                    return true;
                }
            });
            selectTask.start(contextFile);
        } else {
            ArrayList<String> files = new ArrayList<>();
            try {
                String path = contextFile.getCanonicalPath();
                files.add(path);
            } catch (Exception e) {
                AppLog.error(logTag, "Fail get canonical path for " + contextFile.getAbsolutePath(), e);
            }
            songAdapter.addSongs(files);
        }
    }

    /**
     * Matches the tapped label against the same localized strings isSelectionAllowed added for
     * files.
     */
    @Override
    public void onContextAction(String contextItem, int position, final long id) {
        String getInfoTitle = getResources()
                .getString(R.string.nrg_songContext_getInfo);
        String showLyricsTitle = getResources()
                .getString(R.string.nrg_songContext_lyrics);

        if (getInfoTitle.equals(contextItem)) {
            showSongInfo();
        } else if (showLyricsTitle.equals(contextItem)) {
            showLyrics();
        }
    }

    /**
     * The song id is looked up by path through the library, and the lyrics screen opens with that
     * id.
     */
    private void showLyrics() {
        library.findSongId(getContext(),
                pathOf(contextFile),
                new ResultCallback<Long>() {
                    @Override
                    public void onResult(Long id) {
                        Intent intent = new Intent(getActivity(),
                                ViewLyricsActivity.class);
                        intent.putExtra("song id", id);
                        
                        startActivity(intent);

                        LibraryAnalytics.trackLyrics(getDataSource());
                    }
                });
    }

    /**
     * The lookup callback may arrive off the UI thread, so the dialog or error is posted through
     * runOnUi; analytics is recorded when the request is made, not when it completes.
     */
    private void showSongInfo() {
        library.findSong(getActivity(),
                pathOf(contextFile),
                new ResultCallback<Song>() {
                    @Override
                    public void onResult(final Song song) {
                        
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {if (song != null) {
                                    SongInfoDialog infoDialog = new SongInfoDialog(getActivity(), song);
                                    infoDialog.show();
                                } else {
                                    showError(new ErrorInfo(getResources().getString(R.string.cant_open)));
                                }
                            }
                        });
                    }
                });

        LibraryAnalytics.trackSongInfo(getDataSource());
    }



    /**
     * Both branches ask for confirmation first. Folders are removed by a DeleteTask in the
     * background; a file is looked up as a song so its title can be shown in the dialog, and a
     * failed lookup or path resolution is logged and nothing is shown.
     */
    @Override
    public void onDelete(final int position, final long id) {
        if (contextFile.isDirectory()) {
            ConfirmDialog dialog =
                    new ConfirmDialog(getHostActivity(),
                            R.string.delete,
                            R.string.dlg_delete_msg);
            dialog.setListener(new ActionListener() {
                @Override
                public boolean onCancel(String actionValue) {
                    return false;
                }

                @Override
                public boolean onConfirm(String actionValue) {
                    AsyncTask<Integer, Integer, Integer> deleteDirTask
                            = new DeleteTask(contextFile, position);
                    deleteDirTask.execute();
                    return true;
                }
            });
            dialog.show(new String[] {contextFile.getName()});
        } else {
            try {
                // Resolved before the dialog opens, so the confirmation and deleteSong both work
                // on this song object.
                final Song song = library.getSong(
                        skinInflater.getAppContext(), contextFile.getCanonicalPath());

                ConfirmDialog dialog =
                        new ConfirmDialog(getHostActivity(),
                                R.string.delete,
                                R.string.dlg_delete_msg);
                dialog.setListener(new ActionListener() {
                    @Override
                    public boolean onCancel(String actionValue) {
                        return false;
                    }

                    @Override
                    public boolean onConfirm(String actionValue) {
                        return deleteSong(song, position);
                    }
                });
                dialog.show(new String[] {song.getTitle()});
            } catch (Exception e) {
                AppLog.error(logTag, "Fail get canonical path to delete song file ", e);
            }
        }
    }

    /**
     * Deletes a folder's songs one by one and then the rest of its contents. It stops at the first
     * song that cannot be deleted, saves the folder for a retry, requests write permission and
     * returns true; otherwise it returns false.
     */
    private boolean deleteDirectory(File directory, int position) {
        List<String> files = new ArrayList<>();
        HashMap<String, Integer> dirs = new HashMap<>();

        boolean deleted;

        fileBrowserManager.collectSongs(directory, files, dirs);

        for (String pathItem : files) {
            File item = new File(pathItem);
            // Each successfully deleted song is handed to playOrQueueSong.
            deleted = FileOperations.delete(item);

            if (deleted) {
                Song song = library.getSong(skinInflater.getAppContext(), pathItem);
                playOrQueueSong(song);
            } else {
                pendingDirectory = directory;
                pendingPosition = position;

                requestWritePermission();

                return true;
            }
        }

        // After the songs, canDeleteDirectory removes the remaining files and subfolders; only a
        // fully removed folder is taken out of the selection, and a partial failure saves the
        // folder for a permission retry.
        if (canDeleteDirectory(directory)) {
            fileBrowserManager.unselectDirectory(directory, selectedSongPaths);
        } else {
            pendingDirectory = directory;
            pendingPosition = position;

            requestWritePermission();
        }

        return false;
    }

    /**
     * Deletes one song file. On failure the song and position are saved and write permission is
     * requested, so onPermissionGranted can call this again; on success the context file is
     * unselected and the listing reloads on the UI thread.
     */
    private boolean deleteSong(final Song song, final int position) {
        boolean deleted = FileOperations.delete(new File(song.getPath()));
        if (!deleted) {
            pendingSong = song;
            pendingPosition = position;

            requestWritePermission();
        } else {
            fileBrowserManager.unselectFile(selectedSongPaths, contextFile, true);

            playOrQueueSong(song);

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showSelectionMenu();
                }
            });
        }
        return deleted;
    }

    /**
     * Name of the first visible row; when that row is the one being deleted, the one above it is
     * used instead. For example, first visible 3 and deleted 3 give row 2. It returns "" when no
     * row is found.
     */
    private String firstVisibleName(int deletedPosition) {
        int position = listView.getFirstVisiblePosition();
        if (position == deletedPosition) {
            position--;
        }
        String data = "";
        if (position < listView.getCount()) {
            File f = (File)listView.getItemAtPosition(position);
            if (f != null) {
                data = f.getName();
            }
        }
        return data;
    }

    /**
     * Playing something already playing only refreshes the list. A folder is collected recursively
     * and played from its first song, with a toast when it holds none; a file plays within its
     * folder's song list, starting at its own index.
     */
    public void openFile(final File file) {
        TabCallbacks listener = requireCallbacks();
        final String path = FileBrowserFragment.pathOf(file);
        // Folders are compared with the search text when the callbacks' tab position is 1, and
        // everything else with the playing title (see isCurrentlyPlaying).
        if (isCurrentlyPlaying(path, file.isDirectory())) {
            if (listener != null) {
                listener.refreshList();
            }
        } else {
            if (file.isDirectory()) {
                final String rootPath = pathOf(file);
                
                // Source type 1 and the folder path are stored before collection starts, so they
                // are already set when playback begins from the listener.
                MediaStoreHelper.setSourceType(getActivity(), 1);
                MediaStoreHelper.setSourcePath(getActivity(), rootPath);

                final ArrayList<String> files = new ArrayList<>();
                final HashMap<String, Integer> dirs = new HashMap<>();
                SelectTask selectTask =
                        new SelectTask(files, dirs, rootPath);
                selectTask.setListener(new ActionListener() {
                    @Override
                    public boolean onCancel(String actionValue) {
                        return false;
                    }

                    @Override
                    public boolean onConfirm(String actionValue) {
                        if (files.size() == 0) {
                            Activity activity = getActivity();
                            if (activity != null && ImageUtils.isAlive(activity)) {
                                Toast.makeText(activity, R.string.no_tracks_found, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (listener != null) {
                                listener.playSongs(files, 0,
                                        "folders-folder", 1, rootPath);
                            }
                        }

                       return true;
                    }
                });
                selectTask.start(file);
            } else {
                if (listener != null) {
                    // indexOf returns -1 when the file is not in the listed songs; that value is
                    // passed to playSongs unchanged.
                    ArrayList<String> files = fileBrowserManager
                            .listSongs(getActivity(),
                                    new File(fileBrowserManager.getCurrentPath())
                            );
                    listener.playSongs(files,
                            files.indexOf(path),
                            "folders-file", 1, fileBrowserManager.getCurrentPath());
                }
            }
        }
    }

    /**
     * Deletes a folder depth-first and returns whether everything went. It stops at the first file
     * or subfolder that fails and does not try to remove the folder itself in that case; a folder
     * whose listing is null counts as deletable.
     */
    protected boolean canDeleteDirectory(File dir) {
        boolean canDelete = true;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    canDelete = canDeleteDirectory(file);
                } else {
                    canDelete = FileOperations.delete(file);
                }

                if (!canDelete) {
                    break;
                }
            }

            if (canDelete) {
                canDelete = FileOperations.deleteDirectory(dir);
            }

            return canDelete;
        }
        return true;
    }

    /**
     * Decides whether the item dialog opens for a row and fills it. The shuffle row, the parent
     * row and folders being processed get no dialog; otherwise contextFile is set here for the
     * handlers that follow.
     */
    @Override
    public boolean isSelectionAllowed(BrowserDialog dialog) {
        boolean enable;
        final int position = dialog.getPosition();
        if (dialog.getItemId() == -1) {
            enable = false;
        } else {
            enable = true;

            // Must run before any context action, since onDelete, onAddToQueue, onEditTags,
            // showSongInfo and showLyrics all read contextFile.
            contextFile = (File)listView.getItemAtPosition(position);
            String absolutePath = pathOf(contextFile);

            if (contextFile.getAbsolutePath().equals("/..")
                    || fileBrowserManager.isProcessing(absolutePath)) {
                enable = false;
            } else {
                if (contextFile.isDirectory()) {
                    // Folders get button 1, while files get the info and lyrics actions that
                    // onContextAction matches by label.
                    dialog.addButton(1);
                } else {
                    dialog.addAction(getResources().getString(R.string.nrg_songContext_getInfo));
                    dialog.addAction(getResources().getString(R.string.nrg_songContext_lyrics));
                }
                dialog.setTitle(contextFile.getName());
            }
        }
        return enable;
    }

    @Override
    public void onItemChecked(final int position, long id) {
        refreshSelectionCount();

        ((FileListAdapter)getAdapter()).notifyDataSetChanged();
    }

    /**
     * Returns false until the callbacks exist and are ready. A folder on tab position 1 matches
     * the search text; any other entry matches the current title, so data must be in the same
     * canonical form as those values.
     */
    public boolean isCurrentlyPlaying(String data, boolean isDirectory) {
        boolean isCurrentlyPlaying = false;

        TabCallbacks listener = requireCallbacks();
        if (listener != null && listener.isReady()) {
            if (isDirectory && listener.getTabPosition() == 1) {
                String searchText = listener.getSearchText();
                isCurrentlyPlaying = data.equals(searchText);
            } else {
                String title = listener.getTitle();
                isCurrentlyPlaying = data.equals(title);
            }
        }

        return isCurrentlyPlaying;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Retries the deletion that requested permission: a pending song is deleted directly, while a
     * pending folder gets a new DeleteTask. The position is reset to -1 so a later grant does
     * nothing.
     */
    @Override
    public void onPermissionGranted() {
        if (pendingSong != null) {
            deleteSong(pendingSong, pendingPosition);

            pendingSong = null;
            pendingPosition = -1;
        } else if (pendingDirectory != null) {
            AsyncTask<Integer, Integer, Integer> deleteDirTask
                    = new DeleteTask(pendingDirectory, pendingPosition);
            deleteDirTask.execute();

            pendingDirectory = null;
            pendingPosition = -1;
        }
    }
}
