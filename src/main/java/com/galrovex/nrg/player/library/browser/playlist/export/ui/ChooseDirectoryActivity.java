/*
 * An Android activity for browsing the file system that returns either a directory or, when the
 * "type" extra is 1, a file whose name ends with an optional extension. onCreate picks a start
 * directory from the "start dir" extra, else the public Downloads directory, else root, and builds
 * the file filter before calling loadDirectory. loadDirectory lists the directory on a background
 * task, walking up through parents while listing fails, sorts directories before files and puts a
 * "/.." marker entry first. That list feeds FileListAdapter, whose view holders choose icon and
 * label per entry kind and whose Filter narrows entries by name. Row clicks and the back key move
 * between directories through loadDirectory, and the select button returns the chosen file or the
 * current directory as the result Uri.
 */
package com.galrovex.nrg.player.library.browser.playlist.export.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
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
import com.galrovex.nrg.player.utils.activity.NrgListActivity;
import com.galrovex.nrg.player.utils.ui.UiUtils;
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

public class ChooseDirectoryActivity extends NrgListActivity {

    private String TAG = "ChooseMusicDirActivity";
    
    /**
     * File the user tapped in the current listing; loadDirectory resets it to null, and while it
     * is null the select button returns currentDir instead.
     */
    File selectedFile;
    
    /**
     * Value of the "type" extra: 1 means the user picks a file, so files are listed and select
     * stays disabled until one is tapped; any other value makes the filter reject every regular
     * file, so only directories are listed.
     */
    int selectionType;
    /**
     * Built in onCreate and passed to every listFiles call in loadDirectory.
     */
    FileFilter fileFilter;
    
    /**
     * Directory whose listing is shown; loadDirectory sets it on the background thread, and it may
     * end up an ancestor of the requested path when that path cannot be listed.
     */
    File currentDir;
    /**
     * Entry the list scrolls to after a load: the start directory, or the directory just left when
     * going up, so the list lands on the folder the user came from.
     */
    File focusDir;
    
    ListView listView;
    ActionButtons buttonBar;

    /**
     * Resolves every layout, view id, drawable, string and typeface by name for the current skin.
     */
    SkinController res = new SkinController();
    
    private int fileIconId;
    /**
     * Set by a first back press at the root so that a second press finishes; going up a level
     * clears it.
     */
    private boolean exitPending;

    protected QuickScroll quickScroll = new QuickScroll();
    private InputMethodManager inputMethodManager;
    
