/*
 * Lets the user browse the file system for image files and turn a chosen image into the background
 * theme. onCreate picks the starting folder from the one saved last time and passes it to
 * loadDirectory, which starts a LoadDirectoryTask for each folder change. listDirectory builds the
 * sorted entry list and climbs to a readable parent when a folder cannot be listed. Tapping an
 * image opens a reused ThemeDialog with a scaled preview. findOrCreateTheme looks up or inserts a
 * BackgroundThemeUris row for a path and repeat flag, and applyTheme copies that row into shared
 * preferences. currentDir and lastDir are shared by all these steps, and onDestroy saves
 * currentDir so the next visit starts there.
 */
package com.galrovex.nrg.player.activity;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.activity.musiclib.FileBrowserActivity;
import com.galrovex.nrg.player.db.BackgroundThemeUris;
import com.galrovex.nrg.player.ui.dialog.ThemeDialog;
import com.galrovex.nrg.player.utils.ImageUtils;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.Tracker;
import com.galrovex.nrg.player.utils.Utils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundThemeExplorer extends ListActivity {
	String logTag = "BackgroundThemeExplorer";
	ListView browserList;
	private EditText searchBox;
	/**
	 * Set by listDirectory to the folder actually listed, which can be a parent of the one
	 * requested; onDestroy saves it as last_background_dir.
	 */
	File currentDir;
	/**
	 * Holds the folder being left when moving up or when a folder proves unreadable; it starts as
	 * the start folder.
	 */
	File lastDir;
	ExecutorService threadPool;
	/**
	 * onDestroy recycles every bitmap stored here, so none of them may be used after the activity
	 * is destroyed.
	 */
	LinkedHashMap bitmapCache = new LinkedHashMap();
	ArrayList entries = new ArrayList();
	FileFilter imageFilter;
	private InputMethodManager inputManager;
	private String startDir;
	boolean dirty;
	/**
	 * Set by a first Back press at the top folder so that a second press finishes; moving up a
	 * level clears it.
	 */
	private boolean exitPending;
	boolean ready;
    /**
     * Resources and context of the selected UI package
     */
    Resources uiResources;
    String uiPackage;
    private LayoutInflater uiInflater;
    Context uiContext;

	/**
	 * isImageFile compares these against a lowercased extension, so entries must be lowercase.
	 */
	public static final String[] imageExtensions = { "jpg", "jpeg", "png", "bmp" };
	/**
	 * Set in onCreate to 80% of the screen width; for example, 480 px gives 384.
	 */
	int panelWidth;
	private ImageButton hideButton;

	private ThemeDialog selectDialog;
	String charsetName;
	String encodingPref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Tracker.init(this, getResources().getString(R.string.trace_url), getResources().getString(R.string.trace_verification_code));
		Resources resources = getResources();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The encoding key falls back first to the stored default and then to "default", and
		// Utils.encodingMap turns the chosen key into a charset name.
		String defEncoding = prefs.getString(resources.getString(R.string.encoding_default), "default");
		encodingPref = prefs.getString(resources.getString(R.string.encoding_pref), defEncoding);
		charsetName = (String) Utils.encodingMap.get(encodingPref);

        // Resources come from the UI package named in preferences; if it is not installed, the
        // app's own package is used, and every later identifier lookup runs against whichever
        // package won.
        uiPackage = PreferenceManager.getDefaultSharedPreferences(this).getString(getResources().getString(R.string.ui_package), getPackageName());
        try {
            uiResources = getPackageManager().getResourcesForApplication(uiPackage);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(logTag, "Fail get ui resource", e);
            try {
                uiPackage = getPackageName();
                uiResources = getPackageManager().getResourcesForApplication(getPackageName());
            } catch (PackageManager.NameNotFoundException e1) {
                Logger.error(logTag, "Fail get package name", e);
            }
        }
        try {
            // If this throws, uiContext stays null and the typeface lookup below receives null.
            uiContext = getApplicationContext().createPackageContext(uiPackage, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            uiInflater = (LayoutInflater) uiContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(logTag, "Fail get layout inflator", e);
        }

		Utils.applySavedOrientation(this);
		
		// The start folder is the one saved in onDestroy, else /sdcard; a saved folder that no
		// longer exists falls back to the root.
		startDir = prefs.getString("last_background_dir", "/sdcard");
		File sdDir = new File(startDir);		
		if(!sdDir.exists()){
			startDir = "/";
		}
		
		
		
		// Window features must be requested before setContentView.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_browser);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		Utils.setBackground(this, findViewById(R.id.top));

		Typeface font = Utils.getTypeface(uiContext, "neuropol.ttf");
        // The id is resolved in the UI package but searched for in this app's list_browser layout,
        // so both must share the same id number or findViewById returns null.
        int nameId = uiResources.getIdentifier("activity_title", "id", uiPackage);
        TextView label = (TextView) findViewById(nameId);
		label.setTypeface(font);
        label.setText(uiResources.getString(uiResources.getIdentifier("background_theme", "string", uiPackage)));

		browserList = getListView();
		ImageUtils.applyLayoutAnimation(browserList, getApplicationContext());
        Utils.onListViewCreated();
		searchBox = (EditText) findViewById(uiResources.getIdentifier("search", "id", uiPackage));
        hideButton = (ImageButton) findViewById(uiResources.getIdentifier("hide", "id", uiPackage));
		View addButton = findViewById(R.id.add);
		addButton.setVisibility(View.GONE);
		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new CancelClickListener(this));
		searchBox.addTextChangedListener(new SearchTextWatcher(this));
		hideButton.setOnClickListener(new HideClickListener(this));
		browserList.setTextFilterEnabled(true);
		browserList.setOnTouchListener(new ListTouchListener(this));
		threadPool = Executors.newFixedThreadPool(5);
		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		Display display = getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		panelWidth = (int) (screenWidth * 0.8);
		
		// lastDir starts equal to the start folder before the first load.
		lastDir = new File(startDir);
		imageFilter = new ImageFileFilter(this);
		loadDirectory(startDir);
	}
	@Override
	protected void onDestroy() {
        View top = findViewById(R.id.top);
        Utils.onActivityDestroyed();
		// Recycles cached bitmaps before the folder is saved; null values are skipped.
		Iterator bitmapIter = bitmapCache.values().iterator();
		while (bitmapIter.hasNext()) {
			Bitmap bitmap = (Bitmap) bitmapIter.next();
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		// currentDir is null only if no listing has run, and in that case the saved folder stays
		// unchanged.
		if (currentDir != null) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			prefs.edit().putString("last_background_dir", currentDir.getAbsolutePath()).commit();
		}
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		// Back first closes an open search, then climbs one level, and only at the top asks for a
		// second press. For example, from /sdcard it loads /, and two more presses at / finish the
		// activity.
		case KeyEvent.KEYCODE_BACK:
			boolean searchHidden = false;
			if (searchBox.getVisibility() == View.VISIBLE) {
				hideSearch();
				searchHidden = true;
			}
			if (!searchHidden) {
				if (currentDir != null) {
					File parent = currentDir.getParentFile();
					boolean isRoot = "/".equals(currentDir.getAbsolutePath());
					if (parent != null && !isRoot) {
						exitPending = false;
						lastDir = currentDir;
						loadDirectory(parent.getAbsolutePath());
						break;
					}
				}
				if (exitPending) {
					finish();
				} else {
					exitPending = true;
					Toast.makeText(this, R.string.push_to_exit,
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
		}
		// Back always returns false, since handled is set only in the default branch.
		return handled;
	}
	final void hideSearch() {
		searchBox.setVisibility(View.GONE);
		hideButton.setVisibility(View.GONE);
		searchBox.setText(""); 
	}
	private void loadDirectory(String dir) {
		// Search text is cleared only once an adapter exists, so the first load from onCreate
		// leaves the search box alone.
		if (browserList.getAdapter() != null) {
			searchBox.setText("");
		}
		LoadDirectoryTask task = new LoadDirectoryTask(this, dir);
		task.execute(1);
	}
	/**
	 * Lists the images and folders of the given directory, stepping up to the
	 * parent while the directory cannot be read.
	 */
	static ArrayList listDirectory(BackgroundThemeExplorer explorer, String path) {
		File[] files;
		// listFiles returns null when the path cannot be listed. The user is told on the UI thread
		// and the loop retries with the parent; for example, an unreadable /sdcard/private falls
		// back to /sdcard.
		while (true) {
			explorer.currentDir = new File(path);
			files = explorer.currentDir.listFiles(explorer.imageFilter);
			if (files != null) {
				break;
			}
			explorer.runOnUiThread(new UnreadableDirRunnable(explorer));
			explorer.lastDir = explorer.currentDir;
			path = explorer.currentDir.getParent();
		}
		ArrayList list = new ArrayList();
		for (File file : files) {
			list.add(file);
		}
		if (list.size() > 0) {
			Collections.sort(list, new FileComparator(explorer));
		}
		// A "/.." marker is added after sorting, so it stays first. It is left out at the root,
		// and onListItemClick recognises it by that exact path.
		if (explorer.currentDir.getParentFile() != null && !"/".equals(explorer.currentDir.getAbsolutePath())) {
			list.add(0, new File("/.."));
		}
		return list;
	}
	@Override
	protected void onListItemClick(ListView lv, View view, int position, long id) {
		super.onListItemClick(lv, view, position, id);
		File file = (File) browserList.getItemAtPosition(position);
		if (file != null) {
			String resolvedPath = FileBrowserActivity.resolvePath(file);
				// The "/.." marker moves to the parent, just as Back does.
				if ("/..".equals(file.getAbsolutePath())) {
					lastDir = currentDir;
					if (currentDir != null && currentDir.getParentFile() != null) {
						loadDirectory(currentDir.getParentFile().getAbsolutePath());
					}
				} else if (file.isFile()) {
					// The dialog is built once and reused; its title, preview and both listeners
					// are replaced on every tap so they refer to the current image.
					if (selectDialog == null) {
						ThemeDialog dialog = new ThemeDialog(this, (byte) 0);
						dialog.setCheckboxText(R.string.dlg_checkbox_repeat_background);
						dialog.init();
						dialog.setPositiveText(R.string.select);
						selectDialog = dialog;
					}
					
					selectDialog.setTitle(file.getName());
					BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
					// The sample size is measured against the window's decor view, and 1024 is
					// used when that view has no size yet.
					sizeOptions.inSampleSize = computeSampleSize(getWindow().getDecorView(), resolvedPath, 1024);
					Bitmap selectedBmp = BitmapFactory.decodeFile(resolvedPath, sizeOptions);
					selectDialog.setPreview(selectedBmp);
					selectDialog.show();
					selectDialog.setOnSelect(new ThemeSelectListener(this, resolvedPath));
					selectDialog.setOnCancel(new DialogCancelListener(this));
				} else {
					// Any entry that is not a file is opened as a folder by reloading the list.
					loadDirectory(file.getAbsolutePath());
				}
		}
	}
	/**
	 * Integer.valueOf throws NumberFormatException for a non-numeric id. Ids of zero or below, and
	 * ids with no matching row, leave preferences unchanged.
	 */
	public static void applyTheme(Context appContext, String backgroundId) {
		int intId = Integer.valueOf(backgroundId);
		if (intId > 0) {
        	Cursor cur = appContext.getContentResolver().query(BackgroundThemeUris.CONTENT_URI, new String [] {"path", "repeat"}, "_id = ? ", new String[] {backgroundId}, null);
        	if (cur != null) {
        		if (cur.getCount() > 0) {
            		cur.moveToFirst();
            		SharedPreferences.Editor edit;
            		edit = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
		        	edit.putString("background_theme_pref", cur.getString(0));
		        	// repeat is stored as text, so only the exact string "true" becomes true.
		        	edit.putBoolean("background_theme_repeat_pref", cur.getString(1).equals("true"));
		        	edit.putInt("background_theme_id", intId);
		        	edit.commit();
        		}
        		cur.close();
        	}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
    @Override
    protected void onStart() {
        super.onStart();
        Tracker.start(this);
        Tracker.flush();
    }
    @Override
    protected void onStop() {
        Tracker.stop(this);
        super.onStop();
    }

	/**
	 * Computes a sample size for decoding the image at the given path so that it
	 * fits the container; uses defaultSize when the container has no size yet.
	 */
	public static int computeSampleSize(View container, String path, int defaultSize){
		// A bounds-only decode reads the image size without allocating pixels.
		BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
		sizeOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, sizeOptions);
		int max = Math.max(sizeOptions.outWidth, sizeOptions.outHeight);
		int min = Math.min(container.getWidth(), container.getHeight());
		if(min==0){
			min = defaultSize;
		}
		// The longest image side is divided by the shortest container side, and any factor above 1
		// is doubled. For example, a 3000x2000 image in a 480x800 view gives ceil(6.25)=7, doubled
		// to 14; an 800x600 image gives 2, doubled to 4; an image no longer than 480 keeps 1.
		int factor = (int)Math.ceil(max/(double)min);
		if(factor>1){
			factor *= 2;
		}
		return factor;
	}
	protected final void findOrCreateTheme(String path, boolean useRepeat) {
		File theme = new File(path);
    	// The lookup matches both path and repeat flag, so one image can have a separate row for
    	// each repeat setting, and an existing pair is reused rather than inserted again.
    	Cursor cur = getContentResolver().query(BackgroundThemeUris.CONTENT_URI, new String [] {"_id", "repeat"}, "path=? and repeat=?", new String[] {path, useRepeat ? "true" : "false"}, null);
    	String themeId;
    	if (cur.getCount() == 0) {
    		ContentValues cv = new ContentValues();
    		cv.put("title", theme.getName());
    		cv.put("path", path);
    		cv.put("repeat", useRepeat ? "true" : "false");
    		cv.put("immutable", 0);

    		// New rows are marked not immutable, and their id is the last segment of the returned
    		// URI.
    		Uri resultUri = getContentResolver().insert(BackgroundThemeUris.CONTENT_URI, cv);
    		themeId = resultUri.getLastPathSegment();
            Tracker.event("Background", "create new", useRepeat ? "repeat" : "fullscreen");
    	} else {
    		cur.moveToFirst();
    		themeId = cur.getString(0);
    	}
    	cur.close();
    	// Both branches end by passing the id to applyTheme, which writes the theme into
    	// preferences.
    	applyTheme(this, themeId);
	}
	protected static boolean isImageFile(File file) {
		boolean isImage = false;
		File ext = file;
		String fileName = ext.getName().toLowerCase();
		String extension = "";
		// The extension is the text after the last dot of the lowercased name: "a.tar.PNG" matches
		// png, while "README" and "photo." do not.
		int dot = fileName.lastIndexOf(".");
		if (dot != -1) {
			extension = fileName.substring(dot + 1);
			for (String knownExt : imageExtensions) {
				if (extension.equals(knownExt)) {
					isImage = true;
					break;
				}
			}
		}
		return isImage;
	}
}
