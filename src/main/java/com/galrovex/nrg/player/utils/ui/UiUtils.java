/*
 * Static helpers for views, dialogs and skins. The seek bar helpers find and call methods such as
 * setProgress, setMax or getPart by name at runtime, so any ImageView subclass that declares those
 * public methods works. When a call fails, they log the error and carry on, and getViewPart then
 * returns 0.
 */
package com.galrovex.nrg.player.utils.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.skins.SkinController;

import java.lang.reflect.Method;

public final class UiUtils {
    /**
     * Slots are in the order left, top, right, bottom. Each slot that held a drawable receives the
     * drawable resource whose id is color, and each empty slot receives 0, which keeps it empty.
     */
    public static void tintCompoundDrawables(Button button, int color) {
        Drawable[] drawables = button.getCompoundDrawables();
        int[] colors = new int[4];

        for (int i = 0; i < drawables.length; i++) {
            colors[i] = drawables[i] == null?0:color;
        }

        button.setCompoundDrawablesWithIntrinsicBounds(colors[0], colors[1], colors[2], colors[3]);
    }

    public static void setSeekBarProgress(ImageView seekBar, TextView progressTextView, int progress, String text) {
        try {
            // getMethod finds only public methods, searching the runtime class and its
            // superclasses. A missing method or an exception thrown by the call is logged, and the
            // text is still updated.
            Method setMaxMethod = seekBar.getClass().getMethod("setProgress", Integer.TYPE);
            setMaxMethod.setAccessible(true);
            setMaxMethod.invoke(seekBar, progress);
        } catch (Exception e) {
            Logger.errorWithThrowable("[NRGPlayer:UiUtils]", "Fail set max to seek bar ", e);
        }

        if(progressTextView != null)
            progressTextView.setText(text == null ? String.valueOf(progress) : text);
    }

    public static void setSeekBarMax(ImageView seekBar, int max) {
        try {
            // Looked up by name on the runtime class; if the method is missing, the error is
            // logged and the maximum stays unchanged.
            Method setMaxMethod = seekBar.getClass().getMethod("setMax", Integer.TYPE);
            setMaxMethod.setAccessible(true);
            setMaxMethod.invoke(seekBar, max);
        } catch (Exception e) {
            Logger.errorWithThrowable("[NRGPlayer:UiUtils]", "Fail set max to seek bar ", e);
        }
    }

    public static void setSeekBarChangeListener(ImageView seekBar, SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
        try {
            // The parameter type must be exactly SeekBar.OnSeekBarChangeListener for getMethod to
            // match it.
            Method setMaxMethod = seekBar.getClass().getMethod("setOnSeekBarChangeListener", SeekBar.OnSeekBarChangeListener.class);
            setMaxMethod.setAccessible(true);
            setMaxMethod.invoke(seekBar, onSeekBarChangeListener);
        } catch (Exception e) {
            Logger.errorWithThrowable("[NRGPlayer:UiUtils]", "Fail set on change listener on seek bar ", e);
        }
    }

    public static void applyListAnimation(ListView list, SkinController controller) {
        // The animation is looked up by name through the skin controller, so the active skin can
        // supply its own.
        list.setLayoutAnimation(controller.loadLayoutAnimation("layout_controller_list_item"));
    }

    /**
     * Returns 0 when getPart is missing, throws an exception or returns a value that cannot be
     * cast to Integer.
     */
    public static int getViewPart(Object view) {
        int colorType = 0;
        try {
            Method setMaxMethod = view.getClass().getMethod("getPart");
            setMaxMethod.setAccessible(true);
            colorType = (Integer)setMaxMethod.invoke(view);
        } catch (Exception e) {
            Logger.errorWithThrowable("[NRGPlayer:UiUtils]", "Fail set color type to color filter image view ", e);
        }
        return colorType;
    }

    public static void applyWakeScreenPref(Activity activity, SharedPreferences sharedPreferences) {
        // Only adds the keep-screen-on flag. A false or missing preference leaves the window flags
        // as they are.
        if (sharedPreferences.getBoolean(activity.getResources().getString(R.string.wake_screen_pref), false)) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Dismisses only a dialog that is showing. An IllegalArgumentException from dismiss, such as
     * when the dialog's window is no longer attached, is logged and ignored.
     */
    public static void dismissSafely(Dialog dialog) {
        try {
            if(dialog != null && dialog.isShowing())
                dialog.dismiss();
        } catch (IllegalArgumentException e) {
            Logger.errorWithThrowable("[NRGPlayer:UiUtils]", "Fail dismiss dialog", e);
        }
    }

    public static void applyCurrentSkin(SkinController controller, Context context) {
        // Sets this app's own package as the UI package, then initialises the given controller
        // from that same package.
        SkinController.setUiPackage(context, context.getPackageName());
        controller.initWithUiPackage(context, context.getPackageName());
    }
}
