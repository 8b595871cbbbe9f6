/*
 * Shows the version history as an expandable list, with one group per version whose children are
 * its feature and bug lines. onCreate reads three parallel string arrays indexed by version and
 * splits each entry at semicolons. Each piece is formatted through a pattern string, and the
 * resulting group and child maps are bound to one FeatureListAdapter under the keys version and
 * feature. An analytics session runs from onStart to onStop.
 */
package com.galrovex.nrg.player.activity;

import android.app.ExpandableListActivity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.util.Analytics;
import com.galrovex.nrg.player.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VersionHistoryActivity extends ExpandableListActivity {

    private String featurePattern;
    private String bugPattern;

    private String[] versions;
    private String[] features;
    private String[] bugs;

    private List versionItems = new ArrayList();
    private List featureItems = new ArrayList();

    /**
     * Blank pieces are skipped after trimming, and each other piece becomes a map whose feature
     * entry is String.format(pattern, piece); e.g. a;;b yields two items.
     */
    private static void addItems(String[] sfeatures, List items, String pattern) {
        for (String sfeature : sfeatures) {
            if (!"".equals(sfeature.trim())) {
                Map otherSiteMap = new HashMap();
                otherSiteMap.put("feature", String.format(pattern, sfeature));
                items.add(otherSiteMap);
            }
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or Android rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.version_history);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Analytics.setup(this, getResources().getString(R.string.trace_url),
                getResources().getString(R.string.trace_verification_code));

        Resources resources = getResources();
        featurePattern = resources.getString(R.string.feature_pattern);
        bugPattern = resources.getString(R.string.bug_pattern);

        versions = resources.getStringArray(R.array.versions);
        features = resources.getStringArray(R.array.features);
        bugs = resources.getStringArray(R.array.bugs);

        // features[i] and bugs[i] belong to versions[i], so both arrays need at least as many
        // entries as versions; within a group, features are listed before bugs.
        for (int i = 0; i < versions.length; i++) {
            String version = versions[i];
            String[] sfeatures = features[i].split(";");
            String[] sbugs = bugs[i].split(";");

            Map currentMap = new HashMap();
            currentMap.put("version", version);
            versionItems.add(currentMap);

            List features = new ArrayList();
            addItems(sfeatures, features, featurePattern);
            addItems(sbugs, features, bugPattern);
            featureItems.add(features);
        }

        // Groups and children both render their single key into R.id.item.
        FeatureListAdapter mAdapter = new FeatureListAdapter(this,
                versionItems,
                new String[]{"version"},
                new int[]{R.id.item},

                featureItems,
                new String[]{"feature"},
                new int[]{R.id.item});
        setListAdapter(mAdapter);

        Typeface typeface = AppUtils.loadTypeface(this, "neuropol.ttf");
        TextView title = ((TextView) findViewById(R.id.activity_title));
        title.setTypeface(typeface);
        title.setText(R.string.version_history);
    }

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.startSession(this);
		Analytics.flush();
	}

	@Override
	protected void onStop() {
		Analytics.endSession(this);
		super.onStop();
	}
}
