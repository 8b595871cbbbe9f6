/*
 * Runnable posted to the UI thread when a folder cannot be listed; it shows a long toast with the
 * cant_open message, formatted with the current folder's name.
 */
package com.galrovex.nrg.player.library.ui;

import android.widget.Toast;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.skins.utils.ImageUtils;

final class ErrorToastRunnable implements Runnable {

    final ChooseMusicDirActivity activity;

    ErrorToastRunnable(ChooseMusicDirActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The toast is skipped when the activity is no longer running; currentDir is read when the
        // runnable executes, not when it was posted.
        if (ImageUtils.isActivityRunning(activity)) {
            String dirName = activity.currentDir.getName();
            Toast res = Toast.makeText(activity.getApplicationContext(), String.format(activity.getResources().getString(R.string.cant_open), dirName), Toast
                    .LENGTH_LONG);
            res.show();
        }
    }
}
