package com.galrovex.nrg.player.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.ads.ui.OfflineAdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Without a licence, an ad placement shows the player's own "remove ads" screen: no ad network
 * fills. The next placement waits for the delay between ads.
 */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    @Test
    public void placementShowsRemoveAdsScreenThenWaits() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // as the welcome screen starts the ads
        AdManager.initAsync(screen);
        for (int i = 0; i < 300 && !AdManager.canShowAd(screen); i++) {
            Thread.sleep(10);
        }
        ShadowActivity shadow = shadowOf(screen);

        assertTrue(AdManager.showAd(screen, screen, false, true, 12));
        Intent shown = shadow.getNextStartedActivity();
        assertEquals(OfflineAdActivity.class.getName(), shown.getComponent().getClassName());

        OfflineAdActivity removeAds = Robolectric.buildActivity(OfflineAdActivity.class, shown).setup().get();
        assertEquals(android.view.View.VISIBLE, removeAds.findViewById(R.id.removeAds).getVisibility());

        AdManager.showAd(screen, screen, false, true, 12);
        assertNull(shadow.getNextStartedActivity());
    }
}
