/*
 * Re-decodes the title, album and artist of every selected song in the tab with a chosen charset,
 * writes them back to the file and updates the song row in the library database. onPreExecute
 * opens a progress dialog sized to the selection, doInBackground loops over the paths on a worker
 * thread and posts progress to the UI thread, and onPostExecute redraws the list, closes the
 * dialog and shows a toast if saving failed.
 */
package com.galrovex.nrg.player.library.browser.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.widget.Toast;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.songs.SongInfo;
import com.galrovex.nrg.player.library.tags.ui.EditTagsActivity;
import com.galrovex.nrg.player.utils.EncodingUtils;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.db.MusicContract;
import com.galrovex.nrg.player.utils.ui.dialog.HorizontalProgressDialog;

/**
 * Re-reads the tags of the selected songs, converts their encoding and saves them
 * to the files and to the library database, showing the progress in a dialog.
 */
class SaveTagsTask extends AsyncTask {
    private HorizontalProgressDialog progressDialog;
    /**
     * A single runnable reused for each step: the worker sets the count and the UI thread reads it
     * when the runnable runs.
     */
    private ProgressUpdater progressUpdater;

    final MusicLibraryTabFragment tab;
    final String encodingArg;
    private String encoding;

    SaveTagsTask(MusicLibraryTabFragment tab, String encoding) {
        this.tab = tab;
        this.encodingArg = encoding;
        this.encoding = encoding;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new HorizontalProgressDialog(tab.getActivity());
        progressDialog.setTitle(R.string.please_wait);
        // The maximum equals the number of selected paths, matching one progress step per saved
        // song.
        progressDialog.setMax(tab.selectedPaths.size());
        progressUpdater = new ProgressUpdater();
        progressDialog.show2();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return saveTags();
    }

    @Override
    protected void onPostExecute(Object o) {
        tab.listView.invalidateViews();
        progressDialog.dismissDialog();
        // Only an explicit false from saveTags triggers the "can't save" toast.
        if (Boolean.FALSE.equals(o)) {
            Toast.makeText(tab.skin.getOwnContext(), R.string.cant_save, Toast.LENGTH_LONG).show();
        }
    }

    private Boolean saveTags() {
        ContentResolver resolver = tab.skin.getOwnContext().getContentResolver();
        int i = 0;
        // Each song is read from the library, decoded and written to the file before its database
        // row is updated.
        for (int j = 0; j < tab.selectedPaths.size(); j++) {
            String path = tab.selectedPaths.get(j);
            SongInfo songInfo = tab.songRepository.getSongByPath(tab.skin.getOwnContext(), path);
            String[] tags = {songInfo.getTitle(), songInfo.getAlbum(), songInfo.getArtist()};
            // The decoded values are read back from the same array, in title, album, artist order.
            EncodingUtils.decodeWithCharset(encoding, tags);
            songInfo.setTitle(tags[0]);
            songInfo.setAlbum(tags[1]);
            songInfo.setArtist(tags[2]);
            EditTagsActivity.writeTagsToFile(path, songInfo.getArtist(), songInfo.getAlbum(), songInfo.getTitle(), null, null, null);
            ContentValues values = new ContentValues();
            values.put("song_title", songInfo.getTitle());
            // The same values object is passed on so album and artist linking can add to the
            // update before the row is written.
            EditTagsActivity.linkAlbum(resolver, songInfo.getArtist(), songInfo.getAlbum(), values);
            EditTagsActivity.linkArtist(resolver, songInfo.getArtist(), values);
            try {
                tab.skin.getOwnContext().getContentResolver().update(
                        MusicContract.Song.CONTENT_URI, values, "song._id = " + songInfo.getMediaId(), null);
            } catch (Exception e) {
                Logger.errorWithThrowable(tab.tag, "Can't save in song:", e);
                // The first failed update ends the task; songs processed earlier keep their
                // changes and the rest are left untouched.
                return false;
            }
            // Pre-increment makes the count 1 after the first saved song and equal to the
            // selection size after the last.
            progressUpdater.setProgress(++i);

            // the activity may already be gone when the worker gets here
            Activity activity = tab.getActivity();
            if (activity != null) {
                activity.runOnUiThread(progressUpdater);
            }
        }

        return true;
    }

    final class ProgressUpdater implements Runnable {
        private int progress;

        @Override
        public void run() {
            progressDialog.setProgress(progress);
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }
    }
}
