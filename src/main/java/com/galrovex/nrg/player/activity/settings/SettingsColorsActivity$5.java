/*
 * Worker-thread body of a background import: finds or creates the background row for the path and
 * repeat mode, makes that row the current background, then posts the UI tail. The same path
 * imported once repeated and once full screen yields two separate rows.
 */
package com.galrovex.nrg.player.activity.settings;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.galrovex.nrg.player.db.BackgroundContract;
import com.galrovex.nrg.player.ui.dialog.ActionListener;
import com.galrovex.nrg.player.ui.dialog.ProgressDialog;
import com.galrovex.nrg.player.utils.Analytics;
import com.galrovex.nrg.skins.utils.ImageUtils;

import java.io.File;

final class SettingsColorsActivity$5
  implements Runnable
{
    SettingsColorsActivity$5(final String path,final Activity activity,final boolean repeat,final ActionListener callback,final ProgressDialog progressDialog) {
      this.path = path;this.activity = activity;this.repeat = repeat;this.callback = callback;this.progressDialog = progressDialog;
     }
  
    @Override
    public void run()
    {
          File file = new File(path);
          // Repeat is stored and matched as the strings "true" or "false", not as 0 or 1.
          Cursor cursor = activity.getContentResolver().query(BackgroundContract.CONTENT_URI,
                  new String[]{"_id", "repeat"}, "path=? and repeat=?",
                  new String[]{path, repeat ? "true" : "false"}, null);
        String id;
        if (cursor.getCount() == 0) {
            ContentValues contentValues = new ContentValues();
            // New rows take the file name as their title: importing /x/bg.png in full-screen mode
            // with no match inserts title bg.png, repeat "false", immutable 0.
            contentValues.put("title", file.getName());
            contentValues.put("path", path);
            contentValues.put("repeat", repeat ? "true" : "false");
            contentValues.put("immutable", 0);
            Uri uri = activity.getContentResolver()
                    .insert(BackgroundContract.CONTENT_URI, contentValues);
            // The new row id comes from the last segment of the URI returned by insert.
            id = uri.getLastPathSegment();
            Analytics.trackEvent(activity, "Background", "create new",
                    repeat ? "repeat" : "fullscreen", 0);
        } else {
            cursor.moveToFirst();
            // When several rows match, the first one's id is used.
            id = cursor.getString(0);
        }
        cursor.close();
        ImageUtils.setBackground(activity, id);

        activity.runOnUiThread(new SettingsColorsActivity$5$1(this));
    }

    final String path;
    final Activity activity;
    final boolean repeat;
    final ActionListener callback;
    final ProgressDialog progressDialog;
}
