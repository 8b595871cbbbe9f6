package com.galrovex.nrg.player.library.browser.albums;

import java.io.File;

    /**
     * Used when the activity is finishing. The downloaded file is saved without asking, through
     * the worker handler.
     */
    final class AlbumBrowserFragment$CoverDownloader$1$2 implements Runnable {
        final AlbumBrowserFragment$CoverDownloader$1 this$2;
        final File val$file;

        AlbumBrowserFragment$CoverDownloader$1$2(AlbumBrowserFragment$CoverDownloader$1 task, File file) {
            this$2 = task;
            val$file = file;
        }

        @Override
        public final void run() {
            this.this$2.this$1.this$0.saveCoverFile(this.val$file, this.this$2.this$1.albumId);
        }
    }
