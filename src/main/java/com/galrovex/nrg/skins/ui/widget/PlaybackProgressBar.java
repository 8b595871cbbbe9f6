package com.galrovex.nrg.skins.ui.widget;

/**
 * Marks the seek bars that can show the playback position.
 */
public interface PlaybackProgressBar {
}
