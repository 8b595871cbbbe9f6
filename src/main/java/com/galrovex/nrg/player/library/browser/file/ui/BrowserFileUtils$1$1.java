package com.galrovex.nrg.player.library.browser.file.ui;

/**
 * Second step of BrowserFileUtils$1, posted to the UI thread with the start directory resolved
 * there.
 */
final class BrowserFileUtils$1$1 implements Runnable {
    final BrowserFileUtils$1    parent;
    final String    path;

    BrowserFileUtils$1$1(BrowserFileUtils$1 activity, String path) {
        this.parent = activity;
        this.path = path;
    }

    @Override
    public final void run() {
        BrowserFileUtils.setCurrentDir(this.parent.outer, this.path);
        BrowserFileUtils.refresh(this.parent.outer);
    }
}
