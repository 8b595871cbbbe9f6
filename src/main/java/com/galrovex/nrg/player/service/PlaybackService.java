/*
 * Runs as a long-lived service that owns the play queue, one MediaPlayerWrapper, the notification
 * views, the remote-control client and scrobbler broadcasts. The queue is a content-provider table
 * read through queueCursor. songCount tracks its rows and queueLength tracks the rows expected
 * once background inserts finish, and waitForQueue blocks callers on queueReady. Commands from
 * handleCommand or the binder move currentPosition, either row by row or by taking from
 * shuffleQueue and history; prepareSong then picks or rebuilds a player for the song type and
 * playSong starts it. Each state change fans out through broadcastEvent to local intents and
 * EventNotifier, and through sendAsyncEvent on a single-thread executor.
 */
package com.galrovex.nrg.player.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.galrovex.nrg.player.NrgApplication;
import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.ads.AdManager;
import com.galrovex.nrg.player.db.AudioStore;
import com.galrovex.nrg.player.db.MediaDbUtils;
import com.galrovex.nrg.player.db.PlaylistContract;
import com.galrovex.nrg.player.db.QueueColumns;
import com.galrovex.nrg.player.db.StreamCacheContract;
import com.galrovex.nrg.player.equalizer.EqualizerSettings;
import com.galrovex.nrg.player.format.MediaPlayerWrapper;
import com.galrovex.nrg.player.format.PlayerEventListener;
import com.galrovex.nrg.player.format.PlayerFactory;
import com.galrovex.nrg.player.format.PlayerProgressListener;
import com.galrovex.nrg.player.license.LicenseChecker;
import com.galrovex.nrg.player.plug.RegistrationService;
import com.galrovex.nrg.player.queue.PlaylistStore;
import com.galrovex.nrg.player.song.Song;
import com.galrovex.nrg.player.stream.StreamCache;
import com.galrovex.nrg.player.utils.ActivityStyler;
import com.galrovex.nrg.player.utils.Analytics;
import com.galrovex.nrg.player.utils.ConnectivityChecker;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.StateFlag;
import com.galrovex.nrg.skins.ui.dragndrop.DragSortListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Provides music playback and queue management.
 */

public class PlaybackService extends ForegroundService {
	/**
	 * Action of the package-scoped broadcast that sendAppCompleteBroadcast sends when onCreate
	 * finds a licensed build failing ConnectivityChecker.check.
	 */
	public static final String COMPLETE_APP_ACTION = "complete app";
	SharedPreferences preferences;
	Resources resources;
	/**
	 * Returned by every onBind; the bound flag it goes with decides in onUnbind and pauseAndNotify
	 * whether the service may stop itself.
	 */
	private final PlaybackBinder binder = new PlaybackBinder(this);
	/**
	 * Cursor over the queue table in sortOrder. refreshQueue and getSongAt lock the cursor
	 * instance they use, and refreshQueue swaps in a fresh query while holding the old one.
	 */
	private Cursor queueCursor;
	MediaPlayerWrapper mediaPlayer;
	/**
	 * Decoded cover cached for remote-control metadata; it is reused only while albumArtPath
	 * equals the current song's path and the bitmap is not recycled.
	 */
	private Bitmap albumArt;
	private BitmapFactory.Options bitmapOptions;
	/**
	 * Cover decoded for the notification on API 10 and below; it is recycled before each re-decode
	 * and whenever the unknown-cover image is shown instead.
	 */
	private Bitmap notificationCover;
	private String albumArtPath;
	/**
	 * Shared stop flag for the queue and seek threads: stopWorkerThreads clears it while it waits
	 * for each one to die, then sets it back.
	 */
	volatile boolean threadRunning = true;
	/**
	 * Cleared by stopWorkerThreads while the save thread winds down; applyQueueList only takes the
	 * next pending list while it is true.
	 */
	private volatile boolean saveRunning = true;
	Thread seekThread;
	Thread saveThread;
	AudioFocusHandler audioFocusListener;
	/**
	 * Tracks the current position in the queue.
	 */
	int currentPosition;
	int pendingPosition;
	/**
	 * Latest start id recorded by handleCommand, passed to every stopSelf call in this class.
	 */
	int startId = -1;
	Song currentSong;
	/**
	 * 0 plays rows in order and 1 takes positions from shuffleQueue; toggleShuffle alternates
	 * between the two.
	 */
	int shuffleMode;
	/**
	 * toggleRepeat cycles 0, 1, 2. Value 1 makes playNext and playPrevious wrap around the queue,
	 * and value 2 is never kept together with shuffle mode 1.
	 */
	int repeatMode;
	int songCount;
	/**
	 * Songs expected in the queue. queueSongs raises it before its insert thread runs, so it can
	 * exceed songCount until the rows land, and isQueueLoaded compares the two.
	 */
	int queueLength;
	boolean started;
	boolean isStarted;
	/**
	 * Checked by onDestroy before abandoning audio focus, and by pauseAndNotify, which does not
	 * stop the service while it is true.
	 */
	boolean hasAudioFocus;
	boolean bound;
	/**
	 * Polled by waitForQueue; while it is false, onDestroy defers releaseResources by setting
	 * destroyPending.
	 */
	boolean queueReady;
	boolean destroyPending;
	boolean restoredPosition;
	boolean pendingReset;
	boolean pendingPlay;
	String encodingPrefKey;
	String encodingName;
	String charset;
	boolean simpleLastFm;
	boolean scrobbleDroid;
	boolean officialLastFm;
	boolean volumeButtonAction;
	boolean changeVolume;
	boolean pauseOnInterrupt;
	boolean eqOn;
	/**
	 * Set by applyHeadsetSetting from the headset preference and cleared by most playback
	 * commands; when pauseAndNotify stops the service with it set, RegistrationService is started
	 * first with a noisy extra.
	 */
	boolean headsetPlugged;
	/**
	 * onUnbind does not stop the service while this is true.
	 */
	boolean userStopped;
	long lastPlayTime;
	long lastPauseTime;
	long lastResumeTime;
	long lastFocusChangeTime;
	boolean queueReloaded;
	boolean positionRestorePending;
	/**
	 * While true, playNext, playPrevious and the play and toggle commands do nothing; playSong
	 * clears it.
	 */
	boolean songLoading;
	boolean pendingRefresh;
	int retryCount = 0;
	/**
	 * Queue positions still to play in shuffle mode, taken from the head. removeShuffleAfter,
	 * addRangeToShuffle, clearQueueState and playNext change it under queueLock.
	 */
	private LinkedList<Integer> shuffleQueue = new LinkedList<Integer>();
	/**
	 * Positions played so far. playSong caps it at 101 entries by dropping the oldest once there
	 * are more than 100, and playPrevious pops it in shuffle mode.
	 */
	Stack<Integer> history = new Stack<Integer>();
	/**
	 * When set, reloadQueue adopts this list as shuffleQueue instead of making a new order, then
	 * clears it.
	 */
	LinkedList restoredOrder;
	/**
	 * Path lists waiting for applyQueueList, which saves the head while saveRunning holds; every
	 * access is synchronized on the list, and stopWorkerThreads empties it.
	 */
	LinkedList pendingQueueUpdates = new LinkedList();
	/**
	 * Set by onUnbind when a seek thread is still alive; each handleCommand clears it.
	 */
	boolean pendingStop;
	/**
	 * Set by onUnbind while the save thread is alive; applyQueueList then calls stopSelf once its
	 * save completes, unless a new command cleared it first.
	 */
	private boolean stopAfterQueueSave;
	/**
	 * Set by playPrevious so that the following playSong does not push the position it returned to
	 * onto history.
	 */
	private boolean historySkip;
	int playlistId;
	boolean pendingReload;
	boolean pendingSeek;
	/**
	 * Time of the last queue_updated broadcast, used for the two-second throttle in
	 * notifyQueueUpdated.
	 */
	private long lastQueueBroadcast;
	EventNotifier eventNotifier = new EventNotifier(this);
	/**
	 * Starts true; switchPlayer sets it to false while it swaps players, and isLocked reports it.
	 */
	StateFlag stateLock = new StateFlag(true);
	private Random random = new Random();
	private Random shuffleRandom = new Random();
	private PlayerFactory playerFactory = new PlayerFactory();
	MediaButtonIntentReceiver mediaButtonReceiver = new MediaButtonIntentReceiver();
	/**
	 * asyncExecutor, workerExecutor and broadcastExecutor each run on a single thread, so the
	 * tasks on each run in submission order; releaseResources shuts all three down.
	 */
	private ExecutorService asyncExecutor = Executors.newSingleThreadExecutor();	
	private ExecutorService workerExecutor = Executors.newSingleThreadExecutor();
	Lock shuffleLock = new ReentrantLock(true);
	private Lock queueLock = new ReentrantLock();
	private ExecutorService broadcastExecutor = Executors.newSingleThreadExecutor();
	private Thread queueThread;
	private Lock queueThreadLock = new ReentrantLock();
	/**
	 * Guards the creation and start of seekThread in seekAsync.
	 */
	private Lock seekLock = new ReentrantLock();
	Lock saveLock = new ReentrantLock();
	/**
	 * Content URI of the queue table; while it is null, seekAsync starts nothing and reloadQueue
	 * does nothing.
	 */
	Uri queueUri;
	/**
	 * ORDER BY clause for queue queries, persisted under sort_pref; onCreate replaces any stored
	 * value that mentions play_order with the default order.
	 */
	String sortOrder = "";
	private BroadcastReceiver storageReceiver;
	private RemoteControlClient remoteControlClient;
	private AudioManager audioManager;
	private ComponentName mediaButtonComponent;
	int playerConfig;
	int pendingPositionValue = -1;
	/**
	 * Queue position to jump to after an asynchronous save, -1 for none. setQueue sets it,
	 * applyQueueList arms positionRestorePending, and refreshQueue plays it and resets it.
	 */
	int restorePosition = -1;
	/**
	 * True during onCreate and left true if onCreate exits early without storage, so onDestroy
	 * then skips cleanup of objects that were never created.
	 */
	private boolean creating;
	/**
	 * Set by playSong when connectivity is inactive and no ad is shown; a later non-resume start
	 * with it set shows an ad if NrgApplication.canShowAds allows.
	 */
	private boolean adPending;
	boolean prevButtonSetting;
	/**
	 * Parsed from buffer_size_pref by loadPreferences and passed to every prepare call on the
	 * player.
	 */
	int bufferSize;
	/**
	 * Registered by loadPreferences and unregistered in onDestroy.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new PlaybackService$1(this);
	private PlayerEventListener playerEventListener = new PlaybackService$12(this);
	private PlayerProgressListener playerProgressListener = new PlaybackService$13(this);
	/**
	 * Unsubscribed in releaseResources by listening again with an events mask of 0.
	 */
	PhoneStateListener phoneStateListener = new PlaybackService$14(this);
	BroadcastReceiver headsetReceiver = new PlaybackService$15(this);
	/**
	 * Created non-reference-counted in onCreate, so the single release in onDestroy frees it
	 * however many times it was acquired.
	 */
	PowerManager.WakeLock wakeLock;

