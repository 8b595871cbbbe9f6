package com.galrovex.nrg.player.library.browser.file.ui;

import android.content.Intent;

import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.library.lyrics.view.ui.ViewLyricsActivity;
import com.galrovex.nrg.skins.utils.Callback;

/**
 * Opens the lyrics screen for a song id passed in as the result.
 */
final class BrowserFileUtils$3 extends Callback {

	final BrowserFileUtils   outer;

	BrowserFileUtils$3(BrowserFileUtils activity) {
		this.outer = activity;
	}

	@Override
	public final void onResult(Object object) {
		Long id = (Long) object;
		Intent i = new Intent(outer.getActivity(), ViewLyricsActivity.class);
		i.putExtra("song id", id);
		outer.startActivity(i);
		Analytics.logEvent("file");
	}
}
