/*
 * Orders Files for directory listings. Directories come first and files second, and entries that
 * are neither come last. Within each group, entries are ordered by name, ignoring case.
 */
package com.galrovex.nrg.player.library.browser.file;

import java.io.File;
import java.util.Comparator;

/**
 * Filesystem object comparator. Puts directories before files, then
 * compares two filesystem objects by name.
 */
final class NameComparator implements Comparator {

    final FileBrowser fileBrowser;

    NameComparator(FileBrowser fb) {
        fileBrowser = fb;
    }

    @Override
    public int compare(Object a, Object b) {
        int result;
        File file1 = (File) a;
        File file2 = (File) b;

        if ((file1.isDirectory() && file2.isDirectory()) ||
            (file1.isFile() && file2.isFile())) {
            result = compareNames(file1, file2);
        } else if (file1.isDirectory() && file2.isFile()) {
            result = -1;
        } else if (file2.isDirectory() && file1.isFile()) {
            result = 1;
        } else {
            // Here at least one side is neither a directory nor a file, for example a path that no
            // longer exists. The side that is one of those sorts first, and two such entries fall
            // back to name order.
            if (file1.isDirectory() || file1.isFile()) {
                result = -1;
            } else if (file2.isDirectory() || file2.isFile()) {
                result = 1;
            } else {
                result = compareNames(file1, file2);
            }
        }

        return result;
    }

    private static int compareNames(File file1, File file2) {
        // Compares only the last path component, so same-named entries from different folders
        // count as equal.
        return file1.getName().compareToIgnoreCase(file2.getName());
    }

}
