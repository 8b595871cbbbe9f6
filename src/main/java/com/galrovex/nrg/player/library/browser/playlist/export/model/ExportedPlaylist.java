/*
 * Holds one playlist in the backup JSON, with its title and its songs under the key "songsList".
 * The constructor starts an empty list, so addSong works and a file without that key yields no
 * songs.
 */
package com.galrovex.nrg.player.library.browser.playlist.export.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public final class ExportedPlaylist {

	@SerializedName("title")
	public String title;

	@SerializedName("songsList")
	private List<ExportedSong> songs;

	public ExportedPlaylist() {
		songs = new ArrayList<ExportedSong>();
	}

	public void addSong(ExportedSong song) {
		songs.add(song);
	}

	public List<ExportedSong> getSongs() {
		return songs;
	}
}
