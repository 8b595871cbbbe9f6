package com.galrovex.nrg.player.library.browser.albums;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.Toast;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.cover.download.LastFmAlbumFetcher;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.ui.dialog.MessageDialog;
import com.galrovex.nrg.player.utils.ui.dialog.SpinnerDialog;

import java.io.File;

/**
 * Downloads a cover for the album, then asks whether to save it. When the activity is finishing,
 * it saves directly instead.
 */
final class AlbumBrowserFragment$CoverDownloader$1 extends AsyncTask<Object, Object, File> {
    private SpinnerDialog progressDialog;
    final AlbumBrowserFragment.CoverDownloader this$1;

    AlbumBrowserFragment$CoverDownloader$1(AlbumBrowserFragment.CoverDownloader downloader) {
        this$1 = downloader;
    }

    @Override
    protected final File doInBackground(Object[] params) {
        // Any failure returns null, which onPostExecute reports as a failed download.
        return downloadCover();
    }

    @Override
    protected final void onPostExecute(File file) {
        Activity activity = this$1.this$0.getActivity();
        // Once the fragment has detached, no dialog, toast or save happens.
        if (activity != null) {
            progressDialog.dismissDialog();
            boolean isActivityFinishing = activity.isFinishing();
            if (file != null) {
                if (!isActivityFinishing) {
                    MessageDialog dialog = new MessageDialog(activity);
                    dialog.setTitle(this$1.album);
                    // The preview image is decoded from the downloaded file's path.
                    dialog.setImage(new BitmapDrawable(activity.getResources(), file
                            .getAbsolutePath()));
                    dialog.setYesTextResource(R.string.save);
                    dialog.setNoTextResource(R.string.cancel);
                    dialog.setListener(new AlbumBrowserFragment$CoverDownloader$1$1(this,
                            activity, file));
                    dialog.show2();
                } else {
                    // No dialog can be shown while the activity is closing, so the cover is stored directly.
                    this$1.this$0.workerHandler.post(new AlbumBrowserFragment$CoverDownloader$1$2(
                            this, file));
                }
            } else if (!isActivityFinishing) {
                // No toast is shown while the activity is finishing.
                Toast.makeText(activity, R.string.toast_fail_download_album_cover,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    private File downloadCover() {
        try {
            LastFmAlbumFetcher fetcher = new LastFmAlbumFetcher(this$1.this$0.skin.getContext());
            return fetcher.fetchAlbumArt(this$1.artist, this$1.album);
        } catch (Exception e) {
            // Exceptions are logged and swallowed so the task always reaches onPostExecute.
            Logger.errorWithThrowable(this$1.this$0.tag, "Fail download album cover", e);
        }
        return null;
    }

    @Override
    protected final void onPreExecute() {
        // The spinner is created here rather than in the constructor, so the activity is read when
        // the task starts.
        progressDialog = new SpinnerDialog(this$1.this$0.getActivity(), R.string.please_wait);
        progressDialog.show2();
    }
}
