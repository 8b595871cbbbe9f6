/*
 * Runs the music player as an Android service. At creation it restores the saved queue, shuffle
 * order and play history on a background thread. It then prepares and plays songs through a
 * PlaybackPlayer built by PlayerFactory and saves position and queue state to shared preferences.
 * Control arrives through the ServiceBinder for bound clients, through start intents handled by
 * handleCommand, and through a broadcast receiver that pushes most playback commands onto a
 * single-thread executor. State such as queuePosition, playingSong, shuffleQueue and playHistory
 * is touched from the main thread, executor threads and ad hoc worker threads, with queueLock
 * guarding only edits of the shuffle list. After each change the service broadcasts its state to
 * the UI, home-screen widgets, the remote control client and the foreground notification.
 */
package com.galrovex.nrg.player.playback.logic.background;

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
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.galrovex.nrg.player.NrgApplication;
import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.ads.AdsManager;
import com.galrovex.nrg.player.control.ControlNotifier;
import com.galrovex.nrg.player.control.headset.MediaButtonIntentReceiver;
import com.galrovex.nrg.player.control.headset.RegistrationService;
import com.galrovex.nrg.player.control.volume.VolumeButtonManager;
import com.galrovex.nrg.player.control.widget.NrgPlayerWidgetProvider;
import com.galrovex.nrg.player.control.widget.NrgPlayerWidgetProvider4x2;
import com.galrovex.nrg.player.control.widget.NrgPlayerWidgetProvider4x3;
import com.galrovex.nrg.player.control.widget.NrgPlayerWidgetProviderLockscreen;
import com.galrovex.nrg.player.control.widget.WidgetProvider;
import com.galrovex.nrg.player.download.auto.AutoDownloader;
import com.galrovex.nrg.player.equalizer.model.EqualizerHelper;
import com.galrovex.nrg.player.library.artwork.cache.CoverCache;
import com.galrovex.nrg.player.library.files.store.MediaStoreHelper;
import com.galrovex.nrg.player.library.model.Song;
import com.galrovex.nrg.player.library.model.SongLibrary;
import com.galrovex.nrg.player.license.LicenseChecker;
import com.galrovex.nrg.player.playback.PlaybackAnalytics;
import com.galrovex.nrg.player.playback.logic.player.AudioFormats;
import com.galrovex.nrg.player.playback.logic.player.PlaybackPlayer;
import com.galrovex.nrg.player.playback.logic.player.PlayerFactory;
import com.galrovex.nrg.player.playback.logic.queue.PlaylistQueue;
import com.galrovex.nrg.player.playback.logic.tracking.PlaybackTracker;
import com.galrovex.nrg.player.playback.ui.LockScreenActivity2_0;
import com.galrovex.nrg.player.playback.ui.PlaybackActivity;
import com.galrovex.nrg.player.session.SessionTracker;
import com.galrovex.nrg.player.utils.AppLog;
import com.galrovex.nrg.player.utils.CacheUtils;
import com.galrovex.nrg.player.utils.DeviceUtils;
import com.galrovex.nrg.player.utils.ToggleFlag;
import com.galrovex.nrg.player.utils.db.MediaStoreContract;
import com.galrovex.nrg.player.utils.license.LicenseUtils;
import com.galrovex.nrg.skins.ui.dragndrop.DragSortListView;
import com.galrovex.nrg.skins.utils.ResultCallback;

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

/**
 * Core service class. Sends broadcasts to UI and widgets, in charge of general
 * player logic. Delegates actual playback logic like shuffle, repeat mode,
 * order to corresponding utility classes. Listens for useful system broadcasts
 * like storage eject or incoming call.
 */
public class PlaybackService extends Service {
    /**
     * Binder handed to every client in onBind; it keeps a reference back to this service and
     * forwards each AIDL call to it on the binder thread that delivered the call.
     */
    private final ServiceBinder serviceBinder = new ServiceBinder(this);
    /**
     * Start id of the most recent start command, passed to every stopSelf call; it stays -1 until
     * handleCommand has run once.
     */
    private int lastStartId = -1;

    /* SERVICE OBJECTS */
    private PowerManager.WakeLock wakeLock;

    /* SETTINGS */
    private SharedPreferences preferences;
    /**
     * When true, audio focus is requested while settings load and whenever the preference is
     * switched on, and abandoned when it is switched off.
     */
    private boolean pauseOnInterrupt;
    /**
     * Read by playNext at the end of a non-repeating sequential queue: when true the next
     * selection is tried before playback is finished.
     */
    private boolean endlessPlayback;
    /**
     * Set by pauseAndLeave from the headset preference. With setting 1 the headset-plug handler
     * resumes only if this is set, and pausePlayback starts the registration service when it is
     * set. Most start, stop and resume paths clear it.
     */
    private boolean resumeOnHeadset;
    /**
     * When true, a previous press more than three seconds into a song restarts that song instead
     * of stepping back.
     */
    private boolean prevButtonEnabled;
    private Resources resources;

    /* QUEUE AND PLAYLIST */
    private Lock queueLock = new ReentrantLock();

    /**
     * Worker threads that fill the queue from a playlist, from resolved song files and from a
     * search; clearQueueAndWait, addSongsAt and onUnbind check whether each is still alive.
     */
    private Thread playlistThread, songsThread, searchThread;
    /**
     * Queue indices still to be played in shuffle mode, consumed from the head by playNext;
     * structural edits go through queueLock.
     */
    private LinkedList<Integer> shuffleQueue = new LinkedList<Integer>();
    /**
     * Queue indices already played, newest on top; playPrevious pops from it in shuffle mode and
     * savePlayerState stores it bottom to top.
     */
    private Stack<Integer> playHistory = new Stack<Integer>();
    /**
     * Optional prepared shuffle order that loadPlaylist adopts instead of building a fresh one; it
     * is nulled once used and whenever the queue is cleared.
     */
    private LinkedList<Integer> shuffleSeed;
    /**
     * Song id lists that arrived while another fill thread was running; each finishing fill thread
     * takes the head of this list. Access is synchronized on the list itself.
     */
    private LinkedList<List<Long>> pendingSongLists = new LinkedList<List<Long>>();

    /* PLAYBACK TRACKER */
    private PlaybackTracker playbackTracker;

    /* BROADCASTING */
    private WidgetNotifier widgetNotifier = new WidgetNotifier();

    /* EXTERNAL SERVICES */
    private EqualizerHelper equalizerHelper;
    private PlaylistQueue playlistQueue;
    private SongLibrary songLibrary;
    private CoverCache coverCache;

    /* PLAYBACK */
    private PlayerFactory playerFactory = new PlayerFactory();
    private PlaybackPlayer playbackPlayer;
    private Song playingSong;
    /**
     * Index of the current song in the sorted queue cursor; loadPlaylist sets it to -1 briefly,
     * and getQueuePos reports -1 while no song is loaded.
     */
    private int queuePosition;
    /**
     * Song progress in milliseconds read back from preferences at startup and used to seek the
     * restored song.
     */
    private int savedSongPos;
    /**
     * Expected queue length, including songs still being added; isQueueComplete compares it with
     * the size the queue cursor reports.
     */
    private int queueSize;
    /**
     * Guards the read-modify-write updates of queueSize made by the add-songs and song-removed
     * paths.
     */
    private final Object queueSizeLock = new Object();
    private boolean userPaused;
    /**
     * Set when a focus-loss broadcast paused playback; it keeps pausePlayback from stopping the
     * service and lets focus gain resume.
     */
    private boolean pausedByFocus;
    /**
     * Set by onUnbind while a songs thread is still running, so finishAddingSongs stops the
     * service when it is done; every start command clears it.
     */
    private boolean stopAfterLoad;
    /**
     * True while a next or previous selection is being loaded; the "complete" broadcast handler
     * does not stop the service while it is set.
     */
    private boolean loadingSelection;
    /**
     * Becomes true once the background restore in onCreate has finished; waitForQueueReady polls
     * it before queue operations.
     */
    private boolean queueReady;
    /**
     * Set by playPrevious so that the song it starts is not pushed back onto playHistory; playSong
     * clears it.
     */
    private boolean skipHistoryPush;

    /**
     * Set by the "pause to resume" broadcast. While it is true, next and previous are ignored and
     * toggle and play commands do not resume. It is cleared when "resume if pause" leads to
     * playSong.
     */
    private boolean pausedToResume;

    private boolean startupDone;

    /* UI */
    private boolean bound;

    /* AUTO-STOP */
    private boolean resumeAfterCall;
    /**
     * headsetConnected follows plug and becoming-noisy broadcasts; headsetBeforeCall copies it
     * when a call starts, so the call-end handler can tell whether the headset changed during the
     * call.
     */
    private boolean headsetBeforeCall, headsetConnected;
    /**
     * Headset state and wall-clock time recorded at focus loss; focus gain resumes only if the
     * headset state matches and less than 15 seconds have passed.
     */
    private boolean headsetAtFocusLoss;
    private long focusLossTime;

    /* INITIAL SETUP */
    private boolean initializing;
    /**
     * Set by onDestroy when the restore thread has not finished yet; that thread then calls
     * saveAndStop itself right after setting queueReady.
     */
    private boolean stopWhenReady;
    /**
     * Set by onUnbind while a playlist thread is running, so the playlist or search thread stops
     * the service when it finishes; every start command clears it.
     */
    boolean stopPending;

    /* MISC */
    private int bufferSize;
    /**
     * Time of the last queue_updated broadcast sent by queueUpdate, used to drop non-forced
     * updates that come within two seconds of it.
     */
    private long lastNotifyTime;

    /* EXTERNAL RECEIVERS AND LISTENERS */
    private MediaButtonIntentReceiver mediaButtonReceiver = new MediaButtonIntentReceiver();
    private BroadcastReceiver mediaEjectReceiver;
    private AudioFocusReceiver audioFocusReceiver = new AudioFocusReceiver();
    private VolumeButtonManager volumeButtonManager;

    /**
     * Each single-thread executor runs its tasks one after another in submission order.
     * Remote-control updates, preference saves, playback commands and notification builds
     * therefore each keep their order without blocking the caller.
     */
    private ExecutorService remoteExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService asyncExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService commandExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService notificationExecutor = Executors.newSingleThreadExecutor();

    /* REMOTE CONTROL CLIENT */
    private RemoteControlClient remoteControlClient;
    private AudioManager audioManager;
    private ComponentName mediaButtonComponent;
    private BitmapFactory.Options bitmapOptions;
    /**
     * coverPath is the cover last sent to the remote control client; lastCoverPath is the cover
     * whose decoded bitmap is cached in coverBitmap for the notification.
     */
    private String coverPath;
    private Bitmap coverBitmap;
    private String lastCoverPath;

    private PlaylistQueue.ModeListener shuffleModeListener = new ShuffleModeListener();
    /* AUDIO FOCUS */
    private AudioFocusListener audioFocusListener;
    /**
     * Starts as true when the sticky headset intent at startup shows no headset. A connected-state
     * broadcast that arrives while it is false only sets it to true; one that arrives while it is
     * true goes on to the resume logic.
     */
    private boolean headsetOut;

    /**
     * True while no player switch is running; switchPlayerAsync sets it to false and a helper
     * thread sets it back one second after the switch ends.
     */
    private ToggleFlag switchFlag = new ToggleFlag(true);

    /**
     * Reports a control action to ControlNotifier: commands that came as a command extra count as
     * media-button presses, others are reported by label.
     */
    private static void sendControlCommand(boolean isMediaButton, String label) {
        if (isMediaButton)
            ControlNotifier.onMediaButton();
        else
            ControlNotifier.onCommand(label);
    }

