/*
 * Builds a read-only list dialog of file details for a song. Its title is the file name, and it
 * has five rows: path, size, modification date, sample rate and bitrate. Each row is formatted as
 * "name:\nvalue". show just displays the dialog built in the constructor.
 */
package com.galrovex.nrg.player.library.browser.ui.menu;

import android.app.Activity;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.songs.SongInfo;
import com.galrovex.nrg.player.library.system.MediaFileInfo;
import com.galrovex.nrg.player.library.system.SystemMediaManager;
import com.galrovex.nrg.player.utils.ui.dialog.ListDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public final class SongInfoDialog {

    private ListDialog dialog;
    private Activity context;

    public SongInfoDialog(Activity context, SongInfo info) {
        this.context = context;
        dialog = new ListDialog(context);
        dialog.setTitle(new File(info.getPath()).getName());

        new SystemMediaManager();
        MediaFileInfo fileInfo = SystemMediaManager.getFileInfo(info.getPath());

        List<String> items = new ArrayList<String>();
        items.add(formatRow(context.getResources().getString(R.string.nrg_songInfo_path), fileInfo.path));
        // Size is converted from bytes to mebibytes. Example: 5,242,880 bytes gives 5.0.
        items.add(formatRow(context.getResources().getString(R.string.nrg_songInfo_size), String.format(context.getResources().getString(R.string.song_size_format), (float) fileInfo.size / 1024 / 1024)));
        // A missing modification date leaves the value empty rather than failing to format.
        items.add(formatRow(context.getResources().getString(R.string.nrg_songInfo_modifyDate), fileInfo.lastModified == null ? "" : new SimpleDateFormat("dd MMM yyyy, HH:mm").format(fileInfo.lastModified)));
        // Sample rate is converted from Hz to kHz. Example: 44100 gives 44.1.
        items.add(formatRow(context.getResources().getString(R.string.nrg_songInfo_sampleRate), String.format(context.getResources().getString(R.string.song_info_samplerate_format), (float) fileInfo.sampleRate / 1000)));
        items.add(formatRow(context.getResources().getString(R.string.nrg_songInfo_bitrate), String.format(context.getResources().getString(R.string.song_info_bitrate_format), fileInfo.bitrate)));
        dialog.setItems(items.toArray(new String[0]));
    }

    public final void show() {
        dialog.show2();
    }

    /**
     * Example: "Path" and "/music/a.mp3" become "Path:" and "/music/a.mp3" on two lines.
     */
    private static String formatRow(String fieldName, String fieldValue) {
        return String.format("%1$s:\n%2$s", fieldName, fieldValue);
    }
}
