package com.galrovex.nrg.player.library.browser.albums;

import android.os.AsyncTask;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.ui.dialog.SpinnerDialog;

/**
 * Selects all albums behind a spinner, then refreshes the list and the song count.
 */
final class AlbumBrowserFragment$6 extends AsyncTask<Object, Object, Object> {
    private boolean cancelled;
    final AlbumBrowserFragment this$0;
    private SpinnerDialog progressDialog;

    AlbumBrowserFragment$6(AlbumBrowserFragment fragment) {
        this$0 = fragment;
        progressDialog = new SpinnerDialog(this$0.getActivity(), R.string.please_wait);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        try {
            this$0.selectAll();
            Analytics.logEvent("album");
        } catch (Exception e) {
            // A failed selection is only logged. onPostExecute still runs and shows whatever got
            // selected.
            Logger.errorWithThrowable(this$0.tag, "Fail select all albums", e);
        }
        return null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        // After cancellation the list and the count are left untouched.
        if (!cancelled) {
            this$0.listView.invalidateViews();
            this$0.setSongCount(this$0.selectedPaths.size());
            progressDialog.dismissDialog();
        }
    }

    @Override
    protected final void onPreExecute() {
        // The spinner shows on the UI thread before the background work begins.
        progressDialog.show2();
    }

    @Override
    protected final void onCancelled() {
        cancelled = true;
    }
}
