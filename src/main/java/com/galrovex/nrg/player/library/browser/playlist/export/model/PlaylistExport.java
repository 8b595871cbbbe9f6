/*
 * Forms the root of the backup JSON: a format version, the export time and the playlists. The time
 * is stored as text in the pattern "yyyy.MM.dd HH:mm:ss". getDate parses it back and returns null
 * when it is unset or unparsable, in which case it logs the failure.
 */
package com.galrovex.nrg.player.library.browser.playlist.export.model;

import com.google.gson.annotations.SerializedName;
import com.galrovex.nrg.player.utils.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PlaylistExport {

	@SerializedName("version")
	public int version;

	@SerializedName("date")
	private String date;

	@SerializedName("playlists")
	public List<ExportedPlaylist> playlists;

	private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

	public void setDate(Date date) {
		this.date = dateFormat.format(date);
	}

	public Date getDate() {
		Date date = null;
		if (this.date != null) {
			try {
				date = dateFormat.parse(this.date);
			} catch (ParseException e) {
				Logger.errorWithThrowable("NRG:ExportJson", "Failed to parse export date", e);
			}
		}
		return date;
	}
}
