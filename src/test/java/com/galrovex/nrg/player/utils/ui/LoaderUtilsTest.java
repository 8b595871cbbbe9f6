/*
 * Builds an empty activity and a loader that delivers a rising count each time it starts or is
 * forced to load. It then calls initOrRestartLoader twice with the same id. The created counter
 * shows the second call reused the loader, and a last delivered value of 2 shows that it loaded
 * again instead of handing back the first result.
 */
package com.galrovex.nrg.player.utils.ui;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoaderUtilsTest {

    /** A screen that asks again for its data gets it reloaded by the loader it has, not a new one. */
    @Test
    public void liveLoaderIsReloadedInsteadOfCreatedAgain() {
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final List<Integer> loads = new ArrayList<>();
        // A one-element array is used because the anonymous class can change the contents of a
        // final variable but not the variable itself.
        final int[] created = {0};
        LoaderManager.LoaderCallbacks<Integer> callbacks = new LoaderManager.LoaderCallbacks<Integer>() {
            @Override
            public Loader<Integer> onCreateLoader(int id, Bundle args) {
                created[0]++;
                return new Loader<Integer>(activity) {
                    private int count;

                    @Override
                    protected void onStartLoading() {
                        // Both ways of loading bump the same count, so values 1, 2 and so on
                        // number the loads made by one loader instance; a new instance would start
                        // again at 1.
                        deliverResult(++count);
                    }

                    @Override
                    protected void onForceLoad() {
                        deliverResult(++count);
                    }
                };
            }

            @Override
            public void onLoadFinished(Loader<Integer> loader, Integer data) {
                loads.add(data);
            }

            @Override
            public void onLoaderReset(Loader<Integer> loader) {
            }
        };

        LoaderUtils.initOrRestartLoader(activity, 7, callbacks);
        LoaderUtils.initOrRestartLoader(activity, 7, callbacks);

        assertEquals(1, created[0]);
        // Had the second call created a new loader, its load would deliver 1 again. This check
        // catches that together with the created count.
        assertEquals(2, loads.get(loads.size() - 1).intValue());
    }
}
