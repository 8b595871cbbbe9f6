/*
 * Screen offering ad removal: it may pause playback on open, starts an "unlock" purchase through
 * UiBillingController when the buy button is tapped, and lets the user continue or, where
 * AdSupport allows, enter a key. The stop-music choice survives recreation through the saved
 * state, and onDestroy reports a "no" event only when the buy button was never tapped.
 */
package com.galrovex.nrg.player.ads.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.analytics.ActivityTracker;
import com.galrovex.nrg.player.billing.ui.UiBillingController;
import com.galrovex.nrg.player.settings.ui.activity.SettingsBuyActivity;
import com.galrovex.nrg.player.utils.ads.AdSupport;
import com.galrovex.nrg.player.utils.activity.NrgActivity;
import com.galrovex.nrg.player.utils.ui.listeners.ContextMenuListener;

public class RemoveAdActivity extends NrgActivity {
    private boolean stopMusic;
    /**
     * Null until the buy button is tapped, so any activity result that arrives before that is
     * ignored.
     */
    UiBillingController adManager;
    /**
     * Set on the buy tap, before the purchase outcome is known, and read by onDestroy.
     */
    boolean adRemoved;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Lets the billing controller consume results from its own purchase flow; a true return
        // means it handled the result.
        if (adManager != null && adManager.onActivityResult(requestCode, resultCode, intent)) {
            return;
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        setContentView(R.layout.ad_activity);

        getWindow().setFormat(PixelFormat.RGBA_8888);

        // Saved state takes priority over the intent, so a recreated screen keeps its first
        // choice. With neither, the extra defaults to true and the pause broadcast is sent.
        if (state != null) {
            stopMusic = state.getBoolean("stop music");
        } else {
            stopMusic = getIntent().getBooleanExtra("stop music", true);
        }

        if (stopMusic) {
            sendBroadcast(new Intent("pause to resume"));
        }

        View buyGreenButton = findViewById(R.id.buy_green);
        View proceedButton = findViewById(R.id.proceed);
        TextView inputKeyButton = (TextView) findViewById(R.id.input_key);
        View keyInfoLabel = findViewById(R.id.key_description);

        buyGreenButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                adRemoved = true;
                ActivityTracker.trackEvent("RemoveAdActivity", "Remove ads", "yes");
                adManager = new UiBillingController();
                adManager.purchaseItem(RemoveAdActivity.this, "unlock");
            }
        });

        proceedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Pairs with the pause broadcast sent on open, then closes the screen.
                sendBroadcast(new Intent("resume if pause"));
                finish();
            }
        });

        // When keys can't be entered, both the key link and its description are hidden.
        if (AdSupport.canEnterKey(this)) {
            // ORs the underline flag into the existing flags instead of replacing them.
            inputKeyButton.setPaintFlags(inputKeyButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            inputKeyButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // the listener is created but not passed on
                    new ContextMenuListener() {
                        public boolean onFailure(String s) {
                            return false;
                        }

                        public boolean onSuccess(String s) {
                            finish();
                            return false;
                        }
                    };
                    SettingsBuyActivity.showKeyInputDialog(RemoveAdActivity.this);
                }
            });
        } else {
            inputKeyButton.setVisibility(View.GONE);
            keyInfoLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        if (!adRemoved) {
            ActivityTracker.trackEvent("RemoveAdActivity", "Remove ads", "no");
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored under the same key that onCreate reads back.
        outState.putBoolean("stop music", stopMusic);
        super.onSaveInstanceState(outState);
    }
}
