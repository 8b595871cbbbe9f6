/*
 * Wraps a pair of action views, an "add"-style first view and a "cancel"-style second view, for
 * the library browser. Subclasses assign both views in their constructors and supply counting,
 * text, icon and scroll behaviour. This base class handles click listeners, enabled state and
 * visibility. Once hideFirst is called, the first view is locked out of later visibility changes,
 * so setVisibility then only affects the second view.
 */
package com.galrovex.nrg.player.library.browser.ui.buttons;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AbsListView;

public abstract class ActionButtons {
    protected View firstView, secondView;
    /**
     * Starts true and is cleared only by hideFirst; nothing shown here sets it back.
     */
    private boolean visible = true;

    public abstract void updateCount(int numSelected);

    public abstract void setTextResource(int resId);

    public abstract void setText2(String text);

    public abstract void setIcon(Drawable drawable);

    public abstract void onListScrolled(AbsListView view);

    public final void setFirstClickListener(View.OnClickListener listener) {
        firstView.setOnClickListener(listener);
    }

    public final void setSecondClickListener(View.OnClickListener listener) {
        secondView.setOnClickListener(listener);
    }

    public final void setFirstEnabled(boolean enabled) {
        firstView.setEnabled(enabled);
    }

    public final void setSecondEnabled(boolean enabled) {
        secondView.setEnabled(enabled);
    }

    /**
     * Skipped after hideFirst, so a later setVisibility(VISIBLE) cannot bring the first view back.
     */
    public void setFirstVisibility(int visibility) {
        if (visible)
            firstView.setVisibility(visibility);
    }

    public void setSecondVisibility(int visibility) {
        secondView.setVisibility(visibility);
    }

    public final void setVisibility(int visibility) {
        setFirstVisibility(visibility);
        setSecondVisibility(visibility);
    }

    public final void hideFirst() {
        firstView.setVisibility(View.GONE);
        visible = false;
    }
}
