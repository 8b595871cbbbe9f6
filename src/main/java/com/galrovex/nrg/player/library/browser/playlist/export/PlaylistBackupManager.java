/*
 * Backs up every playlist to a JSON file and restores playlists from such a file, each on a new
 * background thread that reports through the callback. Export lists playlists with
 * PlaylistBrowser, converts them with toExportPlaylists, wraps them in a version 1 PlaylistExport
 * stamped with the current date and writes it with Gson. After a successful write, the target
 * directory is stored in the default shared preferences, where getLastBackupDirectory reads it.
 * Import parses the file and rejects it unless it is version 1. It then creates each playlist
 * under a free name and fills it with library songs matched on file name and tags.
 */
package com.galrovex.nrg.player.library.browser.playlist.export;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.galrovex.nrg.player.library.browser.playlist.browse.PlaylistBrowser;
import com.galrovex.nrg.player.library.browser.playlist.browse.model.PlaylistItem;
import com.galrovex.nrg.player.library.browser.playlist.export.model.ExportedPlaylist;
import com.galrovex.nrg.player.library.browser.playlist.export.model.ExportedSong;
import com.galrovex.nrg.player.library.browser.playlist.export.model.PlaylistExport;
import com.galrovex.nrg.player.library.playlist.PlaylistManager;
import com.galrovex.nrg.player.library.songs.SongDatabase;
import com.galrovex.nrg.player.library.songs.SongInfo;
import com.galrovex.nrg.player.utils.DocumentFileUtils;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.skins.utils.Callback;
import com.galrovex.nrg.skins.utils.ErrorMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class PlaylistBackupManager {

	private Context context;
	/**
	 * Builds the file-name stamp from two-digit year, month, day, hour and minute, so two exports
	 * in the same minute would share a name without the collision loop below.
	 */
	private static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yy.MM.dd_hh.mm");

	public PlaylistBackupManager(Context context) {
		this.context = context;
	}

	/**
	 * The callback runs on the worker thread, not the caller's. It gets true after the file is
	 * written and onError only when an IOException is raised.
	 */
	public void exportToFile(final String path, final Callback<Boolean> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<PlaylistItem> playlists = new PlaylistBrowser(context).listPlaylists();
				final PlaylistExport exportJson = new PlaylistExport();
				exportJson.version = 1;
				exportJson.setDate(new Date());
				exportJson.playlists = toExportPlaylists(playlists);

				// Writing the export
				try {
					// The stamp comes from getDate, which parses back the text stored by setDate,
					// so the file name and the JSON date agree.
					final String dateString = fileNameFormat.format(exportJson.getDate());
					File file = new File(path, String.format("nrg_playlists %1$s", dateString)
							+ ".np");

					// If the plain name is taken, the suffixes (1), (2) and so on are tried in
					// turn until a file name is free.
					int i = 1;
					while (file.exists()) {
						file = new File(path, String.format("nrg_playlists %1$s (%2$s)", dateString, i++)
								+ ".np");
					}
					final String filePath = file.getAbsolutePath();


					OutputStream outputJson = DocumentFileUtils.openOutputStream2(new File(filePath));
					if (outputJson == null) throw new IOException("Can't get out put stream for " + path);

					try {
						// Closing the writer flushes the buffered JSON into the stream before the
						// finally block closes the stream itself.
						final JsonWriter writer = new JsonWriter(new OutputStreamWriter(outputJson));
						new Gson().toJson(exportJson, PlaylistExport.class, writer);
						writer.close();
					}
					finally {
						outputJson.close();
					}
					// The directory is saved only after a complete write, so a failed export
					// leaves the previous value.
					PreferenceManager.getDefaultSharedPreferences(context)
							.edit().putString("last backup directory key", path).apply();
					callback.onResult(true);
				}
				catch (IOException e) {
					Logger.error("NRG::PlaylistBackupManager", "Fail to write backup file to " + path);
					// The error object is built, but the callback takes no argument
					new ErrorMessage(1);
					callback.onError();
				}
			}
		}).start();
	}

	/**
	 * Returns null until an export has succeeded at least once.
	 */
	public String getLastBackupDirectory() {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("last backup directory key", null);
	}

	/**
	 * The callback gets false when at least one song could not be matched, and onError when the
	 * file is missing, unreadable or unsupported.
	 */
	public void importFromFile(final String path, final Callback<Boolean> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final PlaylistExport exportedPlaylists;
				try {
					File file = new File(path);
					// The exception is caught below, so a missing file ends in onError like any
					// other read failure.
					if (!file.exists()) throw new FileNotFoundException("Can't find playlists recover file");

					final Gson gson = new Gson();
					final JsonReader reader = new JsonReader(new FileReader(file));
					try {
						exportedPlaylists = gson.fromJson(reader, PlaylistExport.class);
					}
					finally {
						reader.close();
					}
				}
				catch (Exception e) {
					Logger.error("NRG::PlaylistBackupManager", "Fail to read backup file " + path);
					// The error object is built, but the callback takes no argument
					new ErrorMessage(1);
					callback.onError();
					return;
				}

				// A null parse result is rejected the same way as any version other than 1.
				if (exportedPlaylists == null || exportedPlaylists.version != 1) {
					new ErrorMessage(RECOVER_VERSION_UNSUPPORTED);
					callback.onError();
					return;
				}

				// Importing playlists into the app

				boolean result = true;

				for (ExportedPlaylist exportedPlaylist : exportedPlaylists.playlists) {
					String playlistName = exportedPlaylist.title;

					// Finding own unique name
					PlaylistManager.create(context);
					// Appends a counter until the name is unused. For example, if "Rock" exists,
					// "Rock 1" is tried, then "Rock 2".
					int i = 1;
					while (PlaylistManager.playlistExists(context, playlistName))
						playlistName = String.format(Locale.getDefault(), "%1$s %2$s", exportedPlaylist.title, i++);

					// The playlist id is taken as the numeric last segment of the URI returned for
					// the chosen name.
					final long playlistId = Long.parseLong(PlaylistManager.getPlaylistUri(context, playlistName).getLastPathSegment());

					final List<Long> songsIds = new ArrayList<>();
					boolean allFound = true;
					// Song ids keep their order in the backup, and songs without a match or with a
					// media id of 0 or less are dropped.
					for (ExportedSong exportedSong : exportedPlaylist.getSongs()) {
						SongDatabase.create(context);

						final SongInfo songInfo = SongDatabase.findSongByDetails(context,
								exportedSong.fileName, exportedSong.title,
								exportedSong.album, exportedSong.artist, exportedSong.duration);

						final long mediaId = songInfo == null ? -1 : songInfo.getMediaId();
						if (mediaId > 0) {
							songsIds.add(mediaId);
						} else {
							allFound = false;
						}
					}

					// Then the changes are applied
					PlaylistManager.create(context);
					// Replaces the playlist's contents with the matched ids, cast to int.
					PlaylistManager.overwritePlaylist(context, songsIds, (int)playlistId);

					// One unmatched song in any playlist makes the overall result false, but the
					// remaining playlists are still imported.
					result &= allFound;
				}

				callback.onResult(result);
			}
		}).start();
	}

	private static List<ExportedPlaylist> toExportPlaylists(List<PlaylistItem> playlists) {
		final List<ExportedPlaylist> exportedPlaylists = new ArrayList<>();
		for (PlaylistItem playlist : playlists) {
			exportedPlaylists.add(toExportPlaylist(playlist));
		}
		return exportedPlaylists;
	}

	private static ExportedPlaylist toExportPlaylist(PlaylistItem playlist) {
		final ExportedPlaylist exportedPlaylist = new ExportedPlaylist();
		exportedPlaylist.title = playlist.getName();
		for (SongInfo song : playlist.getSongs()) {
			final ExportedSong exportedSong = new ExportedSong();
			exportedSong.title = song.getTitle();
			exportedSong.album = song.getAlbum();
			exportedSong.artist = song.getArtist();
			// Only the last path segment is kept, so "/music/a/song.mp3" is stored as "song.mp3".
			exportedSong.fileName = Uri.fromFile(new File(song.getPath())).getLastPathSegment();
			exportedSong.duration = song.getDuration();
			exportedPlaylist.addSong(exportedSong);
		}
		return exportedPlaylist;
	}

	/**
	 * Error code used when the backup's version is unsupported.
	 */
	private final static int RECOVER_VERSION_UNSUPPORTED = 2;
}
