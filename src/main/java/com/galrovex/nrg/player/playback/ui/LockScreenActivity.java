/*
 * Shows playback controls on a lock screen and keeps them in step with a bound playback service:
 * title, artist, track number, rating, duration, cover art, play/pause, shuffle and repeat.
 * onStart starts and binds the service and registers a receiver for playback broadcasts. The
 * connection callback, those broadcasts and onResume start background tasks that query the
 * service, then update views on the UI thread. Button presses, swipes and long presses on the art,
 * and the context menu are passed to the service or the queue; prev/next jobs run one at a time on
 * a single-thread executor. Dragging the unlock slider far enough from its middle finishes the
 * activity.
 */
package com.galrovex.nrg.player.playback.ui;

import android.app.Activity;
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
import android.support.annotation.NonNull;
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
import com.galrovex.nrg.player.library.data.Song;
import com.galrovex.nrg.player.library.data.SongLibrary;
import com.galrovex.nrg.player.library.art.cache.CoverCache;
import com.galrovex.nrg.player.library.LibraryStats;
import com.galrovex.nrg.player.library.media.store.MediaStoreHelper;
import com.galrovex.nrg.player.library.system.ui.GetWriteFilesPermissionActivity;
import com.galrovex.nrg.player.control.ControlNotifier;
import com.galrovex.nrg.player.playback.logic.queue.PlaylistQueue;
import com.galrovex.nrg.player.playback.logic.background.IPlaybackService;
import com.galrovex.nrg.player.playback.logic.background.PlaybackService;
import com.galrovex.nrg.player.playback.ui.controls.ProgressController;
import com.galrovex.nrg.player.playback.ui.controls.SongMenuAdapter;
import com.galrovex.nrg.player.playback.ui.dialogs.RatingDialog;
import com.galrovex.nrg.player.playback.ui.dialogs.SongContextMenu;
import com.galrovex.nrg.player.utils.AppLog;
import com.galrovex.nrg.player.utils.activity.NrgActivity;
import com.galrovex.nrg.player.utils.CacheUtils;
import com.galrovex.nrg.player.utils.ui.ListScrollHelper;
import com.galrovex.nrg.skins.SkinManager;
import com.galrovex.nrg.skins.SkinController;
import com.galrovex.nrg.skins.utils.ErrorInfo;
import com.galrovex.nrg.skins.utils.ResultCallback;
import com.galrovex.nrg.skins.utils.ImageUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lock screen with playback controls; it is closed by dragging the unlock slider far enough.
 */
public abstract class LockScreenActivity extends NrgActivity {
    /**
     * Registered in onStart and unregistered in onStop, so broadcasts only reach the screen while
     * it is started.
     */
    private BroadcastReceiver receiver = new PlaybackReceiver();
    /**
     * Built in init(); onStart binds with it and onStop unbinds it, so init must have run before
     * the first onStart.
     */
    private ServiceConnection serviceConnection;
    /**
     * Added to the queue in onResume and removed in onPause, so shuffle and repeat changes only
     * reach the buttons while the screen is resumed.
     */
    private PlaybackModeListener modeListener = new PlaybackModeListener();
    /**
     * Gets the service in onServiceConnected; it draws the progress and supplies the duration text
     * shown under the title.
     */
    private ProgressController progressDisplay = new ProgressController();
    private SongContextMenu contextMenu = new SongContextMenu("lockscreen context menu");
    /**
     * Resolves layouts, view ids, drawables and fonts by name; it must be initialised before the
     * layout is inflated.
     */
    private SkinController skin = new SkinManager();

    /**
     * Loaded only when the skin has an art layout; loadArt plays it each time a cover is shown.
     */
    private Animation fadeInAnimation;
    /**
     * Null when the skin has no art layout; SongInfoTask then skips loading art when a song is
     * present.
     */
    private ViewGroup artLayout;

    // view items
    private ImageView playButton;
    private ImageView previousButton;
    private ImageView nextButton;
    private ImageView repeatButton;
    private ImageView shuffleButton;

    private TextView shuffleLabel;
    private TextView repeatLabel;
    private TextView titleView;
    private TextView artistView;
    private TextView durationView;
    private TextView trackNumberView;

    private ImageView artView;
    /**
     * Path of the cover last sent to loadArt; a new load is started only when the path differs,
     * and clearArt resets it to null.
     */
    private String currentArtPath;
    private ImageView ratingView;

    /**
     * Binder proxy set on connect and set to null on disconnect and in onStop; background tasks
     * read it, so each use is guarded by a null check or a catch.
     */
    private IPlaybackService playbackService;
    private PlaylistQueue playbackControl;
    private SongLibrary songRepository;
    private CoverCache artManager;

    /**
     * Last song found by updateSongInfo; it keeps its old value when the library lookup returns
     * null.
     */
    private Song currentSong;
    // -1 until a song has been loaded.
    private int currentRating = -1;
    /**
     * Zero-based queue position from the service; shown as position + 1 and used as the index when
     * removing the song.
     */
    private int songPosition;

