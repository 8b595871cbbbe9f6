/*
 * Reads and writes color presets and their color rows through the provider URIs in SkinUris.
 * Presets with ids up to 8 are built in: their titles come from skin strings, and their colors can
 * be checked against the skin's color resources. Higher ids are user presets, created from the
 * current colors in ImageUtils. applyPreset saves a preset's colors through SkinController, then
 * fetches the preset and hands a SkinEntry to the callback. queryPresetsAsc and queryPresetsDesc
 * return open cursors that the caller must close; the other methods close theirs.
 */
package com.galrovex.nrg.skins.presets;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.galrovex.nrg.skins.SkinController;
import com.galrovex.nrg.skins.contracts.SkinUris;
import com.galrovex.nrg.skins.utils.Callback;
import com.galrovex.nrg.skins.utils.ImageUtils;

import java.util.ArrayList;

public final class PresetStore {
    private SkinController skinController;
    private Context context;

    /**
     * Same as the constructor; each store builds its own SkinController for string lookups.
     */
    public static PresetStore create(Context context) {
        return new PresetStore(context);
    }

    public PresetStore(Context mContext) {
        this.context = mContext;
        this.skinController = new SkinController();
        skinController.initWithUiPackage(this.context, null);
    }

    public static Cursor queryPresetsDesc(Context context) {
        return queryPresets(context, "DESC");
    }

    public static Cursor queryPresetsAsc(Context context) {
        return queryPresets(context, "ASC");
    }

    /**
     * Leaves out rows titled "---" and sorts by the immutable flag, then by title, both in the
     * given direction: "DESC" becomes "immutable DESC, title DESC".
     */
    private static Cursor queryPresets(Context mContext, String order) {
        return mContext.getContentResolver().query(SkinUris.ColorsPresetUris.colorsPresetUri,
                new String[]{"_id", "title", "immutable"},
                "title != ?", new String[]{"---"},
                String.format("immutable %1$s, title %1$s", order));
    }

    /**
     * Returns null when an id above 8 has no row.
     */
    public final String getPresetTitle(int id) {
        String title = null;
        // Presets up to 8 are built in; their titles come from the skin
        if (id > 8) {
            Cursor query = this.context.getContentResolver().query(SkinUris.ColorsPresetUris.colorsPresetUri,
                    new String[]{"title"},
                    "_id = " + id, null, null);
            if (query.getCount() > 0) {
                query.moveToFirst();
                title = query.getString(0);
            }
            query.close();
        } else {
            // Skin strings are zero-based: id 1 reads colors_preset_0, and id 8 reads
            // colors_preset_7.
            title = skinController.getString2("colors_preset_" + (id - 1));
        }
        return title;
    }

