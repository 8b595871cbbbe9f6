/*
 * Serves as the shared base for the music library list screens. In onCreate it loads the
 * preferences, the encoding and a UI package's resources, finds its search box, buttons and list
 * by identifiers looked up in that package, and wires them to listener classes that call back into
 * it. Subclasses supply the layout, the per-song actions and the data hooks, while this class
 * keeps the selected-path list, the selected-count label and the state of the search row and the
 * menu bar. Touches, the back key and the menu key reach the menu bar first. Menu command
 * broadcasts are received only between onResume and onPause, and selection updates only between
 * onStart and onStop.
 */
package com.galrovex.nrg.player.activity.musiclib;

import android.app.Activity;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.db.SongsTable;
import com.galrovex.nrg.player.model.Song;
import com.galrovex.nrg.player.ui.ListMenuBar;
import com.galrovex.nrg.player.ui.dialog.ContextMenu;
import com.galrovex.nrg.player.ui.dialog.EncodingDialog;
import com.galrovex.nrg.player.ui.dialog.LoginDialog;
import com.galrovex.nrg.player.utils.ImageUtils;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.Tracker;
import com.galrovex.nrg.player.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class MusicLibraryTab extends ListActivity {
    /**
     * Shared by every tab; onResume copies it to the add button's enabled state, so a change shows
     * on a tab only when that tab next resumes.
     */
    public static volatile boolean addEnabled = true;

	protected String logTag = "MusicLibraryTab";

	/**
	 * Resources of uiPackage, used to look up view and menu item ids by name; they fall back to
	 * this app's own resources when that package cannot be found.
	 */
	protected Resources uiResources;
	protected String uiPackage;
	protected boolean ready;
	protected boolean initialized;
    protected boolean searchEnabled;
    /**
     * Set to 1 by finishWithCancel; this is a field, not the result passed to setResult.
     */
    protected int resultCode;
	
	//prefs
    protected SharedPreferences preferences;
    protected ListView listView;
    protected EditText searchBox;
    private ImageButton hideButton;
    protected Button addButton;
    protected Button cancelButton;
    ContextMenu actionMenu;
    protected ListMenuBar menu;
    /**
     * Eighty percent of the display width, computed at the end of onCreate; a 480-pixel-wide
     * display gives 384.
     */
    int menuWidth;
    int selectedPosition;
    long selectedSongId;
    boolean topMenuShown;
    protected String encodingPref;
    protected String encoding;
    /**
     * Added to the selected-path count when refreshList redraws the add button label.
     */
    protected int baseCount;
    private InputMethodManager inputManager;
    private String selectedCountFormat;
    protected Context uiContext;
    protected LayoutInflater layoutInflater;
    
    protected String selectLabel;
    protected String deselectLabel;
    protected String addToPlaylistLabel;
    protected String editTagsLabel;
    protected String deleteLabel;
    protected String playLabel;
    protected String uploadLabel;
    
    /**
     * Members of the playlist whose id is stored as the queue id; removeSong deletes from it.
     */
    protected Uri playlistUri;
    protected int queueId;

    /**
     * Raw list of selected file paths; countByColumn copies it into a String array, so it must
     * hold only strings.
     */
    protected ArrayList selectedPaths = new ArrayList<>();

    /**
     * Registered in onStart and unregistered in onStop, while menuReceiver is paired with onResume
     * and onPause; unregistering a receiver that is not registered throws, so each pair must stay
     * matched.
     */
    private BroadcastReceiver updateReceiver = new SelectedSongsReceiver(this);
    private BroadcastReceiver menuReceiver = new MenuReceiver(this);

    // Builds the song action menu with its labels and click listener.
    static void showActionMenu(MusicLibraryTab tab) {
        tab.actionMenu = new ContextMenu(tab);
        tab.actionMenu.setItems(tab.playLabel, tab.addToPlaylistLabel, tab.deleteLabel, tab.selectLabel,
                tab.editTagsLabel, tab.deselectLabel, tab.uploadLabel);
        tab.actionMenu.setOnItemClickListener(new ActionMenuListener(tab));
    }

    /**
     * Clearing the text also notifies the search text watcher with an empty string; the add and
     * cancel buttons reappear in place of the search row.
     */
    private void hideSearch() {
        searchBox.setVisibility(View.GONE);
        hideButton.setVisibility(View.GONE);
        searchBox.setText("");
        addButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
    }

    static void closeSearch(MusicLibraryTab tab) {
        tab.hideSearch();
    }

	/**
	 * Formats the count into the localized label read in onCreate, so it must not run before
	 * selectedCountFormat and addButton are set.
	 */
	protected final void setSelectedCount(int count) {
        addButton.setText(String.format(selectedCountFormat, Integer.valueOf(count)));
	}

    protected abstract void onSongAltAction(int songPosition, long songId);

    protected abstract void onSongAltRemoved(long songId);
    
    /**
     * A null song is ignored. The song is removed by id from the queue playlist and the song
     * table, and by file path from the external media store. The removal broadcast carries the id
     * and the number of playlist rows deleted, which is 0 when the song was not queued.
     */
    public final void removeSong(final Song song) {
		if (song == null) return;
		
		int count = 0;
        if (playlistUri != null)
            count = getContentResolver().delete(playlistUri, MediaStore.Audio.Playlists.Members.AUDIO_ID + " = " + song.getId(), null);
        getContentResolver().delete(SongsTable.CONTENT_URI, "_id = " + song.getId(), null);
        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + "=?", new String[]{song.getPath()});
        long songId = song.getId();

        final Intent songRemovedIntent = new Intent("song_removed");
        songRemovedIntent.putExtra("removed song id", songId);
        songRemovedIntent.putExtra("removed song count", count);
        sendBroadcast(songRemovedIntent);
	}

    // Counts the selected songs per value of the given column, querying the paths in chunks of 500.
    protected final void countByColumn(HashMap map, String column) {
        // Chunk length of the current pass; it is assigned at the top of each pass and added to i
        // at its end.
        int query;

        // The map is emptied first, so an empty selection leaves it empty rather than holding
        // earlier counts.
        map.clear();

        if (selectedPaths.size() <= 0) return;

        String[] target = null;
        StringBuilder builder = new StringBuilder();

        int size = selectedPaths.size();
        final String[] paths = (String[]) selectedPaths.toArray(new String[0]);

        // With 1200 paths the passes cover 500, 500 and 200 paths. The argument array is reused
        // for the second pass and reallocated for the third, because its length must match the
        // number of placeholders.
        for (int i = 0; i < size; i += query) {
            query = Math.min(500, size - i);
            builder.setLength(0);
            // Builds one placeholder per path, so three paths give "path=? OR path=? OR path=?".
            // This keeps each query's argument count at no more than 500.
            builder.append("path=?");

            if (target == null || target.length != query) {
                target = new String[query];
            }
            target[0] = paths[i];
            for (int j = 1; j < query; j++) {
                builder.append(" OR path=?");
                target[j] = paths[i + j];
            }

            Cursor cursor = getContentResolver().query(SongsTable.CONTENT_URI, new String[]{column},
                    builder.toString(), target, null);
            if (cursor != null) {
                cursor.moveToFirst();
                int counter;
                long columnId;
                // Counts runs of equal values. The inner loop steps past each row that shares the
                // run's value. The cursor is then stepped back one row and forward again, so the
                // outer loop resumes on the first row of the next run. The query gives no sort
                // order, so a value split into separate runs is added to the map once per run, and
                // counts also accumulate across chunks. Values are read as longs.
                while (!cursor.isAfterLast()) {
                    counter = 0;
                    columnId = cursor.getLong(0);
                    while (!cursor.isAfterLast() && cursor.getLong(0) == columnId) {
                        cursor.moveToNext();
                        counter++;
                    }
                    Integer currentCount = (Integer) map.get(columnId);
                    map.put(columnId, ((currentCount == null) ? 0 : currentCount) + counter);
                    if (!cursor.isAfterLast()) {
                        cursor.moveToPrevious();
                    }
                    cursor.moveToNext();
                }

                cursor.close();
            }
        }
    }

    /**
     * Mirrors hideSearch. toggleSoftInput switches the keyboard between shown and hidden, so a
     * true argument opens it only when it was hidden.
     */
    protected final void showSearch(boolean showKeyboard) {
        searchBox.setVisibility(View.VISIBLE);
        hideButton.setVisibility(View.VISIBLE);
        searchBox.requestFocus();
        searchBox.performClick();
        addButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        if (showKeyboard) {
            inputManager.toggleSoftInput(0, 0);
        }
    }

    protected abstract boolean handleSongMenuItem(ContextMenu songMenu, int item, long songId);

	protected int getLayoutId(){
		return R.layout.list_browser;
	}

    protected abstract void onSongItemAction(int songPosition, long songId);

    protected abstract void onSongIdAction(long songId);

    /**
     * Each call starts a separate thread running a LoadRunnable for this tab.
     */
    protected void startLoading() {
        Thread loadingThread = new Thread(new LoadRunnable(this));
        loadingThread.start();
    }
	
	protected abstract void onSongThirdAction(int songPosition, long songId);

	protected abstract void onDataReady();

	protected abstract void onSongFourthAction(int songPosition, long songId);

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        menu.handleTouch(ev);
        return super.dispatchTouchEvent(ev);
    }

    protected abstract void onRefresh();

	protected abstract void performAction(int songPosition, long songId);

	/**
	 * When the logged-in flag in preferences is false, the action is handed to the login dialog's
	 * listener with the same position and song id; otherwise performAction runs at once.
	 */
	protected final void runAfterLogin(final int songPosition, final long songId){
		if(!preferences.getBoolean("4shared logged in", false)){
	    	LoginDialog loginDlg = new LoginDialog(this);
	    	loginDlg.setTitle(R.string.dlg_ttl_login_4shared);
	    	loginDlg.build();
	    	loginDlg.setOnLoginListener(new LoginListener(this, songPosition, songId));
	    	loginDlg.show();
		}else{
			performAction(songPosition, songId);
		}
	}

    protected void finishWithCancel() {
        resultCode = 1;
        finish();
    }

    /**
     * Blocks the calling thread, polling every 50 ms until initialized becomes true; an interrupt
     * is only logged and polling goes on.
     */
    protected final void waitForInit() {
        while (!initialized) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Logger.logError(logTag, "Wait for init artist tab interrupted", e);
            }
        }
    }

    /**
     * Requeries the current adapter's cursor in place so the list shows fresh rows, then updates
     * the add button label; nothing happens while listView is null.
     */
    protected final void refreshList() {
        if (listView != null) {
            if (listView.getAdapter() != null) {
                Cursor cursor = ((CursorAdapter) listView.getAdapter()).getCursor();
                if (cursor != null)
                    cursor.requery();
            }
            setSelectedCount(baseCount + selectedPaths.size());
        }
    }

	/**
	 * With three selected paths the message is formatted with 3 and the dialog opens on the
	 * current encoding; with none, a toast appears on the host activity instead.
	 */
	protected final void showEncodingDialog(){
		if(selectedPaths.size() > 0){
			EncodingDialog encDialog = new EncodingDialog(this);
			encDialog.setTitle(R.string.dlg_ttl_change_selected_songs_encoding);
			encDialog.setMessage(String.format(getResources().getString(R.string.dlg_msg_change_selected_songs_encoding), Integer.valueOf(selectedPaths.size())));
        	encDialog.setOnConfirmListener(new EncodingConfirmListener(this));
		    encDialog.show(encoding);
		}else{
			Toast.makeText(getHostActivity(), R.string.no_songs_selected, Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Returns the enclosing activity when this one runs inside another, otherwise this activity
     * itself.
     */
    protected final Activity getHostActivity() {
        final Activity parent = getParent();
        return parent != null ? parent : this;
    }

	/**
	 * Closes one layer per press, in priority order: the menu bar, then the top menu by broadcast,
	 * then the search row. It returns false only when nothing was open, so the caller lets the
	 * press through.
	 */
	protected final boolean handleBack() {
        boolean result = true;
		if(menu.isShown()){
            menu.hide();
        } else if (topMenuShown) {
            sendBroadcast(new Intent("hide top menu"));
        } else if(searchBox.getVisibility() == View.VISIBLE){
			hideSearch();
		} else {
            result = false;
        }
        return result;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 refreshes the library and, having no break, falls into case 2, so its list is
        // invalidated too.
        switch (requestCode) {
            case 1: {
                MusicLibraryActivity.refreshLibrary(getApplicationContext());
            }
            case 2: {
                if (listView != null) {
                    listView.invalidate();
                }
                break;
            }
        }
    }

    @Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Tracker.init(this, getResources().getString(R.string.trace_url), getResources().getString(R.string.trace_verification_code));
        Resources res = getResources();
    	preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored queue id picks the playlist whose members removeSong deletes from; a missing
        // id gives 0.
        queueId = preferences.getInt(res.getString(R.string.queue_id), 0);
        playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", queueId);
    	// The encoding preference falls back to a stored default, which itself falls back to
    	// "default"; the chosen key is then mapped to an encoding through Utils.encodingMap.
    	String defEncodingPref = preferences.getString(res.getString(R.string.encoding_default), "default");
    	encodingPref = preferences.getString(res.getString(R.string.encoding_pref), defEncodingPref);
        encoding = (String) Utils.encodingMap.get(encodingPref);

        selectLabel = res.getString(R.string.select);
	    deselectLabel = res.getString(R.string.deselect);
        addToPlaylistLabel = res.getString(R.string.add_to_playlist);
        editTagsLabel = res.getString(R.string.edit_tags);
        deleteLabel = res.getString(R.string.delete);
        playLabel = res.getString(R.string.play);
        uploadLabel = res.getString(R.string.upload);
        selectedCountFormat = res.getString(R.string.selected_songs_count_text);

        Utils.applySavedOrientation(this);

        // The UI package name defaults to this app's package. When that package cannot be found,
        // resources come from this app instead, but uiPackage keeps the stored name.
        uiPackage = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(getResources().getString(R.string.ui_package), getPackageName());
        try {
            uiResources = getPackageManager().getResourcesForApplication(uiPackage);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logError(logTag, "Fail get ui resource", e);
            try {
                uiResources = getPackageManager().getResourcesForApplication(this.getPackageName());
            } catch (PackageManager.NameNotFoundException e2) {
                Logger.logError(logTag, "Fail get package name", e);
            }
        }

        // A context for the UI package supplies layoutInflater; if it cannot be created, only a
        // warning is logged and layoutInflater stays null.
        try {
            uiContext = getApplicationContext().createPackageContext(uiPackage,
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            layoutInflater = (LayoutInflater) uiContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        } catch (final PackageManager.NameNotFoundException e) {
            Logger.logWarning(logTag, "Fail get layout inflator", e);
        }

        // Android requires the title feature to be requested before setContentView, which is why
        // these two lines come in this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutId());

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getWindow().setFormat(PixelFormat.RGBA_8888);

    	listView = getListView();
        ImageUtils.applyLayoutAnimation(listView, getApplicationContext());
    	Utils.emptyHookA();

        // View ids are resolved by name from the UI package's resources, so the layout from
        // getLayoutId must use ids with these names.
        searchBox = (EditText)findViewById(uiResources.getIdentifier("search", "id", uiPackage));
		hideButton = (ImageButton)findViewById(uiResources.getIdentifier("hide", "id", uiPackage));
		addButton = (Button)findViewById(uiResources.getIdentifier("add", "id", uiPackage));
		cancelButton = (Button)findViewById(uiResources.getIdentifier("cancel", "id", uiPackage));

        addButton.setOnClickListener(new AddClickListener(this));

		cancelButton.setOnClickListener(new CancelClickListener(this));
		
        searchBox.addTextChangedListener(new SearchTextWatcher(this));
		hideButton.setOnClickListener(new HideClickListener(this));

        listView.setTextFilterEnabled(true);
        listView.setOnItemLongClickListener(new ItemLongClickListener(this));

        listView.setOnTouchListener(new TouchListener(this));

        int menuId = uiResources.getIdentifier("list_menu", "id", uiPackage);
        int rescanMenuId = uiResources.getIdentifier("rescan", "id", uiPackage);
        int searchMenuId = uiResources.getIdentifier("search_menu", "id", uiPackage);
        int selectMenuId = uiResources.getIdentifier("select_all", "id", uiPackage);
        int deselectMenuId = uiResources.getIdentifier("deselect_all", "id", uiPackage);
        int encodingMenuId = uiResources.getIdentifier("encoding", "id", uiPackage);

		// The three arrays are parallel, so position n pairs a label, an icon and an item id;
		// index 1, for example, is search. The rescan item is hidden, and only search and encoding
		// get listeners here.
		menu = new ListMenuBar(this, menuId, uiResources.getIdentifier("ics_menu_button", "id", uiPackage),
                new int[]{R.string.rescan, R.string.search, R.string.select_all, R.string.deselect_all, R.string.encoding},
				new int[]{R.drawable.drawabletop_ic_scan_mask, R.drawable.drawabletop_ic_search_mask, R.drawable.drawabletop_ic_select_mask,
						R.drawable.drawabletop_ic_deselect_mask, R.drawable.drawabletop_ic_charset_mask},
                new int[]{rescanMenuId, searchMenuId, selectMenuId, deselectMenuId, encodingMenuId});
		menu.setItemVisibility(rescanMenuId, View.GONE);
        menu.setItemListener(searchMenuId, new SearchMenuListener(this));
        menu.setItemListener(encodingMenuId, new EncodingMenuListener(this));

        inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        // Starts the label at zero selected songs.
        addButton.setText(String.format(selectedCountFormat, Integer.valueOf(0)));
        menuWidth = (int)(getWindowManager().getDefaultDisplay().getWidth() * 0.8);
    }

    @Override
	protected void onDestroy() {
		// The top view's background bitmap is recycled before teardown to free its pixels at once;
		// that view must not be drawn after this.
		menu.release();
		Drawable background = findViewById(R.id.top).getBackground();
		if (background != null) {
			if (background instanceof BitmapDrawable) {
				Bitmap map = ((BitmapDrawable)background).getBitmap();
				if (map != null) map.recycle();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Returning false once handleBack has closed something keeps the press from the
                // default handling, which would finish the activity.
                if(handleBack()) {
                    return false;
                }
                break;

            case KeyEvent.KEYCODE_MENU:
                // After toggling, the key still goes on to the default handling below.
                menu.toggle();
                break;
        }
		return super.onKeyDown(keyCode, event);
	}

    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        super.onListItemClick(l, v, position, id);
        menu.hide();
    }

	@Override
	protected void onPause() {
		// Hides the menu bar, and the top menu too when the headset preference is on, before the
		// menu receiver is removed.
		menu.hide();
        if (Utils.isHeadsetPrefEnabled(this))
            sendBroadcast(new Intent("hide top menu"));
        unregisterReceiver(menuReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
        IntentFilter menuFilter = new IntentFilter();
        menuFilter.addAction("show menu");
        menuFilter.addAction("hide menu");
        menuFilter.addAction("press menu item");

        registerReceiver(menuReceiver, menuFilter);
        // Picks up any change to addEnabled made while this tab was paused.
        addButton.setEnabled(addEnabled);
    }

    @Override
    public boolean onSearchRequested() {
        menu.hide();
        // The keyboard is toggled here, so showSearch gets false to avoid a second toggle.
        // Returning false keeps the system search dialog from opening.
        inputManager.toggleSoftInput(0, 0);
        if(searchBox.getVisibility() != View.VISIBLE)
            showSearch(false);

        Tracker.logEvent("Search", "open", logTag + "-hardware");

        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter updateFilter = new IntentFilter();
        updateFilter.addAction("UPDATE SELECTED SONGS");
        registerReceiver(updateReceiver, updateFilter);
    }

    @Override
    protected void onStop() {
        unregisterReceiver(updateReceiver);
        super.onStop();
    }
}
