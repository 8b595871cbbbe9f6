package com.galrovex.nrg.player.library.browser.albums;

import android.view.View;

  final class AlbumBrowserFragment$AlbumListAdapter$AlbumMenuHolder$5 implements View.OnClickListener {
    final AlbumBrowserFragment.AlbumListAdapter.AlbumMenuHolder val$holder;

    AlbumBrowserFragment$AlbumListAdapter$AlbumMenuHolder$5(AlbumBrowserFragment.AlbumListAdapter.AlbumMenuHolder holder) {
      val$holder = holder;
    }

    @Override
    public final void onClick(View v) {
      // albumId is read at click time, so a holder that has been rebound plays its new album.
      this.val$holder.this$1.this$0.playAlbum(this.val$holder.albumId);
    }
  }
