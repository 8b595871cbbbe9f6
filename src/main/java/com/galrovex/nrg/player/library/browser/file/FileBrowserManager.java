/*
 * Holds the library browser's navigation and selection state. This covers the current directory, a
 * back stack of previous directories saved to preferences, and a list of selected song paths.
 * Alongside that list sits parentCounts, which counts for every ancestor directory how many
 * selected files lie beneath it. Listing and filtering go through FileBrowser and SongDatabase.
 * collectMusicFiles and addFileWithParents add to the selection and raise the counts;
 * removeFilesRecursively and removeFileWithParents lower them and drop entries that reach zero.
 * rebuildParentCounts recomputes them from a path list. A separate set of pending paths, guarded
 * by its own lock, drives the idle flag for background work.
 */
package com.galrovex.nrg.player.library.browser.file;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.songs.AudioFileFilter;
import com.galrovex.nrg.player.library.songs.SongDatabase;
import com.galrovex.nrg.player.utils.AndroidUtils;
import com.galrovex.nrg.player.utils.Logger;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FileBrowserManager {

    private Context context;
    private SongDatabase musicLibrary;
    private FileBrowser fileBrowser;
    private String currentDir;

    /**
     * Canonical directory path mapped to the number of selected files under it at any depth; a key
     * is present only while its count is above zero.
     */
    private final HashMap<String, Integer> parentCounts = new HashMap<>();
    /**
     * Used as the lock for itself and for every write to idle; duplicates are allowed.
     */
    private final ArrayList<String> pendingPaths = new ArrayList<>();

    /**
     * Back stack: pushPreviousDir and saveState append, and popPreviousDir takes from the end.
     */
    private final ArrayList<String> previousDirs = new ArrayList<>();

    private String whereClause;
    private String[] musicDirs = new String[0];
    private ArrayList<File> musicDirFiles = new ArrayList<>();

    /**
     * Written only under the pendingPaths lock; volatile so other threads can read it without the
     * lock.
     */
    public volatile boolean idle = true;

    public FileBrowserManager(Context context) {
        this.context = context;
        musicLibrary = SongDatabase.create(context);
        fileBrowser = new FileBrowser(context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        musicDirs = loadMusicDirs(context, prefs);
        musicDirFiles = toFiles(musicDirs);
        if (musicDirs.length > 0)
            whereClause = buildWhereClause(musicDirs);

        // The back stack is restored here, so it exists before getStartDir may clear it.
        loadPreviousDirs(context);
    }

    private void loadPreviousDirs(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String str = prefs.getString("previous dirs", null);
        if (!TextUtils.isEmpty(str)) {
            // Matches the "--;--" separator that saveState writes.
            String[] dirs = str.split("--;--");
            for (String dir : dirs)
                previousDirs.add(dir);
        }
    }

    private static ArrayList<File> toFiles(String[] dirs) {
        ArrayList<File> result = new ArrayList<>();
        for (String dir : dirs) {
            result.add(new File(dir));
        }
        return result;
    }

    private static String[] loadMusicDirs(Context context, SharedPreferences prefs) {
        String[] dirs = new String[0];
        String list = prefs.getString(context.getResources().getString(R.string.music_dirs_list), "");
        String[] musicDirs = list.split("--;--");
        // An unset preference splits to {""}, which is reported as no music dirs.
        if (musicDirs.length > 0 && !musicDirs[0].equals(""))
            dirs = musicDirs;
        return dirs;
    }

    public final String getStartDir() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // "/sdcard" is the default; FileBrowser maps it to the storage path when listing.
        String startDir = prefs.getString(context.getResources().getString(R.string.last_dir_in_lib), "/sdcard");

        // if external storage isn't available, move to the root folder
        if (!AndroidUtils.isExternalStorageAvailable()) {
            startDir = "/";
            previousDirs.clear();
        }

        // if the last dir is outside of root music dirs, ignore it
        if (!"/--MUSIC--ROOT--DIR--".equals(startDir)) {
            // With no music dirs configured, any start dir counts as inside. Otherwise the same
            // two-way prefix test as FileBrowser.isInMusicDirs applies. For example,
            // "/sdcard/Movies" with the single dir "/sdcard/Music/" becomes "/sdcard/Music/", but
            // with two dirs it becomes the pseudo-root.
            boolean inMusicDir = musicDirs.length == 0;
            String curDir = startDir + "/";
            for (String dir : musicDirs) {
                if (curDir.startsWith(dir) || dir.startsWith(curDir)) {
                    inMusicDir = true;
                    break;
                }
            }
            if (!inMusicDir) {
                startDir = musicDirs.length > 1 ? "/--MUSIC--ROOT--DIR--" : musicDirs[0];
                previousDirs.clear();
            }
        }

        // A last check sends a missing or vanished directory to the pseudo-root. Each replacement
        // of the start dir clears the back stack, so popPreviousDir can't return entries from the
        // discarded location.
        if (startDir == null || (!"/--MUSIC--ROOT--DIR--".equals(startDir) && !new File(startDir).exists())) {
            startDir = "/--MUSIC--ROOT--DIR--";
            previousDirs.clear();
        }

        return startDir;
    }

    private static String buildWhereClause(String[] strings) {
        String result = "";
        if (strings.length > 0 && !strings[0].equals("")) {
            StringBuilder sb = new StringBuilder("(");
            for (String whereDir : strings) {
                sb.append("path LIKE ").
                        append(DatabaseUtils.sqlEscapeString("%" + whereDir + "%")).
                        append(" OR ");
            }
            // Removes the trailing " OR " before closing the parenthesis.
            sb.setLength(sb.length() - 4);
            sb.append(")");
            result = sb.toString();
        }
        return result;
    }

    public static String canonicalPath(File f) {
        String result;
        try {
            result = f.getCanonicalPath();
        } catch (Exception e) {
            Logger.errorWithThrowable("FileBrowser", "Fail get canonical path", e);
            result = f.getAbsolutePath();
        }
        return result;
    }

    public final boolean isPendingFile(File ch) {
        return isPending(canonicalPath(ch));
    }

    public final String getParentDir() {

        // if it is a music root directory, return to the music root
        // pseudo-directory
        boolean parentIsRoot = false;
        // A current dir that, with a slash appended, equals a configured music dir goes up to the
        // pseudo-root rather than to its real parent.
        if (currentDir != null && !"/--MUSIC--ROOT--DIR--".equals(currentDir)) {
            String checkDir = currentDir + "/";
            for (String dir : musicDirs) {
                if (dir.equals(checkDir)) {
                    parentIsRoot = true;
                    break;
                }
            }
        }

        String result = null;
        if (parentIsRoot) {
            result = "/--MUSIC--ROOT--DIR--";
        } else if (currentDir != null) {
            result = new File(currentDir).getParent();
        }

        // Returns null when there is no current dir or it has no parent, for example "/". From the
        // pseudo-root itself, the result is "/".
        return currentDir == null || !FileBrowser.hasParentDir(currentDir) ? null : result;
    }

    public final String popPreviousDir() {
        String result;
        // Returns null on an empty stack instead of throwing.
        if (previousDirs.isEmpty())
            result = null;
        else
            result = previousDirs.remove(previousDirs.size() - 1);
        return result;
    }

    public final boolean isParentOfMusicDir(File ch) {
        return isParentPath(canonicalPath(ch));
    }

    public final Map<String, Integer> getParentCounts() {
        // Returns the live map, not a copy, so what callers pass back to collectMusicFiles updates
        // this same state.
        return parentCounts;
    }

    public final void pushPreviousDir(String d) {
        previousDirs.add(d);
    }

    public final void collectMusicFiles(File dir, List<String> paths, Map<String, Integer> parentCounts) {

        ArrayList<File> browsed;

        // The pseudo-root is expanded into the configured dirs; any other directory is listed with
        // FileBrowser's filter and then matched against the library.
        if ("/--MUSIC--ROOT--DIR--".equals(dir.getAbsolutePath())) {
            browsed = fileBrowser.getMusicDirFiles();
        } else {
            File[] files = fileBrowser.listVisibleFiles(dir);
            if (files == null) {
                // An unreadable directory adds nothing and is not reported.
                return;
            }

            ArrayList<File> songs = musicLibrary.findSongsForFiles(files, whereClause);
            browsed = musicLibrary.filterFiles(canonicalPath(dir), songs);
        }

        // Sorts by File's natural path order, not NameComparator, so files are added in path order
        // and subdirectories are walked depth-first in that order.
        Collections.sort(browsed);
        for (File ch : browsed) {
            if (ch.isDirectory()) {
                collectMusicFiles(ch, paths, parentCounts);
            } else {
                try {
                    // Skips files already selected; contains is a linear scan of paths, and only
                    // new files raise the parent counts.
                    if (!paths.contains(ch.getCanonicalPath())) {
                        addFileWithParents(paths, parentCounts, ch);
                    }
                } catch (Exception e) {
                    Logger.errorWithThrowable("NRG::FileBrowserManager", "Fail get canonical path for " + ch.getAbsolutePath(), e);
                }
            }
        }
    }

    public final void removeFilesRecursively(File f, ArrayList<String> srcPaths) {
        File[] files = fileBrowser.listVisibleFiles(f);
        if (files == null) return;

        // Unlike collectMusicFiles, the visible files go straight to filterFiles without the
        // findSongsForFiles step.
        List<File> children = musicLibrary.filterFiles(canonicalPath(f), Arrays.asList(files));
        for (File ch : children) {
            if (ch.isDirectory()) {
                removeFilesRecursively(ch, srcPaths);
            } else {
                removeFileWithParents(srcPaths, ch);
            }
        }
    }

    /**
     * Raises the count of every ancestor up to the filesystem root, then adds the canonical path;
     * it does no duplicate check, so callers must. For example, adding "/sdcard/Music/a.mp3" adds
     * one each to "/sdcard/Music", "/sdcard" and "/".
     */
    public static void addFileWithParents(List<String> newPaths, Map<String, Integer> parentCounts, File file) {
        File pfile = file.getParentFile();
        incrementParentCounts(parentCounts, pfile);

        newPaths.add(canonicalPath(file));
    }

    public final void removeFileWithParents(ArrayList<String> newPaths, File file) {
        try {
            String cpath = file.getCanonicalPath();
            // Counts are lowered only if the file was selected, so removing an unselected file
            // changes nothing. Ancestors that reach zero are dropped, which keeps isParentPath
            // true only for directories still holding selected files.
            if (newPaths.contains(cpath)) {
                File parent = file.getParentFile();
                while (parent != null) {
                    try {
                        String path = parent.getCanonicalPath();
                        int count = parentCounts.get(path) - 1;
                        if (count == 0) {
                            parentCounts.remove(path);
                        } else {
                            parentCounts.put(path, count);
                        }
                    } catch (Exception e) {
                        Logger.errorWithThrowable("NRG::FileBrowserManager", "Fail get canonical path for " + parent.getAbsolutePath(), e);
                    }

                    parent = parent.getParentFile();
                }
            }
            // Removes one occurrence only.
            newPaths.remove(cpath);
        } catch (Exception e) {
            Logger.errorWithThrowable("NRG::FileBrowserManager", "Fail get canonical path for " + file.getAbsolutePath(), e);
        }
    }

    public final void saveState(String dir) {
        if (currentDir != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(context.getResources().getString(R.string.last_dir_in_lib), currentDir);

            StringBuilder sb = new StringBuilder();
            // Appends dir to the in-memory stack as well, then joins the whole stack with "--;--"
            // for loadPreviousDirs. Nothing is saved while currentDir is null.
            previousDirs.add(dir);
            for (int i = 0; i < previousDirs.size() - 1; i++) {
                sb.append(previousDirs.get(i)).append("--;--");
            }
            sb.append(previousDirs.get(previousDirs.size() - 1));

            editor.putString("previous dirs", sb.toString());
            editor.apply();
        }
    }

    private static void incrementParentCounts(Map<String, Integer> parentCounts, File parent) {
        while (parent != null) {
            try {
                // If one ancestor fails to resolve, it is logged and skipped, and the walk still
                // goes on to the root.
                String pcpath = parent.getCanonicalPath();
                if (parentCounts.containsKey(pcpath)) {
                    parentCounts.put(pcpath, parentCounts.get(pcpath) + 1);
                } else {
                    parentCounts.put(pcpath, 1);
                }
            } catch (Exception e) {
                Logger.errorWithThrowable("NRG::FileBrowserManager", "Fail get canonical path for " + parent.getAbsolutePath(), e);
            }
            parent = parent.getParentFile();
        }
    }

    public final void rebuildParentCounts(ArrayList<String> newPaths) {
        // Throws away all counts and recounts them from newPaths, taking each parent from the
        // stored path string.
        parentCounts.clear();
        try {
            for (int i = 0; i < newPaths.size(); i++) {
                File dir = new File(newPaths.get(i)).getParentFile();
                incrementParentCounts(parentCounts, dir);
            }
        } catch (Exception e) {
            Logger.errorWithThrowable("NRG::FileBrowserManager", "Fail select parents dirs", e);
        }
    }

    public final boolean isPending(String path) {
        synchronized (pendingPaths) {
            return pendingPaths.contains(path);
        }
    }

    public final boolean isParentPath(String path) {
        return parentCounts.containsKey(path);
    }

    public final void addPending(String path) {
        synchronized (pendingPaths) {
            // idle is cleared before the path is added, under the same lock that removePending
            // uses to set it.
            idle = false;
            pendingPaths.add(path);
        }
    }

    public final void removePending(String path) {
        synchronized (pendingPaths) {
            // Removes one occurrence, so a path added twice needs two removals before the set
            // empties and idle turns true.
            pendingPaths.remove(path);
            if (pendingPaths.isEmpty()) {
                idle = true;
            }
        }
    }

    /**
     * Reads the list directly, not the idle flag, under the same lock.
     */
    public final boolean isIdle() {
        synchronized (pendingPaths) {
            return pendingPaths.isEmpty();
        }
    }

    public final ArrayList<String> listMusicPaths(Context context, File f) {

        ArrayList<String> songs = new ArrayList<>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the music dirs from preferences on each call, so the current setting is used
        // instead of the constructor snapshot.
        String[] musicDirs = loadMusicDirs(context, prefs);

        // Only audio files directly inside f are matched; directories are not walked.
        File[] files = f.listFiles(new FileFilter() {
            private AudioFileFilter audioFilter = new AudioFileFilter();

            @Override
            public boolean accept(File f) {
                return audioFilter.accept(f, f.getName());
            }
        });

        if (files != null) {
            ArrayList<File> paths = musicLibrary.findSongsForFiles(files, buildWhereClause(musicDirs));
            Collections.sort(paths);
            for (File pth : paths) {
                try {
                    String path;
                    path = canonicalPath(pth);
                    songs.add(path);
                } catch (Exception e) {
                    Logger.errorWithThrowable("", "Fail get canonical path for " + f.getAbsolutePath(), e);
                }
            }
        }
        return songs;
    }

    public final int getParentCount(String path) {
        Integer res = parentCounts.get(path);
        // Missing keys read as 0.
        return res == null ? 0 : res;
    }

    public final void setCurrentDir(String currentDir) {
        this.currentDir = currentDir;
    }

    public final String getCurrentDir() {
        return currentDir;
    }

    public final boolean hasParentDir() {
        // currentDir must be set first.
        return FileBrowser.hasParentDir(currentDir);
    }
}
