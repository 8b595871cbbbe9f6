package com.galrovex.nrg.player.activity;

import android.app.Activity;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.db.PlaylistDb;
import com.galrovex.nrg.player.model.Song;
import com.galrovex.nrg.player.ui.ActionMenu;
import com.galrovex.nrg.player.ui.ActionMenu.OnItemListener;
import com.galrovex.nrg.player.ui.dialog.ContextMenu;
import com.galrovex.nrg.player.ui.dialog.EncodingDialog;
import com.galrovex.nrg.player.ui.dialog.ProgressDialog;
import com.galrovex.nrg.player.ui.dialog.ProgressDialog.OnCancelListener;
import com.galrovex.nrg.player.util.Analytics;
import com.galrovex.nrg.player.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base for the library browser tabs. It owns the selected paths, the search panel, the action and
 * context menus and the scan progress dialog. Subclasses supply the list contents and the per-item
 * actions.
 */
public abstract class MusicLibraryTab extends ListActivity {

	/** Indication, whether actions are enabled */
	public static volatile boolean actionsEnabled = true;

	/** Identifier of the tab */
	protected int tabId;

	/** Number of songs, that have been already scanned */
	int scanProgress;

	/** List of selected paths */
	protected ArrayList selectedPaths = new ArrayList();

	/** Formatting string for the 'selected songs count' text */
	private String selectedCountFormat;

	/** ID of the last selected song */
	long lastSongId;
	
	/** Identifier of the queue */
	private int queueId;

	/** Queue's URI */
	private Uri queueUri;

	/** Previous sort order */
	protected int sortOrder;

	/** Current encoding value */
	protected String encoding;
	
	/** Current encoding name */
	protected String encodingPref;

	/** Indication, whether the tab was paused */
	protected boolean paused;

	/**
	 * Indication, whether search operation is enabled (some modes of the tabs
	 * forbids search)
	 */
	protected boolean searchEnabled;

	/** Deselect label */
	protected String deselectLabel;

	/** Select label */
	protected String selectLabel;

	/** Add to playlist string for the UI */
	protected String addToPlaylistLabel;

    /** Play all string for the UI */
    protected String playLabel;

	/** Edit tags label */
	protected String editTagsLabel;

	/** Delete label */
	protected String deleteLabel;

	/** Tag used in analytics event labels */
	protected String logTag = "MusicLibraryTab";

	/** Reference to default shared preferences */
	protected SharedPreferences preferences;

	/** Reference to a list view of the activity */
	protected ListView listView;

	/** Options menu of the list */
	protected ActionMenu actionMenu;

	/** Context menu for the song */
	ContextMenu selectionMenu;

	/** Scan progress dialogue */
	protected ProgressDialog scanDialog;

	/** Layout, containing views for controlling scan process */
	private ViewGroup scanLayout;

	/** Dialog width, 80% of the screen width */
	int dialogWidth;

	/** Button to confirm selection */
	protected Button addButton;

	/** Button to cancel selection */
	protected Button cancelButton;

	/** Edit text to type a filtering queries */
	protected EditText searchBox;

	/** Button to hide search panel */
	private ImageButton hideButton;
	/** Input Method Manager object */
	private InputMethodManager inputMethodManager;

	protected abstract boolean prepareContextMenu (ContextMenu menu, int position);

	/**
	 * Selects one particular list item
	 * 
	 * @param position
	 *            item position
	 * @param songId
	 *            song ID
	 */
	protected abstract void selectItem(int position, long songId);

	/**
	 * Deselects one particular list item
	 * 
	 * @param position
	 *            item position
	 * @param songId
	 *            song ID
	 */
	protected abstract void deselectItem(int position, long songId);

	/** Refreshes the list view */
	protected abstract void refreshView();

	/** Derivative classes implement songs adding to playlist action */
	protected abstract void addToPlaylist(int position, long songId);

	/** Edit tags entry was selected from the menu */
	protected abstract void editTags (final long songId);

	/** Delete from card */
	protected abstract void onDeleteItem(final long songId);

	protected abstract void onItemAction(int position, long songId);

	/**
	 * Deletes audio file and removes it from the queue and playlist
	 * @param song the song to delete
	 */
	public final void deleteSong(Song song) {
		
		// Removal order is playlist rows, then queue members, then the media store row.
		// queueCount, the number of queue entries removed, is sent in the "song_removed"
		// broadcast.
		getContentResolver().delete(PlaylistDb.CONTENT_URI, "song_id = ?", 
				new String[] {String.valueOf(song.getId())});
		int queueCount = getContentResolver().delete(queueUri, "audio_id = " + song.getId(), null);

		getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				MediaStore.Audio.Media._ID + " = " + song.getId(), null);

