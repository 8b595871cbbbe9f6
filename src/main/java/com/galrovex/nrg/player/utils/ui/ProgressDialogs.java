/*
 * Creates SpinnerDialog instances with a title and message set but not shown; the caller must show
 * and dismiss them.
 */
package com.galrovex.nrg.player.utils.ui;

import android.app.Activity;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.utils.ui.dialog.SpinnerDialog;

public final class ProgressDialogs {
    public static SpinnerDialog createProgressDialog(Activity activity, String title, String message) {
        SpinnerDialog dialog = new SpinnerDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        return dialog;
    }

    /**
     * Uses the please_wait string resource as the title, so the caller only provides the message.
     */
    public static SpinnerDialog createProgressDialog(Activity activity, String message) {
        return createProgressDialog(activity, activity.getResources().getString(R.string.please_wait), message);
    }
}
