package com.galrovex.nrg.player.library.browser.albums;

import android.graphics.Bitmap;

  final class AlbumBrowserFragment$11 implements Runnable {
    final AlbumBrowserFragment this$0;
    final Bitmap val$bitmap;
    final String val$artist;
    final String val$album;
    final long val$albumId;

    AlbumBrowserFragment$11(AlbumBrowserFragment fragment, Bitmap bitmap, String artist, String album, long albumId) {
      this$0 = fragment;
      val$bitmap = bitmap;
      val$artist = artist;
      val$album = album;
      val$albumId = albumId;
    }

    @Override
    public final void run() {
      // With no current cover, the fetch starts at once. With one, the user is asked before it is
      // replaced. Note that confirmReplaceCover takes the album before the bitmap.
      if (this.val$bitmap == null)
        AlbumBrowserFragment.fetchCover(this.this$0, this.val$artist, this.val$album, this.val$albumId);
      else
        AlbumBrowserFragment.confirmReplaceCover(this.this$0, this.val$album, this.val$bitmap, this.val$artist, this.val$albumId);
    }
  }
