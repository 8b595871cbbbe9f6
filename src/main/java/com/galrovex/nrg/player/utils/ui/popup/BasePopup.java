/*
 * Drives a list view that pops up and hides as a menu, toggled by clicks on an anchor view and
 * dismissed by touches outside it. The constructor looks up both views by id and wires their
 * listeners. Subclasses either supply the show and hide animations or override show and hide. A
 * touch listener on the list records whether a finger is down inside the popup, and
 * dismissOnOutsideTouch reads that flag, so a gesture that began inside the list does not close
 * it.
 */
package com.galrovex.nrg.player.utils.ui.popup;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galrovex.nrg.skins.SkinController;

/**
 * Base class for popup menus
 */
public abstract class BasePopup {
    protected Activity activity;
    protected Animation hideAnimation;
    protected View anchorView;
    protected ListView listView;
    protected Animation showAnimation;
    protected SkinController skin;
    /**
     * Returns false so the list still handles the event itself; it only tracks press state, and
     * subclasses may also attach it to item views.
     */
    protected View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public final boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touching = true;
                    break;
                case MotionEvent.ACTION_UP:
                    touching = false;
                    break;
            }
            return false;
        }
    };
    /**
     * True between a DOWN and an UP seen by touchListener; while it is set, outside-touch
     * dismissal is skipped.
     */
    private boolean touching;

    public BasePopup(Activity parentActivity, SkinController skinController, int listViewId, int anchorId) {
        skin = skinController;
        activity = parentActivity;
        listView = (ListView) parentActivity.findViewById(listViewId);
        // Either view may be missing from the layout; each one is wired only when it is found.
        if (listView != null) {
            listView.setOnTouchListener(touchListener);
        }

        anchorView = parentActivity.findViewById(anchorId);
        if (anchorView != null) {
            anchorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    toggle();
                }
            });
        }
    }

    public final ListAdapter getAdapter() {
        return listView.getAdapter();
    }

    public final boolean isShowing() {
        // Reads listView without a null check, so it needs the list to exist.
        return listView.getVisibility() == View.VISIBLE;
    }

    public final void dismissOnOutsideTouch(MotionEvent motionEvent) {
        // Acts only on DOWN or UP, and only while the anchor is not pressed, so a tap on the
        // anchor is left to its own click toggle instead of counting as an outside touch.
        if (((anchorView != null && !anchorView.isPressed()) || anchorView == null) &&
                (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_DOWN)) {
            if (isShowing() && !touching) {
                int evX = (int) motionEvent.getX();
                int evY = (int) motionEvent.getY();

                int[] loc = new int[2];
                listView.getLocationOnScreen(loc);

                int menuX = loc[0];
                int menuY = loc[1];

                // Example: the list is at screen position (100, 200), 300 wide and 400 high; an
                // event at (450, 250) is past 400 on x, so it counts as outside and the popup
                // hides.
                boolean xOutside = evX < menuX || evX > menuX + listView.getWidth();
                boolean yOutside = evY < menuY || evY > menuY + listView.getHeight();

                if (xOutside || yOutside) {
                    hideIfShowing();
                    // Rewriting the action to CANCEL lets the caller keep dispatching the same
                    // event without it acting as a press on the views underneath.
                    motionEvent.setAction(MotionEvent.ACTION_CANCEL);
                }
            }
        }
    }

    public final View getAnchor() {
        return anchorView;
    }

    public final void toggle() {
        if (listView != null && listView.getVisibility() == View.VISIBLE) {
            hide();
        } else {
            show();
        }
    }

    public final void hideIfShowing() {
        if (listView != null && listView.getVisibility() == View.VISIBLE) {
            hide();
        }
    }

    public final void showIfHidden() {
        if (listView != null && listView.getVisibility() != View.VISIBLE) {
            show();
        }
    }

    protected void show() {
        // Requires the subclass to have set showAnimation and hideAnimation; the animation is
        // started and attached before the visibility change.
        showAnimation.start();
        listView.setAnimation(showAnimation);
        listView.setVisibility(View.VISIBLE);
    }

    protected void hide() {
        hideAnimation.start();
        listView.setAnimation(hideAnimation);
        listView.setVisibility(View.INVISIBLE);
    }
}
