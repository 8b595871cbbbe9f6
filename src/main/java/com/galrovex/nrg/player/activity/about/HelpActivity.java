/*
 * Shows a list of five help topics and opens SimpleActivity for the one tapped, passing that
 * topic's layout id as the "intent" extra. onCreate first resolves the resources and context of
 * the UI package chosen in preferences, falling back to the app's own package. It uses them for
 * the title and the list row layout. Topic titles come from the app's own strings, and their order
 * in the adapter array decides which position maps to which layout in onListItemClick. Tracker is
 * started and flushed in onStart and stopped in onStop.
 */
package com.galrovex.nrg.player.activity.about;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.Tracker;
import com.galrovex.nrg.player.utils.Utils;

public class HelpActivity extends ListActivity {
    /**
     * Topic titles loaded in onCreate; their order in the adapter defines positions 0 to 4.
     */
    private String mainTitle;
	private String eqTitle;
	private String libraryTitle;
	private String playlistTitle;
	private String editTagsTitle;

	/**
	 * Resources and context of the selected UI package
	 */
	protected Resources uiResources;
	protected String uiPackage;
	protected LayoutInflater uiInflater;
	protected Context uiContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// If the preferred package is missing, uiPackage is reset before the retry, so identifier
		// lookups below use the app's own package.
		uiPackage = PreferenceManager.getDefaultSharedPreferences(this).getString(getResources().getString(R.string.ui_package), getPackageName());
		try {
			uiResources = getPackageManager().getResourcesForApplication(uiPackage);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error("Help", "Fail get ui resource", e);
			uiPackage = getPackageName();
			try {
				uiResources = getPackageManager().getResourcesForApplication(getPackageName());
			} catch (PackageManager.NameNotFoundException e1) {
				Logger.error("Help", "Fail get package name", e);
			}
		}
		try {
			uiContext = getApplicationContext().createPackageContext(uiPackage, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
			uiInflater = (LayoutInflater) uiContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error("Help", "Fail get layout inflator", e);
		}
        // This must come before setContentView.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        setContentView(R.layout.help);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Tracker.init(this, getResources().getString(R.string.trace_url), getResources().getString(R.string.trace_verification_code));

        Resources res = this.getResources();

        mainTitle = res.getString(R.string.main);
		eqTitle = res.getString(R.string.eq);
		libraryTitle = res.getString(R.string.music_library);
		playlistTitle = res.getString(R.string.playlist_browser);
		editTagsTitle = res.getString(R.string.edit_tags);

        Utils.setBackground(this, findViewById(R.id.top));

		Typeface font = Utils.getTypeface(uiContext, "neuropol.ttf");
        // The id is resolved in the UI package but searched for in this app's help layout, so both
        // must use the same id number or label is null.
        int indetifier = uiResources.getIdentifier("activity_title", "id", uiPackage);
		TextView label = (TextView)findViewById(indetifier);
		label.setTypeface(font);
        label.setText(uiResources.getString(uiResources.getIdentifier("help", "string", uiPackage)));



		ListView view = getListView();
        Utils.onListViewCreated();
		// Rows are inflated through uiContext with the UI package's help_list_item layout, and
		// each title goes into its item view.
		setListAdapter(new ArrayAdapter<String> (uiContext,
				uiResources.getIdentifier("help_list_item", "layout", uiPackage),
				uiResources.getIdentifier("item", "id", uiPackage),
				new String[] { mainTitle, eqTitle, libraryTitle,
						playlistTitle, editTagsTitle }));
    }
	@Override
	protected void onDestroy() {
        View top = findViewById(R.id.top);
        Utils.onActivityDestroyed();
		top = null;
		// Requests a garbage collection before the superclass tears the activity down.
		System.gc();
		super.onDestroy();
	}
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
    	Intent intent = new Intent(this, SimpleActivity.class);
    	// Positions follow the title array: 0 main, 1 eq, 2 music library, 3 playlist browser, 4
    	// edit tags. Any other position starts nothing.
    	switch (position) {
    		case 0: {
    			intent.putExtra("intent", R.layout.help_main);
    			startActivity(intent);
    			break;
    		}
    		case 1: {
    			intent.putExtra("intent", R.layout.help_eq);
    			startActivity(intent);
    			break;
    		}
    		case 2: {
    			intent.putExtra("intent", R.layout.help_music_lib);
    			startActivity(intent);
    			break;
    		}
    		case 3: {
    			intent.putExtra("intent", R.layout.help_playlist_browser);
    			startActivity(intent);
    			break;
    		}
    		case 4: {
    			intent.putExtra("intent", R.layout.help_edit_tags);
    			startActivity(intent);
    			break;
    		}
    	}
    }
    @Override
    protected void onStart() {
        super.onStart();
        Tracker.start(this);
        Tracker.flush();
    }
    /**
     * Tracker is stopped before super.onStop, while onStart starts it after super.onStart.
     */
    @Override
    protected void onStop() {
        Tracker.stop(this);
        super.onStop();
    }
}
