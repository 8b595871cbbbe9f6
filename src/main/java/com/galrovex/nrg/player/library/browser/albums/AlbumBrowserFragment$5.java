package com.galrovex.nrg.player.library.browser.albums;

import android.view.View;

  /**
   * Passes every click to the fragment's action-button handler. The clicked view is not used.
   */
  final class AlbumBrowserFragment$5 implements View.OnClickListener {
    final AlbumBrowserFragment this$0;

    AlbumBrowserFragment$5(AlbumBrowserFragment fragment) {
      this$0 = fragment;
    }

    @Override
    public final void onClick(View v) {
      AlbumBrowserFragment.onActionButtonClick(this.this$0);
    }
  }
