package com.galrovex.nrg.player.library.browser.file.ui;

import com.galrovex.nrg.player.library.songs.SongInfo;
import com.galrovex.nrg.skins.utils.Callback;

/**
 * Receives the loaded SongInfo, which may be null, and posts the dialog work to the UI thread.
 */
final class BrowserFileUtils$4 extends Callback {

    final BrowserFileUtils   outer;

    BrowserFileUtils$4(BrowserFileUtils activity) {
        this.outer = activity;
    }

    @Override
    public final void onResult(Object object) {
        final SongInfo song = (SongInfo) object;
        this.outer.postToUi(new BrowserFileUtils$4$1(this, song));
    }
}
