/*
 * Runs music playback as an Android service: it owns the current MusicPlayer, the queue position,
 * a shuffle play order and a history stack, and changes them in answer to start commands,
 * broadcasts, binder calls and phone, headset and audio-focus events. Queue rows come from a
 * content provider at QueueManager's URI, and songAt opens a fresh cursor for each lookup.
 * prepareSong builds or reuses a player through PlayerFactory; playSong starts it, saves state and
 * announces the change to broadcasts, widgets, the notification and the remote control client.
 * onCreate starts a background thread that opens the saved queue, restores position, order and
 * history, registers receivers and then sets queueReady. Most entry points call waitForQueue
 * before they touch the queue, so they run after that thread or after its timeout.
 */
package com.galrovex.nrg.player.playback.service.view;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.galrovex.nrg.player.NrgApplication;
import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.ads.AdManager;
import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.control.headset.MediaButtonIntentReceiver;
import com.galrovex.nrg.player.control.headset.RegistrationService;
import com.galrovex.nrg.player.control.volume.VolumeButtonManager;
import com.galrovex.nrg.player.control.widget.NrgPlayerWidgetProvider;
import com.galrovex.nrg.player.control.widget.NrgPlayerWidgetProvider4x2;
import com.galrovex.nrg.player.control.widget.NrgPlayerWidgetProvider4x3;
import com.galrovex.nrg.player.control.widget.NrgPlayerWidgetProviderLockscreen;
import com.galrovex.nrg.player.control.widget.WidgetProvider;
import com.galrovex.nrg.player.equalizer.core.EqualizerController;
import com.galrovex.nrg.player.library.artwork.CoverManager;
import com.galrovex.nrg.player.library.playlist.PlaylistManager;
import com.galrovex.nrg.player.library.songs.SongDatabase;
import com.galrovex.nrg.player.library.songs.SongInfo;
import com.galrovex.nrg.player.license.License;
import com.galrovex.nrg.player.playback.analytics.ScrobbleReporter;
import com.galrovex.nrg.player.playback.logic.background.IPlaybackService;
import com.galrovex.nrg.player.playback.service.engine.AudioExtensions;
import com.galrovex.nrg.player.playback.service.engine.MusicPlayer;
import com.galrovex.nrg.player.playback.service.engine.PlayerFactory;
import com.galrovex.nrg.player.playback.service.engine.queue.QueueManager;
import com.galrovex.nrg.player.playback.service.engine.tracking.LastFmScrobbler;
import com.galrovex.nrg.player.playback.ui.lockscreen.view.LockScreenActivity2_0;
import com.galrovex.nrg.player.session.SessionState;
import com.galrovex.nrg.player.utils.AndroidUtils;
import com.galrovex.nrg.player.utils.EncodingUtils;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.MutableFlag;
import com.galrovex.nrg.player.utils.db.MusicContract;
import com.galrovex.nrg.skins.ui.dragndrop.DragSortListView;
import com.galrovex.nrg.skins.utils.Callback;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PlaybackService extends Service {

	/**
	 * Built once with the service, so every onBind hands out the same stub; its methods forward
	 * IPlaybackService calls to this instance.
	 */
	private final PlaybackBinder binder = new PlaybackBinder(this);
	/**
	 * Last start id seen by handleCommand; every stopSelf call passes it, so a stop request is
	 * dropped by the platform if a newer start arrived since. Stays -1 until the first start
	 * command.
	 */
	private int startId = -1;
	/**
	 * Guards playOrder while it is polled, reshuffled, pruned, cleared, saved or edited on a
	 * shuffle-mode change; some reads, such as hasQueue and the indexOf/remove in
	 * playQueuePosition, run without it.
	 */
	private Lock queueLock = new ReentrantLock();
	/**
	 * keepAlive is cleared by pause and stop commands and read by onUnbind; paused is set by
	 * "pause to resume", cleared by playSong, and blocks playNext, playPrevious and
	 * toggle-to-play; queueRebuilding is raised while an endless-playback playlist replaces the
	 * queue and keeps a "complete" broadcast from stopping the service; destroyPending marks an
	 * onDestroy that came before the startup thread had finished.
	 */
	private boolean keepAlive, //
			paused, queueRebuilding, //
			pauseOnInterrupt, prevButtonRestarts, endlessPlayback, //
			destroyPending //
	;
	/**
	 * True from onBind or onRebind until onUnbind; while bound, pause and the "complete" broadcast
	 * never stop the service.
	 */
	boolean bound;
	private boolean resumeOnPlug;
	/**
	 * Set by onUnbind when openThread is still loading; loadPlaylist and openPlaylist threads then
	 * call stopSelf when they finish. Each start command resets it.
	 */
	boolean stopWhenDone;
	/**
	 * Same as stopWhenDone but for a running addThread; applyQueue checks it at its end.
	 */
	private boolean stopWhenAdded;
	private EqualizerController equalizer;
	/**
	 * Parsed with Integer.parseInt from a string preference, both at startup and on preference
	 * change.
	 */
	private int bufferSize;
	private LastFmScrobbler playbackTracker;
	/**
	 * Offset inside the restored song read from last_song_pos at startup and passed to
	 * prepareSong, so playback resumes where it was saved.
	 */
	private int savedSongPosition;
	/**
	 * Row index of the current song in the queue cursor under playlist's sort order; openQueue
	 * sets it to -1 for a moment, and saveSongPosition pushes it to QueueManager.
	 */
	private int queuePosition;
	MusicPlayer player;
	private SongInfo currentSong;
	private QueueManager playlist;
	/**
	 * Queue indices still to be played in shuffle mode; nextSong takes them from the head, and an
	 * empty list means the shuffle round is over.
	 */
	LinkedList<Integer> playOrder = new LinkedList<Integer>();
	/**
	 * Queue indices in the order they were played; playSong pushes, playPrevious pops in shuffle
	 * mode, and savePlayState stores it as a ';'-joined string.
	 */
	private Stack<Integer> history = new Stack<Integer>();
	/**
	 * Song count reported to clients; addSongs raises it before song ids are resolved and lowers
	 * it by the misses, so it can differ from playlist.getSongCount() for a while, which
	 * isQueueLoaded reports.
	 */
	private int queueSize;
	/**
	 * An order that openQueue adopts instead of building a new shuffle, then sets back to null.
	 */
	private LinkedList<Integer> shuffleOrder;
	private CoverManager artworkLoader;
	/**
	 * Notification artwork cache shared with fillNotificationViews: the decoded bitmap and the
	 * path it came from, so repeated notification updates do not decode the file again.
	 */
	Bitmap cover;
	String coverPath;
	/**
	 * Path of the artwork last sent to the remote control client; loadCover returns early when the
	 * current song's path matches it.
	 */
	private String loadedCoverPath;
	private boolean adPending;
	private BitmapFactory.Options bitmapOptions;
	/**
	 * inCall runs from ringing until idle and stops the lock screen activity from opening;
	 * starting is true only while onCreate runs, and onDestroy reads it.
	 */
	private boolean inCall, headsetPlugged, starting, headsetStateKnown;
	private SharedPreferences preferences;
	private Resources resources;
	/**
	 * Loader threads for loadPlaylist, openPlaylist and addSongs; stopLoaders waits for each, and
	 * addSongs defers new ids while the open or add thread is alive.
	 */
	private Thread listThread, openThread, addThread;
	/**
	 * Song id lists waiting for a running loader to finish; every access is synchronized on the
	 * list itself.
	 */
	private LinkedList<List<Long>> pendingLists = new LinkedList<List<Long>>();
	/**
	 * Cleared while switchPlayer swaps players and for one second after; canSwitch reports it to
	 * clients.
	 */
	private MutableFlag switchFlag = new MutableFlag(true);
	private long lastQueueUpdate;

	/**
	 * Snapshot taken when audio focus is lost: headset state, the flag and the time. On regain,
	 * playback resumes only if the headset state is unchanged and less than 15 s have passed.
	 */
	private boolean headsetAtLoss;
	private boolean focusLost;
	private long focusLostTime;
	/**
	 * Set by playPrevious so the song reached by going back is not pushed on history; playSong
	 * clears it instead of pushing.
	 */
	private boolean skipHistoryPush;
	private AudioManager audioManager;
	private ComponentName mediaButtonComponent;
	private SongDatabase songLibrary;
	private AudioNotificationsListener focusListener;
	/**
	 * Set at the end of the startup thread; waitForQueue polls it and onDestroy checks it.
	 */
	private boolean queueReady;
	private WidgetUpdater widgetUpdater = new WidgetUpdater();
	private PlayerFactory playerFactory = new PlayerFactory();
	private MediaButtonIntentReceiver mediaButtonReceiver = new MediaButtonIntentReceiver();
	private AudioFocusReceiver audioFocusReceiver = new AudioFocusReceiver();
	/**
	 * Each executor runs one task at a time: remote client updates, saved positions, broadcast
	 * commands and notification building. onDestroy shuts all four down, and callers check
	 * isShutdown before submitting.
	 */
	private ExecutorService remoteExecutor = Executors.newSingleThreadExecutor();
	private ExecutorService prefExecutor = Executors.newSingleThreadExecutor();
	private ExecutorService commandExecutor = Executors.newSingleThreadExecutor();
	private QueueManager.QueueListener queueListener = new QueueEventHandler();
	private ExecutorService metaExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Reacts only to the keys it recognizes and ignores all others, reading each key name from
	 * resources on every change.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			String bufSizePref = resources.getString(R.string.buffer_size_pref);
			if (EncodingUtils.isEncodingPreference(key)) {
				refreshWidgets();
			} else if (bufSizePref.equals(key)) {
				bufferSize = Integer.parseInt(preferences.getString(bufSizePref, resources.getString(R.string.buffer_size_default)));
			} else if (resources.getString(R.string.settings_prev_button_pref).equals(key)) {
				prevButtonRestarts = preferences.getBoolean(resources.getString(R.string.settings_prev_button_pref), false);
			} else if (resources.getString(R.string.pause_playback_on_interrupt_pref).equals(key)) {
				// Audio focus calls run only on API 8 and up; below that the pause-on-interrupt
				// flag is not even updated.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					pauseOnInterrupt = preferences.getBoolean(resources.getString(R.string.pause_playback_on_interrupt_pref), true);
					if (pauseOnInterrupt) {
						// Created here on demand because onCreate only builds the listener when
						// the setting was on at startup.
						if (focusListener == null) {
							focusListener = new AudioNotificationsListener();
						}
						PlayerFactory.getAudioManager().requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
					} else {
						PlayerFactory.getAudioManager().abandonAudioFocus(focusListener);
					}
				}
			} else if (resources.getString(R.string.nrg_settings_advanced_endlessPlayback_key).equals(key)) {
				endlessPlayback = preferences.getBoolean(key, true);
			}
		}
	};
	/**
	 * Called when a song ends. The wake lock is not reference counted and is released after 30 s,
	 * which keeps the CPU awake while the next song is prepared.
	 */
	private MusicPlayer.CompletionListener playerListener = new MusicPlayer.CompletionListener() {
		@Override
		public final void onCompletion() {
			wakeLock.acquire(30000L);
			playbackTracker.onComplete(PlaybackService.this, currentSong, getPlaybackPosition());
			// Repeat mode 2 plays the same song again from 0. Otherwise playNext(false) advances,
			// and with allowSkip false the end of a non-repeating queue stops playback instead of
			// wrapping.
			if (2 == playlist.getRepeatMode()) {
				playSong(currentSong, false, 0);
			} else {
				playNext(false);
			}
		}
	};
	/**
	 * Logs and always returns true.
	 */
	private MusicPlayer.ErrorListener errorListener = new MusicPlayer.ErrorListener() {
		@Override
		public final boolean onError() {
			Logger.debug("PlaybackService", "Catched MediaPlayer internal error");
			return true;
		}
	};
	/**
	 * Ringing and off-hook both record whether music was playing and whether a headset was in,
	 * then pause. Idle resumes only if the call paused playback and no replug is awaited.
	 */
	private PhoneStateListener phoneListener = new PhoneStateListener() {

		@Override
		public final void onCallStateChanged(final int state, final String incomingNumber) {
			switch (state) {

			case TelephonyManager.CALL_STATE_RINGING:
				inCall = true;
				// The OR keeps pausedByCall true when off-hook follows ringing, because by then
				// the ringing branch has already paused playback and isPlaying is false. Because
				// it is set before pause(false), pause does not stop the service.
				pausedByCall = (isPlaying() || pausedByCall) && currentSong != null;
				headsetBeforeCall = headsetPlugged;
				pause(false);
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				pausedByCall = (isPlaying() || pausedByCall) && currentSong != null;
				headsetBeforeCall = headsetPlugged;
				pause(false);
				break;

			case TelephonyManager.CALL_STATE_IDLE:
				if (pausedByCall) {
					pausedByCall = false;
					if (!resumeOnPlug) {
						// Same headset state as before the call: resume. Headset was in and is now
						// out: pause with the unplug rules, which may arm a resume on replug.
						// Headset was out and is now in: stay paused but keep the service and the
						// notification.
						if (headsetBeforeCall == headsetPlugged) {
							play();
						} else if (headsetBeforeCall) {
							pauseForHeadset(true);
						} else {
							pause(true);
						}
					}
				}
				inCall = false;
				break;
			}
		}
	};
	private boolean headsetBeforeCall;
	/**
	 * Commands that change playback go through commandExecutor, so they run one at a time, off the
	 * main thread, at audio priority. Repeat, shuffle, noisy, "complete" and the pause/resume
	 * actions run inline on the receiver thread.
	 */
	private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			if (intent == null) {
				return;
			}
			// Once onDestroy has shut the executor down, every broadcast is ignored.
			if (commandExecutor.isShutdown()) {
				return;
			}
			final String action = intent.getAction();
			final String command = intent.getStringExtra("command");
			// A command can arrive either as the "command" extra or as an action; both forms lead
			// to the same code.
			if ("next".equals(command) || "com.galrovex.nrg.player.servicecommand.next".equals(action)) {
				commandExecutor.execute(new Runnable() {
					@Override
					public void run() {
						raiseThreadPriority();
						playNext(true);
						// When the command came in the extra, logCommand(true, ...) logs an empty
						// event name; the action form logs "next".
						logCommand("next".equals(command), "next");
					}
				});
			} else if ("previous".equals(command) || "com.galrovex.nrg.player.servicecommand.previous".equals(action)) {
				commandExecutor.execute(new Runnable() {
					@Override
					public void run() {
						raiseThreadPriority();
						playPrevious();
						logCommand("previous".equals(command), "prev");
					}
				});
			} else if ("togglepause".equals(command) || "com.galrovex.nrg.player.servicecommand.togglepause".equals(action)
					|| "com.galrovex.nrg.player.servicecommand.togglepause_leave_notification".equals(action)) {
				commandExecutor.execute(new Runnable() {
					@Override
					public void run() {
						raiseThreadPriority();
						// The notification's toggle action passes fromPlayer true, so pause keeps
						// the service alive and refreshes the notification instead of removing it.
						boolean fromPlayer = "com.galrovex.nrg.player.servicecommand.togglepause_leave_notification".equals(action);
						if (isPlaying()) {
							keepAlive = false;
							pause(fromPlayer);
						} else if (!paused) {
							play();
						}
						logCommand("togglepause".equals(command), "play");
					}
				});
			} else if ("com.galrovex.nrg.player.servicecommand.repeat".equals(action)) {
				toggleRepeat();
			} else if ("com.galrovex.nrg.player.servicecommand.shuffle".equals(action)) {
				toggleShuffle();
			} else if ("pause".equals(command)) {
				commandExecutor.execute(new Runnable() {
					@Override
					public void run() {
						raiseThreadPriority();
						keepAlive = false;
						resumeOnPlug = false;
						pause(false);
						logCommand("pause".equals(command), "play");
					}
				});
			} else if ("stop".equals(command) || "com.galrovex.nrg.player.servicecommand.stop".equals(action)) {
				commandExecutor.execute(new Runnable() {
					@Override
					public void run() {
						raiseThreadPriority();
						resumeOnPlug = false;
						keepAlive = false;
						pause(false);
						logCommand(true, "stop");
					}
				});
			} else if ("nrgwidgetupdate".equals(command)) {
				// Only the provider whose class name equals the "provider" extra redraws the given
				// widget ids, on a new thread.
				new Thread(new Runnable() {
					public void run() {
						int[] widgetIds = intent.getIntArrayExtra("appWidgetIds");
						for (WidgetProvider provider : widgetUpdater.providers) {
							if (provider.getClass().getName().equals(intent.getStringExtra("provider"))) {
								provider.updateWidgets(PlaybackService.this, widgetIds, true);
							}
						}
					}
				}).start();
			} else if ("queue_updated".equals(action)) {
				// notifyQueueUpdated also sends this action, so the service's own queue updates
				// come back here. A "first song to play" of -1 reloads counts without starting a
				// song.
				new Thread(new Runnable() {
					public void run() {
						int firstToPlay = intent.getIntExtra("first song to play", -1);
						reloadQueue(firstToPlay);
					}
				}).start();
			} else if ("complete".equals(action)) {
				// The service sends "complete" itself when playback stops; it then stops only if
				// no client is bound and no endless queue swap is under way.
				if (!bound && !queueRebuilding) {
					stopSelf(startId);
				}
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				// Opens the lock screen activity on screen-on only when playing, not in a call,
				// and with lock_screen_pref enabled.
				if (!inCall) {
					new Thread(new Runnable() {
						public void run() {
							if (isPlaying()) {
								Context context = PlaybackService.this;
								if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
										context.getResources().getString(R.string.lock_screen_pref), false)) {
									Intent lockIntent = new Intent(getApplicationContext(), LockScreenActivity2_0.class);
									lockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY
											| Intent.FLAG_ACTIVITY_NO_ANIMATION);
									startActivity(lockIntent);
								}
							}
						}
					}).start();
				}
			} else if ("song_removed".equals(action)) {
				// Extras give the removed media id, how many rows went and how many of them were
				// before the current one. Example: at position 7 with 2 removed before it, the new
				// position is 5; if only 5 songs remain it is clamped to 4.
				commandExecutor.execute(new Runnable() {
					public void run() {
						raiseThreadPriority();
						long songId = intent.getExtras().getLong("removed song id");
						int removedCount = intent.getExtras().getInt("removed song count");
						int nextCount = intent.getExtras().getInt("removed song before count");
						boolean currentRemoved = currentSong != null && currentSong.getMediaId() == songId;
						refreshQueue();
						if (removedCount > 0) {
							queueSize = playlist.getSongCount();
							if (queueSize == 0) {
								stopAndReset();
							} else {
								queuePosition = queuePosition - nextCount;
								queuePosition = queuePosition < playlist.getSongCount() ? queuePosition : playlist.getSongCount() - 1;
								if (currentRemoved) {
									// When nothing is playing, playAt only prepares the song at
									// the new position; otherwise playQueuePosition starts it.
									if (player == null || !player.isPlaying()) {
										try {
											playAt(queuePosition);
										} catch (Exception e) {
											Logger.error("PlaybackService", "Fail prepare song after remove");
										}
									} else {
										playQueuePosition(queuePosition);
									}
								} else if (currentSong != null && currentSong.getMediaId() == songId) {
									if (player == null || !player.isPlaying()) {
										try {
											playAt(queuePosition);
										} catch (Exception e) {
											Logger.error("PlaybackService", "Fail prepare song after remove");
										}
									} else {
										playQueuePosition(queuePosition);
									}

								}
							}
							// Broadcasts queue_updated with -1, which returns to this receiver and
							// reloads the queue again without starting a song.
							reloadCurrentQueue();
						}
					}
				});
			} else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
				// An unplug (state 0) does nothing here; unplugging is handled by
				// ACTION_AUDIO_BECOMING_NOISY below.
				if (intent.getExtras() == null || intent.getExtras().getInt("state") == 0) {
					return;
				}
				headsetPlugged = true;
				// When a headset was already in at startup, the first plug event only marks the
				// state known and starts nothing.
				if (!headsetStateKnown) {
					headsetStateKnown = true;
					return;
				}
				commandExecutor.execute(new Runnable() {
					public void run() {
						boolean playNow = false;
						raiseThreadPriority();
						// Value 1 resumes only if an unplug armed resumeOnPlug, 2 always plays,
						// and any other value never plays. Example: "2" sets playNow true whatever
						// happened before.
						int plugSetting = Integer.valueOf(preferences.getString(getResources().getString(R.string.headset_plugin_pref), "1"));
						switch (plugSetting) {
						case 1:
							playNow = resumeOnPlug;
							break;
						case 2:
							playNow = true;
							break;
						}
						resumeOnPlug = false;
						// The paused flag also blocks playback started by a replug.
						if (!paused && playNow) {
							play();
						}
					}
				});
			} else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
				// Headset removal: pauseForHeadset(false) may also stop the service when no client
				// is bound.
				headsetPlugged = false;
				if (isPlaying()) {
					pauseForHeadset(false);
				}
			} else if ("force update queue".equals(action)) {
				// Reopens the queue while keeping the current song, then broadcasts queue_updated,
				// which comes back here and reloads counts.
				new Thread(new Runnable() {
					public void run() {
						openQueue(playlist.getSortOrder(), true, true);
						broadcastState("queue_updated", null);
					}
				}).start();
			} else if ("scan queue finished".equals(action)) {
				new Thread(new Runnable() {
					public void run() {
						// A finished scan becomes a "force update queue" broadcast, which the
						// branch above handles.
						broadcastState("force update queue", null);
					}
				}).start();
			} else if ("pause to resume".equals(action)) {
				if (isPlaying()) {
					// Setting paused blocks next, previous and toggle-to-play until "resume if
					// pause" arrives; pause(true) keeps the service and the notification.
					paused = true;
					keepAlive = false;
					resumeOnPlug = false;
					pause(true);
				}
			} else if ("resume if pause".equals(action)) {
				if (paused) {
					play();
				}
			}
		}
	};
	/**
	 * These locks guard creating and starting each loader thread. The two volatile flags are
	 * cleared by stopLoaders from another thread and polled by the loaders.
	 */
	private Lock listLock = new ReentrantLock();
	private volatile boolean loadEnabled = true;
	private volatile boolean addEnabled = true;
	private boolean pausedByCall;
	private Lock openLock = new ReentrantLock();
	private Lock addLock = new ReentrantLock();
	/**
	 * Created only on API 14 and up; updateRemoteClient and loadCover wrap their calls in
	 * try/catch.
	 */
	private RemoteControlClient remoteClient;
	private BroadcastReceiver mountReceiver;

	/**
	 * Executor threads are reused, so every task raises its own thread to audio priority before
	 * acting.
	 */
	static void raiseThreadPriority() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
	}

	/**
	 * silent selects an empty event name instead of the given one.
	 */
	private static void logCommand(boolean silent, String event) {
		if (silent) {
			Analytics.logEvent("");
		} else {
			Analytics.logEvent(event);
		}
	}

	/**
	 * Static so the notification code can fill RemoteViews from the service's current state. The
	 * track number is shown 1-based; the play icon depends on isPlaying and glow; the close button
	 * shows only while paused. Every button targets this service by explicit component, so taps
	 * arrive in onStartCommand and handleCommand, not in commandReceiver. The four intents share
	 * request code 0 but differ in action, so each gets its own PendingIntent.
	 */
	static void fillNotificationViews(PlaybackService service, RemoteViews views, String artist, String title, String coverPath,
			long duration, int position, int rating, boolean showControls, boolean glow) {
		views.setTextViewText(R.id.title, title);
		views.setTextViewText(R.id.artist, artist);
		// Duration is divided by 1000 before formatting.
		views.setTextViewText(R.id.duration, AndroidUtils.formatDuration(duration / 1000L, 0L, false));
		views.setTextViewText(R.id.number, "" + (position + 1));
		if (showControls) {
			boolean playing = service.isPlaying();
			views.setImageViewResource(R.id.play,
					playing
					? glow ? R.drawable.notification_bt_pause_glow : R.drawable.notification_bt_pause
					: glow ? R.drawable.notification_bt_play_glow : R.drawable.notification_bt_play);
			int closeVisibility;
			if (playing) {
				closeVisibility = View.GONE;
			} else {
				closeVisibility = View.VISIBLE;
			}
			views.setViewVisibility(R.id.separator_close, closeVisibility);
			views.setViewVisibility(R.id.close, closeVisibility);
		}
		int ratingImage;
		// Ratings 1 to 5 pick a star image; any other value, including -1 for no song, shows zero
		// stars.
		switch (rating) {
		case 1:
			ratingImage = R.drawable.notification_star_1;
			break;
		case 2:
			ratingImage = R.drawable.notification_star_2;
			break;
		case 3:
			ratingImage = R.drawable.notification_star_3;
			break;
		case 4:
			ratingImage = R.drawable.notification_star_4;
			break;
		case 5:
			ratingImage = R.drawable.notification_star_5;
			break;
		default:
			ratingImage = R.drawable.notification_star_0;
			break;
		}
		views.setImageViewResource(R.id.rating, ratingImage);
		boolean defaultCover = true;
		if (!TextUtils.isEmpty(coverPath)) {
			// && binds tighter than ||, so the cover is decoded again when the path changed, when
			// no bitmap is cached, or when the cached one was recycled. Example: same path with a
			// recycled bitmap gives a new decode at size 200.
			if (coverPath != null && !coverPath.equals(service.coverPath) || service.cover == null || service.cover.isRecycled()) {
				service.cover = CoverManager.decodeCover(coverPath, 200);
			}
			if (service.cover != null) {
				service.coverPath = coverPath;
				defaultCover = false;
				views.setImageViewBitmap(R.id.cover, service.cover);
			}
		}
		if (defaultCover) {
			views.setImageViewResource(R.id.cover, R.drawable.album_art_unknown);
		}
		ComponentName name = new ComponentName(service, PlaybackService.class);
		Intent prevIntent = new Intent("com.galrovex.nrg.player.servicecommand.previous");
		prevIntent.setComponent(name);
		views.setOnClickPendingIntent(R.id.prev, PendingIntent.getService(service, 0, prevIntent, 0));
		Intent playIntent = new Intent("com.galrovex.nrg.player.servicecommand.togglepause_leave_notification");
		playIntent.setComponent(name);
		views.setOnClickPendingIntent(R.id.play, PendingIntent.getService(service, 0, playIntent, 0));
		Intent nextIntent = new Intent("com.galrovex.nrg.player.servicecommand.next");
		nextIntent.setComponent(name);
		views.setOnClickPendingIntent(R.id.next, PendingIntent.getService(service, 0, nextIntent, 0));
		Intent stopIntent = new Intent("com.galrovex.nrg.player.servicecommand.stop");
		stopIntent.setComponent(name);
		views.setOnClickPendingIntent(R.id.close, PendingIntent.getService(service, 0, stopIntent, 0));
	}

	/**
	 * Clamps to 0 and the player's duration. Example: -50 seeks to 0, and a value past the end
	 * seeks to the duration. Then announces "positionchanged", which on API 18 and up updates the
	 * remote client's position.
	 */
	void seekTo(int position) {
		if (player != null) {
			if (position < 0) {
				position = 0;
			}
			int target = position > player.getDuration() ? player.getDuration() : position;
			player.seekTo(target);
			broadcastPlaybackChange("positionchanged");
		}
	}

	/**
	 * Headset setting 3 leaves resumeOnPlug false; any other value arms it, so a later plug with
	 * setting 1 resumes, and pause starts RegistrationService when unbound.
	 */
	private void pauseForHeadset(boolean fromPlayer) {
		resumeOnPlug = Integer.valueOf(preferences.getString(getResources().getString(R.string.headset_plugin_pref), "1")).intValue() != 3;
		pause(fromPlayer);
	}

	/**
	 * Settings, singletons, audio focus, media buttons, volume buttons and the remote client are
	 * set up on the calling thread. Opening the queue, restoring state and registering receivers
	 * happen on a background thread that ends by setting queueReady. The wake lock is created
	 * last.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		starting = true;
		AdManager.initAsync(this);
		// Failing the license check only sends a "complete app" broadcast limited to this package;
		// startup goes on.
		if (!License.checkLicense(this)) {
			Intent intent = new Intent("complete app");
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		}

		resources = getResources();
		Analytics.init();
		PlayerFactory.setAudioManager((AudioManager) getSystemService(Context.AUDIO_SERVICE));
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		playbackTracker = LastFmScrobbler.getInstance(this);
		prevButtonRestarts = preferences.getBoolean(resources.getString(R.string.settings_prev_button_pref), false);
		bufferSize = Integer.parseInt(preferences.getString(resources.getString(R.string.buffer_size_pref),
				resources.getString(R.string.buffer_size_default)));

		equalizer = EqualizerController.getInstance(this);
		playlist = QueueManager.getInstance(this);
		songLibrary = SongDatabase.create(this);
		artworkLoader = CoverManager.create(this);
		pauseOnInterrupt = preferences.getBoolean(resources.getString(R.string.pause_playback_on_interrupt_pref), true);
		if (pauseOnInterrupt) {
			focusListener = new AudioNotificationsListener();
			PlayerFactory.getAudioManager().requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}
		endlessPlayback = preferences.getBoolean(resources.getString(R.string.nrg_settings_advanced_endlessPlayback_key), true);

		preferences.registerOnSharedPreferenceChangeListener(prefListener);

		if (AndroidUtils.isHeadsetPrefEnabled(this)) {
			try {
				((AudioManager) getSystemService(Context.AUDIO_SERVICE)).registerMediaButtonEventReceiver(new ComponentName(this,
						MediaButtonIntentReceiver.class));
			} catch (NullPointerException e) {
				Logger.errorWithThrowable("PlaybackService", "Fail to register media button event receiver", e);
			}
		}

		// Without external storage the user sees a message and the service stops before the
		// startup thread is created.
		if (!AndroidUtils.isExternalStorageAvailable()) {
			showMessage(resources.getString(R.string.insert_sd_card));
			stopSelf(startId);
			return;
		}
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mediaButtonComponent = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
		volumeButtons = new VolumeButtonManager(this);
		volumeButtons.init(this);
		// Volume button down skips to the next song only while playing; a long press stops and
		// forgets the current song.
		volumeButtons.setListener(new VolumeButtonManager.VolumeButtonLongPressListener() {
			@Override
			public final void onVolumeButtonDown() {
				if (isPlaying()) {
					playNext(true);
				}

			}

			@Override
			public final void onVolumeButtonLongPress() {
				stopAndReset();
			}
		});

		// The remote control client, API 14 and up, takes media buttons through a broadcast to
		// MediaButtonIntentReceiver; on API 18 and up it also reports the position and seeks
		// through seekTo.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			intent.setComponent(mediaButtonComponent);
			remoteClient = new RemoteControlClient(PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

			audioManager.registerRemoteControlClient(remoteClient);
			int flag = RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_PLAY
					| RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
					| RemoteControlClient.FLAG_KEY_MEDIA_STOP | RemoteControlClient.FLAG_KEY_MEDIA_NEXT;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				flag |= RemoteControlClient.FLAG_KEY_MEDIA_POSITION_UPDATE;
				remoteClient.setOnGetPlaybackPositionListener(new RemoteControlClient.OnGetPlaybackPositionListener() {
					@Override
					public final long onGetPlaybackPosition() {
						return PlaybackService.this.getPlaybackPosition();
					}

				});
				remoteClient.setPlaybackPositionUpdateListener(new RemoteControlClient.OnPlaybackPositionUpdateListener() {
					@Override
					public final void onPlaybackPositionUpdate(long newPosition) {
						seekTo((int) newPosition);
					}
				});
			}
			remoteClient.setTransportControlFlags(flag);
		}
		new Thread(new Runnable() {
			public void run() {
				// Headset setting 2 also starts RegistrationService at startup.
				if (Integer.valueOf(preferences.getString(getResources().getString(R.string.headset_plugin_pref), "1")).intValue() == 2) {
					Intent regIntent = new Intent();
					regIntent.setClassName(getPackageName(), RegistrationService.class.getName());
					startService(regIntent);
				}

				// No saved queue id (-1) shows the storage message and stops the service before
				// any receiver is registered.
				if (QueueManager.getSavedQueueId(PlaybackService.this) == -1) {
					showMessage(resources.getString(R.string.insert_sd_card));
					stopSelf(startId);
					return;
				}

				if (QueueManager.getSavedQueueId(PlaybackService.this) == QueueManager.getSavedQueueId(PlaybackService.this)) {
					openQueue(playlist.getSortOrder(), false, false);
				} else {
					playlist.setQueueId(PlaybackService.this, QueueManager.getSavedQueueId(PlaybackService.this));
				}
				// Restores the saved row, with negatives raised to 0, and prepares that song at
				// the saved offset without starting it. A missing row or a failed prepare
				// broadcasts "play failed".
				queuePosition = preferences.getInt(resources.getString(R.string.last_playlist_pos), 0);
				queuePosition = queuePosition >= 0 ? queuePosition : 0;
				savedSongPosition = preferences.getInt(resources.getString(R.string.last_song_pos), 0);
				if (queuePosition < playlist.getSongCount()) {
					SongInfo nextSong = songAt(queuePosition);
					if (nextSong == null) {
						handlePlayFailure();
					} else {
						try {
							prepareSong(nextSong, savedSongPosition, false);
						} catch (Exception e) {
							Logger.errorWithThrowable("PlaybackService", "Error while init last song", e);
							handlePlayFailure();
						}
					}
				}

				// The stored format is what saveList writes: indices joined by ';', for example
				// "4;0;2".
				String order = preferences.getString(resources.getString(R.string.shuffle_queue_pref), "");
				if (!"".equals(order)) {
					String[] orderChunks = order.split(";");
					shuffleOrder = new LinkedList<Integer>();
					for (String track : orderChunks) {
						shuffleOrder.add(Integer.parseInt(track));
					}
					// The queue is already open, so the saved order takes effect here.
					playOrder = shuffleOrder;
					shuffleOrder = null;
				}

				// Pushed in saved order, so the last saved entry ends on top, matching saveList,
				// which writes the stack from bottom to top. Entries that are not numbers are
				// logged and skipped.
				String chist = preferences.getString(getResources().getString(R.string.history_pref), "");
				if (!"".equals(chist)) {
					String[] historyChunks = chist.split(";");
					for (String str : historyChunks) {
						try {
							history.push(Integer.parseInt(str));
						} catch (NumberFormatException e) {
							Logger.errorWithThrowable("PlaybackService", "Fail add " + str + " to history", e);
						}
					}
				}

				((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

				Intent headsetIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
				// true when no headset is plugged in at start, so the sticky plug broadcast is not ignored
				headsetStateKnown = headsetIntent == null || headsetIntent.getIntExtra("state", 0) == 0;
				headsetPlugged = !headsetStateKnown;

				// Commands sent as the "command" extra use the plain servicecommand action; the
				// others are matched by action alone.
				IntentFilter commandFilter = new IntentFilter();
				commandFilter.addAction("com.galrovex.nrg.player.servicecommand");
				commandFilter.addAction("com.galrovex.nrg.player.servicecommand.togglepause");
				commandFilter.addAction("com.galrovex.nrg.player.servicecommand.togglepause_leave_notification");
				commandFilter.addAction("com.galrovex.nrg.player.servicecommand.next");
				commandFilter.addAction("com.galrovex.nrg.player.servicecommand.previous");
				commandFilter.addAction("com.galrovex.nrg.player.servicecommand.repeat");
				commandFilter.addAction("com.galrovex.nrg.player.servicecommand.shuffle");
				commandFilter.addAction("queue_updated");
				commandFilter.addAction("complete");
				commandFilter.addAction("force update queue");
				commandFilter.addAction("song_removed");
				commandFilter.addAction("com.galrovex.nrg.player.servicecommand.stop");
				commandFilter.addAction(Intent.ACTION_SCREEN_ON);
				commandFilter.addAction(Intent.ACTION_HEADSET_PLUG);
				commandFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
				commandFilter.addAction("complete app");
				commandFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
				commandFilter.addAction("scan queue finished");
				commandFilter.addAction("pause to resume");
				commandFilter.addAction("resume if pause");
				registerReceiver(commandReceiver, commandFilter);
				volumeButtons.register(PlaybackService.this);
				IntentFilter buttonFilter = new IntentFilter();
				buttonFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
				// Priority 1000 puts this receiver early among ordered media button receivers.
				buttonFilter.setPriority(1000);
				registerReceiver(mediaButtonReceiver, buttonFilter);
				registerMountReceiver();
				IntentFilter focusFilter = new IntentFilter();
				focusFilter.addAction("AudioNotificationsListener.AUDIOFOCUS_LOSS");
				focusFilter.addAction("AudioNotificationsListener.AUDIOFOCUS_GAIN");
				registerReceiver(audioFocusReceiver, focusFilter);
				// Announces the restored song so clients and widgets show it before anything
				// plays.
				broadcastState("meta", null);
				broadcastPlaybackChange("com.android.music.metachanged");
				playlist.addListener(queueListener);
				// From here on waitForQueue returns at once. If onDestroy already ran, its
				// deferred unregistering is done now.
				queueReady = true;
				if (destroyPending) {
					unregisterAll();
				}

			}

		}).start();
		// Not reference counted, so the single release in onDestroy drops any number of earlier 30
		// s acquires.
		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());

		wakeLock.setReferenceCounted(false);
		starting = false;
	}

	/**
	 * On API 18 and up, play-state and position changes send state, position and speed 1.0; below
	 * that only play-state changes send the bare state. Metadata changes send artist (also as
	 * album artist), album, title and duration, then the artwork, and on API 18 and up the
	 * position too. Other actions, such as "playstate", change nothing.
	 */
	private void updateRemoteClient(String action) {
		int state = RemoteControlClient.PLAYSTATE_PAUSED;
		if (isPlaying()) {
			state = RemoteControlClient.PLAYSTATE_PLAYING;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
				&& (action.equals("com.android.music.playstatechanged") || action.equals("positionchanged"))) {
			try {
				remoteClient.setPlaybackState(state, getPlaybackPosition(), 1.0F);
			} catch (Exception e) {
				Logger.errorWithThrowable("PlaybackService", "Fail to set playback state for remote control client", e);
			}
		} else if (action.equals("com.android.music.playstatechanged")) {
			try {
				remoteClient.setPlaybackState(state);
			} catch (Exception e) {
				Logger.errorWithThrowable("PlaybackService", "Fail to set playback state for remote control client", e);
			}
		} else if (action.equals("com.android.music.metachanged")) {
			try {
				remoteClient.editMetadata(false)//
						.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, getArtist())//
						.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, getArtist())//
						.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, getAlbum())//
						.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, getTitle())//
						.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, getDuration())//
						.apply();
				loadCover();
			} catch (Exception e) {
				Logger.errorWithThrowable("PlaybackService", "Fail to set data to remote control client", e);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				try {
					remoteClient.setPlaybackState(state, getPlaybackPosition(), 1.0F);
				} catch (Exception e) {
					Logger.errorWithThrowable("PlaybackService", "Fail to set playback state for remote control client", e);
				}
			}
		}
	}

	/**
	 * The song's note holds its cover file path, set by the cover fetch callback in prepareSong. A
	 * first decode reads only the bounds. The sample size is the larger of half-width/500 and
	 * half-height/500, plus 1. Example: 2400x1600 gives halves of 1200 and 800, quotients 2 and 1,
	 * so a sample size of 3; images whose halves are under 500 decode at full size.
	 */
	private synchronized void loadCover() {
		SongInfo song = currentSong;
		if (song == null) {
			return;
		}
		if (loadedCoverPath != null && loadedCoverPath.equals(song.getNote())) {
			return;
		}
		if (bitmapOptions == null) {
			bitmapOptions = new BitmapFactory.Options();
			bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			bitmapOptions.inDither = false;
		}
		bitmapOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(song.getNote(), bitmapOptions);
		int scaleTo = 500;
		int width = bitmapOptions.outWidth >> 1;
		int height = bitmapOptions.outHeight >> 1;
		int scale = 1;

		int sample = Math.max(width / scaleTo, height / scaleTo);
		if (sample > 0) {
			scale = sample + 1;
		}
		bitmapOptions.inSampleSize = scale;
		bitmapOptions.inJustDecodeBounds = false;
		// The path is recorded before decoding, so a path that failed to decode is not tried again
		// for the same song.
		loadedCoverPath = song.getNote();
		Bitmap cover = null;
		try {
			cover = BitmapFactory.decodeFile(song.getNote(), bitmapOptions);
		} catch (OutOfMemoryError e) {
			Logger.errorWithThrowable("PlaybackService", "Fail to set cover to remote control", e);
		}
		try {
			remoteClient.editMetadata(false).putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, cover).apply();
		} catch (NullPointerException e) {
			Logger.errorWithThrowable("PlaybackService", "Fail to set cover bitmap to remote control client", e);
		}
	}

	/**
	 * Rebuilds queue state from the provider. keepSame false also stops playback and forgets the
	 * current song. A null selection falls back to order number then title. A null cursor stops
	 * the service. With keepSame, the current song is searched for so its position survives; if it
	 * is not found and forcePlay is set, the song at 0 is prepared, not started.
	 */
	private void openQueue(String selection, boolean forcePlay, boolean keepSame) {
		clearQueue(keepSame);
		if (QueueManager.getInstance(this).getQueueUri(this) == null) {
			return;
		}
		if (selection == null) {
			selection = "order_number ASC,song_title COLLATE NOCASE ASC";
		}
		if (!selection.equals(playlist.getSortOrder())) {
			playlist.setSortOrder(this, selection);
		}
		Cursor cur = queryQueue(playlist.getSortOrder());
		if (cur != null && !cur.isClosed()) {
			try {
				playlist.setSongCount(cur.getCount());
			} finally {
				cur.close();
			}
		} else {
			stopSelf(startId);
			return;
		}
		queueSize = playlist.getSongCount();
		queuePosition = -1;
		if (shuffleOrder != null) {
			playOrder = shuffleOrder;
			shuffleOrder = null;
		} else {
			// Start 0 leaves index 0 out. Example: 4 songs give [0,1,2] with slot 0 replaced by 3,
			// so [3,1,2] shuffled.
			playOrder = shuffledOrder(playlist.getSongCount(), 0);
		}
		boolean matched = false;
		if (keepSame && currentSong != null) {
			matched = findCurrentSong();
		}
		queuePosition = queuePosition >= 0 ? queuePosition : 0;
		if (!matched && forcePlay) {
			try {
				playAt(queuePosition);
				broadcastPlaybackChange("playstate");
			} catch (Exception e) {
				Logger.errorWithThrowable("PlaybackService", "Error while prepare " + queuePosition + " song on position in playlist", e);
				handlePlayFailure();
			}
		}
	}

	private Cursor queryQueue(String sortOrder) {
		return this.getContentResolver().query(QueueManager.getInstance(this).getQueueUri(this), MusicContract.SONG_COLUMNS, null, null, sortOrder);
	}

	/**
	 * Compares both media id and queue row id, so two copies of the same song in the queue are
	 * told apart. On a match queuePosition becomes the cursor row; any exception counts as no
	 * match.
	 */
	private boolean findCurrentSong() {
		boolean matched = false;
		Cursor cur = openQueueCursor();
		try {
			int idIdx = cur.getColumnIndex("song_id");
			int rowIdx = cur.getColumnIndex("_id");
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				if (currentSong.getMediaId() == cur.getLong(idIdx) && currentSong.getId() == cur.getLong(rowIdx)) {
					matched = true;
					queuePosition = cur.getPosition();
					break;
				}

				cur.moveToNext();
			}

			return matched;
		} catch (Exception e) {
			Logger.errorWithThrowable("PlaybackService", "Fail set previous playing song", e);
			matched = false;
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		return matched;
	}

	private Cursor openQueueCursor() {
		return queryQueue(playlist.getSortOrder());
	}

	/**
	 * A queue of 0 or 1 songs gives an empty order, so shuffle mode then ends its round at once.
	 */
	private static LinkedList<Integer> shuffledOrder(int size, int start) {
		LinkedList<Integer> trackList = new LinkedList<Integer>();
		if (size > 1) {
			int[] shuffler = shuffleIndices(size, start);
			for (int aShuffler : shuffler) {
				trackList.add(aShuffler);
			}
		}
		return trackList;
	}

	/**
	 * Shuffles size-1 slots holding 0..size-2 with a Fisher-Yates pass. When end is one of those
	 * slots, its value is replaced by size-1, so the result holds every index but end. Example:
	 * size 5, end 2 gives [0,1,4,3] before shuffling. An end outside the slots leaves size-1 out
	 * instead.
	 */
	private static int[] shuffleIndices(int size, int end) {
		int[] shuffler = new int[size - 1];
		for (int i = 0; i < shuffler.length; i++) {
			shuffler[i] = i;
		}
		if (end >= 0 && end < shuffler.length) {
			shuffler[end] = size - 1;
		}
		Random random = new Random();
		for (int j = shuffler.length - 1; j > 0; j--) {
			int idx = random.nextInt(1 + j);
			int temp = shuffler[idx];
			shuffler[idx] = shuffler[j];
			shuffler[j] = temp;
		}
		return shuffler;
	}

	/**
	 * Prepares the song at offset 0 without starting it and does nothing on an empty queue.
	 * Exceptions from prepareSong propagate, and each caller logs them or calls handlePlayFailure.
	 */
	public final void playAt(int position) throws Exception {
		if (playlist.getSongCount() > 0) {
			playlist.setLastPlaylistPos(position);
			queuePosition = position;
			prepareSong(songAt(position), 0, false);
		}
	}

	/**
	 * Every state broadcast carries the queue position and is also sent to all widget providers
	 * under the same tag.
	 */
	private void broadcastState(String what, Bundle extras) {
		Intent intent = new Intent(what);
		if (extras != null) {
			intent.putExtras(extras);
		}
		intent.putExtra("position", queuePosition);
		sendBroadcast(intent);
		widgetUpdater.updateWidgets(this, what);
	}

	/**
	 * The sticky track broadcast is sent on API 21 and up, or on any device whose manufacturer
	 * string is not one particular value, and only with a current song; "playing" is the string
	 * "true" or "false". The remote client update runs on remoteExecutor, or on the calling thread
	 * if that executor is shut down or refuses the task.
	 */
	private void broadcastPlaybackChange(final String playstate) {
		String manufacturer = Build.MANUFACTURER;
		boolean isSamsung = (manufacturer != null && Build.MANUFACTURER.toLowerCase().equals("samsung"));
		boolean sameIntent = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP || !isSamsung);
		if (sameIntent) {
			SongInfo song = currentSong;
			if (song != null) {
				String action = playstate;
				Intent intent = new Intent(action);
				boolean playing = isPlaying();
				intent.putExtra("id", song.getMediaId());
				intent.putExtra("artist", song.getArtist());
				intent.putExtra("album", song.getAlbum());
				intent.putExtra("track", song.getTitle());
				intent.putExtra("playing", String.valueOf(playing));
				sendStickyBroadcast(intent);
			}
		}
		if ("com.android.music.playstatechanged".equals(playstate)) {
			broadcastState("playstate", null);
		}

		if (!remoteExecutor.isShutdown()) {
			try {
				remoteExecutor.execute(new Runnable() {
					@Override
					public void run() {
						updateRemoteClient(playstate);
					}
				});

			} catch (RejectedExecutionException e) {
				Logger.errorWithThrowable("PlaybackService", "Fail to notify remote controller in background thread", e);
				updateRemoteClient(playstate);
			}
		} else {
			updateRemoteClient(playstate);
		}
	}

	/**
	 * Stops the player but keeps currentSong, then announces the metadata again.
	 */
	public final void refreshMetadata() {
		stopAndClear();
		broadcastState("meta", null);
		broadcastPlaybackChange("com.android.music.metachanged");
	}

	/**
	 * Registered once. The "file" data scheme is needed because media mount and eject broadcasts
	 * carry a file URI. Eject stops playback and the service; mount only announces metadata again.
	 */
	public final void registerMountReceiver() {
		if (mountReceiver == null) {
			mountReceiver = new BroadcastReceiver() {
				@Override
				public final void onReceive(Context context, Intent intent) {
					String intentAction = intent.getAction();
					if (intentAction.equals(Intent.ACTION_MEDIA_EJECT)) {
						intent.getData().getPath();
						PlaybackService.this.refreshMetadata();
						PlaybackService.this.stopSelf(startId);
					} else if (intentAction.equals(Intent.ACTION_MEDIA_MOUNTED)) {
						broadcastState("meta", null);
						broadcastPlaybackChange("com.android.music.metachanged");
					}
				}
			};
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			iFilter.addDataScheme("file");
			registerReceiver(mountReceiver, iFilter);
		}
	}

	private boolean isValidIndex(int index) {
		return index >= 0 && index < playlist.getSongCount();
	}

	/**
	 * With resume true the prepared player starts from where it is; otherwise the song is prepared
	 * at startPos first. Afterwards state is saved, listeners and the tracker are told, and
	 * startPos is saved on prefExecutor. Any exception broadcasts "play failed".
	 */
	private void playSong(SongInfo song, boolean resume, int startPos) {
		if (!License.isProUnlocked()) {
			if (resume || !adPending || !NrgApplication.isInForeground()) {
				adPending = true;
			}
		}
		if (song == null) {
			handlePlayFailure();
			return;
		}
		resumeOnPlug = false;
		paused = false;
		try {
			if (!resume) {
				prepareSong(song, startPos, false);
			}
			// The notification is refreshed only when play reports that the player's state
			// changed.
			boolean stateChanged = player.play();
			savePlayState();
			broadcastState("meta", null);
			broadcastPlaybackChange("com.android.music.playstatechanged");
			if (resume) {
				playbackTracker.onResume(this, currentSong, getPlaybackPosition());
			} else {
				playbackTracker.onPlay(this, currentSong, getPlaybackPosition());
			}
			if (stateChanged) {
				updateNotification();
			}
			final int position = startPos;
			Runnable saveTask = new Runnable() {
				public void run() {
					saveSongPosition(null, position);
				}
			};

			if (!prefExecutor.isShutdown()) {
				prefExecutor.execute(saveTask);
			}
			// Pushes only when the top differs from the current row. The bottom entry is dropped
			// once the stack holds more than 100, so it never exceeds 101. Example: at 101 entries
			// one is removed and the push brings it back to 101.
			if (!skipHistoryPush && (history.isEmpty() || history.peek() != null && queuePosition != history.peek())) {
				if (history.size() > 100) {
					history.remove(0);
				}
				history.push(queuePosition);
			} else {
				skipHistoryPush = false;
			}
			if (!resume) {
				// Playback statistics are reported for new songs only, not for resumes.
				ScrobbleReporter.reportPlay(equalizer.isEnabled(), AudioExtensions.AudioFormat.fromCode(song.getPlaybackIndex()).label,
						equalizer.getPreampLevel(), equalizer.getBassBoostLevel(), equalizer.getReverbLevel(), equalizer.getVirtualizerLevel(),
						currentSong.getDuration());
			}
		} catch (Exception e) {
			Logger.errorWithThrowable("PlaybackService", "Failed play song", e);
			handlePlayFailure();
		}
	}

	/**
	 * Copies the song fields on the calling thread so the executor task uses one song's values
	 * even if currentSong changes in between. With the notification setting off, foreground status
	 * and its notification are dropped instead.
	 */
	private void updateNotification() {
		SongInfo song = currentSong;
		if (song == null) {
			return;
		}
		final String artist = song.getArtist();
		final String title = song.getTitle();
		final String note = song.getNote();
		final long duration = song.getDuration();
		final int position = queuePosition;
		final int rating = song.getRating();
		if (!metaExecutor.isShutdown()) {
			metaExecutor.execute(new Runnable() {
				public void run() {
					if (PreferenceManager.getDefaultSharedPreferences(PlaybackService.this).getBoolean(
							getResources().getString(R.string.player_notification_pref), true)) {
						new NotificationUpdater(PlaybackService.this, artist, title, note, duration, rating, position).run();

					} else {
						stopForeground(true);
					}
				}
			});
		}
	}

	/**
	 * Stops the player but keeps it and currentSong, then broadcasts "play failed".
	 */
	private void handlePlayFailure() {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
				Logger.errorWithThrowable("PlaybackService", "Fail stop player after prepare failed", e);
			}
		}
		broadcastState("play failed", null);
	}

	/**
	 * Same file path with a fitting player only seeks. Otherwise the new song takes the previous
	 * song's cover path until its own arrives, and the player is rebuilt if its type or effect
	 * support no longer fits. Opening is tried up to 3 times, creating a fresh player after each
	 * failure. If all fail, a player of the fallback type is made (type 1 maps to index 17, any
	 * other type to -1) and opened once more; that last failure is only logged.
	 */
	private synchronized void prepareSong(SongInfo track, int start, boolean forceNewPlayer) throws Exception {
		if (forceNewPlayer || track == null || currentSong == null || !track.getPath().equals(currentSong.getPath())
				|| needsNewPlayer(track)) {
			String cover = null;
			if (currentSong != null) {
				cover = currentSong.getNote();
			}
			currentSong = track;
			currentSong.setNote(cover);
			artworkLoader.fetchCoverAsync(this, currentSong.getMediaId(), new Callback() {

				// The callback keeps the media id it was made for and ignores results for a song
				// that is no longer current.
				private long songId = currentSong.getMediaId();

				@Override
				public final void onResult(Object obj) {
					String note = (String) obj;
					SongInfo song = currentSong;
					if (song == null) {
						return;
					}
					if (song.getMediaId() != songId) {
						return;
					}
					song.setNote(note);
					broadcastPlaybackChange("com.android.music.metachanged");
					broadcastState("meta", null);
					widgetUpdater.updateWidgets(PlaybackService.this, "meta");
					if (isPlaying()) {
						updateNotification();
					}
				}
			});
			EncodingUtils.convertTagEncoding(currentSong);
			// Depends only on the player and the track, so replacing currentSong above does not
			// change its result.
			if (needsNewPlayer(track)) {
				player.release();
				player = null;
			}
			boolean success = false;
			for (int i = 0; i < 3; i++) {
				try {
					if (player == null) {
						player = playerFactory.getPlayer(this, track.getPlaybackIndex(), equalizer.isEnabled());
						player.setErrorListener(errorListener);
						player.setCompletionListener(playerListener);
					}
					player.open(track, start);
					success = true;
					break;
				} catch (Exception exception) {
					Logger.errorWithThrowable("TAG", "Fail to prepare music player", exception);
					if (player != null) {
						player.release();
					}
					player = null;
				}
			}
			if (!success) {
				if (player == null) {
					player = playerFactory.getPlayer(this, track.getPlaybackIndex(), equalizer.isEnabled());
				}
				MusicPlayer failedPlayer = player;
				player = playerFactory.getPlayer(this, failedPlayer.getType() == 1 ? 17 : -1, equalizer.isEnabled());
				failedPlayer.release();
				player.setErrorListener(errorListener);
				player.setCompletionListener(playerListener);
				try {
					player.open(track, start);
				} catch (Exception e) {
					Logger.errorWithThrowable("PlaybackService", "Fail prepare song after fail", e);
				}
			}
		} else {
			player.seekTo(start);
		}
	}

	/**
	 * False without a player. Otherwise true when the player's getSessionId differs from the
	 * track's playback index, or when its effect support differs from the equalizer's enabled
	 * state.
	 */
	private boolean needsNewPlayer(SongInfo track) {
		return player != null && (player.getSessionId() != track.getPlaybackIndex() || player.supportsEffects() != equalizer.isEnabled());
	}

	/**
	 * Out-of-range indices are ignored. In shuffle mode 1 the chosen index is taken out of
	 * playOrder so this round does not play it again; if it is not in the order, remove(-1) throws
	 * IndexOutOfBoundsException, which is logged after playback has already started.
	 */
	private void playQueuePosition(int position) {
		if (isValidIndex(position)) {
			try {
				playlist.setLastPlaylistPos(position);
				queuePosition = position;
				playSong(songAt(queuePosition), false, 0);

				if (1 == playlist.getShuffleMode()) {
					int savedIndex = playOrder.indexOf(queuePosition);
					playOrder.remove(savedIndex);
				}
			} catch (IndexOutOfBoundsException e) {
				Logger.errorWithThrowable("PlaybackService", e.getMessage(), e);
			}
		}
	}

	/**
	 * The new order leaves out index end, normally the song just played.
	 */
	private void reshuffle(int end) {
		playOrder = shuffledOrder(playlist.getSongCount(), end);
	}

	/**
	 * With a player, resumes the current song, or prepares and plays the row at queuePosition if
	 * there is none. Without a player, plays queuePosition, or row 0 if it lies past the end.
	 */
	public final void play() {
		resumeOnPlug = false;
		waitForQueue();
		queuePosition = queuePosition < 0 ? 0 : queuePosition;
		if (player != null) {
			if (currentSong == null) {
				playSong(songAt(queuePosition), false, 0);
			} else {
				playSong(currentSong, true, 0);
			}
		} else {
			if (playlist.getSongCount() > 0) {
				queuePosition = queuePosition < playlist.getSongCount() ? queuePosition : 0;
				playQueuePosition(queuePosition);
			}
		}
	}

	/**
	 * Waits at most 160 polls of 30 ms, about 4.8 s, then returns even if the queue is still not
	 * ready.
	 */
	private void waitForQueue() {
		for (int numWaits = 0; numWaits < 160; numWaits++) {
			if (queueReady) {
				return;
			}
			try {
				Thread.sleep(30L);
			} catch (InterruptedException e) {
				Logger.errorWithThrowable("PlaybackService", "Fail wait for queue timeout", e);
			}
		}
	}

	/**
	 * Ignored while the paused flag is set; a null next song means playback stopped or an endless
	 * queue swap is under way.
	 */
	void playNext(boolean allowSkip) {
		if (paused) {
			return;
		}
		waitForQueue();
		SongInfo song = nextSong(allowSkip);
		if (song != null) {
			playSong(song, false, 0);
		}
	}

	/**
	 * Sequential mode: with 10 songs at position 9 the next index is 10, which is the end. Then
	 * endless mode loads the next playlist; otherwise the end stops playback, or with allowSkip or
	 * repeat the position wraps to row 0. Shuffle mode takes the head of playOrder; an empty order
	 * stops, loads an endless playlist, or reshuffles without the current index.
	 */
	private SongInfo nextSong(boolean allowSkip) {
		SongInfo song = null;
		Cursor cur = openQueueCursor();
		if (cur == null) {
			handlePlayFailure();
		} else {
			try {
				if (0 == playlist.getShuffleMode()) {
					queuePosition++;
					boolean eol = queuePosition >= playlist.getSongCount() || playlist.getSongCount() == 0;
					if (eol) {
						if (isEndlessMode()) {
							// Returns no song: the new playlist is applied on a loader thread, and
							// applyQueue's queue_updated with index 0 later reaches reloadQueue,
							// which plays row 0.
							loadEndlessQueue(true);
						} else {
							eol = isEndOfQueue(allowSkip);
							if (eol) {
								queuePosition = playlist.getSongCount() - 1;
								stopPlayback();
							} else {
								queuePosition = 0;
								if (cur.moveToFirst()) {
									song = SongInfo.fromPlaylistCursor(cur);
								}
							}
						}

					} else {
						song = songAt(queuePosition);
					}
				} else {
					if (playOrder.size() == 0) {
						boolean eol = isEndOfQueue(allowSkip);
						if (eol) {
							stopPlayback();
						} else if (isEndlessMode()) {
							loadEndlessQueue(true);
						} else {
							reshuffle(queuePosition);
							if (playOrder.size() > 0) {
								queuePosition = pollPlayOrder();
								song = songAt(queuePosition);
							}
						}
					} else {
						queuePosition = pollPlayOrder();
						song = songAt(queuePosition);
					}
				}

			} finally {
				cur.close();
			}
		}
		return song;
	}

	/**
	 * Removing from an empty list throws, so callers check playOrder's size first.
	 */
	private int pollPlayOrder() {
		queueLock.lock();
		try {
			return playOrder.remove(0);
		} finally {
			queueLock.unlock();
		}
	}

	/**
	 * True for an empty queue; otherwise true only when repeat mode is not 1, endless mode is off
	 * and allowSkip is false. Example: a song ends naturally with repeat off, so playback stops;
	 * pressing next passes allowSkip true and wraps instead.
	 */
	private boolean isEndOfQueue(boolean allowSkip) {
		boolean eol = playlist.getSongCount() == 0 || playlist.getRepeatMode() != 1 && !isEndlessMode() && !allowSkip;
		return eol;
	}

	/**
	 * Unlike stopAndClear, this releases and drops the player, saves offset 0 and announces
	 * "complete", which stops the service if no client is bound.
	 */
	private boolean stopPlayback() {
		boolean stopped = false;
		if (player != null) {
			player.seekTo(0);
			player.stop();
			player.release();
			player = null;
			saveSongPosition(null, 0);
			stopForeground(true);
			broadcastState("complete", null);
			broadcastPlaybackChange("com.android.music.playstatechanged");
			stopped = true;
		}
		return stopped;
	}

	/**
	 * A null song list returns false so the caller falls back to wrapping. queueRebuilding keeps
	 * the service alive through the swap; going forward starts at row 0, going back at the last
	 * row.
	 */
	private boolean loadEndlessQueue(boolean isNext) {
		ArrayList<String> newQueue;
		if (isNext) {
			newQueue = PlaylistManager.getNextSongs(getApplicationContext());
		} else {
			newQueue = PlaylistManager.getPreviousSongs(getApplicationContext());
		}
		if (newQueue != null) {
			queueRebuilding = true;
			PlaylistManager.setPlaylistName(
					getApplicationContext(),

					isNext ? PlaylistManager.getNextPlaylist(getApplicationContext()) : PlaylistManager.getPreviousPlaylist(getApplicationContext()));
			resetPlaylist();
			setQueue(playlist.getSortOrder(), newQueue.toArray(new String[0]), isNext ? 0 : newQueue.size() - 1);
			return true;
		}
		return false;
	}

	/**
	 * If the queue has songs but the position is invalid or there is no player, the current song
	 * is replayed from the start. Otherwise the previous song is chosen as below; skipHistoryPush
	 * keeps it off the history.
	 */
	final void playPrevious() {
		if (paused) {
			return;
		}
		waitForQueue();
		boolean prevMissing = false;
		if (playlist.getSongCount() > 0 && (!isValidIndex(queuePosition) || player == null)) {
			if (currentSong != null) {
				playSong(currentSong, false, 0);
			}
			broadcastPlaybackChange("com.android.music.metachanged");

			prevMissing = true;
		}
		if (!prevMissing) {
			SongInfo prevTrack = null;
			// With the restart setting on, going back more than 3000 into the song, or with no
			// player, restarts the current song; at 2000 it goes to the previous one. With the
			// setting off it always goes to the previous song.
			boolean prevInQueue = prevButtonRestarts && (player == null || player.getPosition() >= 3000) ? false : true;
			if (prevInQueue) {
				Integer pos = -1;
				// The first pop discards the current song's own entry; later pops skip indices
				// past the end of the queue.
				if (1 == playlist.getShuffleMode() && !history.isEmpty()) {
					history.pop();
					while (true) {
						if (history.isEmpty()) {
							break;
						}
						pos = history.pop();
						if (pos == null) {
							pos = -1;
						}
						// ignore invalid history indexes
						if (pos < playlist.getSongCount()) {
							break;
						}
					}
				}
				boolean validIndex = pos != -1 && pos < playlist.getSongCount();
				queuePosition = validIndex ? pos : queuePosition - 1;
				// Going back from row 0 loads the previous endless playlist, or, when there is
				// none or endless mode is off, wraps to the last row.
				if (queuePosition == -1) {
					boolean endlessMode = false;
					if (isEndlessMode()) {
						endlessMode = loadEndlessQueue(false);
					}
					if (!endlessMode) {
						queuePosition = playlist.getSongCount() - 1;
						prevTrack = songAt(queuePosition);
					}
				} else {
					prevTrack = songAt(queuePosition);
				}
			} else {
				prevTrack = songAt(queuePosition);
			}
			if (prevTrack != null) {
				skipHistoryPush = true;
				playSong(prevTrack, false, 0);
				broadcastPlaybackChange("com.android.music.metachanged");
			}
		}

	}

	/**
	 * Needs the endless setting on, repeat mode other than 1 and a playlist type other than 2.
	 */
	private boolean isEndlessMode() {
		return endlessPlayback && playlist.getRepeatMode() != 1 && PlaylistManager.getPlaylistType(this) != 2;
	}

	/**
	 * Opens a new cursor for each call; if reading the row throws, it logs and returns null.
	 */
	private SongInfo songAt(int position) {
		SongInfo response = null;
		Cursor cur = openQueueCursor();
		if (cur != null) {
			try {
				cur.moveToPosition(position);
				return SongInfo.fromPlaylistCursor(cur);
			} catch (Exception e) {
				Logger.errorWithThrowable("PlaybackService", "Fail get song from cursor", e);
			} finally {
				cur.close();
			}
		}
		return response;
	}

	/**
	 * Keeps the player object and currentSong, so play can resume later; a position of -1 makes
	 * saveSongPosition read the player's own position.
	 */
	private void stopAndClear() {

		if (player != null) {
			pausedByCall = false;
			player.stop();
			saveSongPosition(null, -1);
		}
		stopForeground(true);
	}

	/**
	 * Pauses only while playing. The service stops itself only when unbound, not paused by a call
	 * or focus loss, and not asked from the player. Before stopping, an armed resumeOnPlug starts
	 * RegistrationService with the "noisy" extra.
	 */
	private void pause(boolean fromPlayer) {
		if (player != null && isPlaying()) {
			player.pause();
			saveSongPosition(null, -1);
			playbackTracker.onPause(this, currentSong, getPlaybackPosition());
			broadcastPlaybackChange("com.android.music.playstatechanged");
		}
		if (!bound && !pausedByCall && !focusLost && !fromPlayer) {
			if (resumeOnPlug) {
				Intent registrationIntent = new Intent();
				registrationIntent.setClassName(getPackageName(), RegistrationService.class.getName());
				registrationIntent.putExtra("noisy", true);
				try {
					startService(registrationIntent);
				} catch (SecurityException e) {
					Logger.errorWithThrowable("PlaybackService", "Fail to start registration service", e);
				}
			}
			stopSelf(startId);
		}
		// From the player, the notification stays and is refreshed; otherwise foreground status
		// and the notification are dropped.
		if (!fromPlayer) {
			stopForeground(true);
		} else {
			updateNotification();
		}
	}

	/**
	 * Maps the current row through the drag so the same song stays current after the move, then
	 * recounts.
	 */
	public final void moveQueueItem(int startIndex, int endIndex) {
		queuePosition = DragSortListView.adjustPosition(startIndex, endIndex, queuePosition);
		reloadQueue(-1);
	}

	public final void refreshQueue() {
		reloadQueue(-1);
	}

	/**
	 * Recounts the rows. An empty queue clears history; startIdx, when given, is played; with no
	 * current song row 0 is prepared. A shrunk queue drops indices past the new end from
	 * playOrder. Any other change, equal size included, adds the new indices and reshuffles.
	 * Example: 8 to 10 songs adds 8 and 9, then shuffles. "meta" is broadcast only when the queue
	 * had been empty.
	 */
	public final synchronized void reloadQueue(int startIdx) {
		int oldSize = playlist.getSongCount();
		Cursor cur = openQueueCursor();
		try {
			playlist.setSongCount(cur.getCount());
			queueSize = playlist.getSongCount();
		} finally {
			cur.close();
		}
		if (playlist.getSongCount() == 0) {
			history.clear();
		}
		if (startIdx != -1) {
			playQueuePosition(startIdx);
		}
		if (currentSong == null && playlist.getSongCount() > 0) {
			queuePosition = 0;
			try {
				playAt(queuePosition);
			} catch (Exception e) {
				Logger.errorWithThrowable("PlaybackService", "Error while prepare " + queuePosition + " song on position in playlist", e);
				handlePlayFailure();
			}
		}
		if (oldSize > playlist.getSongCount()) {
			removeFromPlayOrder(playlist.getSongCount());
		} else {
			shuffleRange(oldSize, playlist.getSongCount());
		}
		if (oldSize <= 0) {
			broadcastState("meta", null);
		}
		broadcastPlaybackChange("com.android.music.metachanged");
	}

	/**
	 * Fisher-Yates over the whole order through get and set. The boxed Integer makes remove take
	 * the object, not the index, so the current song is dropped by value.
	 */
	private void shuffleRange(int oldSize, int size) {
		queueLock.lock();
		try {
			for (int i = oldSize; i < size; i++) {
				playOrder.add(i);
			}
			LinkedList<Integer> order = playOrder;
			Random randomizer = new Random();
			try {
				for (int i = order.size() - 1; i > 0; i--) {
					int index = randomizer.nextInt(i + 1);
					int temp = order.get(i);
					order.set(i, order.get(index));
					order.set(index, temp);
				}
			} catch (NullPointerException e) {
				Logger.errorWithThrowable("PlaybackService", "Fail shuffle playlist", e);
			}
			playOrder.remove(new Integer(queuePosition));
		} finally {
			queueLock.unlock();
		}
	}

	/**
	 * Example: removing row 3 while at row 5 moves the position to 4. When the removed row is the
	 * current song, the position stays and now points at the next song, or at the last row if the
	 * removed one was last.
	 */
	public final void onSongRemoved(int index, int songId) {
		boolean currentRemoved = songId == (currentSong != null ? currentSong.getMediaId() : -1);
		reloadQueue(-1);
		queueSize = playlist.getSongCount();
		if (playlist.getSongCount() == 0) {
			stopAndReset();
		} else if (queuePosition == index && currentRemoved) {
			queuePosition = queuePosition < playlist.getSongCount() ? queuePosition : queuePosition - 1;
			if (player == null || !player.isPlaying()) {
				try {
					playAt(queuePosition);
				} catch (Exception e) {
					Logger.error("PlaybackService", "Fail prepare song after remove");
				}
			} else {
				playQueuePosition(queuePosition);
			}
		} else {
			queuePosition = index < queuePosition ? queuePosition - 1 : queuePosition;
			queuePosition = queuePosition < playlist.getSongCount() ? queuePosition : queuePosition - 1;
		}

	}

	/**
	 * Walks backward so each removal does not shift entries not yet checked.
	 */
	private void removeFromPlayOrder(int start) {
		queueLock.lock();
		try {
			for (int i = playOrder.size() - 1; i >= 0; i--) {
				if (playOrder.size() <= 0) {
					break;
				}
				if (playOrder.get(i) >= start) {
					playOrder.remove(i);
				}
			}
		} finally {
			queueLock.unlock();
		}
	}

	/**
	 * stopLoaders also clears the queue and forgets the current song; "queue save finished" is
	 * sent only when asked.
	 */
	private void resetQueue(boolean notifyListener) {
		history.clear();
		stopLoaders();
		broadcastState("queue_updated", null);
		broadcastPlaybackChange("com.android.music.metachanged");
		if (notifyListener) {
			broadcastState("queue save finished", null);
		}
	}

	/**
	 * keepSame false also stops playback and forgets the current song.
	 */
	private void clearQueue(boolean keepSame) {
		queuePosition = 0;
		queueLock.lock();
		try {
			playOrder.clear();
		} finally {
			queueLock.unlock();
		}
		shuffleOrder = null;
		if (!keepSame) {
			stopAndReset();
		}
	}

	private void resetPlaylist() {
		queueSize = 0;
		resetQueue(true);
	}

	private void stopAndReset() {
		stopAndClear();
		currentSong = null;
		broadcastState("complete", null);
		broadcastPlaybackChange("com.android.music.playstatechanged");
	}

	/**
	 * -1 without a player or song; an IllegalStateException from the player also gives -1.
	 */
	public final int getPlaybackPosition() {
		int position = -1;
		if (player == null || currentSong == null) {
			return position;
		}
		try {
			position = player.getPosition();
		} catch (IllegalStateException e) {
			Logger.errorWithThrowable("PlaybackService", "Fail get player current position", e);
		}
		return position;
	}

	/**
	 * Taken from the song's metadata, not the player, and -1 unless both exist.
	 */
	public final int getDuration() {
		return currentSong == null || player == null ? -1 : currentSong.getDuration();
	}

	public final String getCoverPath() {
		return currentSong != null ? currentSong.getNote() : null;
	}

	public final String getTitle() {
		return currentSong != null ? currentSong.getTitle() : null;
	}

	public final String getSongKey() {
		return currentSong != null ? currentSong.getPath() : null;
	}

	public final String getArtist() {
		return currentSong == null ? null : currentSong.getArtist();
	}

	public final String getAlbum() {
		return currentSong == null ? null : currentSong.getAlbum();
	}

	public final String getGenre() {
		return currentSong == null ? null : currentSong.getGenre();
	}

	public final int getRating() {
		return currentSong == null ? -1 : currentSong.getRating();
	}

	public final int getSongNumber() {
		return currentSong == null ? -1 : currentSong.getId();
	}

	public final long getSongId() {
		return currentSong == null ? -1L : currentSong.getMediaId();
	}

	/**
	 * Waits for startup so clients do not read the initial 0.
	 */
	public final int getQueueSize() {
		waitForQueue();
		return queueSize;
	}

	public final boolean isPlaying() {
		MusicPlayer mp = player;
		return mp != null && mp.isPlaying();
	}

	public final int getQueuePosition() {
		return currentSong != null ? queuePosition : -1;
	}

	public final void refreshPlayer() {

		if (player != null) {
			player.applyPreferences();
		}
	}

	public final boolean canSwitch() {
		return switchFlag.enabled;
	}

	public final boolean hasQueue() {
		return playOrder.size() > 0;
	}

	/**
	 * Saves state and releases the player, then stops call listening and unregisters receivers. An
	 * IllegalArgumentException from any one unregister skips the ones after it.
	 */
	public final void unregisterAll() {
		savePlayState();
		if (player != null) {
			player.release();
		}
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);

		try {
			unregisterReceiver(commandReceiver);
			unregisterReceiver(mediaButtonReceiver);
			unregisterReceiver(mountReceiver);
			unregisterReceiver(audioFocusReceiver);
			volumeButtons.unregister(this);
		} catch (IllegalArgumentException e) {
			Logger.errorWithThrowable("PlaybackService", "Fail unregister receivers", e);
		}
		SessionState.getInstance(getApplicationContext()).markReady();
	}

	public final int getBufferProgress() {
		return player == null ? 0 : player.getLevel();
	}

	/**
	 * Becomes true once addSongs' provisional count matches the provider's count.
	 */
	public final boolean isQueueLoaded() {
		return playlist.getSongCount() == queueSize;
	}

	public final void reloadCurrentQueue() {
		notifyQueueUpdated(-1);
	}

	/**
	 * The "first song to play" extra travels back through commandReceiver to reloadQueue; -1 means
	 * none.
	 */
	private void notifyQueueUpdated(int nextTrack) {
		lastQueueUpdate = System.currentTimeMillis();
		Bundle extras = new Bundle();
		extras.putInt("first song to play", nextTrack);
		broadcastState("queue_updated", extras);
	}

	public final void addFiles(String[] songUris) {
		addSongs(songUris, -1);
	}

	/**
	 * queueSize rises by the full count at once and drops by the misses after the uris are
	 * resolved. If an add or open thread is still alive, the ids wait in pendingLists; otherwise a
	 * new addThread applies them.
	 */
	private void addSongs(final String[] songUris, final int playIndex) {
		if (songUris == null) {
			return;
		}
		if (songUris.length > 0) {
			PlaylistManager.setPlaylistTimestamp(getApplicationContext(), System.currentTimeMillis());
		}
		waitForQueue();
		queueSize += songUris.length;
		new Thread(new Runnable() {
			public void run() {
				final List<Long> ids = new ArrayList<Long>(songUris.length);
				int miss = PlaylistManager.collectSongIds(getApplicationContext(), songUris, ids);
				if (miss > 0) {
					sendBroadcast(new Intent("TRACK MISSING").putExtra("MISS TRACK COUNT", miss));
				}
				queueSize = queueSize - miss;
				if ((addThread != null && addThread.isAlive()) || (openThread != null && openThread.isAlive())) {
					synchronized (pendingLists) {
						pendingLists.add(ids);
					}
				} else {
					addLock.lock();
					try {
						addThread = new Thread(new Runnable() {
							public void run() {
								applyQueue(ids, playIndex);
							}
						});
						addThread.start();
					} finally {
						addLock.unlock();
					}
				}
			}
		}).start();
	}

	/**
	 * The queue is reopened before the ids are inserted, so the later reloadQueue from
	 * queue_updated counts the new rows. Each call drains one pending list through recursion, so
	 * the chain goes on while addEnabled stays true. A real playIndex ends queueRebuilding and,
	 * through queue_updated, starts that row.
	 */
	private void applyQueue(List<Long> songIds, int playIndex) {
		waitForQueue();
		openQueue(playlist.getSortOrder(), true, true);
		PlaylistManager.addToQueue(this, songIds, QueueManager.getSavedQueueId(this));
		synchronized (pendingLists) {
			if (pendingLists.size() > 0 && addEnabled) {
				applyQueue(pendingLists.remove(0), playIndex);
			}
		}
		if (playIndex != -1) {
			queueRebuilding = false;
		}
		notifyQueueUpdated(playIndex);
		broadcastState("queue save finished", null);
		if (stopWhenAdded) {
			stopSelf(startId);
		}
	}

	/**
	 * QueueManager tells queueListener about the new mode, which rebuilds playOrder.
	 */
	private void toggleShuffle() {
		playlist.toggleShuffleMode(this);
		Analytics.logEvent("shuffle");
	}

	private void toggleRepeat() {
		playlist.toggleRepeatMode(this);
		Analytics.logEvent("repeat");
	}

	private void showMessage(String text) {
		Intent notIntent = new Intent("show msg");
		notIntent.putExtra("msg", text);
		sendBroadcast(notIntent);
	}

	/**
	 * Rebuilds the player at the current offset with a forced new player so the equalizer can
	 * attach, and resumes if it was playing. switchFlag stays false until one second after the
	 * attempt, even when it fails.
	 */
	private synchronized void switchPlayer(final boolean playing) {
		synchronized (switchFlag) {
			commandExecutor.execute(new Runnable() {
				@Override
				public void run() {
					switchFlag.enabled = false;
					try {
						int playPos = player.getPosition();
						prepareSong(currentSong, playPos, true);
						if (playing) {
							playSong(currentSong, true, playPos);
						}
					} catch (Exception e) {
						Logger.errorWithThrowable("PlaybackService", "Fail switch music player ", e);
						handlePlayFailure();
					} finally {
						new Thread(new Runnable() {
							public void run() {
								try {
									Thread.sleep(1000L);
								} catch (InterruptedException e) {
									Logger.error("PlaybackService", "Fail wait sleep on swithc");
								}
								switchFlag.enabled = true;
							}
						}).start();
					}
				}
			});
		}
	}

	private PowerManager.WakeLock wakeLock;
	private VolumeButtonManager volumeButtons;

	@Override
	public IBinder onBind(Intent intent) {
		bound = true;
		return binder;
	}

	@Override
	public void onRebind(Intent intent) {
		bound = true;
	}

	/**
	 * Returning true makes the platform call onRebind on the next bind. The service stops only
	 * when not playing and not kept alive; while a loader runs, the stop is deferred through
	 * stopWhenDone or stopWhenAdded.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		bound = false;
		resumeOnPlug = false;
		if ((player == null || !player.isPlaying()) && !keepAlive) {
			if (openThread != null && openThread.isAlive()) {
				stopWhenDone = true;
			} else if (addThread != null && addThread.isAlive()) {
				stopWhenAdded = true;
			} else if (!pausedByCall && !resumeOnPlug) {
				stopSelf(startId);
			}
		}
		return true;
	}

	@Override
	public void onStart(final Intent intent, final int startId) {
		handleCommand(intent, startId);
	}

	/**
	 * START_STICKY lets the platform restart the service with a null intent, which handleCommand
	 * only records.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		handleCommand(intent, startId);
		return START_STICKY;
	}

	/**
	 * Runs on the main thread, unlike the receiver's executor path. A new start clears any
	 * deferred stop. "play" starts only when not playing and not held by the paused flag.
	 */
	private void handleCommand(final Intent intent, final int startId) {
		this.startId = startId;
		stopWhenDone = false;
		stopWhenAdded = false;
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		final String command = intent.getStringExtra("command");
		if ("next".equals(command) || "com.galrovex.nrg.player.servicecommand.next".equals(action)) {
			playNext(true);
		} else if ("previous".equals(command) || "com.galrovex.nrg.player.servicecommand.previous".equals(action)) {
			playPrevious();
		} else if ("togglepause".equals(command) || "com.galrovex.nrg.player.servicecommand.togglepause".equals(action)
				|| "com.galrovex.nrg.player.servicecommand.togglepause_leave_notification".equals(action)) {

			boolean fromPlayer = "com.galrovex.nrg.player.servicecommand.togglepause_leave_notification".equals(action);
			if (isPlaying()) {
				keepAlive = false;
				pause(fromPlayer);
			} else if (!paused) {
				play();
			}
		} else if ("pause".equals(command)) {
			resumeOnPlug = false;
			pause(false);
		} else if ("com.galrovex.nrg.player.servicecommand.repeat".equals(action)) {
			toggleRepeat();
		} else if ("com.galrovex.nrg.player.servicecommand.shuffle".equals(action)) {
			toggleShuffle();
		} else if ("stop".equals(command) || "com.galrovex.nrg.player.servicecommand.stop".equals(action)) {
			resumeOnPlug = false;
			keepAlive = false;
			pause(false);
		} else if ("play".equals(command)) {
			if (!paused && !isPlaying()) {
				play();
			}
		}
	}

	/**
	 * If onCreate is still running, only audio focus is abandoned. If the startup thread has not
	 * set queueReady, unregistering is left to that thread through destroyPending. Executors are
	 * shut down last, so later receiver and broadcast paths see isShutdown.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!starting) {
			if (queueReady) {
				unregisterAll();
			} else {
				destroyPending = true;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				PlayerFactory.getAudioManager().abandonAudioFocus(focusListener);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					audioManager.unregisterRemoteControlClient(remoteClient);
				}
			}
			volumeButtons.release(this);
			if (artworkLoader != null) {
				artworkLoader.stop();
			}
			wakeLock.release();
			Analytics.pause();
		} else {
			PlayerFactory.getAudioManager().abandonAudioFocus(focusListener);
		}
		preferences.unregisterOnSharedPreferenceChangeListener(prefListener);
		commandExecutor.shutdown();
		prefExecutor.shutdown();
		metaExecutor.shutdown();
		remoteExecutor.shutdown();
		playlist.removeListener(queueListener);
	}

	/**
	 * The shuffle order is stored only in shuffle mode with a non-empty order; otherwise an empty
	 * string is stored, which startup skips. Commits synchronously.
	 */
	private void savePlayState() {
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(PlaybackService.this).edit();
		saveSongPosition(ed, -1);
		if (playlist.getShuffleMode() == 0 || playOrder.size() <= 0) {
			ed.putString(getResources().getString(R.string.shuffle_queue_pref), "");
		} else {
			queueLock.lock();
			try {
				saveList(R.string.shuffle_queue_pref, ed, playOrder);
			} finally {
				queueLock.unlock();
			}
		}
		if (history.size() > 0) {
			saveList(R.string.history_pref, ed, history);
		} else {
			ed.putString(getResources().getString(R.string.history_pref), "");
		}
		ed.commit();
	}

	/**
	 * Always pushes queuePosition to QueueManager. A negative position is replaced by the player's
	 * current one. Example: no player and -1 writes no offset; no player and 0 writes 0.
	 */
	private void saveSongPosition(SharedPreferences.Editor ed, int position) {
		if (ed == null) {
			ed = PreferenceManager.getDefaultSharedPreferences(PlaybackService.this).edit();
		}
		playlist.setLastPlaylistPos(queuePosition);
		MusicPlayer exPlayer = player;
		if (exPlayer != null || position >= 0) {
			if (position < 0) {
				position = exPlayer.getPosition();
			}
			ed.putInt(getResources().getString(R.string.last_song_pos), position);
		}
		ed.commit();
	}

	/**
	 * Needs a non-empty list; both callers check. Example: [3,0,7] is stored as "3;0;7".
	 */
	private void saveList(int prefName, SharedPreferences.Editor ed, List<Integer> list) {
		synchronized (list) {
			StringBuilder strBuilder = new StringBuilder(String.valueOf(list.get(0)));
			for (int i = 1; i < list.size(); i++) {
				strBuilder.append(";").append(list.get(i));
			}
			ed.putString(getResources().getString(prefName), strBuilder.toString());
		}
	}

	public final void refreshWidgets() {
		if (currentSong != null) {
			EncodingUtils.convertTagEncoding(currentSong);
			widgetUpdater.updateWidgets(PlaybackService.this, "playstate");
		}
	}

	/**
	 * resetQueue clears the current queue and its loaders; addSongs then loads the ids in the
	 * background and plays startIdx when it finishes.
	 */
	public final synchronized void setQueue(final String selection, String[] songIds, int startIdx) {
		waitForQueue();
		resetQueue(false);
		if (!playlist.getSortOrder().equals(selection)) {
			playlist.setSortOrder(this, selection);
		}
		addSongs(songIds, startIdx);
	}

	/**
	 * The name is passed to findSongIdsByArtist. After applying, if stopLoaders did not cancel,
	 * one pending list is applied with play index 0, and a deferred stop runs.
	 */
	public final void loadPlaylist(final String name) {
		waitForQueue();
		stopLoaders();
		listLock.lock();
		try {
			listThread = new Thread(new Runnable() {
				public void run() {
					ArrayList<Long> songIds = SongDatabase.findSongIdsByArtist(PlaybackService.this, name);
					queueSize = songIds.size();
					applyQueue(songIds, -1);
					if (loadEnabled) {
						synchronized (pendingLists) {
							if (pendingLists.size() > 0) {
								applyQueue(pendingLists.remove(0), 0);
							}
						}
						if (stopWhenDone) {
							stopSelf(startId);
						}
					}
				}
			});
			listThread.start();
		} finally {
			listLock.unlock();
		}
	}

	/**
	 * Fills the queue on openThread. If stopLoaders cleared loadEnabled meanwhile, the thread
	 * returns without reloading; otherwise it reloads, applies one pending list and reports
	 * completion.
	 */
	public final void openPlaylist(final long listId) {
		waitForQueue();
		stopLoaders();
		if (QueueManager.getInstance(this).getQueueUri(this) == null) {
			return;
		}
		openLock.lock();
		try {
			openThread = new Thread(new Runnable() {
				public void run() {
					try {
						playlist.fillQueue(PlaybackService.this, listId);
						queueSize = playlist.getSongCount();
					} catch (Exception e) {
						Logger.errorWithThrowable("PlaybackService", "Fail open playlist", e);
					}
					if (!loadEnabled) {
						return;
					}
					reloadCurrentQueue();
					synchronized (pendingLists) {
						if (pendingLists.size() > 0) {
							applyQueue(pendingLists.remove(0), -1);
						}
					}
					broadcastState("queue save finished", null);

					if (stopWhenDone) {
						stopSelf(startId);
					}
				}
			});
			openThread.start();
		} finally {
			openLock.unlock();
		}
	}

	/**
	 * Each running loader is stopped by clearing its flag and polling every 100 ms until the
	 * thread ends, then the flag is restored. The loaders check the flags only at a few points, so
	 * the wait can last until they finish. Afterwards the queue, its count and the current song
	 * are all cleared.
	 */
	private void stopLoaders() {
		synchronized (pendingLists) {
			pendingLists.clear();
		}
		if (addThread != null && addThread.isAlive()) {
			addEnabled = false;
			while (addThread.isAlive()) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					Logger.errorWithThrowable("PlaybackService", "Interrupt sleep", e);
				}
			}
			addEnabled = true;
		}
		if (listThread != null && listThread.isAlive()) {
			loadEnabled = false;
			while (listThread.isAlive()) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					Logger.errorWithThrowable("PlaybackService", "Interrupt sleep", e);
				}
			}
			loadEnabled = true;
		}
		if (openThread != null && openThread.isAlive()) {
			loadEnabled = false;
			while (openThread.isAlive()) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					Logger.errorWithThrowable("PlaybackService", "Interrupt sleep", e);
				}
			}
			loadEnabled = true;
		}
		clearQueue(false);
		queueSize = 0;
		currentSong = null;
		playlist.clear(this);
	}

	/**
	 * Binder calls run on binder threads, not the main thread, and reach the service methods
	 * directly without waiting for a start command.
	 */
	public static final class PlaybackBinder extends IPlaybackService.Stub {
		PlaybackService service;

		public PlaybackBinder(PlaybackService s) {
			service = s;
		}

		@Override
		public final void stop() throws RemoteException {
			service.stopAndClear();
		}

		@Override
		public final void next() throws RemoteException {
			service.playNext(true);
		}

		@Override
		public final void prev(boolean fromUser) throws RemoteException {
			service.playPrevious();
		}

		@Override
		public final void setQueuePosition(int index) throws RemoteException {
			service.playQueuePosition(index);
		}

		@Override
		public final void playCurrent() throws RemoteException {
			// Plays the current row again from offset 0.
			service.playQueuePosition(service.queuePosition);
		}

		@Override
		public final void pause(boolean fromPlayer) throws RemoteException {
			service.pause(fromPlayer);
		}

		@Override
		public final void clearQueue() throws RemoteException {
			service.resetPlaylist();
		}

		@Override
		public final int getPosition() throws RemoteException {
			return service.getPlaybackPosition();
		}

		@Override
		public final int getDuration() throws RemoteException {
			return service.getDuration();
		}

		@Override
		public final String getCoverPath() throws RemoteException {
			return service.getCoverPath();
		}

		@Override
		public final void seek(int position) throws RemoteException {
			service.seekTo(position);
		}

		@Override
		public final boolean isPlaying() throws RemoteException {
			return service.isPlaying();
		}

		@Override
		public final void play() throws RemoteException {
			service.play();
		}

		@Override
		public final void openQueue(String selection, boolean keepSame) throws RemoteException {
			service.openQueue(selection, true, keepSame);
		}

		@Override
		public final int getQueuePosition() throws RemoteException {
			return service.getQueuePosition();
		}

		@Override
		public final String getTitle() throws RemoteException {
			return service.getTitle();
		}

		@Override
		public final String getPath() throws RemoteException {
			return service.getSongKey();
		}

		@Override
		public final void removeSong(int index, int songId) throws RemoteException {
			service.onSongRemoved(index, songId);
		}

		@Override
		public final String getArtist() throws RemoteException {
			return service.getArtist();
		}

		@Override
		public final String getGenre() throws RemoteException {
			return service.getGenre();
		}

		@Override
		public final String getAlbum() throws RemoteException {
			return service.getAlbum();
		}

		@Override
		public final boolean canSwitch() throws RemoteException {
			return service.canSwitch();
		}

		@Override
		public final boolean hasQueue() throws RemoteException {
			return service.hasQueue();
		}

		@Override
		public final void moveQueueItem(int startIndex, int endIndex) throws RemoteException {
			service.moveQueueItem(startIndex, endIndex);
		}

		@Override
		public final void refreshQueue() throws RemoteException {
			service.refreshQueue();
		}

		@Override
		public final int getRating() throws RemoteException {
			return service.getRating();
		}

		@Override
		public final int getQueueSize() throws RemoteException {
			return service.getQueueSize();
		}

		@Override
		public final int getSongNumber() throws RemoteException {
			return service.getSongNumber();
		}

		@Override
		public final long getSongId() throws RemoteException {
			return service.getSongId();
		}

		@Override
		public final void refreshWidgets() throws RemoteException {
			service.refreshWidgets();
		}

		@Override
		public final void addFiles(String[] songUris) throws RemoteException {
			service.addFiles(songUris);
		}

		@Override
		public final void openPlaylist(long listId, boolean autoplay) throws RemoteException {
			service.openPlaylist(listId);
		}

		@Override
		public final boolean isQueueLoaded() throws RemoteException {
			return service.isQueueLoaded();
		}

		@Override
		public final void loadPlaylist(String selection) throws RemoteException {
			service.loadPlaylist(selection);
		}

		@Override
		public final void setQueue(String selection, String[] songUris, int startIndex) throws RemoteException {
			service.setQueue(selection, songUris, startIndex);
		}

		@Override
		public final int getBufferProgress() throws RemoteException {
			int sessionId = service.getBufferProgress();

			return sessionId;
		}

		@Override
		public final void update() throws RemoteException {
		}

		@Override
		public final void refreshPlayer() throws RemoteException {
			service.refreshPlayer();
		}

		/**
		 * A mismatch between the player's effect support and the equalizer state needs a new
		 * player through switchPlayer; otherwise the current player only reloads its preferences.
		 */
		@Override
		public final void onEqualizerChanged(boolean on) {
			if (service.player != null) {
				if (service.player.supportsEffects() != service.equalizer.isEnabled()) {
					service.switchPlayer(service.isPlaying());
				} else {
					service.refreshPlayer();
				}
			}
		}

	}

	/**
	 * Loss pauses only while playing, with fromPlayer true, so the service and notification stay.
	 * Gain resumes only if the headset state is unchanged and under 15 s have passed. Example:
	 * regained 10 s later resumes; 20 s later stays paused.
	 */
	private final class AudioFocusReceiver extends BroadcastReceiver {

		private AudioFocusReceiver() {
		}

		@Override
		public final void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
			case "AudioNotificationsListener.AUDIOFOCUS_LOSS": {
				if (isPlaying()) {
					focusLostTime = System.currentTimeMillis();
					focusLost = true;
					headsetAtLoss = headsetPlugged;
					pause(true);
				}
				break;
			}
			case "AudioNotificationsListener.AUDIOFOCUS_GAIN": {
				if (focusLost) {
					focusLost = false;
					if (headsetPlugged == headsetAtLoss) {
						boolean timeLeft = System.currentTimeMillis() - focusLostTime < 15000L;
						if (timeLeft) {
							play();
						}
					}
				}
				break;
			}

			}
		}

	}

	/**
	 * Mode 1 removes the current index from playOrder so the current song does not come up again
	 * this round.
	 */
	private final class QueueEventHandler implements QueueManager.QueueListener {

		private QueueEventHandler() {
		}

		@Override
		public final void onShuffleModeChanged(int newMode) {

			switch (newMode) {
			case 0:
				// One slot past the end is left out, so every song of the queue is in the order.
				playOrder = shuffledOrder(playlist.getSongCount() + 1, playlist.getSongCount());
				break;
			case 1:
				if (playlist.getSongCount() > queuePosition && queuePosition >= 0) {
					queueLock.lock();
					try {
						playOrder.remove(new Integer(queuePosition));
					} finally {
						queueLock.unlock();
					}
				}
				break;
			}
			widgetUpdater.updateWidgets(PlaybackService.this, "meta");
		}

		@Override
		public final void onRepeatModeChanged(int newMode) {
			widgetUpdater.updateWidgets(PlaybackService.this, "meta");
		}

	}

	/**
	 * Holds four widget providers and passes each state tag to all of them.
	 */
	private final class WidgetUpdater {
		final ArrayList<WidgetProvider> providers = new ArrayList<WidgetProvider>();

		public WidgetUpdater() {
			providers.add(NrgPlayerWidgetProvider.getInstance());
			providers.add(NrgPlayerWidgetProvider4x3.getInstance());
			providers.add(NrgPlayerWidgetProvider4x2.getInstance());
			providers.add(NrgPlayerWidgetProviderLockscreen.getInstance());
		}

		public final void updateWidgets(PlaybackService s, String what) {
			for (WidgetProvider provider : providers) {
				provider.loadAlbumArt(s, what);
			}
		}

	}
}
