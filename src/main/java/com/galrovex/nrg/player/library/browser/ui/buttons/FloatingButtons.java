/*
 * Floating action buttons that hide while the list scrolls down and reappear while it scrolls up.
 * Nothing happens on text changes; the icon goes on the second view. The last scroll position and
 * child top are kept between onListScrolled calls and compared on each call.
 */
package com.galrovex.nrg.player.library.browser.ui.buttons;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

final class FloatingButtons extends ActionButtons {
    private int selectedCount;
    private int scrollTop;
    private int scrollPosition;

    public FloatingButtons(View add, View cancel) {
        this.firstView = add;
        this.secondView = cancel;
    }

    @Override
    public final void updateCount(int numSelected) {
        // Buttons are shown again only when the count actually changes. Repeating the same count
        // leaves a scroll-hidden state alone.
        int previousCount = selectedCount;
        selectedCount = numSelected;
        if (numSelected != previousCount)
            setVisibility(View.VISIBLE);
    }

    @Override
    public final void setTextResource(int resId) {
        //do nothing
    }

    @Override
    public final void setText2(String text) {
        //do nothing
    }

    @Override
    public final void setIcon(Drawable drawable) {
        ((ImageView) secondView).setImageDrawable(drawable);
    }

    @Override
    public final void onListScrolled(AbsListView view) {
        // The scroll state is the adapter index of the first visible row plus that row's top
        // offset, which is 0 or negative.
        int currentPosition = view.getFirstVisiblePosition();
        int currentTop = 0;
        if (view.getCount() != 0) {
            View v = view.getChildAt(0);
            if (v != null) {
                currentTop = v.getTop();
            }
        }

        // hide the buttons while scrolling down, show them while scrolling up
        if (currentPosition != 0 && currentTop != 0) {
            if (currentPosition - 1 == scrollPosition) {
                rememberScroll(currentPosition, currentTop);
                setVisibility(View.INVISIBLE);
            } else if (currentPosition + 1 == scrollPosition) {
                rememberScroll(currentPosition, currentTop);
                setVisibility(View.VISIBLE);
            } else if (currentPosition == scrollPosition) {
                if (currentTop < scrollTop - 10) {
                    rememberScroll(currentPosition, currentTop);
                    setVisibility(View.INVISIBLE);
                } else if (currentTop > scrollTop + 10) {
                    rememberScroll(currentPosition, currentTop);
                    setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Updated only when visibility is toggled, so small drifts within 10 px accumulate against the
     * last toggle point.
     */
    private void rememberScroll(int position, int top) {
        scrollTop = top;
        scrollPosition = position;
    }

    @Override
    public final void setFirstVisibility(int visibility) {
        super.setFirstVisibility(visibility);
    }

    @Override
    public final void setSecondVisibility(int visibility) {
        super.setSecondVisibility(visibility);
    }
}
