package com.galrovex.nrg.player.library.browser.file.ui;

import android.view.View;

import com.galrovex.nrg.player.analytics.Analytics;

/**
 * Click handler that re-attaches the list's current adapter.
 */
final class BrowserFileUtils$5 implements View.OnClickListener {

    final BrowserFileUtils   fragment;

    BrowserFileUtils$5(BrowserFileUtils fileFragment) {
        this.fragment = fileFragment;
    }

    @Override
    public final void onClick(View v) {
        BrowserFileUtils.attachAdapter(this.fragment, (BrowserFileUtils.FileAdapter) this.fragment
                .getListAdapter());
        Analytics.logEvent("file");
    }
}
