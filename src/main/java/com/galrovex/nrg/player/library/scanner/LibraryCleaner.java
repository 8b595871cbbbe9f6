/*
 * Prunes the song library of rows whose file is gone from disk, then runs duplicate, artist and
 * album deletions and a cover check through CoverManager, all through the ContentResolver taken
 * from the given Context. cleanStaleEntries is the only public entry point and fixes the order:
 * stale songs are deleted first, so the later steps act on what is left. Each step builds its
 * WHERE clause as an id list in a StringBuilder and issues a single delete.
 */
package com.galrovex.nrg.player.library.scanner;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.galrovex.nrg.player.library.artwork.CoverManager;
import com.galrovex.nrg.player.utils.db.MusicContract;

import java.io.File;

public final class LibraryCleaner {
	private Context context;
	private ContentResolver resolver;

	public LibraryCleaner(Context context) {
		this.context = context;
		resolver = context.getContentResolver();
	}

	/**
	 * Queries only id and path, tests each path with File.exists, and collects the missing ones
	 * into one IN clause; hasStale keeps the delete from running with an empty list.
	 */
	public final void cleanStaleEntries() {
		Cursor songCursor = resolver.query(MusicContract.Song.CONTENT_URI, new String[] { "song._id", "path" }, null, null, null);
		if (songCursor != null) {
			try {
				if (songCursor.getCount() > 0) {
					StringBuilder ids = new StringBuilder("song._id IN (");
					boolean hasStale = false;
					songCursor.moveToFirst();
					while (!songCursor.isAfterLast()) {
						File file = new File(songCursor.getString(1));
						if (!file.exists()) {
							ids.append(songCursor.getString(0)).append(", ");
							hasStale = true;
						}
						songCursor.moveToNext();
					}
					if (hasStale) {
						// Drops the trailing ", " left after the last id, so "song._id IN (4, 9, "
						// becomes "song._id IN (4, 9)".
						ids.setLength(ids.length() - 2);
						ids.append(")");
						resolver.delete(MusicContract.Song.CONTENT_URI, ids.toString(), null);
					}
				}
			} finally {
				songCursor.close();
			}
		}

		// Remove duplicate entries
		removeDuplicateSongs();
		removeOrphanArtists();
		removeOrphanAlbums();

		// Check covers
		CoverManager library = CoverManager.create(context);
		library.checkOldCovers(context);
		library.stop();
	}

	private void removeDuplicateSongs() {
		// The selection carries a HAVING clause on path; every id returned goes into one IN list
		// and is deleted in one call.
		String subquery = "path HAVING COUNT(*) > 1";
		Cursor dupes = resolver.query(MusicContract.Song.CONTENT_URI, new String[] { "song._id" }, subquery, null, null);
		if (dupes != null) {
			try {
				if (dupes.getCount() > 0) {
					StringBuilder where = new StringBuilder("song._id IN (");
					dupes.moveToFirst();
					while (!dupes.isAfterLast()) {
						where.append(dupes.getString(0)).append(", ");
						dupes.moveToNext();
					}
					where.setLength(where.length() - 2);
					where.append(")");
					resolver.delete(MusicContract.Song.CONTENT_URI, where.toString(), null);
				}
			} finally {
				dupes.close();
			}
		}
	}

	private void removeOrphanArtists() {
		Cursor artistIds = resolver.query(MusicContract.Artist.CONTENT_URI, new String[] { "_id" }, null, null, null);
		if (artistIds != null) {
			StringBuilder ids = new StringBuilder();
			try {
				artistIds.moveToFirst();
				while (!artistIds.isAfterLast()) {
					ids.append(artistIds.getString(0)).append(",");
					artistIds.moveToNext();
				}
				// Guards the trim when the artist query returned no rows; the delete still runs,
				// with an empty list inside NOT IN.
				if (ids.length() > 0) {
					ids.setLength(ids.length() - 1);
				}
			} finally {
				artistIds.close();
			}
			String where = "_id NOT IN (" + ids + ")";
			resolver.delete(MusicContract.Artist.CONTENT_URI, where, null);
		}
	}

	private void removeOrphanAlbums() {
		Cursor albumIds = resolver.query(MusicContract.Album.CONTENT_URI, new String[] { "_id" }, null, null, null);
		if (albumIds != null) {
			StringBuilder ids = new StringBuilder();
			try {
				albumIds.moveToFirst();
				while (!albumIds.isAfterLast()) {
					ids.append(albumIds.getString(0)).append(",");
					albumIds.moveToNext();
				}
				if (ids.length() > 0) {
					ids.setLength(ids.length() - 1);
				}
			} finally {
				albumIds.close();
			}
			String where = "album._id NOT IN (" + ids + ")";
			resolver.delete(MusicContract.Album.CONTENT_URI, where, null);
		}
	}
}
