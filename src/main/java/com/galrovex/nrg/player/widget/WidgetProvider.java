/*
 * Keeps app widgets in step with a PlaybackService by building RemoteViews from the current skin
 * and pushing them through AppWidgetManager. onUpdate reloads the skin, pushes placeholder views
 * from buildRemoteViews and broadcasts a command carrying the widget ids. updateFromService then
 * fills in the track, queue number, rating, button states and album art, and pushes the result;
 * onPlaybackEvent calls it directly, while scheduleUpdate hands the event to updateTask on a
 * shared background thread. Tinted button and rating bitmaps live in fields and are rebuilt only
 * when refreshUi sees the colors or the skin id change. Subclasses adjust each layout through
 * setupLayout, setupPlaying and applyUpdate.
 */
package com.galrovex.nrg.player.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.RemoteViews;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.activity.PlaybackActivity;
import com.galrovex.nrg.player.ads.AdsConfig;
import com.galrovex.nrg.player.service.PlaybackService;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.skins.SkinManager;
import com.galrovex.nrg.skins.ui.color.bitmap.ColorBitmapPaint;
import com.galrovex.nrg.skins.utils.ImageUtils;
import com.galrovex.nrg.skins.utils.MemoryUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class WidgetProvider extends AppWidgetProvider {

    /**
     * One worker thread shared by every subclass, so scheduled updates from all widget types run
     * one at a time in submission order, off the caller's thread.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Album covers keyed by file path, static and so shared by all providers; insertion order
     * makes the first key the oldest entry, which loadAlbumCover evicts first.
     */
    private static LinkedHashMap bitmapCache = new LinkedHashMap();

    /**
     * A single task per provider is reused, so each scheduleUpdate overwrites the event and
     * service set by the previous call.
     */
    WidgetUpdateTask updateTask = new WidgetUpdateTask(this);

    /**
     * Anti-aliased paint handed to ColorBitmapPaint for every tinted button and rating bitmap.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Rating that ratingBitmap was last built for; -1 matches no rating, so the next update must
     * rebuild the bitmap.
     */
    protected int lastRating;
    protected String skinId;
    /**
     * Path of the cover shown last; the art container is swapped only when the current path
     * differs from it.
     */
    private String lastArtPath;
    /**
     * Queue position at the last lockscreen art swap; starting at -1 means the first swap at
     * position 0 counts as moving forward.
     */
    private int lastPosition = -1;

    /**
     * Layout base name used to look up skin resources; buildRemoteViews can change it from
     * widget_lockscreen to widget_4x3.
     */
    protected String widgetName;
    /**
     * The three colors below cache the ImageUtils values the bitmaps were last tinted with, so
     * refreshUi can tell when they go stale.
     */
    protected int colorPrimary;
    protected int colorStyle;
    protected int colorSecondary;
    /**
     * Display density, cast to int when passed to ColorBitmapPaint, so 1.5 becomes 1.
     */
    private float density;
    /**
     * True when the skin supplies widget_lockscreen_button_play; for the lockscreen widget it
     * selects the lockscreen buttons, stars and directional art layouts.
     */
    protected boolean hasPlayButton;
    /**
     * Set in loadButtonBitmaps; it stays 0 until then, which fails every sdkVersion > 7 test.
     */
    private int sdkVersion;

    protected SkinManager skinHelper = new SkinManager();

    /**
     * Button bitmaps built by loadButtonBitmaps and replaced together whenever refreshUi detects a
     * theme or skin change.
     */
    protected Bitmap prevButtonBitmap;
    protected Bitmap playButtonBitmap;
    protected Bitmap pauseButtonBitmap;
    protected Bitmap nextButtonBitmap;
    /**
     * Built only for widget_4x1 when sdkVersion is above 7; other widgets use star drawables from
     * the skin.
     */
    protected Bitmap ratingBitmap;

    public WidgetProvider() {
        super();
        // Without -1 the int default of 0 would match a rating of 0, and no rating bitmap would be
        // built on the first update.
        lastRating = -1;
    }

    protected abstract void setupLayout(RemoteViews views);

    /**
     * needLongName is true when the title shows an error message and false when it shows a track.
     */
    protected abstract void setupPlaying(RemoteViews views, boolean needLongName);

    /**
     * Called after the play or pause bitmap is set and before the album art is added, so the views
     * already carry the track data.
     */
    protected abstract void applyUpdate(PlaybackService service, int[] appWidgetIds, RemoteViews views);

    /**
     * Runs refreshUi first so the bitmaps set here match the current colors and skin.
     */
    private void applyThemeColors(Context context, RemoteViews views) {

        refreshUi(context);

        views.setImageViewBitmap(skinHelper.getId("prev"), prevButtonBitmap);
        views.setImageViewBitmap(skinHelper.getId("next"), nextButtonBitmap);
        views.setImageViewBitmap(skinHelper.getId("play"), playButtonBitmap);

        // Color tinting is applied only above SDK 7; widget_4x1 takes the primary color as
        // background plus the text color on its labels, while other widgets take the alternate of
        // the primary color.
        if (sdkVersion > 7) {
            if (widgetName.equals("widget_4x1")) {
                views.setInt(skinHelper.getId("color_layout"), "setBackgroundColor", ImageUtils.getPrimaryColor());
                views.setTextColor(skinHelper.getId("number"), ImageUtils.getTextColor());
                views.setTextColor(skinHelper.getId("title"), ImageUtils.getTextColor());
                views.setTextColor(skinHelper.getId("artist"), ImageUtils.getTextColor());
            }
            else {
                views.setInt(skinHelper.getId("color_layout"), "setBackgroundColor", ImageUtils.getAlternateColor(ImageUtils.getPrimaryColor()));
            }
        }
    }

    /**
     * Does nothing unless the skin has a layout named widgetName plus _art_layout, that is, a
     * nonzero id.
     */
    private void updateAlbumArt(PlaybackService service, RemoteViews views, int currentPosition) {

        if(skinHelper.getIdOfType(widgetName + "_art_layout", "layout") != 0) {
            String path = service.getCurrentPath();

            // With no current path the art view is hidden and lastArtPath is left unchanged.
            if (path == null){
                views.setViewVisibility(skinHelper.getId("widget_album_art"), View.INVISIBLE);
            } else {

                // The art container is rebuilt only when the path changes; removeAllViews and
                // addView are looked up by name through reflection, and any failure is logged
                // while the image is still set below.
                if(android.os.Build.VERSION.SDK_INT >= 7 && !path.equals(lastArtPath)) {
                    try {
                        Method removeAllViews = RemoteViews.class.getMethod("removeAllViews", new Class[] { Integer.TYPE });
                        Method addView = RemoteViews.class.getMethod("addView", new Class[] { Integer.TYPE, RemoteViews.class });

                        String artLayoutName = widgetName + "_art_layout";
                        // The lockscreen widget picks a variant from the direction of travel:
                        // moving from position 3 to 4 gives _next, 4 to 2 gives _prev, and an
                        // unchanged position keeps the base layout.
                        if (widgetName.equals("widget_lockscreen") && hasPlayButton) {
                            if (currentPosition > lastPosition) {
                                artLayoutName += "_next";
                            } else if (currentPosition < lastPosition) {
                                artLayoutName += "_prev";
                            }
                            lastPosition = currentPosition;
                        }
                        removeAllViews.invoke(views, skinHelper.getId("art_layout"));
                        RemoteViews artLayout = skinHelper.getRemoteViews(artLayoutName);
                        addView.invoke(views, skinHelper.getId("art_layout"), artLayout);
                    } catch (Exception e) {
                        Logger.error("WidgetProvider", "Fail remove art view", e);
                    }
                }

                // A path that names no existing file hides the art view instead of trying to
                // decode it.
                if (!new File(path).exists()){
                    views.setViewVisibility(skinHelper.getId("widget_album_art"), View.INVISIBLE);
                }else{
                    int viewId = skinHelper.getId("widget_album_art");
                    views.setImageViewBitmap(viewId, loadAlbumCover(path, false));
                    views.setViewVisibility(viewId, View.VISIBLE);
                }

                // Recorded even when the file is missing, so the same path does not trigger
                // another container swap.
                lastArtPath = path;
            }
        }
    }

    /**
     * Builds the initial views for the widgets and pushes them.
     * @param context         {@link android.content.Context} to use
     * @param appWidgetIds    IDs of the Widgets to update
     */
    protected void buildRemoteViews(Context context, int[] appWidgetIds) {
        Resources res = context.getResources();

        // Build the update for this widget
        RemoteViews updateViews = null;

        // A skin without the lockscreen play button makes this provider fall back to the 4x3
        // layout, and widgetName stays changed for every later call.
        if (widgetName == "widget_lockscreen") {
            hasPlayButton = skinHelper.getResourceId("widget_lockscreen_button_play") != 0;
            if (!hasPlayButton) {
                widgetName = "widget_4x3";
            }
        }

        // The first RemoteViews argument is a package name, so the layout is inflated from the
        // package whose name is the current skin id.
        updateViews = new RemoteViews(skinHelper.getCurrentSkinId(), skinHelper.getLayoutId(widgetName));

        // Track detail views stay hidden and the title shows the app name until the service
        // supplies data.
        updateViews.setViewVisibility(skinHelper.getId("artist"), View.GONE);
        updateViews.setViewVisibility(skinHelper.getId("rating"), View.GONE);
        updateViews.setViewVisibility(skinHelper.getId("number"), View.GONE);
        setupLayout(updateViews);

        updateViews.setTextViewText(skinHelper.getId("title"), res.getText(R.string.app_name));

        applyThemeColors(context, updateViews);
        // Click handlers are attached even on these placeholder views, so the buttons already
        // respond at this point.
        setClickIntents(context, updateViews, false);

        // Push update for this widget to the home screen
        pushUpdate(context, appWidgetIds, updateViews);
    }

    /**
     * Attach listeners to action buttons and image. These should be set even
     * when no music is playing, to handle the case where a user clicks on a
     * widget immediately after adding it to the home screen.
     *
     * @param context   Context to use
     * @param views     Views to attach the listeners to
     * @param isPlaying Current playback state
     */
    void setClickIntents(Context context, RemoteViews views, boolean isPlaying) {
        // Attach click handler to main widget image button, using
        // "start activity" action

        ComponentName serviceName = new ComponentName(context, PlaybackService.class);

        Intent activity = new Intent(context, PlaybackActivity.class);
        // Pending intents use request code 0 except the toggle, whose code follows the widget name;
        // they stay distinct because their intents differ in target, action or request code.
        PendingIntent actionPending = PendingIntent.getActivity(context, 0, activity, 0);
        views.setOnClickPendingIntent(skinHelper.getId("widget"), actionPending);

        // Attach click handler to play/pause button, using
        // "toggle play/pause" action
        Intent intent;

        // The toggle command carries extras: ads are requested for every widget except the
        // lockscreen one, along with the key from AdsConfig.
        intent = new Intent("com.galrovex.nrg.player.servicecommand.togglepause");
        intent.setComponent(serviceName);
        intent.putExtra("ads show", !"widget_lockscreen".equals(widgetName));
        intent.putExtra("ads key", AdsConfig.getAdsKey(context));

        // PendingIntent matching ignores extras, so a shared request code would reuse the first
        // widget's extras; hashing widgetName gives each widget type its own toggle intent.
        actionPending = PendingIntent.getService(context, widgetName.hashCode(), intent, 0);
        views.setOnClickPendingIntent(skinHelper.getId("play"), actionPending);

        // Get previous and next actions ready
        intent = new Intent("com.galrovex.nrg.player.servicecommand.next");
        intent.setComponent(serviceName);

        actionPending = PendingIntent.getService(context, 0, intent, 0);
        views.setOnClickPendingIntent(skinHelper.getId("next"), actionPending);

        intent = new Intent("com.galrovex.nrg.player.servicecommand.previous");
        intent.setComponent(serviceName);

        actionPending = PendingIntent.getService(context, 0, intent, 0);
        views.setOnClickPendingIntent(skinHelper.getId("prev"), actionPending);

    }

    /**
     * Explicit ids update just those widgets; null ids update every instance of this concrete
     * provider class.
     */
    void pushUpdate(Context context, int[] appWidgetIds, RemoteViews updateViews) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (appWidgetIds != null) {
            manager.updateAppWidget(appWidgetIds, updateViews);
        } else if (manager != null) {
            manager.updateAppWidget(new ComponentName(context, getClass()), updateViews);
        }
    }

    /**
     * Only completion, metadata and play-state events cause a refresh, and only while at least one
     * instance of this widget exists; null ids target all of them.
     */
    public void onPlaybackEvent(PlaybackService service, String event) {
        if(hasWidgetInstances(service) && ("complete".equals(event) || "meta".equals(event) || "playstate".equals(event))) {
            updateFromService(service, null);
        }
    }

    /**
     * Handle a change notification coming over from {@link PlaybackService}
     */
    public void updateFromService(PlaybackService service, int[] appWidgetIds) {
        // A null service is ignored, leaving the widget as it was last pushed.
        if (null == service) {
            return;
        }

        // The first call after a fresh provider loads the skin; refreshUi then rebuilds bitmaps if
        // colors or skin changed.
        if (skinHelper.getLoadedSkin() == null) {
            reloadSkin(service);
        }
        refreshUi(service);

        Resources res = service.getResources();

        // Starts from a fresh copy of the skin layout, so nothing set by earlier updates carries
        // over.
        RemoteViews updateViews = skinHelper.getRemoteViews(widgetName);

        applyThemeColors(service, updateViews);

        // Currently playing
        String trackName = service.getTrackTitle();
        String artistName = service.getArtist();

        int rating = service.getRating();
        int totalSongs = service.getTotalSongs();
        int queuePosition = service.getCurrentPosition();

        CharSequence errorState = null;

        // Storage state is checked before the track, so a shared, unmounted or removed card shows
        // the SD card message even when a track title exists; an empty title otherwise shows the
        // empty-playlist message.
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_SHARED) || status.equals(Environment.MEDIA_UNMOUNTED)) {
            errorState = res.getText(R.string.insert_sd_card);
        } else if (status.equals(Environment.MEDIA_REMOVED)) {
            errorState = res.getText(R.string.insert_sd_card);
        } else if (trackName == null) {
            errorState = res.getText(R.string.emptyplaylist);
            setControlsEnabled(updateViews, false);
        } else {
            setControlsEnabled(updateViews, true);
        }

        // In the error state the detail views are hidden, the message replaces the title and the
        // controls are swapped for their disabled versions.
        if (errorState != null) {
            // Display the error state to the user
            updateViews.setViewVisibility(skinHelper.getId("artist"), View.GONE);
            updateViews.setViewVisibility(skinHelper.getId("rating"), View.GONE);
            updateViews.setViewVisibility(skinHelper.getId("number"), View.GONE);

            updateViews.setTextViewText(skinHelper.getId("title"), errorState);
            setControlsEnabled(updateViews, false);

            setupPlaying(updateViews, true);
        } else {
            // Normal state, fill in all data

            updateViews.setViewVisibility(skinHelper.getId("artist"), View.VISIBLE);
            updateViews.setViewVisibility(skinHelper.getId("rating"), View.VISIBLE);
            updateViews.setViewVisibility(skinHelper.getId("number"), View.VISIBLE);

            updateViews.setTextViewText(skinHelper.getId("title"), trackName);
            updateViews.setTextViewText(skinHelper.getId("artist"), artistName);
            // The queue number is shown 1-based, so position 0 of 12 songs reads 1/12.
            StringBuilder numberText = new StringBuilder();
            numberText.append(queuePosition + 1);
            numberText.append("/").append(totalSongs);
            updateViews.setTextViewText(skinHelper.getId("number"), numberText.toString());

            // The tinted rating bitmap is rebuilt only when the rating changes, and the old one is
            // recycled first.
            if (widgetName.equals("widget_4x1") && sdkVersion > 7) {
                if (lastRating != rating) {
                    if (ratingBitmap != null) {
                        ratingBitmap.recycle();
                    }
                    ratingBitmap = createAccentBitmap(getRatingMaskName(rating));
                    lastRating = rating;
                }
                updateViews.setImageViewBitmap(skinHelper.getId("rating"), ratingBitmap);
            } else {
                // Other widgets, or SDK 7 and below, use the skin's prebuilt star drawable for the
                // rating.
                updateViews.setImageViewResource(skinHelper.getId("rating"), getStarsResource(rating));
            }

            setupPlaying(updateViews, false);
        }
        
        boolean isPlaying = service.isPlaying();

        setClickIntents(service, updateViews, isPlaying);

        // Two pushes happen: the first publishes text and controls, the second adds the play
        // state, subclass changes and album art; an exception in any step is logged and leaves the
        // last successful push on screen.
        try {
            pushUpdate(service, appWidgetIds, updateViews);
            updateViews.setImageViewBitmap(skinHelper.getId("play"), 
                    isPlaying ? pauseButtonBitmap : playButtonBitmap);

            applyUpdate(service, appWidgetIds, updateViews);

            updateAlbumArt(service, updateViews, queuePosition);
            pushUpdate(service, appWidgetIds, updateViews);
        } catch (Exception e) {
            Logger.error("WidgetProvider", "Fail update widgets", e);
        }
    }

    /**
     * Returns false when the lookup throws, because the empty array set beforehand is kept.
     */
    boolean hasWidgetInstances(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = new int[0];
        try {
            appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()));
        } catch (Exception e) {
            Logger.error("WidgetProvider", "Fail update widgets ", e);
        }
        return appWidgetIds.length > 0;
    }

    /**
     * Ratings 1 to 5 map to their own masks; 0, negative or larger values all use rating_0_mask.
     */
    String getRatingMaskName(int rating) {
        switch (rating) {
            case 1:
                return "rating_1_mask";
            case 2:
                return "rating_2_mask";
            case 3:
                return "rating_3_mask";
            case 4:
                return "rating_4_mask";
            case 5:
                return "rating_5_mask";
            default:
                return "rating_0_mask";
        }
    }

    /**
     * Returns the star drawable id from the skin, using the lockscreen set only for the lockscreen
     * widget with a play button; ratings outside 1 to 5 map to zero stars.
     */
    int getStarsResource(int rating) {
        int ids;

        if (widgetName.equals("widget_lockscreen") && hasPlayButton) {
            switch (rating) {
                case 1:
                    ids = skinHelper.getResourceId("widget_lockscreen_stars_1");
                    break;
                case 2:
                    ids = skinHelper.getResourceId("widget_lockscreen_stars_2");
                    break;
                case 3:
                    ids = skinHelper.getResourceId("widget_lockscreen_stars_3");
                    break;
                case 4:
                    ids = skinHelper.getResourceId("widget_lockscreen_stars_4");
                    break;
                case 5:
                    ids = skinHelper.getResourceId("widget_lockscreen_stars_5");
                    break;
                default:
                    ids = skinHelper.getResourceId("widget_lockscreen_stars_0");
            }
        } else {
            switch (rating) {
                case 1:
                    ids = skinHelper.getResourceId("widget_stars_1");
                    break;
                case 2:
                    ids = skinHelper.getResourceId("widget_stars_2");
                    break;
                case 3:
                    ids = skinHelper.getResourceId("widget_stars_3");
                    break;
                case 4:
                    ids = skinHelper.getResourceId("widget_stars_4");
                    break;
                case 5:
                    ids = skinHelper.getResourceId("widget_stars_5");
                    break;
                default:
                    ids = skinHelper.getResourceId("widget_stars_0");
            }
        }
        return ids;
    }

    /**
     * Each control has a _disabled twin, and exactly one of each pair is visible for either value
     * of enabled.
     */
    void setControlsEnabled(RemoteViews updateViews, boolean enabled) {
        if (updateViews == null) {
            return;
        }
        updateViews.setViewVisibility(skinHelper.getId("play"), enabled ? View.VISIBLE : View.GONE);
        updateViews.setViewVisibility(skinHelper.getId("next"), enabled ? View.VISIBLE : View.GONE);
        updateViews.setViewVisibility(skinHelper.getId("prev"), enabled ? View.VISIBLE : View.GONE);
        updateViews.setViewVisibility(skinHelper.getId("play_disabled"), !enabled ? View.VISIBLE : View.GONE);
        updateViews.setViewVisibility(skinHelper.getId("next_disabled"), !enabled ? View.VISIBLE : View.GONE);
        updateViews.setViewVisibility(skinHelper.getId("prev_disabled"), !enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * FLAG_RECEIVER_REGISTERED_ONLY limits the broadcast to receivers registered at runtime, so it
     * is delivered only if such a receiver is registered and starts nothing declared in a
     * manifest.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        reloadSkin(context);
        buildRemoteViews(context, appWidgetIds);
        Intent updateIntent = new Intent("com.galrovex.nrg.player.servicecommand");
        updateIntent.putExtra("command", "nrgwidgetupdate");
        updateIntent.putExtra("appWidgetIds", appWidgetIds);
        updateIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        context.sendBroadcast(updateIntent);
    }

    /**
     * Refreshes the skin unconditionally, then lets refreshUi rebuild bitmaps if the colors or
     * skin id changed.
     */
    private void reloadSkin(Context context) {
        skinHelper.refresh(context);
        refreshUi(context);
    }

    private void refreshUi(Context context) {
        Logger.error("", "Update ui: " + skinId + " != " + SkinManager.getSkinId(context));
        // Any change in primary color, color style, text color or skin id rebuilds everything;
        // lastRating is reset so the rating bitmap is re-tinted too.
        if (colorPrimary != ImageUtils.getPrimaryColor() || colorStyle != ImageUtils.getColorStyle() || colorSecondary != ImageUtils.getTextColor()
        || skinId != SkinManager.getSkinId(context)) {
            skinHelper.refresh(context);
            lastRating = -1;
            colorPrimary = ImageUtils.getPrimaryColor();
            colorStyle = ImageUtils.getColorStyle();
            colorSecondary = ImageUtils.getTextColor();
            skinId = skinHelper.getCurrentSkinId();
            loadButtonBitmaps(context);
        }
    }

    /**
     * Also captures density and SDK level, which the tinting and color checks elsewhere depend on.
     */
    private void loadButtonBitmaps(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        sdkVersion = android.os.Build.VERSION.SDK_INT;

        // The previous button bitmaps are recycled unless MemoryUtils reports low memory; they are
        // replaced below in either case.
        if (playButtonBitmap != null && !MemoryUtils.isLowMemory()) {
            playButtonBitmap.recycle();
            if (pauseButtonBitmap != null)
                pauseButtonBitmap.recycle();
            if (nextButtonBitmap != null)
                nextButtonBitmap.recycle();
            if (prevButtonBitmap != null)
                prevButtonBitmap.recycle();
        }

        // Recomputed from the current skin, since a skin change can add or remove the lockscreen
        // buttons.
        hasPlayButton = skinHelper.getResourceId("widget_lockscreen_button_play") != 0;

        // The lockscreen widget with a play button uses the skin's lockscreen images; every other
        // case tints the generic button masks.
        if (widgetName.equals("widget_lockscreen") && hasPlayButton) {
            playButtonBitmap = createColorBitmap("widget_lockscreen_button_play");
            pauseButtonBitmap = createColorBitmap("widget_lockscreen_button_pause");

            nextButtonBitmap = createColorBitmap("widget_lockscreen_button_next");
            prevButtonBitmap = createColorBitmap("widget_lockscreen_button_prev");
        } else {
            playButtonBitmap = createColorBitmap("btn_play_mask");
            pauseButtonBitmap = createColorBitmap("btn_pause_mask");

            nextButtonBitmap = createColorBitmap("btn_widget_next_mask");
            prevButtonBitmap = createColorBitmap("btn_widget_prev_mask");
        }
    }

    /**
     * Tints the mask with the current text color, so the rating matches the 4x1 widget's labels.
     */
    private Bitmap createAccentBitmap(String resource) {
        return ColorBitmapPaint.create(resource, skinHelper.getCurrentSkinId(), skinHelper.getSkinName(), (int) density, paint, ImageUtils.getTextColor(), false);
    }

    /**
     * Same as createAccentBitmap but without an explicit color argument.
     */
    private Bitmap createColorBitmap(String resourceName) {
        return ColorBitmapPaint.create(resourceName, skinHelper.getCurrentSkinId(), skinHelper.getSkinName(), (int) density, paint, false);
    }

    /**
     * Returns a cached cover for the path if present; otherwise it decodes the file, scales it,
     * optionally rounds the corners, caches it and returns it, or returns null if decoding fails.
     */
    private Bitmap loadAlbumCover(String path, boolean needRound) {
        Bitmap cover;

        cover = (Bitmap) bitmapCache.get(path);
        try {
            if (cover == null) {
                Bitmap albumArt = new BitmapDrawable(path).getBitmap();

                float sx = 360;
                float sy = 360;
                Matrix matrix = new Matrix();

                // Art wider than 360 px is forced to 360 by 360, ignoring the aspect ratio, so 720
                // by 480 becomes 360 by 360; narrower art is scaled up evenly, so 180 by 120 with
                // factor 2 becomes 360 by 240.
                if (albumArt.getWidth() > sx){
                    albumArt = Bitmap.createScaledBitmap(albumArt, (int)sx, (int)sy, true);
                } else {
                    float scaleDiff = sx/albumArt.getWidth();
                    matrix.postScale(scaleDiff, scaleDiff);
                    albumArt = Bitmap.createBitmap(albumArt, 0, 0, albumArt.getWidth(), albumArt.getHeight(), matrix, true);
                }
                // Rounding draws an opaque rounded rectangle with 7 px corners and paints the art
                // over it with SRC_IN, keeping only the pixels inside the rounded shape.
                if (needRound) {
                    Bitmap output = Bitmap.createBitmap(albumArt.getWidth(), albumArt.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(output);
                    final Paint paint = new Paint();
                    final Rect rect = new Rect(0, 0, albumArt.getWidth(), albumArt.getHeight());
                    final RectF rectF = new RectF(rect);
                    final float roundPx = 7;
                    paint.setAntiAlias(true);
                    canvas.drawARGB(0, 0, 0, 0);
                    paint.setColor(0xff000000);
                    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    canvas.drawBitmap(albumArt, rect, rect, paint);
                    cover = output;
                } else {
                    cover = albumArt;
                }
                // When the cache already holds three covers the oldest is removed and recycled
                // before the new one goes in, so it never holds more than three.
                if (bitmapCache.size() > 2) {
                    Bitmap biremoved = (Bitmap) bitmapCache.remove(bitmapCache.keySet().iterator().next());
                    biremoved.recycle();
                }
                bitmapCache.put(path, cover);
                lastArtPath = path;
            }

        } catch (Exception e) {
            Logger.error("WidgetProvider", "Fail get album cover for " + path, e);
            cover = null;
        }
        return cover;
    }

    /**
     * Sets the event and service on the shared task, then queues it on the single worker thread.
     */
    public void scheduleUpdate(PlaybackService service, String event) {
        updateTask.setEvent(event);
        updateTask.setService(service);
        executor.execute(updateTask);
    }

}
