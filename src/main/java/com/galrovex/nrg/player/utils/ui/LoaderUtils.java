/*
 * Starts a support loader on first use, and on later calls tells the existing loader to reload
 * instead of building a new one.
 */
package com.galrovex.nrg.player.utils.ui;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

public final class LoaderUtils {
    public static void initOrRestartLoader(FragmentActivity parent, int uniqueId,
                                           LoaderManager.LoaderCallbacks callback) {
        final LoaderManager mgr = parent.getSupportLoaderManager();

        final Loader loader = mgr.getLoader(uniqueId);

        // A loader that has been reset can no longer deliver data, so it is handled like a missing
        // one.
        if (loader != null && !loader.isReset()) {
            // Reuse the live loader, otherwise create it
            loader.onContentChanged();
        } else {
            // The null argument means the callback's onCreateLoader receives no Bundle.
            mgr.initLoader(uniqueId, null, callback);
        }
    }
}