	/**
	 * Returns a new cursor on each call; the caller owns it and must close the cursor it replaces,
	 * as refreshQueue and reloadQueue do.
	 */
	public Cursor queryQueue(String sortOrder) {
		return getContentResolver().query(queueUri, QueueColumns.PROJECTION, null, null, sortOrder);
	}

	/**
	 * Registers at most once. Because the filter declares the file data scheme, only eject and
	 * mount intents carrying a file URI match.
	 */
	public void registerStorageReceiver() {
		if (storageReceiver == null) {
			storageReceiver = new PlaybackService$2(this);
			IntentFilter iFilt = new IntentFilter();
			iFilt.addAction("android.intent.action.MEDIA_EJECT");
			iFilt.addAction("android.intent.action.MEDIA_MOUNTED");
			iFilt.addDataScheme("file");
			registerReceiver(storageReceiver, iFilt);
		}
	}

	/**
	 * Synchronized because it changes albumArt, albumArtPath and the shared bitmapOptions; returns
	 * null when no song is current or the file cannot be decoded.
	 */
	private synchronized Bitmap getAlbumArt() {
		// decode the current song's album art, downsampled, and keep it cached
		Bitmap bm = null;
		Song song = this.currentSong;
		if (song != null) {
			if (this.albumArt != null && !this.albumArt.isRecycled() && this.albumArtPath != null && this.albumArtPath.equals(song.getAlbumArtPath())) {
				bm = this.albumArt;
			} else {
				if (this.bitmapOptions == null) {
					this.bitmapOptions = new BitmapFactory.Options();
					this.bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
					this.bitmapOptions.inDither = false;
				}

				// This first pass only fills outWidth and outHeight, without allocating pixels.
				this.bitmapOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(song.getAlbumArtPath(), this.bitmapOptions);

				// Example: a 2400x1800 file halves to 1200x900, which doubles the sample size to
				// 2; the next halving gives 600x450 and stops at 450, so the image decodes at
				// 1200x900.
				int sampleSize = 1;

				// double the sample size while both halved sides exceed 500 pixels
				for (int w = this.bitmapOptions.outWidth >> 1, h = this.bitmapOptions.outHeight >> 1; w > 500 && h > 500; w >>= 1, h >>= 1) {
					sampleSize <<= 1;
				}

				this.bitmapOptions.inSampleSize = sampleSize;
				this.bitmapOptions.inJustDecodeBounds = false;

				// albumArt is nulled before the decode, so a failed decode caches null instead of
				// a recycled bitmap and the next call decodes the file again.
				this.recycleBitmap(this.albumArt);
				this.albumArt = null;

				this.albumArtPath = song.getAlbumArtPath();
				this.albumArt = BitmapFactory.decodeFile(song.getAlbumArtPath(), this.bitmapOptions);
				bm = this.albumArt;
			}
		}

		return bm;
	}

	private void recycleBitmap(Bitmap bm) {
		if (bm != null && !bm.isRecycled()) {
			bm.recycle();
		}

	}

	/**
	 * Applied only while eqOn is set, like the other effect setters here; with the equalizer off
	 * the call has no effect.
	 */
	public void setVolume(float value) {
		if (this.mediaPlayer != null) {
			if (this.eqOn) {
				this.mediaPlayer.setVolume(value);
			}
		}
	}

	/**
	 * Maps currentPosition through DragSortListView.adjustPosition for the from-to move, then
	 * re-reads the queue.
	 */
	public void moveQueueItem(int from, int to) {
		this.currentPosition = DragSortListView.adjustPosition(from, to, this.currentPosition);
		this.refreshQueue();
	}

	/**
	 * Waits for the queue, then stopWorkerThreads stops every worker thread and also clears
	 * playback state and the queue table. Only after that does PlaybackService$9 start with value
	 * on a new seekThread, and nothing starts when queueUri is null.
	 */
	public void seekAsync(long value, boolean inThread) {
		this.waitForQueue();
		this.stopWorkerThreads();
		if (this.queueUri != null) {
			this.seekLock.lock();
			try {
				seekThread = new Thread(new PlaybackService$9(this, value));
				seekThread.start();
			} finally {
				this.seekLock.unlock();
			}
		}
	}

	private void showStatusNotification() {
		this.showNotification(R.string.status_notification);
	}

	/**
	 * Closes the queue cursor if releaseResources has not already closed and nulled it.
	 */
	@Override
	protected void finalize() throws Throwable {
		if (queueCursor != null) {
			queueCursor.close();
		}
		super.finalize();
	}

	/**
	 * Synchronized; replaces the whole queue. resetQueue stops playback and the workers, the sort
	 * order is saved only when it changes, and position becomes restorePosition, which
	 * applyQueueList and refreshQueue apply after the new paths are saved.
	 */
	public synchronized void setQueue(String sortOrder, String[] pathList, int position) {
		waitForQueue();
		this.resetQueue(false, false);
		if (!this.sortOrder.equals(sortOrder)) {
			this.sortOrder = sortOrder;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor ed = prefs.edit();
			ed.putString(this.getResources().getString(R.string.sort_pref), this.sortOrder);
			ed.commit();
		}

		this.restorePosition = position;
		this.queueSongs(pathList);
	}

	public void setMuted(boolean mute) {
		if (this.mediaPlayer != null) {
			if (this.eqOn) {
				this.mediaPlayer.setMuted(mute);
			}
		}
	}

	public void onCommandIgnored(boolean b, Intent intent) {}

	/**
	 * Sets eqOn. If the current player was built without an equalizer, switchPlayer rebuilds it
	 * through prepareSong at the same time position and resumes it if it was playing.
	 */
	public void applyEqualizer(int[] equalizerLevels) {
		if (this.mediaPlayer != null) {
			this.eqOn = true;
			if (!this.mediaPlayer.isEqualizerEnabled()) {
				this.switchPlayer(this.isPlaying());
			}

		}
	}

	/**
	 * Null input does nothing, and only a non-empty list stamps the queue timestamp. queueLength
	 * grows by the path count before the insert thread runs, so isQueueLoaded stays false until
	 * songCount catches up.
	 */
	public void queueSongs(String[] songPaths) {
		if (songPaths != null) {
			if (songPaths.length > 0) {
				PlaylistStore.setQueueTimestamp(getApplicationContext(), System.currentTimeMillis());
			}
			this.waitForQueue();
			this.queueLength += songPaths.length;
			(new Thread(new PlaybackService$10(this, songPaths))).start();
		}
	}

	/**
	 * With a player present, it resumes currentSong without preparing it again, or prepares and
	 * starts the row at currentPosition when there is no song. With no player and a non-empty
	 * queue, playAt starts the position, and an out-of-range position wraps to 0.
	 */
	public void play() {
		this.headsetPlugged = false;
		this.waitForQueue();
		this.currentPosition = this.currentPosition < 0?0:this.currentPosition;
		if (this.mediaPlayer != null) {
			if (this.currentSong == null) {
				this.playSong(this.getSongAt(this.currentPosition), false, 0);
			} else {
				this.playSong(this.currentSong, true, 0);
			}
		} else if (this.songCount > 0) {
			this.currentPosition = this.currentPosition < this.songCount?this.currentPosition:0;
			this.playAt(this.currentPosition);
		}

	}

	/**
	 * Prepares the song at pos without starting it and does nothing on an empty queue; exceptions
	 * from prepareSong reach the caller.
	 */
	public void playPosition(int pos) throws IOException {
		if (this.songCount > 0) {
			this.currentPosition = pos;
			this.prepareSong(this.getSongAt(pos), 0);
		}
	}

	/**
	 * Zeroes queueLength before resetQueue runs with reloadQueue set, which also broadcasts queue
	 * save finished.
	 */
	final void resetAndReload() {
		this.queueLength = 0;
		this.resetQueue(false, true);
	}

	/**
	 * refreshQueue re-reads the queue first, and queueLength is synced to the new songCount. If
	 * the playing row was removed, the song now in its slot starts, or the new last row starts.
	 * Any other removal only clamps the position. Afterwards the song's cached stream files are
	 * deleted, and so is its library entry when no playlist holds it.
	 */
	public void removeFromQueue(int position, int songId) {
		long currentId = this.currentSong != null?(long)this.currentSong.getId():-1L;
		boolean current = songId == currentId;
		this.refreshQueue();
		this.queueLength = this.songCount;
		if (this.songCount == 0) {
			this.stop();
		} else if (this.currentPosition == position && current) {
			// Example: with 5 rows, removing the playing row 4 leaves 4 rows, so currentPosition 4
			// is not below 4 and becomes 3.
			this.currentPosition = this.currentPosition < this.songCount?this.currentPosition:this.currentPosition - 1;
			if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
				this.playAt(this.currentPosition);
			} else {
				try {
					this.playPosition(this.currentPosition);
				} catch (Exception e) {
					Logger.warn("PlaybackService", "Fail prepare song after remove");
				}

				this.broadcastEvent("meta");
				this.sendAsyncEvent("com.android.music.metachanged");
			}
		} else {
			this.currentPosition = this.currentPosition < this.songCount?this.currentPosition:this.currentPosition - 1;
		}

