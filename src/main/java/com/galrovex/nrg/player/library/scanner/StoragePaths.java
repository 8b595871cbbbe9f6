/*
 * Builds the list of readable storage root directories and returns it as one string, with every
 * path followed by "--;--". getStoragePaths first takes roots from the app's external files
 * directories, falls back to environment variables only when none were found, then always adds a
 * fixed list of known mount points. collectDirectories keeps just the existing, readable
 * directories, and addMergedPath collapses any two paths where one contains the other into the
 * longer one. Output order follows HashSet iteration and is unspecified.
 */
package com.galrovex.nrg.player.library.scanner;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.galrovex.nrg.player.library.browser.file.FileBrowserManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public final class StoragePaths {
    /**
     * Fixed candidate mount points, always tried; entries that are absent on the device are
     * dropped later by collectDirectories, and the repeated entries collapse in the Set.
     */
    private static final List<String> externalPaths = new ArrayList<String>(){{
        add("/emmc/");
        add("/mnt/sdcard/external_sd/");
        add("/mnt/sdcard/bpemmctest/");
        add("/mnt/sdcard/_ExternalSD/");
        add("/mnt/sdcard-ext/");
        add("/mnt/Removable/MicroSD/");
        add("/mnt/external_sd/");
        add("/mnt/external1/");
        add("/mnt/extSdCard/");
        add("/mnt/extsd/");
        add("/mnt/usb_storage/");
        add("/mnt/extSdCard/");
        add("/mnt/UsbDriveA/");
        add("/mnt/UsbDriveB/");
        add("/mnt/sdcard/ext_sd/");
        add("/mnt/sdcard/external_sd/");
        add("/mnt/sdcard/");
        add("/mnt/external1/");
        add("/mnt/extsdcard/");
        add("/mnt/external_sd/");
        add("/mnt/media_rw/sdcard1/");
        add("/mnt/emmc/");
        add("/sdcard/sd/");
        add("/storage/sdcard0/");
        add("/storage/sdcard0/external_sdcard/");
        add("/storage/sdcard1/");
        add("/storage/sdcard2/");
        add("/storage/sdcard3/");
        add("/storage/extSdCard/");
        add("/storage/extsdcard/");
        add("/storage/external_SD/");
        add("/storage/ext_sd/");
        add("/storage/usb/");
        add("/storage/usbcard0/");
        add("/storage/usbcard1/");
        add("/storage/usbcard2/");
        add("/storage/emmc/");
        add("/storage/removable/sdcard1/");
        add("/Removable/MicroSD/");
        add("/removable/microsd/");
        add("/data/sdext/");
        add("/data/sdext2/");
        add("/data/sdext3/");
        add("/data/sdext4/");
    }};

    /**
     * Collects the readable storage directories, each followed by the "--;--" separator.
     */
    public static String getStoragePaths(final Context context) {
        final Set<String> paths = new HashSet<String>();

        // getExternalFilesDirs exists from API 19; entries for unavailable volumes can be null,
        // hence the per-entry check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] files = context.getExternalFilesDirs(null);
            if (files != null)
                for (File file : files) {
                    if (file != null && file.canRead()) {
                        String filePath = FileBrowserManager.canonicalPath(file);
                        // Cuts the path just after the slash before "/Android/", e.g.
                        // "/storage/sdcard1/Android/data/pkg/files" gives "/storage/sdcard1/".
                        String storagePath = filePath.substring(0, filePath.indexOf("/Android/") + 1);
                        paths.add(storagePath);
                    }
                }
        }

        // Environment variables are consulted only when the API produced no roots.
        if (paths.size() == 0) {
            paths.addAll(Arrays.asList(getEnvironmentPaths()));
        }

        paths.addAll(externalPaths);

        Set<String> directories = collectDirectories(paths);

        StringBuilder stringBuilder = new StringBuilder();

        for (String path : directories) {
            // The separator also follows the last path, so a consumer splitting on it gets a
            // trailing empty part.
            stringBuilder.append(path).append("--;--");
        }

        return stringBuilder.toString();
    }

    private static Set<String> collectDirectories(Collection<String> paths) {
        final Set<String> outPaths = new HashSet<String>();
        for (String path : paths) {
            File f = new File(path);
            // The trailing slash is added so that containment checks in addMergedPath compare
            // whole directory names.
            if (f.exists() && f.isDirectory() && f.canRead()) {
                addMergedPath(outPaths, FileBrowserManager.canonicalPath(f) + "/");
            }
        }

        return outPaths;
    }

    /**
     * Merges into the first entry found where either string contains the other, keeping the
     * longer. Example: the set holds "/storage/emulated/0/" and "/storage/" is added; the existing
     * entry is longer, so the set stays unchanged.
     */
    private static void addMergedPath(Set<String> paths, final String path) {
        boolean add = false;

        for (Iterator<String> iterator = paths.iterator(); iterator.hasNext();) {
            String current = iterator.next();

            // one path contains the other: keep only the longer one
            if (current.contains(path) || path.contains(current)) {
                String longer = path.length() > current.length() ? path : current;
                // Reference comparison is enough because longer is one of the two references; on
                // equal lengths the strings are equal and current is kept.
                String shorter = longer == path ? current : path;

                paths.remove(shorter);
                paths.add(longer);
                add = true;
                // Breaking before the set is changed further avoids modifying it during iteration.
                break;
            }
        }

        if (!add) {
            paths.add(path);
        }
    }

    /**
     * Derives roots from EXTERNAL_STORAGE, EMULATED_STORAGE_TARGET and SECONDARY_STORAGE; without
     * an emulated target it uses EXTERNAL_STORAGE or "/storage/sdcard0/".
     */
    private static String[] getEnvironmentPaths() {
        final Set<String> paths = new HashSet<String>();

        String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
        String rawSecondaryStorage = System.getenv("SECONDARY_STORAGE");
        String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
        if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
            if (TextUtils.isEmpty(rawExternalStorage)) {
                paths.add("/storage/sdcard0/");
            } else {
                paths.add(rawExternalStorage + "/");
            }
        } else {
            String path = "";
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {

            } else {
                String rawUserId;
                final String rawEnclosedExternalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();

                // On API 17+ the last segment of the external storage path is used as a user id
                // when numeric: "/storage/emulated/0" gives target + "/0/", while "sdcard0" gives
                // just target + "/".
                final String[] folders = slashPattern.split(rawEnclosedExternalStorage);
                final String lastFolder = folders[folders.length - 1];
                boolean isDigit;
                try {
                    Integer.valueOf(lastFolder);
                    isDigit = true;
                } catch (NumberFormatException ignored) {
                    isDigit = false;
                }
                rawUserId = isDigit ? lastFolder : "";
                path = rawUserId;
            }
            if (TextUtils.isEmpty(path)) {
                paths.add(rawEmulatedStorageTarget + "/");
            } else {
                paths.add(rawEmulatedStorageTarget + File.separator + path + "/");
            }
        }
        if (!TextUtils.isEmpty(rawSecondaryStorage)) {
            // All Secondary SD-CARDs split into array
            final String[] rawSecondaryStorages = rawSecondaryStorage.split(File.pathSeparator);
            for (String pathItem : rawSecondaryStorages) {
                paths.add(pathItem + "/");
            }
        }
        return paths.toArray(new String[paths.size()]);
    }

    /**
     * Used by getEnvironmentPaths; static initialization finishes before any method runs, so it is
     * ready despite being declared last.
     */
    private static final Pattern slashPattern = Pattern.compile("/");
}
