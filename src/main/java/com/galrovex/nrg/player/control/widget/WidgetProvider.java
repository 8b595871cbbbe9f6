/*
 * Abstract home-screen and lock-screen widget provider that draws the playback service's state
 * into skin-supplied RemoteViews layouts. When the system calls onUpdate, the widget gets a
 * placeholder view showing the app name and a play button, and a service-command broadcast asks
 * for a real refresh. Full refreshes go through updateWidgets, reached directly, through
 * onPlaybackEvent, or through loadAlbumArt on a static single-thread executor. updateWidgets fills
 * in the title, artist, queue position, rating, buttons, click intents and album art.
 * refreshResources snapshots the theme colors and skin name and reloads the tinted button bitmaps
 * whenever they change. Subclasses supply layoutName and the three layout hooks.
 */
package com.galrovex.nrg.player.control.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.RemoteViews;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.artwork.CoverManager;
import com.galrovex.nrg.player.playback.service.engine.queue.QueueManager;
import com.galrovex.nrg.player.playback.service.view.PlaybackService;
import com.galrovex.nrg.player.playback.ui.main.view.PlaybackActivity;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.skins.SkinController;
import com.galrovex.nrg.skins.ui.color.bitmap.ColorBitmapPaint;
import com.galrovex.nrg.skins.ui.color.filter.ColorFilterPaint;
import com.galrovex.nrg.skins.utils.ImageCacheUtils;
import com.galrovex.nrg.skins.utils.ImageUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * layoutName must be non-null before initialize runs, because refreshResources calls equals on it.
 */
public abstract class WidgetProvider extends AppWidgetProvider {

	/**
	 * Skin layout resource name. It also chooses the button image set, the 4x1 tinting and rating
	 * path, and the art layout name prefix.
	 */
	protected String layoutName;

	protected SkinController skin;

	private int sdkVersion;

	/**
	 * Button images built by loadBitmap. They are replaced on every theme or skin change detected
	 * by refreshResources.
	 */
	protected Bitmap prevButtonBitmap, nextButtonBitmap, playButtonBitmap;

	protected Bitmap pauseButtonBitmap;

	/**
	 * Snapshot of ImageUtils primary, tertiary and secondary colors (in that field order) from the
	 * last reload, compared on each refresh.
	 */
	protected int cachedColor, cachedHeight, cachedTint;

	protected String skinName;

	/**
	 * True when the skin defines the widget_lockscreen_button_play drawable; otherwise lock-screen
	 * widgets fall back to the generic images.
	 */
	protected boolean hasLockscreenButtons;
	/**
	 * Queue position at the last lock-screen art swap. Starting at -1 makes a first swap at
	 * position 0 pick the _next variant.
	 */
	private int lastTrackIndex = -1;

	protected QueueManager playbackController;
	
	protected CoverManager libraryManager;

	/**
	 * Static and single-threaded, so loadAlbumArt runs from every provider instance execute one at
	 * a time, in submission order.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Insertion-ordered and shared by all instances, so its first key is always the oldest decoded
	 * cover; loadAlbumCover caps it at three entries.
	 */
	private static LinkedHashMap<String, Bitmap> bitmapCache = new LinkedHashMap<String, Bitmap>();

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Cover path last put into the widget; the art layout is rebuilt only when a different path
	 * arrives.
	 */
	private String albumArtPath;
	
	/**
	 * Rating whose image is currently held in ratingBitmap; -1 forces the next 4x1 update to
	 * rebuild it.
	 */
	protected int lastRating = -1;

	// -1 means the button color has not been resolved yet
	private int buttonColor = -1;

	/**
	 * The skin is not bound to any context until initialize runs.
	 */
	public WidgetProvider() {
		skin = new SkinController();
	}

	/**
	 * Binds the skin to the current UI package, fetches the queue and cover managers, then loads
	 * the button images.
	 */
	private void initialize(Context context) {
		skin.initWithUiPackage(context, null);
		playbackController = QueueManager.getInstance(context);
		libraryManager = CoverManager.create(context);
		refreshResources(context);
	}

