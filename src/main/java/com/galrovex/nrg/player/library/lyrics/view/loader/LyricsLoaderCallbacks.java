/*
 * Connects LyricsLoader to any LyricsView. It creates the loader for its song id on the
 * application context and turns each LyricsResult into calls on the view.
 */
package com.galrovex.nrg.player.library.lyrics.view.loader;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.galrovex.nrg.player.NrgApplication;
import com.galrovex.nrg.player.library.lyrics.view.ui.LyricsView;
import com.galrovex.nrg.player.license.pro.ProManager;
import com.galrovex.nrg.skins.utils.Message2;

public final class LyricsLoaderCallbacks implements LoaderManager.LoaderCallbacks<LyricsResult> {
    private LyricsView view;
    private long songId;
    
    public LyricsLoaderCallbacks(long songId, LyricsView view) {
        this.view = view;
        this.songId = songId;
    }
    
    @Override
    public Loader<LyricsResult> onCreateLoader(int id, Bundle args) {
        return new LyricsLoader(NrgApplication.getAppContext(), songId);
    }

    @Override
    public void onLoadFinished(Loader<LyricsResult> loader, LyricsResult data) {
        LyricsResult result = data;

        if (result != null) {
            view.setTitle(result.getTitle());
        }

        // An error is shown whatever the pro status. Only a successful result checks ProManager,
        // so a non-pro user gets the get-pro state instead of the lyrics.
        if (result == null || result.getError() != null) {
            if (result.getError() != null) {
                Message2 error = result.getError();
                view.showError(error.text);
            }
        } else {
            if (ProManager.isPro()) {
                view.showLyrics(result.getLyrics());
            } else {
                view.showGetPro();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<LyricsResult> loader) {
    }
    
}
