package com.galrovex.nrg.player.service;

import android.content.Intent;

import com.galrovex.nrg.player.queue.PlaylistStore;

import java.util.ArrayList;

class PlaybackService$10
	implements Runnable
{
	final PlaybackService service;
	final String[] songPaths;

	PlaybackService$10(PlaybackService service, String[] songPaths)
	{
		this.service = service;
		this.songPaths = songPaths;
	}

	@Override
	public void run() {
		ArrayList resultList = new ArrayList(this.songPaths.length);
		int missingTrack = PlaylistStore.resolveSongs(service.getApplicationContext(), this.songPaths, resultList, service.playlist);
		// Tell listeners how many queued tracks could not be found
		if (missingTrack > 0) {
			service.sendBroadcast(new Intent("TRACK MISSING").putExtra("MISS TRACK COUNT", missingTrack));
		}

		service.queueLength -= missingTrack;
		if ((service.saveThread != null && this.service.saveThread.isAlive() || (service.seekThread != null && service.seekThread.isAlive()))) {
			synchronized (service.pendingQueueUpdates) {
				service.pendingQueueUpdates.add(resultList);
			}

		} else {
			service.queueLock.lock();
			try {
				service.saveThread = new Thread(new PlaybackService$10$1(this, resultList));
				service.saveThread.start();
			} finally {
				service.queueLock.unlock();
			}
		}
	}
}
