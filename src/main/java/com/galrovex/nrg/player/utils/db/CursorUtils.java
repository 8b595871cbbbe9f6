/*
 * Hands a new cursor to a list adapter and does nothing when the adapter is null.
 */
package com.galrovex.nrg.player.utils.db;

import android.database.Cursor;
import android.os.Build;
import android.widget.CursorAdapter;

public final class CursorUtils {
    public static void swapOrChangeCursor(CursorAdapter adapter, Cursor cursor) {
        if (adapter != null) {
            // Above API level 10, swapCursor returns the old cursor without closing it; below
            // that, changeCursor closes the old cursor itself.
            if (Build.VERSION.SDK_INT > 10) adapter.swapCursor(cursor);
            else adapter.changeCursor(cursor);
        }
    }
}
