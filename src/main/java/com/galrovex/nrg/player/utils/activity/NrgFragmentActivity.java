package com.galrovex.nrg.player.utils.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.galrovex.nrg.player.NrgApplication;

/**
 * Делает все, что должна сделать активити (скрывает status bar и т.п.)
 */
public class NrgFragmentActivity extends FragmentActivity {
        /** {@inheritDoc} */
        @Override
        public void onCreate(final Bundle savedInstanceState) {
                // Must come first: the title feature cannot be requested once fragments or content
                // have been attached.
                ActivitySetup.initActivity(this);
                super.onCreate(savedInstanceState);
        }

        /** {@inheritDoc} */
        @Override
        protected void onResume() {
                // Each resume reported here is balanced by activityPaused in onPause.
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

                // Runs after the dummy key is added, so fragment state is saved into a non-empty
                // bundle.
                super.onSaveInstanceState(outBundle);
        }

}
