/*
 * Hands a song's file to another app: an ACTION_SEND intent of audio type carries a file URI of
 * the song's path and its title as the subject, and a chooser titled with the share string lets
 * the user pick the app.
 */
package com.galrovex.nrg.player.dialog.song;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.songs.SongInfo;

import java.io.File;

/**
 * Shares a song's file through the apps that take audio.
 */
public final class SongDialog {
    private final Activity activity;

    public SongDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(SongInfo song) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("audio/*");
        // The stream is a file URI built from the song's path, not a content URI.
        send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(song.getPath())));
        send.putExtra(Intent.EXTRA_SUBJECT, song.getTitle());
        activity.startActivity(Intent.createChooser(send, activity.getResources().getString(R.string.share)));
    }
}
