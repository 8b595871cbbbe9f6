/*
 * Base activity that registers itself with AdManager on creation and reports each pause and resume
 * to NrgApplication before handing the callback to the platform.
 */
package com.galrovex.nrg.player.activity;

import android.app.Activity;
import android.os.Bundle;

import com.galrovex.nrg.player.NrgApplication;
import com.galrovex.nrg.player.ads.AdManager;

public class NrgActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdManager.register(getApplication(), this);
    }

    @Override
    protected void onPause() {
        NrgApplication.activityPaused();
        super.onPause();
    }

    @Override
    protected void onResume() {
        NrgApplication.activityResumed();
        super.onResume();
    }
}
