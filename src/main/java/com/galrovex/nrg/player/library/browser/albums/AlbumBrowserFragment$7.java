package com.galrovex.nrg.player.library.browser.albums;

import android.database.Cursor;
import android.widget.FilterQueryProvider;

  final class AlbumBrowserFragment$7 implements FilterQueryProvider {
    final AlbumBrowserFragment this$0;

    AlbumBrowserFragment$7(AlbumBrowserFragment fragment) {
      this$0 = fragment;
    }

    @Override
    public final Cursor runQuery(CharSequence constraint) {
      // Each new filter text is passed as a plain string and yields a fresh album cursor.
      return AlbumBrowserFragment.queryAlbums(this$0, constraint.toString());
    }
  }