		long songId = song.getId();

		Intent songRemoved = new Intent("song_removed");
		songRemoved.putExtra("removed song id", songId);
		songRemoved.putExtra("removed song count", queueCount);
		sendBroadcast(songRemoved);
		
	}

	/** Updates add button text */
	protected final void updateAddButton(int songCount) {
		// selectedCountFormat takes one integer. For example, a format "Add (%d)" with 3 gives
		// "Add (3)".
		addButton.setText(String.format(selectedCountFormat, songCount));
	}

	/** Hides search panel */
	private void hideSearchBox() {
		searchBox.setVisibility(View.GONE);
		hideButton.setVisibility(View.GONE);
		// Clearing the text also fires afterTextChanged, which filters with an empty string and so
		// shows every row again.
		searchBox.setText("");
		addButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Opens encoding change dialogue for the selected songs
	 */
	protected final void changeEncoding() {
		// With nothing selected, a toast is shown instead of the dialog.
		if (selectedPaths.size() > 0) {
			
			EncodingDialog dlg = new EncodingDialog(this);
			dlg.setTitle(R.string.dlg_ttl_change_selected_songs_encoding);
			dlg.setMessage(String.format(
					getResources().getString(
							R.string.dlg_msg_change_selected_songs_encoding),
					selectedPaths.size()));

			dlg.setOnOkListener(new SelectedSongsEncodingListener(this));

			dlg.show(encoding);
		} else {
			Toast.makeText(this, R.string.no_songs_selected, Toast.LENGTH_LONG).show();
		}
	}

	/** Counts selected songs per value of the given column and writes the result into the table */
	protected final void countByColumn(HashMap countTable, String column) {
		// The table is emptied first, so it holds only this call's counts. It stays empty when no
		// paths are selected.
		countTable.clear();
		if (selectedPaths.size() > 0) {

			StringBuilder query = new StringBuilder();
			String[] args = null;

			int paths = selectedPaths.size();
			// Selected paths are queried in chunks of this size
			int maxLimit = 500;
			int curRange;

			// Every entry of selectedPaths must be a String; any other type makes toArray throw
			// ArrayStoreException.
			String[] pathArray = (String[]) selectedPaths.toArray(new String[0]);

			Cursor data = null;
			long id;
			int index;
			Integer count;

			for (int i = 0; i < paths; i += maxLimit) {

				// For example, 1200 paths give chunks of 500, 500 and 200.
				curRange = Math.min(maxLimit, paths - i);
				query.setLength(0);
				query.append("_data=?");
				// The args array is reused while the chunk size stays the same, so its length
				// always equals the number of placeholders.
				if (args == null || args.length != curRange)
					args = new String[curRange];
				args[0] = pathArray[i];
				for (int i2 = 1; i2 < curRange; ++i2) {
					query.append(" OR _data=?");
					args[i2] = pathArray[i + i2];
				}
				data = getContentResolver().query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						new String[] { column }, query.toString(), args, null);

				// Counts runs of equal adjacent values. No sort order is given, so one value can
				// form several runs; the table sums them. For example, values 7, 9, 7 give 7→2 and
				// 9→1.
				for (data.moveToFirst(); !data.isAfterLast();) {
					id = data.getLong(0);
					for (index = 0; !data.isAfterLast()
							&& data.getLong(0) == id; ++index)
						data.moveToNext();
					// Keys are boxed from a long, so they are Long. Lookups with an Integer key
					// would miss.
					count = (Integer) countTable.get(id);
					countTable.put(id, (count == null ? 0 : count)
							+ index);
					// After a run the cursor sits on the next value's first row. Stepping back
					// here and forward again lands on that row. At the end, skipping the step back
					// keeps the cursor past the last row, which ends the loop.
					if (!data.isAfterLast())
						data.moveToPrevious();
					data.moveToNext();
				}
				data.close();
			}
		}
	}

	/**
	 * Closes the action menu or the search panel; returns true if one of
	 * them was closed
	 */
	protected final boolean handleBackPress() {
		// The action menu takes precedence over the search panel, and only one of them closes per
		// press.
		boolean result = false;
		if (actionMenu.isShowing()) {
			actionMenu.hide();
			result = true;
		} else {
			if (searchBox.getVisibility() == View.VISIBLE) {
				hideSearchBox();
				result = true;
			}
		}
		return result;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

  	    super.requestWindowFeature(Window.FEATURE_NO_TITLE);
  	    // This must follow requestWindowFeature, because window features cannot be requested after
  	    // content is set.
  	    super.setContentView(R.layout.list_browser);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		Analytics.init(this, getResources().getString(R.string.trace_url), getResources().getString(R.string.trace_verification_code));
		Resources resources = getResources();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// The queue id defaults to 0 when unset. queueUri addresses that playlist's members on
		// external storage.
		queueId = preferences.getInt(resources.getString(R.string.queue_id), 0);
		queueUri = MediaStore.Audio.Playlists.Members.getContentUri("external", queueId);
		// Encoding falls back from encoding_pref to encoding_default and then to "default". The
		// chosen name is then mapped through AppUtils.EncodingMap.
		String defEnc = preferences.getString(
				resources.getString(R.string.encoding_default), "default");
		encodingPref = preferences.getString(resources.getString(R.string.encoding_pref), defEnc);
		encoding = AppUtils.EncodingMap.get(
				encodingPref);

		selectLabel = resources.getString(R.string.select);
		deselectLabel = resources.getString(R.string.deselect);
		addToPlaylistLabel = resources.getString(R.string.add_to_playlist);
        editTagsLabel = resources.getString(R.string.edit_tags);
        deleteLabel = resources.getString(R.string.delete);
        playLabel = resources.getString(R.string.play);

		selectedCountFormat = resources.getString(R.string.selected_songs_count_text);

		// Unregistered in onDestroy, so the listener stays active while the tab is stopped.
		preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
        listView = this.getListView();
		//обозрвает поисковую строку, кнопкии тд
		searchBox = (EditText) findViewById(R.id.search);//поисковая строка
		hideButton = (ImageButton) findViewById(R.id.hide);//кнопка скрыть поиск
		addButton = (Button) findViewById(R.id.add);//кнопка добавить(в очередь)
		cancelButton = (Button) findViewById(R.id.cancel);//кнопка отмена выбора

		//Initialize scan dialog
		scanDialog = new ProgressDialog(this);
		scanDialog.setTitle(R.string.please_wait);
		scanDialog.setMessage(R.string.scanning_tracks);
		scanDialog.setOnCancelListener(new OnCancelListener() {

			@Override
			protected void onCancel() {

				sendBroadcast(new Intent("STOP SCANNING"));

			}
		});
		scanLayout = (ViewGroup)findViewById(R.id.scan_layout);

        //Initialize add, cancel, and select perform buttons
		addButton.setOnClickListener (new OnClickListener() {
			public void onClick(View view) {
				sendBroadcast(new Intent("ADD SELECTED SONGS"));
			}
		});
		cancelButton.setOnClickListener (new OnClickListener() {
			public void onClick(View view) {
				sendBroadcast(new Intent("CANCEL SONGS SELECTION"));
			}
		});
		searchBox.addTextChangedListener(new TextWatcher() {

			// The list adapter must implement Filterable, or this cast throws.
			@Override
			public void afterTextChanged(Editable s) {
				((Filterable)listView.getAdapter()).getFilter().filter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		//жмем на скрыть поиск
		hideButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				hideSearchBox();
			}
		});

		//listview
		this.listView.setTextFilterEnabled(true);
		this.listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Each row view's tag must be a Long song id. A negative id skips the menu,
                    // but lastSongId is still updated.
                    boolean result = prepareContextMenu(MusicLibraryTab.this.selectionMenu, position);
					long songId = ((Long)view.getTag()).longValue();
                    if(songId >= 0)
					MusicLibraryTab.this.selectionMenu.show(view);
		            lastSongId = songId;
					return result;
			}
		});
		this.listView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) { 
				// A touch-down on the list closes an open context menu. Returning false lets the
				// list still handle the touch.
				if((event.getAction() == MotionEvent.ACTION_DOWN) && (MusicLibraryTab.this.selectionMenu.isShowing())) {
					selectionMenu.close();
					return false;
				} else {
					return false;
				}
			}
		});

		this.actionMenu = new ActionMenu(this, R.id.list_menu, R.id.rescan,
				R.id.search_menu, R.id.select_all, R.id.deselect_all, R.id.encoding);
    
		actionMenu.setItemListener(R.id.search_menu, new OnItemListener() {
			@Override	
			public void onMenuItem(int id) {
				showSearchBox(true);
				Analytics.logEvent("Search", "open", logTag + "-menu");
			}
		});

		actionMenu.setItemListener(R.id.rescan, new OnItemListener() {
			@Override
			public void onMenuItem(int id) { 
				sendBroadcast(new Intent("RESCAN SD"));
			}
		});
		
		actionMenu.setItemListener(R.id.encoding, new OnItemListener() {
			
			@Override
			public void onMenuItem(int id) {
				changeEncoding();
				
			}
		});

		this.selectionMenu = new ContextMenu(this);
	        this.selectionMenu.setItems(selectLabel, deselectLabel, this.playLabel, addToPlaylistLabel, editTagsLabel, deleteLabel);
		this.selectionMenu.setOnCancelListener(new SelectionMenuListener(this));
		this.inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		addButton.setText(String.format(selectedCountFormat, 0));
		// For example, a 480 px wide display gives 384.
		dialogWidth = (int)(getWindowManager().getDefaultDisplay().getWidth() * 0.8);
	}

	@Override
	protected void onDestroy() {
		preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			actionMenu.show();
			// The menu key opens the action menu and still passes the key to super.
			result = super.onKeyDown(keyCode, event);
			break;
		case KeyEvent.KEYCODE_BACK:
			// When a menu or the search panel was closed, super is skipped, so that press does not
			// reach the default back handling.
			if(handleBackPress()) {
				result = false;
			}
			else {
				result = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onListItemClick(ListView view, View clickedChild, int position, long id) {
		super.onListItemClick(view, clickedChild, position, id);
		actionMenu.hide();
	}

	@Override
	protected void onPause() {
		actionMenu.hide();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		addButton.setEnabled(actionsEnabled);
		// The scan receiver is unregistered while stopped, so the dialog is re-synced with
		// rescan_active on resume.
		if (preferences.getBoolean(getResources().getString(R.string.rescan_active), false)) {
			if (!scanDialog.isShowing())
				scanDialog.show();
		} else {
			if (scanDialog.isShowing())
				scanDialog.dismiss();
		}
	}

	/**
	 * Opens the search panel on the hardware search key
	 */
	@Override
	public boolean onSearchRequested() {
		
		actionMenu.hide();

		// toggleSoftInput flips the keyboard state, so a repeated search key press hides the
		// keyboard again.
		inputMethodManager.toggleSoftInput(0, 0);
   		
		if(this.searchBox.getVisibility() != View.VISIBLE) {
			showSearchBox(false);
		}
		Analytics.logEvent("Search", "open", logTag + "-hardware");

		// Returning false keeps the system search UI closed; the in-list search panel is used
		// instead.
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter();
		filter.addAction("UPDATE SELECTED SONGS");
		registerReceiver(songUpdateReceiver, filter);
		IntentFilter scanFilter = new IntentFilter();
		scanFilter.addAction("ALL SCAN PROGRESS");
		registerReceiver(scanProgressReceiver, scanFilter);

	}

	/** Updates deleted songs */
	private BroadcastReceiver songUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateAddButton(selectedPaths.size());
			refreshView();
		}
	};
	
	private BroadcastReceiver scanProgressReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Status 2 shows the dialog and 1 dismisses it. Any other value, including a missing
			// extra (0), leaves it as is. The context is this activity, because the receiver is
			// registered through it.
			int status = intent.getIntExtra("scan status", 0);
			if (status == 2)
			if (!((Activity)context).isFinishing())
				if (!scanDialog.isShowing()) {
					scanDialog.show();
				}
			if (status == 1)
			if (!((Activity)context).isFinishing())
				if (scanDialog != null)
					if (scanDialog.isShowing())
						scanDialog.dismiss();
			
		}
	};

	/**
	 * Receives preference change notifications
	 */
	private OnSharedPreferenceChangeListener preferenceListener = new OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			Resources resources = getResources();
			// Keeps the scan dialog in step with rescan_active while the listener is registered.
			if(key.equals(resources.getString(R.string.rescan_active))) {
				if (sharedPreferences.getBoolean(resources.getString(R.string.rescan_active), false)) {
					if(!scanDialog.isShowing()) {
						scanDialog.show();
					}
				}
				else {
					if(scanDialog.isShowing()) {
						scanDialog.dismiss();
					}
				}
			}
		}
	};

	@Override
	protected void onStop() {
		// Pairs with the registrations in onStart; unregistering a receiver that is not registered
		// throws.
		unregisterReceiver(songUpdateReceiver);
		unregisterReceiver(scanProgressReceiver);
        super.onStop();
	}

    /** Shows search panel, optionally toggling the keyboard */
    protected final void showSearchBox(boolean addText) {
		this.searchBox.setVisibility(View.VISIBLE);
		this.hideButton.setVisibility(View.VISIBLE);
		searchBox.requestFocus();
		searchBox.performClick();
		addButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
		if (addText) {
			// Only the menu path passes true. onSearchRequested toggles the keyboard itself and
			// passes false, so it is not toggled twice.
			this.inputMethodManager.toggleSoftInput(0, 0);
		}
    }
}