	/**
	 * Reloads everything when any cached color or the UI package differs from the current value.
	 * For example, after a theme switch changes the primary color, the skin is re-initialized, the
	 * button color and rating cache are cleared, and all four button bitmaps are rebuilt.
	 */
	private void refreshResources(Context context) {
		if ((cachedColor != ImageUtils.getPrimaryColor())
				|| (cachedHeight != ImageUtils.getTertiaryColor())
				|| (cachedTint != ImageUtils.getSecondaryColor())
				|| (skinName != SkinController.getUiPackage(context))) {
			
			skin.initWithUiPackage(context, null);
			lastRating = -1;
			cachedColor = ImageUtils.getPrimaryColor();
			cachedHeight = ImageUtils.getTertiaryColor();
			cachedTint = ImageUtils.getSecondaryColor();
			skinName = skin.getUiPackageName();
			buttonColor = -1;
			sdkVersion = Build.VERSION.SDK_INT;
			
			// playButtonBitmap marks that a set was loaded, and the other three are null-checked
			// individually. No recycling happens while ImageCacheUtils reports caching enabled.
			if (playButtonBitmap != null && !ImageCacheUtils.isCacheEnabled()) {
				playButtonBitmap.recycle();
				if (pauseButtonBitmap != null)
					pauseButtonBitmap.recycle();
				if (nextButtonBitmap != null)
					nextButtonBitmap.recycle();
				if (prevButtonBitmap != null)
					prevButtonBitmap.recycle();
			}

			hasLockscreenButtons = skin.getDrawableResource(
					"widget_lockscreen_button_play") != 0;

			// The lock-screen layout uses the skin's own lock-screen images when they exist; every
			// other case uses mask images tinted with buttonColor.
			if (layoutName.equals("widget_lockscreen") && hasLockscreenButtons) {
				playButtonBitmap = loadBitmap("widget_lockscreen_button_play");
				pauseButtonBitmap = loadBitmap("widget_lockscreen_button_pause");
				nextButtonBitmap = loadBitmap("widget_lockscreen_button_next");
				prevButtonBitmap = loadBitmap("widget_lockscreen_button_prev");
			} else {
				playButtonBitmap = loadBitmap("widget_button_play_mask");
				pauseButtonBitmap = loadBitmap("widget_button_pause_mask");
				nextButtonBitmap = loadBitmap("widget_button_next_mask");
				prevButtonBitmap = loadBitmap("widget_button_prev_mask");
			}
		}

	}

	/**
	 * Resolves buttonColor once per reload: the skin's widget_buttons_color string if defined,
	 * else the tertiary theme color. Opaque white is 0xFFFFFFFF, which is -1, so a white color is
	 * looked up again on each call.
	 */
	private Bitmap loadBitmap(String name) {
		if (buttonColor == -1) {
			if (skin.getIdentifier2("widget_buttons_color", "string") != 0) {
				String colorName = skin.getString2("widget_buttons_color");
				buttonColor = ColorFilterPaint.resolveColor(skin
						.getSkinContext(), colorName);
			} else {
				buttonColor = ImageUtils.getTertiaryColor();
			}
		}
		return ColorBitmapPaint.loadLayerBitmap(name, skin.getUiPackageName(),
				skin.getSkinResources(), buttonColor);

	}