    /**
     * Order matters here: setupViews creates buttonBar before loadDirectory, which calls
     * buttonBar.setSecondEnabled when selectionType is 1.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        res.initWithUiPackage(this.getApplicationContext(), null);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        AndroidUtils.applySavedOrientation(this);
        UiUtils.applyWakeScreenPref(this, prefs);
        
        setupViews();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);        
        String startDirPath = getIntent().getStringExtra("start dir");
        File startDir = startDirPath == null ? null : new File(startDirPath);
        String path = null;
        if (startDir != null && startDir.exists()) {
            path = startDir.getAbsolutePath();
        } else {
            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if(downloadDir != null) {
                path = FileBrowserManager.canonicalPath(downloadDir);
            } else {
                path = "/";
            }
        }
        focusDir = new File(path);
        // Even the Downloads fallback path can be missing, so root is the last resort.
        if(!focusDir.exists()) {
            path = "/";
            focusDir = new File(path);; 
        }
        
        Intent intent = getIntent();
        selectionType = intent.getIntExtra("type", 0);
        // The extension only applies in file mode; in any other mode it stays null and the filter
        // never looks at it.
        final String fileExtension = selectionType == 1 ? 
                intent.getStringExtra("file filter extension") : null;
        
        // Hidden entries are always rejected. With extension ".m3u" in file mode, "list.m3u"
        // passes, while "list.txt" and "LIST.M3U" fail, because endsWith is case-sensitive.
        fileFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                boolean result = false;                  
                if (!file.isHidden()) {
                    if (file.isFile()) {
                        if (selectionType == 1) {
                            // A null or empty extension lets every non-hidden file through.
                            boolean extFilterPassed = TextUtils.isEmpty(fileExtension)
                            		|| file.getName().endsWith(fileExtension);
                            result = extFilterPassed;
                        }
                    } else {
                        // Entries that are neither regular files nor directories are rejected.
                        result = file.isDirectory();
                    }
                }
                return result;
            }
        };

        
        loadDirectory(path);
    }
    
    /**
     * Called from onCreate and again from onConfigurationChanged, so it inflates the whole layout
     * anew and creates a fresh buttonBar each time.
     */
    private void setupViews() {
        int layoutId = res.getLayoutResource("nrg_choose_dir_activity");
        // A zero id means the skin has no layout with that name, so the generic file browser
        // layout is used.
        if(layoutId == 0) {
        	layoutId = res.getLayoutResource("file_browser");
        }
        setContentView(res.inflate(layoutId));
        
        Window w = getWindow();
        w.setFormat(PixelFormat.RGBA_8888);
        res.applyBackground(findViewById(res.getIdResource("top")));
        
        Typeface tf = res.getTypeface("neuropol.ttf");
        TextView tv = (TextView) findViewById(res.getIdResource("activity_title"));
        tv.setTypeface(tf);
        tv.setText(getIntent().getStringExtra("title"));
        
        findViewById(res.getIdResource("activity_title_back_layout")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title back control finishes with result code 103, which differs from the
                // RESULT_CANCELED set by the cancel button.
                setResult(103);
                finish();
            }
        });
        
        
        listView = getListView();

        UiUtils.applyListAnimation(listView, res);
        // The icon for file rows comes from the "file icon id" extra, with the unchecked checkbox
        // mask as the default.
        fileIconId = getIntent().getIntExtra("file icon id",  
                res.getDrawableResource("checkbox_unchecked_normal_mask"));
        
        // The listener only dereferences buttonBar when a scroll event fires, which is after
        // buttonBar is assigned a few lines below.
        quickScroll.setScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {}
            
            @Override 
            public void onScroll(AbsListView view, int firstVisibleItem, 
                    int visibleItemCount, int totalItemCount) {
                buttonBar.onListScrolled(view);
            }
        });
        
        // Typed text is routed to FileListAdapter.getFilter, which narrows the rows by name.
        listView.setTextFilterEnabled(true);
        
        buttonBar = ActionButtonsFactory.createWithStyle(this, res, "text");

        // A missing or empty "button text" extra falls back to the localized select string.
        String buttonText = getIntent().getStringExtra("button text");
        if (TextUtils.isEmpty(buttonText)) {
            buttonText = getResources().getString(R.string.select);
        }
        buttonBar.setText2(buttonText);
        
        // In directory mode selectedFile is never set, so this always returns currentDir; in file
        // mode the button is disabled until a file is tapped.
        buttonBar.setSecondClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
	    		if(selectedFile != null) {
	    			data.setData(Uri.fromFile(selectedFile));
	    		} else {
	    			data.setData(Uri.fromFile(currentDir));
	    		}
                setResult(RESULT_OK, data);
                finish();
            }
        });
        
        buttonBar.setTextResource(res.getStringResource("cancel"));
        // The first button is labelled cancel and finishes with RESULT_CANCELED and no data.
        buttonBar.setFirstClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
    
    /**
     * setupViews rebuilds buttonBar in its enabled state, so file mode with nothing selected must
     * disable select again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupViews();
        if (selectionType == 1 && selectedFile == null) {
            buttonBar.setSecondEnabled(false);
        }
    }
    
    
    /**
     * Clears the selection, lists path on an AsyncTask, then swaps in a new adapter on the UI
     * thread; the integer parameter passed to execute is not read.
     */
    private void loadDirectory(final String path) {

        selectedFile = null;
        if(selectionType == 1) {
        	buttonBar.setSecondEnabled(false);  // заізначение, что файл еще не выбран
        }
       
        new AsyncTask<Integer, Integer, Object>() {
            
            @Override
            protected void onPreExecute() {
            }
            
            @Override
            protected Object doInBackground(Integer... params) {
                
                String currentPath = path;
                
                File[] files;
                // Walk up until a readable directory is found
                while (true) {
                
                    currentDir = new File(currentPath);
                    
                    files = currentDir.listFiles(fileFilter);
                    if (files != null) {
                        break;
                    }
                    // The toast must be posted to the UI thread, and it is skipped if the activity
                    // is no longer alive by the time the runnable runs.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ImageUtils.isActivityAlive(ChooseDirectoryActivity.this)) {
                                Toast.makeText(getApplicationContext(),  
                                    String.format(getResources().getString(R.string.cant_open)), 1).show();
                            }
                        }
                    });
                    focusDir = currentDir;
                    currentPath = currentDir.getParent();
                    if (currentPath == null) {
                        files = new File[0];
                        break;
                    }
                }
                
                List<File> items = new ArrayList<File>();
                
                for (File file : files) {
                    items.add(file);
                }

                if (items.size() > 0) {
                    // Directories sort before files, and each group sorts by lower-cased name, so
                    // directories "Music" and "alpha" and a file "b.txt" come out as alpha, Music,
                    // b.txt.
                    Collections.sort(items, new Comparator<File>() {
                        @Override
                        public int compare(File object1, File object2) {
                            if ((object1.isDirectory() && object2.isDirectory()) ||
                                    (object1.isFile() && object2.isFile())) {
                                return object1.getName().toLowerCase().compareTo(object2.getName().toLowerCase());
                            } else if (object1.isDirectory()) {
                                return -1;
                            } else {
                                return 1;
                            }
                        }
                    });
                }

                // Every non-root directory gets the "/.." marker at index 0; other code recognises
                // it by its absolute path and never lists it as a real directory.
                if (currentDir.getParentFile() != null && 
                        !"/".equals(currentDir.getAbsolutePath())) {
                    items.add(0, new File("/.."));
                }

                return items;
            }
            
            @Override
            protected void onPostExecute(Object result) {
                List<File> items = (List<File>) result;
                
                // The old adapter is emptied before the new one replaces it.
                FileListAdapter adapter = (FileListAdapter)listView.getAdapter();
                if(adapter != null) {
                	adapter.clear();
                }
                
                final FileListAdapter newAdapter = new FileListAdapter(res.getSkinContext(), 
                        res.getLayoutResource("file_browser_item"), res.getIdResource("title"), items);
                setListAdapter(newAdapter);
                // File.equals compares path strings, so the focus entry is found only when it has
                // the same path form as the listed child; otherwise indexOf gives -1.
                final int position = items.indexOf(focusDir);
                
                final ViewGroup layout = (ViewGroup)findViewById(res.getIdResource("scrollbar_layout"));
                if (layout != null) {
                    // Posting waits for the list to be laid out; QuickScroll is attached on the
                    // first load and only handed the new adapter after that.
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!quickScroll.isAttached()) {
                                quickScroll.attach(res, layout, listView, newAdapter, 
                                        position);
                                quickScroll.start();
                            } else {
                                quickScroll.updateAdapter(newAdapter);
                            }
                        }
                    });
                }
                listView.setSelection(position);
            }
            
        }.execute(1);
    }

    /**
     * Caches the views of one row; the icon is set once in the constructor because each holder
     * subclass is created for a single view type.
     */
    private abstract class FileViewHolder {
        
        public View itemView;
        public TextView titleView;
        public ImageView iconView;
        public String[] labelHolder;
        
        public FileViewHolder(View itemView) {
            this.itemView = itemView;
            titleView = (TextView) itemView.findViewById(res.getIdResource("title"));
            iconView = (ImageView) itemView.findViewById(res.getIdResource("img"));
            iconView.setImageResource(getIconResId());
            // The count view is hidden for every row, and the play control is hidden when the
            // skin's row layout has one.
            View textCount = itemView.findViewById(res.getIdResource("count"));
            textCount.setVisibility(View.GONE);
            
            View mlPlay = (View)itemView.findViewById(res.getIdResource("ml_play"));
            if(mlPlay != null) {
            	mlPlay.setVisibility(View.INVISIBLE);
            }
            
            // The label is passed to EncodingUtils.decodeFileNames in a one-element array and read
            // back from it after the call.
            labelHolder = new String[1];
        }
        
        public final void bind(File file) {
            labelHolder[0] = getLabel(file);
            EncodingUtils.decodeFileNames(labelHolder);
            String label = labelHolder[0];
            titleView.setText(label);
            titleView.setEllipsize(getEllipsizeMode());
        }
        
        protected abstract int getIconResId();
        
        protected String getLabel(File file) {
            return file.getName();
        }
    
        protected TruncateAt getEllipsizeMode() {
            return TextUtils.TruncateAt.END;
        }
    }
    
    /**
     * Row for the "/.." marker: it shows the full path of currentDir, ellipsized at the start so
     * the deepest folder names stay visible, for example "…/Music/Albums".
     */
    private final class UpDirHolder extends FileViewHolder {
        
        public UpDirHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected int getIconResId() {
            return res.getDrawableResource("drawableleft_dir_step_up_mask");
        }

        @Override
        protected String getLabel(File file) {
            return currentDir.getPath();
        }
        
        @Override
        protected TruncateAt getEllipsizeMode() {
            return TextUtils.TruncateAt.START;
        }
    }
    
    private final class DirHolder extends FileViewHolder {
        
        public DirHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected int getIconResId() {
            return res.getDrawableResource("drawableleft_dir_mask");
        }
    }
    
    /**
     * Also used for the active row type, since getView's switch sends every type other than
     * directory and up-directory here.
     */
    private final class FileItemHolder extends FileViewHolder {
        
        public FileItemHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected int getIconResId() {
            return fileIconId;
        }
    }

    /**
     * Keeps its own copy of the entries in items, because publishResults clears and refills the
     * list that ArrayAdapter displays; filtering always searches this full copy.
     */
    final class FileListAdapter extends ArrayAdapter<File> implements QuickScrollAdapter {
        
        private List<File> items = new ArrayList<File>();
        
        private Filter filter;
        
        /**
         * Section letter for QuickScroll is the upper-cased first character of the name, so the
         * marker "/.." (name "..") gives "." and a nameless entry gives "".
         */
        @Override
        public String getSectionTitle(int position) {
            
            File file = getItem(position);
            
            String name = file.getName();
            
            if(TextUtils.isEmpty(name)) {
                return "";
            }
            
            return name.substring(0, 1).toUpperCase();
        }

        @Override
        public int getSectionIndex(int position) {
            return position;
        }
        
        @Override
        public Filter getFilter() {
            return this.filter;
        }

        public FileListAdapter(Context context, int layout, int textViewResourceId, List<File> items) {
            super(context, layout, textViewResourceId, items);
            
            // Guarded because performFiltering reads items on the Filter's worker thread.
            synchronized (this.items) {
                this.items.addAll(items);
            }
            
            this.filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<File> sortedItems = new ArrayList<File>();
                    
                    // Matching is a case-insensitive substring test: "mu" keeps "Music" and
                    // "emu.txt" but drops "Rock".
                    if(constraint != null && constraint.toString().length() > 0) {
                        String pattern = constraint.toString().toLowerCase();
                        
                        synchronized (FileListAdapter.this.items) {
                          for(File item: FileListAdapter.this.items) {
                              if(item.getName().toLowerCase().contains(pattern)) {
                                  sortedItems.add(item);
                              }
                          }
                        }
                        // The marker's name ".." rarely matches a pattern, so it is put back at
                        // the top whenever the current directory has a parent and the marker is
                        // not already first.
                        if(currentDir.getParentFile() != null &&
                                (sortedItems.size() == 0 || !sortedItems.get(0).getAbsolutePath().equals("/.."))) {
                            sortedItems.add(0, new File("/.."));
                        }
                    } else {
                        synchronized (FileListAdapter.this.items) {
                            sortedItems.addAll(FileListAdapter.this.items);
                        }
                    }
          
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = sortedItems;
                    filterResults.count = sortedItems.size();
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Refills the displayed list through clear and add, leaving the private copy
                    // intact for later constraints.
                    List<File> sortedItems = (List<File>)results.values;
                    clear();
                    for(File item: sortedItems) {
                        add(item);
                    }
                }
            };
        }
        
        /**
         * The active type has its own layout, so recycled rows of the other types must never be
         * reused for the selected file.
         */
        private static final int TYPE_ITEM = 0;
        private static final int TYPE_DIR = 1;
        private static final int TYPE_UP_DIR = 2;
        private static final int TYPE_ACTIVE_ITEM = 3;
        
        @Override
        public int getViewTypeCount() {
            return TYPE_ACTIVE_ITEM + 1;
        }
        
        /**
         * The "/.." marker is checked first: it resolves to root, so isDirectory would otherwise
         * classify it as a plain directory.
         */
        @Override
        public int getItemViewType(int position) {
            File file = getItem(position);
            if(file.getAbsolutePath().equals("/..")) {
                return TYPE_UP_DIR;
            } else if (file.isDirectory()) {
                return TYPE_DIR;
            } else if (file.equals(selectedFile)) {
                return TYPE_ACTIVE_ITEM;
            } else {
                return TYPE_ITEM;
            }
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FileViewHolder holder;
            File item = getItem(position);
            int type = getItemViewType(position);
            
            // Recycled views come from rows of the same view type, so the holder stored in the tag
            // already has the right class and icon.
            if (convertView == null) {
            	String layoutName = type == TYPE_ACTIVE_ITEM ?  
  	                  "file_browser_item_active" : "file_browser_item";
	                  
                convertView = res.inflateLayout(layoutName);
                switch (type) {
                case TYPE_UP_DIR:
                    holder = new UpDirHolder(convertView);
                    break;
                case TYPE_DIR:
                    holder = new DirHolder(convertView);
                    break;
                default:
                    holder = new FileItemHolder(convertView);
                    break;
                }
                convertView.setTag(holder);
            } else {
                holder = (FileViewHolder) convertView.getTag();
            }
            holder.bind(item);
            
            return convertView;
        }
    }
    
    /**
     * The "/.." row loads the parent with focus on the directory just left, a directory row loads
     * its canonical path, and a file row becomes the selection; invalidateViews rebinds rows so
     * the chosen file switches to the active layout.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        buttonBar.setVisibility(View.VISIBLE);
        
        File file = (File) listView.getItemAtPosition(position);
        if (file != null) {
            String path = FileBrowserManager.canonicalPath(file);
            if ("/..".equals(file.getAbsolutePath())) {
                focusDir = currentDir;
                if(currentDir != null && currentDir.getParentFile() != null) {
                    loadDirectory(currentDir.getParentFile().getAbsolutePath());
                }
            } else if (file.isDirectory()) {
                loadDirectory(path);
            } else if (file.isFile()) {
            	selectedFile = file;
            	buttonBar.setSecondEnabled(true);
            	listView.invalidateViews();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.init();
        Analytics.flush();
    }

    @Override
    protected void onStop() {
        Analytics.pause();
        super.onStop();
    }
    
    /**
     * Back goes up one level like the "/.." row; at the root or a parentless directory the first
     * press shows a hint and the second finishes.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (currentDir != null && currentDir.getParentFile() != null && 
                    !"/".equals(currentDir.getAbsolutePath())) {
                    buttonBar.setVisibility(View.VISIBLE);
                    exitPending = false;
                    focusDir = currentDir;
                    loadDirectory(currentDir.getParentFile().getAbsolutePath());
                } else {
                    if (exitPending) {
                        finish();
                    } else {
                        exitPending = true;
                        Toast.makeText(this, R.string.push_to_exit, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                // Keys other than back go to the default handler, and its result is returned.
                result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        
        findViewById(res.getIdResource("top"));

        SkinController.prepare();

        System.gc();
        
        super.onDestroy();
    }
}
