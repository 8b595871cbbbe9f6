package com.galrovex.nrg.player.library.browser.albums;

import android.content.Intent;

import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.utils.ui.dialog.DialogCallback;

import java.util.ArrayList;

  /**
   * Callback for picking a cover source. The chosen label is matched by its position in
   * val$options.
   */
  final class AlbumBrowserFragment$2 implements DialogCallback {
    final AlbumBrowserFragment this$0;
    final ArrayList val$options;
    final long val$albumId;
    final String val$artist;
    final String val$album;

    AlbumBrowserFragment$2(AlbumBrowserFragment fragment, ArrayList options, long albumId, String artist, String album) {
      this$0 = fragment;
      val$options = options;
      val$albumId = albumId;
      val$artist = artist;
      val$album = album;
    }

    @Override
    public final boolean onConfirm(String action) {
      Analytics.logEvent("set cover");
      // Index 0 downloads from the internet and index 1 picks a local image. A label missing from
      // the list gives -1 and does nothing.
      switch (this.val$options.indexOf(action)) {
      case 0:
        this.this$0.new CoverDownloader(this.val$albumId, this.val$artist, this.val$album)
          .start("");
        Analytics.logEvent("internet");
        break;
      case 1:
        // The album id is stored before the picker opens, because the result arrives later under
        // request code 104.
        this.this$0.pendingAlbumId = this.val$albumId;
        Intent intent = this.this$0.createPickImageIntent();
        // With no intent, nothing starts and the "local" event is not logged.
        if (intent != null) {
          this.this$0.startActivityForResult(intent, 104);
          Analytics.logEvent("local");
        }
        break;
      }
      return false;
    }

    @Override
    public final boolean onReject(String action) {
      return false;
    }
  }