		ContentResolver res = this.getContentResolver();
		Song song = PlaylistStore.getSong(res, songId);
		if (song != null) {
			this.deleteSongFiles(res, song);
		}
	}

	/**
	 * Stops the player, which saves the position, and re-announces metadata without clearing
	 * currentSong.
	 */
	public void resetToSong(String sortOrder) {
		this.stopPlayback();
		this.broadcastEvent("meta");
		this.sendAsyncEvent("com.android.music.metachanged");
	}

	/**
	 * Throttles queue_updated to one per two seconds unless b forces it. Example: calls at 0 ms
	 * and 1500 ms send one broadcast, and a call at 2100 ms sends another because 2100 - 0 >=
	 * 2000.
	 */
	public void notifyQueueUpdated(boolean b) {
		long now = System.currentTimeMillis();
		if (b || now - this.lastQueueBroadcast >= 2000L) {
			this.lastQueueBroadcast = now;
			this.broadcastEvent("queue_updated");
		}
	}

	/**
	 * Does nothing until a queue cursor is open. It holds the old cursor's monitor while swapping
	 * in a fresh query, so a getSongAt that has locked the old cursor finishes before that cursor
	 * is closed.
	 */
	public void refreshQueue() {
		if (this.queueCursor != null && !this.queueCursor.isClosed()) {
			Cursor cursor = this.queueCursor;
			synchronized (cursor) {
				int oldCount = this.songCount;
				this.queueCursor = this.queryQueue(this.sortOrder);
				cursor.close();
				this.songCount = this.queueCursor.getCount();
				if (this.songCount == 0) {
					this.history.clear();
				}
				// A position queued by setQueue is played once and clamped to the last row;
				// example: restorePosition 7 with 5 rows plays row 4, and with no rows the clamp
				// gives -1, which playAt ignores.
				if (positionRestorePending) {
					positionRestorePending = false;
					if (restorePosition >= songCount) {
						restorePosition = songCount - 1;
					}
					playAt(restorePosition);
					restorePosition = -1;
				}
				// With no current song, the first row is prepared but not started.
				if (this.currentSong == null && this.songCount > 0) {
					this.currentPosition = 0;

					try {
						this.playPosition(this.currentPosition);
					} catch (Exception e) {
						Logger.error("PlaybackService", "Error while prepare " + this.currentPosition + " song on position in playlist", e);
						this.handlePlayFailure();
					}
				} else if(this.songCount > 0 && this.currentPosition < songCount) {
					this.currentPosition = this.currentPosition>0?this.currentPosition:0;
					if(!findCurrentSongInQueue() || "order_number ASC,song_title COLLATE NOCASE ASC".equals(sortOrder)) {
						this.currentSong = getSongAt(this.currentPosition);
						if (currentSong == null) {
							this.handlePlayFailure();
						} else {
							currentSong.setAlbumArt(PlaylistStore.getAlbumArt(this.getContentResolver(), (long)this.currentSong.getId()));
						}						
					}
				}

				// update shuffle list
				if (oldCount > this.songCount) {
					// make sure there aren't any values for the current position in the shuffle queue
					removeShuffleAfter(songCount);
				} else {
					// add new songs to shuffle queue
					addRangeToShuffle(oldCount, songCount);
				}

				// meta is broadcast only when the queue was empty before this refresh, that is,
				// when the first songs arrive.
				this.broadcastEvent("playstate");
				if (oldCount <= 0) {
					this.broadcastEvent("meta");				
				}
			   this.sendAsyncEvent("com.android.music.metachanged");
			}
		}
	}

	public void setBassBoost(int strength) {
		if (this.mediaPlayer != null && this.eqOn) {
			this.mediaPlayer.setBassBoost(strength);
		}
	}

	public void setBandLevel(int band, int level) {
		if (this.mediaPlayer != null && this.eqOn) {
			this.mediaPlayer.setBandLevel(band, level);
		}
	}

	/**
	 * Same teardown as seekAsync, but PlaybackService$8 runs on queueThread under queueThreadLock
	 * and starts even when queueUri is null.
	 */
	public void loadAndPlay(String pathList) {
		this.waitForQueue();
		this.stopWorkerThreads();
		this.queueThreadLock.lock();
		try {
			this.queueThread = new Thread(new PlaybackService$8(this, pathList));
			this.queueThread.start();			
		} finally {
			this.queueThreadLock.unlock();
		}       
	}

	/**
	 * Returns -1 without a player or song, or when the player throws IllegalStateException in its
	 * current state.
	 */
	public int getPosition() {
		int pos = -1;
		if (this.mediaPlayer != null && this.currentSong != null) {
			try {
				pos = this.mediaPlayer.getCurrentPosition();
			} catch (IllegalStateException e) {
				Logger.error("PlaybackService", "Fail get player current position", e);
			}
		}

		return pos;
	}

	public void setEqPreset(int preset) {
		if (this.mediaPlayer != null) {
			if (this.eqOn) {
				this.mediaPlayer.setEqPreset(preset);
			}
		}

	}

	/**
	 * Taken from the song's stored duration rather than from the player; -1 without a song or a
	 * player.
	 */
	public int getDuration() {
		return this.currentSong != null && this.mediaPlayer != null?this.currentSong.getDuration():-1;
	}

	public void setVirtualizer(int strength) {
		if (this.mediaPlayer != null) {
			if (this.eqOn) {
				this.mediaPlayer.setVirtualizer(strength);
			}
		}

	}

	/**
	 * Returns the song's album art path, while getDisplayName returns getPath.
	 */
	public String getCurrentPath() {
		return this.currentSong != null?this.currentSong.getAlbumArtPath():null;
	}

	/**
	 * Persists the mode at once with commit, then notifies only through eventNotifier; no
	 * broadcast intent is sent.
	 */
	public void setRepeatMode(int mode) {
		this.repeatMode = mode;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putInt(this.getResources().getString(R.string.repeat_mode_pref), this.repeatMode).commit();
		this.eventNotifier.notifyEvent(this, "meta");
	}

	public String getTrackTitle() {
		return this.currentSong != null?this.currentSong.getTitle():null;
	}

	/**
	 * Turning shuffle on only drops the current position from the existing shuffleQueue. Turning
	 * it off fills shuffleQueue with a new random order of every queue index.
	 */
	public void setShuffleMode(int shuffleMode) {
		this.shuffleMode = shuffleMode;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putInt(this.getResources().getString(R.string.shuffle_mode_pref), this.shuffleMode).commit();
		switch(shuffleMode) {
			case 0:
				// one slot past the end is left out, so every queue index is kept
				this.shuffleQueue = createShuffleList(this.songCount + 1, this.songCount);
				break;
			case 1:
				if(songCount > this.currentPosition && this.currentPosition >= 0) {
				    this.queueLock.lock();
	
				    try {
					  // new Integer selects remove(Object), so the value is removed rather than
					  // the element at that index.
					  shuffleQueue.remove(new Integer(this.currentPosition));
				    } finally {
					  queueLock.unlock();
				    }
				}
			 default:
			     break;
		}
		this.eventNotifier.notifyEvent(this, "meta");
	}

	public String getDisplayName() {
		return this.currentSong != null?this.currentSong.getPath():null;
	}

	public String getArtist() {
		return this.currentSong != null?this.currentSong.getArtist():null;
	}

	public String getAlbum() {
		return this.currentSong != null?this.currentSong.getAlbum():null;
	}

	public int getRating() {
		return this.currentSong != null?this.currentSong.getRating():-1;
	}

	public int getSongNumber() {
		return this.currentSong != null?this.currentSong.getNumber():-1;
	}

	public long getSongId() {
		return this.currentSong != null?(long)this.currentSong.getId():-1L;
	}

	/**
	 * Can block for up to about 4.8 seconds in waitForQueue, then reports queueLength, which
	 * includes songs still being saved.
	 */
	public int getTotalSongs() {
		this.waitForQueue();
		return this.queueLength;
	}

	/**
	 * Reads mediaPlayer into a local once, so a swap to null between the null check and isPlaying
	 * cannot cause a NullPointerException.
	 */
	public boolean isPlaying() {
		MediaPlayerWrapper player = this.mediaPlayer;
		return player != null && player.isPlaying();
	}

	@Override
	public IBinder onBind(Intent intent) {
		this.bound = true;
		return this.binder;
	}

	/**
	 * The order matters: resources, preferences and sortOrder load before loadPreferences
	 * registers the change listener, and the storage check decides whether the rest of setup runs.
	 * Without storage the service asks to stop and leaves creating true.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.creating = true;
		Analytics.init(this, getResources().getString(R.string.trace_url), getResources().getString(R.string.trace_verification_code));
		AdManager.init(getApplication(), this);		
		// Unlicensed builds start the connectivity check; licensed builds send COMPLETE_APP_ACTION
		// when ConnectivityChecker.check fails.
		if (!LicenseChecker.isLicensed()) {
			 ConnectivityChecker.startCheck(this);
		} else if (!ConnectivityChecker.check(null, this)) {
			 sendAppCompleteBroadcast();
		}
		this.resources = this.getResources();
		Analytics.startSession(this);
		PlayerFactory.setAudioManager((AudioManager)this.getSystemService("audio"));
		this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
		this.sortOrder = this.preferences.getString(this.resources.getString(R.string.sort_pref), "order_number ASC,song_title COLLATE NOCASE ASC");
		// A stored sort on play_order is replaced by the default order and saved back.
		if(this.sortOrder.contains("play_order")) {
			this.sortOrder = "order_number ASC,song_title COLLATE NOCASE ASC";
			SharedPreferences.Editor ed = this.preferences.edit();
			ed.putString(this.resources.getString(R.string.sort_pref), this.sortOrder);
			ed.commit();
		}
		this.loadPreferences();
		// Audio focus calls need API 8 and RemoteControlClient needs API 14, so each is guarded by
		// SDK_INT.
		if(Build.VERSION.SDK_INT >= 8) {
			this.audioFocusListener = new AudioFocusHandler(this);
			PlayerFactory.getAudioManager().requestAudioFocus(this.audioFocusListener, 3, 1);
		}
		if (!ActivityStyler.isStorageAvailable()) {
			this.showMessage(this.resources.getString(R.string.insert_sd_card));
			this.stopSelf(this.startId);
		} else {
			this.audioManager = (AudioManager)this.getSystemService("audio");
			this.mediaButtonComponent = new ComponentName(this.getPackageName(), MediaButtonIntentReceiver.class.getName());
			if(Build.VERSION.SDK_INT >= 14) {
				this.setupRemoteControl();
			}
			(new Thread(new PlaybackService$16(this))).start();
			PowerManager pm = (PowerManager)this.getSystemService("power");
			wakeLock = pm.newWakeLock(1, this.getClass().getName());
			wakeLock.setReferenceCounted(false);
			this.creating = false;
		}
	}

	final void playCurrentPosition() {
		this.playAt(this.currentPosition);
	}

	private void showNowPlaying() {
		this.scrobbleAsync(currentSong.getArtist(), currentSong.getAlbum(), currentSong.getTitle(), currentSong.getAlbumArtPath(), currentSong.getDuration(), currentPosition, currentSong.getRating());
	}

	/**
	 * Stops the player and saves currentPosition with the player's current time; the status
	 * notification is shown even when there is no player.
	 */
	final void stopPlayback() {
		if (this.mediaPlayer != null) {
			this.started = false;
			this.mediaPlayer.stop();
			this.savePositions((SharedPreferences.Editor)null, -1);
		}

		this.showStatusNotification();
	}

	/**
	 * Skipped entirely while creating is still true. If the queue is not ready, releaseResources
	 * is deferred by setting destroyPending instead.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!this.creating) {
			if (this.queueReady) {
				this.releaseResources();
			} else {
				this.destroyPending = true;
			}
			if(Build.VERSION.SDK_INT >= 8) {
				if (this.hasAudioFocus) {
					PlayerFactory.getAudioManager().abandonAudioFocus(this.audioFocusListener);
				}
				
				if(Build.VERSION.SDK_INT >= 14) {
					this.audioManager.unregisterRemoteControlClient(remoteControlClient);
				}
			}
			preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
			wakeLock.release();
			Analytics.endSession(this);
		}
	}

	/**
	 * Pauses and shows the status notification in place of the now-playing one.
	 */
	final void pause() {
		this.pauseAndNotify(false);
	}

	@Override
	public void onRebind(Intent intent) {
		this.bound = true;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		this.handleCommand(intent, startId);
	}

	/**
	 * Both start entry points go to handleCommand, which records startId for later stopSelf calls.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		this.handleCommand(intent, startId);
		return 1;
	}

	/**
	 * After the last client unbinds, an idle or paused service stops unless userStopped or started
	 * is set. A live seek or save thread postpones the stop through pendingStop or
	 * stopAfterQueueSave, and returning true lets later binds arrive through onRebind.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		this.bound = false;
		this.headsetPlugged = false;
		if ((this.mediaPlayer == null || !this.mediaPlayer.isPlaying()) && !this.userStopped) {
			if (this.seekThread != null && this.seekThread.isAlive()) {
				this.pendingStop = true;
			} else if (this.saveThread != null && this.saveThread.isAlive()) {
				this.stopAfterQueueSave = true;
			} else if (!this.started && !this.headsetPlugged) {
				this.stopSelf(this.startId);
			}
		}
		return true;
	}

	/**
	 * Returns -1 while no song is loaded, even if currentPosition holds an index.
	 */
	public int getCurrentPosition() {
		return currentSong != null?currentPosition:-1;
	}

	/**
	 * Clears eqOn first so that switchPlayer's prepareSong builds a player without an equalizer,
	 * then releases the equalizer on whichever player is current.
	 */
	public void disableEqualizer() {
		if (this.mediaPlayer != null) {
			this.eqOn = false;
			if (this.mediaPlayer.isEqualizerEnabled()) {
				this.switchPlayer(this.isPlaying());
			}

			this.mediaPlayer.releaseEqualizer();
		}

	}

	public int getShuffleMode() {
		return this.shuffleMode;
	}

	public int getRepeatMode() {
		return this.repeatMode;
	}

	public boolean isLocked() {
		return this.stateLock.value;
	}

	public boolean hasShuffleQueue() {
		return this.shuffleQueue.size() > 0;
	}

	/**
	 * Saves state before releasing the player, because savePositions reads the player's position.
	 * The stream cache is stopped and released and the executors are shut down last.
	 */
	public void releaseResources() {
		this.savePlaybackState();
		if (this.mediaPlayer != null) {
			this.mediaPlayer.release();
		}
		((TelephonyManager) this.getSystemService("phone")).listen(this.phoneStateListener, 0);
		try {
			this.unregisterReceiver(this.headsetReceiver);
			this.unregisterReceiver(this.mediaButtonReceiver);
			this.unregisterReceiver(this.storageReceiver);
		} catch (IllegalArgumentException e) {
			Logger.error("PlaybackService", "Fail unregister receivers", e);
		}
		if (this.queueCursor != null) {
			this.queueCursor.close();
			this.queueCursor = null;
		}
		StreamCache cache = StreamCache.getInstance(this.getApplicationContext());
		cache.stop();
		cache.release();
		this.asyncExecutor.shutdown();
		this.workerExecutor.shutdown();
		this.broadcastExecutor.shutdown();
	}

	/**
	 * True once the cursor row count reaches queueLength; an empty queue, with both at 0, also
	 * counts as loaded.
	 */
	public boolean isQueueLoaded() {
		return this.songCount == this.queueLength;
	}

	private void sendAppCompleteBroadcast() {
		Intent i = new Intent(COMPLETE_APP_ACTION);
		i.setPackage(this.getPackageName());
		this.sendBroadcast(i);
	}

	/**
	 * The default encoding is itself read from a preference, falling back to default, and charset
	 * is the ENCODINGS entry for the chosen name. buffer_size_pref is stored as a string and
	 * parsed, so a non-numeric value throws NumberFormatException here.
	 */
	private void loadPreferences() {
		String defaultEncoding = this.preferences.getString(this.resources.getString(R.string.encoding_default), "default");
		this.encodingPrefKey = this.resources.getString(R.string.encoding_pref);
		this.encodingName = this.preferences.getString(this.encodingPrefKey, defaultEncoding);
		this.charset = (String)ActivityStyler.ENCODINGS.get(this.encodingName);
		this.simpleLastFm = this.preferences.getBoolean(this.resources.getString(R.string.simple_lastfm_pref), false);
		this.scrobbleDroid = this.preferences.getBoolean(this.resources.getString(R.string.scrobbler_droid_pref), false);
		this.officialLastFm = this.preferences.getBoolean(this.resources.getString(R.string.official_lastfm_pref), false);
		this.volumeButtonAction = this.preferences.getBoolean(this.resources.getString(R.string.volume_button_action_pref), false);
		this.changeVolume = this.preferences.getBoolean(this.resources.getString(R.string.change_volume_pref), false);
		this.pendingPositionValue = -1;
		this.prevButtonSetting = this.preferences.getBoolean(this.resources.getString(R.string.settings_prev_button_pref), false);
		this.bufferSize = Integer.parseInt(this.preferences.getString(this.resources.getString(R.string.buffer_size_pref), this.resources.getString(R.string.buffer_size_default)));
		this.eqOn = this.preferences.getBoolean(this.resources.getString(R.string.eq_pref_on), false);
		this.pauseOnInterrupt = this.preferences.getBoolean(this.resources.getString(R.string.pause_playback_on_interrupt_pref), true);
		this.preferences.registerOnSharedPreferenceChangeListener(this.preferenceListener);
		// Media button registration needs API 8 and the media-button setting to be on.
		if(Build.VERSION.SDK_INT >= 8 && ActivityStyler.isMediaButtonEnabled(this)) {
			AudioManager am = (AudioManager)this.getSystemService("audio");
			am.registerMediaButtonEventReceiver(new ComponentName(this, MediaButtonIntentReceiver.class));
		}
	}

	/**
	 * Scans the cursor for a row whose song_id and order_number both match currentSong, so two
	 * copies of one song are told apart by order number. On a match it moves currentPosition
	 * there, reloads currentSong with album art and announces meta. It returns false on no match,
	 * an unreadable row, or any exception, including one caused by a null currentSong.
	 */
	private boolean findCurrentSongInQueue() {
		try {
			int songIdColumn = this.queueCursor.getColumnIndex("song_id");
			int order = this.queueCursor.getColumnIndex("order_number");
			this.queueCursor.moveToFirst();

			while (!this.queueCursor.isAfterLast()) {
				if (this.currentSong.getId() == this.queueCursor.getLong(songIdColumn) && this.currentSong.getOrderNumber() == this.queueCursor.getLong(order)) {
					this.currentPosition = this.queueCursor.getPosition();
					this.currentSong = this.getSongAt(this.currentPosition);
					if (currentSong == null) {
						return false;
					}
					this.currentSong.setAlbumArt(PlaylistStore.getAlbumArt(this.getContentResolver(), (long)this.currentSong.getId()));
					this.broadcastEvent("meta");
					this.sendAsyncEvent("com.android.music.metachanged");
					return true;
				}

				this.queueCursor.moveToNext();
			}
		} catch (Exception e) {
			Logger.error("PlaybackService", "Fail set previous playing song", e);
		}

		return false;
	}

	/**
	 * Stops the player, logging any failure from stop, and broadcasts play failed in every case.
	 */
	private void handlePlayFailure() {
		if (this.mediaPlayer != null) {
			try {
				this.mediaPlayer.stop();
			} catch (Exception e) {
				Logger.error("PlaybackService", "Fail stop player after prepare failed", e);
			}
		}

		this.broadcastEvent("play failed");
	}

	/**
	 * Polls queueReady every 30 ms for at most 160 rounds, about 4.8 seconds, then returns whether
	 * or not the queue is ready; an interrupt is logged and the loop carries on.
	 */
	private void waitForQueue() {
		for(int i = 0; !this.queueReady && i < 160; ++i) {
			try {
				Thread.sleep(30L);
			} catch (InterruptedException e) {
				Logger.error("PlaybackService", "Fail wait for queue timeout", e);
			}
		}

	}

	/**
	 * Each thread is stopped by clearing its run flag and sleeping in 100 ms steps until it dies,
	 * then restoring the flag; there is no timeout. Afterwards playback stops, the counts and
	 * currentSong are cleared, and every row of the queue table for playlistId is deleted, so it
	 * also empties the queue.
	 */
	private void stopWorkerThreads() {
		synchronized (pendingQueueUpdates) {
			this.pendingQueueUpdates.clear();
		}
		if (this.saveThread != null && this.saveThread.isAlive()) {
			this.saveRunning = false;

			while (this.saveThread.isAlive()) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					Logger.error("PlaybackService", "Interrupt sleep", e);
				}
			}

			this.saveRunning = true;
		}

		if (this.queueThread != null && this.queueThread.isAlive()) {
			this.threadRunning = false;

			while (this.queueThread.isAlive()) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					Logger.error("PlaybackService", "Interrupt sleep", e);
				}
			}

			this.threadRunning = true;
		}

		if (this.seekThread != null && this.seekThread.isAlive()) {
			this.threadRunning = false;

			while (this.seekThread.isAlive()) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					Logger.error("PlaybackService", "Interrupt sleep", e);
				}
			}

			this.threadRunning = true;
		}

		this.clearQueueState(false);
		this.songCount = 0;
		this.queueLength = 0;
		this.currentSong = null;
		// This local queueUri, built from playlistId, shadows the field.
		Uri queueUri = MediaDbUtils.getPlaylistUri(this.playlistId);
		ContentResolver res = this.getContentResolver();
		res.delete(queueUri, (String)null, (String[])null);
	}

	/**
	 * savePositions commits the positions through the shared editor, and the list strings are
	 * committed at the end. An empty string stands for an empty list, and the shuffle queue is
	 * written only while shuffle is on.
	 */
	private void savePlaybackState() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = prefs.edit();
		this.savePositions(ed, -1);
		if (this.shuffleMode != 0 && this.shuffleQueue.size() > 0) {
			this.queueLock.lock();

			try {
				this.putListPref(R.string.shuffle_queue_pref, ed, this.shuffleQueue);
			} finally {
				this.queueLock.unlock();
			}
		} else {
			ed.putString(this.getResources().getString(R.string.shuffle_queue_pref), "");
		}

		if (this.history.size() > 0) {
			this.putListPref(R.string.history_pref, ed, this.history);
		} else {
			ed.putString(this.getResources().getString(R.string.history_pref), "");
		}

		ed.commit();
	}

	/**
	 * Loads the row at currentPosition and its album art without preparing a player.
	 */
	final void loadCurrentSong() {
		this.currentSong = this.getSongAt(this.currentPosition);
		this.currentSong.setAlbumArt(PlaylistStore.getAlbumArt(this.getContentResolver(), (long)this.currentSong.getId()));
	}

	/**
	 * Re-applies the chosen text encoding to the current song's tags and notifies playstate;
	 * nothing happens without a song.
	 */
	public void refreshSongInfo() {
		if (this.currentSong != null) {
			ActivityStyler.applyEncoding(this.currentSong, this.charset, this.encodingName);
			this.eventNotifier.notifyEvent(this, "playstate");
		}

	}

	public int getBufferPosition() {
		return this.mediaPlayer == null?0:this.mediaPlayer.getBufferPosition();
	}

	/**
	 * Joins the elements with semicolons; example: [3, 0, 7] becomes 3;0;7. It reads element 0
	 * first, so the list must not be empty, and both callers check its size. It locks the list
	 * while reading.
	 */
	private void putListPref(int prefKey, SharedPreferences.Editor ed, List list) {
		synchronized (list) {
			StringBuilder val = new StringBuilder(String.valueOf(list.get(0)));

			for(int i = 1; i < list.size(); ++i) {
				val.append(";" + list.get(i));
			}

			ed.putString(this.getResources().getString(prefKey), val.toString());
		}
	}

	/**
	 * Finds cached copies whose url equals the song's path. Each file is deleted, after stopping
	 * the stream cache if that file is in use, and then the cache rows are removed.
	 * removeFromPlaylists runs whether or not any copies existed.
	 */
	private void deleteSongFiles(ContentResolver res, Song song) {
		Cursor cp = res.query(StreamCacheContract.CONTENT_URI, new String[]{"local_path"}, "url = ?", new String[]{song.getPath()}, null);
		if (cp.getCount() > 0) {
			StreamCache sc = StreamCache.getInstance(this.getApplicationContext());
			cp.moveToFirst();

			while (!cp.isAfterLast()) {
				String path = cp.getString(0);
				if (sc.isCurrentFile(path)) {
					sc.stop();
				}

				File f = new File(path);
				f.delete();
				cp.moveToNext();
			}

			res.delete(StreamCacheContract.CONTENT_URI, "url = ?", new String[]{song.getPath()});
		}

		cp.close();
		this.removeFromPlaylists(res, song);
	}

	/**
	 * Dispatches on the command extra or the intent action. The pending-stop flags are cleared
	 * first, so a new command cancels a stop deferred by onUnbind. A null intent only records
	 * startId.
	 */
	private void handleCommand(Intent intent, int startId) {
		boolean resumed = false;
		this.startId = startId;
		this.pendingStop = false;
		this.stopAfterQueueSave = false;
		if (intent != null) {
			String action = intent.getAction();
			String command = intent.getStringExtra("command");
			if ("next".equals(command) || "com.galrovex.nrg.player.servicecommand.next".equals(action)) {
				this.playNext(true);
			} else if ("previous".equals(command) || "com.galrovex.nrg.player.servicecommand.previous".equals(action)) {
				this.playPrevious(true);
			} else if (!"togglepause".equals(command) && !"com.galrovex.nrg.player.servicecommand.togglepause".equals(action) && !"com.galrovex.nrg.player.servicecommand.togglepause_leave_notification".equals(action)) {
				if ("pause".equals(command)) {
					this.headsetPlugged = false;
					this.pauseAndNotify(false);
				} else if ("com.galrovex.nrg.player.servicecommand.repeat".equals(action)) {
					this.toggleRepeat();
				} else if ("com.galrovex.nrg.player.servicecommand.shuffle".equals(action)) {
					this.toggleShuffle();
				} else if (!"stop".equals(command) && !"com.galrovex.nrg.player.servicecommand.stop".equals(action)) {
					if ("play".equals(command) && !this.songLoading && !this.isPlaying()) {
						this.play();
					}
				} else {
					this.headsetPlugged = false;
					this.userStopped = false;
					this.pause();
					this.onCommandIgnored(false, intent);
				}
			} else {
				// This action pauses without hiding the now-playing notification; play is ignored
				// while a song loads.
				boolean leaveNotification = "com.galrovex.nrg.player.servicecommand.togglepause_leave_notification".equals(action);

				if (this.isPlaying()) {
					this.userStopped = false;
					this.pauseAndNotify(leaveNotification);
				} else if (!this.songLoading) {
					this.play();
					resumed = true;
				}

				this.onCommandIgnored(resumed, intent);
			}
		}

	}

	/**
	 * Always saves currentPosition. The song time is pos when pos >= 0, otherwise the player's
	 * current time, and it is not written when pos is negative and there is no player. A null
	 * editor makes it open and commit its own.
	 */
	private void savePositions(SharedPreferences.Editor ed, int pos) {
		if(ed == null) {
			ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
		}
		ed.putInt(this.getResources().getString(R.string.last_playlist_pos), this.currentPosition);
		MediaPlayerWrapper player = this.mediaPlayer;
		if(player != null || pos >= 0) {
			int songPos;
			if(pos < 0) {
				songPos = player.getCurrentPosition();
			} else {
				songPos = pos;
			}
			ed.putInt(this.getResources().getString(R.string.last_song_pos), songPos);
		}
		ed.commit();
	}

	/**
	 * number is zero-based and shown one-based, so 4 renders as 5., and duration is divided by
	 * 1000 before formatDuration. Ratings outside 1 to 5 show the zero-star image.
	 */
	final void updateNotificationViews(RemoteViews rv, String artist, String title, String albumArtPath, long duration, int number, int rating, boolean updatePlayButton, boolean focused) {
		Context context = this;
		rv.setTextViewText(R.id.title, title);
		rv.setTextViewText(R.id.artist, artist);
		rv.setTextViewText(R.id.duration, ActivityStyler.formatDuration(duration / 1000L));
		rv.setTextViewText(R.id.number, (number + 1) + ".");

		if (updatePlayButton) {
			boolean playing = this.isPlaying();
			rv.setImageViewResource(R.id.play, playing?(focused?R.drawable.notification_bt_pause_glow:R.drawable.notification_bt_pause):(focused?R.drawable.notification_bt_play_glow:R.drawable.notification_bt_play));
			rv.setViewVisibility(R.id.separator_close, playing?8:0);
			rv.setViewVisibility(R.id.close, playing?8:0);
		}

		int r;
		switch(rating) {
		case 1:
			r = R.drawable.notification_star_1;
			break;
		case 2:
			r = R.drawable.notification_star_2;
			break;
		case 3:
			r = R.drawable.notification_star_3;
			break;
		case 4:
			r = R.drawable.notification_star_4;
			break;
		case 5:
			r = R.drawable.notification_star_5;
			break;
		default:
			r = R.drawable.notification_star_0;
		}

		rv.setImageViewResource(R.id.rating, r);
		boolean unknownCover = true;
		if(!TextUtils.isEmpty(albumArtPath)) {
			// On API 10 and below the cover is decoded here into notificationCover at reduced
			// size; newer versions pass the file URI to RemoteViews after checking that the file
			// exists.
			if(Build.VERSION.SDK_INT <= 10) {
				if (this.bitmapOptions == null) {
					this.bitmapOptions = new BitmapFactory.Options();
					this.bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
					this.bitmapOptions.inDither = false;
				}

				this.bitmapOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(albumArtPath, this.bitmapOptions);
				// Example: an 800x800 cover halves to 400x400, which doubles the sample size to 2;
				// the next halving gives 200x200 and stops, so the cover decodes at 400x400.
				int sampleSize = 1;
				// double the sample size while both halved sides exceed 200 pixels
				for(int w = this.bitmapOptions.outWidth >> 1, h = this.bitmapOptions.outHeight >> 1; w > 200 && h > 200; w >>= 1, h >>= 1) {
					sampleSize <<= 1;
				}

				this.bitmapOptions.inSampleSize = sampleSize;
				this.bitmapOptions.inJustDecodeBounds = false;
				if (this.notificationCover != null) {
					this.recycleBitmap(this.notificationCover);
					this.notificationCover = null;
				}
				this.notificationCover = BitmapFactory.decodeFile(albumArtPath, this.bitmapOptions);
				if(this.notificationCover != null) {
					unknownCover = false;
					rv.setImageViewBitmap(R.id.cover, this.notificationCover);
				}
			} else {
				File cover = new File(albumArtPath);
				if(cover.exists()) {
						unknownCover = false;
						rv.setImageViewUri(R.id.cover, Uri.fromFile(cover));
				}
			}
		}
		
		if(unknownCover) {
			if (this.notificationCover != null) {
				this.recycleBitmap(this.notificationCover);
				this.notificationCover = null;
			}
			rv.setImageViewResource(R.id.cover, R.drawable.album_art_unknown);
		}		

		// Each button sends a service intent addressed to this class. All use request code 0 and
		// flags 0 but differ by action, so each gets its own PendingIntent.
		ComponentName name = new ComponentName(this, PlaybackService.class);
		Intent intent = new Intent("com.galrovex.nrg.player.servicecommand.previous");
		intent.setComponent(name);
		rv.setOnClickPendingIntent(R.id.prev, PendingIntent.getService(context, 0, intent, 0));
		intent = new Intent("com.galrovex.nrg.player.servicecommand.togglepause_leave_notification");
		intent.setComponent(name);
		rv.setOnClickPendingIntent(R.id.play, PendingIntent.getService(context, 0, intent, 0));
		intent = new Intent("com.galrovex.nrg.player.servicecommand.next");
		intent.setComponent(name);
		rv.setOnClickPendingIntent(R.id.next, PendingIntent.getService(context, 0, intent, 0));
		intent = new Intent("com.galrovex.nrg.player.servicecommand.stop");
		intent.setComponent(name);
		intent.putExtra("ads show", true);
		intent.putExtra("ads key", LicenseChecker.getAdsKey(this));
		rv.setOnClickPendingIntent(R.id.close, PendingIntent.getService(context, 0, intent, 0));
	}

	/**
	 * currentSong is set before anything can fail, so it stays current even if the prepare fails.
	 * A player is reused only if its type matches the song and its equalizer state matches eqOn;
	 * otherwise it is released and rebuilt with both listeners.
	 */
	private void prepareSong(Song song, int start) throws IOException {
		this.currentSong = song;
		this.currentSong.setAlbumArt(PlaylistStore.getAlbumArt(this.getContentResolver(), (long)this.currentSong.getId()));
		ActivityStyler.applyEncoding(this.currentSong, this.charset, this.encodingName);
		if(mediaPlayer != null && (mediaPlayer.getType() != song.getPlayerType() || mediaPlayer.isEqualizerEnabled() != eqOn)) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if(mediaPlayer == null) {
			mediaPlayer = playerFactory.createPlayer(this, song.getPlayerType(), eqOn);
			mediaPlayer.setProgressListener(playerProgressListener);
			mediaPlayer.setEventListener(playerEventListener);
		}
		try {
			mediaPlayer.prepare(song, this.bufferSize, start);
		} catch(Exception e) {
			Logger.error("PlaybackService", "Fail prepare song", e);
			mediaPlayer.release();
			mediaPlayer = playerFactory.createPlayer(this, -1, eqOn);
			mediaPlayer.setProgressListener(playerProgressListener);
			mediaPlayer.setEventListener(playerEventListener);
			mediaPlayer.prepare(song, this.bufferSize, start);
		}
		this.sendAsyncEvent("com.android.music.metachanged");
	}

	/**
	 * Unlike stopPlayback, it also clears currentSong and broadcasts complete, so the next play
	 * re-reads the row at currentPosition.
	 */
	final void stop() {
		this.stopPlayback();
		this.currentSong = null;
		this.broadcastEvent("complete");
		this.sendAsyncEvent("com.android.music.playstatechanged");
	}

	
	/**
	 * A null song only triggers handlePlayFailure. Otherwise the song is prepared unless resume is
	 * set, then started, and state is saved, meta and play state are announced, scrobblers are
	 * told, PlaybackService$3 with pos goes to the worker executor and history is updated.
	 */
	private void playSong(Song song, boolean resume, final int pos) {
		if(!ConnectivityChecker.isActive()) {
			if(!resume && this.adPending && NrgApplication.canShowAds()) {
				AdManager.show(this, false);
			} else {
				this.adPending = true;
			}
		}
		if (song == null) {
			this.handlePlayFailure();
		} else {		
			this.headsetPlugged = false;
			this.songLoading = false;
			try {
				if(!resume) {
					this.prepareSong(song, pos);
				}
				
				Context app = this.getApplicationContext();
				int[] equalizerLevels = null;
				int bandLevel = 0;
				int preset = 0;
				int strength = 0;
				float leftVolume = 1.0F;
				// This local eqOn defaults to true and shadows the field; with the field off,
				// start receives null levels, zero settings and a volume of 1.0.
				boolean eqOn = true;
				if(this.eqOn) {
					equalizerLevels = EqualizerSettings.getLevels(app);
					strength = EqualizerSettings.getStrength(app);
					preset = EqualizerSettings.getPreset(app);
					bandLevel = EqualizerSettings.getBandLevel(app);
					leftVolume = EqualizerSettings.getLeftVolume(app);
					eqOn = EqualizerSettings.isEnabled(app);                           
				}
				final boolean ok = this.mediaPlayer.start(equalizerLevels, strength, preset, leftVolume, bandLevel, eqOn);
				this.savePlaybackState();
				this.broadcastEvent("meta");
				this.sendAsyncEvent("com.android.music.playstatechanged");
				this.notifyScrobblers(resume ? "resume" : "play");
				if (ok) {
					this.showNowPlaying();
				}

				this.runOnWorker(new PlaybackService$3(this, pos));
				// The position is pushed unless playPrevious set historySkip or it already tops
				// the stack, so replaying a song adds no duplicate; whichever branch is taken, the
				// else clears historySkip.
				if (!this.historySkip && (this.history.isEmpty() || this.history.peek() != null && this.currentPosition != this.history.peek().intValue())) {
					if(this.history.size() > 100) {
						this.history.remove(0);
					}
					this.history.push(this.currentPosition);
				} else {
					this.historySkip = false;
				}
				if(!resume) {
					Analytics.trackEventAsync(this, "PlaybackService", "Play song", new PlaybackService$4(this, song, app));
				}
			} catch (Exception e) {
				Logger.error("PlaybackService", e.getMessage(), e);
				this.handlePlayFailure();
			}
		}

	}

	private void runOnWorker(Runnable task) {
		this.workerExecutor.execute(task);
	}

	/**
	 * Passes the now-playing data to PlaybackService$5 on broadcastExecutor, so these tasks run
	 * one at a time in order.
	 */
	private void scrobbleAsync(String artist, String album, String track, String path, long duration, int pos, int rating) {
		this.broadcastExecutor.execute(new PlaybackService$5(this, artist, track, path, duration, pos, rating));
	}

	/**
	 * Rebuilds queue state from the table. clearQueueState stops playback unless keepPosition is
	 * set, then the table is queried, a new shuffle order is made unless restoredOrder is waiting,
	 * and the previous song is searched for. If the cursor ends up missing or closed, the service
	 * stops itself. A null sortOrder means the default order.
	 */
	private void reloadQueue(String sortOrder, boolean initPlayback, boolean keepPosition) {
		this.clearQueueState(keepPosition);
		if (this.queueUri != null) {
			if (sortOrder == null) {
				sortOrder = "order_number ASC,song_title COLLATE NOCASE ASC";
			}

			Cursor oldCursor = this.queueCursor;
			if (sortOrder.equals(this.sortOrder) && this.queueCursor != null) {
				this.queueCursor = this.queryQueue(this.sortOrder);
			} else {
				// A changed sort order, or a first query, is retried up to five times with 300 ms
				// between attempts; sortOrder is then stored whether or not a query succeeded.
				for(int attempt = 0; attempt < 5; ++attempt) {
					try {
						this.queueCursor = this.queryQueue(sortOrder);
						break;
					} catch (Exception e) {
						Logger.error("PlaybackService", "Fail update queue", e);

						try {
							Thread.sleep(300L);
						} catch (InterruptedException ie) {
							Logger.error("PlaybackService", "Fail wait to query playlist cursor", e);
						}
					}
				}

				this.sortOrder = sortOrder;
			}

			if (oldCursor != null && oldCursor != this.queueCursor) {
				oldCursor.close();
			}

			if (this.queueCursor != null && !this.queueCursor.isClosed()) {
				this.songCount = this.queueCursor.getCount();
				this.queueLength = this.songCount;
				this.currentPosition = -1;
				if (this.restoredOrder != null) {
					this.shuffleQueue = this.restoredOrder;
					this.restoredOrder = null;
				} else {
					// Passing 0 leaves index 0 out of the order; example: 4 rows give a
					// permutation of 1, 2 and 3.
					this.shuffleQueue = createShuffleList(this.songCount, 0);
				}

				if (keepPosition && this.currentSong != null) {
					this.findCurrentSongInQueue();
				}

				this.currentPosition = this.currentPosition >= 0?this.currentPosition:0;
				// With initPlayback and no current song, row 0 or the found row is prepared but
				// not started.
				if (this.currentSong == null && initPlayback) {
					try {
						this.playPosition(this.currentPosition);
						this.broadcastEvent("playstate");
						this.sendAsyncEvent("playstate");
					} catch (Exception e) {
						Logger.error("PlaybackService", "Error while prepare " + this.currentPosition + " song on position in playlist", e);
						this.handlePlayFailure();
					}
				}
			} else {
				this.stopSelf(this.startId);
			}

		}
	}

	/**
	 * Shuffles the list in place; each element, from the end down, swaps with a random index at or
	 * below it. A null element makes intValue throw, which is logged and leaves the list partly
	 * shuffled.
	 */
	private void shuffleList(LinkedList shuffleQueue) {
		Random rng = new Random();

		try {
			for(int i = shuffleQueue.size() - 1; i > 0; --i) {
				int j = rng.nextInt(i + 1);
				int temp = ((Integer)shuffleQueue.get(i)).intValue();
				shuffleQueue.set(i, shuffleQueue.get(j));
				shuffleQueue.set(j, temp);
			}
		} catch (NullPointerException e) {
			Logger.error("PlaybackService", "Fail shuffle playlist", e);
		}

	}

	/**
	 * Opens the queue through reloadQueue first if there is no cursor. After
	 * PlaylistStore.saveSongs returns, the next pending list is saved recursively while
	 * saveRunning holds. A waiting restorePosition is then armed for refreshQueue, queue_updated
	 * is forced, and the service stops if onUnbind asked for that.
	 */
	private void applyQueueList(List queueList) {
		this.waitForQueue();
		if (this.queueCursor == null) {
			this.reloadQueue(this.sortOrder, true, true);
		}

		int oldSongCount = this.songCount;
		PlaybackService$11 listener = new PlaybackService$11(this, oldSongCount);
		PlaylistStore.saveSongs(this, queueList, this.playlistId, listener);
		synchronized (pendingQueueUpdates) {
			if(pendingQueueUpdates.size() > 0 && saveRunning) {
				applyQueueList((List)pendingQueueUpdates.remove(0));
			}
		}
		if(this.restorePosition > -1) {
			this.positionRestorePending = true;
			this.queueReloaded = false;
		}

		this.notifyQueueUpdated(true);
		this.broadcastEvent("queue save finished");
		if (this.stopAfterQueueSave) {
			this.stopSelf(this.startId);
		}

	}

	/**
	 * Clears history and stops the workers, which also empties the table and stops playback. It
	 * then announces the change and finishes in PlaybackService$6 on a new thread.
	 */
	private void resetQueue(boolean initPlayback, boolean reloadQueue) {
		this.history.clear();
		this.stopWorkerThreads();
		this.broadcastEvent("queue_updated");
		this.sendAsyncEvent("com.android.music.metachanged");
		if (reloadQueue) {
			this.broadcastEvent("queue save finished");
		}

		(new Thread(new PlaybackService$6(this))).start();
	}

	private static void swapElements(int[] numbers, int one, int two) {
		int temp = numbers[two];
		numbers[two] = numbers[one];
		numbers[one] = temp;
	}

	/**
	 * Returns an empty list for one row or fewer; otherwise it holds songCount - 1 indices in
	 * random order.
	 */
	private static LinkedList createShuffleList(int songCount, int currentPosition) {
		LinkedList shuffleList = new LinkedList();
		if (songCount > 1) {
			int[] indices = createShuffleIndices(songCount, currentPosition);

			for(int i = 0; i < indices.length; ++i) {
				shuffleList.add(Integer.valueOf(indices[i]));
			}
		}

		return shuffleList;
	}

	/**
	 * Yields every index from 0 to queueSize - 1 except currentPosition, or except the last index
	 * when currentPosition is out of range. Example: queueSize 5 and position 2 start as 0, 1, 4,
	 * 3 before shuffling.
	 */
	private static int[] createShuffleIndices(int queueSize, int currentPosition) {
		int[] indices = new int[queueSize - 1];

		for(int i = 0; i < indices.length; ++i) {
			indices[i] = i;
		}

		if (currentPosition > -1 && currentPosition < indices.length) {
			indices[currentPosition] = queueSize - 1;
		}

		Random random = new Random();

		for(int i = indices.length - 1; i > 0; --i) {
			swapElements(indices, i, random.nextInt(i + 1));
		}

		return indices;
	}

	/**
	 * Removes every entry at or above size, walking backward so that removals do not shift entries
	 * not yet visited.
	 */
	private void removeShuffleAfter(int size) {
		this.queueLock.lock();

		try {
			for(int i = this.shuffleQueue.size() - 1; i >= 0 && this.shuffleQueue.size() > 0; --i) {
				if(((Integer)this.shuffleQueue.get(i)).intValue() >= size) {
					this.shuffleQueue.remove(i);
				}
			}
		} finally {
			this.queueLock.unlock();
		}

	}

	/**
	 * Applies only to streams with an artist. It deletes the library row for the path only when no
	 * playlist table contains that path, and the scan stops at the first match.
	 */
	private void removeFromPlaylists(ContentResolver res, Song song) {
		if (song.getArtist() != null && song.isStream()) {
			boolean contains = false;
			Cursor cp = res.query(PlaylistContract.CONTENT_URI, new String[]{"_id", "playlist_title"}, null, null, null);
			cp.moveToFirst();

			while (!cp.isAfterLast()) {
				Cursor testCp = res.query(MediaDbUtils.getPlaylistUri(cp.getInt(0)), new String[]{"_id"}, "path = ?", new String[]{song.getPath()}, null);
				if (testCp.getCount() > 0) {
					testCp.close();
					contains = true;
					break;
				}

				testCp.close();
				cp.moveToNext();
			}

			cp.close();
			if (!contains) {
				res.delete(AudioStore.CONTENT_URI, "path = ? ", new String[]{song.getPath()});
			}

		}
	}

	/**
	 * Appends the new indices and then reshuffles the whole list, so earlier pending entries mix
	 * with the new ones. The current position is removed afterwards so it is not played again.
	 * Equal counts still cause a reshuffle.
	 */
	private void addRangeToShuffle(int oldCount, int newCount) {
		this.queueLock.lock();

		try {
			for (int i = oldCount; i < newCount; ++i) {
				this.shuffleQueue.add(Integer.valueOf(i));
			}
			this.shuffleList(this.shuffleQueue);
			// remove current song
			this.shuffleQueue.remove(new Integer(this.currentPosition));
		} finally {
			this.queueLock.unlock();
		}

	}

	/**
	 * Runs PlaybackService$19 for the event on asyncExecutor, keeping events in submission order
	 * and off the calling thread.
	 */
	private void sendAsyncEvent(String event) {
		this.asyncExecutor.execute(new PlaybackService$19(this, event));
	}

	/**
	 * Nothing is sent without a current song. simpleLastFm receives a state number (play 0, resume
	 * 1, pause 2, anything else 3), and scrobbleDroid receives playing false only for pause and
	 * complete. officialLastFm receives a metadata intent for play or resume, with the position on
	 * resume, and a completion intent otherwise.
	 */
	private void notifyScrobblers(String event) {
		if (this.currentSong != null) {
			boolean playing = true;
			Intent intent;
			if (this.simpleLastFm) {
				intent = new Intent("com.adam.aslfms.notify.playstatechanged");
				intent.putExtra("state", event.equals("play")?0:(event.equals("pause")?2:(event.equals("resume")?1:3)));
				intent.putExtra("app-name", "NRG Player");
				intent.putExtra("app-package", this.getPackageName());
				intent.putExtra("artist", this.currentSong.getArtist());
				intent.putExtra("album", this.currentSong.getAlbum());
				intent.putExtra("track", this.currentSong.getTitle());
				intent.putExtra("duration", this.currentSong.getDuration());
				this.sendBroadcast(intent);
			}

			if (this.scrobbleDroid) {
				intent = new Intent("net.jjc1138.android.scrobbler.action.MUSIC_STATUS");
				if (!event.equals("pause") && !event.equals("complete")) {
					playing = true;
				} else {
					playing = false;
				}

				intent.putExtra("playing", playing);
				intent.putExtra("id", this.currentSong.getId());
				this.sendBroadcast(intent);
			}

			if (this.officialLastFm) {
				if (!event.equals("play") && !event.equals("resume")) {
					intent = new Intent("fm.last.android.playbackcomplete");
				} else {
					intent = new Intent("fm.last.android.metachanged");
					intent.putExtra("artist", this.currentSong.getArtist());
					intent.putExtra("album", this.currentSong.getAlbum());
					intent.putExtra("track", this.currentSong.getTitle());
					intent.putExtra("duration", (long)this.currentSong.getDuration());
					if (event.equals("resume")) {
						intent.putExtra("position", (long)this.getPosition());
					}
				}

				this.sendBroadcast(intent);
			}
		}

	}

	/**
	 * Pauses only a playing player, saving the position first. Separately, when no client is
	 * bound, started and hasAudioFocus are false, and the notification need not stay, the service
	 * stops itself, first starting RegistrationService if headsetPlugged is set.
	 */
	private void pauseAndNotify(boolean leaveNotification) {
		if(this.mediaPlayer != null && this.isPlaying()) {
			this.mediaPlayer.pause();
			this.savePositions((SharedPreferences.Editor)null, -1);
			this.broadcastEvent("playstate");
			this.notifyScrobblers("pause");
			this.sendAsyncEvent("com.android.music.playstatechanged");
		}
		if(!this.bound && !this.started && !this.hasAudioFocus && !leaveNotification) {
			if (this.headsetPlugged) {
				Intent service = new Intent();
				service.setClassName(this.getPackageName(), RegistrationService.class.getName());
				service.putExtra("noisy", true);
				this.startService(service);
			}
			this.stopSelf(this.startId);
		}

		if(!leaveNotification) {
			this.showStatusNotification();
		} else {
			this.showNowPlaying();
		}

	}

	private void sendQueueProgress(int pro) {
		Intent i = new Intent("queue_save_progress");
		i.putExtra("progress", pro);
		this.sendBroadcast(i);
	}

	private void showMessage(String msg) {
		Intent i = new Intent("show msg");
		i.putExtra("msg", msg);
		this.sendBroadcast(i);
	}

	/**
	 * Resets currentPosition to 0 and empties the shuffle queue and any restored order; with reset
	 * false it also stops playback and clears currentSong through stop.
	 */
	private void clearQueueState(boolean reset) {
		this.currentPosition = 0;
		this.queueLock.lock();
		try {
			this.shuffleQueue.clear();
		} finally {
			this.queueLock.unlock();
		}
		this.restoredOrder = null;
		if (!reset) {
			this.stop();
		}

	}

	/**
	 * Holds the service monitor and stateLock while rebuilding the player at its current time.
	 * prepareSong replaces a player whose equalizer state differs from eqOn, and playSong resumes
	 * it when play is true. PlaybackService$7 starts on a new thread afterwards, even after a
	 * failure.
	 */
	private synchronized void switchPlayer(boolean play) {
		synchronized (this.stateLock) {
			this.stateLock.value = false;
			try {
				int pos = this.mediaPlayer.getCurrentPosition();
				this.prepareSong(this.currentSong, pos);
				if(play) {
					this.playSong(this.currentSong, true, pos);
				}
			} catch(Exception e) {
				Logger.error("PlaybackService", "Fail switch music player ", e);
				this.handlePlayFailure();
			} finally {
				new Thread(new PlaybackService$7(this)).start(); 
			}
		}
	}

	private boolean isValidPosition(int position) {
		return position >= 0 && position < this.songCount;
	}

	/**
	 * Invalid positions are ignored. In shuffle mode the played position is also removed from
	 * shuffleQueue; if it is absent, indexOf returns -1 and the IndexOutOfBoundsException from
	 * remove is logged after playback has started.
	 */
	final void playAt(int position) {
		if (this.isValidPosition(position)) {
			try {
				this.currentPosition = position;
				this.playSong(this.getSongAt(this.currentPosition), false, 0);
				if (1 == this.shuffleMode) {
					this.shuffleQueue.remove(this.shuffleQueue.indexOf(Integer.valueOf(this.currentPosition)));
				}
			} catch(IndexOutOfBoundsException ex) {
				Logger.error("PlaybackService", ex.getMessage(), ex);
			}
		}
	}

	/**
	 * New random order of every queue index except position, or except the last index when
	 * position is out of range.
	 */
	private void rebuildShuffle(int position) {
		this.shuffleQueue = createShuffleList(this.songCount, position);
	}

	/**
	 * Clamps pos to the range 0 to the player's duration; example: -500 seeks to 0, and 400000
	 * with a duration of 300000 seeks to 300000.
	 */
	final void seekTo(int pos) {
		MediaPlayerWrapper mp = this.mediaPlayer;
		if(mp != null) {
			if (pos < 0) {
				pos = 0;
			}

			int mpDuration = mp.getDuration();
			if(pos > mpDuration) {
				pos = mpDuration;
			}
			mp.seekTo(pos);
			this.sendAsyncEvent("positionchanged");
		}

	}

	/**
	 * Locks the cursor it reads so that refreshQueue cannot close it mid-read; any exception while
	 * moving or building the Song is logged and gives null.
	 */
	private Song getSongAt(int position) {
		if(this.queueCursor != null) {
			Cursor cursor = this.queueCursor;
			synchronized (cursor) {
				try {
					this.queueCursor.moveToPosition(position);
					return new Song(this.queueCursor);
				} catch (Exception e) {
					Logger.error("PlaybackService", "Fail get song from cursor", e);
				}
			}
		}

		return null;
	}

	/**
	 * Ignored while a song loads, and a missing cursor reports play failure. In order mode it
	 * advances one row. Past the end it wraps when repeatMode is 1; an automatic advance otherwise
	 * tries the next playlist and, if there is none, parks on the last row and releases the
	 * player, while a user skip tries the next playlist and wraps to row 0 if there is none.
	 */
	private void playNext(boolean userAction) {
		if(!this.songLoading) {
			this.waitForQueue();
			if (this.queueCursor == null) {
				this.handlePlayFailure();
			} else {
				if (this.shuffleMode == 0) {
					++this.currentPosition;
					if (this.currentPosition < this.songCount && this.songCount != 0) {
						this.playSong(this.getSongAt(this.currentPosition), false, 0);
					} else if (this.repeatMode != 1 && !userAction) {
						if (!this.loadNextPlaylist(true)) {
							this.currentPosition = this.songCount - 1;
							if(mediaPlayer != null) {
								this.mediaPlayer.seekTo(0);
								this.mediaPlayer.stop();
								this.mediaPlayer.release();
								this.mediaPlayer = null;
								this.savePositions((SharedPreferences.Editor)null, 0);
								this.showStatusNotification();
								this.broadcastEvent("complete");
								this.sendAsyncEvent("com.android.music.playstatechanged");
								return;
							}
						}
					} else if ((this.repeatMode == 1 || !this.loadNextPlaylist(true) && userAction) && this.songCount > 0) {
						this.currentPosition = 0;
						this.queueCursor.moveToFirst();
						this.playSong(new Song(this.queueCursor), false, 0);
					}
				} else {
					// With an empty shuffle queue, an automatic advance without repeat, or an
					// empty queue, tries the next playlist (a user skip does not) and otherwise
					// ends. Repeat or a user skip rebuilds the order without the current song and
					// takes its head; with one row that order is empty, so the next playlist is
					// tried.
					if (this.shuffleQueue.size() == 0) {
						if (this.repeatMode != 1 && !userAction || this.songCount == 0) {
							if (userAction || !this.loadNextPlaylist(true)) {
								if(mediaPlayer != null) {
									this.mediaPlayer.seekTo(0);
									this.mediaPlayer.stop();
								}
								this.showStatusNotification();
								this.broadcastEvent("complete");
								this.sendAsyncEvent("com.android.music.playstatechanged");
								return;
							}
						} else {
							this.rebuildShuffle(this.currentPosition);
							if (this.shuffleQueue.size() > 0) {
								this.queueLock.lock();
								try {
									this.currentPosition = ((Integer)this.shuffleQueue.remove(0)).intValue();
								} finally {
									this.queueLock.unlock();
								}
							} else {
								this.loadNextPlaylist(true);
							}
						}
					} else {
						this.queueLock.lock();
						try {
							this.currentPosition = ((Integer)this.shuffleQueue.remove(0)).intValue();
						} finally {
							this.queueLock.unlock();
						}
					}
					this.playSong(this.getSongAt(this.currentPosition), false, 0);
				}

				this.sendAsyncEvent("com.android.music.metachanged");
			}
		}
	}

	/**
	 * With prevButtonSetting on and the player at 3000 or later, the inner block is skipped and
	 * the current row restarts. Otherwise shuffle mode discards the top history entry and pops
	 * older ones until one lies inside the queue, while order mode steps back one row.
	 */
	private void playPrevious(boolean userAction) {
		if(!this.songLoading) {
			this.waitForQueue();
			MediaPlayerWrapper mp = this.mediaPlayer;
			// The else branch, reached with songs queued but no player or an invalid position,
			// restarts currentSong if there is one.
			if(this.songCount <= 0 || this.isValidPosition(this.currentPosition) && mp != null) {
				if(!this.prevButtonSetting || mp != null && mp.getCurrentPosition() < 3000) {
					Integer prev = Integer.valueOf(-1);
					if(this.shuffleMode == 1 && !this.history.isEmpty()) {
						this.history.pop();

						do {
							// stop once the history runs out
							if(this.history.isEmpty()) {
								break;
							}
							prev = this.history.pop();
							if(prev == null) {
								prev = Integer.valueOf(-1);
							}
						} while(prev.intValue() >= this.songCount);
					}

					// Example in order mode at row 0: prev stays -1, so the position becomes -1.
					// Repeat then wraps to the last row, as does a user press in shuffle mode or
					// when no previous playlist loads; otherwise it stays -1.
					this.currentPosition = prev.intValue() != -1 && prev.intValue() < this.songCount ?prev.intValue():this.currentPosition - 1;
					if(this.currentPosition == -1) {
						if(this.repeatMode != 1) {
							if(this.shuffleMode == 1 && userAction || !this.loadNextPlaylist(false) && userAction) {
								this.currentPosition = this.songCount - 1;
							}
						} else {
							this.currentPosition = this.songCount - 1;
						}
					}
				}

				// Set before playSong so that moving back does not push the earlier song onto
				// history again.
				this.historySkip = true;
				this.playSong(this.getSongAt(this.currentPosition), false, 0);
				this.sendAsyncEvent("com.android.music.metachanged");
			} else {
				if(this.currentSong != null) {
					this.playSong(this.currentSong, false, 0);
				}

				this.sendAsyncEvent("com.android.music.metachanged");
			}

		}
	}

	/**
	 * Alternates between 0 and 1; turning shuffle on while repeat is 2 moves repeat to 1.
	 */
	public void toggleShuffle() {
		this.setShuffleMode((this.shuffleMode + 1) % 2);
		if(this.repeatMode == 2 && this.shuffleMode == 1) {
			this.setRepeatMode(1);
		}
		Analytics.trackEvent(this, "Widget", "Shuffle", "", 0);
	}

	/**
	 * Cycles 0, 1, 2; reaching 2 while shuffling turns shuffle off.
	 */
	public void toggleRepeat() {
		this.setRepeatMode((this.repeatMode + 1) % 3);
		if(this.repeatMode == 2 && this.shuffleMode == 1) {
			this.setShuffleMode(0);
		}
		Analytics.trackEvent(this, "Widget", "Repeat", "", 0);
	}

	/**
	 * Stops the cache, deletes each file directly inside the cache directory and then the
	 * directory, and empties the cache table even when the directory does not exist.
	 */
	final void clearStreamCache() {
		ContentResolver res = this.getContentResolver();
		Resources resources = this.getResources();
		StreamCache.getInstance(this.getApplicationContext()).stop();
		String cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + resources.getString(R.string.app_dir) + resources.getString(R.string.stream_cache_dir);
		File dir = new File(cacheDir);
		if(dir.exists()) {
			File[] fileList = dir.listFiles();
			if(fileList != null) {
				for (File f : fileList) {
					f.delete();
				}
			}
			dir.delete();
		}
		res.delete(StreamCacheContract.CONTENT_URI, (String)null, (String[])null);
	}

	/**
	 * Prepares without playing and announces meta. It does nothing when position is not below
	 * songCount, and an unreadable row reports play failure.
	 */
	final void prepareSongAt(int position, int pos) {
		if (position < this.songCount) {
			this.currentSong = this.getSongAt(position);
			if (currentSong == null) {
				this.handlePlayFailure();
			} else {
				this.currentSong.setAlbumArt(PlaylistStore.getAlbumArt(this.getContentResolver(), (long)this.currentSong.getId()));
				try {
					this.prepareSong(this.currentSong, pos);
					this.eventNotifier.notifyEvent(this, "meta");
				} catch (Exception e) {
					Logger.error("PlaybackService", "Error while init last song", e);
					this.handlePlayFailure();
				}

			}
		}
	}

	/**
	 * headsetPlugged becomes true unless the headset preference, a string parsed as an integer
	 * with default 1, equals 3; restart is then passed to pauseAndNotify as leaveNotification.
	 */
	private void applyHeadsetSetting(boolean restart) {
		this.headsetPlugged = Integer.valueOf(this.preferences.getString(this.getResources().getString(R.string.headset_plugin_pref), String.valueOf(1))).intValue() != 3;
		this.pauseAndNotify(restart);
	}

	/**
	 * On API 18 and above, play-state and position events push the state with the current position
	 * at rate 1.0; below 18, play-state events push the state alone. metachanged rewrites the
	 * metadata with a copy of the cached cover, which stays valid when getAlbumArt later recycles
	 * its bitmap.
	 */
	private void updateRemoteControl(String event) {
		int state = this.isPlaying()?3:2;
		if(Build.VERSION.SDK_INT >= 18 && (event.equals("com.android.music.playstatechanged") || event.equals("positionchanged"))) {
			this.remoteControlClient.setPlaybackState(state, (long)this.getPosition(), 1.0F);
		}else if(event.equals("com.android.music.playstatechanged")) {
			this.remoteControlClient.setPlaybackState(state);
		} else if(event.equals("com.android.music.metachanged")) {
			Bitmap artwork = this.getAlbumArt();
			if(artwork != null) {
				Bitmap.Config config = artwork.getConfig();
				if(config == null) {
					config = Bitmap.Config.RGB_565;
				}
				artwork = artwork.copy(config, false);
			}
			this.remoteControlClient.editMetadata(true).putString(2, this.getArtist()).putString(13, this.getArtist()).putString(1, this.getAlbum()).putString(7, this.getTrackTitle()).putLong(9, (long)this.getDuration()).putBitmap(100, artwork).apply();
			if(Build.VERSION.SDK_INT >= 18) {
				this.remoteControlClient.setPlaybackState(state, (long)this.getPosition(), 1.0F);
			}
		}

	}

	/**
	 * Sends the event as an intent action carrying currentPosition, then tells EventNotifier, all
	 * on the calling thread.
	 */
	private void broadcastEvent(String event) {
		Intent intent = new Intent(event);
		intent.putExtra("position", this.currentPosition);
		this.sendBroadcast(intent);
		this.eventNotifier.notifyEvent(this, event);
	}

	/**
	 * The media-button PendingIntent targets mediaButtonComponent, which onCreate sets before
	 * calling this. On API 18 and above, a wider flag set and the two position listeners are
	 * added.
	 */
	private void setupRemoteControl() {
		Intent mediaButtonIntent = new Intent("android.intent.action.MEDIA_BUTTON");
		mediaButtonIntent.setComponent(this.mediaButtonComponent);
		PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), 0, mediaButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		this.remoteControlClient = new RemoteControlClient(mediaPendingIntent);
		this.audioManager.registerRemoteControlClient(this.remoteControlClient);
		int flags = 189;
		if(Build.VERSION.SDK_INT >= 18) {
			flags = 445;
			this.remoteControlClient.setOnGetPlaybackPositionListener(new PlaybackService$17(this));
			this.remoteControlClient.setPlaybackPositionUpdateListener(new PlaybackService$18(this));
		}
		this.remoteControlClient.setTransportControlFlags(flags);
	}

	/**
	 * Returns false when PlaylistStore has no next or previous list. Otherwise it switches the
	 * current playlist, resets the queue and loads the new paths, starting at the first song going
	 * forward or at the last going back.
	 */
	private boolean loadNextPlaylist(boolean next) {
		boolean result = false;
		ArrayList listOfStrings;
		if(next) {
			listOfStrings = PlaylistStore.getNextPlaylistSongs(this.getApplicationContext());
		} else {
			listOfStrings = PlaylistStore.getPreviousPlaylistSongs(this.getApplicationContext());
		}
		if(listOfStrings != null) {
			this.queueReloaded = true;
			PlaylistStore.setCurrentPlaylist(this.getApplicationContext(), next?PlaylistStore.getNextPlaylist(this.getApplicationContext()):PlaylistStore.getPreviousPlaylist(this.getApplicationContext()));
			Logger.debug("PlaybackService", "Current playlist: " + PlaylistStore.getCurrentPlaylist(this.getApplicationContext()));
			this.resetAndReload();
			String sortOrder = this.sortOrder;
			this.setQueue(sortOrder, (String[])listOfStrings.toArray(new String[0]), next?0:listOfStrings.size() - 1);
			result = true;
		}
		return result;
	}

}
