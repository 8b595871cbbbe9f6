/*
 * Supplies the widget_4x1 layout name to WidgetProvider through a lazily created shared instance;
 * its three layout hooks are empty, so this class makes no view changes of its own for this
 * layout.
 */
package com.galrovex.nrg.player.control.widget;

import android.widget.RemoteViews;

import com.galrovex.nrg.player.playback.service.view.PlaybackService;

public class NrgPlayerWidgetProvider extends WidgetProvider {

	static NrgPlayerWidgetProvider instance;

	/**
	 * Synchronized so that two threads making the first call cannot each build an instance.
	 */
	public static synchronized NrgPlayerWidgetProvider getInstance() {
		if (instance == null)
			instance = new NrgPlayerWidgetProvider();
		return instance;
	}
	
	public NrgPlayerWidgetProvider() { layoutName = "widget_4x1"; }

	@Override
	protected void applyServiceLayout(PlaybackService service, RemoteViews views) {
	}

	@Override
	protected void applyLayout(RemoteViews views) {
	}

	@Override
	protected void applyLayoutState(RemoteViews _views, boolean errorState) {
	}
}
