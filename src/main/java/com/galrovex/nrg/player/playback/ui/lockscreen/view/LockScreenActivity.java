/*
 * Shows the current song from a bound playback service over the lock screen and lets the user
 * control playback until a far enough drag of the unlock slider finishes the activity. onCreate
 * inflates the skin layout, wires the listeners, and creates the single-thread executor and the
 * service connection. onStart starts and binds the service and registers for playback broadcasts,
 * and onStop undoes both. Once the service connects, refreshQueue runs QueueCheckTask, which
 * enables the controls and chains SongInfoTask and PlayButtonTask; these query the service in the
 * background and update views in onPostExecute. The tasks, the receiver and the listeners share
 * playbackService (null whenever not bound), currentSong, songIndex, ratingIndex and coverKey.
 */
package com.galrovex.nrg.player.playback.ui.lockscreen.view;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.library.artwork.CoverManager;
import com.galrovex.nrg.player.library.playlist.PlaylistManager;
import com.galrovex.nrg.player.library.songs.SongDatabase;
import com.galrovex.nrg.player.library.songs.SongInfo;
import com.galrovex.nrg.player.library.system.ui.GetWriteFilesPermissionActivity;
import com.galrovex.nrg.player.playback.logic.background.IPlaybackService;
import com.galrovex.nrg.player.playback.service.engine.queue.QueueManager;
import com.galrovex.nrg.player.playback.service.view.PlaybackService;
import com.galrovex.nrg.player.playback.ui.main.view.dialogs.RatingDialog;
import com.galrovex.nrg.player.playback.ui.main.view.dialogs.SongMenu;
import com.galrovex.nrg.player.playback.ui.main.view.controls.SongMenuActions;
import com.galrovex.nrg.player.playback.ui.main.view.controls.TimeProgressAdapter;
import com.galrovex.nrg.player.utils.EncodingUtils;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.activity.NrgActivity;
import com.galrovex.nrg.player.utils.ui.UiUtils;
import com.galrovex.nrg.skins.DefaultSkin;
import com.galrovex.nrg.skins.SkinController;
import com.galrovex.nrg.skins.utils.Callback;
import com.galrovex.nrg.skins.utils.ImageUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Abstract, so it is started through a subclass. The protected field unlocked is the state a
 * subclass can read: it becomes true only when the slider passes the unlock distance.
 */
public abstract class LockScreenActivity extends NrgActivity {

    private static final String LOG = "LockScreen";
    /**
     * Passed with the write-permission request so that onActivityResult can tell its result apart
     * and retry the file deletion.
     */
    private static final int REQUEST_CODE_DELETE_FILE_PERMISSION = 112;

    /**
     * Set true by UnlockSeekListener just before finish(), and reset to false in both onStart and
     * onPause.
     */
    protected boolean unlocked;

    /**
     * Binder proxy assigned in onServiceConnected and nulled in onServiceDisconnected and onStop.
     * Background runnables and AsyncTasks read it without locking, so most uses either check for
     * null or catch Exception around the call.
     */
    IPlaybackService playbackService;

    /**
     * Drawable resource last put on the play button; PlayButtonTask calls setImageResource only
     * when the new value differs and is non-zero.
     */
    private int playIconRes;
    private TextView shuffleLabel;

    QueueManager playbackManager;
    private SongDatabase settingsManager;

    private ViewGroup artLayout;
    private ImageView artView;
    private TextView titleView;
    private TextView artistView;
    private TextView durationView;
    private ImageView ratingView;
    private TextView numberView;
    private ImageView previousButton;
    private ImageView playButton;
    private ImageView nextButton;

    ExecutorService executor;
    private ImageView repeatButton;
    private TextView repeatLabel;
    private ImageView shuffleButton;

    /**
     * Queue URI read once in onCreate; deleteCurrentSong passes it to removeSongFromPlaylist after
     * a file is deleted.
     */
    private Uri songUri;

    /**
     * Zero-based queue position from getQueuePosition; the number view shows it plus one.
     */
    private int songIndex;
    /**
     * Starts at -1 before any song loads; ratingMaskResource sends -1 to the default
     * rating_0_mask.
     */
    private int ratingIndex = -1;
    private ServiceConnection serviceConnection;

