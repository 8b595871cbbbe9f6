/*
 * Keeps process-wide records of which paths, names and file/parent pairs have already been
 * handled, in three static string sets that nothing here clears. Callers test with an is-method
 * and record with the matching mark-method. The pair methods join both strings into one key.
 */
package com.galrovex.nrg.player.library.artwork;

import java.util.HashSet;

final class ScanTracker {
    private static long timeoutMillis = 5000L;
    private static HashSet<String> seenPaths = new HashSet();
    private static HashSet<String> seenNames = new HashSet();
    private static HashSet<String> seenPairs = new HashSet();

    public static boolean isPairSeen(String filePath, String parentPath) {
        String pair = seenPath(filePath, parentPath);
        return seenPairs.contains(pair);
    }

    /**
     * The key is filePath + " -- " + parentPath, for example "/a/b.mp3 -- /a". The check and the
     * mark must build it the same way to find each other's entries.
     */
    private static String seenPath(String filePath, String parentPath) {
        StringBuilder sb = new StringBuilder();
        sb.append(filePath);
        sb.append(" -- ");

        sb.append(parentPath);
        return sb.toString();
    }

    public static void markPairSeen(String filePath, String parentPath) {
        String pair = seenPath(filePath, parentPath);
        seenPairs.add(pair);

    }

    public static boolean isPathSeen(String path) {
        return seenPaths.contains(path);
    }

    public static void markPathSeen(String album) {
        seenPaths.add(album);
    }

    public static boolean isNameSeen(String album) {
        return seenNames.contains(album);
    }

    public static void markNameSeen(String album) {
        seenNames.add(album);
    }
}
