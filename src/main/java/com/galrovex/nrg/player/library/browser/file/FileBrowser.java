/*
 * Lists a directory for the library browser, showing only non-hidden subdirectories that lie
 * inside, or above, a configured music directory, plus audio files. The constructor reads the
 * music directories from default preferences, split on "--;--". It keeps them both as strings and
 * as Files and builds a SQL LIKE clause from them. listDirectory either returns those directories
 * for the "/--MUSIC--ROOT--DIR--" pseudo-directory, or runs the filtered listing through
 * SongDatabase and sorts it with NameComparator. It also prepends a "/.." entry when going up is
 * allowed.
 */
package com.galrovex.nrg.player.library.browser.file;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.browser.file.ui.ChooseMusicDirActivity;
import com.galrovex.nrg.player.library.songs.AudioFileFilter;
import com.galrovex.nrg.player.library.songs.SongDatabase;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.skins.utils.Message2;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Allows the user to browse the file system in the file browser mode and
 * choose music files.
 */
public final class FileBrowser {

    /**
     * Configured music directories
     */
    private String[] musicDirs = new String[0];
    /**
     * Same entries as musicDirs, as File objects; these are the listing of the music root
     * pseudo-directory.
     */
    private ArrayList<File> musicDirFiles = new ArrayList<>();

    /**
     * Music library database
     */
    private final SongDatabase musicLibrary;

    /**
     * Context
     */
    private Context context;

    /**
     * selection where clause
     */
    private String whereClause;

    /**
     * Music file filter
     */
    private FileFilter fileFilter;

    public FileBrowser(Context ctx) {
        context = ctx;
        musicLibrary = SongDatabase.create(ctx);
        // Because && binds tighter than ||, this accepts an existing entry that is either a
        // non-hidden directory inside or above the music dirs, or anything AudioFileFilter accepts
        // by name.
        fileFilter = new FileFilter() {

            private AudioFileFilter audioFilter = new AudioFileFilter();

            @Override
            public boolean accept(File f) {
                return f.exists() &&
                        (f.isDirectory() && !f.isHidden() && isFileInMusicDirs(f) ||
                                audioFilter.accept(f, f.getName()));
            }
        };

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String[] emptyList = new String[0];
        String list = prefs.getString(context.getResources().getString(R.string.music_dirs_list), "");
        // An empty preference splits to {""}, so the check below turns it into a zero-length
        // array; that means no restriction anywhere in this class.
        String[] musicDirs = list.split("--;--");
        musicDirs = (musicDirs.length > 0 && !musicDirs[0].equals("")) ? musicDirs : emptyList;

        this.musicDirs = musicDirs;
        musicDirFiles = toFiles(musicDirs);
        // With no music dirs, whereClause stays null and is passed to findSongsForFiles as is.
        if (musicDirs.length > 0)
            whereClause = buildWhereClause(musicDirs);
    }

    /**
     * Returns the listing of the directory specified by DIR.
     */
    public final DirListing listDirectory(String dir) {
        DirListing result = new DirListing();

        // The pseudo-root listing sets neither a path nor a message, only the configured
        // directories.
        if ("/--MUSIC--ROOT--DIR--".equals(dir)) {
            result.setFiles(getMusicDirFiles());
        } else {
            result = listDirectoryContents(dir);
        }

        return result;
    }

    public final ArrayList<File> getMusicDirFiles() {
        // Returns a new list each call, so callers can sort or change it without touching
        // musicDirFiles.
        ArrayList<File> result = new ArrayList<>();
        for(File f : musicDirFiles)
            result.add(f);
        return result;
    }