    private CoverManager libraryManager;
    /**
     * Cover path currently shown in artView. SongInfoTask compares against it so the same cover is
     * not reloaded and faded in again; clearCoverArt resets it to null so the next load tries
     * again.
     */
    private String coverKey;
    /**
     * Registered in onStart and unregistered in onStop, so broadcasts are handled only while the
     * activity is started.
     */
    private BroadcastReceiver receiver = new ActionReceiver();
    /**
     * Loaded only when the skin layout has art_layout; otherwise it stays null, along with
     * artView.
     */
    private Animation fadeInAnimation;
    private PlaybackModeListener playbackListener = new PlaybackModeListener();
    TimeProgressAdapter songInfoView = new TimeProgressAdapter();
    private SkinController skin = new DefaultSkin();
    /**
     * Read from preferences with a default of true and passed to every prev() call, both from the
     * button and from the fling.
     */
    boolean returnToBegin;
    /**
     * Looked up by reflection at the end of onCreate; it stays null if the lookup throws, and
     * finish() catches whatever the invoke throws.
     */
    private Method overridePendingTransitionMethod;
    /**
     * 80% of the display width in pixels. For example, a width of 1080 gives 864, so only taps on
     * the song item at x > 864 open the rating dialog.
     */
    int maxSwipeX;
    /**
     * Last x coordinate seen by the song item's touch listener; the click listener reads it to
     * decide whether the tap opens rating.
     */
    int touchX;

    /**
     * Last SongInfo loaded by loadCurrentSong. It keeps its old value when the database lookup
     * returns null, and the menus, rating and delete paths all act on it.
     */
    SongInfo currentSong;
    /**
     * One menu instance shared by the song item long-click and the album-art long-press.
     */
    SongMenu contextMenu = new SongMenu("lockscreen context menu");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These managers come from the shared queue and library code; playbackManager also
        // supplies the repeat and shuffle toggles and the mode listener registration.
        playbackManager = QueueManager.getInstance(this);
        settingsManager = SongDatabase.create(this);
        libraryManager = CoverManager.create(this);

        Resources resources = getResources();
        songUri = playbackManager.getQueueUri(this);

        SharedPreferences preferencesProvider = PreferenceManager.getDefaultSharedPreferences(this);
        UiUtils.applyWakeScreenPref(this, preferencesProvider);
        returnToBegin = preferencesProvider.getBoolean(
                resources.getString(R.string.prev_return_to_begin_pref), true);

        // Load skin
        skin.initWithUiPackage(getApplicationContext(), null);

        // The layout comes from the skin, so every view below is found through skin.getIdResource
        // rather than R.id constants.
        setContentView(skin.inflateLayout("lock_screen"));

        getWindow().setFormat(PixelFormat.RGBA_8888);

        final Typeface ttf = skin.getTypeface("neuropol.ttf");
        // Initialize member variable
        SeekBar seekUnlock = (SeekBar) findViewById(skin.getIdResource("unlocker"));
        seekUnlock.setOnSeekBarChangeListener(new UnlockSeekListener());
        repeatButton = (ImageView) findViewById(skin.getIdResource("repeat"));
        shuffleButton = (ImageView) findViewById(skin.getIdResource("shuffle"));
        repeatLabel = (TextView) findViewById(skin.getIdResource("text_repeat"));
        shuffleLabel = (TextView) findViewById(skin.getIdResource("text_shuffle"));
        playButton = (ImageView) findViewById(skin.getIdResource("play"));
        previousButton = (ImageView) findViewById(skin.getIdResource("previous"));
        nextButton = (ImageView) findViewById(skin.getIdResource("next"));
        titleView = (TextView) findViewById(skin.getIdResource("title"));
        artistView = (TextView) findViewById(skin.getIdResource("artist"));
        durationView = (TextView) findViewById(skin.getIdResource("duration"));
        numberView = (TextView) findViewById(skin.getIdResource("number"));
        ratingView = (ImageView) findViewById(skin.getIdResource("rating"));
        ViewGroup songItemLayout = (ViewGroup) findViewById(skin.getIdResource("song_item"));

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // songInfoView gets the skin and the preferences before its typeface is set and before
        // setPlaybackService is called on connection.
        songInfoView.bind(this, skin, prefs);
        songInfoView.setTypeface(ttf);

