package com.galrovex.nrg.player.billing.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.ads.ui.OfflineAdActivity;
import com.galrovex.nrg.player.license.License;
import com.galrovex.nrg.player.license.billing.iab.PaidStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Buying on the "remove ads" screen: the store's answer is handled and the checks stay in force. */
@RunWith(RobolectricTestRunner.class)
public class UiBillingControllerTest {

    @After
    public void unpaid() {
        PaidStore.reset();
    }

    @Test
    public void notPurchasedAnswerOffersTheAlternative() {
        OfflineAdActivity screen = Robolectric.buildActivity(OfflineAdActivity.class).setup().get();

        screen.findViewById(R.id.removeAds).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog answer = ShadowDialog.getLatestDialog();
        assertTrue(answer.isShowing());
        assertTrue(((TextView) answer.findViewById(R.id.msg)).getText().toString()
                .contains(screen.getString(R.string.dlg_msg_error_try_alternative)));
        assertFalse(License.isProUnlocked());
    }

    @Test
    public void paidStoreAloneDoesNotUnlock() {
        PaidStore.pay("unlock");
        OfflineAdActivity screen = Robolectric.buildActivity(OfflineAdActivity.class).setup().get();

        screen.findViewById(R.id.removeAds).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The purchase is found, but its payload does not pass the licence check: the store's
        // progress closes and no restart is offered.
        assertFalse(License.isProUnlocked());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
