/*
 * Runs a lock-screen music controller: onCreate reads the stored queue id and settings, inflates a
 * skinned layout, wires the controls and prepares a connection to the playback service. Each time
 * the service connects, onServiceReady starts a task that loads the current song. Playback events
 * arrive through a broadcast receiver held between onStart and onStop, and a handler receives
 * REFRESH messages that sendDelayed schedules while the screen is not paused. Service calls from
 * the buttons run off the main thread, on a single-thread executor or in AsyncTasks. Repeat,
 * shuffle and rating live in fields and are mirrored into skin images, and the back key only shows
 * a hint toast.
 */
package com.galrovex.nrg.player.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.db.AudioStore;
import com.galrovex.nrg.player.db.MediaDbUtils;
import com.galrovex.nrg.player.queue.PlaylistStore;
import com.galrovex.nrg.player.service.IPlaybackService;
import com.galrovex.nrg.player.service.PlaybackService;
import com.galrovex.nrg.player.service.PlaybackServiceStub;
import com.galrovex.nrg.player.song.Song;
import com.galrovex.nrg.player.ui.RatingDialog;
import com.galrovex.nrg.player.ui.dialog.ActionListener;
import com.galrovex.nrg.player.ui.dialog.ConfirmDialog;
import com.galrovex.nrg.player.ui.dialog.ContextMenu;
import com.galrovex.nrg.player.utils.ActivityStyler;
import com.galrovex.nrg.player.utils.Analytics;
import com.galrovex.nrg.player.utils.ArtLoader;
import com.galrovex.nrg.player.utils.ListViewStyler;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.skins.SkinManager;
import com.galrovex.nrg.skins.utils.ImageUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class LockScreenActivity extends NrgActivity {

	private static final String TAG = "LockScreen";

	/**
	 * Handler message code; onResume schedules it 1 ms ahead and onPause drops any pending copy.
	 */
	private static final int REFRESH = 0;

	SkinManager skin = new SkinManager();

	/**
	 * Set when the service connects and cleared on disconnect and in onStop, so readers must allow
	 * for null.
	 */
	IPlaybackService playbackService;
	PlaylistStore queueManager;
	private ServiceConnection serviceConnection;
	private String encodingPref;
	private String encodingCharset;
	/**
	 * Persisted under "reverse current time", flipped by tapping the current-time text and passed
	 * to formatTime.
	 */
	boolean reverseCurrentTime;
	/**
	 * 0, 1 or 2, matching the no, all and one repeat images; cycleRepeat wraps it modulo 3, and
	 * shuffleMode toggles between 0 and 1.
	 */
	private int repeatMode;
	private int shuffleMode;
	private final SeekBarListener seekListener = new SeekBarListener(this);
	private MessageHandler handler = new MessageHandler(this);
	private BroadcastReceiver playbackReceiver = new PlaybackStateReceiver(this);
	/**
	 * While true, sendDelayed posts nothing, so no refresh is queued behind a paused screen.
	 */
	private boolean paused;
	protected boolean visible;

	boolean active;
	Uri songUri;

	/**
	 * Resolved in loadSettings; a negative value means no queue, and onCreate then builds no UI.
	 */
	private int queueId;

	ImageView playButton;
	private ImageView previousButton;
	private ImageView nextButton;
	private SeekBar progressBar;
	private ImageView repeatButton;
	private ImageView shuffleButton;

	private TextView repeatText;
	private TextView shuffleText;
	TextView currentTimeText;
	TextView totalTimeText;
	TextView numberText;
	TextView titleText;
	TextView artistText;
	TextView durationText;
	ImageView ratingImage;
	private ViewGroup songItem;
	ViewGroup artLayout;
	private ImageView artImage;
	private Animation fadeAnimation;
	ExecutorService executor;

	Song currentSong;

	String rateLabel;
	String addToPlaylistLabel;
	String ringtoneLabel;
	String deleteLabel;
	String deleteFromStoreLabel;
	String editTagsLabel;

	/**
	 * Queue position read from the service; deleteSong passes it to removeSong.
	 */
	int currentPosition;
	/**
	 * In milliseconds; updateProgress scales positions against it and passes songDuration / 1000
	 * to formatTime as seconds.
	 */
	int songDuration;
	/**
	 * -1 until a rating is known; the rating task compares against it so the image is reset only
	 * on a real change.
	 */
	int currentRating = -1;
	private ContextMenu contextMenu;
	/**
	 * 80% of the display width in pixels, e.g. 576 on a 720-pixel screen; taps on the song row
	 * right of it open the rating dialog.
	 */
	int swipeThreshold;
	/**
	 * Last x of a touch on the song row, recorded before the click listener reads it.
	 */
	int touchX;
	/**
	 * -1 means no override; any value from 0 up makes updateProgress show it instead of the
	 * service position.
	 */
	int seekPositionMs = -1;

	/**
	 * Reset to null whenever clearArt shows the empty cover.
	 */
	String coverKey;

	private boolean prevReturnsToBegin;

	/**
	 * Found by reflection in findOverrideTransition; stays null if the lookup fails.
	 */
	private Method overrideTransitionMethod;

	/**
	 * Taken from the "seek speed" preference only when the skin enables it, otherwise 1.
	 */
	int seekSpeed;

	int lastSeekValue;

	Toast toast;

	@Override
	protected void onStart() {
		super.onStart();
		// Visibility is reset on each start; it is false until something elsewhere sets it.
		visible = false;

		Analytics.startSession(this);
		Analytics.trackView(this, "LockScreen");

		// The service is started before binding because bindService with flags 0 does not create
		// it; starting it also keeps it running after unbind in onStop. serviceConnection is null
		// when loadSettings failed, and binding is then skipped.
		startService(new Intent(this, PlaybackService.class));
		if (serviceConnection != null)
			bindService(new Intent().setClass(this, PlaybackService.class), serviceConnection, 0);

		// The receiver is registered here and unregistered in onStop, so it only hears these four
		// actions while started.
		IntentFilter f = new IntentFilter();
		f.addAction("playstate");
		f.addAction("meta");
		f.addAction("complete");
		f.addAction("queue_updated");
		registerReceiver(playbackReceiver, new IntentFilter(f));
	}

	@Override
	protected void onStop() {
		unregisterReceiver(playbackReceiver);
		if (serviceConnection != null)
			unbindService(serviceConnection);

		// Cleared after unbinding so code running later sees no service instead of a dead binder.
		playbackService = null;
		Analytics.stopSession(this);
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();

		paused = false;

		// Each resume restarts the refresh cycle and reloads song info and cover art, since both
		// may have changed while hidden.
		sendDelayed(1, REFRESH);
		loadSongInfo();
		loadCoverArt();
	}

	@Override
	public void onPause() {
		paused = true;
		visible = false;
		// Drops the queued refresh; together with paused this stops updates until onResume.
		handler.removeMessages(REFRESH);
		super.onPause();
	}

	/**
	 * Removing any pending message with the same code first keeps at most one queued per code, so
	 * repeated calls restart the delay instead of stacking.
	 */
	final void sendDelayed(long delay, int what) {
		if (!paused) {
			Message msg = handler.obtainMessage(what);
			handler.removeMessages(what);
			handler.sendMessageDelayed(msg, delay);
		}
	}

	/**
	 * A new menu is built on every call, titled "Artist - Title"; nothing happens when no song is
	 * loaded yet.
	 */
	final void showContextMenu() {
		if (currentSong != null) {
			createContextMenu();
			contextMenu.setTitle(currentSong.getArtist() + " - " + currentSong.getTitle());

			contextMenu.show();
		}
	}

	private void createContextMenu() {

		contextMenu = new ContextMenu(this);

		// Labels come from string resources loaded in loadSettings; clicks are routed by comparing
		// the chosen label to each of them.
		contextMenu.setItems(deleteFromStoreLabel, rateLabel, addToPlaylistLabel, deleteLabel, editTagsLabel, ringtoneLabel);
		contextMenu.setListener(new ActionListener() {
			@Override
			public boolean onItemLongClick(String label) {
				return false;
			}

			@Override
			public boolean onItemClick(String label) {
				if (rateLabel.equals(label)) {
					showRatingDialog();
					Analytics.trackEvent(LockScreenActivity.this, "LockScreen", "Song rate", "context", 0);
				} else if (addToPlaylistLabel.equals(label)) {
					addToPlaylist();
					Analytics.trackEvent(LockScreenActivity.this, "LockScreen", "Context menu", "add to playlist", 0);
				} else if (ringtoneLabel.equals(label)) {
					setAsRingtone();
					Analytics.trackEvent(LockScreenActivity.this, "LockScreen", "Context menu", "set as ringtone", 0);
				} else if (deleteLabel.equals(label)) {
					deleteSong(false);
					Analytics.trackEvent(LockScreenActivity.this, "LockScreen", "Context menu", "delete", 0);
				} else if (deleteFromStoreLabel.equals(label)) {
					deleteSong(true);
					Analytics.trackEvent(LockScreenActivity.this, "LockScreen", "Context menu", "delete from sd", 0);
				} else if (editTagsLabel.equals(label)) {
					editTags();
					Analytics.trackEvent(LockScreenActivity.this, "LockScreen", "Context menu", "edit tags", 0);
				}
				// Every click is reported as handled, including a label that matched none of the
				// branches.
				return true;
			}

		});
	}

	private void loadArt(String title) {
		// When ArtLoader reports no art, the empty cover is shown instead; the fade-in runs either
		// way.
		if (!ArtLoader.load(title, artImage, null, null))
			clearArt();
		artImage.startAnimation(fadeAnimation);
		artImage.setVisibility(View.VISIBLE);
	}

	/**
	 * Null checks let the same call work before or without the views; bindViews calls it with
	 * false so the controls start disabled.
	 */
	final void setControlsEnabled(boolean enabled) {
		if (playButton != null)
			playButton.setEnabled(enabled);
		if (previousButton != null)
			previousButton.setEnabled(enabled);
		if (nextButton != null)
			nextButton.setEnabled(enabled);
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Analytics.initTrace(this, getResources().getString(R.string.trace_url), getResources().getString(R.string.trace_verification_code));

		// loadSettings returns false when no queue id can be found; then only a toast is shown, no
		// layout is set and serviceConnection stays null, so onStart skips binding.
		if (loadSettings()) {
			// have SDCard
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			// Window features must be requested before setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			skin.init(getApplicationContext());
			setContentView(skin.inflate("lock_screen", (ViewGroup) null));

			Window window = getWindow();
			window.setFormat(PixelFormat.RGBA_8888);

			bindViews();
			initServices();
		} else {
			Toast.makeText(this, R.string.insert_sd_card, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Creates the queue store for the resolved queueId, the executor used by the previous and next
	 * buttons, and the service connection used in onStart and onStop.
	 */
	private void initServices() {
		// Controller
		queueManager = new PlaylistStore(this, queueId);
		executor = Executors.newSingleThreadExecutor();
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName classname, IBinder obj) {
				// Besides storing the proxy here, the connection publishes it to
				// EqualizerActivity's static field and then starts loading the song.
				playbackService = PlaybackServiceStub.asInterface(obj);
				EqualizerActivity.playbackService = playbackService;

				onServiceReady();
			}

			@Override
			public void onServiceDisconnected(ComponentName classname) {
				playbackService = null;
			}
		};

		swipeThreshold = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.8);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		if (skin.isSeekSpeedEnabled()) {
			// The preference is stored as a string, so it is parsed to an int here.
			seekSpeed = Integer.valueOf(sharedPref.getString("seek speed", "1"));
		} else {
			seekSpeed = 1;
		}

		findOverrideTransition();
	}

	/**
	 * Finds the queue id from PlaylistStore, falling back to the default queue; if both are
	 * negative it returns false before reading any other setting. Otherwise it stores the id,
	 * loads playback and encoding settings and the context-menu labels, and returns true.
	 */
	private boolean loadSettings() {
		Resources res = getResources();
		String queueIdExtra = res.getString(R.string.queue_id);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

		queueId = PlaylistStore.getQueueId(this);

		if (queueId < 0) {
			queueId = PlaylistStore.getDefaultQueueId(this);
		}

		if (queueId < 0) {
			// no SDCard
			return false;
		} else {
			songUri = MediaDbUtils.getQueueUri(queueId);

			// The id is written back only when it differs from the stored one, which avoids a
			// needless commit on each launch.
			int id = sharedPref.getInt(queueIdExtra, -1);
			if (id != queueId) {
				// save last queue id
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putInt(queueIdExtra, queueId);
				editor.commit();
			}
		}

		ListViewStyler.apply(this, sharedPref);

		// Loading settings
		repeatMode = sharedPref.getInt(res.getString(R.string.repeat_mode_pref), 0);
		shuffleMode = sharedPref.getInt(res.getString(R.string.shuffle_mode_pref), 0);
		prevReturnsToBegin = sharedPref.getBoolean(res.getString(R.string.prev_return_to_begin_pref), true);

		rateLabel = res.getString(R.string.rate);
		addToPlaylistLabel = res.getString(R.string.add_to_playlist);
		ringtoneLabel = res.getString(R.string.set_as_ringtone);
		deleteLabel = res.getString(R.string.delete);
		deleteFromStoreLabel = res.getString(R.string.delete_from_store);
		editTagsLabel = res.getString(R.string.edit_tags);

		String encodingDef = res.getString(R.string.encoding_default);
		encodingPref = sharedPref.getString(res.getString(R.string.encoding_pref), encodingDef);
		// Maps the chosen encoding name to the charset that updateSongInfo passes to decodeTags.
		encodingCharset = (String) ActivityStyler.EncodingMap.get(encodingPref);
		reverseCurrentTime = sharedPref.getBoolean("reverse current time", false);
		return true;
	}

	/**
	 * Looks up every control by its skin id and attaches listeners; the cover-art views and their
	 * gesture handling are wired only when the skin has an art_layout.
	 */
	private void bindViews() {
		Typeface typeface = skin.getTypeface("neuropol.ttf");

		// unlock
		SeekBar unlocker = (SeekBar) findViewById(skin.getId("unlocker"));
		// The unlock seek bar is the screen's way out; the back key only points the user to it.
		unlocker.setOnSeekBarChangeListener(new UnlockSeekListener(this));

		// Playback control buttons

		repeatButton = (ImageView) findViewById(skin.getId("repeat"));
		shuffleButton = (ImageView) findViewById(skin.getId("shuffle"));
		repeatText = (TextView) findViewById(skin.getId("text_repeat"));
		shuffleText = (TextView) findViewById(skin.getId("text_shuffle"));
		playButton = (ImageView) findViewById(skin.getId("play"));
		previousButton = (ImageView) findViewById(skin.getId("previous"));
		nextButton = (ImageView) findViewById(skin.getId("next"));

		// song progress controls
		progressBar = (SeekBar) findViewById(skin.getId("progress"));
		currentTimeText = (TextView) findViewById(skin.getId("current_time"));
		totalTimeText = (TextView) findViewById(skin.getId("total_time"));

		// song info
		titleText = (TextView) findViewById(skin.getId("title"));
		artistText = (TextView) findViewById(skin.getId("artist"));
		durationText = (TextView) findViewById(skin.getId("duration"));
		numberText = (TextView) findViewById(skin.getId("number"));
		ratingImage = (ImageView) findViewById(skin.getId("rating"));
		songItem = (ViewGroup) findViewById(skin.getId("song_item"));
		currentTimeText.setTypeface(typeface);
		totalTimeText.setTypeface(typeface);

		currentTimeText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The new mode is saved at once and the time text is redrawn without waiting for
				// the next refresh.
				reverseCurrentTime = !reverseCurrentTime;
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("reverse current time", reverseCurrentTime)
						.commit();
				updateProgress();
			}
		});

		// A maximum of 1000 makes progress a per-mille of the song, matching the 1000 * pos /
		// songDuration scale in updateProgress.
		progressBar.setMax(1000);
		progressBar.setOnSeekBarChangeListener(seekListener);
		artLayout = (ViewGroup) findViewById(skin.getId("art_layout"));
		if (artLayout != null) {
			artImage = (ImageView) findViewById(skin.getId("art"));

			final GestureDetector detector = new GestureDetector(new ArtGestureListener(this));

			artImage.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return detector.onTouchEvent(event);
				}
			});
			fadeAnimation = AnimationUtils.loadAnimation(skin.getContext(), android.R.anim.fade_in);
		}

		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Service calls are binder IPC and run in doInBackground; result is true only when
				// a service was present and no exception occurred, and only then does
				// onPostExecute refresh the progress on the UI thread.
				new AsyncTask<String, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(String... params) {
						boolean result = false;
						try {
							if (playbackService != null) {
								if (playbackService.isPlaying()) {
									playbackService.pause(false);
								} else {
									playbackService.play();
								}
								loadSongInfo();
								loadCoverArt();
								result = true;
							}
						} catch (Exception e) {
							Logger.error(TAG, e.getMessage(), e);
						}

						Analytics.trackEvent(LockScreenActivity.this, "LockScreen", "Action play", "button", 0);
						return result;
					}

					@Override
					protected void onPostExecute(Boolean result) {
						if (result) {
							updateProgress();
						}
					}
				}.execute("");
			}
		});

		previousButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The single-thread executor runs skips in press order, one at a time.
				executor.execute(new Runnable() {
					@Override
					public void run() {
						skipToPrevious();
						Analytics.trackEvent(LockScreenActivity.this, "LockScreen", "Action previous", "button", 0);
					}
				});
			}
		});

		previousButton.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				// Switches to the previous saved query and marks it current in the background,
				// then on the UI thread resets the queue store and asks the service to open that
				// query from index 0 with the saved sort order.
				executor.execute(new Runnable() {
					@Override
					public void run() {
						// open current query
						final ArrayList<String> list = PlaylistStore.getPreviousQuery(getApplicationContext());

						if (list != null) {
							PlaylistStore.setCurrentQuery(getApplicationContext(), PlaylistStore.getPreviousQueryId(getApplicationContext()));
							final String sortOrder = getSortOrder();

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (list != null) {
										queueManager.reset();

										try {
											playbackService.openQuery(sortOrder, list.toArray(new String[0]), 0);
										} catch (Exception e) {
											Logger.error(TAG, "Open search query on service failed", e);
										}
									}
								}
							});
						}
					}
				});

				return true;
			}
		});

		nextButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						skipToNext();
						Analytics.trackEvent(LockScreenActivity.this, "LockScreen", "Action next", "button", 0);
					}
				});
			}
		});

		nextButton.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				// Same as the long press on previous, but moves to the next saved query.
				executor.execute(new Runnable() {
					@Override
					public void run() {
						// open current query
						final ArrayList<String> list = PlaylistStore.getNextQuery(getApplicationContext());
						if (list != null) {
							PlaylistStore.setCurrentQuery(getApplicationContext(), PlaylistStore.getNextQueryId(getApplicationContext()));
							final String sortOrder = getSortOrder();

							runOnUiThread(new Runnable() {
								@Override
								public void run() {

									queueManager.reset();

									try {
										playbackService.openQuery(sortOrder, list.toArray(new String[0]), 0);
									} catch (Exception e) {
										Logger.error(TAG, "Open search query on service failed", e);
									}
								}
							});
						}
					}
				});

				return true;
			}
		});

		repeatButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cycleRepeat();
				Analytics.trackEvent(LockScreenActivity.this, "LockScreen", "Button repeat", "button", 0);
			}
		});

		shuffleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleShuffle();
				Analytics.trackEvent(LockScreenActivity.this, "LockScreen", "Button shuffle", "button", 0);
			}
		});

		repeatText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cycleRepeat();
				Analytics.trackEvent(LockScreenActivity.this, "LockScreen", "Button repeat", "button", 0);
			}
		});

		shuffleText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleShuffle();
				Analytics.trackEvent(LockScreenActivity.this, "LockScreen", "Button shuffle", "button", 0);
			}
		});

		// A long press opens the song context menu; returning true keeps it from also counting as
		// a click.
		songItem.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showContextMenu();
				return true;
			}
		});

		songItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only taps right of swipeThreshold with a loaded song open the rating dialog;
				// taps further left do nothing.
				if (touchX > swipeThreshold && currentSong != null) {
					showRatingDialog();
					Analytics.trackEvent(LockScreenActivity.this, "LockScreen", "Song rate", "tap", 0);
				}
			}
		});

		songItem.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				touchX = (int) event.getX();
				// Returning false lets the click and long-click listeners still receive the event
				// after touchX is recorded.
				return false;
			}
		});

		// Posted so the repeat and shuffle images are drawn on the UI thread after bindViews
		// returns.
		repeatButton.post(new Runnable() {
			@Override
			public void run() {
				updateRepeatButton();
				updateShuffleButton();
			}
		});

		setControlsEnabled(false);
	}

	final String getSortOrder() {
		// The default sorts by order number, then by title ignoring case.
		return PreferenceManager.getDefaultSharedPreferences(this).getString(getResources().getString(R.string.sort_pref),
				"order_number ASC,song_title COLLATE NOCASE ASC");
	}

	protected void editTags() {
		// Opens the tag editor for the current song, passing its id, edit target 1 and the chosen
		// encoding.
		Intent intent = new Intent(this, EditTagsActivity.class);
		intent.putExtra("edit target", 1);
		intent.putExtra("song", currentSong.getId());
		intent.putExtra("encoding", encodingPref);
		startActivity(intent);
	}

	/**
	 * With deleteFromStore true the user confirms first and DeleteConfirmListener acts on the
	 * answer; otherwise a background thread removes the song's row from this queue's table, tells
	 * the service to drop it at currentPosition, then reloads song info.
	 */
	protected void deleteSong(boolean deleteFromStore) {
		if (deleteFromStore) {
			final ConfirmDialog confirmDialog = new ConfirmDialog(this, R.string.delete, R.string.dlg_delete_msg);

			confirmDialog.setListener(new DeleteConfirmListener(this));
			confirmDialog.show(new String[] { currentSong.getTitle() });

		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						LockScreenActivity.this.getContentResolver().delete(songUri, "song_id = " + currentSong.getId(), null);
						playbackService.removeSong(currentPosition, currentSong.getId());
					} catch (RemoteException e) {
						Logger.error(TAG, "Error while delete song", e);
					}

					loadSongInfo();
				}
			}).start();
		}
	}

	protected void setAsRingtone() {
		PlaylistStore.setAsRingtone(currentSong, getContentResolver());
	}

	protected void addToPlaylist() {
		// Sends a one-item list holding the current song's path.
		ArrayList<String> items = new ArrayList<String>();
		items.add(currentSong.getPath());
		PlaylistStore.addToPlaylist(this, items, queueId);
	}

	public void onServiceReady() {
		// Runs on every connection, so a reconnect reloads the song as well.
		new ServiceReadyTask(this).execute("");
	}

	/** {@inheritDoc} */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back shows a hint to use the unlock control; false is returned for every key.
			Toast.makeText(this, R.string.use_unlock, Toast.LENGTH_SHORT).show();
			break;
		}
		return false;
	}

	/**
	 * Enables previous and next only when the service reports a non-empty queue; a failed size
	 * query leaves size at 0 and disables them.
	 */
	public void updateNavButtons() {
		if (playbackService == null) {
			nextButton.setEnabled(false);
			previousButton.setEnabled(false);
		} else {
			int size = 0;
			try {
				size = playbackService.getQueueSize();
			} catch (Exception e) {
				Logger.error(TAG, "Fail to get playlist size from service:", e);
			}
			boolean flag = size > 0;
			nextButton.setEnabled(flag);
			previousButton.setEnabled(flag);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void finish() {
		super.finish();
		// The transition is set to 0, 0 through reflection so the screen closes without an
		// animation.
		overridePendingTransition();
	}

	/** {@inheritDoc} */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Copies playbackService into a local so a disconnect during the call cannot null it midway.
	 * Returns true whenever the queue position is 0 or more, even if no song row is found; a
	 * RemoteException finishes the activity.
	 */
	final boolean updateSongInfo() {
		boolean result = false;
		IPlaybackService service = playbackService;
		if (service != null) {
			try {
				currentPosition = service.getQueuePosition();

				if (currentPosition >= 0) {
					Song song = PlaylistStore.getSong(getContentResolver(), service.getAudioId());
					if (song != null) {
						// Records the rating as loaded, before any change made through the rating
						// dialog.
						song.setOriginalRating(song.getRating());
						songDuration = song.getDuration();
						currentRating = song.getRating();
						ActivityStyler.decodeTags(song, encodingCharset, encodingPref);
						currentSong = song;
					}
					result = true;
				}
			} catch (RemoteException e) {
				Logger.error(TAG, "LOCK fail update song info ", e);
				finish();
			}
		}

		return result;
	}

	final void loadSongInfo() {
		if (playbackService != null) {
			new SongInfoTask(this).execute("");
		}
	}

	final void loadCoverArt() {
		new CoverArtTask(this).execute("");
	}

	/**
	 * The picked value is parsed in the background; a positive rating is written to the song's
	 * AudioStore row by _id, while 0 or below writes nothing. queue_updated is broadcast in both
	 * cases, and the image changes only when the rating differs from currentRating.
	 */
	final void showRatingDialog() {
		RatingDialog dlg = new RatingDialog(this, currentSong);
		dlg.setListener(new ActionListener() {

			@Override
			public boolean onItemLongClick(String label) {
				return false;
			}

			@Override
			public boolean onItemClick(String value) {
				new AsyncTask<String, Void, Integer>() {
					@Override
					protected Integer doInBackground(String... params) {
						Song song = currentSong;

						int rating = Integer.parseInt(params[0]);
						if (rating > 0) {
							ContentValues values = new ContentValues();

							values.put("rating", Integer.valueOf(rating));

							getContentResolver().update(AudioStore.CONTENT_URI, values,
									"_id = ?", new String[] { String.valueOf(song.getId()) });
						}

						sendBroadcast(new Intent("queue_updated"));
						return rating;
					}

					@Override
					protected void onPostExecute(Integer rating) {
						if (currentRating != rating) {
							currentRating = rating;
							ratingImage.setImageResource(ratingMaskFor(rating));
						}
					}
				}.execute(value);

				return true;
			}

		});
		dlg.show(currentSong.getRating());
	}

	/**
	 * Ratings 1 to 5 get their own mask; any other value, including 0 and -1, shows rating_0_mask.
	 */
	private int ratingMaskFor(int rating) {
		switch (rating) {
		case 5:
			return skin.getDrawableId("rating_5_mask");
		case 4:
			return skin.getDrawableId("rating_4_mask");
		case 3:
			return skin.getDrawableId("rating_3_mask");
		case 2:
			return skin.getDrawableId("rating_2_mask");
		case 1:
			return skin.getDrawableId("rating_1_mask");
		default:
			return skin.getDrawableId("rating_0_mask");
		}
	}

	/**
	 * Flips shuffle between 0 and 1. Turning it on while repeat is 2 lowers repeat to 1, e.g.
	 * repeat 2 and shuffle 0 become repeat 1 and shuffle 1. Nothing happens without a service.
	 */
	final void toggleShuffle() {
		if (playbackService != null) {
			shuffleMode = (shuffleMode + 1) % 2;
			try {
				playbackService.setShuffleMode(shuffleMode);
				// repeating the current song does not combine with shuffle
				if (2 == repeatMode && 1 == shuffleMode) {
					repeatMode = 1;
					playbackService.setRepeatMode(repeatMode);
					updateRepeatButton();
				}
			} catch (RemoteException ex) {
				Logger.warn(TAG, "Set shuffle mode failed");
			}
			updateShuffleButton();
			updateNavButtons();
		}
	}

	/**
	 * The text colour is dimmed when shuffle is off and at full skin colour when it is on.
	 */
	final void updateShuffleButton() {
		switch (shuffleMode) {
		case 0:
			shuffleButton.setImageResource(skin.getDrawableId("btn_shuffle_no_mask"));
			shuffleText.setTextColor(ImageUtils.getDimmedColor(ImageUtils.getSkinColor()));
			break;

		case 1:
			shuffleButton.setImageResource(skin.getDrawableId("btn_shuffle_mask"));
			shuffleText.setTextColor(ImageUtils.getSkinColor());
			break;
		}
	}

	/**
	 * Steps repeat 0 → 1 → 2 → 0. Reaching 2 while shuffle is 1 turns shuffle off, e.g. repeat 1
	 * and shuffle 1 become repeat 2 and shuffle 0. On a failed service call the new mode still
	 * stays in the field and on the button.
	 */
	final void cycleRepeat() {
		repeatMode = (repeatMode + 1) % 3;
		try {
			playbackService.setRepeatMode(repeatMode);
			// repeating the current song does not combine with shuffle
			if (2 == repeatMode
					&& 1 == shuffleMode) {
				shuffleMode = 0;
				playbackService.setShuffleMode(shuffleMode);
				updateShuffleButton();
			}
		} catch (Exception ex) {
			Logger.warn(TAG, "Set repeat mode failed");
		}
		updateRepeatButton();
		updateNavButtons();
	}

	/**
	 * Repeat all and repeat one use full skin colour for the text, and off uses the dimmed colour.
	 */
	final void updateRepeatButton() {
		switch (repeatMode) {
		case 2:
			repeatButton.setImageResource(skin.getDrawableId("btn_rpt_one_mask"));
			repeatText.setTextColor(ImageUtils.getSkinColor());
			break;

		case 1:
			repeatButton.setImageResource(skin.getDrawableId("btn_rpt_all_mask"));
			repeatText.setTextColor(ImageUtils.getSkinColor());
			break;

		case 0:
			repeatButton.setImageResource(skin.getDrawableId("btn_rpt_no_mask"));
			repeatText.setTextColor(ImageUtils.getDimmedColor(ImageUtils.getSkinColor()));
			break;

		}
	}

	/**
	 * Updates the bar and time text, then returns the milliseconds until the next whole second so
	 * a caller can time the next refresh; it returns 500 with no service or after a
	 * RemoteException.
	 */
	final long updateProgress() {
		long pos = 0L;
		if (playbackService != null) {
			try {
				if (seekPositionMs >= 0) {
					pos = seekPositionMs;
				} else {
					pos = playbackService.position();
				}
				// For pos 12345 this gives 655, and with songDuration 200000 the bar below is set
				// to 1000 * 12345 / 200000 = 61.
				long remaining = 1000L - (pos % 1000L);
				// A negative position or unknown duration empties the bar instead of dividing by
				// zero.
				if (pos < 0 || songDuration <= 0) {
					progressBar.setProgress(0);
				} else {
					int progress = (int) (1000L * pos / songDuration);
					// setProgress is skipped when the value is unchanged.
					if (progressBar.getProgress() != progress) {
						progressBar.setProgress(progress);
					}
				}

				if (pos >= 0) {
					currentTimeText.setText(ActivityStyler.formatTime(pos / 1000L, songDuration / 1000, reverseCurrentTime));

				} else {
					currentTimeText.setText("--:--");
				}
				return remaining;
			} catch (RemoteException ex) {
				Logger.error(TAG, "Failed to current position in playing song", ex);
			}
		}
		return 500L;
	}

	final void skipToPrevious() {
		try {
			// prevReturnsToBegin comes from the preference read in loadSettings and is passed
			// straight to the service.
			playbackService.prev(prevReturnsToBegin);
		} catch (Exception ex) {
			Logger.error(TAG, ex.getMessage(), ex);
		}
	}

	final void skipToNext() {
		try {
			playbackService.next();
		} catch (Exception ex) {
			Logger.error(TAG, ex.getMessage(), ex);
		}
	}

	final void clearArt() {
		if (artImage != null) {
			coverKey = null;
			// free previous resources and restore empty image, if exists
			Drawable drawable = artImage.getDrawable();
			Bitmap bitmap = null;
			if (drawable != null && drawable instanceof BitmapDrawable) {
				bitmap = ((BitmapDrawable) drawable).getBitmap();
			}

			artImage.setImageDrawable(skin.getDrawable("playback_coverart_empty"));
			artImage.setScaleType(ScaleType.FIT_XY);

			if (bitmap != null) {
				bitmap.recycle();
			}
		}
	}

	/**
	 * Looks up Activity.overridePendingTransition(int, int) by reflection; any failure is ignored
	 * and leaves the field null.
	 */
	private void findOverrideTransition() {
		try {
			Class<?>[] signature = new Class[] { int.class, int.class };
			Class<?> clazz = Class.forName("android.app.Activity");
			overrideTransitionMethod = clazz.getDeclaredMethod("overridePendingTransition", signature);
		} catch (Exception e) {
		}
	}

	private void overridePendingTransition() {
		try {
			// Arguments 0, 0 mean no enter or exit animation; any exception, including one from a
			// null method field, is ignored.
			overrideTransitionMethod.invoke(this, 0, 0);
		} catch (Exception e) {
		}
	}
}
