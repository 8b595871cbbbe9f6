/*
 * Mutable holder filled by SystemMediaManager.getFileInfo; fields keep defaults when the file is
 * missing.
 */
package com.galrovex.nrg.player.library.system;

import java.util.Date;

public final class MediaFileInfo {
    public long bitrate;
    public long size;
    public int sampleRate;
    public String name;
    public String path;
    public String extension;
    public Date lastModified;
}
