/*
 * Builds an options popup from integer item ids. Per-item title and icon resources are kept in
 * lists parallel to the id list, and click listeners in a map keyed by id. Items come from the
 * constructor and addItems, and setItemTitle, setItemIcon and removeItem edit them by id. When
 * view setup is not deferred, the constructor picks animations, background and placement by
 * whether an anchor id was given. It then attaches an adapter that renders the lists and routes
 * each row click, after hiding the menu, to the listener registered for that row's id.
 */
package com.galrovex.nrg.player.utils.ui.popup;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrovex.nrg.skins.SkinController;

import java.util.ArrayList;
import java.util.HashMap;

public final class OptionsMenu extends BasePopup {

    private HashMap<Integer, View.OnClickListener> clickListeners = new HashMap<Integer, View.OnClickListener>();
    /**
     * itemIds, titleIds and iconIds share indexes; titleIds and iconIds can be shorter than
     * itemIds, and removeItem and the lookup helpers allow for that.
     */
    private ArrayList<Integer> itemIds = new ArrayList<Integer>();
    private ArrayList<Integer> titleIds = new ArrayList<Integer>();
    private ArrayList<Integer> iconIds = new ArrayList<Integer>();
    /**
     * Title and icon arrays from the constructor; insertItems reads them by each item's position
     * in the array it is given.
     */
    private int[] titleResIds = new int[]{};
    private int[] iconResIds = new int[]{};
    /**
     * Holds initHeavyViews; when true, the view setup below is skipped and title or icon changes
     * do not redraw the list.
     */
    private boolean deferSetup;

