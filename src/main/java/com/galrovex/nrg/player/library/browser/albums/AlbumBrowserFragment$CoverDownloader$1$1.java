package com.galrovex.nrg.player.library.browser.albums;

import android.app.Activity;

import com.galrovex.nrg.player.utils.ui.dialog.DialogCallback;

import java.io.File;

    /**
     * Save confirmation for a downloaded cover. Confirming stores the file for the album captured
     * in the downloader.
     */
    final class AlbumBrowserFragment$CoverDownloader$1$1 implements DialogCallback {
        final AlbumBrowserFragment$CoverDownloader$1 this$2;
        final Activity val$activity;
        final File val$file;

        AlbumBrowserFragment$CoverDownloader$1$1(AlbumBrowserFragment$CoverDownloader$1 task, Activity activity, File file) {
            this$2 = task;
            val$activity = activity;
            val$file = file;
        }

        @Override
        public final boolean onReject(String action) {
            return false;
        }

        @Override
        public final boolean onConfirm(String action) {
            // The save uses the activity captured when the dialog was built.
            AlbumBrowserFragment.saveCover(this.this$2.this$1.this$0, this.val$activity, this.val$file, this.this$2.this$1
                    .albumId);
            return true;
        }
    }
