/*
 * A screen for choosing which folders the music library uses. It browses directories and lets the
 * user mark folders, then saves the marked set to shared preferences when the action bar button is
 * pressed. onCreate reads the saved set, picks a start folder and calls loadDirectory, which runs
 * LoadDirTask to list the folder and install a new FileAdapter. Taps, long presses and the
 * SelectionCallback dialog change selectedDirs, and the rows are then redrawn. Helper classes in
 * this package read and write the package-private fields (currentDir, lastDir, listView,
 * selectedDirs, selectedPath) directly, so these fields are state shared across files.
 */
package com.galrovex.nrg.player.library.ui;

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
import com.galrovex.nrg.player.library.ui.actionbar.ActionBar;
import com.galrovex.nrg.player.library.ui.actionbar.ActionBarFactory;
import com.galrovex.nrg.player.tracking.ActivityTracker;
import com.galrovex.nrg.player.utils.AppSetup;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.activity.NrgListActivity;
import com.galrovex.nrg.player.utils.ui.UiUtils;
import com.galrovex.nrg.player.utils.ui.menu.ContextMenu;
import com.galrovex.nrg.skins.SkinManager;
import com.galrovex.nrg.skins.ui.quickscroll.QuickScroll;
import com.galrovex.nrg.skins.ui.quickscroll.QuickScrollAdapter;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * File browser
 */
public class ChooseMusicDirActivity extends NrgListActivity {
    private String logTag = "ChooseMusicDirActivity";

    /**
     * Charset name looked up from encodingPref in AppSetup.encodings; when it is not "default",
     * getView passes row titles through AppSetup.convertEncoding.
     */
    private String encoding;
    private String encodingPref;

    /**
     * Paths of the marked folders, stored without a trailing slash; getItemViewType compares them
     * with canonical paths to choose the highlighted layout.
     */
    ArrayList<String> selectedDirs = new ArrayList<String>();

    private ImageView hideButton;
    private EditText searchEdit;

    SkinManager skinManager = new SkinManager();

    private ActionBar actionBar;

    /**
     * Set by the first Back press at the top folder, so that a second press finishes the activity;
     * it is cleared whenever Back moves up a level.
     */
    private boolean exitPending;
    /**
     * Recomputed on every touch of the list: true when the touch lies to the right of
     * touchThreshold, which turns the next item click into a select or deselect instead of opening
     * the folder.
     */
    private boolean selectMode;

    private InputMethodManager inputMethod;

    protected QuickScroll quickScroll = new QuickScroll();

    FileFilter dirFilter;

    private int touchThreshold;

    String selectLabel;
    String deselectLabel;
    /**
     * Path targeted by the long-press dialog; SelectionCallback sets it back to null once a choice
     * is applied.
     */
    String selectedPath;

    private File selectedFile;
    private ContextMenu selectDialog;

    /**
     * Folder that was just left; LoadDirTask looks it up in the new listing so that the list
     * scrolls back to it.
     */
    File lastDir;
    File currentDir;
    String currentDirPath;
    ListView listView;

    /**
     * Uses the external storage root when the platform reports one, and otherwise returns
     * defaultPath unchanged, which may be null.
     */
    public static String resolveStartPath(String defaultPath) {
        String startPath = defaultPath;
        File externalDir = Environment.getExternalStorageDirectory();
        if (externalDir != null) {
            startPath = PathUtils.getPath(externalDir);
        }
        return startPath;
    }

