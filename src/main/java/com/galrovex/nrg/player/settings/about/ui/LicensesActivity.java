/*
 * Shows the skinned licenses screen: it only sets a title in the neuropol typeface and a back
 * button over a layout inflated through themeHelper, then applies the saved orientation. Its
 * lifecycle matches the credits screen. onStart initialises and flushes Analytics and reapplies
 * the background if the controller reports a change, onStop pauses Analytics, and onDestroy calls
 * SkinController.prepare() and asks for garbage collection.
 */
package com.galrovex.nrg.player.settings.about.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.utils.activity.NrgActivity;
import com.galrovex.nrg.player.utils.AndroidUtils;
import com.galrovex.nrg.skins.SkinController;

public class LicensesActivity extends NrgActivity {
    private View backLayout;
    private SkinController themeHelper = new SkinController();

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The controller is initialised before setContentView because the layout, ids, typeface
        // and title string below are all resolved through it.
        themeHelper.initWithUiPackage(getApplicationContext(), null);
        setContentView(themeHelper.inflateLayout("licenses"));
        themeHelper.applyBackground(findViewById(themeHelper.getIdResource("top")));

        Typeface face = themeHelper.getTypeface("neuropol.ttf");

        TextView title = (TextView) findViewById(themeHelper.getIdResource("activity_title"));
        title.setTypeface(face);
        title.setText(themeHelper.getStringResource("licenses"));

        backLayout = findViewById(themeHelper.getIdResource("activity_title_back_layout"));
        backLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Returns result code 103 to the caller, the same code the other about screens use
                // on back.
                setResult(103);
                finish();
            }
        });

        AndroidUtils.applySavedOrientation(this);
    }


    /**
     * Called when the activity is coming into the foreground.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Analytics.init();
        Analytics.flush();

        if (themeHelper.isBackgroundChanged()) {
            themeHelper.applyBackground(findViewById(themeHelper.getIdResource("top")));
        }
    }

    /**
     * Called when the activity is leaving the foreground.
     */
    @Override
    protected void onStop() {
        // Analytics is paused before the superclass stop, pairing with the init and flush in
        // onStart.
        Analytics.pause();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        findViewById(themeHelper.getIdResource("top"));
        SkinController.prepare();
        System.gc();
        super.onDestroy();
    }
}