        // Album art
        artLayout = (ViewGroup) findViewById(skin.getIdResource("art_layout"));
        // Album art is optional in a skin. When it is missing, artView and fadeInAnimation stay
        // null, and SongInfoTask skips the cover code by checking artLayout.
        if (artLayout != null) {
            artView = (ImageView) findViewById(skin.getIdResource("art"));
            // Every touch on the art goes to the detector. GestureListener.onDown returns true, so
            // the later fling and long-press events reach it.
            final GestureDetector detector = new GestureDetector(this, new GestureListener());
            artView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View arg0, MotionEvent event) {
                    return detector.onTouchEvent(event);
                }
            });
            // The fade is loaded through the skin context rather than the activity.
            Context context = skin.getSkinContext();
            fadeInAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        }

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play and pause run in an AsyncTask because isPlaying, pause and play are binder
                // calls; onPostExecute then updates progress on the UI thread.
                new AsyncTask<String, Integer, Boolean>() {
                    @Override
                    protected Boolean doInBackground(String... params) {
                        return togglePlayback();
                    }

                    @Override
                    protected void onPostExecute(Boolean hasSong) {
                        // hasSong is true only when the service was bound and every call up to the
                        // refreshes finished without throwing.
                        if (hasSong) {
                            songInfoView.updateProgress();
                        }
                    }

                    private Boolean togglePlayback() {
                        boolean hasSong = false;
                        try {
                            if (playbackService != null) {
                                if (playbackService.isPlaying()) {
                                    playbackService.pause(false);
                                } else {
                                    playbackService.play();
                                }
                                // Queues new info and icon tasks so the title and the play/pause
                                // icon follow the changed state.
                                refreshSongInfo();
                                refreshPlayButton();
                                hasSong = true;
                            }

                        } catch (Exception e) {
                            Logger.errorWithThrowable(LOG, e.getMessage(), e);
                        }
                        // Logged whether or not the toggle succeeded.
                        Analytics.logEvent("play");
                        return hasSong;
                    }
                }.execute("");
            }
        });
        // Previous and next go through the single-thread executor, so quick presses reach the
        // service one at a time and in order.
        previousButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // finish() shuts the executor down, and execute() on a shut-down ExecutorService
                // throws RejectedExecutionException; this check avoids that.
                if (!executor.isShutdown()) {
                    executor.execute(new Runnable() {
                        public void run() {
                            try {
                                playbackService.prev(returnToBegin);
                            } catch (Exception e) {
                                Logger.errorWithThrowable(LOG, e.getMessage(), e);
                            }
                            Analytics.logEvent("prev");
                        }
                    });
                }
            }
        });

        // A long press on previous switches to the previous playlist instead of moving back one
        // track.
        previousButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!executor.isShutdown()) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The playlist lookup runs on the executor; a null list means nothing
                            // is switched.
                            final ArrayList<String> songs = PlaylistManager
                                    .getPreviousSongs(getApplicationContext());
                            if (songs != null) {
                                Context context = getApplicationContext();
                                PlaylistManager.setPlaylistName(
                                        context, PlaylistManager.getPreviousPlaylist(context));
                                final String sortOrder = playbackManager.getSortOrder();
                                // Clearing the queue and calling setQueue happen on the UI thread,
                                // with the new list starting at position 0 and keeping the current
                                // sort order.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        playbackManager.clear(LockScreenActivity.this);
                                        try {
                                            playbackService.setQueue(sortOrder,
                                                    songs.toArray(new String[songs.size()]), 0);
                                        } catch (Exception e) {
                                            Logger.errorWithThrowable(
                                                    LOG, "Open search query on service failed", e);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
                // Returning true consumes the long press, so the plain click handler does not also
                // fire.
                return true;
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!executor.isShutdown()) {
                    executor.execute(new Runnable() {
                        public void run() {
                            try {
                                playbackService.next();
                            } catch (Exception e) {
                                Logger.errorWithThrowable(LOG, e.getMessage(), e);
                            }
                            Analytics.logEvent("next");
                        }
                    });
                }
            }
        });

        // Mirrors the previous long press, using the next playlist instead.
        nextButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!executor.isShutdown()) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            final ArrayList<String> songs = PlaylistManager
                                    .getNextSongs(getApplicationContext());
                            if (songs != null) {
                                final Context context = getApplicationContext();
                                PlaylistManager.setPlaylistName(
                                        context, PlaylistManager.getNextPlaylist(context));
                                final String sortOrder = playbackManager.getSortOrder();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        playbackManager.clear(LockScreenActivity.this);
                                        try {
                                            playbackService.setQueue(sortOrder,
                                                    songs.toArray(new String[songs.size()]), 0);
                                        } catch (Exception e) {
                                            Logger.errorWithThrowable(
                                                    LOG, "Open search query on service failed", e);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
                return true;
            }
        });


        // Only the mode is toggled here; the icon and label colour change later, when
        // PlaybackModeListener gets the callback.
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playbackManager.toggleRepeatMode(LockScreenActivity.this);
                Analytics.logEvent("repeat");
            }
        });

        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playbackManager.toggleShuffleMode(LockScreenActivity.this);
                Analytics.logEvent("shuffle");
            }
        });

        // The text labels toggle the same modes as their buttons, so either one can be tapped.
        repeatLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playbackManager.toggleRepeatMode(LockScreenActivity.this);
                Analytics.logEvent("repeat");
            }
        });

        shuffleLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playbackManager.toggleShuffleMode(LockScreenActivity.this);
                Analytics.logEvent("shuffle");
            }
        });

        // A long press on the song row opens the context menu for the current song.
        songItemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returns true even when no song is loaded, so the long press is still consumed.
                if (currentSong == null) {
                    return true;
                }
                final SongInfo song = currentSong;
                // The menu is shown with position -1, then given actions where remove and delete
                // both act on currentSong and songIndex rather than a list position, then opened.
                contextMenu.show(LockScreenActivity.this, song, -1);
                final SongMenuActions actions =
                        new SongMenuActions(LockScreenActivity.this,
                                "lockscreen context menu") {
                            @Override
                            public void onRemoveSong(int position) {
                                // false removes the song from the queue only; true deletes the
                                // file from storage.
                                deleteCurrentSong(false);
                            }

                            @Override
                            public void onDeleteSong(int position) {
                                deleteCurrentSong(true);
                            }
                        };
                actions.setListener(new RatingListener());
                contextMenu.setActions(actions);
                contextMenu.open();
                return true;
            }
        });

        songItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // touchX comes from the touch listener below, which returns false so this click
                // still fires. For example, with maxSwipeX at 864, a tap at x = 900 opens rating
                // and a tap at x = 500 does nothing.
                if (touchX > maxSwipeX && currentSong != null) {
                    RatingDialog ratingDialog = new RatingDialog(LockScreenActivity.this, currentSong);
                    ratingDialog.setListener(new RatingListener());
                    ratingDialog.setCurrentRating(currentSong.getRating());
                    Analytics.logEvent("lockscreen");
                }
            }
        });

        songItemLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false records the position without consuming the event, so click and
                // long-click detection still run.
                touchX = (int) event.getX();
                return false;
            }
        });

        // Controls stay disabled until QueueCheckTask finds a non-empty queue.
        setControlsEnabled(false);
        // Created after the listeners are attached but before any of them can run, since they run
        // only in response to user input.
        executor = Executors.newSingleThreadExecutor();
        serviceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The service pointer is set before songInfoView receives it and before
                // refreshQueue, which depends on it.
                LockScreenActivity.this.playbackService = IPlaybackService.Stub.asInterface(service);
                songInfoView.setPlaybackService(playbackService);
                refreshQueue();
            }

            public void onServiceDisconnected(ComponentName name) {
                playbackService = null;
            }
        };
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // Display.getSize gives pixels; the cast truncates, so a width of 1081 gives 864.
        maxSwipeX = (int) (point.x * 0.8);
        // Get the overridePendingTransition method using reflection
        try {
            // The reflective lookup of Activity.overridePendingTransition(int, int); any failure
            // is ignored, and the field is left as it was.
            Class<?>[] argClasses = {int.class, int.class};
            Class<?> aClass = Class.forName("android.app.Activity");
            overridePendingTransitionMethod = aClass.getDeclaredMethod(
                    "overridePendingTransition", argClasses);
        } catch (Exception ignored) {
        }
    }

    /**
     * true deletes the file through PlaylistManager. On success the song is removed from the
     * playlist at songUri, with songIndex as both bounds; on failure the write-permission activity
     * starts, and onActivityResult calls this again with true. false removes the song from the
     * queue on a new thread instead.
     */
    protected final void deleteCurrentSong(boolean inMainStorage) {
        if (inMainStorage) {
            PlaylistManager.deleteSong(this, currentSong, new Callback() {

                @Override
                public void onSuccess(Object message) {
                    SongInfo item = currentSong;
                    PlaylistManager.removeSongFromPlaylist(getApplicationContext(),
                            songUri, item, songIndex, songIndex);
                }

                @Override
                public void onFailure() {
                    // The request code lets onActivityResult recognise this result and retry.
                    startActivityForResult(new Intent(LockScreenActivity.this,
                            GetWriteFilesPermissionActivity.class), REQUEST_CODE_DELETE_FILE_PERMISSION);
                }
            });
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The local queue manager is updated before the service is told, both
                        // using the media id of currentSong.
                        playbackManager.removeSong(LockScreenActivity.this, currentSong.getMediaId());
                        playbackService.removeSong(songIndex, currentSong.getMediaId());
                    } catch (RemoteException e) {
                        Logger.errorWithThrowable(LOG, "Error while delete song", e);
                    }
                    // Runs even if the service call threw, so the shown info is reloaded either
                    // way.
                    refreshSongInfo();
                }
            }).start();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_DELETE_FILE_PERMISSION:
                // The deletion is retried only when the permission activity returns RESULT_OK.
                if (resultCode == RESULT_OK) {
                    deleteCurrentSong(true);
                }
                break;
        }
    }

    /**
     * Each button is checked for null before use; the seek control on songInfoView follows the
     * same flag.
     */
    private void setControlsEnabled(boolean enabled) {
        if (playButton != null)
            playButton.setEnabled(enabled);
        if (previousButton != null)
            previousButton.setEnabled(enabled);
        if (nextButton != null)
            nextButton.setEnabled(enabled);
        songInfoView.setSeekEnabled(enabled);
    }

    /**
     * A task is started only while bound, so SongInfoTask never runs with no service.
     */
    final void refreshSongInfo() {
        if (playbackService != null) {
            new SongInfoTask().execute("");
        }
    }

    /**
     * No null check here, because PlayButtonTask itself returns 0 and disables play when the
     * service is missing.
     */
    final void refreshPlayButton() {
        new PlayButtonTask().execute("");
    }

    @Override
    protected void onStop() {
        unregisterReceiver(receiver);
        unbindService(serviceConnection);
        // Nulled by hand because unbinding does not call onServiceDisconnected, and the tasks
        // check this field.
        playbackService = null;
        Analytics.pause();
        super.onStop();
    }

    /**
     * Runs the transition with 0, 0 after super.finish() so that no animation is used. The
     * executor is then shut down, so tasks already queued still run but new presses are refused by
     * the isShutdown checks.
     */
    @Override public void finish () {
        super.finish();
        try {
            overridePendingTransitionMethod.invoke(this, 0, 0);
        } catch (Exception e) {}
        libraryManager.stop();
        executor.shutdown();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start begins locked again.
        unlocked = false;
        final Context context = this;
        Analytics.init();
        Analytics.flush();
        // The service is started before binding because bindService is called with flags 0, and
        // without BIND_AUTO_CREATE binding does not create it.
        context.startService(new Intent(context, PlaybackService.class));
        context.bindService(new Intent().setClass(context, PlaybackService.class),
                serviceConnection, 0);

        // "playstate" has no case in ActionReceiver, so it reaches only the refreshPlayButton call
        // that follows every action.
        final IntentFilter playbackFilter = new IntentFilter();
        playbackFilter.addAction("playstate");
        playbackFilter.addAction("meta");
        playbackFilter.addAction("complete");
        playbackFilter.addAction("queue_updated");
        context.registerReceiver(receiver, new IntentFilter(playbackFilter));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The mode listener is attached only between onResume and onPause, so repeat and shuffle
        // views change only while resumed.
        playbackManager.addListener(playbackListener);
        songInfoView.resume();
        // Reloads the song and the play icon each time the activity returns to the front.
        refreshSongInfo();
        refreshPlayButton();
    }

    @Override
    public void onPause() {
        playbackManager.removeListener(playbackListener);
        unlocked = false;
        songInfoView.pause();
        super.onPause();
    }

    public final void refreshQueue() {
        new QueueCheckTask().execute("");
    }

    /**
     * Makes a synchronous getQueueSize binder call on the calling thread. Next and previous are
     * enabled only when the service is bound and the queue is non-empty; a failed call leaves
     * playable false, which disables them.
     */
    public final void updateNavButtons() {
        if (playbackService == null) {
            nextButton.setEnabled(false);
            previousButton.setEnabled(false);
        } else {
            boolean playable = false;
            try {
                playable = playbackService.getQueueSize() > 0;
            } catch (Exception e) {
                Logger.errorWithThrowable(LOG, "Fail to get playlist size from service:", e);
            }
            nextButton.setEnabled(playable);
            previousButton.setEnabled(playable);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Toast.makeText(this, R.string.use_unlock, Toast.LENGTH_SHORT).show();
                break;
        }
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Called on a background thread by SongInfoTask, or on the UI thread from its onPostExecute.
     * It returns true when bound and the position is >= 0, even if the song lookup returns null.
     * On RemoteException it logs, finishes the activity and returns false.
     */
    private boolean loadCurrentSong() {
        IPlaybackService service = playbackService;
        if (service != null) {
            try {
                songIndex = service.getQueuePosition();
                if (songIndex >= 0) {
                    // songInfoView gets the position before the song lookup, so the position is
                    // set even when the lookup finds nothing.
                    songInfoView.setCurrentPosition(songIndex);
                    SongInfo tag = SongDatabase.getSongById(this, service.getSongId());
                    if (tag != null) {
                        tag.setRating(tag.getRating());
                        int length = tag.getDuration();
                        ratingIndex = tag.getRating();
                        songInfoView.setDuration(length);
                        // Tag encoding is converted before the tag is published to currentSong, so
                        // the views only ever see converted text.
                        EncodingUtils.convertTagEncoding(tag);
                        currentSong = tag;
                    }
                    return true;
                }
            } catch (RemoteException e) {
                Logger.errorWithThrowable(LOG, "LOCK fail update song info ", e);
                finish();
            }
        }
        return false;
    }

    /**
     * The old bitmap is taken before the placeholder goes in, and is recycled only after artView
     * no longer shows it.
     */
    private void clearCoverArt() {
        if (artView != null) {
            coverKey = null;
            Drawable drawable = artView.getDrawable();
            Bitmap bitmap = null;
            if (drawable != null && drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            }
            artView.setImageDrawable(skin.getDrawable("playback_coverart_empty"));
            artView.setScaleType(ImageView.ScaleType.FIT_XY);
            if (bitmap != null) {
                bitmap.recycle();
            }
            artView.setTag(null);
        }
    }

    /**
     * Ratings 1 to 5 pick their own mask; every other value, including 0 and -1, falls to
     * rating_0_mask.
     */
    private int ratingMaskResource(int rating) {
        switch (rating) {
            case 1:
                return skin.getDrawableResource("rating_1_mask");
            case 2:
                return skin.getDrawableResource("rating_2_mask");
            case 3:
                return skin.getDrawableResource("rating_3_mask");
            case 4:
                return skin.getDrawableResource("rating_4_mask");
            case 5:
                return skin.getDrawableResource("rating_5_mask");
            default:
                return skin.getDrawableResource("rating_0_mask");
        }
    }

    /**
     * Its coverKey shadows the activity field: it holds the path fetched in the background, and
     * onPostExecute compares it to the shown one.
     */
    private final class SongInfoTask extends AsyncTask<String, Integer, Boolean> {

        private String coverKey;
        private boolean loadFailed = false;

        @Override
        protected Boolean doInBackground(String... params) {
            return loadSongInfo();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // If the background load threw, loadCurrentSong is tried once more on the UI thread;
            // otherwise the background result is used.
            boolean loaded = loadFailed ?
                    loadCurrentSong() : result;
            if (loaded) {
                // Loaded but with no song known: the text fields are blanked and the rating mask
                // is reset to zero.
                if (currentSong == null) {
                    titleView.setText("");
                    artistView.setText("");
                    durationView.setText("--:--");
                    numberView.setText("");
                    ratingView.setImageResource(ratingMaskResource(0));
                } else {
                    if (artLayout != null) {
                        if (coverKey != null) {
                            // Only a changed path replaces the cover. If setCover fails,
                            // clearCoverArt shows the placeholder and nulls the stored key, so the
                            // same path is tried again next time.
                            if (!coverKey.equals(LockScreenActivity.this.coverKey)) {
                                LockScreenActivity.this.coverKey = coverKey;
                                if (!CoverManager.setCover(coverKey, artView)) {
                                    clearCoverArt();
                                }
                                artView.startAnimation(fadeInAnimation);
                                artView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            clearCoverArt();
                        }
                    }
                    titleView.setText(currentSong.getTitle());
                    artistView.setText(currentSong.getArtist());
                    // The number is shown one-based: songIndex 0 gives "1. ".
                    numberView.setText(String.format("%1$s. ", songIndex + 1));
                    ratingView.setImageResource(ratingMaskResource(ratingIndex));
                    songInfoView.refreshTotalTime();
                    durationView.setText(songInfoView.formatDuration());
                    // Returns early so the reset below runs only when nothing loaded.
                    return;
                }
            }
            // Reached when the song did not load: the total time is reset and the cover is
            // cleared.
            songInfoView.resetTotalTime();
            clearCoverArt();
        }

        /**
         * The cover path is requested even when loadCurrentSong returned false. A failure here is
         * only logged and does not set loadFailed.
         */
        private Boolean loadSongInfo() {
            boolean loaded = false;
            try {
                loaded = loadCurrentSong();
                try {
                    coverKey = playbackService.getCoverPath();
                } catch (Exception error) {
                    Logger.errorWithThrowable(LOG, "Fail show album art", error);
                }
            } catch (Exception error) {
                Logger.errorWithThrowable(LOG, "Fail update song in background", error);
                loadFailed = true;
            }
            return loaded;
        }
    }

    private final class PlayButtonTask extends AsyncTask<String, Integer, Integer> {

        private boolean hasSongs;

        @Override
        protected Integer doInBackground(String... params) {
            return loadPlayButtonState();
        }

        @Override
        protected void onPostExecute(Integer res) {
            // 0 means the service was missing or isPlaying threw; in that case the icon keeps its
            // last image.
            if (playIconRes != res.intValue() && res.intValue() != 0) {
                playIconRes = res;
                playButton.setImageResource(res);
            }
            // Play is enabled only when the queue size was read as above zero; if getQueueSize
            // throws, hasSongs stays false.
            playButton.setEnabled(hasSongs);
            try {
                // A binder call on the UI thread; the progress animation is stopped whenever
                // nothing is known to be playing.
                if (playbackService == null || !playbackService.isPlaying()) {
                    songInfoView.cancelAnimation();
                }
            } catch (RemoteException e) {
                Logger.errorWithThrowable(LOG, "Fail cancel time progress animation", e);
            }
        }

        private Integer loadPlayButtonState() {
            if (playbackService == null) {
                hasSongs = false;
                return 0;
            }
            int res = 0;
            try {
                if (playbackService.isPlaying()) {
                    res = skin.getDrawableResource("btn_pause_mask");
                } else {
                    res = skin.getDrawableResource("btn_play_mask");
                }
                hasSongs = playbackService.getQueueSize() > 0;

            } catch (Exception e) {
                Logger.errorWithThrowable(LOG, "Failed to dispatch pause button action", e);
            }
            return res;
        }
    }

    private final class UnlockSeekListener implements SeekBar.OnSeekBarChangeListener {

        private boolean dragDone;

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        /**
         * Only the release of the thumb is judged; dragDone stops further checks once the unlock
         * has started.
         */
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (!dragDone) {
                // The distance is measured from the bar's centre at 250, in either direction. For
                // example, progress 310 or 190 gives an offset of 60.
                int offset = Math.abs(seekBar.getProgress() - 250);
                // 250 - это середина скинового бара, рассояние до которой надо пройти
                Bundle data = (Bundle) seekBar.getTag();
                // The skin can give the distance in a Bundle tag under "unlock distance";
                // otherwise it is 55. So with 55, an offset of 60 unlocks, while progress 290
                // gives 40 and snaps back to 250.
                int distance = data != null ? data.getInt("unlock distance") : 55;
                if (offset >= distance) {
                    dragDone = true;
                    unlocked = true;
                    finish();
                } else {
                    seekBar.setProgress(250);
                    dragDone = false;
                }
            }
        }
    }

    /**
     * Each callback posts its work with runOnUiThread, so the views are changed on the UI thread
     * whichever thread calls it.
     */
    private final class PlaybackModeListener implements QueueManager.QueueListener {

        @Override
        public void onRepeatModeChanged(final int mode) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // 1 shows the all-repeat icon, 2 the one-repeat icon, and 0 the off icon with
                    // a yellow-hued label. Other values leave the views as they are, but the nav
                    // buttons are still updated.
                    switch (mode) {
                        case 1:
                            repeatButton.setImageResource(skin.getDrawableResource("btn_rpt_all_mask"));
                            repeatLabel.setTextColor(ImageUtils.getTertiaryColor());
                            break;
                        case 2:
                            repeatButton.setImageResource(skin.getDrawableResource("btn_rpt_one_mask"));
                            repeatLabel.setTextColor(ImageUtils.getTertiaryColor());
                            break;
                        case 0:
                            repeatButton.setImageResource(skin.getDrawableResource("btn_rpt_no_mask"));
                            repeatLabel.setTextColor(ImageUtils.toHueYellow(ImageUtils.getTertiaryColor()));
                            break;
                    }
                    updateNavButtons();
                }
            });
        }

        @Override
        public void onShuffleModeChanged(final int mode) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // 1 shows the shuffle-on icon with the normal tertiary colour; 0 shows the off
                    // icon with a yellow-hued label.
                    switch (mode) {
                        case 1:
                            shuffleButton.setImageResource(skin.getDrawableResource("btn_shuffle_mask"));
                            shuffleLabel.setTextColor(ImageUtils.getTertiaryColor());
                            break;
                        case 0:
                            shuffleButton.setImageResource(skin.getDrawableResource("btn_shuffle_no_mask"));
                            shuffleLabel.setTextColor(ImageUtils.toHueYellow(ImageUtils.getTertiaryColor()));
                            break;
                    }
                    updateNavButtons();
                }
            });
        }
    }

    /**
     * Refreshes the lock screen controls and song info on playback broadcasts.
     */
    private final class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action, including "playstate", ends with refreshPlayButton after the switch.
            String action = intent.getAction();
            switch (action) {
                case "meta":
                    // On new metadata the info is reloaded, the nav buttons are rechecked and the
                    // next progress update is scheduled.
                    refreshSongInfo();
                    updateNavButtons();
                    songInfoView.scheduleUpdate();
                    break;
                case "queue_updated":
                    // refreshQueue runs QueueCheckTask, which refreshes the info, the icon and the
                    // nav buttons itself.
                    refreshQueue();
                    break;
                case "complete":
                    updateNavButtons();
                    refreshSongInfo();
                    songInfoView.updateProgress();
                    break;
            }
            refreshPlayButton();
        }
    }

    /**
     * The result of doInBackground is not used; the hasSongs field carries the answer to
     * onPostExecute.
     */
    private final class QueueCheckTask extends AsyncTask<String, Integer, Boolean> {

        private boolean hasSongs;

        @Override
        protected Boolean doInBackground(String... params) {
            return hasSongs();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Enabling the controls here is what first turns them on after the disabled start in
            // onCreate; the refresh tasks are then chained.
            setControlsEnabled(hasSongs);
            refreshSongInfo();
            refreshPlayButton();
            updateNavButtons();
            songInfoView.scheduleUpdate();
        }

        private Boolean hasSongs() {
            try {
                // hasSongs stays false when the service is missing, the queue is empty or the call
                // throws.
                if (playbackService != null && playbackService.getQueueSize() > 0) {
                    hasSongs = true;
                }
            } catch (Exception e) {
                Logger.errorWithThrowable(LOG, "Error while get current playing position in playlist", e);
            }
            return null;
        }
    }

    /**
     * The view updates only when the rating changes, but queue_updated is broadcast every time,
     * and this activity's own receiver answers it with refreshQueue.
     */
    private final class RatingListener implements RatingDialog.SongMenuPresenter {

        @Override
        public void onRatingChanged(int rating) {
            if (ratingIndex != rating) {
                ratingIndex = rating;
                ratingView.setImageResource(ratingMaskResource(rating));
            }
            sendBroadcast(new Intent("queue_updated"));
        }
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // The art is not clickable, so the fling arrives only if the press is taken.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // dx is the start x minus the end x, so a drag to the right is negative. For example,
            // 100 to 300 gives -200 and calls prev(); a move of 100 px or less either way returns
            // false.
            int dx = (int) (e1.getX() - e2.getX());
            if (dx < -100) {
                try {
                    // Unlike the buttons, a fling calls the service directly on the UI thread, not
                    // through the executor.
                    playbackService.prev(returnToBegin);
                } catch (Exception e) {
                    Logger.errorWithThrowable(LOG, e.getMessage(), e);
                }
                Analytics.logEvent("next gesture");
                return true;
            } else if (dx > 100) {
                try {
                    playbackService.next();
                } catch (Exception e) {
                    Logger.errorWithThrowable(LOG, e.getMessage(), e);
                }
                Analytics.logEvent("prev gesture");
                return true;
            }
            return false;
        }

        /**
         * Opens the same context menu as a long press on the song row, and does nothing when no
         * song is loaded.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            if (currentSong == null) {
                return;
            }
            final SongInfo song = currentSong;
            contextMenu.show(LockScreenActivity.this, song, -1);
            final SongMenuActions actions =
                    new SongMenuActions(LockScreenActivity.this,
                            "lockscreen context menu") {
                        @Override
                        public void onRemoveSong(int position) {
                            deleteCurrentSong(false);
                        }

                        @Override
                        public void onDeleteSong(int position) {
                            deleteCurrentSong(true);
                        }
                    };
            actions.setListener(new RatingListener());
            contextMenu.setActions(actions);
            contextMenu.open();
        }
    }
}
