package com.galrovex.nrg.player.library.browser.albums;

import android.database.Cursor;
import android.os.AsyncTask;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.browser.ui.MusicLibraryTabFragment;
import com.galrovex.nrg.player.utils.db.MusicContract;
import com.galrovex.nrg.player.utils.ui.dialog.SpinnerDialog;

import java.util.ArrayList;

/**
 * Gathers the track paths of every matching album in random album order, then starts playback from
 * index 0.
 */
final class AlbumBrowserFragment$8 extends AsyncTask<Object, Object, ArrayList<String>> {
    final AlbumBrowserFragment this$0;
    private SpinnerDialog progressDialog;

    AlbumBrowserFragment$8(AlbumBrowserFragment fragment) {
        this$0 = fragment;
        progressDialog = new SpinnerDialog(this$0.getActivity(), R.string.please_wait);
    }

    @Override
    protected final ArrayList<String> doInBackground(Object[] params) {
        // This runs off the UI thread because it queries the tracks of every matching album.
        return loadRandomTrackPaths();
    }

    @Override
    protected final void onPostExecute(ArrayList<String> result) {
        // A cancelled task neither refreshes the list nor starts playback.
        if (!isCancelled()) {
            this$0.listView.invalidateViews();
            progressDialog.dismissDialog();
            // The activity is checked here because the fragment may have detached while the paths
            // were loading.
            if (this$0.getActivity() != null) {
                MusicLibraryTabFragment.MusicLibraryHost activity = (MusicLibraryTabFragment.MusicLibraryHost) this$0.getActivity();
                if (activity != null) {
                    // The built label is not used.
                    new StringBuilder("albums").append(
                            this$0.inArtist ? "-in-artist" : "").append(
                            "-shuffle");
                    // The source is 2 outside an artist, 5 inside an artist, and 4 inside an
                    // artist whose id is 0. The artist name is passed only in artist mode.
                    activity.startPlayback(
                            result,
                            0,
                            this$0.inArtist ? this$0.artistId == 0L ? 4 : 5 : 2,
                            this$0.inArtist ? this$0.getArtistName() : "");
                }
            }
        }
    }

    private ArrayList<String> loadRandomTrackPaths() {
        ArrayList<String> paths = new ArrayList<String>();
        // "RANDOM()" shuffles the order of the albums only. Tracks within an album keep the order
        // loadTrackPaths returns.
        Cursor cursor = this$0.skin
                .getContext()
                .getContentResolver()
                .query(
                        MusicContract.Album.CONTENT_URI,
                        new String[] { "_id" },
                        this$0.buildSelection(this$0.searchText), null,
                        "RANDOM()");
        // A null cursor gives an empty list.
        if (cursor != null) {
            try {
                // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop body never
                // runs.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    long albumId = cursor.getLong(0);
                    paths.addAll(this$0.loadTrackPaths(albumId));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
        return paths;
    }

    @Override
    protected final void onPreExecute() {
        progressDialog.show2();
    }
}
