package com.galrovex.nrg.player.library.browser.albums;

  final class AlbumBrowserFragment$1$1 implements Runnable {
    final AlbumBrowserFragment$1 this$1;

    AlbumBrowserFragment$1$1(AlbumBrowserFragment$1 task) {
      this$1 = task;
    }

    @Override
    public final void run() {
      // The refresh runs before the scroll position is restored, so the position applies to the
      // freshly loaded list.
      AlbumBrowserFragment.refreshAdapter(this$1.this$0);
      AlbumBrowserFragment.restoreScrollPosition(this$1.this$0);
    }
  }