    private void initViews() {
        View top = findViewById(skinManager.getId("top"));
        skinManager.applySkin(top);
        Typeface statusFont = skinManager.getTypeface("neuropol.ttf");
        TextView activityTitle = (TextView) findViewById(skinManager.getId("activity_title"));
        activityTitle.setTypeface(statusFont);
        activityTitle.setText(skinManager.getString("music_dirs"));
        findViewById(skinManager.getId("activity_title_back_layout")).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Result code 103 is sent back to the caller when the user leaves through the
                // title bar instead of saving.
                setResult(103);
                finish();
            }
        });

        listView = getListView();
        UiUtils.styleListView(listView, this.skinManager);

        AppSetup.prepare();

        searchEdit = (EditText) findViewById(skinManager.getId("search"));
        hideButton = (ImageView) findViewById(skinManager.getId("hide"));

        actionBar = ActionBarFactory.create(this, this.skinManager);
        actionBar.setMode(0);
        actionBar.setup();
        actionBar.setButtonText(this.skinManager.getString("save"));
        actionBar.setButtonIcon(this.skinManager.getDrawable("ml_floating_btn_ic_ok"));
        actionBar.setOnButtonClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Joins the paths, each followed by "/--;--", then cuts the last five characters.
                // For ["/a", "/b"] the result is "/a/--;--/b/", so each piece keeps a trailing
                // slash, which onCreate strips again after splitting on "--;--".
                StringBuilder buffer = new StringBuilder("");
                for (String selectedDir : selectedDirs) {
                    buffer.append(selectedDir).append("/--;--");
                }
                if (buffer.length() > 0) {
                    buffer.setLength(buffer.length() - 5);
                }
                PreferenceManager.getDefaultSharedPreferences(ChooseMusicDirActivity.this).edit().putString(
                        getResources().getString(R.string.music_dirs_list), buffer.toString()).commit();
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        quickScroll.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                actionBar.updateOnScroll(view);
            }

            public void onScrollStateChanged(AbsListView aAbsListView, int aScrollState) {
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke re-filters the current adapter by name; the catch also handles
                // the case where no adapter is set yet.
                try {
                    ((Filterable) listView.getAdapter()).getFilter().filter(s.toString());
                } catch (Exception e) {
                    Logger.error(logTag, "Fail filter search", e);
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });
        hideButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                hideSearch();
            }
        });
        listView.setTextFilterEnabled(true);
        listView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                selectMode = event.getX() > touchThreshold;
                return false;
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
                // The synthetic "/.." row stands for the parent, so a long press on it targets
                // currentDir's real parent folder.
                selectedFile = (File) listView.getItemAtPosition(position);
                if ("/..".equals(selectedFile.getAbsolutePath())) {
                    selectedFile = currentDir.getParentFile();
                }
                selectedPath = PathUtils.getPath(selectedFile);
                showSelectDialog();
                // showSelectDialog must run first because it builds a new selectDialog each time.
                selectDialog.show();
                return true;
            }
        });
    }

    private void loadDirectory(String startPath) {
        // The search box is cleared only when a listing is already shown; clearing it fires the
        // TextWatcher, which filters the old adapter before it is replaced.
        if (listView.getAdapter() != null) {
            searchEdit.setText("");
        }

        new LoadDirTask(this, startPath).execute(1);
    }


    private void hideSearch() {
        searchEdit.setVisibility(View.GONE);
        hideButton.setVisibility(View.GONE);
        searchEdit.setText("");
        actionBar.setMode(0);
    }

    /**
     * Marks a folder and drops any marked entries equal to it or nested inside it. Both paths get
     * a trailing "/" so that selecting "/music" removes "/music/rock" but keeps "/musicals".
     */
    final void addSelectedDir(String selectedPath) {
        final String prefix = selectedPath + "/";
        new AsyncTask<String, Void, Void>() {
            @Override
            protected void onPreExecute() {
                // The list changes run in onPreExecute, which runs on the UI thread.
                // doInBackground does nothing, and onPostExecute only redraws the rows.
                for (int i = 0; i < selectedDirs.size(); i++) {
                    String currentPath = selectedDirs.get(i) + "/";
                    if (currentPath.startsWith(prefix)) {
                        selectedDirs.remove(i);
                        i--;
                    }
                }
                selectedDirs.add(selectedPath);
            }

            @Override
            protected Void doInBackground(String... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                listView.invalidateViews();
            }
        }.execute("");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is inflated again and every listener is bound again after a configuration
        // change, because the views are replaced.
        setContentView(skinManager.inflate("file_browser"));
        initViews();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        skinManager.init(getApplicationContext());

        Resources res = getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String defaultEnc = prefs.getString(res.getString(R.string.encoding_default), "default");
        encodingPref = prefs.getString(res.getString(R.string.encoding_pref), defaultEnc);
        // Resolution order: the stored encoding_pref, otherwise the stored encoding_default,
        // otherwise "default".
        this.encoding = (String) AppSetup.encodings.get(encodingPref);

        // Splitting an empty preference gives [""], which the check below skips. Each stored piece
        // ends in "/", and that last character is removed.
        String[] dirs = prefs.getString(res.getString(R.string.music_dirs_list), "").split("--;--");
        if (dirs.length > 0) {
            if (!dirs[0].equals("")) {
                for (String dir : dirs) {
                    selectedDirs.add(dir.substring(0, dir.length() - 1));
                }
            }
        }
        selectLabel = res.getString(R.string.select);
        deselectLabel = res.getString(R.string.deselect);

        AppSetup.setupActivity(this);
        UiUtils.applyPreferences(this, prefs);
        setContentView(skinManager.inflate("file_browser"));

        getWindow().setFormat(PixelFormat.RGBA_8888);
        initViews();
        inputMethod = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Taps beyond 80% of the display width count as selection taps; on a display 1080 pixels
        // wide the threshold is 864.
        touchThreshold = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.8);
        String startPath = null;
        // The browser opens on the parent of the first marked folder when there is one. Otherwise
        // it opens on external storage, and it falls back to "/" when that path does not exist.
        if (selectedDirs.size() > 0) {
            File parent = new File((String) selectedDirs.get(0)).getParentFile();
            if (parent != null) {
                startPath = PathUtils.getPath(parent);
            }
            listView.invalidateViews();
        }
        if (startPath == null) {
            startPath = resolveStartPath(startPath);
        }
        lastDir = new File(startPath);
        if (!lastDir.exists()) {
            startPath = "/";
            lastDir = new File("/");
        }
        dirFilter = new DirFilter(this);
        loadDirectory(startPath);
    }

    @Override
    protected void onDestroy() {
        findViewById(skinManager.getId("top"));
        SkinManager.release();
        System.gc();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                boolean handled = false;
                // Back first closes an open search. Otherwise it moves up one folder, and only at
                // the root does it need the second press.
                if (searchEdit.getVisibility() == View.VISIBLE) {
                    hideSearch();
                    handled = true;
                }
                if (!handled) {
                    // Go up one directory, or at the top ask for a second press to exit
                    if (currentDir!= null && currentDir.getParentFile() != null && !"/".equals(currentDir.getAbsolutePath())) {
                        actionBar.setOffset(0);
                        exitPending = false;
                        // Remembering the folder being left lets the parent listing scroll to it.
                        lastDir = currentDir;
                        loadDirectory(currentDir.getParentFile().getAbsolutePath());
                    } else {
                        if (exitPending) {
                            finish();
                        } else {
                            exitPending = true;
                            Toast.makeText(this, R.string.push_to_exit, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            default:
                res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The offset is reset so that the action bar returns to its normal position for the new
        // listing.
        super.onListItemClick(list, view, position, id);
        actionBar.setOffset(0);
        final File file = (File) listView.getItemAtPosition(position);
        if (file != null) {
            String path = PathUtils.getPath(file);
            if ("/..".equals(file.getAbsolutePath())) {
                lastDir = currentDir;
                if (currentDir != null && currentDir.getParentFile() != null) {
                    loadDirectory(currentDir.getParentFile().getAbsolutePath());
                }
            } else if (selectMode) {
                if (selectedDirs.contains(path)) {
                    selectedDirs.remove(path);
                    listView.invalidateViews();
                } else {
                    addSelectedDir(path);
                }
            } else if (!selectedDirs.contains(path)) {
                loadDirectory(file.getAbsolutePath());
            } else {
                Toast.makeText(this, R.string.toast_deselect_to_open, Toast.LENGTH_SHORT).show();
            }
        }
    }

    protected final boolean showSelectDialog() {
        // The second setItems call replaces the first, so the menu offers a single choice:
        // Deselect when the path is already marked, otherwise Select.
        String[] activeBtn = selectedDirs.contains(selectedPath)
                ? new String[]{deselectLabel} : new String[]{selectLabel};
        selectDialog = new ContextMenu(this);
        selectDialog.setItems(new String[]{selectLabel, deselectLabel});
        selectDialog.setListener(new SelectionCallback(this));
        selectDialog.setItems(activeBtn);
        selectDialog.setTitle(selectedFile.getName());

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.startSession(this);
        ActivityTracker.update();
    }

    @Override
    protected void onStop() {
        ActivityTracker.endSession(this);
        super.onStop();
    }

    final class FileAdapter extends ArrayAdapter implements QuickScrollAdapter {
        /**
         * A private copy of the first listing. ArrayAdapter's clear() in publishResults empties
         * the list passed to the constructor, so filtering must read from this copy.
         */
        private List<File> items = new ArrayList<File>();
        private Filter filter;

        public FileAdapter(Context context, int resId, int textViewResId, List objects) {
            super(context, resId, textViewResId, objects);
            synchronized (items) {
                items.addAll(objects);
            }
            // Case-insensitive substring match on the folder name. An empty query restores the
            // full copy, and a non-empty one puts a "/.." row at the top whenever currentDir has a
            // parent.
            filter = new Filter() {

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    List<File> filtered = (List<File>) results.values;
                    clear();
                    for (File entry : filtered) {
                        add(entry);
                    }
                }

                @Override
                protected FilterResults performFiltering(CharSequence query) {
                    List<File> filteredItems = new ArrayList<File>();

                    if (query == null || query.toString().length() <= 0) {
                        synchronized (items) {
                            filteredItems.addAll(items);
                        }
                    } else {
                        query = query.toString().toLowerCase();

                        synchronized (items) {
                            for (File entry : items) {
                                if (entry.getName().toLowerCase().contains(query)) {
                                    filteredItems.add(entry);
                                }
                            }
                        }

                        if (currentDir.getParentFile() != null) {
                            if (filteredItems.size() == 0 || !filteredItems.get(0).getAbsolutePath().equals("/..")) {
                                filteredItems.add(0, new File("/.."));
                            }
                        }
                    }

                    FilterResults res = new FilterResults();
                    res.values = filteredItems;
                    res.count = filteredItems.size();

                    return res;
                }
            };
        }

        @Override
        public final String getSectionTitle(int position) {
            // Section label for quick scroll: the first letter of the name in upper case, or ""
            // for an empty name such as the root's.
            String entry = ((File) getItem(position)).getName();

            return TextUtils.isEmpty(entry) ? "" : entry.substring(0, 1).toUpperCase();
        }

        @Override
        public final int getSectionPosition(int position) {
            return position;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        /**
         * Type 0 is a marked folder and uses the highlighted layout; type 1 covers every other
         * row, the "/.." row included. The canonical path is used for the comparison, and when it
         * cannot be read the absolute path is used instead.
         */
        @Override
        public int getItemViewType(int position) {
            boolean isPlayingItem = false;
            File file = (File) getItem(position);
            String filePath = file.getAbsolutePath();
            boolean isParent = false;
            if (filePath.equals("/..")) {
                isParent = true;
            } else {
                try {
                    filePath = file.getCanonicalPath();
                } catch (Exception e) {
                    Logger.error(logTag, "Fail get canonical path for " + file.getPath(), e);
                }
            }
            isPlayingItem = selectedDirs.contains(filePath) && !isParent;
            return isPlayingItem ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            File file = (File) getItem(position);
            int viewType = getItemViewType(position);
            ViewHolder holder = null;
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            }
            // A recycled view is reused only when it holds the layout for the same type, because
            // the two types inflate different layouts.
            if (convertView == null || holder != null && holder.viewType != viewType) {
                holder = new ViewHolder();
                String layoutId;
                switch (viewType) {
                    default:
                        layoutId = "file_browser_item_active";
                        break;
                    case 1:
                        layoutId = "file_browser_item";
                        break;
                }
                convertView = skinManager.inflate(layoutId);
                holder.titleView = (TextView) convertView.findViewById(skinManager.getId("title"));
                holder.iconView = (ImageView) convertView.findViewById(skinManager.getId("img"));
                holder.countView = (TextView) convertView.findViewById(skinManager.getId("count"));
                holder.pathHolder = new String[1];
                View button = convertView.findViewById(skinManager.getId("ml_play"));
                if (button != null) {
                    button.setVisibility(View.INVISIBLE);
                }
                convertView.setTag(holder);
            }
            String title;
            boolean isParent = false;
            if (file.getAbsolutePath().equals("/..")) {
                isParent = true;
            }
            // A new holder starts at viewType -1, so the count view's visibility is always set on
            // its first bind. Type 1 rows are refreshed on every bind because the same view may
            // move between the "/.." row and a folder row.
            if (holder.viewType != viewType || viewType == 1) {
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
            if (isParent) {
                // The parent row shows the full path of the current folder and is cut at the
                // start, so the end of the path stays visible.
                title = currentDir.getPath();
            } else {
                title = file.getName();
            }
            // Re-encode the title when a non-default encoding is chosen
            if (!"default".equals(encoding)) {
                // The one-element array carries the title in and the converted title back out of
                // AppSetup.convertEncoding.
                holder.pathHolder[0] = title;
                AppSetup.convertEncoding(encoding, encodingPref, holder.pathHolder);
                title = holder.pathHolder[0];
            }
            holder.titleView.setText(title);
            holder.titleView.setEllipsize(isParent ? TextUtils.TruncateAt.START : TextUtils.TruncateAt.END);
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        public final class ViewHolder {
            public TextView titleView;
            public ImageView iconView;
            public TextView countView;
            /**
             * Starts at -1, which matches neither type, so the first getView always applies the
             * type settings.
             */
            public int viewType = -1;
            public String[] pathHolder;
        }
    }
}
