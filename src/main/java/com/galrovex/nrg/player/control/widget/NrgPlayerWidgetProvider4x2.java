/*
 * Drives the widget_4x2 layout on top of WidgetProvider. Besides the base click targets, it makes
 * the background open PlaybackActivity and sends repeat and shuffle taps to PlaybackService as
 * command intents. applyServiceLayout picks the button images from the playback controller's
 * repeat and shuffle modes and fills in the track length. applyLayout and applyLayoutState hide or
 * show that length text.
 */
package com.galrovex.nrg.player.control.widget;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.galrovex.nrg.player.playback.ui.main.view.PlaybackActivity;
import com.galrovex.nrg.player.playback.service.view.PlaybackService;
import com.galrovex.nrg.player.utils.AndroidUtils;

public class NrgPlayerWidgetProvider4x2 extends WidgetProvider {

	private static WidgetProvider instance; 
	
	public NrgPlayerWidgetProvider4x2() { layoutName = "widget_4x2"; }

	/**
	 * Lazily builds one shared provider; synchronized so concurrent first calls cannot each create
	 * one.
	 */
	public static synchronized WidgetProvider getInstance() {
		if (instance == null)
			instance = new NrgPlayerWidgetProvider4x2();
		return instance;
	}    

	@Override
    void setClickIntents(Context context, RemoteViews views, boolean hasPlayButton) {
		// Base click targets are set first; the lines below add handlers for this layout's extra
		// views.
		super.setClickIntents(context, views, hasPlayButton);
		
		ComponentName serviceName = new ComponentName(context, PlaybackService.class);
		
		// Click background -> playback activity
        PendingIntent intentMain = PendingIntent.getActivity(context, 0,
                new Intent(context, PlaybackActivity.class),
                0 /* no flags */);
        views.setOnClickPendingIntent(skin.getIdResource("widget_layout"), intentMain);

        // Repeat 
        Intent repeatIntent = new Intent("com.galrovex.nrg.player.servicecommand.repeat");
        // The explicit component sends the action straight to PlaybackService instead of relying
        // on intent resolution.
        repeatIntent.setComponent(serviceName);
        PendingIntent repeatPendingIntent = PendingIntent.getService(
                context, 0,
                repeatIntent,
                0 /* no flags */);
        views.setOnClickPendingIntent(skin.getIdResource("repeat"), repeatPendingIntent);

        // Shuffle
        Intent shuffleIntent = new Intent("com.galrovex.nrg.player.servicecommand.shuffle");
        // Repeat and shuffle both use request code 0 but differ in action, so Android keeps them
        // as separate PendingIntents.
        shuffleIntent.setComponent(serviceName);
        PendingIntent shufflePendingIntent = PendingIntent.getService(
                context, 0,
                shuffleIntent,
                0 /* no flags */);
        views.setOnClickPendingIntent(skin.getIdResource("shuffle"), shufflePendingIntent);
	}

	@Override
	protected void applyLayout(RemoteViews _views) {
		_views.setViewVisibility(skin.getIdResource("widget_total_time"), View.GONE);
	}
	
	@Override
	protected void applyLayoutState(RemoteViews _views, boolean errorState) {
		// Counterpart to applyLayout: the length text is visible only when not in an error state.
		_views.setViewVisibility(skin.getIdResource("widget_total_time"), errorState ? View.GONE : View.VISIBLE);
	}
	
	@Override
	protected void applyServiceLayout(PlaybackService service, RemoteViews views) {
        
        // Repeat button
        int repeatId;
        switch (playbackController.getRepeatMode()) {
        // Mode 1 maps to repeat-all, 2 to repeat-one, and any other value, such as 0, to the
        // no-repeat image.
        case 1:
            repeatId = skin.getDrawableResource("bt_wid_rpt_all");
            break;
        case 2:
            repeatId = skin.getDrawableResource("bt_wid_rpt_one");
            break;
        default:
            repeatId = skin.getDrawableResource("bt_wid_rpt_no");
            break;
        }
        views.setImageViewResource(skin.getIdResource("repeat"), repeatId);

        // Shuffle button
        int shuffleId;
        switch (playbackController.getShuffleMode()) {
        // Only mode 1 shows shuffle as on; every other value shows it off.
        case 1:
            shuffleId = skin.getDrawableResource("bt_wid_shuffle");
            break;
        default:
            shuffleId = skin.getDrawableResource("bt_wid_shuffle_no");
            break;
        }
        views.setImageViewResource(skin.getIdResource("shuffle"), shuffleId);
        
       // Duration in seconds
       int duration = service.getDuration() / 1000;
       // Integer division truncates, so 185,999 ms becomes 185 seconds before formatting.
       views.setTextViewText(skin.getIdResource("widget_total_time"), AndroidUtils.formatDuration(duration, 0L, false));
	}

}
