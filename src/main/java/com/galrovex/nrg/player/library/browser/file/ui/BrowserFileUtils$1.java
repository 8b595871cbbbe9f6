package com.galrovex.nrg.player.library.browser.file.ui;

import com.galrovex.nrg.player.NrgApplication;
import com.galrovex.nrg.player.library.browser.file.FileBrowserManager;

/**
 * Builds the file browser and resolves the start directory, then hands the directory to a step
 * posted to the UI thread.
 */
final class BrowserFileUtils$1 implements Runnable {

    final BrowserFileUtils outer;

    BrowserFileUtils$1(BrowserFileUtils activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        // fileBrowser is assigned before anything is posted, because the posted step and later
        // file actions read it from the fragment.
        this.outer.fileBrowser = new FileBrowserManager(NrgApplication.getAppContext());
        final String startDir = BrowserFileUtils.getStartDir(this.outer);
        this.outer.postToUi(new BrowserFileUtils$1$1(this, startDir));
    }
}
