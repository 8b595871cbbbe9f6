/*
 * Lets the user browse directories and mark some of them as music directories, kept in musicDirs
 * and saved as one preference string. onCreate loads the saved list and builds the views.
 * initCurrentDir then picks a start directory and calls loadDirectory, which lists subdirectories
 * through listDirectory on a background task and installs a fresh FileBrowserAdapter on the UI
 * thread. A tap past 80% of the screen width toggles a directory's membership, any other tap opens
 * it, and a long press offers select or deselect in a popup. pendingSelection carries the row to
 * highlight after each reload.
 */
package com.galrovex.nrg.player.activity;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.activity.musiclib.MusicLibPaths;
import com.galrovex.nrg.player.ui.popup.ActionListener;
import com.galrovex.nrg.player.ui.popup.ContextMenu;
import com.galrovex.nrg.player.utils.ActivityStyler;
import com.galrovex.nrg.player.utils.Analytics;
import com.galrovex.nrg.player.utils.ListViewStyler;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.skins.SkinManager;
import com.galrovex.nrg.skins.utils.ImageUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Choosing music directory activity
 *
 */
public class ChooseMusicDirActivity extends NrgListActivity {

	/**
	 * Returns the external storage path normalised by MusicLibPaths.pathOf, or defaultPath
	 * unchanged when getExternalStorageDirectory returns null.
	 */
	public static String getStoragePath(String defaultPath) {
		// Internal or SD partition
		File sdCard = Environment.getExternalStorageDirectory();

		// If no external partition
		if (sdCard == null) {
			return defaultPath;
		} else {
			return MusicLibPaths.pathOf(sdCard);
		}
	}

	/**
	 * Logger TAG
	 */
	String logTag = "ChooseMusicDirActivity";

	/**
	 * Preferences
	 */
	String encodingPref, encodingName;

	/**
	 * list of path to music directories
	 */
	ArrayList musicDirs = new ArrayList();

	/**
	 * Current directory object
	 */
	File currentDir;

	/**
	 * Object for retrieve resources from skin packages
	 */
	SkinManager skin = new SkinManager();

	/**
	 * The first back press at the top directory sets this flag, and a second press while it is set
	 * finishes the activity. Moving up a level clears it.
	 */
	private boolean exitPending;

	/**
	 * Pointing the view with search field
	 */
	private EditText searchEdit;
	private ImageView hideSearchButton;
	private Button addButton, cancelButton;

	private InputMethodManager inputMethodManager;

	/**
	 * The directory whose row is selected after the next listing. If it is not in the new list,
	 * indexOf yields -1.
	 */
	File pendingSelection;

	private void loadDirectory(String path)
	{

		// Clearing the search text fires the TextWatcher, which resets the old adapter's filter.
		// On the very first load there is no adapter yet, so this step is skipped.
		if (listView.getAdapter() != null)
		{
			searchEdit.setText("");
		}

		AsyncTask<Integer, Void, ArrayList> loadDirectoryTask = new AsyncTask<Integer, Void, ArrayList>()
		{

			/*
			 * (non-Javadoc)
			 *
			 * @see android.os.AsyncTask#onPreExecute()
			 */
			@Override
			protected void onPreExecute()
			{
			}

			/*
			 * (non-Javadoc)
			 *
			 * @see android.os.AsyncTask#doInBackground(Params[])
			 */
			@Override
			protected ArrayList doInBackground(Integer... params)
			{
				// Runs off the UI thread. listDirectory also writes currentDir and currentPath,
				// and it may climb to parent directories before returning.
				return listDirectory(path);
			}

			// This one is called in the UI thread
			/*
			 * (non-Javadoc)
			 *
			 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
			 */
			@Override
			protected void onPostExecute(ArrayList files)
			{
				showResults(files);
			}

			protected void showResults(ArrayList files)
			{
				// The previous adapter is emptied and then replaced outright rather than updated.
				FileBrowserAdapter adapter = (FileBrowserAdapter) listView.getAdapter();
				if (adapter != null)
					adapter.clear();
				adapter = new FileBrowserAdapter(ChooseMusicDirActivity.this, skin.getContext(),
						skin.getLayoutResId("file_browser_item"), skin.getId("title"), files);
				setListAdapter(adapter);
				listView.setSelection(files.indexOf(pendingSelection));
			}
		};

		// The Integer argument is ignored by doInBackground.
		loadDirectoryTask.execute(1);
	}

	// Accepts only visible directories
	private FileFilter dirFilter;

