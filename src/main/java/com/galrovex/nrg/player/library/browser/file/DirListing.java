package com.galrovex.nrg.player.library.browser.file;

import com.galrovex.nrg.skins.utils.Message2;

import java.io.File;
import java.util.List;

/**
 * The result of listing one directory: the entries, the canonical path, and a message when the
 * directory could not be opened.
 */
public final class DirListing {

    /**
     * List of files in the current directory
     */
    private List<File> files;

    /**
     * Current dir
     */
    private String path;

    /**
     * Message reporting a problem with opening the directory
     */
    private Message2 message;

    public final List<File> getFiles() {
        return files;
    }

    public final void setFiles(List<File> files) {
        this.files = files;
    }

    public final Message2 getMessage() {
        return message;
    }

    public final void setMessage(Message2 message) {
        this.message = message;
    }

    public final void setPath(String path) {
        this.path = path;
    }
}