    /**
     * Drawable id last put on the play button; starting at 0 lets the first nonzero id from
     * ControlStateTask be applied.
     */
    private int playButtonResource;

    /**
     * Eighty percent of the display width in pixels; a tap on the song item right of this x opens
     * the rating dialog.
     */
    private int swipeWidth;
    /**
     * Passed to the service's prev call; read from preferences with a default of true.
     */
    private boolean returnToBeginning;
    /**
     * Looked up by reflection in init; stays null when the lookup fails, and disableTransition
     * then does nothing.
     */
    private Method overrideTransitionMethod;
    /**
     * One worker thread, so prev, next and long-press jobs run one after another in the order
     * pressed; finish shuts it down and later presses are ignored.
     */
    private ExecutorService executor;
    /**
     * X of the latest touch on the song item, written by its touch listener before the click
     * listener reads it.
     */
    private int touchX;
    // Uri of the playlist.
    private Uri uri;
    /**
     * Set to true only when the slider unlock succeeds; cleared again in onStart and onPause.
     */
    protected boolean unlocked;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The singletons are fetched before loadPreferences because it reads the playlist uri from
        // the queue.
        super.onCreate(savedInstanceState);

        playbackControl = PlaylistQueue.getInstance(this);
        songRepository = SongLibrary.getInstance(this);
        artManager = CoverCache.getInstance(this);

        if (loadPreferences()) {
            // The skin must be initialised before inflate, and the layout set before bindViews,
            // whose findViewById calls need the content view.
            skin.init(getApplicationContext());

            setContentView(this.skin.inflate("lock_screen", null));

            // Asks for a 32-bit RGBA surface for the window.
            getWindow().setFormat(PixelFormat.RGBA_8888);

            bindViews();
            init();
        } else {
            // In this branch no views are bound and init does not run.
            Toast.makeText(this, R.string.insert_sd_card, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates the executor, the service connection, the swipe threshold and the transition method;
     * onStart and the click listeners depend on all of them.
     */
    private void init() {
        executor = Executors.newSingleThreadExecutor();
        serviceConnection = createServiceConnection();
        swipeWidth = getSwipeWidth();
        loadOverrideTransition();
    }

    @NonNull
    private ServiceConnection createServiceConnection() {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                playbackService = IPlaybackService.Stub.asInterface(service);
                progressDisplay.setService(playbackService);

                refreshControls();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                playbackService = null;
            }
        };
    }

