/*
 * Builds an expandable list of versions, each of which expands into its formatted feature and
 * fixed-bug lines. onCreate loads the pattern strings and the versions, features and bugs arrays,
 * then inflates the skinned layout. buildAdapter turns the arrays into the groups and children
 * lists behind a VersionHistoryAdapter, and populateTitle sets up the header, the back button and
 * the list styling. groups and children grow in step, so entry i of each belongs to the same
 * version.
 */
package com.galrovex.nrg.player.activity.about;

import android.app.ExpandableListActivity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.utils.ActivityStyler;
import com.galrovex.nrg.player.utils.Analytics;
import com.galrovex.nrg.player.utils.ListViewStyler;
import com.galrovex.nrg.skins.SkinManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows the versions with their features and fixed bugs.
 *
 */
public class VersionHistoryActivity extends ExpandableListActivity {
	/**
	 * Group rows hold one map per version under the key "version", the key the adapter binds to
	 * the "item" view.
	 */
	private List groups = new ArrayList();
	/**
	 * Child rows hold one list per group, and each list contains maps keyed "feature".
	 */
	private List children = new ArrayList();
	private String[] versions;
	private String bugPattern;
	private String featurePattern;
	private String[] features;
	private String[] bugs;
	private SkinManager skin = new SkinManager();
	private View backButtonLayout;

	private void populateTitle() {
		Typeface lcdTypeface = skin.getTypeface("neuropol.ttf");
		TextView title = (TextView) findViewById(skin.getId("activity_title"));
		title.setTypeface(lcdTypeface);
		title.setText(skin.getString("version_history"));

		backButtonLayout = findViewById(skin.getId("activity_title_back_layout"));
		backButtonLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setResult(103);
				finish();
			}
		});

		ListViewStyler.applySkin(getExpandableListView(), skin);
		ActivityStyler.styleListView(getExpandableListView());
	}

	/**
	 * Features are appended before bugs, so within a version all feature lines come first.
	 */
	private void addVersion(String version, String[] features, String[] bugs) {
		HashMap map = new HashMap();
		map.put("version", version);
		groups.add(map);
		List features_array = new ArrayList();
		addFeatureItems(features, features_array, featurePattern);
		addFeatureItems(bugs, features_array, bugPattern);
		children.add(features_array);
	}

	private void addFeatureItems(String[] features, List feature_list, String pattern) {
		for (String item : features) {
			// Blank or whitespace-only pieces from the split are skipped; for example "a; ;b"
			// yields items only for "a" and "b".
			if (!"".equals(item.trim())) {
				HashMap map = new HashMap();
				// Each item is inserted untrimmed into the pattern, which comes from resources and
				// must not need more than one format argument.
				map.put("feature", String.format(pattern, item));
				feature_list.add(map);
			}
		}
	}

	private void loadResources() {
		Resources r = getResources();
		featurePattern = r.getString(R.string.feature_pattern);
		bugPattern = r.getString(R.string.bug_pattern);
		versions = r.getStringArray(R.array.versions);
		features = r.getStringArray(R.array.features);
		bugs = r.getStringArray(R.array.bugs);
		ActivityStyler.applyStyle(this);
	}

	private void buildAdapter() {
		// features and bugs of a version are separated by ';'
		for (int i = 0; i < versions.length; i++) addVersion(versions[i], features[i].split(";"), bugs[i].split(";"));
		ExpandableListAdapter expListAdapter = new VersionHistoryAdapter(skin.getContext(), groups, skin.getLayoutId("simple_group_text_item"), new String[] { "version" }, new int[] { skin.getId("item") }, children, skin.getLayoutId("simple_text_item"), new String[] { "feature" }, new int[] { skin.getId("item") });
		setListAdapter(expListAdapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		skin.init(getApplicationContext());
		Analytics.init(this, getResources().getString(R.string.trace_url), getResources().getString(R.string.trace_verification_code));
		// Loads the patterns and arrays that buildAdapter reads later in this method.
		loadResources();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ActivityStyler.applyWindowStyle(this);
		setContentView(skin.inflate("version_history", null));
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		skin.applySkin(findViewById(skin.getId("top")));
		buildAdapter();
		populateTitle();
	}

	@Override
	protected void onDestroy() {
		skin.unbindDrawables(findViewById(skin.getViewId("top")));
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.start(this);
		Analytics.trackPageView(this, "VersionHistory");
		if (skin.isSkinChanged()) skin.applySkin(findViewById(skin.getId("top")));
	}

	@Override
	protected void onStop() {
		Analytics.stop(this);
		super.onStop();
	}
}
