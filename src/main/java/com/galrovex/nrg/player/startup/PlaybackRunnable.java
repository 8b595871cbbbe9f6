/*
 * Runs on the UI thread after skin setup finishes: it closes the setup spinner and opens the
 * playback screen, reaching both through the SetupRunnable it holds.
 */
package com.galrovex.nrg.player.startup;

import android.content.Intent;

import com.galrovex.nrg.player.playback.ui.main.view.PlaybackActivity;

final class PlaybackRunnable implements Runnable {
	final SetupRunnable task;

	PlaybackRunnable(SetupRunnable runnable) {
		task = runnable;
	}

	public final void run() {
		task.progressDialog.dismissDialog();
		Intent playbackIntent = new Intent(task.activity, PlaybackActivity.class);
		task.activity.startActivity(playbackIntent);
	}
}