	public OptionsMenu(Activity parentActivity, SkinController skinController, int listViewId, int anchorId, int[] titleResIds, int[] iconResIds, boolean initHeavyViews, int... items) {
        super(parentActivity, skinController, listViewId, anchorId);
        this.iconResIds = iconResIds;
        this.titleResIds = titleResIds;
        deferSetup = initHeavyViews;

        insertItems(items);

        if (!initHeavyViews) {

            // A zero anchor id selects the bottom-aligned layout with the plain animations and
            // background; any other id selects the "_up" variants aligned to the right.
            boolean withAnchor = anchorId != 0;

            anchorView.setVisibility(withAnchor ? View.VISIBLE : View.GONE);

            String enter = withAnchor ? "options_panel_enter_up" : "options_panel_enter";
            String exit  = withAnchor ? "options_panel_exit_up" : "options_panel_exit";

            showAnimation = skinController.loadAnimation(enter);
            hideAnimation = skinController.loadAnimation(exit);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
            int backgroundId;
            if (withAnchor) {
                backgroundId = skinController.getDrawableResource("bg_option_menu_up");
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else {
                backgroundId = skinController.getDrawableResource("bg_option_menu");
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                }
                listView.setLayoutParams(params);
            }

            listView.setBackgroundResource(backgroundId);

            listView.setAdapter(new MenuAdapter(skinController.getSkinContext()));

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public final void onItemClick(AdapterView<?> arg0, View view, int pos, long id) {
                    hideIfShowing();
                    // The row id comes from MenuAdapter.getItemId, which returns the item id at
                    // that position, so the lookup uses the same key as setItemClickListener; the
                    // listener receives a null view.
                    View.OnClickListener listener = clickListeners.get((int) id);
                    if (listener != null) {
                        listener.onClick(null);
                    }
                }
            });
        }

    }

    private void insertItems(int[] items) {
        // Example: items {5, 7, 5} with titles {a, b}: 5 gets a, 7 gets b, and the repeated 5 is
        // skipped. Titles are taken by position in items, not in itemIds, so a skipped duplicate
        // does not shift later titles; a missing entry becomes 0.
        for (int i = 0; i < items.length; i++) {
            int item =  items[i];
            if (!itemIds.contains(item)) {
                itemIds.add(item);
                titleIds.add(titleResIds != null && titleResIds.length > i ? titleResIds[i] : 0);
                iconIds.add(iconResIds   != null && iconResIds.length  > i ? iconResIds[i] : 0);
            }
        }
    }

    public void addItems(int... items) {
        // The constructor's titles and icons belong to its own items; a later item has none until
        // setItemTitle and setItemIcon give it its own.
        titleResIds = iconResIds = null;
        insertItems(items);
    }

    public void setItemClickListener(int id, View.OnClickListener clickListener) {
        clickListeners.put(id, clickListener);
    }

    public View.OnClickListener getItemClickListener(int id) {
        return clickListeners.get(id);
    }

    public void removeItem(int id) {
        // indexOf boxes id and compares by value; remove(index) then takes the int overload, so it
        // removes by position and not by value.
        int index = itemIds.indexOf(id);

        if (index >= 0) {
            itemIds.remove(index);
            // The size checks cover items whose title or icon was never added.
            if (index < titleIds.size()) {
                titleIds.remove(index);
            }
            if (index < iconIds.size()) {
                iconIds.remove(index);
            }
       }
    }

    public void setItemTitle(int id, int titleRes) {
        int index = itemIds.indexOf(id);
        // An unknown id is appended as a new item, so this method can also add items.
        if (index == -1) {
            itemIds.add(id);
            index = itemIds.size() - 1;
        }
        // When titleIds has no entry at index yet, the title is appended to the end.
        if (titleIds.size() <= index) {
            titleIds.add(titleRes);
        } else {
            titleIds.set(index, titleRes);
        }

        // With setup deferred, this class has attached no adapter, so there is nothing to redraw.
        if (!deferSetup) {
            listView.invalidateViews();
        }
    }

    public void setItemIcon(int id, int iconRes) {
        int index = itemIds.indexOf(id);
        if (index == -1) {
            itemIds.add(id);
            index = itemIds.size() - 1;
        }
        if (iconIds.size() <= index) {
            iconIds.add(iconRes);
        } else {
            iconIds.set(index, iconRes);
        }

        if (!deferSetup) {
            listView.invalidateViews();
        }
    }

    public int[] getItemIds() {
        int[] ids = new int[itemIds.size()];
        for (int i = 0; i < itemIds.size(); i++) {
            ids[i] = itemIds.get(i);
        }
        return ids;
    }

    public int[] getTitleIds() {
        int[] ids = new int[titleIds.size()];
        for (int i = 0; i < titleIds.size(); i++) {
            ids[i] = titleAt(i);
        }
        return ids;
    }

    public int[] getIconIds() {
        int[] ids = new int[iconIds.size()];
        for (int i = 0; i < iconIds.size(); i++) {
            ids[i] = iconAt(i);
        }
        return ids;
    }

    /**
     * A position past the end of iconIds falls back to the first icon; for example, with three
     * titles and one icon, rows 1 and 2 reuse row 0's icon.
     */
    private Integer iconAt(int i) {
        return i < iconIds.size() ? iconIds.get(i) : iconIds.get(0);
    }

    private Integer titleAt(int i) {
        return i < titleIds.size() ? titleIds.get(i) : titleIds.get(0);
    }

    /**
     * Adapts the parallel lists to the list view: the row count follows titleIds, the row id
     * follows itemIds, and getView resolves each row's text and icon.
     */
    private final class MenuAdapter extends ArrayAdapter {

        public MenuAdapter(Context context) {
            // Backed by titleIds itself; the layout and the text view id are both looked up under
            // "menu_item" in the skin.
            super(context, skin.getLayoutResource("menu_item"), skin.getIdResource("menu_item"), titleIds);
        }

        @Override
        public final Object getItem(int position) {
            return titleAt(position);
        }

        @Override
        public final long getItemId(int position) {
            return itemIds.get(position);
        }

        @Override
        public final int getCount() {
            return titleIds.size();
        }

        public final View getView(int position, View convertView, ViewGroup parent) {
            // super.getView fills the text view with the Integer's own text, and the next lines
            // replace it with the resolved string.
            View view = super.getView(position, convertView, parent);

            TextView titleView         = (TextView) view.findViewById(skin.getIdResource("menu_item"));
            ImageView iconView         = (ImageView) view.findViewById(skin.getIdResource("menu_icon"));

            // Strings are resolved through the skin's own context, while the adapter was built
            // with its skin context.
            titleView.setText(skin.getOwnContext().getString(titleAt(position)));
            // A layout without a "menu_icon" view shows the icon as a left drawable on the title
            // instead.
            if (iconView != null) {
                iconView.setImageResource(iconAt(position));
            } else {
                titleView.setCompoundDrawablesWithIntrinsicBounds(iconAt(position), 0, 0, 0);
            }
            // Each title gets the base touch listener, so touches on rows count as inside the
            // popup and dismissOnOutsideTouch leaves them alone.
            titleView.setOnTouchListener(touchListener);

            return view;
        }
    }
}
