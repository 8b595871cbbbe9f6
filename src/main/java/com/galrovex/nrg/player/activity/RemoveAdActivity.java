/*
 * Offers ad removal using one of two randomly chosen buy buttons, a proceed button and, when a
 * purchase is on record, a link to enter a key. On creation it may broadcast a pause request for
 * playback, and proceeding broadcasts the matching resume request. The buy button either starts an
 * in-app purchase through ActivityResultHandler, whose result returns via onActivityResult, or
 * opens a store search page in the browser. Analytics records the shown variant with yes on a buy
 * tap, or with no from onDestroy if no buy tap happened.
 */
package com.galrovex.nrg.player.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.activity.settings.SettingsBuyActivity;
import com.galrovex.nrg.player.billing.ActivityResultHandler;
import com.galrovex.nrg.player.license.LicenseChecker;
import com.galrovex.nrg.player.ui.menu.ActionListener;
import com.galrovex.nrg.player.utils.Analytics;

import java.util.Random;

public class RemoveAdActivity extends NrgFragmentActivity {
    /**
     * Whether this screen asked playback to pause. It is saved across recreation so the value
     * taken from the launching intent survives.
     */
    private boolean stopMusic;
    /**
     * Set by the buy tap so that onDestroy does not log a refusal.
     */
    boolean purchased;

    /**
     * Either orange or green; appended to the analytics label.
     */
    String adVariant;
    ActivityResultHandler purchase;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchase != null &&
                purchase.handleActivityResult(requestCode, resultCode, data)) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.trace(this, getResources().getString(R.string.trace_url), getResources()
                .getString(R.string.trace_verification_code));
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ad_activity);
        getWindow().setFormat(PixelFormat.RGBA_8888);

        if (savedInstanceState != null) {
            // A restored instance keeps its first decision. A fresh one reads the extra, which
            // defaults to true, so a missing extra still pauses playback.
            stopMusic = savedInstanceState.getBoolean("stop music");
        } else {
            stopMusic = getIntent().getBooleanExtra("stop music", true);
        }

        if (stopMusic) {
            // Sent again on each recreation while stopMusic is true.
            sendBroadcast(new Intent("pause to resume"));
        }

        setupViews();
    }

    private void setupViews() {
        View buyGreenButton = findViewById(R.id.buy_green);
        View buyOrangeButton = findViewById(R.id.buy_orange);
        View proceedButton = findViewById(R.id.proceed);
        TextView inputKey = (TextView) findViewById(R.id.input_key);
        View keyDesciption = findViewById(R.id.key_description);

        OnClickListener purchaseListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                purchased = true;
                Analytics.logEvent(RemoveAdActivity.this, "RemoveAdActivity", "Remove ads " + adVariant, "yes", 0);
                // Without in-app purchase support, the store search opens in the browser and this
                // screen finishes.
                if (LicenseChecker.canPurchase()) {
                    purchase = new ActivityResultHandler();
                    purchase.start(RemoveAdActivity.this);
                } else {
                    Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
                    launchBrowser.setData(Uri
                            .parse("http://www.amazon.com/s/ref=nb_sb_noss?url=search-alias%3Dmobile-apps&field-keywords=NRG+Player"));
                    startActivityForResult(launchBrowser, 0);
                    finish();
                }
            }
        };

        // Randomly show one of the two purchase button variants
        if (new Random().nextInt(1000) % 2 == 0) {
            adVariant = "orange";
            buyGreenButton.setVisibility(View.GONE);
            buyOrangeButton.setOnClickListener(purchaseListener);
        } else {
            adVariant = "green";
            buyOrangeButton.setVisibility(View.GONE);
            buyGreenButton.setOnClickListener(purchaseListener);
        }
        proceedButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks playback to resume if it is paused, whether or not this screen paused it,
                // then closes.
                sendBroadcast(new Intent("resume if pause"));
                finish();
            }
        });
        
        // The key-entry link is underlined and active only when a purchase is found; otherwise the
        // link and its description are hidden. Choosing an item from the key dialog closes this
        // screen.
        boolean hasPurchase = LicenseChecker.hasPurchase(this);
        if (hasPurchase) {
            inputKey.setPaintFlags(inputKey.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            inputKey.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    SettingsBuyActivity.showKeyInputDialog(RemoveAdActivity.this, new ActionListener() {
                        @Override
                        public boolean onMenuOpened(String id) {
                            return false;
                        }

                        @Override
                        public boolean onMenuItemSelected(String id) {
                            finish();
                            return false;
                        }
                    });
                }
            });
        } else {
            inputKey.setVisibility(View.GONE);
            keyDesciption.setVisibility(View.GONE);
        }

        ((ImageView) findViewById(R.id.market_icon)).setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
    }
    
    @Override
    public void onDestroy() {
        // Logs the refusal once, when the screen is destroyed without a buy tap; setupViews has
        // already set adVariant by then.
        if (!purchased) {
            Analytics.logEvent(this, "RemoveAdActivity", "Remove ads " + adVariant, "no", 0);
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("stop music", stopMusic);
    }
}