    /**
     * Sets the calling executor thread to the platform's audio thread priority before it runs a
     * playback command.
     */
    private void setLowPriority() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
    }

    /**
     * AIDL stub exposed to bound clients; each method forwards to the service without checks of
     * its own and runs on the calling binder thread.
     */
    public static class ServiceBinder extends IPlaybackService.Stub {
        PlaybackService service;

        public ServiceBinder(PlaybackService service) {
            this.service = service;
        }

        @Override
        public void ping() throws RemoteException {
        }

        /**
         * Calls pausePlayer, which re-applies the audio effects on the current player; playback
         * keeps its state.
         */
        @Override
        public void updateEffects() throws RemoteException {
            service.pausePlayer();
        }

        @Override
        public void stop() throws RemoteException {
            service.stopPlayer();
        }

        @Override
        public void next() throws RemoteException {
            service.playNext(true);
        }

        @Override
        public void prev(boolean moveToBegin) throws RemoteException {
            // playPrevious itself chooses between restarting the song and stepping back, from the
            // prev-button setting and the current progress.
            service.playPrevious();
        }

        @Override
        public void playAt(int position) throws RemoteException {
            service.playAt(position);
        }

        @Override
        public void playCurrent() throws RemoteException {
            service.playCurrent();
        }

        @Override
        public void pause(boolean leaveNotification) throws RemoteException {
            service.pausePlayback(leaveNotification);
        }

        @Override
        public void clearQueue() throws RemoteException {
            service.resetQueue();
        }

        @Override
        public int getPosition() throws RemoteException {
            // Returns -1 when no player or no song is loaded, or when the player throws
            // IllegalStateException.
            return service.getCurrentPosition();
        }

        @Override
        public int getDuration() throws RemoteException {
            return service.getSongDuration();
        }

        @Override
        public String getCoverPath() throws RemoteException {
            // Returns the cover path of the playing song, or null when no song is loaded.
            return service.getPlayingPath();
        }

        @Override
        public void seekTo(int position) throws RemoteException {
            service.seekTo(position);
        }

        @Override
        public boolean isPlaying() throws RemoteException {
            return service.isPlaying();
        }

        @Override
        public void play() throws RemoteException {
            service.resume();
        }

        @Override
        public void loadQueue(String sortOrder, boolean savePlayingSong) throws RemoteException {
            // Rebuilds the queue in the given sort order and prepares the first song, unless the
            // playing song is kept and found again.
            service.loadPlaylist(sortOrder, true, savePlayingSong);
        }

        @Override
        public int getQueuePosition() throws RemoteException {
            return service.getQueuePos();
        }

        @Override
        public String getTitle() throws RemoteException {
            return service.getPlayingTitle();
        }

        @Override
        public String getFilePath() throws RemoteException {
            return service.getPlayingFile();
        }

        @Override
        public void removeQueueItem(int position, int songId) throws RemoteException {
            service.removeQueueItem(position, songId);
        }

        @Override
        public String getArtist() throws RemoteException {
            return service.getPlayingArtist();
        }

        @Override
        public String getExtra() throws RemoteException {
            return service.getPlayingExtra();
        }

        @Override
        public String getAlbum() throws RemoteException {
            return service.getPlayingAlbum();
        }

        @Override
        public boolean isSwitchComplete() throws RemoteException {
            // Returns true while no player switch runs; it stays false until about one second
            // after a switch finishes.
            return service.isSwitching();
        }

        @Override
        public boolean hasShuffleQueue() throws RemoteException {
            return service.hasShuffleQueue();
        }

        @Override
        public void moveQueueItem(int from, int to) throws RemoteException {
            service.moveQueueItem(from, to);
        }

        @Override
        public void refreshQueue() throws RemoteException {
            service.refreshQueue();
        }

        @Override
        public int getRating() throws RemoteException {
            // Returns the rating of the playing song, or -1 when none is loaded.
            return service.getPlayingTrack();
        }

        @Override
        public int getQueueSize() throws RemoteException {
            // May block for up to about 4.8 seconds while the startup restore is still running.
            return service.getQueueSize();
        }

        @Override
        public int getIndex() throws RemoteException {
            return service.getPlayingIndex();
        }

        @Override
        public long getId() throws RemoteException {
            return service.getPlayingId();
        }

        @Override
        public void reloadCover() throws RemoteException {
            service.reloadCover();
        }

        @Override
        public void addSongs(String[] songs) throws RemoteException {
            service.addSongs(songs);
        }

        @Override
        public void openPlaylist(long playlistId, boolean forceSave) throws RemoteException {
            service.openPlaylist(playlistId, forceSave);
        }

        @Override
        public boolean isQueueComplete() throws RemoteException {
            return service.isQueueComplete();
        }

        @Override
        public void search(String query) throws RemoteException {
            service.startSearch(query);
        }

        @Override
        public void setQueueAndPlay(String sortOrder, String[] files, int firstSongToPlay) throws RemoteException {
            service.setQueueAndPlay(sortOrder, files, firstSongToPlay);
        }

        @Override
        public int getAudioSessionId() throws RemoteException {
            return service.getAudioSessionId();
        }

        @Override
        public void switchPlayer(boolean enable) {
            service.switchPlayer(enable);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stays true if storage is missing, which tells onDestroy that receivers, executors and
        // the wake lock were never set up.
        initializing = true;

        AdsManager.init(this);

        // With checks enabled, an install that is not licensed gets the trial broadcast; with
        // checks disabled a license check is started.
        if (LicenseUtils.isCheckEnabled()) {
            if (!LicenseChecker.isLicensed(this))
                sendTrialBroadcast();
        } else
            LicenseChecker.checkLicense(this);
        resources = getResources();
        SessionTracker.onServiceCreated(this);
        // PlayerFactory keeps the audio manager statically; requestAudioFocus, the preference
        // listener and onDestroy read it back from there.
        PlayerFactory.setAudioManager((AudioManager) getSystemService(AUDIO_SERVICE));
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        loadSettings();
        // Without mounted storage the service asks the UI to show a message and stops;
        // initializing stays true on this path.
        if (!DeviceUtils.isStorageMounted()) {
            showMessage(resources.getString(R.string.insert_sd_card));
            stopSelf(lastStartId);
        } else {
            /* Register to audio manager */
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            mediaButtonComponent = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
            initVolumeButtons();
            // RemoteControlClient is only available from API level 14.
            if (Build.VERSION.SDK_INT >= 14) {
                registerRemoteClient();
            }

            /* Restore last queue */
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Headset setting 2 starts the registration service on every service start;
                    // the preference defaults to "1".
                    if (Integer.valueOf(preferences.getString(getResources().getString(R.string.headset_plugin_pref),
                            String.valueOf(1))) == 2) {
                        Intent serviceIntent = new Intent();
                        serviceIntent.setClassName(getPackageName(), RegistrationService.class.getName());
                        startService(serviceIntent);
                    }
                    // -1 means there is no current playlist; the service then shows the storage
                    // message and stops without loading anything.
                    if (PlaylistQueue.getCurrentPlaylistId(PlaybackService.this) == -1) {
                        showMessage(resources.getString(R.string.insert_sd_card));
                        stopSelf(lastStartId);
                    } else {
                        // Rebuilds the queue without preparing a first song and without keeping a
                        // playing song.
                        if (PlaylistQueue.getCurrentPlaylistId(PlaybackService.this) == PlaylistQueue
                                .getCurrentPlaylistId(PlaybackService.this))
                            loadPlaylist(playlistQueue.getSortOrder(), false, false);
                        else
                            playlistQueue.switchPlaylist(PlaybackService.this,
                                    PlaylistQueue.getCurrentPlaylistId(PlaybackService.this));

                        // A negative stored position is clamped to 0, and the last song is then
                        // prepared at its saved progress.
                        queuePosition = preferences.getInt(resources.getString(R.string.last_playlist_pos), 0);
                        queuePosition = queuePosition >= 0 ? queuePosition : 0;
                        savedSongPos = preferences.getInt(resources.getString(R.string.last_song_pos), 0);
                        restoreLastSong(queuePosition, savedSongPos);
                        // The saved shuffle order is a ";"-joined list that replaces the order
                        // loadPlaylist just built: "3;0;2" becomes [3, 0, 2]. An empty string
                        // keeps the fresh order.
                        String shuffleString = preferences.getString(resources.getString(R.string.shuffle_queue_pref),
                                "");
                        if (!"".equals(shuffleString)) {
                            String[] shuffleArray = shuffleString.split(";");
                            shuffleSeed = new LinkedList<Integer>();
                            for (String songId : shuffleArray)
                                shuffleSeed.add(Integer.parseInt(songId));
                            shuffleQueue = shuffleSeed;
                            shuffleSeed = null;
                        }
                        // History entries are pushed in their stored order, so the last saved
                        // entry ends up on top; entries that fail to parse are logged and skipped.
                        String historyString = preferences.getString(getResources().getString(R.string.history_pref),
                                "");
                        if (!"".equals(historyString)) {
                            String[] historyArray = historyString.split(";");
                            for (String songId : historyArray)
                                try {
                                    playHistory.push(Integer.parseInt(songId));
                                } catch (NumberFormatException nfe) {
                                    AppLog.error("PlaybackService", "Fail add " + songId + " to history", nfe);
                                }
                        }
                        // Call-state changes pause playback during calls and may resume it
                        // afterwards through phoneStateListener.
                        TelephonyManager tmgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                        tmgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                        // Registering a null receiver returns the last sticky headset-plug intent;
                        // no intent, or state 0, counts as unplugged.
                        Intent headsetStickyIntent = registerReceiver(null, new IntentFilter(
                                Intent.ACTION_HEADSET_PLUG));
                        headsetOut = headsetStickyIntent == null
                                || headsetStickyIntent.getIntExtra("state", 0) == 0;
                        headsetConnected = !headsetOut;
                        // The command, volume, media-button, storage and audio-focus receivers are
                        // registered only after the queue has been restored; saveAndStop
                        // unregisters the same set.
                        registerCommandReceiver();
                        // volume buttons
                        volumeButtonManager.register(PlaybackService.this);
                        registerMediaButtonReceiver();
                        registerStorageReceiver();
                        audioFocusReceiver.register(PlaybackService.this);
                        // Publishes the restored song to the UI, widgets and remote control before
                        // the queue is marked ready.
                        broadcastState("meta");
                        notifyPlayerState("com.android.music.metachanged");
                        playlistQueue.addModeListener(shuffleModeListener);

                        // Releases callers waiting in waitForQueueReady; if onDestroy already ran,
                        // stopWhenReady makes this thread carry out the deferred shutdown.
                        queueReady = true;
                        if (stopWhenReady)
                            saveAndStop();
                    }
                }
            }).start();

            /* Create a wake lock */
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            // Not reference counted, so the single release in onDestroy frees the lock however
            // many timed acquires the completion listener made.
            wakeLock.setReferenceCounted(false);

            // Cleared on the main thread while the restore thread may still be running; onDestroy
            // uses queueReady to handle that window.
            initializing = false;
        }
    }

    private void registerMediaButtonReceiver() {
        // Priority 1000 places this receiver ahead of lower-priority receivers when media-button
        // broadcasts are delivered in order.
        IntentFilter mediaFilter = new IntentFilter();
        mediaFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
        mediaFilter.setPriority(1000);
        registerReceiver(mediaButtonReceiver, mediaFilter);
    }

    private void registerCommandReceiver() {
        // Several of these actions are sent by this service itself through broadcastState, such as
        // "complete", "queue_updated" and "force update queue", so the receiver also reacts to the
        // service's own state changes.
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
    }

    private void initVolumeButtons() {
        // The volume-button callback steps tracks only while something is playing or a client is
        // bound.
        volumeButtonManager = new VolumeButtonManager(this);
        volumeButtonManager.start(this);
        volumeButtonManager.setCallback(new VolumeButtonManager.Callback() {
            @Override
            public void onNext() {
                if (isActive())
                    playNext(true);
            }

            @Override
            public void onPrevious() {
                if (isActive())
                    playPrevious();
            }

            @Override
            public boolean isActive() {
                return isPlaying() || bound;
            }
        });
    }

    private void registerRemoteClient() {
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mediaButtonComponent);

        // The PendingIntent targets MediaButtonIntentReceiver by component, so transport keys from
        // the remote control reach that receiver.
        remoteControlClient = new RemoteControlClient(PendingIntent.getBroadcast(this, 0, mediaButtonIntent,
                PendingIntent.FLAG_UPDATE_CURRENT));
        audioManager.registerRemoteControlClient(remoteControlClient);

        int flags = RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_STOP | RemoteControlClient.FLAG_KEY_MEDIA_NEXT;

        // From API 18 the client also reports the playback position and accepts seek requests,
        // which go to getCurrentPosition and seekTo.
        if (android.os.Build.VERSION.SDK_INT >= 18) {
            flags |= RemoteControlClient.FLAG_KEY_MEDIA_POSITION_UPDATE;

            remoteControlClient.setOnGetPlaybackPositionListener(new RemoteControlClient.OnGetPlaybackPositionListener() {
                @Override
                public long onGetPlaybackPosition() {
                    return getCurrentPosition();
                }

            });
            remoteControlClient.setPlaybackPositionUpdateListener(new RemoteControlClient.OnPlaybackPositionUpdateListener() {

                @Override
                public void onPlaybackPositionUpdate(long newPositionMs) {
                    seekTo((int) newPositionMs);
                }

            });
        }
        remoteControlClient.setTransportControlFlags(flags);

    }

    /**
     * Chooses the update by action. Play-state and position actions update the state, with
     * position from API 18. Metadata actions push artist, album, title, duration and cover, then
     * the state. Other actions change nothing, and each client call only logs its failure.
     */
    private void updateRemoteState(String what) {
        int playState = RemoteControlClient.PLAYSTATE_PAUSED;
        if (isPlaying())
            playState = RemoteControlClient.PLAYSTATE_PLAYING;

        if (Build.VERSION.SDK_INT >= 18
                && (what.equals("com.android.music.playstatechanged") || what.equals("positionchanged"))) {
            try {
                remoteControlClient.setPlaybackState(playState, getCurrentPosition(), 1.f);
            } catch (Exception e) {
                AppLog.error("PlaybackService", "Fail to set playback state for remote control client", e);
            }
        } else if (what.equals("com.android.music.playstatechanged")) {
            try {
                remoteControlClient.setPlaybackState(playState);
            } catch (Exception e) {
                AppLog.error("PlaybackService", "Fail to set playback state for remote control client", e);
            }
        } else if (what.equals("com.android.music.metachanged")) {
            try {
                remoteControlClient.editMetadata(false).putString(MediaMetadataRetriever.METADATA_KEY_ARTIST,
                        getPlayingArtist()).putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, getPlayingArtist())
                        .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, getPlayingAlbum())
                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, getPlayingTitle())
                        .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, getSongDuration()).apply();
                updateRemoteCover();
            } catch (Exception e) {
                AppLog.error("PlaybackService", "Fail to set data to remote control client", e);
            }
            if (Build.VERSION.SDK_INT >= 18) {
                try {
                    remoteControlClient.setPlaybackState(playState, getCurrentPosition(), 1.f);
                } catch (Exception e) {
                    AppLog.error("PlaybackService", "Fail to set playback state for remote control client", e);
                }
            }
        }
    }

    /**
     * Synchronized on the service, so it excludes the other synchronized methods while
     * bitmapOptions is reused. The cover is decoded only when its path differs from the one last
     * sent.
     */
    private synchronized void updateRemoteCover() {
        Song currentSong = playingSong;
        if (currentSong == null)
            return;

        if (coverPath == null || !coverPath.equals(currentSong.getCoverPath())) {
            if (bitmapOptions == null) {
                bitmapOptions = new BitmapFactory.Options();
                bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmapOptions.inDither = false;
            }
            // The first decode pass reads only the image bounds into bitmapOptions.
            bitmapOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(currentSong.getCoverPath(), bitmapOptions);

            // Halves each side, then divides by 500. For a 2400x1600 image: 1200/500 = 2 and
            // 800/500 = 1, max 2, plus one gives 3. An image of 1000 pixels or less per side gives
            // 0, which BitmapFactory treats as no subsampling.
            int nextWidth = bitmapOptions.outWidth >> 1;
            int nextHeight = bitmapOptions.outHeight >> 1;
            int sampleSize = Math.max(nextWidth / 500, nextHeight / 500);

            if (sampleSize > 0)
                sampleSize += 1;
            bitmapOptions.inSampleSize = sampleSize;
            bitmapOptions.inJustDecodeBounds = false;

            // The path is recorded before decoding, so a cover that fails to decode is not tried
            // again until the song's cover path changes.
            coverPath = currentSong.getCoverPath();
            Bitmap remoteCoverBitmap = null;
            // Running out of memory here is logged, and a null bitmap is then sent to the client.
            try {
                remoteCoverBitmap = BitmapFactory.decodeFile(currentSong.getCoverPath(), bitmapOptions);
            } catch (OutOfMemoryError oom) {
                AppLog.error("PlaybackService", "Fail to set cover to remote control", oom);
            }
            setRemoteCover(remoteCoverBitmap);
        }
    }

    private void setRemoteCover(Bitmap remoteCoverBitmap) {
        try {
            remoteControlClient.editMetadata(false)
                    .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, remoteCoverBitmap).apply();
        } catch (NullPointerException npe) {
            AppLog.error("PlaybackService", "Fail to set cover bitmap to remote control client", npe);
        }
    }

    /**
     * Sends the "complete app" action limited to this package.
     */
    private void sendTrialBroadcast() {
        Intent trialIntent = new Intent("complete app");
        trialIntent.setPackage(getPackageName());
        sendBroadcast(trialIntent);
    }

    /**
     * Prepares, without playing, the song at curPos seeked to curSongPos; a position past the end
     * is ignored, and a missing song or a prepare failure sends "play failed".
     */
    private void restoreLastSong(int curPos, int curSongPos) {
        if (curPos < playlistQueue.getSize()) {
            Song newPlayingSong = songAt(curPos);
            if (newPlayingSong == null)
                onPlayFailed();
            else
                try {
                    prepareSong(newPlayingSong, curSongPos);
                } catch (Exception e) {
                    AppLog.error("PlaybackService", "Error while init last song", e);
                    onPlayFailed();
                }
        }
    }

    /**
     * Fetches the singletons used by playback and reads the cached settings; onCreate calls it
     * before the restore thread starts, which relies on playlistQueue being set.
     */
    private void loadSettings() {
        playbackTracker = PlaybackTracker.getInstance(this);
        prevButtonEnabled = preferences.getBoolean(resources.getString(R.string.settings_prev_button_pref), false);
        // The buffer size is stored as a string preference and parsed to an int, falling back to
        // the default resource string.
        bufferSize = Integer.parseInt(preferences.getString(resources.getString(R.string.buffer_size_pref),
                resources.getString(R.string.buffer_size_default)));
        equalizerHelper = EqualizerHelper.getInstance(this);
        playlistQueue = PlaylistQueue.getInstance(this);
        songLibrary = SongLibrary.getInstance(this);
        coverCache = CoverCache.getInstance(this);

        pauseOnInterrupt = preferences.getBoolean(
                resources.getString(R.string.pause_playback_on_interrupt_pref), true);
        if (pauseOnInterrupt)
            requestAudioFocus();
        endlessPlayback = preferences.getBoolean(
                resources.getString(R.string.nrg_settings_advanced_endlessPlayback_key), true);
        preferences.registerOnSharedPreferenceChangeListener(prefsListener);

        // Registers the media button receiver component with the audio manager when DeviceUtils
        // allows it; a NullPointerException here is only logged.
        if (DeviceUtils.isMediaButtonEnabled(this)) {
            try {
                AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                mAudioManager.registerMediaButtonEventReceiver(new ComponentName(this, MediaButtonIntentReceiver.class));
            } catch (NullPointerException npe) {
                AppLog.error("PlaybackService", "Fail to register media button event receiver", npe);
            }
        }
    }

    /**
     * Creates a new focus listener each time and requests permanent focus for the music stream.
     */
    private void requestAudioFocus() {
        audioFocusListener = new AudioFocusListener();
        PlayerFactory.getAudioManager().requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            String bufferSizePref = resources.getString(R.string.buffer_size_pref);
            if (CacheUtils.isCoverKey(key)) {
                reloadCover();
            } else if (bufferSizePref.equals(key)) {
                bufferSize = Integer.parseInt(preferences.getString(bufferSizePref,
                        resources.getString(R.string.buffer_size_default)));
            } else if (resources.getString(R.string.settings_prev_button_pref).equals(key)) {
                prevButtonEnabled = preferences.getBoolean(resources.getString(R.string.settings_prev_button_pref),
                        false);
            } else if (resources.getString(R.string.pause_playback_on_interrupt_pref).equals(key)) {
                if (Build.VERSION.SDK_INT >= 8) {
                    pauseOnInterrupt = preferences.getBoolean(
                            resources.getString(R.string.pause_playback_on_interrupt_pref), true);
                    if (pauseOnInterrupt) {
                        if (audioFocusListener == null)
                            audioFocusListener = new AudioFocusListener();
                        PlayerFactory.getAudioManager().requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                                AudioManager.AUDIOFOCUS_GAIN);
                    } else
                        PlayerFactory.getAudioManager().abandonAudioFocus(audioFocusListener);
                }
            } else if (resources.getString(R.string.nrg_settings_advanced_endlessPlayback_key).equals(key)) {
                endlessPlayback = preferences.getBoolean(key, true);
            }
        }
    };

    /**
     * Clears queue state, applies the sort order and counts the rows to get the queue size. The
     * shuffle order comes from shuffleSeed or is built fresh, leaving out index 0. With
     * savePlayingSong the current song's row is looked up again. If it is not found and initFirst
     * is set, the song at index 0 is prepared but not started.
     */
    private void loadPlaylist(String sortOrder, boolean initFirst, boolean savePlayingSong) {
        clearQueue(savePlayingSong);
        if (PlaylistQueue.getInstance(this).getUri(this) != null) {
            if (sortOrder == null) {
                sortOrder = "order_number ASC,song_title COLLATE NOCASE ASC";
            }
            if (!sortOrder.equals(playlistQueue.getSortOrder())) {
                playlistQueue.setSortOrder(this, sortOrder);
            }

            Cursor playlistCursor = searchSongs(playlistQueue.getSortOrder());
            // A null or closed cursor means the queue cannot be read, and the service stops.
            if (playlistCursor == null || playlistCursor.isClosed()) {
                stopSelf(lastStartId);
                return;
            } else {
                try {
                    // The cursor only supplies the row count here; it is closed even if setting
                    // the size throws.
                    playlistQueue.setSize(playlistCursor.getCount());
                } finally {
                    playlistCursor.close();
                }
            }
            queueSize = playlistQueue.getSize();
            queuePosition = -1;
            if (shuffleSeed != null) {
                shuffleQueue = shuffleSeed;
                shuffleSeed = null;
            } else
                shuffleQueue = buildShuffleList(playlistQueue.getSize(), 0);

            boolean isPreviousPlayingSongExists = false;
            if (savePlayingSong && playingSong != null) {
                isPreviousPlayingSongExists = restorePlayingSongPosition();
            }
            // With no restored index, queuePosition is still -1 here and becomes 0.
            queuePosition = queuePosition >= 0 ? queuePosition : 0;

            if (!isPreviousPlayingSongExists && initFirst) {
                try {
                    playPosition(queuePosition);
                    notifyPlayerState("playstate");
                } catch (Exception e) {
                    AppLog.error("PlaybackService", "Error while prepare " + queuePosition + " song on position in playlist", e);
                    onPlayFailed();
                }
            }
        }
    }

    /**
     * Queries the current queue URI with the given order. The caller owns the returned cursor,
     * which may be null, and must close it.
     */
    public Cursor searchSongs(final String sortOrder) {
        Cursor cursor = getContentResolver().query(PlaylistQueue.getInstance(this).getUri(this),
                MediaStoreContract.PROJECTION, null, null, sortOrder);
        return cursor;
    }

    /**
     * Scans the queue cursor for the row whose song id and order number both equal the playing
     * song's, so a song listed twice is matched at its own entry. On a match queuePosition becomes
     * that row's index. Any exception is logged and counts as not found.
     */
    private boolean restorePlayingSongPosition() {
        Cursor playlistCursor = getPlaylistCursor();
        try {
            int originalIdIndex = playlistCursor.getColumnIndex("song_id");
            int orderNumIndex = playlistCursor.getColumnIndex("order_number");
            playlistCursor.moveToFirst();
            while (!playlistCursor.isAfterLast()) {
                if (playingSong.getId() == playlistCursor.getLong(originalIdIndex)
                        && playingSong.getOrderNumber() == playlistCursor.getLong(orderNumIndex)) {
                    queuePosition = playlistCursor.getPosition();
                    return true;
                }
                playlistCursor.moveToNext();
            }
        } catch (Exception ex) {
            AppLog.error("PlaybackService", "Fail set previous playing song", ex);
        } finally {
            if (playlistCursor != null)
                playlistCursor.close();
        }
        return false;
    }

    /**
     * Every queue cursor uses the queue's current sort order, so its row indexes line up with
     * queuePosition.
     */
    private Cursor getPlaylistCursor() {
        return searchSongs(playlistQueue.getSortOrder());
    }

    /**
     * For a valid exclude index, returns every other index from 0 to size-1 in random order; a
     * queue of zero or one songs gives an empty list.
     */
    private static LinkedList<Integer> buildShuffleList(int size, int exclude) {
        LinkedList<Integer> shuffledList = new LinkedList<Integer>();
        if (size > 1) {
            final int[] shuffledArray = shuffleIndices(size, exclude);
            for (int i = 0; i < shuffledArray.length; i++)
                shuffledList.add(shuffledArray[i]);
        }
        return shuffledList;
    }

    /**
     * Fills the array with 0..size-2, then writes the top index size-1 into slot exclude, so the
     * indices other than exclude remain. For size 4 and exclude 1, [0,1,2] becomes [0,3,2] before
     * the Fisher-Yates shuffle. If exclude is size-1 the array already lacks it. buildShuffleList
     * only calls this with size above one.
     */
    private static int[] shuffleIndices(int size, int exclude) {
        int[] array = new int[size - 1];
        for (int i = 0; i < array.length; i++)
            array[i] = i;

        if (exclude > -1 && exclude < array.length)
            array[exclude] = size - 1;

        Random rand = new Random();
        for (int currentIndex = array.length - 1; currentIndex > 0; currentIndex--) {
            int nextIndex = rand.nextInt(currentIndex + 1);
            swap(array, currentIndex, nextIndex);
        }
        return array;
    }

    /**
     * Fisher-Yates shuffle of the list in place; a null element makes unboxing throw, which is
     * logged and leaves the list partly shuffled.
     */
    private void shuffleInPlace(LinkedList<Integer> mShuffleList) {
        Random rand = new Random();
        try {
            for (int currentIndex = mShuffleList.size() - 1; currentIndex > 0; currentIndex--) {
                int nextIndex = rand.nextInt(currentIndex + 1);
                int tmp = mShuffleList.get(currentIndex);
                mShuffleList.set(currentIndex, mShuffleList.get(nextIndex));
                mShuffleList.set(nextIndex, tmp);
            }
        } catch (NullPointerException npe) {
            AppLog.error("PlaybackService", "Fail shuffle playlist", npe);
        }
    }

    private static void swap(int[] array, int firstIndex, int secondIndex) {
        int temp = array[secondIndex];
        array[secondIndex] = array[firstIndex];
        array[firstIndex] = temp;
    }

    /**
     * Sets the position and prepares that song without starting it; an empty queue leaves
     * everything unchanged.
     */
    public void playPosition(int position) throws Exception {
        if (playlistQueue.getSize() > 0) {
            playlistQueue.setPosition(position);
            queuePosition = position;
            prepareSong(songAt(position), 0);
        }
    }

    private void broadcastState(String what) {
        sendQueueBroadcast(what, null);
    }

    /**
     * Every queue broadcast carries the current queuePosition as "position", and the widgets are
     * told about the same action.
     */
    private void sendQueueBroadcast(String what, Bundle args) {
        Intent i = new Intent(what);
        if (args != null)
            i.putExtras(args);
        i.putExtra("position", queuePosition);
        sendBroadcast(i);
        widgetNotifier.notifyWidgets(this, what);
    }

    /**
     * Sends the sticky metadata copy when needsSamsungWorkaround returns true, and turns
     * play-state changes into a "playstate" broadcast. The remote control client is updated on
     * remoteExecutor, so updates keep their order. After shutdown or a rejection the update runs
     * on the calling thread.
     */
    private void notifyPlayerState(final String what) {
        if (needsSamsungWorkaround())
            sendStickyMetadata(what);
        if ("com.android.music.playstatechanged".equals(what)) {
            broadcastState("playstate");
        }

        if (!remoteExecutor.isShutdown())
            try {
                remoteExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        updateRemoteState(what);
                    }
                });
            } catch (RejectedExecutionException ree) {
                AppLog.error("PlaybackService", "Fail to notify remote controller in background thread", ree);
                updateRemoteState(what);
            }
        else
            updateRemoteState(what);
    }

    /**
     * Returns true on API 21 and later, and on any device whose lowercased manufacturer differs
     * from the name compared here; a null manufacturer counts as different.
     */
    private boolean needsSamsungWorkaround() {
        String manufacturer = android.os.Build.MANUFACTURER;
        boolean samsungDevice = false;
        if (manufacturer != null)
            samsungDevice = "samsung".equals(manufacturer.toLowerCase());
        return Build.VERSION.SDK_INT >= 21 || !samsungDevice;
    }

    /**
     * Sticky broadcast of the playing song's id, artist, album and title, with "playing" as the
     * string "true" or "false"; nothing is sent while no song is loaded.
     */
    private void sendStickyMetadata(String action) {
        Song song = playingSong;
        if (song != null) {
            Intent i = new Intent(action);
            boolean isPlaying = isPlaying();
            i.putExtra("id", song.getId());
            i.putExtra("artist", song.getArtist());
            i.putExtra("album", song.getAlbum());
            i.putExtra("track", song.getTitle());
            i.putExtra("playing", String.valueOf(isPlaying));
            sendStickyBroadcast(i);
        }
    }

    /**
     * Stops playback, saving the current progress, and publishes the change to the UI and the
     * remote control.
     */
    public void onStorageEjected(String storagePath) {
        stopPlayer();
        broadcastState("meta");
        notifyPlayerState("com.android.music.metachanged");
    }

    /**
     * Registers only once. The file data scheme is needed because eject and mount intents carry a
     * file URI, and a filter without a scheme does not match them. On eject the service also
     * stops.
     */
    public void registerStorageReceiver() {
        if (mediaEjectReceiver == null) {
            mediaEjectReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                        onStorageEjected(intent.getData().getPath());
                        stopSelf(lastStartId);
                    } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                        broadcastState("meta");
                        notifyPlayerState("com.android.music.metachanged");
                    }
                }
            };
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            iFilter.addDataScheme("file");
            registerReceiver(mediaEjectReceiver, iFilter);
        }
    }

    /**
     * True for 0 <= pos < queue size.
     */
    private boolean isValidPosition(int pos) {
        return pos >= 0 && pos < playlistQueue.getSize();
    }

    /**
     * Prepares the song unless resuming, starts the player and saves player state, then broadcasts
     * and informs the tracker. The notification is updated only if play() reported success, and
     * preferences are saved asynchronously with seekTo as the progress. Any exception along the
     * way sends "play failed".
     */
    private void playSong(Song song, boolean resume, final int seekTo) {
        if (!LicenseChecker.isTrialVersion() && (resume || !startupDone || !NrgApplication.isActivityVisible()))
            startupDone = true;

        if (song == null)
            onPlayFailed();
        else
            try {
                /* Prepare data source */
                resumeOnHeadset = false;
                // Starting playback clears both the headset-resume state and the pause-to-resume
                // state.
                pausedToResume = false;
                if (!resume)
                    prepareSong(song, seekTo);

                /* Start playing */
                boolean playSuccess = playbackPlayer.play();
                // savePlayerState writes the shuffle order and history synchronously with commit.
                savePlayerState();

                /* Broadcast states */
                broadcastState("meta");
                notifyPlayerState("com.android.music.playstatechanged");
                // notify playback tracker
                if (resume)
                    playbackTracker.onResume(this, playingSong, getCurrentPosition());
                else
                    playbackTracker.onPlay(this, playingSong, getCurrentPosition());

                /* Notification */
                if (playSuccess)
                    updateNotification();

                /* Update preferences */
                runAsync(new Runnable() {
                    @Override
                    public void run() {
                        // Passing seekTo stores that value, not the player's position, as the
                        // saved progress; most callers pass 0.
                        savePrefs(null, seekTo);
                    }
                });

                /* Add the song to history unless it was just taken from there */
                if (!skipHistoryPush
                        && (playHistory.isEmpty() || (playHistory.peek() != null && queuePosition != playHistory.peek()))) {
                    // The current index is pushed unless it is already on top or playPrevious
                    // asked to skip. Above 100 entries the oldest entry, index 0 of the Stack, is
                    // dropped first, so the history holds at most 101 entries.
                    if (playHistory.size() > 100) {
                        playHistory.remove(0);
                    }
                    playHistory.push(queuePosition);
                } else
                    skipHistoryPush = false;

                // Send equalizer settings to analytics
                if (!resume)
                    PlaybackAnalytics.trackEqualizer(equalizerHelper.getType(),
                            AudioFormats.Format.fromCode(song.getFormat()).title, equalizerHelper.preset,
                            equalizerHelper.getBandLevels(), equalizerHelper.getPreamp());

            } catch (Exception ex) {
                AppLog.error("PlaybackService", "Failed play song", ex);
                onPlayFailed();
            }
    }

    /**
     * Drops the task without notice once the executor has been shut down.
     */
    private void runAsync(Runnable asyncTask) {
        if (!asyncExecutor.isShutdown())
            asyncExecutor.execute(asyncTask);
    }

    /**
     * Reads playingSong once so that every field shown comes from the same song object.
     */
    private void updateNotification() {
        final Song song = playingSong;
        if (song != null)
            showForegroundNotification(song.getArtist(), song.getAlbum(), song.getTitle(), song.getCoverPath(),
                    song.getDuration(), queuePosition, song.getRating());
    }

    /**
     * Stops the player if there is one, logging any failure, and broadcasts "play failed".
     */
    private void onPlayFailed() {
        if (playbackPlayer != null)
            try {
                playbackPlayer.stop();
            } catch (Exception e) {
                AppLog.error("PlaybackService", "Fail stop player after prepare failed", e);
            }
        broadcastState("play failed");
    }

    private void prepareSong(Song song, final int seekTo) throws Exception {
        prepareSongInternal(song, seekTo, false);
    }

    /**
     * Synchronized on the service. When the same file is already loaded on a player of the right
     * format and equalizer type, it only seeks. Otherwise it swaps playingSong, starts an async
     * cover lookup, and prepares a player in up to three attempts. If all three fail, a player for
     * a fallback codec is built and prepared once, with errors only logged.
     */
    private synchronized void prepareSongInternal(Song song, final int seekTo, boolean forcePrepare) throws Exception {
        // if this song is already prepared, just seek:
        if (!forcePrepare) {
            // A matching file path on a compatible player means a seek is enough; forcePrepare
            // skips this shortcut so a player switch always rebuilds.
            if (song != null && playingSong != null && song.getFilePath().equals(playingSong.getFilePath())
                    && !needsNewPlayer(song)) {
                playbackPlayer.seekTo(seekTo);
                return;
            }
        }
        String oldCover = null;
        if (playingSong != null)
            oldCover = playingSong.getCoverPath();
        playingSong = song;
        // The previous song's cover path stays attached until the lookup below delivers the new
        // one.
        playingSong.setCoverPath(oldCover);
        // get cover for song asynchronously, notify player state in callback:
        coverCache.loadCoverPath(this, playingSong.getId(), new ResultCallback<String>() {
            // The song id is captured when the lookup starts; a result that arrives after another
            // song was loaded is ignored.
            long songId = playingSong.getId();

            @Override
            public void onResult(String coverPath) {
                final Song song = playingSong;
                if (song != null && song.getId() == songId) {
                    song.setCoverPath(coverPath);
                    notifyPlayerState("com.android.music.metachanged");
                    broadcastState("meta");
                    widgetNotifier.notifyWidgets(PlaybackService.this, "meta");
                    if (isPlaying())
                        updateNotification();
                }
            }
        });
        CacheUtils.resetCover(playingSong);
        // create or/and prepare new player:
        if (needsNewPlayer(song)) {
            // A player of another format or equalizer type is released here and rebuilt in the
            // loop below.
            playbackPlayer.release();
            playbackPlayer = null;
        }
        boolean success = false;
        // Each failed attempt releases and nulls the player, so the next attempt creates a fresh
        // one.
        for (int i = 0; i < 3; i++)
            try {
                if (playbackPlayer == null) {
                    playbackPlayer = playerFactory.create(this, song.getFormat(),
                            equalizerHelper.getType());
                    playbackPlayer.setOnErrorListener(errorListener);
                    playbackPlayer.setOnCompletionListener(completionListener);
                }
                playbackPlayer.prepare(song, bufferSize, seekTo);
                playbackPlayer.preload(song, bufferSize);
                success = true;
                break;
            } catch (Exception ex) {
                AppLog.error("TAG", "Fail to prepare music player", ex);
                if (playbackPlayer != null)
                    playbackPlayer.release();
                playbackPlayer = null;
            }
        if (!success) {
            if (playbackPlayer == null)
                playbackPlayer = playerFactory.create(this, song.getFormat(),
                        equalizerHelper.getType());
            // The fallback codec is 17 when the failed player's decoder type is 1, and -1
            // otherwise; the value is passed straight to PlayerFactory.
            Integer fallbackAudioCodec = -1;
            if (playbackPlayer.getDecoderType() == 1)
                fallbackAudioCodec = 17;
            playbackPlayer.release();
            playbackPlayer = playerFactory.create(this, fallbackAudioCodec,
                    equalizerHelper.getType());
            /** attach player listeners */
            playbackPlayer.setOnErrorListener(errorListener);
            playbackPlayer.setOnCompletionListener(completionListener);
            /**
             * and prepare song on player
             */
            try {
                // Errors here are only logged, so prepareSongInternal returns normally even when
                // this last prepare fails.
                playbackPlayer.prepare(song, bufferSize, seekTo);
            } catch (Exception ex) {
                AppLog.error("PlaybackService", "Fail prepare song after fail", ex);
            }
        }
    }

    /**
     * False when there is no player yet; otherwise true if the player's format or equalizer type
     * differs from what the song and the current equalizer need.
     */
    private boolean needsNewPlayer(Song song) {
        return playbackPlayer != null
                && (playbackPlayer.getFormat() != song.getFormat() || playbackPlayer.getEqualizerType() != equalizerHelper
                        .getType());
    }

    /**
     * Pauses and arms resume on headset reconnect unless the headset preference is 3; the
     * preference defaults to "1".
     */
    private void pauseAndLeave(boolean leaveNotification) {
        resumeOnHeadset = Integer.valueOf(preferences.getString(
                getResources().getString(R.string.headset_plugin_pref), String.valueOf(1))) != 3;
        pausePlayback(leaveNotification);
    }

    /**
     * Builds and posts the foreground notification on notificationExecutor. Each call replaces the
     * same notification because the id is fixed. After shutdown nothing is posted.
     */
    private void showForegroundNotification(final String artist, final String album, final String song,
            final String cover, final long duration, final int number, final int rating) {
        if (!notificationExecutor.isShutdown())
            notificationExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(PlaybackService.this);
                    mNotificationBuilder.setOnlyAlertOnce(true).setAutoCancel(false).setOngoing(true);

                    String notificationMsg = artist + " - " + song;
                    mNotificationBuilder.setTicker(String.format(getString(R.string.status_start), notificationMsg));
                    mNotificationBuilder.setSmallIcon(R.drawable.status_notification);

                    final Intent intent = new Intent(PlaybackService.this, PlaybackActivity.class);
                    intent.putExtra("not fresh launch", true);
                    final PendingIntent contentIntent = PendingIntent.getActivity(PlaybackService.this, 0, intent
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
                    mNotificationBuilder.setContentIntent(contentIntent);
                    // Above API 10 the compact view gets buttons and hides rating and duration;
                    // the expanded view from API 16 always has buttons.
                    final boolean klp = Build.VERSION.SDK_INT > 10;

                    RemoteViews smallViews = new RemoteViews(getPackageName(), R.layout.notification);
                    fillRemoteViews(smallViews, artist, song, cover, duration, number, rating, klp, true);
                    if (klp) {
                        smallViews.setViewVisibility(R.id.rating, View.GONE);
                        smallViews.setViewVisibility(R.id.duration, View.GONE);
                        mNotificationBuilder.setContent(smallViews);
                    }
                    Notification notification = mNotificationBuilder.build();
                    // Assigned directly so the small view is also shown when klp is false and the
                    // builder was never given it.
                    notification.contentView = smallViews;

                    if (Build.VERSION.SDK_INT >= 16) {
                        RemoteViews bigViews = new RemoteViews(getPackageName(), R.layout.notification_big);
                        fillRemoteViews(bigViews, artist, song, cover, duration, number, rating, true, false);
                        notification.bigContentView = bigViews;
                    }

                    // startForeground with the same id both enters foreground mode and refreshes
                    // the visible notification.
                    PlaybackService.this.startForeground(R.string.status_notification, notification);
                }
            });
    }

    /**
     * Fills title, artist, duration and number, the play or pause icon and close button, the
     * rating stars and the cover, then wires the four buttons to service start intents.
     */
    private void fillRemoteViews(RemoteViews views, final String artist, final String song, final String cover,
            final long duration, final int number, final int rating, boolean withButtons, final boolean smallView) {
        views.setTextViewText(R.id.title, song);
        views.setTextViewText(R.id.artist, artist);
        views.setTextViewText(R.id.duration, DeviceUtils.formatTime(duration / 1000L));
        // Shown as 1-based, so queue position 0 appears as "1".
        views.setTextViewText(R.id.number, "" + (number + 1));

        if (withButtons) {
            boolean isPlaying = isPlaying();
            int playImgId;
            if (isPlaying) {
                if (smallView)
                    playImgId = R.drawable.notification_bt_pause_glow;
                else
                    playImgId = R.drawable.notification_bt_pause;
            } else {
                if (smallView)
                    playImgId = R.drawable.notification_bt_play_glow;
                else
                    playImgId = R.drawable.notification_bt_play;
            }
            views.setImageViewResource(R.id.play, playImgId);

            // The close button and its separator are shown only while paused.
            int i = isPlaying ? View.GONE : View.VISIBLE;
            views.setViewVisibility(R.id.separator_close, i);
            views.setViewVisibility(R.id.close, i);
        }

        int ratingImageId;

        // Ratings 1 to 5 pick a star image; any other value, including -1, shows the zero-star
        // image.
        switch (rating) {
            case 1:
                ratingImageId = R.drawable.notification_star_1;
                break;
            case 2:
                ratingImageId = R.drawable.notification_star_2;
                break;
            case 3:
                ratingImageId = R.drawable.notification_star_3;
                break;
            case 4:
                ratingImageId = R.drawable.notification_star_4;
                break;
            case 5:
                ratingImageId = R.drawable.notification_star_5;
                break;
            default:
                ratingImageId = R.drawable.notification_star_0;
                break;
        }

        views.setImageViewResource(R.id.rating, ratingImageId);

        boolean setDefaultArt = true;
        if (!TextUtils.isEmpty(cover)) {
            // The bitmap is reloaded only when the path changed or the cached one is missing or
            // recycled; a failed load falls back to the unknown-album image.
            if ((cover != null && !cover.equals(lastCoverPath)) || coverBitmap == null || coverBitmap.isRecycled()) {
                coverBitmap = coverCache.loadBitmap(cover, 200);
            }
            if (coverBitmap != null) {
                lastCoverPath = cover;
                setDefaultArt = false;
                views.setImageViewBitmap(R.id.cover, coverBitmap);
            }
        }
        if (setDefaultArt) {
            views.setImageViewResource(R.id.cover, R.drawable.album_art_unknown);
        }

        final ComponentName serviceName = new ComponentName(this, PlaybackService.class);
        Intent intent = new Intent("com.galrovex.nrg.player.servicecommand.previous");
        intent.setComponent(serviceName);
        // All four PendingIntents use request code 0 but differ in action, so the platform keeps
        // them as separate intents.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);

        views.setOnClickPendingIntent(R.id.prev, pendingIntent);

        intent = new Intent("com.galrovex.nrg.player.servicecommand.togglepause_leave_notification");
        intent.setComponent(serviceName);
        pendingIntent = PendingIntent.getService(this, 0, intent, 0);

        views.setOnClickPendingIntent(R.id.play, pendingIntent);

        intent = new Intent("com.galrovex.nrg.player.servicecommand.next");
        intent.setComponent(serviceName);
        pendingIntent = PendingIntent.getService(this, 0, intent, 0);

        views.setOnClickPendingIntent(R.id.next, pendingIntent);

        intent = new Intent("com.galrovex.nrg.player.servicecommand.stop");
        intent.setComponent(serviceName);
        pendingIntent = PendingIntent.getService(this, 0, intent, 0);

        views.setOnClickPendingIntent(R.id.close, pendingIntent);
    }

    private void stopForegroundNotification() {
        stopForeground(true);
    }

    /**
     * Plays the song at position and, in shuffle mode, removes that index from the shuffle order
     * so it is not drawn again. If the index is not in the order, remove(-1) throws
     * IndexOutOfBoundsException, which is logged. Positions outside the queue are ignored.
     */
    private void playAt(int position) {
        if (isValidPosition(position)) {
            try {
                playlistQueue.setPosition(position);
                queuePosition = position;
                playSong(songAt(queuePosition), false, 0);
                if (1 == playlistQueue.getShuffleMode())
                    shuffleQueue.remove(shuffleQueue.indexOf(queuePosition));
            } catch (IndexOutOfBoundsException ioobe) {
                AppLog.error("PlaybackService", ioobe.getMessage(), ioobe);
            }
        }
    }

    private void rebuildShuffle(int position) {
        shuffleQueue = buildShuffleList(playlistQueue.getSize(), position);
    }

    /**
     * Waits for the restore, then resumes the loaded song, or starts the song at queuePosition if
     * none is loaded. With no player at all, it plays the position clamped into the queue.
     */
    public void resume() {
        resumeOnHeadset = false;

        waitForQueueReady();
        queuePosition = queuePosition < 0 ? 0 : queuePosition;

        if (playbackPlayer != null) {
            if (playingSong == null) {
                playSong(songAt(queuePosition), false, 0);
            } else {
                playSong(playingSong, true, 0);
            }
        } else if (playlistQueue.getSize() > 0) {
            queuePosition = queuePosition < playlistQueue.getSize() ? queuePosition : 0;
            playAt(queuePosition);
        }
    }

    /**
     * Polls every 30 ms for at most 160 rounds, about 4.8 seconds, and then returns even if the
     * queue is still not ready.
     */
    private void waitForQueueReady() {
        int i = 0;
        while (!queueReady && i < 160) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException ie) {
                AppLog.error("PlaybackService", "Fail wait for queue timeout", ie);
            }
            i++;
        }
    }

    private void playCurrent() {
        playAt(queuePosition);
    }

    /**
     * Clamps the position to 0..duration before seeking and reports the new position.
     */
    private void seekTo(int position) {
        if (playbackPlayer != null) {
            if (position < 0)
                position = 0;
            if (position > playbackPlayer.getDuration())
                position = playbackPlayer.getDuration();
            playbackPlayer.seekTo(position);
            notifyPlayerState("positionchanged");
        }
    }

    /**
     * Sequential mode steps forward. At the end it wraps in repeat mode 1; on user action it tries
     * the next selection and wraps if there is none; otherwise it finishes the queue, first trying
     * the next selection if endless playback is on. Shuffle mode takes the head of shuffleQueue
     * and, when that is empty, rebuilds it on repeat or user action; otherwise it tries the next
     * selection or stops. The call is ignored while paused to resume.
     */
    private void playNext(boolean userAction) {
        if (pausedToResume)
            return;
        waitForQueueReady();
        // The cursor is only needed to read the first row when wrapping; it is closed in the
        // finally block.
        Cursor playlistCursor = getPlaylistCursor();
        if (playlistCursor == null)
            onPlayFailed();
        else
            try {
                // Shuffle mode 0 means sequential order.
                if (playlistQueue.getShuffleMode() == 0) {
                    queuePosition++;
                    if (queuePosition < playlistQueue.getSize() && playlistQueue.getSize() != 0) {
                        playSong(songAt(queuePosition), false, 0);
                    } else {
                        if (playlistQueue.getRepeatMode() == 1 || userAction) {
                            if (playlistQueue.getRepeatMode() == 1
                                    || (!loadNextSelection(true) && userAction)) {
                                if (playlistQueue.getSize() > 0) {
                                    queuePosition = 0;
                                    if (playlistCursor.moveToFirst())
                                        playSong(Song.fromCursor(playlistCursor), false, 0);
                                }
                            }
                        } else if (!endlessPlayback || !loadNextSelection(true)) {
                            if (finishQueue())
                                return;
                        }
                    }
                } else {
                    if (shuffleQueue.size() == 0) {
                        if ((playlistQueue.getRepeatMode() == 1 || userAction)
                                && playlistQueue.getSize() != 0) {
                            rebuildShuffle(queuePosition);
                            // A rebuilt order is empty for a one-song queue, so the next selection
                            // is tried instead.
                            if (shuffleQueue.size() > 0) {
                                queueLock.lock();
                                try {
                                    queuePosition = shuffleQueue.remove(0);
                                } finally {
                                    queueLock.unlock();
                                }
                            } else {
                                loadNextSelection(true);
                            }
                        } else if (userAction || !loadNextSelection(true)) {
                            // Stops without releasing the player, so the song stays loaded.
                            if (playbackPlayer != null) {
                                playbackPlayer.seekTo(0);
                                playbackPlayer.stop();
                            }
                            stopForegroundNotification();
                            broadcastState("complete");
                            notifyPlayerState("com.android.music.playstatechanged");
                            return;
                        }
                    } else {
                        queueLock.lock();
                        try {
                            queuePosition = shuffleQueue.remove(0);
                        } finally {
                            queueLock.unlock();
                        }
                    }
                    playSong(songAt(queuePosition), false, 0);
                }
            } finally {
                playlistCursor.close();
            }
    }

    /**
     * Parks queuePosition on the last song and releases the player, saving progress 0. Returns
     * true only when there was a player to stop; playNext otherwise carries on.
     */
    private boolean finishQueue() {
        boolean playStopped = false;
        queuePosition = playlistQueue.getSize() - 1;
        if (playbackPlayer != null) {
            playbackPlayer.seekTo(0);
            playbackPlayer.stop();
            playbackPlayer.release();
            playbackPlayer = null;
            savePrefs(null, 0);
            stopForegroundNotification();
            broadcastState("complete");
            notifyPlayerState("com.android.music.playstatechanged");
            playStopped = true;
        }
        return playStopped;
    }

    /**
     * Asks MediaStoreHelper for the files of the next or previous selection. If there is one, it
     * becomes current, the queue is reset and its files are queued, starting at the first file
     * going forward or the last going back. Returns false when there is no such selection.
     */
    private boolean loadNextSelection(boolean next) {
        boolean loaded = false;
        ArrayList<String> selectedFiles = next ? MediaStoreHelper.getNextSelectionFiles(getApplicationContext())
                : MediaStoreHelper.getPreviousSelectionFiles(getApplicationContext());

        if (selectedFiles != null) {
            loadingSelection = true;
            MediaStoreHelper.setCurrentSelection(getApplicationContext(),
                    next ? MediaStoreHelper.getNextSelection(getApplicationContext())
                            : MediaStoreHelper.getPreviousSelection(getApplicationContext()));
            resetQueue();
            setQueueAndPlay(playlistQueue.getSortOrder(), selectedFiles.toArray(new String[0]), next ? 0 : selectedFiles.size() - 1);
            loaded = true;
        }
        return loaded;
    }

    /**
     * With no valid position or no player, it replays the current song. Otherwise it steps back,
     * unless the prev button setting is on and the song is past three seconds, which restarts it.
     * In shuffle mode it pops the current entry and then earlier ones until one fits the queue; in
     * other cases it takes the previous index. Before the first song it loads the previous
     * selection or wraps to the last song.
     */
    private void playPrevious() {
        if (pausedToResume)
            return;
        waitForQueueReady();
        PlaybackPlayer player = playbackPlayer;
        if (playlistQueue.getSize() > 0 && (!isValidPosition(queuePosition) || player == null)) {
            if (playingSong != null)
                playSong(playingSong, false, 0);
            notifyPlayerState("com.android.music.metachanged");
        } else {
            if (!prevButtonEnabled || (player != null && player.getCurrentPosition() < 3000)) {
                Integer historyPos = -1;
                if (playlistQueue.getShuffleMode() == 1 && !playHistory.isEmpty()) {
                    // The top of the history is the song now playing, so it is discarded first.
                    playHistory.pop();
                    do {
                        if (!playHistory.isEmpty()) {
                            historyPos = playHistory.pop();
                            if (historyPos == null)
                                historyPos = -1;
                        }
                    } while (historyPos >= playlistQueue.getSize() && !playHistory.isEmpty());
                }
                // Example: the history yields 7 for a 5-song queue and is then empty, so the index
                // falls back to queuePosition - 1.
                queuePosition = historyPos != -1 && historyPos < playlistQueue.getSize() ? historyPos : queuePosition - 1;
                // Wraps to the last song; without repeat or shuffle the previous selection is
                // tried first.
                if (queuePosition == -1) {
                    if (playlistQueue.getRepeatMode() != 1 && playlistQueue.getShuffleMode() != 1) {
                        if (loadNextSelection(false))
                            return;
                        queuePosition = playlistQueue.getSize() - 1;
                    } else {
                        queuePosition = playlistQueue.getSize() - 1;
                    }
                }
            }
            // Keeps playSong from pushing this index back onto the history.
            skipHistoryPush = true;
            playSong(songAt(queuePosition), false, 0);
            notifyPlayerState("com.android.music.metachanged");
        }
    }

    /**
     * Opens a fresh cursor, reads the row at position and closes it; a null cursor or any
     * exception while reading yields null.
     */
    private Song songAt(int position) {
        Cursor playlistCursor = getPlaylistCursor();
        if (playlistCursor == null)
            return null;

        try {
            playlistCursor.moveToPosition(position);
            return Song.fromCursor(playlistCursor);
        } catch (Exception e) {
            AppLog.error("PlaybackService", "Fail get song from cursor", e);
        } finally {
            playlistCursor.close();
        }
        return null;
    }

    /**
     * Cancels any resume after a call and saves the current progress before the foreground
     * notification is removed.
     */
    private void stopPlayer() {
        if (playbackPlayer != null) {
            resumeAfterCall = false;
            playbackPlayer.stop();
            savePrefs(null, -1);
        }
        stopForegroundNotification();
    }

    /**
     * The wake lock times out after 30 seconds. Repeat mode 2 restarts the same song; otherwise
     * playNext runs as a non-user action, so the end of the queue may finish playback.
     */
    private PlaybackPlayer.OnCompletionListener completionListener = new PlaybackPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(PlaybackPlayer mp) {
            // Keep the device awake while switching to the next track
            wakeLock.acquire(30000);
            playbackTracker.onComplete(PlaybackService.this, playingSong, getCurrentPosition());
            if (2 == playlistQueue.getRepeatMode())
                playSong(playingSong, false, 0);
            else
                playNext(false);
        }
    };
    /**
     * Logs the error and reports it as handled to the player.
     */
    private PlaybackPlayer.OnErrorListener errorListener = new PlaybackPlayer.OnErrorListener() {
        @Override
        public boolean onError(PlaybackPlayer mp, int what, int extra) {
            // Catch error without stopping app
            AppLog.debug("PlaybackService", "Catched MediaPlayer internal error");
            return true;
        }
    };
    /**
     * Ringing and off-hook both record whether to resume and the headset state, then pause without
     * keeping the notification. On idle it resumes if the headset state is unchanged. If the
     * headset was unplugged during the call it pauses with headset resume armed; otherwise it
     * pauses, in both cases keeping the notification.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case (TelephonyManager.CALL_STATE_IDLE):
                    if (resumeAfterCall) {
                        resumeAfterCall = false;
                        if (!resumeOnHeadset) {
                            if (headsetBeforeCall == headsetConnected)
                                resume();
                            else if (headsetBeforeCall)
                                pauseAndLeave(true);
                            else
                                pausePlayback(true);
                        }
                    }
                    inCall = false;
                    break;
                case (TelephonyManager.CALL_STATE_RINGING):
                    inCall = true;
                    // resumeAfterCall stays true across ringing and then off-hook, because the
                    // player is already paused by the time off-hook arrives.
                    resumeAfterCall = (isPlaying() || resumeAfterCall) && playingSong != null;
                    headsetBeforeCall = headsetConnected;
                    updatePlaybackState();
                    break;
                case (TelephonyManager.CALL_STATE_OFFHOOK):
                    resumeAfterCall = (isPlaying() || resumeAfterCall) && playingSong != null;
                    headsetBeforeCall = headsetConnected;
                    updatePlaybackState();
                    break;
            }
        }
    };

    /**
     * True from ringing until idle; the screen-on handler skips the lock screen while it is set.
     */
    private boolean inCall;

    /**
     * Pauses if playing, saving progress and telling the tracker. When no client is bound, no call
     * or focus resume is pending and the notification is not kept, the service stops itself. It
     * first starts the registration service if headset resume is armed. The notification is
     * removed unless leaveNotification is set, in which case it is redrawn in the paused state.
     */
    private void pausePlayback(boolean leaveNotification) {
        if (playbackPlayer != null) {
            if (isPlaying()) {
                playbackPlayer.pause();
                savePrefs(null, -1);
                // notify playback tracker
                playbackTracker.onPause(PlaybackService.this, playingSong, getCurrentPosition());
                notifyPlayerState("com.android.music.playstatechanged");
            }
        }

        if (!bound && !resumeAfterCall && !pausedByFocus && !leaveNotification) {
            if (resumeOnHeadset) {
                Intent serviceIntent = new Intent();
                serviceIntent.setClassName(getPackageName(), RegistrationService.class.getName());
                serviceIntent.putExtra("noisy", true);
                try {
                    startService(serviceIntent);
                } catch (SecurityException se) {
                    AppLog.error("PlaybackService", "Fail to start registration service", se);
                }
            }
            stopSelf(lastStartId);
        }
        if (!leaveNotification)
            stopForegroundNotification();
        else
            updateNotification();
    }

    /**
     * Always pauses without keeping the notification; used for stop commands and incoming calls.
     */
    private void updatePlaybackState() {
        pausePlayback(false);
    }

    /**
     * The current index is recomputed by DragSortListView.adjustPosition from the move, then the
     * queue is reloaded.
     */
    public void moveQueueItem(int from, int to) {
        queuePosition = DragSortListView.adjustPosition(from, to, queuePosition);
        refreshQueue();
    }

    public void refreshQueue() {
        reloadQueue(-1);
    }

    /**
     * Recounts the queue and clears the history when it is empty. It plays firstPlayPosition when
     * one is given, or prepares the first song when none is loaded. The shuffle order is then
     * trimmed or extended to the new size.
     */
    public void reloadQueue(int firstPlayPosition) {
        int oldSize = playlistQueue.getSize();

        Cursor playlistCursor = getPlaylistCursor();
        try {
            playlistQueue.setSize(playlistCursor.getCount());
        } finally {
            playlistCursor.close();
        }
        if (playlistQueue.getSize() == 0) {
            playHistory.clear();
        }
        if (firstPlayPosition != -1) {
            playAt(firstPlayPosition);
        }
        if (playingSong == null && playlistQueue.getSize() > 0) {
            queuePosition = 0;
            try {
                playPosition(queuePosition);
            } catch (Exception e) {
                AppLog.error("PlaybackService", "Error while prepare " + queuePosition + " song on position in playlist", e);
                onPlayFailed();
            }
        }
        if (oldSize > playlistQueue.getSize()) {
            trimShuffleQueue(playlistQueue.getSize());
        } else {
            fillShuffleQueue(oldSize, playlistQueue.getSize());
        }
        // A queue that was empty before also gets a "meta" broadcast.
        if (oldSize <= 0)
            broadcastState("meta");
        notifyPlayerState("com.android.music.metachanged");
    }

    /**
     * Appends the new indices, reshuffles the whole order and removes the current index; for
     * oldSize 3 and size 5, indices 3 and 4 are added.
     */
    private void fillShuffleQueue(int oldSize, int size) {
        queueLock.lock();
        try {
            for (int i = oldSize; i < size; i++)
                shuffleQueue.add(i);
            shuffleInPlace(shuffleQueue);
            // new Integer selects remove(Object), so the value is removed rather than the element
            // at that index.
            shuffleQueue.remove(new Integer(queuePosition));
        } finally {
            queueLock.unlock();
        }
    }

    /**
     * Fixes queuePosition after the item at position is removed. If the playing song was removed
     * at the current index, that index now holds the next song, or steps back one at the end. The
     * song there is then played or only prepared, depending on whether the player was playing. An
     * earlier removal shifts the index down: removing position 2 while at 5 gives 4. An empty
     * queue stops playback.
     */
    public void removeQueueItem(int position, int songId) {
        boolean wasCurrentRemoved = false;
        long playingSongId = -1;
        if (playingSong != null)
            playingSongId = playingSong.getId();
        if (songId == playingSongId)// delete playing song item;
            wasCurrentRemoved = true;
        refreshQueue();
        queueSize = playlistQueue.getSize();

        if (playlistQueue.getSize() == 0) {
            clearPlayback();
        } else if (queuePosition == position && wasCurrentRemoved) {
            queuePosition = queuePosition < playlistQueue.getSize() ? queuePosition : queuePosition - 1;
            if (playbackPlayer != null && playbackPlayer.isPlaying()) {
                playAt(queuePosition);
            } else
                try {
                    playPosition(queuePosition);
                } catch (Exception e) {
                    AppLog.error("PlaybackService", "Fail prepare song after remove");
                }
        } else {
            queuePosition = position < queuePosition ? queuePosition - 1 : queuePosition;
            queuePosition = queuePosition < playlistQueue.getSize() ? queuePosition : queuePosition - 1;
        }
    }

    /**
     * Removes indices that no longer fit a queue of the given size, scanning from the tail so
     * removals do not shift elements not yet visited.
     */
    private void trimShuffleQueue(int size) {
        queueLock.lock();
        try {
            for (int i = shuffleQueue.size() - 1; i >= 0 && shuffleQueue.size() > 0; i--) {
                if (shuffleQueue.get(i) >= size)
                    shuffleQueue.remove(i);
            }
        } finally {
            queueLock.unlock();
        }
    }

    /**
     * Clears the history and the whole queue, waiting for fill threads, then broadcasts the
     * update; notify adds "queue save finished". The "queue_updated" broadcast comes back to
     * commandReceiver, which reloads the queue.
     */
    private void resetPlaylistState(boolean leavePlayingSong, boolean notify) {
        playHistory.clear();
        clearQueueAndWait();

        broadcastState("queue_updated");
        notifyPlayerState("com.android.music.metachanged");
        if (notify)
            broadcastState("queue save finished");
    }

    /**
     * Resets the position to 0 and empties the shuffle order and seed; without leavePlayingSong,
     * playback stops and the song is dropped.
     */
    private void clearQueue(boolean leavePlayingSong) {
        queuePosition = 0;
        queueLock.lock();
        try {
            shuffleQueue.clear();
        } finally {
            queueLock.unlock();
        }
        shuffleSeed = null;
        if (!leavePlayingSong)
            clearPlayback();
    }

    private void resetQueue() {
        queueSize = 0;
        resetPlaylistState(false, true);
    }

    /**
     * Stops playback, forgets the song and broadcasts "complete", which lets the command receiver
     * stop an unbound service.
     */
    private void clearPlayback() {
        stopPlayer();
        playingSong = null;
        broadcastState("complete");
        notifyPlayerState("com.android.music.playstatechanged");
    }

    public int getCurrentPosition() {
        if (playbackPlayer != null && playingSong != null) {
            try {
                return playbackPlayer.getCurrentPosition();
            } catch (IllegalStateException ise) {
                AppLog.error("PlaybackService", "Fail get player current position", ise);
                return -1;
            }
        }
        return -1;
    }

    public int getSongDuration() {
        return (playingSong != null && playbackPlayer != null) ? playingSong.getDuration() : -1;
    }

    public String getPlayingPath() {
        return playingSong != null ? playingSong.getCoverPath() : null;
    }

    public String getPlayingTitle() {
        return playingSong != null ? playingSong.getTitle() : null;
    }

    public String getPlayingFile() {
        return playingSong != null ? playingSong.getFilePath() : null;
    }

    public String getPlayingArtist() {
        return playingSong != null ? playingSong.getArtist() : null;
    }

    public String getPlayingAlbum() {
        return playingSong != null ? playingSong.getAlbum() : null;
    }

    public String getPlayingExtra() {
        return playingSong != null ? playingSong.getExtra() : null;
    }

    public int getPlayingTrack() {
        return playingSong != null ? playingSong.getRating() : -1;
    }

    public int getPlayingIndex() {
        return playingSong != null ? playingSong.getIndex() : -1;
    }

    public long getPlayingId() {
        return playingSong != null ? playingSong.getId() : -1L;
    }

    /**
     * Blocks until the restore finishes or the wait times out.
     */
    public int getQueueSize() {
        waitForQueueReady();
        return queueSize;
    }

    /**
     * Reads the field once so the null check and the call use the same player.
     */
    public boolean isPlaying() {
        PlaybackPlayer player = playbackPlayer;
        return player != null && player.isPlaying();
    }

    /**
     * Reports -1 while no song is loaded, even if queuePosition still holds an index.
     */
    public int getQueuePos() {
        return playingSong != null ? queuePosition : -1;
    }

    public void pausePlayer() {
        if (playbackPlayer != null) {
            playbackPlayer.applyEffects();
        }
    }

    /**
     * A changed equalizer type needs a new player, which is built on commandExecutor; otherwise
     * the effects are only re-applied.
     */
    private void switchPlayer(boolean enable) {
        if (playbackPlayer != null) {
            if (playbackPlayer.getEqualizerType() != equalizerHelper.getType()) {
                switchPlayerAsync(isPlaying());
            } else {
                pausePlayer();
            }
        }
    }

    /**
     * On commandExecutor, re-prepares the playing song at its current position on a new player and
     * resumes it if it was playing; a failure sends "play failed". switchFlag is false during the
     * work and returns to true one second after it ends.
     */
    private synchronized void switchPlayerAsync(final boolean playing) {
        synchronized (switchFlag) {
            commandExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    switchFlag.value = false;
                    try {
                        int curPos = playbackPlayer.getCurrentPosition();
                        prepareSongInternal(playingSong, curPos, true);
                        if (playing)
                            playSong(playingSong, true, curPos);
                    } catch (Exception e) {
                        AppLog.error("PlaybackService", "Fail switch music player ", e);
                        onPlayFailed();
                        return;
                    } finally {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    AppLog.error("PlaybackService", "Fail wait sleep on swithc");
                                }
                                switchFlag.value = true;
                            }
                        }).start();
                    }
                }
            });
        }
    }

    public boolean isSwitching() {
        return switchFlag.value;
    }

    public boolean hasShuffleQueue() {
        return shuffleQueue.size() > 0;
    }

    /**
     * bound decides whether pausing may stop the service and whether volume buttons act.
     */
    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return serviceBinder;
    }

    /**
     * Stop the service if nothing is playing and the service is no longer bound
     * to any activity
     * 
     * @see android.app.Service#onUnbind(android.content.Intent)
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Keeps the service while playing. Otherwise it defers the stop to a running playlist or
        // songs thread, or stops unless a call resume is pending. Returning true makes the system
        // call onRebind when the next client binds.
        bound = false;
        resumeOnHeadset = false;

        if ((playbackPlayer != null && playbackPlayer.isPlaying()) || userPaused) {
            // do nothing
        } else if (playlistThread != null && playlistThread.isAlive()) {
            stopPending = true;
        } else if (songsThread != null && songsThread.isAlive()) {
            stopAfterLoad = true;
        } else if (!(resumeAfterCall || resumeOnHeadset))
            stopSelf(lastStartId);

        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        handleCommand(intent, startId);
    }

    /**
     * START_STICKY lets the system restart the service with a null intent, which handleCommand
     * ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent, startId);
        return START_STICKY;
    }

    /**
     * Handles the same commands as commandReceiver, but on the calling thread; every start also
     * cancels deferred stops.
     */
    private void handleCommand(Intent intent, int startId) {
        this.lastStartId = startId;
        stopPending = false;
        stopAfterLoad = false;
        if (intent != null) {
            String action = intent.getAction();
            String cmd = intent.getStringExtra("command");
            if ("next".equals(cmd) || "com.galrovex.nrg.player.servicecommand.next".equals(action))
                playNext(true);
            else if ("previous".equals(cmd) || "com.galrovex.nrg.player.servicecommand.previous".equals(action))
                playPrevious();
            else if ("togglepause".equals(cmd) || "com.galrovex.nrg.player.servicecommand.togglepause".equals(action)
                    || "com.galrovex.nrg.player.servicecommand.togglepause_leave_notification".equals(action)) {
                boolean leaveNotification = "com.galrovex.nrg.player.servicecommand.togglepause_leave_notification"
                        .equals(action);
                if (isPlaying()) {
                    userPaused = false;
                    pausePlayback(leaveNotification);
                } else if (!pausedToResume)
                    resume();
            } else if ("pause".equals(cmd)) {
                resumeOnHeadset = false;
                pausePlayback(false);
            } else if ("com.galrovex.nrg.player.servicecommand.repeat".equals(action))
                toggleRepeat();
            else if ("com.galrovex.nrg.player.servicecommand.shuffle".equals(action))
                toggleShuffle();
            else if ("stop".equals(cmd) || "com.galrovex.nrg.player.servicecommand.stop".equals(action)) {
                resumeOnHeadset = false;
                userPaused = false;
                updatePlaybackState();
            } else if ("play".equals(cmd) && !pausedToResume) {
                if (!isPlaying()) {
                    // if playback was paused:
                    resume();
                }
            }
        }
    }

    /**
     * After a full start it saves state and unregisters receivers, or leaves that to the restore
     * thread through stopWhenReady. It then shuts down the executors, after which runAsync,
     * notifications and the command receiver do nothing. When startup stopped early, only focus
     * and the preference listener are released.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (!initializing) {
            if (queueReady)
                saveAndStop();
            else
                stopWhenReady = true;
            if (Build.VERSION.SDK_INT >= 8) {
                /* Unregister from the audio manager */
                PlayerFactory.getAudioManager().abandonAudioFocus(audioFocusListener);
                if (Build.VERSION.SDK_INT >= 14)
                    audioManager.unregisterRemoteControlClient(remoteControlClient);
            }
            preferences.unregisterOnSharedPreferenceChangeListener(prefsListener);
            volumeButtonManager.stop(this);
            if (coverCache != null)
                coverCache.close();

            commandExecutor.shutdown();
            asyncExecutor.shutdown();
            notificationExecutor.shutdown();
            remoteExecutor.shutdown();

            wakeLock.release();
            SessionTracker.onServiceDestroyed(this);
        } else {
            PlayerFactory.getAudioManager().abandonAudioFocus(audioFocusListener);
            preferences.unregisterOnSharedPreferenceChangeListener(prefsListener);
        }
        playlistQueue.removeModeListener(shuffleModeListener);
    }

    /**
     * Saves state, releases the player, and stops the phone listener, the receivers and the auto
     * downloader. An IllegalArgumentException from a receiver that is not registered skips the
     * remaining unregister calls.
     */
    public void saveAndStop() {
        savePlayerState();
        if (playbackPlayer != null)
            playbackPlayer.release();

        /* Unregister the BroadcastReceivers */
        TelephonyManager tmgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        tmgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        try {
            unregisterReceiver(commandReceiver);
            unregisterReceiver(mediaButtonReceiver);
            unregisterReceiver(mediaEjectReceiver);
            unregisterReceiver(audioFocusReceiver);
            volumeButtonManager.unregister(this);
        } catch (IllegalArgumentException ill) {
            AppLog.error("PlaybackService", "Fail unregister receivers", ill);
        }

        // stop auto download
        AutoDownloader downloader = AutoDownloader.getInstance(getApplicationContext());
        downloader.stop();
        downloader.clear();
    }

    /**
     * Writes the progress, then the shuffle order when shuffling with a non-empty order, and the
     * history, as ";"-joined strings. Either one is stored as an empty string when not saved, and
     * commit writes synchronously.
     */
    private void savePlayerState() {
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
        savePrefs(edit, -1);

        if (playlistQueue.getShuffleMode() == 0 || shuffleQueue.size() == 0)
            edit.putString(getResources().getString(R.string.shuffle_queue_pref), "");
        else {
            queueLock.lock();
            try {
                saveQueueList(R.string.shuffle_queue_pref, edit, shuffleQueue);
            } finally {
                queueLock.unlock();
            }
        }
        if (playHistory.size() > 0)
            saveQueueList(R.string.history_pref, edit, playHistory);
        else
            edit.putString(getResources().getString(R.string.history_pref), "");
        edit.commit();
    }

    /**
     * Stores queuePosition in the playlist queue, and the song progress: overrideSongProgress when
     * it is 0 or more, else the player's position. With no player and a negative override, no
     * progress is written.
     */
    private void savePrefs(SharedPreferences.Editor edit, int overrideSongProgress) {
        if (edit == null)
            edit = PreferenceManager.getDefaultSharedPreferences(this).edit();

        playlistQueue.setPosition(queuePosition);
        PlaybackPlayer player = playbackPlayer;
        if (player != null || overrideSongProgress >= 0) {
            int progress = overrideSongProgress;
            if (progress < 0)
                progress = player.getCurrentPosition();
            edit.putInt(getResources().getString(R.string.last_song_pos), progress);
        }
        edit.commit();
    }

    /**
     * Joins the list with ";", so [3, 0, 2] becomes "3;0;2". The list must not be empty, since
     * get(0) is read unconditionally; callers check the size first.
     */
    private void saveQueueList(int prefName, SharedPreferences.Editor edit, List<Integer> list) {
        synchronized (list) {
            StringBuilder shuffleString = new StringBuilder(String.valueOf(list.get(0)));
            for (int i = 1; i < list.size(); i++)
                shuffleString.append(";" + String.valueOf(list.get(i)));
            edit.putString(getResources().getString(prefName), shuffleString.toString());
        }
    }

    /**
     * Drops the cached cover of the playing song and tells widgets to redraw.
     */
    public void reloadCover() {
        if (playingSong != null) {
            CacheUtils.resetCover(playingSong);
            widgetNotifier.notifyWidgets(this, "playstate");
        }
    }

    /**
     * Returns 0 when there is no player.
     */
    public int getAudioSessionId() {
        return playbackPlayer == null ? 0 : playbackPlayer.getAudioSessionId();
    }

    /**
     * Waits for the restore, empties the queue and waits for fill threads, applies the sort order,
     * then adds the files; firstSongToPlay goes on to be played after loading.
     */
    public synchronized void setQueueAndPlay(String sortOrder, String[] songPaths, int firstSongToPlay) {
        waitForQueueReady();
        resetPlaylistState(false, false);
        if (!playlistQueue.getSortOrder().equals(sortOrder))
            playlistQueue.setSortOrder(this, sortOrder);
        addSongsAt(songPaths, firstSongToPlay);
    }

    /**
     * Clears the queue, then fills it from a search on a new thread. queueSize is set to the hit
     * count before the rows are added, so isQueueComplete reads false until they land. One pending
     * list is handled afterwards, unless a clear is waiting for this thread.
     */
    public void startSearch(final String searchQuery) {
        waitForQueueReady();
        clearQueueAndWait();

        searchLock.lock();
        try {
            searchThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<Long> searchResult = songLibrary.search(PlaybackService.this, searchQuery);
                    queueSize = searchResult.size();
                    addSongIds(searchResult);
                    if (searchAllowed) {
                        synchronized (pendingSongLists) {
                            if (pendingSongLists.size() > 0)
                                finishAddingSongs(pendingSongLists.remove(0), 0);
                        }
                        if (stopPending)
                            stopSelf(lastStartId);
                    }
                }
            });
            searchThread.start();
        } finally {
            searchLock.unlock();
        }
    }

    public boolean isQueueComplete() {
        return playlistQueue.getSize() == queueSize;
    }

    /**
     * Cleared by clearQueueAndWait while it waits for a fill thread to end, so that thread skips
     * its follow-up work; the playlist thread also reads searchAllowed.
     */
    private volatile boolean songsAllowed = true;
    private volatile boolean searchAllowed = true;
    private Lock songsLock = new ReentrantLock();
    private Lock searchLock = new ReentrantLock();
    private Lock playlistLock = new ReentrantLock();

    /**
     * Waits and clears, then opens the playlist on a new thread and sets queueSize from it. Unless
     * a clear is waiting, it then broadcasts the update, adds one pending list and stops the
     * service if a stop was deferred.
     */
    public void openPlaylist(final long playlistId, boolean forceSave) {
        waitForQueueReady();
        clearQueueAndWait();
        if (PlaylistQueue.getInstance(this).getUri(this) != null) {
            playlistLock.lock();
            try {
                playlistThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            playlistQueue.openPlaylist(PlaybackService.this, playlistId);
                            queueSize = playlistQueue.getSize();
                        } catch (Exception x) {
                            AppLog.error("PlaybackService", "Fail open playlist", x);
                        }
                        if (searchAllowed) {
                            notifyQueueUpdated(true);

                            synchronized (pendingSongLists) {
                                if (pendingSongLists.size() > 0)
                                    addSongIds(pendingSongLists.remove(0));
                            }
                            broadcastState("queue save finished");
                            if (stopPending)
                                stopSelf(lastStartId);
                        }
                    }
                });
                playlistThread.start();
            } finally {
                playlistLock.unlock();
            }
        }
    }

    /**
     * Drops pending lists and waits, in 100 ms steps, for each running fill thread with its flag
     * cleared. It then resets the queue, its expected size and the playing song. The caller is
     * blocked until those threads end.
     */
    private void clearQueueAndWait() {
        synchronized (pendingSongLists) {
            pendingSongLists.clear();
        }
        if (songsThread != null && songsThread.isAlive()) {
            songsAllowed = false;
            while (songsThread.isAlive())
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    AppLog.error("PlaybackService", "Interrupt sleep", e);
                }
            songsAllowed = true;
        }
        if (searchThread != null && searchThread.isAlive()) {
            searchAllowed = false;
            while (searchThread.isAlive()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    AppLog.error("PlaybackService", "Interrupt sleep", e);
                }
            }
            searchAllowed = true;
        }
        if (playlistThread != null && playlistThread.isAlive()) {
            searchAllowed = false;
            while (playlistThread.isAlive()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    AppLog.error("PlaybackService", "Interrupt sleep", e);
                }
            }
            searchAllowed = true;
        }
        clearQueue(false);
        queueSize = 0;
        playingSong = null;
        playlistQueue.clear(this);
    }

    public void notifyQueueUpdated(boolean forcedUpdate) {
        queueUpdate(forcedUpdate, -1);
    }

    /**
     * Non-forced updates are throttled: a call within 2000 ms of the last sent one is dropped. The
     * position to play goes out as "first song to play", where -1 means none.
     */
    public void queueUpdate(boolean forcedUpdate, int playSongPosition) {
        long now = System.currentTimeMillis();
        if (forcedUpdate || now - lastNotifyTime >= 2000) {
            lastNotifyTime = now;
            Bundle args = new Bundle();
            args.putInt("first song to play", playSongPosition);
            sendQueueBroadcast("queue_updated", args);
        }
    }

    public void addSongs(final String[] songPaths) {
        addSongsAt(songPaths, -1);
    }

    /**
     * Adds the path count to queueSize at once, then resolves the paths to ids on a new thread,
     * subtracting and broadcasting the number of missing files. If a songs or playlist thread is
     * still running, the ids wait in pendingSongLists; otherwise a new songs thread adds them. A
     * null array is ignored.
     */
    public void addSongsAt(final String[] songPaths, final int firstSongToPlay) {
        if (songPaths == null)
            return;

        if (songPaths.length > 0)
            MediaStoreHelper.setLastAddTime(getApplicationContext(), System.currentTimeMillis());
        waitForQueueReady();
        synchronized (queueSizeLock) {
            queueSize += songPaths.length;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Long> newSongs = new ArrayList<Long>(songPaths.length);
                final int missingFiles = MediaStoreHelper.resolveSongIds(getApplicationContext(), songPaths, newSongs);
                if (missingFiles > 0)
                    sendBroadcast(new Intent("TRACK MISSING").putExtra("MISS TRACK COUNT", missingFiles));
                synchronized (queueSizeLock) {
                    queueSize -= missingFiles;
                }

                if (songsThread != null && songsThread.isAlive() || playlistThread != null && playlistThread.isAlive()) {
                    synchronized (pendingSongLists) {
                        pendingSongLists.add(newSongs);
                    }
                } else {
                    songsLock.lock();
                    try {
                        songsThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                finishAddingSongs(newSongs, firstSongToPlay);
                            }
                        });
                        songsThread.start();
                    } finally {
                        songsLock.unlock();
                    }
                }
            }
        }).start();
    }

    private void addSongIds(final List<Long> newSongs) {
        finishAddingSongs(newSongs, -1);
    }

    /**
     * Reloads the queue keeping the playing song and adds the ids to the current playlist, then
     * handles the next pending list by a recursive call on the same thread. The forced
     * queue_updated broadcast carries playSongPosition, and commandReceiver's reloadQueue plays
     * that song.
     */
    private void finishAddingSongs(List<Long> newSongs, int playSongPosition) {
        waitForQueueReady();
        loadPlaylist(playlistQueue.getSortOrder(), true, true);
        MediaStoreHelper.addToPlaylist(this, newSongs, PlaylistQueue.getCurrentPlaylistId(this));
        synchronized (pendingSongLists) {
            if (pendingSongLists.size() > 0 && songsAllowed)
                finishAddingSongs(pendingSongLists.remove(0), playSongPosition);
        }
        // Loading a selection ends once a list with a start position has been added.
        if (playSongPosition != -1)
            loadingSelection = false;
        queueUpdate(true, playSongPosition);
        broadcastState("queue save finished");
        if (stopAfterLoad)
            stopSelf(lastStartId);
    }

    /**
     * PlaylistQueue reports the change to shuffleModeListener, which rebuilds or trims the shuffle
     * order.
     */
    private void toggleShuffle() {
        playlistQueue.toggleShuffle(this);
        ControlNotifier.onCommand("shuffle");
    }

    private void toggleRepeat() {
        playlistQueue.toggleRepeat(this);
        ControlNotifier.onCommand("repeat");
    }

    /**
     * Asks the UI, through a "show msg" broadcast, to show the text.
     */
    private void showMessage(String msg) {
        Intent intent = new Intent("show msg");
        intent.putExtra("msg", msg);
        sendBroadcast(intent);
    }

    /**
     * Runs playback commands on commandExecutor at audio priority, so they execute one at a time
     * in arrival order. Queue reloads, widget updates and the lock screen use new threads.
     * Shuffle, repeat, noisy and pause-to-resume run on the receiving thread. Nothing is handled
     * once the executor is shut down.
     */
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent == null || commandExecutor.isShutdown())
                return;

            final String action = intent.getAction();
            final String cmd = intent.getStringExtra("command");
            if ("next".equals(cmd) || "com.galrovex.nrg.player.servicecommand.next".equals(action)) {
                commandExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        setLowPriority();
                        playNext(true);
                        // "next" given as a command extra counts as a media-button press; the
                        // action form is reported as a plain command.
                        sendControlCommand("next".equals(cmd), "next");
                    }
                });
            } else if ("previous".equals(cmd) || "com.galrovex.nrg.player.servicecommand.previous".equals(action)) {
                commandExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        setLowPriority();
                        playPrevious();
                        sendControlCommand("previous".equals(cmd), "prev");
                    }
                });
            } else if ("togglepause".equals(cmd)
                    || "com.galrovex.nrg.player.servicecommand.togglepause".equals(action)
                    || "com.galrovex.nrg.player.servicecommand.togglepause_leave_notification".equals(action)) {
                commandExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        setLowPriority();
                        boolean leaveNotification = "com.galrovex.nrg.player.servicecommand.togglepause_leave_notification"
                                .equals(action);
                        if (isPlaying()) {
                            userPaused = false;
                            pausePlayback(leaveNotification);
                        } else if (!pausedToResume)
                            resume();
                        sendControlCommand("togglepause".equals(cmd), "play");
                    }
                });
            } else if ("com.galrovex.nrg.player.servicecommand.repeat".equals(action)) {
                toggleRepeat();
            } else if ("com.galrovex.nrg.player.servicecommand.shuffle".equals(action)) {
                toggleShuffle();
            } else if ("pause".equals(cmd)) {
                commandExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        setLowPriority();
                        userPaused = false;
                        resumeOnHeadset = false;
                        updatePlaybackState();
                        sendControlCommand("pause".equals(cmd), "play");
                    }
                });
            } else if ("stop".equals(cmd) || "com.galrovex.nrg.player.servicecommand.stop".equals(action)) {
                commandExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        setLowPriority();
                        resumeOnHeadset = false;
                        userPaused = false;
                        updatePlaybackState();
                        sendControlCommand(true, "stop");
                    }
                });
            } else if ("nrgwidgetupdate".equals(cmd)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final int[] appWidgetIds = intent.getIntArrayExtra("appWidgetIds");
                        widgetNotifier.updateWidgets(PlaybackService.this, appWidgetIds);
                    }
                }).start();
            } else if ("queue_updated".equals(action)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final int firstPlayPosition = intent.getIntExtra("first song to play", -1);
                        reloadQueue(firstPlayPosition);
                    }
                }).start();
            } else if ("complete".equals(action)) {
                // "complete" is also the service's own broadcast after playback ends; an unbound
                // service then stops, unless a selection is being loaded.
                if (!bound && !loadingSelection)
                    stopSelf(lastStartId);
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                if (!inCall) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The lock screen activity starts only while playing and when
                            // DeviceUtils reports it enabled.
                            if (isPlaying() && DeviceUtils.isLockScreenEnabled(PlaybackService.this)) {
                                Intent lockScreenIntent = new Intent(getApplicationContext(),
                                        LockScreenActivity2_0.class);
                                lockScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY
                                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                startActivity(lockScreenIntent);
                            }
                        }
                    }).start();
                }
            } else if ("song_removed".equals(action)) {
                // Recounts the queue and lowers queueSize by the removed count. queuePosition
                // moves down by the number of removed songs before it and is clamped to the last
                // index. A removed playing song is replaced by the one now at that index, played
                // or only prepared as before. An empty queue stops playback.
                commandExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        setLowPriority();
                        long removedSongId = intent.getExtras().getLong("removed song id");
                        int removedSongCount = intent.getExtras().getInt("removed song count");
                        int removedSongBeforeCount = intent.getExtras().getInt("removed song before count");

                        boolean playingRemovedSong = false;

                        if (playingSong != null && playingSong.getId() == removedSongId) {
                            playingRemovedSong = true;
                        }

                        refreshQueue();
                        if (removedSongCount > 0) {
                            synchronized (queueSizeLock) {
                                queueSize -= removedSongCount;
                            }
                            if (queueSize == 0) {
                                clearPlayback();
                            } else {
                                queuePosition -= removedSongBeforeCount;
                                queuePosition = queuePosition < playlistQueue.getSize() ? queuePosition : playlistQueue.getSize() - 1;
                                if (playingRemovedSong) {
                                    if (playbackPlayer != null && playbackPlayer.isPlaying()) {
                                        playAt(queuePosition);
                                    } else
                                        try {
                                            playPosition(queuePosition);
                                        } catch (Exception e) {
                                            AppLog.error("PlaybackService", "Fail prepare song after remove");
                                        }
                                } else if (playingSong != null && playingSong.getId() == removedSongId) {
                                    if (playbackPlayer != null && playbackPlayer.isPlaying()) {
                                        playAt(queuePosition);
                                    } else
                                        try {
                                            playPosition(queuePosition);
                                        } catch (Exception e) {
                                            AppLog.error("PlaybackService", "Fail prepare song after remove");
                                        }
                                }
                            }
                            notifyQueueUpdated(true);
                        }
                    }
                });
            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)
                    && intent.getExtras() != null && intent.getExtras().getInt("state") != 0) {
                // Only a connected state reaches this branch; unplugging is handled through the
                // becoming-noisy broadcast.
                headsetConnected = true;
                if (!headsetOut)
                    headsetOut = true;
                else
                    commandExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            setLowPriority();

                            // Setting 1 resumes only if a pause armed headset resume, 2 always
                            // resumes and 3 never does; the arm flag is cleared either way.
                            int headsetPlugSetting = Integer.valueOf(preferences.getString(getResources()
                                    .getString(R.string.headset_plugin_pref), String.valueOf(1)));
                            boolean resume = false;
                            switch (headsetPlugSetting) {
                                case 1:
                                    resume = resumeOnHeadset;
                                    break;
                                case 2:
                                    resume = true;
                                    break;
                                case 3:
                                    break;

                            }
                            resumeOnHeadset = false;
                            if (!pausedToResume && resume)
                                resume();
                        }
                    });
            } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                // Unplugging pauses playback and may arm headset resume according to the
                // preference.
                headsetConnected = false;
                if (isPlaying())
                    pauseAndLeave(false);
            } else if ("force update queue".equals(action)) {
                // Reloads the queue and broadcasts "queue_updated", which this receiver turns into
                // reloadQueue.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loadPlaylist(playlistQueue.getSortOrder(), true, true);
                        broadcastState("queue_updated");
                    }
                }).start();
            } else if ("scan queue finished".equals(action)) {
                // Rebroadcasts the action as "force update queue", which this receiver handles by
                // reloading the queue.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        broadcastState("force update queue");
                    }
                }).start();
            } else if ("pause to resume".equals(action)) {
                // Pauses, keeping the notification, and blocks next, previous and other resumes
                // until "resume if pause" arrives.
                if (isPlaying()) {
                    pausedToResume = true;
                    userPaused = false;
                    resumeOnHeadset = false;
                    pausePlayback(true);
                }
            } else if ("resume if pause".equals(action) && pausedToResume) {
                resume();
            }
        }
    };

    /**
     * Keeps shuffleQueue in step with mode changes and refreshes the widgets on every mode change.
     */
    private class ShuffleModeListener implements PlaylistQueue.ModeListener {
        @Override
        public void onShuffleModeChanged(int newShuffleMode) {
            switch (newShuffleMode) {
            case 0:
                // one slot past the end is left out, so every queue index is kept
                shuffleQueue = buildShuffleList(playlistQueue.getSize() + 1, playlistQueue.getSize());
                break;
            // Entering shuffle removes the current index so the song now playing is not drawn
            // next.
            case 1:
                if (playlistQueue.getSize() > queuePosition
                        && queuePosition >= 0) {
                    queueLock.lock();
                    try {
                        shuffleQueue.remove(new Integer(queuePosition));
                    } finally {
                        queueLock.unlock();
                    }
                }
                break;
            }
            widgetNotifier.notifyWidgets(PlaybackService.this, "meta");
        }

        @Override
        public void onRepeatModeChanged(int newRepeatMode) {
            widgetNotifier.notifyWidgets(PlaybackService.this, "meta");
        }
    }

    /**
     * Sends state changes and update requests to the four widget providers, in the order they were
     * added.
     */
    private class WidgetNotifier {
        public WidgetNotifier() {
            widgets.add(NrgPlayerWidgetProvider.getInstance());
            widgets.add(NrgPlayerWidgetProvider4x3.getInstance());
            widgets.add(NrgPlayerWidgetProvider4x2.getInstance());
            widgets.add(NrgPlayerWidgetProviderLockscreen.getInstance());
        }

        final ArrayList<WidgetProvider> widgets = new ArrayList<WidgetProvider>();

        public void notifyWidgets(PlaybackService service, String what) {
            for (WidgetProvider widget : widgets) {
                widget.notifyChange(service, what);
            }
        }

        public void updateWidgets(PlaybackService mService, int[] appWidgetIds) {
            for (WidgetProvider widget : widgets) {
                widget.update(mService, appWidgetIds, true);
            }
        }
    }

    /**
     * Reacts to focus broadcasts sent under these action names: loss pauses while playing and
     * records the moment, and gain resumes only under the checks in onAudioFocusGain.
     */
    private class AudioFocusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "AudioNotificationsListener.AUDIOFOCUS_LOSS": {
                    onAudioFocusLoss();
                    break;
                }
                case "AudioNotificationsListener.AUDIOFOCUS_GAIN": {
                    onAudioFocusGain();
                    break;
                }
            }
        }

        private void onAudioFocusGain() {
            if (pausedByFocus) {
                pausedByFocus = false;

                // Example: focus returns after 10 seconds with the same headset state, so playback
                // resumes. After 20 seconds, or after a headset change, it stays paused, with
                // pausedByFocus cleared either way.
                if (headsetConnected == headsetAtFocusLoss
                        && System.currentTimeMillis() - focusLossTime < 15000)
                    resume();
            }
        }

        private void onAudioFocusLoss() {
            if (isPlaying()) {
                focusLossTime = System.currentTimeMillis();
                pausedByFocus = true;
                headsetAtFocusLoss = headsetConnected;
                pausePlayback(true);
            }
        }

        public void register(Context context) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("AudioNotificationsListener.AUDIOFOCUS_LOSS");
            intentFilter.addAction("AudioNotificationsListener.AUDIOFOCUS_GAIN");
            context.registerReceiver(this, intentFilter);
        }
    }

}
