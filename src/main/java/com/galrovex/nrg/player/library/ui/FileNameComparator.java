/*
 * Orders File entries with directories before files, and entries of the same kind by their
 * lower-cased names; for example "ambient" sorts before "Rock".
 */
package com.galrovex.nrg.player.library.ui;

import java.io.File;
import java.util.Comparator;

final class FileNameComparator implements Comparator {
    final ChooseMusicDirActivity activity;

    FileNameComparator(ChooseMusicDirActivity activity) {
        this.activity = activity;
    }

    @Override
    public int compare(Object object1, Object object2) {
        File file1 = (File) object1;
        File file2 = (File) object2;
        if (file1.isDirectory() && file2.isDirectory() || file1.isFile() && file2.isFile()) {
            return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
        } else if (file1.isDirectory()) {
            return -1;
        } else {
            return 1;
        }
    }
}
