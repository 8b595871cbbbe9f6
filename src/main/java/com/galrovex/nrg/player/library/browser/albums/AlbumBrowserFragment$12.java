package com.galrovex.nrg.player.library.browser.albums;

import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.utils.ui.dialog.DialogCallback;

  /**
   * Callback for the replace-cover question. Only confirming starts a new fetch for the album.
   */
  final class AlbumBrowserFragment$12 implements DialogCallback {
    final AlbumBrowserFragment this$0;
    final String val$artist;
    final String val$album;
    final long val$albumId;

    AlbumBrowserFragment$12(AlbumBrowserFragment fragment, String artist, String album, long albumId) {
      this$0 = fragment;
      val$artist = artist;
      val$album = album;
      val$albumId = albumId;
    }

    @Override
    public final boolean onConfirm(String action) {
      // The event is logged before the fetch starts, so it is recorded whatever the fetch outcome.
      Analytics.logEvent("replace cover");
      AlbumBrowserFragment.fetchCover(this$0, val$artist, val$album, val$albumId);
      return false;
    }

    @Override
    public final boolean onReject(String action) {
      // Rejecting starts no fetch and leaves the current cover as it is.
      return false;
    }
  }
