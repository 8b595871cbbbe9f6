/*
 * Builds an expandable version history list. Each entry of the versions array becomes a group, and
 * its children are the features and bugs at the same index, split on semicolons and formatted with
 * their patterns. Because it extends ExpandableListActivity and not NrgActivity, it calls
 * ActivitySetup.initActivity itself before the superclass onCreate. A SimpleExpandableListAdapter
 * subclass binds the rows using skin layouts and ids from themeHelper. onStart, onStop and
 * onDestroy handle Analytics and the background the same way as on the credits screen.
 */
package com.galrovex.nrg.player.settings.about.ui;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.utils.activity.ActivitySetup;
import com.galrovex.nrg.player.utils.AndroidUtils;
import com.galrovex.nrg.player.utils.ui.UiUtils;
import com.galrovex.nrg.skins.SkinController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VersionHistoryActivity extends ExpandableListActivity {
    private View backLayout;

    /**
     * Parallel resource arrays: versions[i], features[i] and bugs[i] describe one release, so
     * features and bugs need at least as many entries as versions.
     */
    private String[] versions;
    private String[] features;
    private String[] bugs;

    private String featurePattern;
    private String bugPattern;

    /**
     * Holds one map per version under the key "version". childItems holds the child list for the
     * group at the same position.
     */
    private List<HashMap<String, String>> versionItems = new ArrayList<HashMap<String, String>>();
    private List<List<HashMap<String, String>>> childItems = new ArrayList<List<HashMap<String, String>>>();
    private SkinController themeHelper = new SkinController();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivitySetup.initActivity(this);

        super.onCreate(savedInstanceState);

        themeHelper.initWithUiPackage(getApplicationContext(), null);

        Resources res = getResources();

        featurePattern = res.getString(R.string.feature_pattern);
        bugPattern = res.getString(R.string.bug_pattern);

        versions = res.getStringArray(R.array.versions);
        features = res.getStringArray(R.array.features);
        bugs = res.getStringArray(R.array.bugs);

        AndroidUtils.applySavedOrientation(this);

        setContentView(themeHelper.inflateLayout("version_history"));
        themeHelper.applyBackground(findViewById(themeHelper.getIdResource("top")));

        HistoryAdapter listAdapter;

        for (int i = 0; i < versions.length; i++) {
            String version = versions[i];
            // Here features still means the string-array field, because the local list declared
            // below hides it only from its declaration on. String.split drops trailing empty
            // strings, so "a;b;" gives two pieces. Blank pieces, such as the middle one in "a;;b",
            // are skipped later in addEntries.
            String[] _features = features[i].split(";");
            String[] _bugs = bugs[i].split(";");

            // group
            HashMap<String, String> currentVersion = new HashMap<String, String>();
            currentVersion.put("version", version);
            versionItems.add(currentVersion);

            // children
            List<HashMap<String, String>> features = new ArrayList<HashMap<String, String>>();
            addEntries(_features, features, featurePattern);
            // Bugs are added after features to the same child list, so within a group every
            // feature line comes before the bug lines, and both use the "feature" key.
            addEntries(_bugs, features, bugPattern);
            childItems.add(features);
        }

        // Group rows show the "version" value and child rows the "feature" value, each in the view
        // with id item inside its own skin layout.
        listAdapter = new HistoryAdapter(
                themeHelper.getSkinContext(),
                versionItems,
                themeHelper.getLayoutResource("simple_group_text_item"),
                new String[]{"version"},
                new int[]{themeHelper.getIdResource("item")},
                childItems,
                themeHelper.getLayoutResource("simple_text_item"),
                new String[]{"feature"},
                new int[]{themeHelper.getIdResource("item")});

        setListAdapter(listAdapter);

        Typeface face = themeHelper.getTypeface("neuropol.ttf");

        TextView title = (TextView) findViewById(themeHelper.getIdResource("activity_title"));
        title.setTypeface(face);
        title.setText(themeHelper.getStringResource("version_history"));

        backLayout = findViewById(themeHelper.getIdResource("activity_title_back_layout"));
        backLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(103);
                finish();
            }
        });


        UiUtils.applyListAnimation(getExpandableListView(), themeHelper);

        getExpandableListView();

    }

    /**
     * Adds one map per entry that is not blank, passing the entry as the pattern's first format
     * argument. Blank or whitespace-only entries add nothing, so an empty resource string gives a
     * version with no children of that kind.
     */
    private static void addEntries(final String[] entries, final List<HashMap<String, String>> features, final String pattern) {
        HashMap<String, String> feature;

        for (String entry : entries) {
            if (!"".equals(entry.trim())) {
                feature = new HashMap<String, String>();
                feature.put("feature", String.format(pattern, entry));
                features.add(feature);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Analytics.init();
        Analytics.flush();

        // The background is reapplied only when the controller reports it has changed.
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
        findViewById(themeHelper.getDrawableResource("top"));
        SkinController.prepare();
        System.gc();
        super.onDestroy();
    }

    /**
     * Both overrides only delegate to SimpleExpandableListAdapter and are final, so rows are
     * created exactly as the base class creates them.
     */
    private static final class HistoryAdapter extends SimpleExpandableListAdapter {
        public HistoryAdapter(final Context context, final List<? extends Map<String, ?>> groupData, final int groupLayout, final String[] groupFrom, final int[] groupTo, final List<? extends List<? extends Map<String, ?>>> childData, final int childLayout, final String[] childFrom, final int[] childTo) {
            super(context, groupData, groupLayout, groupFrom, groupTo, childData, childLayout, childFrom, childTo);
        }

        @Override
        public final View newChildView(boolean isLastChild, ViewGroup parent) {
            return super.newChildView(isLastChild, parent);
        }

        @Override
        public final View newGroupView(boolean isExpanded, ViewGroup parent) {
            return super.newGroupView(isExpanded, parent);
        }
    }
}
