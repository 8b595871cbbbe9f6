/*
 * Picks the ActionButtons implementation for the current skin, using a style name read from the
 * skin's "library_buttons_type" string resource. Both implementations are built on the skin's
 * "add" and "cancel" views, looked up in the activity's layout.
 */
package com.galrovex.nrg.player.library.browser.ui.buttons;

import android.app.Activity;
import android.view.View;

import com.galrovex.nrg.skins.SkinController;

public final class ActionButtonsFactory {

    public static ActionButtons create(Activity activity, SkinController skinController) {
        int stringResId = skinController.getStringResource("library_buttons_type");
        // A resource id of 0 means the skin defines no such string, so the default "text" style is
        // used.
        String style = stringResId == 0 ? "text" : skinController.getResources().getString(stringResId);

        return createWithStyle(activity, skinController, style);
    }

    public static ActionButtons createWithStyle(Activity activity, SkinController skinController, String style) {
        View buttonAdd = activity.findViewById(skinController.getIdResource("add"));
        View buttonCancel = activity.findViewById(skinController.getIdResource("cancel"));
        ActionButtons buttons;
        // Only "float" selects FloatingButtons; "text" and any unrecognised style fall through to
        // TextButtons.
        switch (style) {
            case "float":
                buttons = new FloatingButtons(buttonAdd, buttonCancel);
                break;
            case "text":
            default:
                buttons = new TextButtons(activity, buttonAdd, buttonCancel);
                break;
        }

        return buttons;
    }
}
