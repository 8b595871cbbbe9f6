package com.galrovex.nrg.player.library.browser.albums;

  final class AlbumBrowserFragment$1 implements Runnable {
    final AlbumBrowserFragment this$0;

    AlbumBrowserFragment$1(AlbumBrowserFragment fragment) {
      this$0 = fragment;
    }

    @Override
    public final void run() {
      // Preferences and the cache directory are set up before the albums load. The UI refresh is
      // posted only after loading returns.
      AlbumBrowserFragment.loadPreferences(this$0);
      AlbumBrowserFragment.initCacheDir(this$0, this$0.getActivity().getApplicationContext());
      AlbumBrowserFragment.loadAlbums(this$0);
      this$0.postToUi(new AlbumBrowserFragment$1$1(this));
    }
  }
