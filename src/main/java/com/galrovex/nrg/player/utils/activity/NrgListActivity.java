package com.galrovex.nrg.player.utils.activity;

import android.app.ListActivity;
import android.os.Bundle;

import com.galrovex.nrg.player.NrgApplication;

/**
 * Делает все, что должна сделать активити (скрывает status bar и т.п.)
 */
public class NrgListActivity extends ListActivity {
        /** {@inheritDoc} */
        @Override
        public void onCreate(final Bundle savedInstanceState) {
                // Runs before super.onCreate so no-title and fullscreen apply before the list
                // content is set.
                ActivitySetup.initActivity(this);
                super.onCreate(savedInstanceState);
        }

        /** {@inheritDoc} */
        @Override
        protected void onResume() {
                // Matched by activityPaused in onPause, keeping application-level resume and pause
                // calls balanced.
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

                // Placed after the dummy key so the bundle is never empty.
                super.onSaveInstanceState(outBundle);
        }

}
