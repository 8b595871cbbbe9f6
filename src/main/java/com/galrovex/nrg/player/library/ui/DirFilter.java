/*
 * File filter that the directory listing uses: it keeps only directories that are not hidden, so
 * files never appear in the browser.
 */
package com.galrovex.nrg.player.library.ui;

import java.io.File;
import java.io.FileFilter;

final class DirFilter implements FileFilter {

    final ChooseMusicDirActivity activity;

    DirFilter(ChooseMusicDirActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean accept(File file) {
        return file.isDirectory() && !file.isHidden();
    }
}
