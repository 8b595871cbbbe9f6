/*
 * Builds a popup list over a cursor adapter whose first row shows the current selection, opened
 * from a floating button. The create factory configures the adapter, constructs the popup through
 * the base class and wires item clicks. Tapping the selected row reports to the selection
 * listener, and any other row reports its id to the item listener; both first hide the menu. Show
 * and hide switch visibility directly, without the base animations.
 */
package com.galrovex.nrg.player.utils.ui.popup;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.galrovex.nrg.player.utils.ui.adapter.CursorListAdapter;
import com.galrovex.nrg.player.utils.ui.dialog.DialogCallback;
import com.galrovex.nrg.skins.SkinController;

/**
 * List popup attached to a floating button; its first item shows the current selection
 */
public final class FloatMenu extends BasePopup {

    /**
     * Set once in the constructor and attached to the list there, so the list and the click
     * handler read the same adapter.
     */
    CursorListAdapter adapter;

    DialogCallback selectionListener;

    /**
     * Receives touch events after the popup has checked them for outside touches
     */
    public interface TouchInterceptor {
        boolean intercept(MotionEvent motionEvent);
    }

    private FloatMenu(Activity parentActivity, SkinController skinController, int listViewId, int anchorId,
                      CursorListAdapter adapter)
    {
       super(parentActivity, skinController, listViewId, anchorId);

        this.adapter = adapter;
        listView.setAdapter(adapter);
    }

    @Override
    protected final void show() {
        // Overrides the base show, so no animation plays here.
        listView.setVisibility(AbsListView.VISIBLE);
        // scroll bar stays hidden until the user scrolls for the first time
        listView.setVerticalScrollBarEnabled(false);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public final void onScrollStateChanged(AbsListView view, int scrollState) {
                listView.setVerticalScrollBarEnabled(true);
                // Unregistering after the first scroll state change makes this a one-time switch;
                // the next show installs a fresh listener and disables the bar again.
                listView.setOnScrollListener(null);
            }

            @Override
            public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

        });

        // Jumps to the last row each time the menu opens.
        listView.setSelection(adapter.getCount() - 1);
    }

    @Override
    protected final void hide() {
        listView.setVisibility(AbsListView.INVISIBLE);
    }

    /**
     * Utility method for hiding popup on outside touches
     */
    public static boolean dispatchTouch(BasePopup menu, MotionEvent motionEvent, TouchInterceptor interceptor) {
        // menu may be null, in which case the event goes straight to interceptor; interceptor must
        // be non-null, and it may receive an event that dismissOnOutsideTouch has already turned
        // into a cancel.
        if (menu != null) {
            menu.dismissOnOutsideTouch(motionEvent);
        }
        return interceptor.intercept(motionEvent);
    }

    public static FloatMenu create(Activity parentActivity, SkinController skinController,
                                   CursorListAdapter adapter, DialogCallback itemClickListener,
                                   DialogCallback selectionListener, int selectedItemColumnIndex)
    {
        final int listViewId = skinController.getIdResource("float_menu");
        final int anchorId = skinController.getIdResource("float_button");

        // The adapter is configured and refreshed before the constructor attaches it to the list.
        adapter.setMode(2);

        // selectedItemColumnIndex is used here as a string resource id; the resolved text becomes
        // the adapter's selected title.
        String selectedTitle = parentActivity.getResources().getString(selectedItemColumnIndex);
        adapter.setSelectedTitle(selectedTitle);

        adapter.setFirstItemLayout(skinController.getLayoutResource("float_menu_item_first"));
        adapter.refresh();

        final FloatMenu menu = new FloatMenu(parentActivity, skinController, listViewId, anchorId, adapter);

        menu.adapter.setItemCallback(itemClickListener);

        menu.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int pos, long id) {
                menu.hideIfShowing();
                if(menu.adapter.isSelectedItem(pos)) {
                    // The selected row reports an empty string; every other row passes its adapter
                    // row id as text.
                    menu.selectionListener.onConfirm("");
                } else {
                    itemClickListener.onConfirm(String.valueOf(id));
                }

            }
        });

        // Assigned after the click handler is created but before create returns, so it is in place
        // before any click can arrive.
        menu.selectionListener = selectionListener;

        return menu;
    }



}
