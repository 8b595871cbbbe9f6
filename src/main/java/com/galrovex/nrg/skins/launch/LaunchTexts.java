/*
 * Works out the welcome message and the main button label once, at construction, from whether the
 * player is installed and whether it accepts this skin.
 */
package com.galrovex.nrg.skins.launch;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import com.galrovex.nrg.skins.StyleAttrs.SettingsKeys;

public final class LaunchTexts {
    private String skinName;
    private SkinLauncher launcher;
    private boolean playerInstalled;
    private boolean playerSkinActive;
    private String message;
    private String buttonText;
    private Context context;

    public LaunchTexts(Activity activity, String skinName) {
        this.context = activity;
        this.skinName = skinName;
        this.launcher = new SkinLauncher(activity);
        this.playerInstalled = this.launcher.isPlayerInstalled();
        this.playerSkinActive = this.launcher.isPlayerSkinActive();
        Resources resources = this.context.getResources();
        // When nothing is installed, the not-installed status replaces the compatible or
        // incompatible one.
        String playerStatus = this.playerSkinActive ? resources.getString(SettingsKeys.playerCompatible) : resources.getString(SettingsKeys.playerIncompatible);
        String notInstalledStatus = resources.getString(SettingsKeys.playerNotInstalled);
        if (!this.playerInstalled) {
            playerStatus = notInstalledStatus;
        }
        // The welcome format string gets the skin name as its first argument and the status as its
        // second.
        this.message = String.format(resources.getString(SettingsKeys.welcomeMessage), this.skinName, playerStatus);
        // Installed and compatible gives the launch label, installed but incompatible gives the
        // update label, and not installed gives the install label.
        this.buttonText = this.context.getResources().getString(this.playerInstalled ? this.playerSkinActive ? SettingsKeys.launchButton : SettingsKeys.updateButton : SettingsKeys.installButton);
    }

    public final String getMessage() {
        return this.message;
    }

    public final String getButtonText() {
        return this.buttonText;
    }
}
