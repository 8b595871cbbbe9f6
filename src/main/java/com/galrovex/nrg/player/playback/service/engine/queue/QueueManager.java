/*
 * Holds app-wide queue state in one instance: sort order, repeat and shuffle modes, and the last
 * playlist position, all read from preferences at creation, plus an in-memory song count. Each
 * getInstance call reloads the PlaybackQueue, and row operations are forwarded to it. Repeat mode
 * 2 and shuffle mode 1 are kept from being on together, each setter adjusting the other, and
 * registered QueueListeners hear every mode change. moveSong and deleteSong announce changes
 * through broadcast intents.
 */
package com.galrovex.nrg.player.playback.service.engine.queue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.galrovex.nrg.player.NrgApplication;
import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.playlist.PlaylistManager;
import com.galrovex.nrg.player.library.songs.SongDatabase;
import com.galrovex.nrg.player.library.database.SongItem;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class QueueManager {

    public interface QueueListener {
        void onRepeatModeChanged(int repeatMode);
        void onShuffleModeChanged(int shuffleMode);
    }

    private static Lock lock = new ReentrantLock();
    private static volatile QueueManager instance;

    /**
     * A HashSet ignores a second add of the same listener, and its notification order is
     * undefined.
     */
    private Set<QueueListener> listeners = new HashSet<>();
	private PlaybackQueue queue = PlaybackQueue.getInstance();
    /**
     * Kept in memory only: it starts at 0, is set by fillQueue and refreshSongCount, drops with
     * removals and is reset by clear.
     */
    private int songCount;
    private String sortOrder;
	private int repeatMode;
	private int shuffleMode;

    private int lastPlaylistPos;

    private QueueManager(Context context) {
        sortOrder = PlaybackQueue.getSortOrder(context);
		repeatMode = PlaybackQueue.getRepeatMode(context);
		shuffleMode = PlaybackQueue.getShuffleMode(context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NrgApplication.getAppContext());
        lastPlaylistPos = prefs.getInt(NrgApplication.getAppContext().getResources().getString(R.string.last_playlist_pos), 0);

        queue.loadQueue(context);
    }

    public static QueueManager getInstance(Context context) {
        if (instance == null) {
            lock.lock();
            try {
                if (instance == null) {
                    instance = new QueueManager(context);
                }
            } finally {
                lock.unlock();
            }
        }
        // Runs on every call, the first one included, so each caller gets the queue id and URI as
        // currently saved.
        instance.reloadQueue(context);
        return instance;
    }

    private boolean reloadQueue(Context context) {
        return queue.loadQueue(context);
    }

    public int removeSong(Context context, int songId) {
        // removeById matches the argument against the queue row's _id.
        int deleted = queue.removeById(context, songId);
        songCount -= deleted;
        return songCount;
    }

	public void addListener(QueueListener listener) {
        // A new listener receives the current modes before it joins the set.
        listener.onRepeatModeChanged(repeatMode);
		listener.onShuffleModeChanged(shuffleMode);
		listeners.add(listener);
	}

    public void removeListener(QueueListener listener) {
        listeners.remove(listener);
    }

	/**
	 * Setting repeat to 2 while shuffle is 1 first turns shuffle off, so shuffle listeners hear 0
	 * before repeat listeners hear 2.
	 */
	private void setRepeatMode(Context context, int mode) {
		repeatMode = mode;
		PlaybackQueue.setRepeatMode(context, repeatMode);
		if (2 == repeatMode && 1 == shuffleMode) {
			setShuffleMode(context, 0);
		}

        // notify listeners
		for (QueueListener listener : listeners) {
			listener.onRepeatModeChanged(repeatMode);
		}
	}

	public void setShuffleMode(Context context, int mode) {
		shuffleMode = mode;
		PlaybackQueue.setShuffleMode(context, shuffleMode);
		// The reverse rule: turning shuffle on under repeat 2 drops repeat to 1, and the nested
		// call then finds its condition false and makes no further change.
		if (2 == repeatMode && 1 == shuffleMode) {
			setRepeatMode(context, 1);
		}

        // notify listeners
		for (QueueListener listener : listeners) {
			listener.onShuffleModeChanged(shuffleMode);
		}
	}

    public int getRepeatMode() {
        return repeatMode;
    }

	public void toggleRepeatMode(Context context) {
		// Cycles 0, 1, 2, 0; stepping from 1 to 2 with shuffle on also turns shuffle off.
		setRepeatMode(context, (getRepeatMode() + 1) % 3);
	}

	public void toggleShuffleMode(Context context) {
		setShuffleMode(context, (getShuffleMode() + 1) % 2);
	}

	public int getShuffleMode() {
		return shuffleMode;
	}

    public boolean hasQueue() {
        return queue.hasQueue();
    }

    @Deprecated
	public int refreshSongCount(Context context, int id) {
		// Clears the queue rows first, then sets songCount to countSongs for id.
		queue.clearQueue(context);
        songCount = PlaybackQueue.countSongs(context, id);
        return songCount;
	}

    public void clear(Context context) {
        queue.clearQueue(context);
        songCount = 0;
    }

    public int getSongCount() {
        return songCount;
    }

    /**
     * Removes every queue entry of the song and deletes the song from the database, then
     * broadcasts song_removed. The before count is 1 when the removed position lies before
     * currentPosition, as with position 2 and current 5, and 0 otherwise, including position 5
     * with current 5.
     */
    public void deleteSong(Context context, SongItem song, int position, int currentPosition) {
        int removedCount = queue.removeBySongId(context, song.getId());
        songCount -= removedCount;
        SongDatabase.deleteSong(context, song.getPath(), song.getId());
        long songId = song.getId();
        int removedBefore = currentPosition > position ? 1 : 0;

        // tell listeners which song left the queue
        Intent intent = new Intent("song_removed");
        intent.putExtra("removed song id", songId);
        intent.putExtra("removed song count", removedCount);
        intent.putExtra("removed song before count", removedBefore);
        context.sendBroadcast(intent);
    }

    @Deprecated
    public void setSongCount(int songCount) {
        this.songCount = songCount;
    }

    @Deprecated
    public static int getSavedQueueId(Context context) {
        return PlaybackQueue.getSavedQueueId(context);
    }

    public boolean loadQueue(Context context) {
        return reloadQueue(context);
    }

    @Deprecated
    public Uri getQueueUri(Context context) {
        Uri uri = queue.getQueueUri();
        // A null URI triggers one reload and a rebuild.
        if (uri == null) {
            reloadQueue(context);
            uri = queue.getQueueUri();
        }
        return uri;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Context context, String sortOrder) {
        this.sortOrder = sortOrder;
        PlaybackQueue.setSortOrder(context, sortOrder);
    }

    @Deprecated
    public void setQueueId(Context context, int queueId) {
        queue.setQueueId(context, queueId);
    }

    public void saveAsPlaylist(Context context, String playlistName) {
        PlaylistManager.create(context);
        PlaylistManager.copyPlaylist(context, queue.getQueueId(), playlistName);
    }

    public void moveSong(Context context, int from, int to) {
        // Passing the in-memory sort order makes the positions index the same order that
        // getQueueCursor returns.
        queue.moveSong(context, sortOrder, from, to);
        notifyQueueUpdated(context);
    }

    @Deprecated
    public static void notifyQueueUpdated(Context context) {
        context.sendBroadcast(new Intent("queue_updated"));
    }

    public void fillQueue(Context context, long id) {
        PlaybackQueue.fillQueue(context, id);
        // The count is read back from the provider after the insert.
        songCount = queue.getSize(context);
    }

    public Cursor getQueueCursor(Context context) {
        return queue.getQueueCursor(context);
    }

    public long getTotalDuration() {
        return queue.getTotalDuration(NrgApplication.getAppContext());
    }

    /**
     * Sums durations of queue rows numbered below the saved position.
     */
    public long getDurationBeforeSavedPosition() {
        return queue.getDurationBefore(NrgApplication.getAppContext(), lastPlaylistPos);
    }

    public void setLastPlaylistPos(int lastPlaylistPos) {
        this.lastPlaylistPos = lastPlaylistPos;
        // Stored under the resource-string key that the constructor reads.
        PreferenceManager.getDefaultSharedPreferences(NrgApplication.getAppContext()).edit().putInt(NrgApplication.getAppContext().getResources().getString(R.string.last_playlist_pos), lastPlaylistPos).apply();
    }
}
