/*
 * Lets the user browse device directories, mark some as music directories and save the marked set
 * to the default shared preferences. onCreate reads the stored list into musicDirs, picks a start
 * directory and calls loadDirectory. loadDirectory lists non-hidden subdirectories on a background
 * thread and installs a fresh FileListAdapter, headed by a ".." sentinel row. A tap opens a
 * directory, or toggles its selection when the touch lands past 80% of the display width; a long
 * press offers the same toggle through a dialog. addMusicDir drops entries nested inside a newly
 * added directory, and the adapter draws selected rows with their own layout.
 */
package com.galrovex.nrg.player.library.browser.file.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.library.browser.file.FileBrowserManager;
import com.galrovex.nrg.player.library.browser.ui.buttons.ActionButtons;
import com.galrovex.nrg.player.library.browser.ui.buttons.ActionButtonsFactory;
import com.galrovex.nrg.player.utils.AndroidUtils;
import com.galrovex.nrg.player.utils.EncodingUtils;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.activity.NrgListActivity;
import com.galrovex.nrg.player.utils.ui.UiUtils;
import com.galrovex.nrg.player.utils.ui.dialog.DialogCallback;
import com.galrovex.nrg.player.utils.ui.dialog.ListDialog;
import com.galrovex.nrg.skins.SkinController;
import com.galrovex.nrg.skins.ui.quickscroll.QuickScroll;
import com.galrovex.nrg.skins.ui.quickscroll.QuickScrollAdapter;
import com.galrovex.nrg.skins.utils.ImageUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Activity that allows you to choose the music directories.
 */

public class ChooseMusicDirActivity extends NrgListActivity {

    /**
     * Tag passed to Logger for the filter and canonical-path failures reported by this activity
     * and its adapter.
     */
    private String logTag = "ChooseMusicDirActivity";

    /**
     * Dialog item texts, read from resources in onCreate; onConfirm compares the chosen item
     * against them to decide between adding and removing.
     */
    String selectLabel;
    String deselectLabel;

    /**
     * currentDir is the directory being listed, set on the background thread in loadDirectory.
     * selectedDir is the entry the list scrolls to after a load, usually the child the user just
     * came up from.
     */
    File currentDir;
    File selectedDir;
    String currentDirKey;

    /**
     * Set by the list's touch listener before the click is delivered, so onListItemClick knows
     * which side of the row was tapped.
     */
    private boolean touchedRightSide;

    /**
     * Horizontal pixel position past which a tap counts as a selection toggle; computed in
     * onCreate as 80% of the display width.
     */
    private int selectThreshold;

    /**
     * Accepts only non-hidden directories, so plain files never reach the list.
     */
    FileFilter dirFilter;

    /**
     * Set by the first back press at the top level; a second back press while it is set finishes
     * the activity.
     */
    private boolean backPressedOnce;

    /**
     * Chosen music directories, kept without a trailing slash so they can be compared directly
     * with FileBrowserManager.canonicalPath results.
     */
    ArrayList<String> musicDirs = new ArrayList<String>();

    private InputMethodManager inputMethodManager;

    SkinController skinManager = new SkinController();

    private ActionButtons floatingButton;

    private EditText searchBox;

    private ImageView hideSearchButton;

    ListView listView;

    // context menu
    String pressedPath;
    /**
     * File under the last long press; ".." is replaced by the real parent before the menu is
     * built.
     */
    private File pressedFile;
    private ListDialog itemMenu;
    protected QuickScroll quickScroll = new QuickScroll();

    /**
     * Returns the canonical external storage path, or the literal "/sdcard" if the platform
     * returns null; loadDirectory also maps "/sdcard" back through this method.
     */
    public static String getStoragePath() {
        File externalStorage = Environment.getExternalStorageDirectory();
        return externalStorage != null ? FileBrowserManager.canonicalPath(externalStorage) : "/sdcard";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skinning
        skinManager.initWithUiPackage(getApplicationContext(), null);

        // Stored format is entries joined by "--;--", each ending in "/"; for example
        // "/a/--;--/b/" splits into "/a/" and "/b/", which become "/a" and "/b" after the last
        // character is cut.
        Resources r = getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String dirs = prefs.getString(r.getString(R.string.music_dirs_list), "");
        String[] dirsSplited = dirs.split("--;--");
        // An empty preference splits into a single empty string, so this check keeps it from
        // adding a bogus entry.
        if (dirsSplited.length > 0 && !dirsSplited[0].equals("")) {
            for (String path : dirsSplited) {
                // stored entries end with "/"
                musicDirs.add(path.substring(0, path.length() - 1));
            }
        }

        selectLabel = r.getString(R.string.select);
        deselectLabel = r.getString(R.string.deselect);

        AndroidUtils.applySavedOrientation(this);
        UiUtils.applyWakeScreenPref(this, prefs);

        setContentView(skinManager.inflateLayout("file_browser"));
        getWindow().setFormat(PixelFormat.RGBA_8888);

        setupViews();

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // For example, a 1080-pixel-wide display gives a threshold of 864, so only taps in the
        // rightmost 216 pixels toggle selection.
        selectThreshold = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.8);