	/**
	 * Shows a placeholder (app name as title, play image, click intents) in the given widget ids,
	 * then asks for real content through a broadcast.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		initialize(context);

		Resources res = context.getResources();

		RemoteViews views;

		// Skins without lock-screen buttons switch this instance permanently to the widget_4x3
		// layout.
		if (layoutName == "widget_lockscreen") {
			hasLockscreenButtons = skin
					.getDrawableResource("widget_lockscreen_button_play") != 0;
			if (!hasLockscreenButtons) {
				layoutName = "widget_4x3";
			}
		}
		views = new RemoteViews(skin.getUiPackageName(), skin
				.getLayoutResource(layoutName));

		// Уберем лишние поля

		views.setViewVisibility(skin.getIdResource("artist"), View.GONE);
		views.setViewVisibility(skin.getIdResource("rating"), View.GONE);
		views.setViewVisibility(skin.getIdResource("number"), View.GONE);
		// The subclass hook runs before the title and theme are applied, so those settings are
		// applied after anything the hook sets.
		applyLayout(views);

		views.setTextViewText(skin.getIdResource("title"), res
				.getText(R.string.app_name));
		applyTheme(context, views);
		views
				.setImageViewBitmap(skin.getIdResource("play"),
						playButtonBitmap);
		setClickIntents(context, views, false);
		pushWidgetUpdate(context, appWidgetIds, views);

		// Update the widget satellites
		Intent intent = new Intent("com.galrovex.nrg.player.servicecommand");
		// Because FLAG_RECEIVER_REGISTERED_ONLY is set, only receivers registered at runtime get
		// this command, which carries the widget ids and this provider's class name.
		intent.putExtra("command", "nrgwidgetupdate");
		intent.putExtra("appWidgetIds", appWidgetIds);
		intent.putExtra("provider", getClass().getName());
		intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		context.sendBroadcast(intent);
	}

	private void applyTheme(Context context, RemoteViews views) {
		// Calling refreshResources first ensures the prev and next images belong to the current
		// theme.
		refreshResources(context);

		views.setImageViewBitmap(skin.getIdResource("prev"), prevButtonBitmap);
		views.setImageViewBitmap(skin.getIdResource("next"), nextButtonBitmap);

		// Skins that set "fixed_widget_colors" keep their own widget colors,
		// otherwise the texts and the background follow the theme colors.
		boolean tintWidget = true;
		// A missing resource returns 0, which leaves tinting on.
		int id = skin.getBoolResource("fixed_widget_colors");
		if (id != 0) {
            tintWidget = !skin.getSkinResources().getBoolean(id);
		}
		
		if (tintWidget) {
			// Only widget_4x1 recolors its texts; other layouts only get a background derived from
			// the primary color by ImageUtils.toHueYellow.
			if (layoutName.equals("widget_4x1")) {
				views.setInt(skin.getIdResource("color_layout"),
						"setBackgroundColor", ImageUtils.getPrimaryColor());
				views.setTextColor(skin.getIdResource("number"), ImageUtils
						.getSecondaryColor());
				views.setTextColor(skin.getIdResource("title"), ImageUtils
						.getSecondaryColor());
				views.setTextColor(skin.getIdResource("artist"), ImageUtils
						.getSecondaryColor());
			} else {
				views.setInt(skin.getIdResource("color_layout"),
						"setBackgroundColor", ImageUtils.toHueYellow(ImageUtils
								.getPrimaryColor()));
			}
		}
	}

	/**
	 * Update all active widget instances by pushing changes
	 */
	private void pushWidgetUpdate(Context context, int[] appWidgetIds,
			RemoteViews views) {
		// With null ids every instance of this concrete provider class is updated through its
		// ComponentName.
		AppWidgetManager gm = AppWidgetManager.getInstance(context);
		if (appWidgetIds != null) {
			gm.updateAppWidget(appWidgetIds, views);
		} else {
			if (gm != null) {
				ComponentName cn = new ComponentName(context, getClass());
				gm.updateAppWidget(cn, views);
			}
		}
	}

	private boolean hasWidgets(Context context) {
		AppWidgetManager gm = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = new int[0];
		try {
			appWidgetIds = gm.getAppWidgetIds(new ComponentName(context,
					getClass()));
		} catch (Exception e) {
			Logger.errorWithThrowable("WidgetProvider",
					"Fail update widgets ", e);
		}
		// If the lookup throws, the empty default array makes this return false, so no update is
		// made.
		return appWidgetIds.length > 0;
	}
	