	/**
	 * Get sorted list of subdirectories of the given directory
	 *
	 * @param path
	 *            - path to selected directory
	 * @return filtered directory list
	 */
	final ArrayList listDirectory(String path)
	{
		// If it's root path then correct it
		if ("/sdcard".equals(path))
			path = getStoragePath(path);

		// Get list of visible subdirectories in specified directory
		currentDir = new File(path);

		// currentPath is updated even when the directory later turns out to be unreadable; the
		// recursive call then overwrites it.
		currentPath = MusicLibPaths.pathOf(currentDir);
		// listFiles returns null when the path cannot be read or is not a directory, which leads
		// to the fallback below.
		File[] filesArr = currentDir.listFiles(dirFilter);

		// If can't open then go to parent directory
		if (filesArr == null)
		{
			// For an unreadable directory, a toast is posted to the UI thread, shown only if the
			// activity is still running. The method then recurses upward: for an unreadable /a/b
			// it lists /a with b preselected. It returns an empty list only when there is no
			// parent left.
			final String failedDirName = currentDir.getName();
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (ImageUtils.isActivityRunning(ChooseMusicDirActivity.this))
					{
						Toast
								.makeText(
										getApplicationContext(),
										String.format(getResources().getString(R.string.cant_open),
												failedDirName), Toast.LENGTH_LONG).show();
					}
				}
			});

			pendingSelection = currentDir;
			String parentPath = currentDir.getParent();
			if (parentPath == null)
				return new ArrayList();
			return listDirectory(parentPath);
		}

		ArrayList files = new ArrayList();
		for (File f : filesArr)
			files.add(f);

		if (files.size() > 0)
		{
			// Directories sort before files, and names of the same kind compare in lower case. For
			// example, "blues" comes before "Rock". dirFilter passes only directories, so in
			// practice only the name comparison applies.
			Collections.sort(files, new Comparator() {
				public int compareFiles(File f1, File f2) {
					if ((f1.isDirectory() && f2.isDirectory()) || (f1.isFile() && f2.isFile())) {
						return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
					} else {
						return (f1.isDirectory() ? -1 : 1);
					}
				}

				public int compare(Object a, Object b) {
					return compareFiles((File) a, (File) b);
				}
			});
		}

		// If not root directory, display ".."
		if (currentDir.getParentFile() != null && !"/".equals(currentDir.getAbsolutePath()))
		{
			// A placeholder "/.." row goes first. onListItemClick recognises it by that exact
			// absolute path. It is omitted at "/" and at any directory without a parent.
			files.add(0, new File("/.."));
		}

		return files;
	}

	int panelWidth;

	/**
	 * Init default directory
	 */
	private void initCurrentDir()
	{

		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// The touch boundary for the toggle zone, at 80% of the display width. On a 720px-wide
		// display it is 576, so taps with x greater than 576 count as right-side taps.
		panelWidth = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.8);

		// Start from the parent of the first selected music directory
		String currDirFullPath = null;

		// Start in the parent of the first saved music directory: a saved "/mnt/sdcard/Music/Rock"
		// opens "/mnt/sdcard/Music" with "Music" preselected.
		if (musicDirs.size() > 0)
		{
			File f = new File((String) musicDirs.get(0));
			File parent = f.getParentFile();
			if (parent != null)
			{
				currDirFullPath = MusicLibPaths.pathOf(parent);
			}
		}

		String path;
		if (currDirFullPath != null)
			path = currDirFullPath;
			// Otherwise start from the external storage root
		else
			path = getStoragePath(currDirFullPath);

		pendingSelection = new File(path);
		// A start directory that no longer exists falls back to the filesystem root.
		if (!pendingSelection.exists())
		{
			path = "/";
			pendingSelection = new File("/");
		}

		// The filter must be set before loadDirectory, because the background listing reads it.
		dirFilter = new FileFilter()
		{
			@Override
			public boolean accept(File f)
			{
				return (f.isDirectory() && !f.isHidden());
			}
		};

		loadDirectory(path);
	}

	/**
	 * View
	 */
	ListView listView;

	/**
	 * Init view
	 */
	private void initViews()
	{
		skin.applySkin(findViewById(skin.getId("top")));

		Typeface typeface = skin.getTypeface("neuropol.ttf");
		// Set application title
		TextView title = (TextView) findViewById(skin.getId("activity_title"));
		title.setTypeface(typeface);
		title.setText(skin.getString("music_dirs"));

		View screenTitleLayout = findViewById(skin.getId("activity_title_back_layout"));
		screenTitleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving through the title returns result 103, which differs from RESULT_OK on
				// save and from the untouched result on cancel.
				setResult(103);
				finish();
			}
		});

		// Get link to list view
		listView = getListView();

		ListViewStyler.style(listView, skin);
		ActivityStyler.styleListView(listView);

		searchEdit = (EditText) findViewById(skin.getId("search"));
		hideSearchButton = (ImageView) findViewById(skin.getId("hide"));
		addButton = (Button) findViewById(skin.getId("add"));
		cancelButton = (Button) findViewById(skin.getId("cancel"));

		addButton.setText(skin.getString("save"));

		addButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Each directory gets "/--;--" appended and the final "--;--" is trimmed. So
				// ["/a", "/b"] is stored as "/a/--;--/b/", and an empty list is stored as "".
				// loadPreferences reverses this.
				StringBuilder sb = new StringBuilder("");

				for (Iterator it = musicDirs.iterator(); it.hasNext();)
				{
					String dir = (String) it.next();
					sb.append(dir + "/--;--");
				}

				if (sb.length() > 0)
					sb.setLength(sb.length() - "--;--".length());

				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ChooseMusicDirActivity.this);
				settings.edit().putString(getResources().getString(R.string.music_dirs_list), sb.toString()).commit();

				setResult(RESULT_OK);
				finish();

			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});

		searchEdit.addTextChangedListener(new TextWatcher()
		{

			/*
			 * (non-Javadoc)
			 *
			 * @see
			 * android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence
			 * , int, int, int)
			 */
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			/*
			 * (non-Javadoc)
			 *
			 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence,
			 * int, int, int)
			 */
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Filtering is skipped with a log entry if the adapter is absent or not
				// Filterable.
				try
				{
					((Filterable) listView.getAdapter()).getFilter().filter(s.toString());
				}
				catch (Exception e)
				{
					Logger.error(logTag, "Fail filter search", e);
				}
			}

			/*
			 * (non-Javadoc)
			 *
			 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
			 */
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		hideSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSearch();
			}
		});

		listView.setTextFilterEnabled(true);
		listView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event)
			{
				// Records the side of the screen for every touch and returns false so the list
				// still handles it. onListItemClick reads the flag when the click arrives.
				touchOnRightSide = event.getX() > panelWidth;
				return false;
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {

				// The long-pressed directory's path is held in pendingDirPath until the popup
				// reports a choice.
				selectedFile = (File) listView.getItemAtPosition(position);
				pendingDirPath = MusicLibPaths.pathOf(selectedFile);
				if (showActionMenu()) {
					actionPopup.show();
				}
				return true;
			}

		});
	}

	/**
	 * Adds path to musicDirs on the UI thread in onPostExecute; doInBackground does no work.
	 * Existing entries equal to or inside path are removed first. Trailing slashes are compared,
	 * so adding "/music" removes "/music/rock" but keeps "/musicx".
	 */
	final void addMusicDir(final String path)
	{
		final String musicDirPrefixed = path + "/";

		AsyncTask<String, Void, Integer> task = new AsyncTask<String, Void, Integer>()
		{
			/*
			 * (non-Javadoc)
			 *
			 * @see android.os.AsyncTask#doInBackground(Params[])
			 */
			@Override
			protected Integer doInBackground(String... params)
			{
				return null;
			}

			@Override
			protected void onPostExecute(Integer arg0)
			{
				// This cycle is safe for adding new sources with intersecting
				// root path
				for (int i = 0; i < musicDirs.size(); i++)
				{
					String dirName = ((String) musicDirs.get(i)) + "/";
					if (dirName.startsWith(musicDirPrefixed))
					{
						musicDirs.remove(i);
						// Step back so the element that shifted into slot i is also checked.
						i--;
					}
				}

				musicDirs.add(path);
				listView.invalidateViews();
			}
		};

		task.execute("");
	}

	ContextMenu actionPopup;
	private String currentPath;

	String selectLabel, deselectLabel;
	File selectedFile;
	String pendingDirPath;

	/**
	 * Builds a new popup with both labels on every call. showActionMenu then narrows it to the one
	 * label that applies.
	 */
	private void showActionPopup()
	{
		actionPopup = new ContextMenu(this);
		actionPopup.setItems(new String[] { selectLabel, deselectLabel });
		actionPopup.setListener(new ActionListener() {

			@Override
			public boolean onItemSelected(String selected) {
				// A null path means the choice for this press has already been handled, so the
				// item is reported as not consumed.
				if (pendingDirPath == null) {
					return false;
				}

				if (selectLabel.equals(selected) && !musicDirs.contains(pendingDirPath)) {
					addMusicDir(pendingDirPath);
				} else if (deselectLabel.equals(selected)) {
					musicDirs.remove(pendingDirPath);
				}

				// Clearing the path makes any repeated callback for the same long press do
				// nothing.
				pendingDirPath = null;
				listView.invalidateViews();

				return true;
			}

			@Override
			public boolean onItemPreview(String item) {
				return false;
			}
		});
	}

	/**
	 * Restores the save and cancel buttons. Clearing the text also drops any active list filter
	 * through the TextWatcher.
	 */
	final void hideSearch() {
		searchEdit.setVisibility(View.GONE);
		hideSearchButton.setVisibility(View.GONE);
		searchEdit.setText("");
		addButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.VISIBLE);		
	}

	/**
	 * Offers deselect for a directory already in musicDirs and select otherwise. It always returns
	 * true, so the long-press handler always shows the popup.
	 */
	protected boolean showActionMenu()
	{
		String[] itemNames;
		if (musicDirs.contains(pendingDirPath)) {
			itemNames = new String[] { deselectLabel };
		} else {
			itemNames = new String[] { selectLabel };
		}

		showActionPopup();
		actionPopup.setItems(itemNames);
		actionPopup.setTitle(selectedFile.getName());

		return true;
	}

	/**
	 * Returns true when an open search was hidden, so the back press is spent on that alone.
	 */
	protected boolean closeSearchIfShown() {
		if (searchEdit.getVisibility() == View.VISIBLE) {
			hideSearch();
			return true;
		} else {
			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);
		skin.init(getApplicationContext());
		Analytics.init(this, getResources().getString(R.string.trace_url),
				getResources().getString(R.string.trace_verification_code));

		// Preferences load first because initCurrentDir reads musicDirs and the popup uses the
		// select and deselect labels.
		loadPreferences();

		// The window feature must be requested before setContentView on the next lines.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ActivityStyler.applyStyle(this);
		setContentView(skin.getLayout("file_browser", (ViewGroup) null));

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		initViews();
		// Views must exist before initCurrentDir, since loading touches listView and searchEdit.
		initCurrentDir();
	}

	private void loadPreferences() {
		Resources resources = getResources();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// The value stored under the default-encoding key becomes the fallback for the chosen
		// encoding.
		String defaultValue = settings.getString(resources.getString(R.string.encoding_default), "default");
		encodingPref = settings.getString(resources.getString(R.string.encoding_pref), defaultValue);
		encodingName = (String) ActivityStyler.EncodingMap.get(encodingPref);

		String listString = settings.getString(resources.getString(R.string.music_dirs_list), "");
		String[] dirPaths = listString.split("--;--");
		// Splitting "" yields one empty element, hence this check. Each stored piece ends with the
		// "/" added on save, which substring strips: "/a/" becomes "/a".
		if (dirPaths.length > 0 && !dirPaths[0].equals("")) {
			for (String path : dirPaths) {
				musicDirs.add(path.substring(0, path.length() - 1));
			}
		}

		selectLabel = resources.getString(R.string.select);
		deselectLabel = resources.getString(R.string.deselect);

		ActivityStyler.loadStyle(this);
		ListViewStyler.applyPreferences(this, settings);
	}

	@Override
	protected void onDestroy()
	{
		// Releases the skin resources from the view tree before the activity is torn down.
		SkinManager.releaseSkin(findViewById(skin.getId("top")));
		System.gc();

		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false;

		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
			{
				// Back closes the search first. Otherwise it moves up one level with the current
				// directory preselected. At the top, the first press shows a toast and the second
				// press finishes.
				if (!closeSearchIfShown()) {
					if (currentDir != null && currentDir.getParentFile() != null
							&& !"/".equals(currentDir.getAbsolutePath()))
					{
						exitPending = false;

						pendingSelection = currentDir;
						loadDirectory(currentDir.getParentFile().getAbsolutePath());
					}
					else
					{
						if (exitPending)
						{
							finish();
						}
						else
						{
							exitPending = true;
							Toast.makeText(this, R.string.push_to_exit, Toast.LENGTH_SHORT).show();
						}
					}
				}
				break;
			}
			default:
				// Every other key goes to the default handling; for the back key result stays
				// false.
				result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	boolean touchOnRightSide;

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.app.ListActivity#onListItemClick(android.widget.ListView, android
	 * .view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		File f = (File) listView.getItemAtPosition(position);
		if (f == null)
			return;

		String musicDir = MusicLibPaths.pathOf(f);

		// If this is link to parent
		if ("/..".equals(f.getAbsolutePath()))
		{
			// The parent row moves up one level and preselects the directory being left.
			pendingSelection = currentDir;
			if (currentDir != null && currentDir.getParentFile() != null)
				loadDirectory(currentDir.getParentFile().getAbsolutePath());
		}
		else
		{
			// A right-side tap toggles membership in musicDirs. A left-side tap opens the
			// directory, unless it is selected, in which case a toast asks the user to deselect it
			// first.
			if (touchOnRightSide)
			{
				if (musicDirs.contains(musicDir))
				{
					musicDirs.remove(musicDir);
					listView.invalidateViews();
				} else
					addMusicDir(musicDir);
			}
			else
			{
				if (musicDirs.contains(musicDir))
					Toast.makeText(this, R.string.toast_deselect_to_open, Toast.LENGTH_SHORT).show();
				else
					loadDirectory(f.getAbsolutePath());
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		// The analytics session spans from onStart to onStop.
		Analytics.startSession(this);
		Analytics.trackScreen(this, logTag);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop()
	{
		Analytics.endSession(this);
		super.onStop();
	}

}
