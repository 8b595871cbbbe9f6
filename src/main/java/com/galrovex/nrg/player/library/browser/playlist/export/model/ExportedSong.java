/*
 * Holds the details stored for one song in the backup, and import matches library songs on all
 * five of them.
 */
package com.galrovex.nrg.player.library.browser.playlist.export.model;

import com.google.gson.annotations.SerializedName;

public final class ExportedSong {

	@SerializedName("title") public String title;
	@SerializedName("album") public String album;
	@SerializedName("artist") public String artist;
	@SerializedName("fileName") public String fileName;
	@SerializedName("duration") public long duration;
}
