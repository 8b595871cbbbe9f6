/*
 * Shows the privacy policy screen from the app's own resources, not through a skin controller: the
 * layout, ids and title text come from R. Only the title typeface is looked up, through the static
 * SkinController.findTypeface. Unlike the other about screens it has no background refresh and no
 * onDestroy cleanup, and its lifecycle methods only initialise, flush and pause Analytics.
 */
package com.galrovex.nrg.player.settings.about.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.utils.activity.NrgActivity;
import com.galrovex.nrg.player.utils.AndroidUtils;
import com.galrovex.nrg.skins.SkinController;

public class PrivacyPolicyActivity extends NrgActivity {
    private View backLayout;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_privacy_policy);

        Typeface face = SkinController.findTypeface("neuropol.ttf", this, this);

        TextView title = (TextView) findViewById(R.id.activity_title);
        title.setTypeface(face);
        title.setText(R.string.license_privacy_title);

        backLayout = findViewById(R.id.activity_title_back_layout);
        backLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The back row finishes the screen with result code 103 for the activity that
                // started it.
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
    }

    /**
     * Called when the activity is leaving the foreground.
     */
    @Override
    protected void onStop() {
        Analytics.pause();
        super.onStop();
    }
}
