package com.galrovex.nrg.player.widget;

import android.widget.RemoteViews;

import com.galrovex.nrg.player.service.PlaybackService;

public class NrgPlayerWidgetProvider extends WidgetProvider {

	static NrgPlayerWidgetProvider instance;

	/**
	 * Synchronized lazy creation: the first call builds the instance and every later call returns
	 * that same object.
	 */
	public static synchronized NrgPlayerWidgetProvider getInstance() {
		if (instance == null)
			instance = new NrgPlayerWidgetProvider();
		return instance;
	}
	
	public NrgPlayerWidgetProvider() { widgetName = "widget_4x1"; }

	/**
	 * All three hooks are left empty, so this 4x1 widget adds nothing beyond what WidgetProvider
	 * applies.
	 */
	@Override
	protected void applyUpdate(PlaybackService service, int[] appWidgetIds,
			RemoteViews views) {
	}

	@Override
	protected void setupLayout(RemoteViews views) {
	}

	@Override
	protected void setupPlaying(RemoteViews _views, boolean playing) {
	}
}
