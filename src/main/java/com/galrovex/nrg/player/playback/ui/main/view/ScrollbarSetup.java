/*
 * Each run builds a new QuickScroll over the activity's queue list with the given layout, adapter
 * and position. It then attaches a QueueScrollListener, so using the bar also counts as user
 * scrolling and stamps lastScrollTime.
 */
package com.galrovex.nrg.player.playback.ui.main.view;

import android.view.ViewGroup;

import com.galrovex.nrg.skins.ui.quickscroll.QuickScroll;
import com.galrovex.nrg.skins.ui.quickscroll.QuickScrollAdapter;

/**
 * Puts the skin's quick scroll bar on the queue once the list is laid out.
 */
final class ScrollbarSetup implements Runnable {
    private final PlaybackActivity activity;
    private final ViewGroup layout;
    private final QuickScrollAdapter adapter;
    private final int position;

    ScrollbarSetup(PlaybackActivity activity, ViewGroup layout, QuickScrollAdapter adapter, int position) {
        this.activity = activity;
        this.layout = layout;
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void run() {
        QuickScroll scroll = new QuickScroll();
        scroll.init(activity.resourceHelper, layout, activity.queueList, adapter, position);
        scroll.setOnScrollListener(new QueueScrollListener(activity));
    }
}