        // Starts in the parent of the first saved music directory so that directory shows in the
        // list; with nothing saved, or when the parent is null, the storage path is used.
        String dirToLoad = null;
        if (musicDirs.size() > 0) {
            File parent = new File(musicDirs.get(0)).getParentFile();
            if (parent != null) {
                dirToLoad = FileBrowserManager.canonicalPath(parent);
            }
            listView.invalidateViews();
        }
        if (dirToLoad == null) {
            dirToLoad = getStoragePath();
        }

        // selectedDir is both the scroll target for the first load and an existence check; a
        // missing start directory falls back to the root.
        selectedDir = new File(dirToLoad);
        if (!selectedDir.exists()) {
            dirToLoad = "/";
            selectedDir = new File(dirToLoad);
        }

        dirFilter = new FileFilter() {
            public boolean accept(File file) {
                return file.isDirectory() && !file.isHidden();
            }
        };

        // dirFilter must be assigned before this call, since the background listing uses it.
        loadDirectory(dirToLoad);
    }

    /**
     * Binds every view and listener to the current layout; onConfigurationChanged calls it again
     * after re-inflating, so listeners are attached to the new views.
     */
    private void setupViews() {

        // "Music directories" title
        skinManager.applyBackground(findViewById(skinManager.getIdResource("top")));
        Typeface typeNeuropol = skinManager.getTypeface("neuropol.ttf");

        TextView activityTitle = (TextView) findViewById(skinManager.getIdResource("activity_title"));
        activityTitle.setTypeface(typeNeuropol);
        activityTitle.setText(getResources().getString(R.string.music_dirs));

        findViewById(skinManager.getIdResource("activity_title_back_layout")).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing through the title finishes with result code 103 and does not
                        // write the preferences.
                        setResult(103);
                        finish();
                    }
                });       // end of 'activity title' initialisation

        listView = getListView();
        UiUtils.applyListAnimation(listView, skinManager);

        // search bar
        searchBox = (EditText) findViewById(skinManager.getIdResource("search"));
        hideSearchButton = (ImageView) findViewById(skinManager.getIdResource("hide"));

        // floating button
        floatingButton = ActionButtonsFactory.create(this, skinManager);
        // Only the second action button is shown, labelled Save with an OK icon; the first is
        // hidden.
        floatingButton.setSecondVisibility(View.VISIBLE);
        floatingButton.hideFirst();
        floatingButton.setText2(getResources().getString(R.string.save));
        floatingButton.setIcon(skinManager.getDrawable("ml_floating_btn_ic_ok"));
        floatingButton.setSecondClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Each entry gets its trailing "/" and the separator, e.g. "/a" and "/b" give
                // "/a/--;--/b/--;--"; the 5 cut characters are the final "--;--", leaving
                // "/a/--;--/b/", the format onCreate parses.
                StringBuilder dirsList = new StringBuilder("");
                for (String path : musicDirs) {
                    dirsList.append(path + "/--;--");
                }
                if (dirsList.length() > 0) {
                    // drop the trailing separator
                    dirsList.setLength(dirsList.length() - 5);
                }
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                        ChooseMusicDirActivity.this);

                // commit writes synchronously, so the list is stored before RESULT_OK is returned
                // and the activity finishes.
                prefs.edit().putString(getResources().getString(R.string.music_dirs_list),
                        dirsList.toString()).commit();

                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        quickScroll.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override public void onScroll(AbsListView view, int firstVisibleItem,
                                           int visibleItemCount, int totalItemCount) {
                // Lets the floating button react to list scrolling.
                floatingButton.onListScrolled(view);
            }
        } );
        searchBox.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every keystroke through the current adapter's Filter; any failure,
                // such as the adapter not being set yet, is logged rather than thrown.
                try {
                    ((Filterable) listView.getAdapter()).getFilter().filter(s.toString());
                } catch (Exception e) {
                    Logger.errorWithThrowable(logTag, "Fail filter search", e);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        hideSearchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                hideSearch();
            }
        });

        listView.setTextFilterEnabled(true);
        listView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent ev) {
                // Returns false so the list still runs its own click handling after the tap side
                // has been recorded.
                touchedRightSide = ev.getX() > selectThreshold;
                return false;
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The ".." sentinel has no real file behind it, so the long-press target becomes
                // the parent of the current directory.
                pressedFile = (File) listView.getItemAtPosition(position);
                if ("/..".equals(pressedFile.getAbsolutePath())) {
                    pressedFile = currentDir.getParentFile();
                }
                pressedPath = FileBrowserManager.canonicalPath(pressedFile);
                showItemMenu();
                // showItemMenu must run first, since it creates itemMenu and sets its title from
                // pressedFile.
                itemMenu.show2();
                return true;
            }
        });
    }

    /**
     * Builds a dialog offering whichever action applies to pressedPath: Deselect when it is
     * already a music directory, otherwise Select. Always returns true.
     */
    protected final boolean showItemMenu() {

        String[] items;
        if (musicDirs.contains(pressedPath)) {
            items = new String[] { deselectLabel };
        } else {
            items = new String[] { selectLabel };
        }

        itemMenu = new ListDialog(this);

        // These items are replaced by the single-item array further down, before the dialog is
        // shown.
        itemMenu.setItems(new String[]{ selectLabel, deselectLabel });
        itemMenu.setListener(new DialogCallback() {
            @Override
            public boolean onConfirm(String item) {
                boolean result = false;

                // pressedPath is cleared after one confirm, so a repeated confirm does nothing and
                // returns false.
                if (pressedPath != null) {
                    // The contains check avoids calling addMusicDir for a directory that is
                    // already selected.
                    if (selectLabel.equals(item) && !musicDirs.contains(pressedPath)) {
                        addMusicDir(pressedPath);
                    } else if (deselectLabel.equals(item)) {
                        musicDirs.remove(pressedPath);
                    }
                    pressedPath = null;
                    listView.invalidateViews();
                    result = true;
                }
                return result;
            }

            @Override
            public boolean onReject(String item) {
                return false;
            }
        });
        itemMenu.setItems(items);
        itemMenu.setTitle(pressedFile.getName());
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-inflates the skinned layout for the new configuration and binds the new views again.
        setContentView(skinManager.inflateLayout("file_browser"));
        setupViews();
    }

    /**
     * Lists pPath on a background thread and swaps in a new adapter on the UI thread. When a
     * directory cannot be listed, it shows a toast and climbs to the parent until a listing
     * succeeds.
     */
    private void loadDirectory(final String pPath) {
        // As the adapter will be reinitialized, clear the old search
        if (listView.getAdapter() != null) {
            // Clearing the text also fires the search watcher, which resets the old adapter's
            // filter before it is replaced.
            searchBox.setText("");
        }

        AsyncTask<Integer, Void, Object> task = new AsyncTask<Integer, Void, Object>() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Object doInBackground(Integer... params) {

                String path = pPath;
                File[] files;
                while (true) {
                    // "/sdcard" and null both resolve to the real storage path; null also appears
                    // once a climb has passed the root, whose parent is null.
                    if ("/sdcard".equals(path) || path == null) {
                        path = getStoragePath();
                    }

                    currentDir = new File(path);
                    currentDirKey = FileBrowserManager.canonicalPath(currentDir);
                    // listFiles returns null when the path is not a readable directory, which
                    // drives the climb to the parent below.
                    files = currentDir.listFiles(dirFilter);

                    if (files != null) {
                        break;
                    } else {
                        ChooseMusicDirActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The toast is posted from the worker thread to the UI thread and
                                // skipped if the activity has already gone.
                                if (ImageUtils.isActivityAlive(ChooseMusicDirActivity.this)) {
                                    Toast.makeText(getApplicationContext(),
                                            getResources().getString(R.string.cant_open),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }

                    // Remembering the unreadable directory as selectedDir makes the parent's
                    // listing scroll to it.
                    selectedDir = currentDir;
                    path = currentDir.getParent();
                }

                ArrayList<File> finalList = new ArrayList<File>();
                for (File f : files) {
                    finalList.add(f);
                }

                if (finalList.size() > 0) {
                    // Directories sort before files, then case-insensitively by name; since
                    // dirFilter admits only directories, in practice this is a case-insensitive
                    // name sort.
                    Collections.sort(finalList, new Comparator<File>() {
                        public int compare(File f1, File f2) {
                            if (f1.isDirectory() && f2.isDirectory() || f1.isFile() && f2.isFile()) {
                                String n1 = f1.getName();
                                String n2 = f2.getName();
                                return n1.toLowerCase().compareTo(n2.toLowerCase());
                            } else {
                                return f1.isDirectory() ? -1 : 1;
                            }
                        }
                    });
                }
                // Insert a clickable ".." to go to the parent folder, except when we're
                // already at the root level
                if (currentDir.getParentFile() != null && !"/".equals(currentDir.getAbsolutePath())) {
                    // The sentinel File("/..") is recognised elsewhere by its absolute path being
                    // exactly "/..".
                    finalList.add(0, new File("/.."));
                }

                return finalList;
            }

            @Override
            protected void onPostExecute(Object result) {

                // Runs on the UI thread with the list built in doInBackground.
                ArrayList<File> finalList = (ArrayList<File>) result;

                FileListAdapter adapter = (FileListAdapter) listView.getAdapter();
                if (adapter != null) {
                    // Emptying the old adapter lets the list drop its rows before the replacement
                    // is set.
                    adapter.clear();
                }

                final FileListAdapter newAdapter = new FileListAdapter(skinManager.getSkinContext(),
                        skinManager.getLayoutResource("file_browser_item"),
                        skinManager.getIdResource ("title"), finalList);

                setListAdapter(newAdapter);

                // File.equals compares paths, so this finds selectedDir only when its path string
                // matches a listed entry exactly.
                final int listScrollPosition = finalList.indexOf(selectedDir);
                final ViewGroup viewGroup = (ViewGroup) findViewById(skinManager.getIdResource("scrollbar_layout"));
                if (viewGroup != null) {
                    // Posted so the quick scroller is attached only after the list has laid out;
                    // it is attached once, and later loads just hand it the new adapter.
                    listView.post(new Runnable() {

                        @Override public void run() {
                            if (!quickScroll.isAttached()) {
                                quickScroll.attach(skinManager, viewGroup, listView, newAdapter, listScrollPosition);
                                quickScroll.show();
                            } else {
                                quickScroll.setAdapter(newAdapter);
                            }
                        }
                    } );
                }

                listView.setSelection(listScrollPosition);
            }
        };

        task.execute(1);

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Any tap on a row brings the floating Save button back into view.
        floatingButton.setVisibility(View.VISIBLE);
        File file = (File) listView.getItemAtPosition(position);
        if (file == null) {
            return;
        }
        String path = FileBrowserManager.canonicalPath(file);
        // ".." loads the parent and records the current directory as selectedDir, so the parent's
        // list scrolls back to where the user came from.
        if ("/..".equals(file.getAbsolutePath())) {
            selectedDir = currentDir;
            if (currentDir != null && currentDir.getParentFile() != null) {
                // User clicked ".." to go to the parent folder, and there is one
                loadDirectory(currentDir.getParentFile().getAbsolutePath());
            }
        } else if (touchedRightSide) {
            // User tapped the right side of the row - check/uncheck
            if (musicDirs.contains(path)) {
                musicDirs.remove(path);
                listView.invalidateViews();
            } else {
                addMusicDir(path);
            }
        } else {
            // A selected directory cannot be opened; the user must deselect it first, which keeps
            // a selected directory and its subfolders from being browsed and selected together.
            if (!musicDirs.contains(path)) {
                loadDirectory(file.getAbsolutePath());
            } else {
                Toast.makeText(this, R.string.toast_deselect_to_open, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Adds path to musicDirs after removing every entry at or below it. The list work happens in
     * onPreExecute, which runs on the UI thread during execute(), and the empty background step
     * just defers the list refresh to onPostExecute.
     */
    final void addMusicDir(final String path) {
        // The trailing "/" stops sibling names from matching: adding "/music" removes
        // "/music/rock" and an existing "/music", but keeps "/musicx", since "/musicx/" does not
        // start with "/music/".
        final String prefix = path + "/";
        AsyncTask<String, Void, Object> task = new AsyncTask<String, Void, Object>() {
            @Override
            protected void onPreExecute() {
                // Drop the directories nested in the added one
                for (int i = 0; i < musicDirs.size(); i++) {
                    if ((musicDirs.get(i) + "/").startsWith(prefix)) {
                        musicDirs.remove(i);
                        // Steps the index back after a removal so the element that shifted into
                        // slot i is still checked.
                        i--;
                    }
                }
                // Since an equal entry was removed in the loop above, adding here never leaves a
                // duplicate.
                musicDirs.add(path);
            }

            @Override
            protected Object doInBackground(String... params) {
                return null;
            }

            protected void onPostExecute(Object result) {
                listView.invalidateViews();
            };
        };

        task.execute("");
    }

    /**
     * Hides the search box and its hide button, clears the query (which resets the filter through
     * the text watcher) and shows the Save button again.
     */
    private void hideSearch() {
        searchBox.setVisibility(View.GONE);
        hideSearchButton.setVisibility(View.GONE);
        searchBox.setText("");
        floatingButton.setSecondVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Array adapter over the listed directories with a substring filter on their names, section
     * titles for the quick scroller and two row layouts: 0 for selected directories and 1 for all
     * other rows, ".." included.
     */
    final class FileListAdapter extends ArrayAdapter<File> implements QuickScrollAdapter {

        /**
         * Snapshot of the full listing taken at construction; filtering always starts from it,
         * because clear and add in publishResults change the adapter's own items.
         */
        private List<File> originalFiles = new ArrayList<File>();
        private Filter fileFilter;

        public FileListAdapter(Context context, int resource, int textViewResourceId, List<File> objects) {
            super(context, resource, textViewResourceId, objects);

            synchronized (originalFiles) {
                originalFiles.addAll(objects);
            }

            fileFilter = new Filter() {
                // Keeps files whose lowercase name contains the lowercase query; an empty or null
                // query restores the full snapshot.
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<File> found = new ArrayList<File>();
                    if (constraint != null && constraint.toString().length() > 0) {
                        String text = constraint.toString().toLowerCase();
                        synchronized (originalFiles) {
                            for (File file : originalFiles) {
                                if (file.getName().toLowerCase().contains(text)) {
                                    found.add(file);
                                }
                            }
                        }
                        // Insert a clickable ".." to go to the parent folder, except when we're
                        // already at the root level
                        if (currentDir.getParentFile() != null && (found.size() == 0 || !found.get(0).getAbsolutePath().equals("/.."))) {
                            found.add(0, new File("/.."));
                        }
                    } else {
                        synchronized (originalFiles) {
                            found.addAll(originalFiles);
                        }
                    }

                    FilterResults results = new FilterResults();
                    results.values = found;
                    results.count = found.size();

                    return results;
                }

                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint,	FilterResults results) {
                    // Runs on the UI thread and rebuilds the adapter's items from the filter
                    // result.
                    List<File> found = (List<File>) results.values;
                    clear();
                    for (File file : found) {
                        add(file);
                    }
                }
            };
        }

        @Override
        public String getSectionTitle(int position) {

            String sectionTitle;

            // Title is the upper-cased first character of the name, so the ".." row gives ".".
            String firstFileName = getItem(position).getName();

            if (!TextUtils.isEmpty(firstFileName)) {
                sectionTitle = firstFileName.substring(0, 1).toUpperCase();
            } else {
                sectionTitle = "";
            }

            return sectionTitle;
        }

        @Override
        public int getSectionPosition(int position) {
            // Each row is its own section, so the position passes through unchanged.
            return position;
        }

        @Override
        public Filter getFilter() {
            return fileFilter;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Type 0 only for a selected directory, found by canonical path in musicDirs. If
         * canonicalisation fails, the absolute path is compared instead.
         */
        @Override
        public int getItemViewType(int position) {
            File item = getItem(position);

            int itemViewType = 0;
            boolean itemIsParent = false;
            String path = item.getAbsolutePath();
            if (path.equals("/..")) {
                itemIsParent = true;
            } else {
                try {
                    path = item.getCanonicalPath();
                } catch (Exception e) {
                    Logger.errorWithThrowable(logTag, "Fail get canonical path for " + item.getPath(), e);
                }
            }

            // The ".." row is always type 1, even when the parent directory it stands for is
            // selected.
            if (!musicDirs.contains(path) || itemIsParent) {
                itemViewType = 1;
            }

            return itemViewType;
        }

        /**
         * Reuses a recycled row only if its holder has the same view type; otherwise it inflates
         * the active or normal layout again. The ".." row and plain rows share type 1 but differ
         * in count visibility and title, so both are set again on every bind.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            File item = getItem(position);

            int viewType = getItemViewType(position);

            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            }

            if ((convertView == null) || (holder != null && holder.viewType != viewType)) {
                holder = new ViewHolder();

                String layoutName;
                if (viewType == 0) {
                    layoutName = "file_browser_item_active";
                } else {
                    layoutName = "file_browser_item";
                }

                convertView = skinManager.inflateLayout(layoutName);
                holder.titleView = (TextView) convertView.findViewById(skinManager.getIdResource("title"));
                holder.iconView = (ImageView) convertView.findViewById(skinManager.getIdResource("img"));
                holder.countView = (TextView) convertView.findViewById(skinManager.getIdResource("count"));
                holder.pathHolder = new String[1];

                View playButton = convertView.findViewById(skinManager.getIdResource("ml_play"));
                if (playButton != null) {
                    // The row layout may have a play control; it is hidden here, as this screen
                    // only selects directories.
                    playButton.setVisibility(View.INVISIBLE);
                }

                convertView.setTag(holder);
            }

            boolean isParent = item.getAbsolutePath().equals("/..");

            // Visibility is set on every bind, since ".." and ordinary rows share one type.
            {
                holder.viewType = viewType;
                if (viewType == 0) {
                    holder.countView.setVisibility(View.VISIBLE);
                } else {
                    if (!isParent) {
                        holder.countView.setVisibility(View.VISIBLE);
                    } else {
                        holder.countView.setVisibility(View.GONE);
                    }
                }
            }

            // The ".." row is titled with the full current directory path, and other rows with
            // their own names. Each title goes through EncodingUtils.decodeFileNames, which works
            // on the single-slot array in place.
            String path = isParent ? currentDir.getPath() : item.getName();
            holder.pathHolder[0] = path;
            EncodingUtils.decodeFileNames(holder.pathHolder);
            path = holder.pathHolder[0];
            holder.titleView.setText(path);

            // Long paths are cut at the start so the end of the current directory's path stays
            // visible, while names are cut at the end.
            TextUtils.TruncateAt ellipsize = isParent ? TextUtils.TruncateAt.START : TextUtils.TruncateAt.END;
            holder.titleView.setEllipsize(ellipsize);

            return convertView;
        }

        public final class ViewHolder {
            public TextView titleView;
            public ImageView iconView;
            public TextView countView;
            /**
             * -1 matches no real view type, so a holder that has not been bound yet never counts
             * as reusable for a given type.
             */
            public int viewType = -1;
            public String[] pathHolder;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Analytics is initialised and flushed on every start and paused on every stop.
        Analytics.init();
        Analytics.flush();
    }

    @Override
    protected void onStop() {
        Analytics.pause();
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // Back closes an open search first, then climbs one level, and only at the root
                // needs two presses to exit; climbing resets the two-press state.
                boolean isSearchVisible = searchBox.getVisibility() == View.VISIBLE;
                if (isSearchVisible) {
                    hideSearch();
                } else {
                    if (currentDir != null && currentDir.getParentFile() != null
                            && !"/".equals(currentDir.getAbsolutePath())) {
                        // We can navigate up one level: do so
                        floatingButton.setVisibility(View.VISIBLE);
                        backPressedOnce = false;
                        // Remembers the current directory so the parent's listing scrolls to it,
                        // as when ".." is tapped.
                        selectedDir = currentDir;
                        loadDirectory(currentDir.getParentFile().getAbsolutePath());
                    } else {
                        if (backPressedOnce) {
                            finish();
                        } else {
                            backPressedOnce = true;
                            Toast.makeText(this, R.string.push_to_exit, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            }
            default: {
                // Keys other than back keep the platform's default handling.
                handled = super.onKeyDown(keyCode, event);
                break;
            }
        }

        return handled;
    }

    @Override
    protected void onDestroy() {
        findViewById(skinManager.getIdResource("top"));
        // Calls SkinController.prepare and requests a garbage collection before the platform tears
        // the activity down.
        SkinController.prepare();
        System.gc();
        super.onDestroy();
    }
}
