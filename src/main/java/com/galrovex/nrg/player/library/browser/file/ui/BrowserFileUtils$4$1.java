package com.galrovex.nrg.player.library.browser.file.ui;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.browser.ui.menu.SongInfoDialog;
import com.galrovex.nrg.player.library.songs.SongInfo;
import com.galrovex.nrg.skins.utils.Message2;

/**
 * Runs on the UI thread and shows either the song info dialog or a cant_open message.
 */
final class BrowserFileUtils$4$1 implements Runnable {
    final BrowserFileUtils$4    parent;
    final SongInfo    song;

    BrowserFileUtils$4$1(BrowserFileUtils$4 activity, SongInfo song) {
        this.parent = activity;
        this.song = song;
    }

    @Override
    public final void run() {
        if (this.song != null) {
            new SongInfoDialog(this.parent.outer.getActivity(), this.song).show();
        } else {
            BrowserFileUtils.showMessage(this.parent.outer, new Message2(this.parent
                    .outer.getResources().getString(R.string.cant_open)));
        }
    }
}