    /**
     * Runs on a new thread and calls back on that thread. The result is true unless a stored color
     * of a built-in preset differs from the matching color resource of the given controller.
     */
    public final void verifyColors(final SkinController backgrounds,
                                   final Callback<Boolean> callback) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                boolean matches;
                Cursor query = context.getContentResolver().query(SkinUris.ColorsUris.colorsUri, new String[]{
                                "preset", "property", "color"},
                        "preset <= 8", null, null);
                if (query != null) {
                    matches = true;
                    if (query.moveToFirst()) {
                        do {
                            // Stored preset ids are one-based, while resource names are
                            // zero-based.
                            int preset = query.getInt(0) - 1;
                            String property;
                            String colorName;
                            switch (query.getInt(1)) {
                                case 0:
                                    property = "background";
                                    break;
                                case 1:
                                    property = "ui";
                                    break;
                                case 2:
                                    property = "text";
                                    break;
                                // Property 3, which holds the background theme written by
                                // createPreset, and any other code get a null property, so the
                                // formatted name ends in "_null".
                                default:
                                    property = null;
                                    break;
                            }
                            Object[] formatArgs = new Object[2];
                            formatArgs[0] = Integer.valueOf(preset);
                            formatArgs[1] = property;
                            // For example, preset 3 with property 1 gives preset_2_ui.
                            colorName = String.format("preset_%1$s_%2$s", formatArgs);
                            // The preset variable is reused here to hold the resource id; an id of
                            // 0 is skipped by the check below.
                            preset = backgrounds.getIdentifier2(colorName, "color");
                            // A built-in preset differs from the skin's own color
                            if (preset != 0 && backgrounds.getSkinResources().getColor(preset) != query.getInt(2)) {
                                matches = false;
                                break;
                            }
                        } while (query.moveToNext());
                    }
                    query.close();
                } else {
                    // A missing cursor counts as a match.
                    matches = true;
                }
                callback.onResult(Boolean.valueOf(matches));
            }
        }).start();
    }

    /**
     * Removes only the preset row; no color rows are deleted here.
     */
    public final void deletePreset(int deletePresetId) {
        context.getContentResolver().delete(SkinUris.ColorsPresetUris.colorsPresetUri, "_id = " + deletePresetId, null);
    }

    /**
     * Expects an exact title match to exist; the first matching id is then applied.
     */
    public final void loadPresetByTitle(String newTitle, Callback<SkinEntry> callback) {
        Cursor query = context.getContentResolver().query(SkinUris.ColorsPresetUris.colorsPresetUri,
                new String[]{"_id"}, "title = ?", new String[]{newTitle}, null);
        query.moveToFirst();
        int i = query.getInt(0);
        query.close();
        applyPreset(i, callback);
    }

    public final void applyPreset(int presetId, Callback<SkinEntry> callback) {
        // Colors are saved before the entry is fetched, so the callback runs only after the save
        // call returns.
        SkinController.savePresetColors(context, presetId);
        fetchPreset(presetId, callback);
    }

    /**
     * The callback runs on the calling thread, and only if the id has a row; otherwise it is never
     * called. The title comes from getPresetTitle, so built-in ids get the skin's string.
     */
    public final void fetchPreset(int presetId, Callback<SkinEntry> callback) {
        Cursor query = context.getContentResolver().query(SkinUris.ColorsPresetUris.colorsPresetUri,
                new String[]{"title"}, "_id = " + presetId, null, null);
        if (query != null) {
            try {
                if (query.moveToFirst()) {
                    String presetTitle = getPresetTitle(presetId);
                    callback.onResult(new SkinEntry(presetId, presetTitle));
                }
            } finally {
                query.close();
            }
        }
    }

    /**
     * Needs an exact title match; a null cursor counts as absent.
     */
    public final boolean presetExists(String presetTitle) {
        boolean exists;
        Cursor query = context.getContentResolver().query(SkinUris.ColorsPresetUris.colorsPresetUri,
                new String[]{"_id"}, "title = ?", new String[]{presetTitle}, null);
        if (query != null) {
            try {
                exists = query.getCount() > 0;
            } finally {
                query.close();
            }
        } else {
            exists = false;
        }
        return exists;
    }

    /**
     * User presets are those whose immutable column holds the string "false", as createPreset
     * writes it. No sort order is requested, and the list is empty when nothing matches or the
     * cursor is null.
     */
    public final ArrayList<String> getUserPresetTitles() {
        ArrayList<String> titles = new ArrayList<>();
        Cursor query = context.getContentResolver().query(SkinUris.ColorsPresetUris.colorsPresetUri,
                new String[]{"title"},
                "immutable = '" + Boolean.FALSE.toString() + "'", null, null);
        if (query != null) {
            try {
                if (query.moveToFirst()) {
                    while (!query.isAfterLast()) {
                        titles.add(query.getString(0));
                        query.moveToNext();
                    }
                }
            } finally {
                query.close();
            }
        }
        return titles;
    }

    /**
     * The preset row is inserted first because its new id, parsed from the last segment of the
     * returned URI (a URI ending in /12 gives 12), goes into the preset column of all four color
     * rows.
     */
    public final int createPreset(String title) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("title", title);
        contentValues.put("immutable", Boolean.FALSE.toString());
        Uri insertedUri = context.getContentResolver().insert(SkinUris.ColorsPresetUris.colorsPresetUri, contentValues);
        int presetId = Integer.parseInt(insertedUri.getLastPathSegment());
        // The property codes match verifyColors: 0 (background) takes the primary color, 1 (ui)
        // the tertiary, 2 (text) the secondary, and 3 stores the background theme id in the color
        // column.
        ContentValues[] colorValues = new ContentValues[4];
        contentValues = new ContentValues();
        contentValues.put("property", Integer.valueOf(0));
        contentValues.put("color", Integer.valueOf(ImageUtils.getPrimaryColor()));
        contentValues.put("preset", Integer.valueOf(presetId));
        colorValues[0] = contentValues;
        contentValues = new ContentValues();
        contentValues.put("property", Integer.valueOf(1));
        contentValues.put("color", Integer.valueOf(ImageUtils.getTertiaryColor()));
        contentValues.put("preset", Integer.valueOf(presetId));
        colorValues[1] = contentValues;
        ContentValues rowValues = new ContentValues();
        rowValues.put("property", Integer.valueOf(2));
        rowValues.put("color", Integer.valueOf(ImageUtils.getSecondaryColor()));
        rowValues.put("preset", Integer.valueOf(presetId));
        colorValues[2] = rowValues;
        rowValues = new ContentValues();
        rowValues.put("property", Integer.valueOf(3));
        rowValues.put("color", Integer.valueOf(ImageUtils.getBackgroundThemeId(this.context)));
        rowValues.put("preset", Integer.valueOf(presetId));
        colorValues[3] = rowValues;
        this.context.getContentResolver().bulkInsert(SkinUris.ColorsUris.colorsUri, colorValues);
        return presetId;
    }
}
