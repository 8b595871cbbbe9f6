/*
 * Lets a pro user edit the stored lyrics of one song, chosen by the "song id" extra. onCreate
 * builds an EditLyricsView, routes its clicks to ActionHandler and starts a LyricsLoader through
 * LyricsLoaderCallbacks, which fills the title and editable text. Saving goes through
 * LyricsManager. The back arrow saves and finishes in the save callback, and onPause saves again
 * without a callback once the view reports it has loaded. The search button asks LyricsManager for
 * the lyrics file's Uri and opens it with ACTION_VIEW.
 */
package com.galrovex.nrg.player.library.lyrics.edit.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.lyrics.LyricsManager;
import com.galrovex.nrg.player.library.lyrics.edit.view.EditLyricsView;
import com.galrovex.nrg.player.library.lyrics.view.loader.LyricsLoaderCallbacks;
import com.galrovex.nrg.player.license.pro.ProManager;
import com.galrovex.nrg.player.utils.activity.NrgFragmentActivity;
import com.galrovex.nrg.player.utils.ui.LoaderUtils;
import com.galrovex.nrg.skins.utils.Callback;

public class EditLyricsActivity extends NrgFragmentActivity {
    private EditLyricsView editView;
    private LyricsLoaderCallbacks loaderCallbacks;
    /**
     * The activity's identity hash is the loader id, so the id stays fixed for the lifetime of
     * this instance.
     */
    private int loaderId = hashCode();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nrg_lyrics_edit_activity);

        long songId = getSongId();
        editView = new EditLyricsView(findViewById(R.id.mainView));
        editView.setListener(new ActionHandler());

        loaderCallbacks = new LyricsLoaderCallbacks(songId, editView);
        getSupportLoaderManager().initLoader(loaderId, null, loaderCallbacks);
        // A non-pro user leaves at once, after the loader was already started. If its result
        // arrives, it goes to showGetPro, which leaves loaded false, so onPause does not save.
        if (!ProManager.isPro()) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LoaderUtils.initOrRestartLoader(this, loaderId, loaderCallbacks);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause after the stored lyrics have loaded saves the current text with no
        // callback, so edits persist however the screen is left. After the back arrow, this saves
        // a second time.
        if (editView.isLoaded()) {
            saveLyrics(null);
        }
    }

    private long getSongId() {
        // A missing extra yields song id 0.
        return getIntent().getLongExtra("song id", 0);
    }

    /**
     * The callback may be null, as in onPause. The song id is reread from the intent on each save.
     */
    private void saveLyrics(Callback callback) {
        new LyricsManager(this).saveLyrics(getSongId(), editView.getLyrics(), callback);
    }

    private final class ActionHandler implements EditLyricsView.Listener
    {
        @Override
        public void save() {
            // finish runs only from the result callback, so the screen stays open until
            // LyricsManager reports back.
            saveLyrics(new Callback() {
                @Override
                public void onResult(Object object) {
                    finish();
                }  
            });
        }
        
        @Override
        public void viewFile() {
            new LyricsManager(EditLyricsActivity.this).fetchLyricsUri(getSongId(), new Callback() {
                @Override
                public void onResult(Object object) {
                    // On success the callback passes a Uri, which is handed to whatever app
                    // handles ACTION_VIEW for it.
                    Uri lyricsFileUri = (Uri) object;
                    Intent mailIntent = new Intent(Intent.ACTION_VIEW, lyricsFileUri);
                    startActivity(mailIntent);
                }

                @Override
                public void onFailure() {
                    // onFailure is not assumed to run on the main thread, so the toast is posted
                    // with runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(EditLyricsActivity.this, "Can't find song in music database", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
    }
}
