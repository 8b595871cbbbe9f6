/*
 * Checks for the player app and either starts it with this skin or sends the user to its store
 * page. isPlayerSkinActive builds on isPlayerInstalled, and LaunchActivity and LaunchTexts use
 * both checks to pick an action and a label.
 */
package com.galrovex.nrg.skins.launch;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.galrovex.nrg.skins.SkinController;
import com.galrovex.nrg.skins.utils.Logger;

public final class SkinLauncher {
    private Activity activity;
    private String packageName;

    public SkinLauncher(Activity activity) {
        this.activity = activity;
        this.packageName = this.activity.getPackageName();
    }

    public final void launchPlayer() {
        Intent intent = new Intent();
        intent.setClassName("com.galrovex.nrg.player", "com.galrovex.nrg.player.activity.StartActivity");
        // Passes this skin's own package name under the "skin package" extra; together the two
        // flags start the player in a fresh task, clearing any task it already had.
        intent.putExtra("skin package", packageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    public final void openInMarket() {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(String.format("market://details?id=%1$s", new Object[]{"com.galrovex.nrg.player"})));
        // Tries the store app scheme first. If starting it throws, the same listing is opened as a
        // web URL, and an exception from that second start is not caught here.
        try {
            this.activity.startActivityForResult(intent, 0);
        } catch (Exception e) {
            Logger.logException("SL::LaunchActivityActions", "No market found", e);
            intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(String.format("https://play.google.com/store/apps/details?id=%1$s", new Object[]{"com.galrovex.nrg.player"})));
            this.activity.startActivityForResult(intent, 0);
        }
    }

    public final boolean isPlayerInstalled() {
        try {
            if (this.activity.getPackageManager().getApplicationInfo("com.galrovex.nrg.player", 0) != null) {
                return true;
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    public final boolean isPlayerSkinActive() {
        // Short-circuit: the version check runs only once the package has been found.
        return isPlayerInstalled() && SkinController.isVersionCompatible(this.activity, "com.galrovex.nrg.player");
    }
}
