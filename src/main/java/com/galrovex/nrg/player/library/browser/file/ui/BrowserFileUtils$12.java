package com.galrovex.nrg.player.library.browser.file.ui;

import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.browser.ui.MusicLibraryTabFragment.MusicLibraryHost;
import com.galrovex.nrg.player.utils.ui.dialog.DialogCallback;
import com.galrovex.nrg.skins.utils.ImageUtils;

import java.util.ArrayList;

/**
 * Confirm handler that starts playback of a ready song list under the given title.
 */
final class BrowserFileUtils$12 implements DialogCallback {

	final BrowserFileUtils   outer;

	final String             title;

	final ArrayList         songs;

	final MusicLibraryHost host;

	BrowserFileUtils$12(BrowserFileUtils activity, ArrayList songs2, MusicLibraryHost host2, String title2) {
		this.outer = activity;
		this.songs = songs2;
		this.host = host2;
		this.title = title2;
	}

	@Override
	public final boolean onReject(String text) {
		return false;
	}

	@Override
	public final boolean onConfirm(String text) {
		if (songs.size() == 0) {
			FragmentActivity activity = outer.getActivity();
			if (activity != null && ImageUtils.isActivityAlive(activity)) {
				Toast.makeText(activity, R.string.no_tracks_found, Toast.LENGTH_SHORT).show();
			}
		} else if (host != null) {
			host.startPlayback(songs, 0, 1, title);
		}
		return true;
	}
}