    /**
     * Reads the display size in pixels and takes 80% of its width, truncated; for a 1080 px wide
     * display the result is 864.
     */
    private int getSwipeWidth() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        return (int) (size.x * 0.8);
    }

    /**
     * Reads the playlist uri from the queue, sets up the list scroll helper with the default
     * preferences and reads the return-to-beginning flag. Every path in this method returns true.
     */
    private boolean loadPreferences() {
        Resources res = getResources();
        // Get uri of the playlist.
        uri = playbackControl.getPlaylistUri(this);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        ListScrollHelper.init(this, settings);

        returnToBeginning = settings.getBoolean(res.getString(R.string.prev_return_to_begin_pref), true);

        return true;
    }

    /**
     * Looks up each control by its skin id into locals, attaches the listeners, then copies the
     * locals into fields at the end. Controls start disabled until refreshControls reports a
     * non-empty queue.
     */
    private void bindViews() {
        ImageView playButton;
        ImageView nextButton;
        ImageView previousButton;
        ImageView repeatButton;
        ImageView shuffleButton;
        TextView repeateLabel;
        TextView shuffleLabel;
        TextView currentTrack;
        TextView currentArtist;
        TextView currentSongDuration;
        TextView currentTrackNumber;

        // Font for the time display.
        Typeface font = this.skin.getFont("neuropol.ttf");

        SeekBar unlocker = (SeekBar) findViewById(this.skin.getId("unlocker"));
        // The slider listener decides from the release position whether to unlock.
        unlocker.setOnSeekBarChangeListener(new UnlockSliderListener());

        repeatButton = (ImageView) findViewById(this.skin.getId("repeat"));
        shuffleButton = (ImageView) findViewById(this.skin.getId("shuffle"));
        repeateLabel = (TextView) findViewById(this.skin.getId("text_repeat"));
        shuffleLabel = (TextView) findViewById(this.skin.getId("text_shuffle"));

        playButton = (ImageView) findViewById(this.skin.getId("play"));
        previousButton = (ImageView) findViewById(this.skin.getId("previous"));
        nextButton = (ImageView) findViewById(this.skin.getId("next"));

        currentTrack = (TextView) findViewById(this.skin.getId("title"));
        currentArtist = (TextView) findViewById(this.skin.getId("artist"));

        currentSongDuration = (TextView) findViewById(this.skin.getId("duration"));

        currentTrackNumber = (TextView) findViewById(this.skin.getId("number"));
        ratingView = (ImageView) findViewById(this.skin.getId("rating"));

        ViewGroup songItem = (ViewGroup) findViewById(this.skin.getId("song_item"));

        // The progress display finds its own views through the skin, so it is set up after the
        // layout is inflated.
        this.progressDisplay.init(this, this.skin, PreferenceManager.getDefaultSharedPreferences(this));
        this.progressDisplay.setFont(font);

        // The art views are optional in a skin; without the art layout there is no art view, no
        // swipe gestures on it and no fade animation.
        artLayout = (ViewGroup) findViewById(skin.getId("art_layout"));
        if (artLayout != null) {
            artView = (ImageView) findViewById(skin.getId("art"));

            // The art view's touch result is whatever the gesture detector returns;
            // SwipeGestureListener claims the press in onDown so that later fling and long-press
            // events reach it.
            final GestureDetector artGestureDetector = new GestureDetector(this, new SwipeGestureListener());
            artView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return artGestureDetector.onTouchEvent(event);
                }
            });

            // Loaded with the skin's context.
            fadeInAnimation = AnimationUtils.loadAnimation(this.skin.getContext(), android.R.anim.fade_in);

        }


        // The binder calls run in an AsyncTask so they stay off the UI thread. The task returns
        // true only when a service was bound and the toggle did not throw; progress animation is
        // then started in onPostExecute on the UI thread.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AsyncTask<String, Integer, Boolean>() {
                    @Override
                    protected Boolean doInBackground(String... params) {
                        boolean startPlayback = false;
                        try {
                            if (playbackService != null) {
                                if (playbackService.isPlaying()) {
                                    playbackService.pause(false);
                                } else {
                                    playbackService.play();
                                }

                                // The play state has just changed, so the song details and the
                                // play/pause icon are fetched again.
                                refreshSongInfo();

                                refreshPlayButton();

                                startPlayback = true;
                            }

                        } catch (Exception e) {
                            AppLog.error("LockScreen", e.getMessage(), e);
                        }

                        // Sent even when no service was bound or the call failed.
                        ControlNotifier.notifyControl("play");

                        return startPlayback;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        if (result) {
                            progressDisplay.startProgress();
                        }
                    }
                }.execute("");
            }
        });

        // The prev call goes through the executor so the binder call does not block the UI thread;
        // once finish has shut the executor down, the press does nothing.
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!executor.isShutdown()) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            playPrevious();
                            ControlNotifier.notifyControl("prev");
                        }
                    });
                }
            }
        });

        // Off the UI thread it fetches the previous file selection from the media store helper. If
        // there is one, it makes the previous location current and reads the sort order, then on
        // the UI thread tells the queue files were opened and asks the service to open them from
        // index 0. A null selection does nothing. Returning true consumes the long press, so no
        // click follows.
        previousButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!executor.isShutdown()) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            final ArrayList<String> selectedFiles = MediaStoreHelper.getPreviousSelection(getApplicationContext());
                            if (selectedFiles != null) {

                                MediaStoreHelper.setCurrentLocation(getApplicationContext(),
                                        MediaStoreHelper.getPreviousLocation(getApplicationContext()));

                                final String sortOrder = playbackControl.getSortOrder();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        playbackControl.onFilesOpened(LockScreenActivity.this);
                                        try {
                                            playbackService.openFiles(sortOrder, selectedFiles.toArray(new String[selectedFiles.size()]), 0);
                                        } catch (Exception e) {
                                            AppLog.error("LockScreen", "Open search query on service failed", e);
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

        // Same pattern as the previous button, calling next on the service from the executor.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!executor.isShutdown()) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            playNext();
                            ControlNotifier.notifyControl("next");
                        }
                    });
                }
            }
        });

        // Same as the previous button's long press, but uses the next selection and the next
        // location.
        nextButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!executor.isShutdown()) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            final ArrayList<String> selectedFiles = MediaStoreHelper.getNextSelection(getApplicationContext());
                            if (selectedFiles != null) {

                                MediaStoreHelper.setCurrentLocation(getApplicationContext(),
                                        MediaStoreHelper.getNextLocation(getApplicationContext()));

                                final String sortOrder = playbackControl.getSortOrder();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        playbackControl.onFilesOpened(LockScreenActivity.this);
                                        try {
                                            playbackService.openFiles(sortOrder, selectedFiles.toArray(new String[selectedFiles.size()]), 0);
                                        } catch (Exception e) {
                                            AppLog.error("LockScreen", "Open search query on service failed", e);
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

        // The repeat button and its label both toggle repeat; the new state reaches the button
        // through the mode listener.
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                toggleRepeat();
            }
        });

        // The shuffle button and its label both toggle shuffle in the same way.
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                toggleShuffle();
            }
        });

        repeateLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                toggleRepeat();
            }
        });

        shuffleLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                toggleShuffle();
            }
        });

        // Long-pressing the song item opens the context menu for the current song, if one is
        // loaded.
        songItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showCurrentSongMenu();
                return true;
            }
        });

        // Only taps right of swipeWidth open the rating dialog. With swipeWidth 864, a tap at x
        // 900 opens it and a tap at x 500 does nothing. A song must also have been loaded.
        songItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (touchX > swipeWidth && currentSong != null) {
                    showRatingDialog();
                    LibraryStats.onRatingShown("lockscreen");
                }
            }
        });

        // Returning false leaves the event unconsumed, so the click and long-click listeners still
        // run after touchX is recorded.
        songItem.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchX = (int) event.getX();
                return false;
            }
        });

        // The fields are filled only here, after every listener is attached.
        this.playButton = playButton;
        this.previousButton = previousButton;
        this.nextButton = nextButton;

        this.repeatButton = repeatButton;
        this.repeatLabel = repeateLabel;
        this.shuffleButton = shuffleButton;
        this.shuffleLabel = shuffleLabel;

        this.titleView = currentTrack;
        this.artistView = currentArtist;
        this.durationView = currentSongDuration;
        this.trackNumberView = currentTrackNumber;

        // The controls stay disabled until the service reports a non-empty queue through
        // ControlStateTaskHolder.
        setControlsEnabled(false);
    }

    /**
     * The queue may call these from any thread, so each update is posted to the UI thread.
     * Prev/next are re-checked after every mode change.
     */
    private class PlaybackModeListener implements PlaylistQueue.ModeListener {
        @Override
        public void onShuffleModeChanged(int shuffleMode) {
            LockScreenActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateShuffleButton(shuffleMode);
                    updatePrevNextEnabled();
                }
            });
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            LockScreenActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateRepeatButton(repeatMode);
                    updatePrevNextEnabled();
                }
            });
        }
    }

    /**
     * The slider rests at progress 250. On release, if it has moved far enough either way the
     * activity unlocks and finishes; otherwise it snaps back to 250. Dragging progress changes are
     * ignored.
     */
    private class UnlockSliderListener implements SeekBar.OnSeekBarChangeListener {
        /**
         * Set once an unlock succeeds, so releases after that do nothing while the activity is
         * finishing.
         */
        private boolean unlockAttempted;

        @Override
        public void onStartTrackingTouch(SeekBar arg0) {
        }

        @Override
        public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar arg0) {
            if (!unlockAttempted) {
                if (isUnlockReached(arg0)) {
                    unlockAttempted = true;
                    unlocked = true;
                    finish();
                } else {
                    // A short drag returns the thumb to the middle so the next attempt starts from
                    // 250.
                    arg0.setProgress(250);
                    unlockAttempted = false;
                }
            }
        }

        /**
         * Distance is measured from 250 in either direction. The threshold comes from a Bundle in
         * the view's tag under "unlock distance", or 55 when there is no tag. With no tag,
         * progress 320 gives 70 and unlocks; progress 200 gives 50 and does not.
         */
        private boolean isUnlockReached(SeekBar unlockView) {
            int unlockProgress = Math.abs(unlockView.getProgress() - 250);
            Bundle sliderData = (Bundle) unlockView.getTag();

            int unlockDistance;
            if (sliderData != null) {
                unlockDistance = sliderData.getInt("unlock distance");
            } else {
                unlockDistance = 55;
            }
            return unlockProgress >= unlockDistance;
        }
    }

    /**
     * Binds the menu to the song and position and gives it an adapter. The adapter routes removing
     * from the playlist and deleting from the SD card to deleteSong, and rating changes to
     * RatingChangeListener.
     */
    private void showSongContextMenu(Song song, int position) {
        contextMenu.bind(this, song, position);

        SongMenuAdapter adapter = new SongMenuAdapter(this, "lockscreen context menu") {
            @Override
            public void onRemoveFromPlaylist(int songPosition) {
                deleteSong(false);
            }

            @Override
            public void onDeleteFromSd(int songPosition) {
                deleteSong(true);
            }
        };
        adapter.setRatingListener(new RatingChangeListener());
        contextMenu.setAdapter(adapter);
    }

    /**
     * Passes position -1 to the menu for the current song; the menu is shown only when a song has
     * been loaded.
     */
    private void showCurrentSongMenu() {
        if (currentSong != null) {
            showSongContextMenu(currentSong, -1);
            contextMenu.show();
        }
    }

    /**
     * Deleting from the SD card goes through the media store helper's callback. On success the
     * song is removed from the playlist at songPosition. On error the write-permission screen is
     * opened with request code 112, and onActivityResult retries. Removing only from the playlist
     * runs on a new thread because it makes a binder call, then refreshes the song info.
     */
    protected void deleteSong(boolean fromSd) {
        if (fromSd) {
            MediaStoreHelper.deleteFromSd(this, currentSong, new ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    // Read when the callback runs, so it is whatever song is current at that
                    // moment.
                    final Song deletingSong = currentSong;

                    MediaStoreHelper.removeFromPlaylist(getApplicationContext(), uri, deletingSong, songPosition, songPosition);
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    Intent i = new Intent(LockScreenActivity.this, GetWriteFilesPermissionActivity.class);
                    startActivityForResult(i, 112);
                }
            });
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        playbackControl.removeSong(LockScreenActivity.this, currentSong.getId());
                        playbackService.removeSong(songPosition, currentSong.getId());
                    } catch (RemoteException e) {
                        AppLog.error("LockScreen", "Error while delete song", e);
                    }
                    refreshSongInfo();
                }
            }).start();
        }
    }

    /**
     * Only request 112 is handled: a RESULT_OK retries the SD delete, and any other result leaves
     * the file in place.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            // Write permission requested before deleting from the SD card.
            case 112:
                if (resultCode == Activity.RESULT_OK) {
                    deleteSong(true);
                }
                break;
        }
    }

    /**
     * Mode 0 shows the off icon with a dimmed label, and mode 1 shows the on icon with the skin
     * colour. Other values leave the button unchanged.
     */
    private void updateShuffleButton(int shuffleMode) {
        switch (shuffleMode) {
            case 0:
                shuffleButton.setImageResource(skin.getDrawableId("btn_shuffle_no_mask"));
                shuffleLabel.setTextColor(ImageUtils.dimColor(ImageUtils.getSkinColor()));
                break;

            case 1:
                shuffleButton.setImageResource(skin.getDrawableId("btn_shuffle_mask"));
                shuffleLabel.setTextColor(ImageUtils.getSkinColor());
                break;
        }
    }

    /**
     * Mode 0 is off with a dimmed label, 1 repeats all and 2 repeats one, both with the full skin
     * colour. Other values change nothing.
     */
    private void updateRepeatButton(int repeatState) {
        switch (repeatState) {
            case 0:
                repeatButton.setImageResource(skin.getDrawableId("btn_rpt_no_mask"));
                repeatLabel.setTextColor(ImageUtils.dimColor(ImageUtils.getSkinColor()));
                break;

            case 1:
                repeatButton.setImageResource(skin.getDrawableId("btn_rpt_all_mask"));
                repeatLabel.setTextColor(ImageUtils.getSkinColor());
                break;

            case 2:
                repeatButton.setImageResource(skin.getDrawableId("btn_rpt_one_mask"));
                repeatLabel.setTextColor(ImageUtils.getSkinColor());
                break;
        }
    }

    /**
     * Skips any button field that is still null; the progress display is updated in every case.
     */
    private void setControlsEnabled(boolean enabled) {
        if (playButton != null) {
            playButton.setEnabled(enabled);
        }

        if (previousButton != null) {
            previousButton.setEnabled(enabled);
        }

        if (nextButton != null) {
            nextButton.setEnabled(enabled);
        }

        progressDisplay.setEnabled(enabled);
    }

    /**
     * Called from the executor or from a fling. Any exception, including one from a null service,
     * is only logged.
     */
    private void playNext() {
        try {
            playbackService.next();
        } catch (Exception e) {
            AppLog.error("LockScreen", e.getMessage(), e);
        }
    }

    /**
     * Same as playNext, but passes the return-to-beginning preference to the service.
     */
    private void playPrevious() {
        try {
            playbackService.prev(returnToBeginning);

        } catch (Exception e) {
            AppLog.error("LockScreen", e.getMessage(), e);
        }
    }

    /**
     * Does nothing while unbound. Otherwise the song lookup runs in a background task.
     */
    private void refreshSongInfo() {
        if (playbackService != null) {
            new SongInfoTask().execute("");
        }
    }

    /**
     * Reads the song and the art path in the background, then updates the views in onPostExecute
     * on the UI thread. If the background step throws, onPostExecute tries updateSongInfo again on
     * the UI thread.
     */
    private class SongInfoTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * True when updateSongInfo threw in the background, so the UI-thread retry runs.
         */
        private boolean songLoadFailed = false;
        /**
         * Null when the service has no art or the call failed; clearArt then shows the
         * placeholder.
         */
        private String artPath;

        @Override
        protected Boolean doInBackground(String... params) {
            boolean songUpdated = false;
            try {
                songUpdated = updateSongInfo();

                try {
                    artPath = playbackService.getAlbumArtPath();
                } catch (Exception e) {
                    AppLog.error("LockScreen", "Fail show album art", e);
                }
            } catch (Exception e) {
                AppLog.error("LockScreen", "Fail update song in background", e);
                songLoadFailed = true;
            }
            return songUpdated;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // When the background load failed, its result is replaced by a fresh try on the UI
            // thread; otherwise the background result is used as is.
            boolean success = songLoadFailed ? updateSongInfo() : result;
            if (success) {
                if (currentSong != null) {
                    if (artLayout != null) {
                        if (artPath != null) {
                            // The same path as before is not reloaded, so a metadata refresh does
                            // not restart the fade.
                            if (!artPath.equals(currentArtPath)) {
                                currentArtPath = artPath;
                                loadArt(artPath);
                            }
                        } else {
                            clearArt();
                        }
                    }
                    titleView.setText(currentSong.getTitle());
                    artistView.setText(currentSong.getArtist());

                    // Positions are zero-based, so position 0 shows as "1. ".
                    trackNumberView.setText(String.format("%1$s. ", songPosition + 1));

                    ratingView.setImageResource(getRatingResource(currentRating));

                    progressDisplay.updateProgress();
                    durationView.setText(progressDisplay.getDurationText());
                } else {
                    titleView.setText("");
                    artistView.setText("");
                    durationView.setText("--:--");
                    trackNumberView.setText("");

                    ratingView.setImageResource(getRatingResource(0));

                    progressDisplay.reset();
                    clearArt();
                }
            } else {
                progressDisplay.reset();
                clearArt();
            }
        }
    }

    /**
     * Reads the queue position from the service; a negative position returns false and leaves the
     * song state as it was. Otherwise it looks up the song by the service's current id. If found,
     * it records the rating (also as the song's initial rating), sets the duration and caches the
     * song. It returns true even when the lookup found nothing. A RemoteException finishes the
     * activity. The service is copied to a local so a disconnect midway cannot null it during the
     * call.
     */
    private boolean updateSongInfo() {
        boolean result = false;
        IPlaybackService service = playbackService;
        if (service != null) {
            try {
                songPosition = service.getQueuePosition();
                if (songPosition >= 0) {

                    progressDisplay.setSongPosition(songPosition);

                    Song song = songRepository.getSong(this, service.getCurrentSongId());
                    if (song != null) {
                        song.setInitialRating(song.getRating());
                        int duration = song.getDuration();
                        currentRating = song.getRating();

                        progressDisplay.setDuration(duration);

                        CacheUtils.cacheSong(song);

                        currentSong = song;
                    }
                    result = true;
                }
            } catch (RemoteException ex) {
                AppLog.error("LockScreen", "LOCK fail update song info ", ex);
                finish();
            }
        }
        return result;
    }

    /**
     * The old bitmap is taken before the placeholder replaces it and recycled only after the view
     * no longer shows it. The pending load is then cancelled so a late result cannot cover the
     * placeholder. Does nothing when the skin has no art view.
     */
    private void clearArt() {
        if (artView != null) {
            currentArtPath = null;

            Bitmap oldBitmap = null;
            Drawable oldBitmapDrawable = artView.getDrawable();
            if (oldBitmapDrawable != null) {
                if (oldBitmapDrawable instanceof BitmapDrawable) {
                    oldBitmap = ((BitmapDrawable) oldBitmapDrawable).getBitmap();
                }
            }

            artView.setImageDrawable(this.skin.getDrawable("playback_coverart_empty"));
            artView.setScaleType(ImageView.ScaleType.FIT_XY);

            if (oldBitmap != null) {
                oldBitmap.recycle();
            }

            artManager.cancel(artView);
        }
    }

    /**
     * Falls back to the placeholder when the cache cannot start a load; in both cases the view
     * fades in and is made visible.
     */
    private void loadArt(String artPath) {
        if (!artManager.load(artPath, artView)) {
            clearArt();
        }

        artView.startAnimation(fadeInAnimation);
        artView.setVisibility(View.VISIBLE);
    }

    /**
     * "queue_updated" re-runs the whole control refresh. "meta" refreshes song info, prev/next and
     * progress. "complete" also restarts the progress animation. Every action, including
     * "playstate", ends by refreshing the play button.
     */
    private class PlaybackReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getAction();
            switch (command) {
                case "queue_updated":
                    refreshControls();
                    break;
                case "meta":
                    refreshSongInfo();
                    updatePrevNextEnabled();
                    progressDisplay.refresh();
                    break;
                case "complete": {
                    updatePrevNextEnabled();
                    refreshSongInfo();
                    progressDisplay.startProgress();
                    break;
                }
            }
            refreshPlayButton();
        }
    }

    /**
     * The play state and queue size are read in the background; the button is updated afterwards
     * on the UI thread.
     */
    private void refreshPlayButton() {
        new ControlStateTask().execute("");
    }

    /**
     * Undoes onStart in reverse order. Clearing the service makes later tasks and refreshes skip
     * their binder calls.
     */
    @Override
    protected void onStop() {
        unregisterReceiver(receiver);
        unbindService(serviceConnection);

        playbackService = null;

        Analytics.endSession(this);

        super.onStop();
    }

    /**
     * After the base finish, the exit animation is turned off and the cover cache released.
     * Shutting the executor down lets queued jobs finish but makes the button listeners ignore new
     * presses.
     */
    @Override
    public void finish() {
        super.finish();
        disableTransition();

        artManager.release();

        executor.shutdown();

    }

    /**
     * Finds Activity.overridePendingTransition(int, int) by reflection; if the lookup fails, the
     * field stays null.
     */
    private void loadOverrideTransition() {
        try {
            Class[] parTypes;
            parTypes = new Class[2];
            parTypes[0] = int.class;
            parTypes[1] = int.class;
            overrideTransitionMethod = Class.forName("android.app.Activity").getDeclaredMethod("overridePendingTransition", parTypes);
        } catch (Exception e) {
            // Do nothing.
        }
    }

    /**
     * Passing 0 for both animations asks for no transition. Any failure, including a null method,
     * is ignored.
     */
    private void disableTransition() {
        try {
            overrideTransitionMethod.invoke(this, 0, 0);
        } catch (Exception e) {
            // Do nothing.
        }
    }

    /**
     * Starting the service before binding keeps it running apart from this binding; bindService
     * with flags 0 does not create the service itself. The receiver listens for the four playback
     * actions that PlaybackReceiver handles.
     */
    @Override
    protected void onStart() {
        super.onStart();

        unlocked = false;

        Analytics.startSession(this);
        Analytics.logScreen(this, "LockScreen");

        startService(new Intent(this, PlaybackService.class));

        Intent bindIntent = new Intent().setClass(LockScreenActivity.this, PlaybackService.class);
        bindService(bindIntent, serviceConnection, 0);

        IntentFilter filter = new IntentFilter();

        filter.addAction("playstate");
        filter.addAction("meta");
        filter.addAction("complete");
        filter.addAction("queue_updated");

        registerReceiver(receiver, new IntentFilter(filter));
    }

    /**
     * The mode listener is registered first, so changes made during the refresh still reach the
     * buttons. Song info and the play button are reloaded each time the screen comes back.
     */
    @Override
    public void onResume() {
        super.onResume();

        playbackControl.addModeListener(modeListener);
        progressDisplay.onResume();

        refreshSongInfo();
        refreshPlayButton();
    }

    /**
     * Unregistering here matches the registration in onResume.
     */
    @Override
    public void onPause() {
        playbackControl.removeModeListener(modeListener);

        unlocked = false;

        progressDisplay.onPause();

        super.onPause();
    }

    /**
     * The queue toggles the mode; the icon and label change later through the mode listener, not
     * here.
     */
    private void toggleShuffle() {
        playbackControl.toggleShuffle(LockScreenActivity.this);

        ControlNotifier.notifyControl("shuffle");
    }

    /**
     * Same as toggleShuffle, for the repeat mode.
     */
    private void toggleRepeat() {
        playbackControl.toggleRepeat(LockScreenActivity.this);

        ControlNotifier.notifyControl("repeat");
    }

    /**
     * Requires a loaded song; the only caller checks this. The dialog opens at the song's current
     * rating.
     */
    private void showRatingDialog() {
        RatingDialog mRatingDialog;
        mRatingDialog = new RatingDialog(this, currentSong);
        mRatingDialog.setOnRatingChangedListener(new RatingChangeListener());
        mRatingDialog.show(currentSong.getRating());
    }

    /**
     * Redraws the rating icon only when the value changes. It broadcasts "queue_updated" on every
     * change, which this screen's own receiver also handles by refreshing the controls.
     */
    private class RatingChangeListener implements RatingDialog.OnRatingChangedListener {
        @Override
        public void onRatingChanged(int rating) {
            if (currentRating != rating) {
                currentRating = rating;

                ratingView.setImageResource(getRatingResource(rating));
            }
            sendBroadcast(new Intent("queue_updated"));
        }
    }

    /**
     * Ratings 1 to 5 map to their own drawables; any other value, including the starting -1, maps
     * to rating_0.
     */
    private int getRatingResource(int rating) {
        int resId;
        switch (rating) {
            case 1:
                resId = this.skin.getDrawableId("rating_1_mask");
                break;

            case 2:
                resId = this.skin.getDrawableId("rating_2_mask");
                break;

            case 3:
                resId = this.skin.getDrawableId("rating_3_mask");
                break;

            case 4:
                resId = this.skin.getDrawableId("rating_4_mask");
                break;

            case 5:
                resId = this.skin.getDrawableId("rating_5_mask");
                break;

            default:
                resId = this.skin.getDrawableId("rating_0_mask");
                break;
        }
        return resId;
    }

    /**
     * The background step reads the play state and queue size; onPostExecute puts the icon and
     * enabled state on the play button.
     */
    private class ControlStateTask extends AsyncTask<String, Integer, Integer> {
        /**
         * Stays false when unbound; it is written in the background and read in onPostExecute.
         */
        private boolean hasQueue;

        @Override
        protected Integer doInBackground(String... params) {
            return computeButtonResource(params);
        }

        @Override
        protected void onPostExecute(Integer imgResource) {
            applyButtonResource(imgResource);
        }

        protected Integer computeButtonResource(String... params) {
            // Zero means no icon change; it is returned when unbound or when the service call
            // throws.
            int imgResource = 0;
            if (playbackService == null) {
                hasQueue = false;
            } else {
                try {
                    if (playbackService.isPlaying()) {
                        imgResource = skin.getDrawableId("btn_pause_mask");
                    } else {
                        imgResource = skin.getDrawableId("btn_play_mask");
                    }

                    hasQueue  = playbackService.getQueueSize() > 0 ? true : false;
                } catch (Exception e) {
                    AppLog.error("LockScreen", "Failed to dispatch pause button action", e);
                }
            }
            return imgResource;
        }

        /**
         * The image is set only when the id is nonzero and differs from the last one. The button
         * is enabled only with a queue. Progress stops when unbound or not playing.
         */
        protected void applyButtonResource(Integer imgResource) {
            if (playButtonResource != imgResource && imgResource != 0) {
                playButtonResource = imgResource;
                playButton.setImageResource(playButtonResource);
            }
            playButton.setEnabled(hasQueue);
            try {
                if (playbackService == null || !playbackService.isPlaying()) {
                    progressDisplay.stopProgress();
                }
            } catch (RemoteException e) {
                AppLog.error("LockScreen", "Fail cancel time progress animation", e);
            }
        }
    }

    /**
     * Called on connect; it enables the controls from the queue size, then starts the song,
     * play-button, prev/next and progress refreshes.
     */
    public void refreshControls() {
        new ControlStateTaskHolder().execute("");
    }

    /**
     * Reads the queue size in the background, then enables or disables the controls on the UI
     * thread and starts the other refreshes.
     */
    private class ControlStateTaskHolder extends AsyncTask<String, Integer, Boolean> {
        /**
         * Stays false when unbound or when the call throws.
         */
        private boolean hasPlaylist;

        @Override
        protected Boolean doInBackground(String... params) {
            return checkPlaylistNotEmpty(params);
        }

        @Override
        protected void onPostExecute(Boolean params) {
            applyControlState(params);
        }

        /**
         * The result is carried in hasPlaylist; the return value is null and the caller does not
         * use it.
         */
        protected Boolean checkPlaylistNotEmpty(String... params) {
            try {
                if (playbackService != null && playbackService.getQueueSize() > 0) {
                    hasPlaylist = true;
                }
            } catch (Exception e) {
                AppLog.error("LockScreen", "Error while get current playing position in playlist", e);
            }
            return null;
        }

        /**
         * The song info and play button refreshes each start their own AsyncTask.
         */
        protected void applyControlState(Boolean params) {
            setControlsEnabled(hasPlaylist);

            refreshSongInfo();
            refreshPlayButton();
            updatePrevNextEnabled();

            progressDisplay.refresh();
        }
    }

    /**
     * Runs the queue-size binder call on the calling thread. Without a service, or on error, both
     * buttons are disabled; with one, they are enabled only for a queue size above 0.
     */
    public void updatePrevNextEnabled() {
        boolean enabled = false;

        if (playbackService == null) {
            nextButton.setEnabled(false);
            previousButton.setEnabled(false);
        } else {
            try {
                enabled = playbackService.getQueueSize() > 0 ? true : false;
            } catch (Exception e) {
                AppLog.error("LockScreen", "Fail to get playlist size from service:", e);
            }

            nextButton.setEnabled(enabled);
            previousButton.setEnabled(enabled);
        }
    }

    /**
     * Back only shows a hint to use the slider. The base class's onKeyDown is not called for any
     * key.
     */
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
     * Reads flings and long presses on the cover art; onDown claims each press so the detector
     * keeps sending the rest of the gesture.
     */
    private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // The fling arrives only if the press is taken.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = true;
            final int xDif = (int) (e1.getX() - e2.getX());
            if (isSwipeLeft(xDif)) {
                playPrevious();
                ControlNotifier.notifyControl("next gesture");
            } else if (isSwipeRight(xDif)) {
                playNext();
                ControlNotifier.notifyControl("prev gesture");
            } else {
                result = false;
            }
            return result;
        }

        private boolean isSwipeRight(int xDif) {
            // True only for a difference above 100 px.
            return xDif > 0 && xDif > 100;
        }

        private boolean isSwipeLeft(int xDif) {
            // True only for a difference below -100 px.
            return xDif < 0 && xDif < -100;
        }

        /**
         * Long-pressing the art opens the same context menu as long-pressing the song item.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            showCurrentSongMenu();
        }

    }
}
