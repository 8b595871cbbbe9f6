/*
 * Shows the skin's welcome screen and sends the user either into the player or to its store
 * listing. onCreate builds a SkinController first, because the layout, the view ids and the skin
 * name are all looked up through it. It then works out the message and the button label once
 * through LaunchTexts. The download button and the optional preview view both re-check player
 * compatibility on each click, so the action taken can differ from the label shown. A checkbox
 * hides or restores this launcher entry, and any activity result closes the screen.
 */
package com.galrovex.nrg.skins.launch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galrovex.nrg.skins.SkinController;
import com.galrovex.nrg.skins.StyleAttrs.Id;
import com.galrovex.nrg.skins.StyleAttrs.SettingsKeys;

public class LaunchActivity extends Activity {
    private SkinController skinController;
    private LaunchTexts texts;
    SkinLauncher launcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.skinController = new SkinController();
        // Initialized before the lookups below, which all go through this controller.
        this.skinController.initWithUiPackage(getApplicationContext(), null);
        // The texts are computed only here, so they are not refreshed if the player is installed
        // or updated while this screen stays open.
        this.texts = new LaunchTexts(this, this.skinController.getString2("skin_name"));
        this.launcher = new SkinLauncher(this);
        getWindow().setFormat(1);
        setContentView(this.skinController.getLayoutResource("welcome_skin"));
        Button button = (Button) findViewById(this.skinController.getIdResource("download_button"));
        button.setText(this.texts.getButtonText());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The choice is made at click time, so an install made after the label was set is
                // picked up. A compatible player is started with this skin; otherwise the store
                // page opens.
                if (launcher.isPlayerSkinActive()) {
                    launcher.launchPlayer();
                } else {
                    launcher.openInMarket();
                }
            }
        });
        // Unlike the other views, this one is found through the Id constant instead of a
        // controller name lookup.
        CheckBox checkBox = (CheckBox) findViewById(Id.hideLauncherCheckbox);
        CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box disables this launcher component
                getPackageManager().setComponentEnabledSetting(getComponentName(), isChecked ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 1);
                // The toast is shown on every toggle, in either direction.
                Toast.makeText(LaunchActivity.this, SettingsKeys.launcherToggledToast, Toast.LENGTH_LONG).show();
            }
        };
        checkBox.setOnCheckedChangeListener(checkedListener);
        ((TextView) findViewById(this.skinController.getIdResource("message"))).setText(this.texts.getMessage());
        // The preview and privacy views are optional in a layout, and each listener is attached
        // only when its view exists.
        View view = findViewById(this.skinController.getIdResource("preview"));
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (launcher.isPlayerSkinActive()) {
                        launcher.launchPlayer();
                    } else {
                        launcher.openInMarket();
                    }
                }
            });
        }
        view = findViewById(this.skinController.getIdResource("privacy"));
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // The dialog has a single button, which just cancels it; its texts come from
                    // SettingsKeys resource ids.
                    new AlertDialog.Builder(LaunchActivity.this).setMessage(SettingsKeys.privacyMessage).setTitle(SettingsKeys.privacyTitle).setPositiveButton(SettingsKeys.privacyButton, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            }).create().show();
                }
            });
        }
    }

    /**
     * Ignores the request and result codes: returning from the store page opened by
     * SkinLauncher.openInMarket, or from any other result, ends this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        finish();
    }
}
