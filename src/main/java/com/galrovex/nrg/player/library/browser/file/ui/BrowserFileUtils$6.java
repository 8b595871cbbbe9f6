package com.galrovex.nrg.player.library.browser.file.ui;

import android.os.AsyncTask;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.browser.ui.MusicLibraryTabFragment.MusicLibraryHost;
import com.galrovex.nrg.player.utils.ui.dialog.SpinnerDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Collects every music file under the current directory in the background, shuffles the list and
 * starts playback of it.
 */
final class BrowserFileUtils$6 extends AsyncTask {

    final BrowserFileUtils      outer;

    private SpinnerDialog   dialog;

    /**
     * The dialog is built here, so this task must be created while the fragment is attached to an
     * activity.
     */
    BrowserFileUtils$6(BrowserFileUtils activity) {
        this.outer = activity;
        this.dialog = new SpinnerDialog(this.outer.getActivity(),
                R.string.please_wait);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        ArrayList files = new ArrayList();
        this.outer.fileBrowser.collectMusicFiles(new File(
                this.outer.fileBrowser.getCurrentDir()), files,
                new HashMap());
        Collections.shuffle(files);
        return files;
    }

    @Override
    protected final void onPostExecute(Object result) {
        ArrayList files = (ArrayList) result;
        if (!this.isCancelled()) {
            this.outer.listView.invalidateViews();
            this.dialog.dismissDialog();
            if (this.outer.getActivity() != null) {
                final MusicLibraryHost host = (MusicLibraryHost) this.outer.getActivity();
                if (host != null) {
                    host.startPlayback(files, 0, 1, this.outer.fileBrowser
                            .getCurrentDir());
                }
            }
        }
    }

    @Override
    protected final void onPreExecute() {
        this.dialog.show();
    }
}
