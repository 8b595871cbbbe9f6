package com.galrovex.nrg.player.library.browser.albums;

import android.view.View;

  final class AlbumBrowserFragment$AlbumListAdapter$AlbumMenuHolder$3$1$1 implements View.OnClickListener {
    final AlbumBrowserFragment$AlbumListAdapter$AlbumMenuHolder$3$1 this$4;

    AlbumBrowserFragment$AlbumListAdapter$AlbumMenuHolder$3$1$1(AlbumBrowserFragment$AlbumListAdapter$AlbumMenuHolder$3$1 listener) {
      this$4 = listener;
    }

    @Override
    public final void onClick(View v) {
      // albumId is read when the click happens, so the album currently bound to the holder is the
      // one that plays.
      this.this$4.this$3.this$2.this$1.this$0.playAlbum(this.this$4.this$3.this$2.albumId);
    }
  }
