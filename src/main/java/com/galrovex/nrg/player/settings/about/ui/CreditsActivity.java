/*
 * Shows a skinned credits screen. onCreate builds the layout, the title, a back button, a
 * clickable site line and one row per translation language, looking up layouts, ids, strings, the
 * typeface and the background through a SkinController instance. The same themeHelper reapplies
 * the background in onStart when it reports a change, and is used again in onDestroy before
 * SkinController.prepare() runs. onStart initialises and flushes Analytics, and onStop pauses it.
 */
package com.galrovex.nrg.player.settings.about.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.utils.activity.NrgActivity;
import com.galrovex.nrg.player.utils.AndroidUtils;
import com.galrovex.nrg.skins.SkinController;

public class CreditsActivity extends NrgActivity {
    private View backLayout;
    /**
     * Each activity holds its own controller, and onCreate calls initWithUiPackage on it before
     * making any lookup through it.
     */
    private SkinController themeHelper = new SkinController();

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        themeHelper.initWithUiPackage(getApplicationContext(), null);
        setContentView(themeHelper.inflateLayout("credits"));
        themeHelper.applyBackground(findViewById(themeHelper.getIdResource("top")));

        Typeface face = themeHelper.getTypeface("neuropol.ttf");

        TextView title = (TextView) findViewById(themeHelper.getIdResource("activity_title"));
        title.setTypeface(face);
        title.setText(themeHelper.getStringResource("credits"));

        backLayout = findViewById(themeHelper.getIdResource("activity_title_back_layout"));
        backLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The back row closes the screen and returns result code 103 to whichever activity
                // started it.
                setResult(103);
                finish();
            }
        });

        final TextView site = (TextView) findViewById(themeHelper.getIdResource("site"));
        site.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The address comes from the text the site view shows, so the opened link matches
                // what the user sees; the format call puts the http scheme in front of that text.
                String url = site.getText().toString();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(String.format("http://%1$s", url)));
                startActivityForResult(i, 0);
                Analytics.logEvent("about");
            }
        });

        LinearLayout layout = (LinearLayout) findViewById(themeHelper.getIdResource("list"));

        String[] languages = getResources().getStringArray(R.array.translatioin_languages);
        String[] translators = getResources().getStringArray(R.array.translatioin_translators);

        // Languages and translators are parallel arrays read with the same index. The translator
        // array needs at least as many entries as the language array, or this loop throws
        // ArrayIndexOutOfBoundsException. Each pair gets a newly inflated row, added to the list
        // in array order.
        for (int i = 0; i < languages.length; i++) {
            View view = themeHelper.inflateLayout("credits_item");
            TextView language = (TextView) view.findViewById(themeHelper.getIdResource("language"));
            TextView translator = (TextView) view.findViewById(themeHelper.getIdResource("translator"));
            language.setText(languages[i]);
            translator.setText(translators[i]);
            layout.addView(view);
        }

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

        // The background is reapplied only when the controller reports it has changed, so the
        // layout is not rebuilt.
        if (themeHelper.isBackgroundChanged()) {
            themeHelper.applyBackground(findViewById(themeHelper.getIdResource("top")));
        }
    }

    /**
     * Called when the activity is leaving the foreground.
     */
    @Override
    protected void onStop() {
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