    private DirListing listDirectoryContents(String dir) {
        DirListing dl = new DirListing();

        // the default dir stands for the storage path
        if ("/sdcard".equals(dir)) {
            dir = ChooseMusicDirActivity.getStoragePath();
        }

        File directory = null;
        File[] files = null;
        if (dir != null) {
            directory = new File(dir);
            // listFiles returns null when the path is not a directory or can't be read, which
            // takes the "can't open" branch below with an empty list.
            files = directory.listFiles(fileFilter);
        }

        ArrayList<File> entries = null;
        if (files == null) {
            String msg = context.getResources().getString(R.string.cant_open);
            dl.setMessage(new Message2(msg));
            entries = new ArrayList<>();
        } else {
            ArrayList<File> songs = musicLibrary.findSongsForFiles(files, whereClause);
            entries = musicLibrary.filterFiles(dir, songs);

            if (entries.size() > 0) {
                try {
                    // The comparator checks isDirectory/isFile during the sort, so entries
                    // changing on disk can break its contract and make sort throw; the failure is
                    // only logged and the list stays unsorted.
                    Collections.sort(entries, new NameComparator(this));
                } catch (IllegalArgumentException iae) {
                    Logger.errorWithThrowable("", "Failed to sort directory list", iae);
                }
            }
        }

        String canonDir = null;
        if (directory != null) {
            canonDir = canonicalPath(directory);
        }

        // "/.." goes first as the up entry only when a parent exists, the dir is not "/", and the
        // canonical dir is inside or above a music dir. For example, with the music dir
        // "/sdcard/Music/", "/sdcard/Movies" gets no up entry.
        if (directory != null && directory.getParentFile() != null &&
                !"/".equals(directory.getAbsolutePath()) &&
                isInMusicDirs(canonDir)) {
            entries.add(0, new File("/.."));
        }

        if (directory != null) {
            dl.setPath(canonDir);
        }

        dl.setFiles(entries);

        return dl;
    }

    private static ArrayList<File> toFiles(String[] dirs) {
        ArrayList<File> result = new ArrayList<>();
        for(String dir : dirs) {
            result.add(new File(dir));
        }
        return result;
    }

    private static String buildWhereClause(String[] strings) {
        // For {"/a/", "/b/"} this yields "(path LIKE '%/a/%' OR path LIKE '%/b/%')";
        // sqlEscapeString adds the quotes and doubles any inner quote. setLength(-4) drops the
        // last " OR ".
        String result = "";
        if (strings.length > 0 && !strings[0].equals("")) {
            StringBuilder sb = new StringBuilder("(");
            for (String whereDir : strings) {
                sb.append("path LIKE ").
                        append(DatabaseUtils.sqlEscapeString("%" + whereDir + "%")).
                        append(" OR ");
            }
            sb.setLength(sb.length() - 4);
            sb.append(")");
            result = sb.toString();
        }
        return result;
    }

    private static String canonicalPath(File f) {
        String result;
        try {
            // If the canonical path fails, the absolute path is used, which leaves symlinks and
            // ".." unresolved.
            result = f.getCanonicalPath();
        }
        catch (Exception e) {
            Logger.errorWithThrowable("FileBrowser", "Fail get canonical path", e);
            result = f.getAbsolutePath();
        }
        return result;
    }

    private boolean isInMusicDirs(String dir) {
        boolean result = true;
        if (musicDirs.length != 0) {
            result = false;
            // Matches in both directions, so ancestors stay browsable on the way down. With the
            // music dir "/sdcard/Music/", "/sdcard/Music/Rock/" starts with it and
            // "/sdcard/Music/" starts with "/sdcard/", but "/sdcard/Movies/" matches neither.
            String checkDir = dir + "/";
            for (String musicDir : musicDirs) {
                if (checkDir.startsWith(musicDir) || musicDir.startsWith(checkDir)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public final boolean isFileInMusicDirs(File f) {
        return isInMusicDirs(canonicalPath(f));
    }

    public final File[] listVisibleFiles(File f) {
        return f.listFiles(fileFilter);
    }

    public static boolean hasParentDir(String dir) {
        // False for "/" and for a bare relative name, whose getParentFile is null.
        return new File(dir).getParentFile() != null;
    }
}
