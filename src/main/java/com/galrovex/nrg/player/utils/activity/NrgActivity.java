package com.galrovex.nrg.player.utils.activity;

import android.app.Activity;
import android.os.Bundle;

import com.galrovex.nrg.player.NrgApplication;

/**
 * Делает все, что должна сделать активити (скрывает status bar и т.п.)
 */
public class NrgActivity extends Activity {
    /** {@inheritDoc} */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Must run before super.onCreate, because requesting a window feature after content is
        // added throws.
        ActivitySetup.initActivity(this);
        super.onCreate(savedInstanceState);
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        // Paired with activityPaused in onPause, so every resume is matched by a pause.
        NrgApplication.activityResumed();
        super.onResume();
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        NrgApplication.activityPaused();
        super.onPause();
    }

    /** {@inheritDoc} */
    @Override
    protected void onSaveInstanceState(Bundle outBundle) {

        // Workaround for Android bug 19917: never save an empty bundle
        outBundle.putString("WORKAROUND_FOR_BUG_19917_KEY",
                "WORKAROUND_FOR_BUG_19917_VALUE");

        // Called after the dummy entry is added, so the saved state always includes it.
        super.onSaveInstanceState(outBundle);
    }

}