	/**
	 * Each control has a *_disabled twin, and exactly one of each pair is shown. Null views are
	 * ignored.
	 */
	private void setControlsVisible(RemoteViews views, boolean controlVisible) {
		if (views != null) {
			views.setViewVisibility(skin.getIdResource("play"),
					controlVisible ? View.VISIBLE : View.GONE);
			views.setViewVisibility(skin.getIdResource("next"),
					controlVisible ? View.VISIBLE : View.GONE);
			views.setViewVisibility(skin.getIdResource("prev"),
					controlVisible ? View.VISIBLE : View.GONE);
			
			views.setViewVisibility(skin.getIdResource("play_disabled"),
					controlVisible ? View.GONE : View.VISIBLE);
			views.setViewVisibility(skin.getIdResource("next_disabled"),
					controlVisible ? View.GONE : View.VISIBLE);
			views.setViewVisibility(skin.getIdResource("prev_disabled"),
					controlVisible ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Acts only when this provider has placed widgets and the event is complete, meta or
	 * playstate. Only playstate swaps the play/pause image, and null ids update all instances.
	 */
	public final void onPlaybackEvent(PlaybackService service, String what) {
		if (hasWidgets(service))
		if ("complete".equals(what)
				|| "meta".equals(what)
				|| "playstate".equals(what)) {
			updateWidgets(service, null, "playstate".equals(what));
		}
	}

	/**
	 * Handles the playback event on the background update thread
	 */
	public final void loadAlbumArt(PlaybackService service, String path) {
		// The single updateTask is reused, so each queued run reads whatever path and service were
		// set last. The path becomes the event name in onPlaybackEvent.
		updateTask.setPath(path);
		updateTask.service = service;
		executor.execute(updateTask);
	}

	/**
	 * Updates the widgets with the given ids, or all widgets of this provider
	 * when the ids are null
	 */
	public final void updateWidgets(PlaybackService service,
			int[] append, boolean updateButton) {
		if (service == null) {
			return;
		}

        // When the skin has no context yet, initialize binds it, using the service as the context.
        if (skin.getSkinContext() == null) {
			initialize(service);
		}
		refreshResources(service);

		Resources res = service.getResources();

		RemoteViews views = skin.getRemoteViews(layoutName);
		applyTheme(service, views);
		// Update the title strings
		String title = service.getTitle();
		String artist = service.getArtist();
		int rating = service.getRating();
		int queueSize = service.getQueueSize();
		int queuePosition = service.getQueuePosition();

		CharSequence errorState = null;
		// Determine error state
		String status = Environment.getExternalStorageState();
		if (!status.equals(Environment.MEDIA_SHARED)
				&& !status.equals(Environment.MEDIA_UNMOUNTED)) {
			if (title == null && queueSize == 0) {
				errorState = res.getText(R.string.emptyplaylist);
				setControlsVisible(views, false);
			} else {
				setControlsVisible(views, true);
			}
		} else {
			errorState = res.getText(R.string.insert_sd_card);
		}

		// An error only takes over when the queue is empty. With storage unmounted and 5 queued
		// tracks, the normal branch runs, but errorState is non-null, so the title and artist
		// texts are left untouched.
		if (errorState != null && queueSize == 0) {
			// Errors should be top-priority
			views.setViewVisibility(skin.getIdResource("artist"),
					View.INVISIBLE);
			views.setViewVisibility(skin.getIdResource("rating"),
					View.INVISIBLE);
			views.setViewVisibility(skin.getIdResource("number"),
					View.INVISIBLE);
			views.setTextViewText(skin.getIdResource("title"), errorState);
			setControlsVisible(views, false);
			applyLayoutState(views, true);
		} else {
			// Normal state
			views.setViewVisibility(skin.getIdResource("artist"), View.VISIBLE);
			views.setViewVisibility(skin.getIdResource("rating"), View.VISIBLE);
			views
					.setViewVisibility(skin.getIdResource("number"),
							View.VISIBLE);
			if (errorState == null) {
				// No error
				views.setTextViewText(skin.getIdResource("title"), title);
				views.setTextViewText(skin.getIdResource("artist"), artist);
				// Position is zero-based, so position 0 in a queue of 12 shows "1/12".
				views.setTextViewText(skin.getIdResource("number"),
						(queuePosition + 1) + "/" + queueSize);

				// Widget_4x1 on SDK above 7 gets a rating mask tinted with the secondary color,
				// rebuilt only when the rating changes; the old bitmap is recycled first.
				if (layoutName.equals("widget_4x1") && sdkVersion > 7) {
					if (lastRating != rating) {
						if (ratingBitmap != null)
							ratingBitmap.recycle();
						String ratingMask;
						// Any rating outside 1 to 5, including 0 or negative values, maps to the
						// zero mask.
						switch (rating) {
						case 1:
							ratingMask = "rating_1_mask";
							break;
						case 2:
							ratingMask = "rating_2_mask";
							break;
						case 3:
							ratingMask = "rating_3_mask";
							break;
						case 4:
							ratingMask = "rating_4_mask";
							break;
						case 5:
							ratingMask = "rating_5_mask";
							break;
						default:
							ratingMask = "rating_0_mask";
							break;
						}
						ratingBitmap = ColorBitmapPaint.loadLayerBitmap(
								ratingMask, skin.getUiPackageName(),
								skin.getSkinResources(), ImageUtils
										.getSecondaryColor());
						lastRating = rating;
					}
					views.setImageViewBitmap(
							skin.getIdResource("rating"), ratingBitmap);
				} else {
					// Other layouts use plain drawables: lock-screen stars when the skin has
					// lock-screen buttons, generic widget stars otherwise.
					int ratingViewId = skin.getIdResource("rating");
					int resourceId;
					if (layoutName.equals("widget_lockscreen") && hasLockscreenButtons) {
						switch (rating) {
						case 1:
							resourceId = skin
									.getDrawableResource("widget_lockscreen_stars_1");
							break;
						case 2:
							resourceId = skin
									.getDrawableResource("widget_lockscreen_stars_2");
							break;
						case 3:
							resourceId = skin
									.getDrawableResource("widget_lockscreen_stars_3");
							break;
						case 4:
							resourceId = skin
									.getDrawableResource("widget_lockscreen_stars_4");
							break;
						case 5:
							resourceId = skin
									.getDrawableResource("widget_lockscreen_stars_5");
							break;
						default:
							resourceId = skin
									.getDrawableResource("widget_lockscreen_stars_0");
							break;
						}
					} else {
						switch (rating) {
						case 1:
							resourceId = skin
									.getDrawableResource("widget_stars_1");
							break;
						case 2:
							resourceId = skin
									.getDrawableResource("widget_stars_2");
							break;
						case 3:
							resourceId = skin
									.getDrawableResource("widget_stars_3");
							break;
						case 4:
							resourceId = skin
									.getDrawableResource("widget_stars_4");
							break;
						case 5:
							resourceId = skin
									.getDrawableResource("widget_stars_5");
							break;
						default:
							resourceId = skin
									.getDrawableResource("widget_stars_0");
							break;
						}
					}
					views.setImageViewResource(ratingViewId, resourceId);
				}

			}
			applyLayoutState(views, false);
		}

		// Set the click listeners
		boolean isPlaying = service.isPlaying();
		setClickIntents(service, views, isPlaying);

		try {
			// Common to all widgets
			pushWidgetUpdate(service, append, views);

			if (updateButton) {
				views.setImageViewBitmap(skin.getIdResource("play"),
						isPlaying ? pauseButtonBitmap : playButtonBitmap);
			}
			applyServiceLayout(service, views);

			// Album art is handled only when the skin has a "<layoutName>_art_layout" layout.
			if (skin
					.getIdentifier2(layoutName + "_art_layout", "layout") != 0) {
				String albumArtPath = service.getCoverPath();

				if (albumArtPath == null) {
					// Time to hide the view
					views.setViewVisibility(skin
							.getIdResource("widget_album_art"), View.INVISIBLE);
				} else {
					// RemoteViews.removeAllViews and addView are looked up through reflection. If
					// the lookup or the swap fails, it is logged and the image update below still
					// runs.
					if (!albumArtPath.equals(this.albumArtPath)) {
						// At this point we should change the layout of the
						// widget, replacing the block for inflating the image

						// Let's remove the old layout
						try {
							Method removeAllViews = RemoteViews.class
									.getMethod("removeAllViews", int.class);
							Method addView = RemoteViews.class.getMethod(
									"addView", int.class, RemoteViews.class);

							String newLayout = layoutName + "_art_layout";

							if (layoutName.equals("widget_lockscreen")
									&& hasLockscreenButtons) {
								// Example: with lastTrackIndex 3 and position 4, the new layout is
								// widget_lockscreen_art_layout_next. With an equal position, no
								// suffix is added.
								if (queuePosition > lastTrackIndex) {
									newLayout += "_next";
								} else if (queuePosition < lastTrackIndex) {
									newLayout += "_prev";
								}
								lastTrackIndex = queuePosition;
							}

							removeAllViews
									.invoke(views, skin
											.getIdResource("art_layout"));
							// Inflate a new one
							RemoteViews art = skin.getRemoteViews(newLayout);
							// Put it where it should be
							addView.invoke(views, skin
									.getIdResource("art_layout"), art);

						} catch (Exception ex) {
							Logger.errorWithThrowable("WidgetProvider",
									"Fail remove art view", ex);
						}
					}
					// Now we can change the image
					File f = new File(albumArtPath);
					if (!f.exists()) {
						views.setViewVisibility(skin
								.getIdResource("widget_album_art"),
								View.INVISIBLE);
					} else {
						int id = skin.getIdResource("widget_album_art");
						views.setImageViewBitmap(id, loadAlbumCover(
								albumArtPath));
						views.setViewVisibility(id, View.VISIBLE);
					}
					this.albumArtPath = albumArtPath;
				}

			}
			// Common to all widgets
			pushWidgetUpdate(service, append, views);
		} catch (Exception e) {
			// Catch any exceptions that might happen
			Logger.errorWithThrowable("WidgetProvider",
					"Fail update widgets", e);
		}

	}

	/**
	 * Returns a cached cover or decodes one through CoverManager. Cache hits do not reorder
	 * entries, so eviction follows insertion order: with A, B and C cached, decoding D recycles A
	 * and leaves B, C, D. A decode failure or null result returns null and caches nothing.
	 */
	private Bitmap loadAlbumCover(String albumArtPath) {

		Bitmap bitmap = bitmapCache.get(albumArtPath);
		if (bitmap == null) {
			try {
				bitmap = CoverManager.decodeCover(albumArtPath,
						1024);
				if (bitmap != null) {
					// Keep at most three covers, dropping the oldest one
					if (bitmapCache.size() > 2) {
						bitmapCache.remove(bitmapCache.keySet().iterator().next()).recycle();
					}
					bitmapCache.put(albumArtPath, bitmap);
					this.albumArtPath = albumArtPath;
				}
			} catch (Exception e) {
				Logger.errorWithThrowable("WidgetProvider",
						"Fail get album cover for " + albumArtPath, e);
				bitmap = null;
			}
		}

		return bitmap;
	}

	/**
	 * Binds the widget root to open PlaybackActivity, and play, next and prev to explicit service
	 * commands. The isPlaying argument is not read.
	 */
	void setClickIntents(Context context, RemoteViews views, boolean isPlaying) {
		ComponentName serviceName = new ComponentName(context,
				PlaybackService.class);

		// Now we assign the click listeners for each screen element
		// The album art click will launch the music player
		Intent intent = new Intent(context, PlaybackActivity.class);
		intent.putExtra("not fresh launch", true);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intent, 0);
		views.setOnClickPendingIntent(skin.getIdResource("widget"),
				pendingIntent);

		// These buttons all hit the service
		intent = new Intent("com.galrovex.nrg.player.servicecommand.togglepause");
		intent.setComponent(serviceName);
		// The "ads show" extra is false only for the lock-screen layout.
		intent.putExtra("ads show", !"widget_lockscreen".equals(layoutName));
		intent.putExtra("ads key", context.getResources().getString(R.string.admob_without_video));
		// All PendingIntents use no flags and request code 0, except the lock screen toggle
		// pause, which uses 1 to keep its extras apart. Others stay distinct only because
		// their actions or target components differ.
		pendingIntent = PendingIntent.getService(context,
				"widget_lockscreen".equals(layoutName) ? 1 : 0, intent, 0);

		views.setOnClickPendingIntent(skin.getIdResource("play"),
				pendingIntent);

		intent = new Intent("com.galrovex.nrg.player.servicecommand.next");
		intent.setComponent(serviceName);

		pendingIntent = PendingIntent.getService(context, 0, intent, 0);

		views.setOnClickPendingIntent(skin.getIdResource("next"),
				pendingIntent);

		intent = new Intent("com.galrovex.nrg.player.servicecommand.previous");
		intent.setComponent(serviceName);
		pendingIntent = PendingIntent.getService(context, 0, intent, 0);

		views.setOnClickPendingIntent(skin.getIdResource("prev"),
				pendingIntent);

	}

	/**
	 * Called once from onUpdate on the placeholder views.
	 */
	protected abstract void applyLayout(RemoteViews views);

	/**
	 * Called with true when an error message replaces the track info, and false otherwise.
	 */
	protected abstract void applyLayoutState(RemoteViews views,
			boolean errorState);

	/**
	 * Called after the first push, so its changes reach the widget only through the final push.
	 */
	protected abstract void applyServiceLayout(PlaybackService service,
			RemoteViews views);

	/**
	 * Tinted rating image kept between widget_4x1 updates, and matched by lastRating.
	 */
	protected Bitmap ratingBitmap;

	/**
	 * One task per provider instance, and reused by every loadAlbumArt call.
	 */
	PlaybackUpdateTask updateTask = new PlaybackUpdateTask();

	public final class PlaybackUpdateTask implements Runnable {

		public PlaybackService service;
		private String path;

		@Override
		public final void run() {
			// Only a path equal to complete, meta or playstate leads to a widget update.
			WidgetProvider.this.onPlaybackEvent(service, path);
		}

		public final void setPath(String path) {
			this.path = path;
		}
	}

}
