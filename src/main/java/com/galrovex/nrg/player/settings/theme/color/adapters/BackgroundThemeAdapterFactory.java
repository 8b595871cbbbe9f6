/*
 * Builds a list adapter over the background-theme rows of MusicContract.BackgroundThemes, sorted
 * with immutable rows first and then by title. The adapter gets edit buttons, a create item, and
 * extra repeat and stretch items. Deleting an item removes its image file if the file name starts
 * with "background_", deletes the row, then queries again and swaps in the new cursor. Icons are
 * square bitmaps drawn by the skin controller at the spinner icon size.
 */
package com.galrovex.nrg.player.settings.theme.color.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.db.MusicContract;
import com.galrovex.nrg.player.utils.ui.adapter.CursorListAdapter;
import com.galrovex.nrg.skins.SkinController;
import com.galrovex.nrg.skins.ui.SkinBitmapDrawable;

import java.io.File;

public final class BackgroundThemeAdapterFactory {

    public static CursorListAdapter createBackgroundThemeAdapter(final Activity activity,
            final SkinController skinController) {

        // The same query object supplies the first cursor and each new cursor after a delete, so
        // both use the same columns and order.
        final BackgroundThemeCursorQuery query = new BackgroundThemeCursorQuery(activity);
        final CursorListAdapter adapter = new CursorListAdapter(activity, skinController,
                skinController.getLayoutResource("spinner_item_edit_buttons"), query
                .queryBackgroundThemes(), new String[]{"title"}, new int[]{skinController
                .getIdResource("title")});
        adapter.enableEditButtons();
        adapter.setEditLayout(skinController.getLayoutResource("spinner_item_edit_buttons"));
        // Mode 1 and an empty label are passed as they stand to CursorListAdapter.
        adapter.setMode(1);
        adapter.setEmptyLabel("");
        adapter.setCreateLabel(activity.getResources().getString(R.string.create_new));
        adapter.enableCreateItem();
        adapter.addRepeatItem(activity.getResources().getString(R.string.background_theme_repeat));
        adapter.addStretchItem(activity.getResources().getString(R.string.background_theme_stretch));
        // Dimension converted to whole pixels, used as both width and height of each icon bitmap.
        final int iconSize = (int) activity.getResources().getDimension(R.dimen.spinner_item_icon_size);
        adapter.setCallbacks(new CursorListAdapter.Callbacks() {
            @Override
            public final void onDeleteItem(int id) {
                String path = null;
                // The path is read before the row is deleted, since it cannot be looked up
                // afterwards.
                Cursor c = activity.getContentResolver().query(MusicContract.BackgroundThemes.CONTENT_URI,
                        new String[] { "path" },
                        "_id = " + id, null, null);

                if (c != null) {
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        path = c.getString(0);
                        File file = path == null ? null : new File(path);
                        // Only files whose name starts with "background_" are removed; rows
                        // without a path or with other file names keep their files.
                        if (file != null && file.getName().startsWith("background_")) {
                            try {
                                file.delete();
                            } catch (Exception e) {
                                Logger.errorWithThrowable("NRG::BackgroundThemeListadapterFactory", "fail delete background", e);
                            }
                        }
                    }
                    // The cursor is closed whether or not it had a row.
                    c.close();
                }

                // The row is deleted even when no cursor or no path was found.
                activity.getContentResolver().delete(MusicContract.BackgroundThemes.CONTENT_URI,
                        "_id = " + id, null);
                Cursor newCursor = query.queryBackgroundThemes();
                adapter.swapCursor(newCursor);
            }

            @Override
            public final Drawable getIcon(String key) {
                Bitmap bitmap = skinController.createBackgroundBitmap(iconSize, iconSize, key);
                // A null bitmap gives no icon rather than an empty drawable.
                return bitmap == null ? null : new SkinBitmapDrawable(bitmap);
            }
        });

        return adapter;
    }

    private static final class BackgroundThemeCursorQuery {

        private Context context;

        public BackgroundThemeCursorQuery(Context context) {
            this.context = context;
        }

        /**
         * Columns _id, title, immutable, repeat and path; immutable ASC puts rows with the lower
         * immutable value before the others.
         */
        public final Cursor queryBackgroundThemes() {
            return context.getContentResolver().query(MusicContract.BackgroundThemes.CONTENT_URI,
                    new String[]{"_id", "title", "immutable", "repeat", "path"}, null, null,
                    "immutable ASC, title ASC");
        }
    }
}
