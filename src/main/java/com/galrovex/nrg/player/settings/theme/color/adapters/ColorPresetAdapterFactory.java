/*
 * Builds list adapters over color presets kept in PresetStore. Both public methods share
 * buildAdapter and differ only in the CursorSource they pass, descending or ascending preset
 * order, and in the layout used. Each adapter gets eight preset names from the skin's strings. Its
 * delete callback removes the preset and queries the same source again, and it supplies no icons.
 */
package com.galrovex.nrg.player.settings.theme.color.adapters;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.galrovex.nrg.player.NrgApplication;
import com.galrovex.nrg.player.utils.ui.adapter.CursorListAdapter;
import com.galrovex.nrg.skins.SkinController;
import com.galrovex.nrg.skins.presets.PresetStore;

import java.util.ArrayList;

public final class ColorPresetAdapterFactory {

    public static CursorListAdapter createPresetAdapter(final Activity activity, final SkinController skinController,
                                                    final String layout) {

        // Presets newest-first by descending order, with a layout name chosen by the caller.
        return buildAdapter(activity, skinController, new PresetCursorSource(activity), layout);
    }

    public static CursorListAdapter createSkinAdapter(final Activity activity, final SkinController skinController) {

        // Ascending preset order with the fixed edit-buttons layout.
        return buildAdapter(activity, skinController, new SkinCursorSource(activity), "spinner_item_edit_buttons");
    }

    private static CursorListAdapter buildAdapter(final Activity activity, final SkinController skinController,
                                                  final CursorSource source, final String layout) {

        // The layout name is resolved through the skin controller, so the given name must exist in
        // the current skin.
        int resourceId = skinController.getLayoutResource(layout);

        final CursorListAdapter adapter = new CursorListAdapter(activity, skinController,
                resourceId, source.queryCursor(), new String[]{"title"}, new int[]{skinController
                .getIdResource("title")});

        // Names for preset indices 0 through 7, read from the skin's strings "colors_preset_0" to
        // "colors_preset_7" in that order.
        ArrayList<String> presetsColorNames = new ArrayList<String>();
        presetsColorNames.add(skinController.getString2("colors_preset_0"));
        presetsColorNames.add(skinController.getString2("colors_preset_1"));
        presetsColorNames.add(skinController.getString2("colors_preset_2"));
        presetsColorNames.add(skinController.getString2("colors_preset_3"));
        presetsColorNames.add(skinController.getString2("colors_preset_4"));
        presetsColorNames.add(skinController.getString2("colors_preset_5"));
        presetsColorNames.add(skinController.getString2("colors_preset_6"));
        presetsColorNames.add(skinController.getString2("colors_preset_7"));
        adapter.setItems(presetsColorNames);

        adapter.setCallbacks(new CursorListAdapter.Callbacks() {
            @Override
            public final void onDeleteItem(int id) {
                PresetStore.create(NrgApplication.getAppContext()).deletePreset(id);
                // Querying the same source again keeps the order the adapter was built with after
                // the swap.
                adapter.swapCursor(source.queryCursor());
            }
            @Override
            public final Drawable getIcon(String key) {
                // Presets have no icons.
                return null;
            }
        });

        return adapter;
    }

    private static final class PresetCursorSource extends CursorSource {
        public PresetCursorSource(Activity activity) {
            super(activity);
        }

        @Override
        public final Cursor queryCursor() {
            return PresetStore.queryPresetsDesc(activity);
        }
    }

    private static final class SkinCursorSource extends CursorSource {
        public SkinCursorSource(Activity activity) {
            super(activity);
        }

        @Override
        public final Cursor queryCursor() {
            return PresetStore.queryPresetsAsc(activity);
        }
    }

    /**
     * Wraps the query that gives an adapter its cursor, so buildAdapter and the delete callback
     * both read rows the same way.
     */
    private static abstract class CursorSource {
        protected Activity activity;
        protected PresetStore skinCursors;

        public CursorSource(Activity activity) {
            this.activity = activity;
            skinCursors = PresetStore.create(activity);
        }

        public abstract Cursor queryCursor();
    }
}
