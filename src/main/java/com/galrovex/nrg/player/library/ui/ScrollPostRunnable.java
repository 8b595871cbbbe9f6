/*
 * Runnable posted to the list view once a listing is installed. The first time, it initialises
 * quick scroll with the scroll container, list, adapter and start position and shows it; after
 * that it only hands the new adapter to quick scroll.
 */
package com.galrovex.nrg.player.library.ui;

import android.view.ViewGroup;

final class ScrollPostRunnable implements Runnable {

    final LoadDirTask loadTask;
    final ChooseMusicDirActivity.FileAdapter adapter;
    final ViewGroup group;
    final int position;

    ScrollPostRunnable(LoadDirTask loadTask, ViewGroup group, ChooseMusicDirActivity.FileAdapter adapter, int position) {
        this.loadTask = loadTask;
        this.group = group;
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void run() {
        if (!loadTask.activity.quickScroll.isInitialized()) {
            loadTask.activity.quickScroll.init(loadTask.activity.skinManager, group, loadTask.activity.listView, adapter, position);
            loadTask.activity.quickScroll.show();
        } else {
            loadTask.activity.quickScroll.setAdapter(adapter);
        }
    }
}
