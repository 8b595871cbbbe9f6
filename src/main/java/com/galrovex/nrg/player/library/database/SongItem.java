package com.galrovex.nrg.player.library.database;

/**
 * A library song as QueueManager.deleteSong removes it: its song id and file path.
 */
public interface SongItem {

    int getId();

    String getPath();
}
