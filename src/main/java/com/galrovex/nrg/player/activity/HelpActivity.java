/*
 * Shows a menu of five help topics and opens the chosen topic's layout in SimpleActivity. onCreate
 * fills the list from string resources in a fixed order, and onListItemClick maps each position to
 * a help layout, so the two must change together. onStart and onStop open and close an analytics
 * session while the screen is visible.
 */
package com.galrovex.nrg.player.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.util.Analytics;
import com.galrovex.nrg.player.util.AppUtils;

public class HelpActivity extends ListActivity {
	private String mainLabel;
	private String equalizerLabel;
	private String playlistBrowserLabel;
	private String musicLibraryLabel;
	private String editTagsLabel;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Requested before setContentView, as Android requires window features to be set before
		// any content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.help);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Analytics.initTrace(this, getResources().getString(R.string.trace_url), getResources().getString(R.string.trace_verification_code));

		final Resources res = getResources();

		mainLabel = res.getString(R.string.main);
		equalizerLabel = res.getString(R.string.eq);
		musicLibraryLabel = res.getString(R.string.music_library);
		playlistBrowserLabel = res.getString(R.string.playlist_browser);
		editTagsLabel = res.getString(R.string.edit_tags);
		Typeface font = AppUtils.loadTypeface(this, "neuropol.ttf");

		TextView title = (TextView) findViewById(R.id.activity_title);
		title.setTypeface(font);
		title.setText(R.string.help);
		
		// The label order here decides which help layout each position in onListItemClick opens.
		setListAdapter(new ArrayAdapter<String>(this,
				R.layout.help_list_item, R.id.item, new String[] { mainLabel,
		equalizerLabel, musicLibraryLabel, playlistBrowserLabel,
		editTagsLabel }));		
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		final Intent intent = new Intent(this, SimpleActivity.class);

		// Passes the layout resource id under the "intent" extra; a position outside 0 to 4 starts
		// nothing.
		switch (position) {
		case 0:
			intent.putExtra("intent", R.layout.help_main);
			startActivity(intent);
			break;
		case 1:
			intent.putExtra("intent", R.layout.help_eq);
			startActivity(intent);
			break;
		case 2:
			intent.putExtra("intent", R.layout.help_music_lib);
			startActivity(intent);
			break;
		case 3:
			intent.putExtra("intent", R.layout.help_playlist_browser);
			startActivity(intent);
			break;
		case 4:
			intent.putExtra("intent", R.layout.help_edit_tags);
			startActivity(intent);
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		Analytics.startSession(this);
 		Analytics.dispatch();		

	}

	@Override
	protected void onStop() {
		Analytics.stopSession(this);
		super.onStop();
	}
}
