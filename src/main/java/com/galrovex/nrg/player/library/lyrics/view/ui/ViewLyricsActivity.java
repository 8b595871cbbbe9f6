/*
 * Shows one song's lyrics read-only, chosen by the "song id" extra. onCreate builds a
 * ViewLyricsView, routes its Listener to ActionHandler and starts a LyricsLoader through
 * LyricsLoaderCallbacks, keyed by this instance's hash code. onResume passes the same id and
 * callbacks to LoaderUtils.initOrRestartLoader. ActionHandler opens EditLyricsActivity for the
 * same song, closes the screen, or starts the pro purchase or the upgrade dialog.
 */
package com.galrovex.nrg.player.library.lyrics.view.ui;

import android.content.Intent;
import android.os.Bundle;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.lyrics.edit.ui.EditLyricsActivity;
import com.galrovex.nrg.player.library.lyrics.view.loader.LyricsLoaderCallbacks;
import com.galrovex.nrg.player.license.FeatureLogger;
import com.galrovex.nrg.player.billing.ui.UiBillingController;
import com.galrovex.nrg.player.license.pro.ui.ProUpgradeDialog;
import com.galrovex.nrg.player.utils.activity.NrgFragmentActivity;
import com.galrovex.nrg.player.utils.ui.LoaderUtils;

public class ViewLyricsActivity extends NrgFragmentActivity {
    private int loaderId = hashCode();
    private LyricsLoaderCallbacks loader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nrg_lyrics_view_activity);

        long songId = getIntent().getLongExtra("song id", 0);

        ViewLyricsView view = new ViewLyricsView(findViewById(R.id.mainView));
        view.setListener(new ActionHandler());

        loader = new LyricsLoaderCallbacks(songId, view);
        getSupportLoaderManager().initLoader(loaderId, null, loader);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on each resume, including the first one right after onCreate. Returning from
        // EditLyricsActivity, whose onPause saves the lyrics, also reaches this call.
        LoaderUtils.initOrRestartLoader(this, loaderId, loader);
    }

    private final class ActionHandler implements ViewLyricsView.Listener
    {
        @Override
        public void openEditor() {
            Intent intent = new Intent(ViewLyricsActivity.this, EditLyricsActivity.class);
            // The editor reads the id from the same extra key. A missing id is forwarded as 0.
            intent.putExtra("song id", getIntent().getLongExtra("song id", 0));
            startActivity(intent);
        }

        @Override
        public void close() {
            finish();
        }

        @Override
        public void getPro() {
            new UiBillingController().purchaseItem(ViewLyricsActivity.this, "pro");
            FeatureLogger.logProRequest("lyrics");
        }

        @Override
        public void unlock() {
            // The feature is tracked as soon as the dialog opens. A pro request is logged only if
            // the user asks to upgrade from the dialog.
            FeatureLogger.trackProFeature("lyrics");
            ProUpgradeDialog.createUpgradeDialog(ViewLyricsActivity.this, new ProUpgradeDialog.UpgradeListener() {
                @Override
                public void onUpgradeRequested() {
                    FeatureLogger.logProRequest("lyrics");
                }
            }).show2();
        }
    }
}
