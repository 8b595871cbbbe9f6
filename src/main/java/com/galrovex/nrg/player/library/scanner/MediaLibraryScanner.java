/*
 * Copies MediaStore audio entries into the app's own song table, creating artist, album and genre
 * rows as needed, and reports progress by broadcast. scanLibrary drives the work: it can narrow
 * the MediaStore query to the queue playlist's members, preloads MediaStore genres, path-to-genre
 * links and stored ratings, then walks each track, resolving its artist, album and genre ids
 * through per-scan maps before inserting or updating the song by path. New songs are buffered and
 * bulk-inserted, while known paths are updated in place. removeIndexedPaths is a separate static
 * helper that filters a path list against MediaStore.
 */
package com.galrovex.nrg.player.library.scanner;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.artwork.CoverManager;
import com.galrovex.nrg.player.library.browser.file.FileBrowserManager;
import com.galrovex.nrg.player.library.playlist.PlaylistManager;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.db.MusicContract;
import com.galrovex.nrg.player.utils.db.SelectionBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public final class MediaLibraryScanner {
	/**
	 * Column order is read by index below: 0 title, 1 path, 2 artist, 3 album, 4 MediaStore album
	 * id, 5 date added, 6 duration, 7 track, 8 year, 9 MediaStore audio id.
	 */
	private static final String[] projection = { "title", MediaStore.Audio.AudioColumns.DATA, MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.ALBUM, MediaStore.Audio.AudioColumns.ALBUM_ID, "date_added", "duration", MediaStore.Audio.AudioColumns.TRACK, MediaStore.Audio.AudioColumns.YEAR, "_id" };
	/**
	 * Time of the last mid-scan progress broadcast; kept across scanLibrary calls on the same
	 * instance.
	 */
	private long lastProgressTime;
	private Context context;
	private ContentResolver resolver;
	private CoverManager coverManager;

	public MediaLibraryScanner(Context context) {
		this.context = context;
		resolver = context.getContentResolver();
		coverManager = CoverManager.create(context);
	}

	/**
	 * Only stops the CoverManager created in the constructor.
	 */
	public final void refresh() {
		coverManager.stop();
	}

	/**
	 * With scanOnlyCurrentQueue, an empty filter means nothing to scan and the method returns
	 * before any query or cleanup; otherwise the filter is ANDed onto the music-or-podcast,
	 * nonzero-duration selection.
	 */
	public final void scanLibrary(boolean scanOnlyCurrentQueue) {
		String filter = "";
		if (scanOnlyCurrentQueue) {
			filter = buildQueueFilter();
			if (filter.length() == 0)
				return;
		}
		Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, (new StringBuilder("(is_music = 1 OR is_podcast = 1) AND duration > 0")).append(filter.length() <= 0 ? "" : (new StringBuilder(" AND (")).append(filter).append(")").toString()).toString(), null, "date_added DESC");
		if (cursor != null) {
			int foundCount = 0;
			int pendingCount = 0;
			int totalCount = 0;
			ContentValues pendingRows[] = null;
			HashMap<String, String> albumArtCache = null;
			HashMap<String, Integer> artistIds = null;
			HashMap<String, Integer> albumIds = null;
			HashMap<String, Integer> genreIds = null;
			HashMap<String, Long> genreIdByPath = null;
			HashMap<Long, Integer> ratings = null;
			HashMap<Long, String> genreNames;
			try {
				// New rows are buffered and bulk-inserted 300 at a time. pendingCount counts buffered rows,
				// foundCount counts files found on disk, and totalCount is the total used for progress.
				pendingRows = new ContentValues[300];
				String songIdColumn[] = { "song._id" };
				String dataColumn[] = { "_data" };
				albumArtCache = new HashMap<String, String>();
				// Ratings and genre links are read before the loop; ratings must be taken from
				// SongInfo now because a full scan deletes that table at the end.
				genreNames = loadGenres();
				genreIdByPath = loadGenreMembership(dataColumn, genreNames);
				ratings = loadRatings();
				artistIds = new HashMap<String, Integer>();
				albumIds = new HashMap<String, Integer>();
				genreIds = new HashMap<String, Integer>();
				totalCount = cursor.getCount();
				cursor.moveToFirst();
				String pathArgs[] = new String[1];
				for (; !cursor.isAfterLast(); cursor.moveToNext()) {
					String path = cursor.getString(1);
					pathArgs[0] = path;
					if (TextUtils.isEmpty(path))
						continue;
					// A null result skips the track; an empty cursor means the path is new and
					// gets inserted, while any row means it already exists and is updated by path.
					Cursor existingSong = resolver.query(MusicContract.Song.CONTENT_URI, songIdColumn, "path=?", pathArgs, null);
					try {
						if (existingSong == null)
							continue;
						File file = new File(path);
						// Files listed by MediaStore but missing on disk are skipped and not
						// counted in foundCount.
						if (!file.exists())
							continue;
						foundCount++;
						ContentValues values = new ContentValues();
						Integer genreId = resolveGenreId(genreNames, genreIdByPath, genreIds, path);
						Integer artistId = resolveArtistId(cursor, artistIds);
						Integer albumId = resolveAlbumId(cursor, albumArtCache, albumIds);
						values.put("song_title", cursor.getString(0));
						values.put("path", path);
						File parentDir = file.getParentFile();
						if (parentDir != null) {
							String parentPath = FileBrowserManager.canonicalPath(parentDir);
							values.put("parent_dir", parentPath);
						}
						values.put("song_artist_id", artistId);
						values.put("song_album_id", albumId);
						values.put("date_added", Long.valueOf(cursor.getLong(5)));
						values.put("duration", Integer.valueOf(cursor.getInt(6)));
						values.put("track", Integer.valueOf(cursor.getInt(7)));
						values.put("year", Integer.valueOf(cursor.getInt(8)));
						values.put("online", Boolean.valueOf(false));
						values.put("mood", Integer.valueOf(0));
						values.put("song_genre_id", genreId);
						if (existingSong.getCount() == 0) {
							// The rating is looked up by MediaStore audio id from column 9, and a
							// track with no stored positive rating gets 0. Only new rows get a
							// rating, so updates never overwrite one.
							Integer rating = ratings.get(Long.valueOf(cursor.getLong(9)));
							values.put("rating", Integer.valueOf(rating != null ? rating.intValue() : 0));
							pendingRows[pendingCount++] = values;
							// A full buffer is flushed right away and the same array is reused
							// from slot 0; progress is broadcast at most once per 5000 ms, and
							// only on flushes.
							if (pendingCount == 300) {
								resolver.bulkInsert(MusicContract.Song.CONTENT_URI, pendingRows);
								pendingCount = 0;
								if (System.currentTimeMillis() - lastProgressTime > 5000L) {
									lastProgressTime = System.currentTimeMillis();
									sendScanProgress(context, foundCount, totalCount);
								}
							}
						} else {
							resolver.update(MusicContract.Song.CONTENT_URI, values, "path=?", pathArgs);
						}
					} finally {
						if (existingSong != null)
							existingSong.close();
					}
				}
			} finally {
				cursor.close();
				// The final progress broadcast runs even if the loop throws.
				sendScanProgress(context, foundCount, totalCount);
			}
			if (pendingCount > 0) {
				// Copies only the filled slots, since bulkInsert takes the whole array and the
				// tail may still hold rows from an earlier batch. With 650 new songs, two flushes
				// of 300 leave 50 to insert here.
				ContentValues remainingRows[] = new ContentValues[pendingCount];
				for (int index = 0; index < pendingCount; index++)
					remainingRows[index] = pendingRows[index];

				resolver.bulkInsert(MusicContract.Song.CONTENT_URI, remainingRows);
			}
		}

		// A queue-only scan then syncs playlists; a full scan clears SongInfo, whose ratings were
		// already copied into the new song rows.
		if (scanOnlyCurrentQueue)
			PlaylistManager.syncPlaylists(context, true);
		else
			resolver.delete(MusicContract.SongInfo.CONTENT_URI, null, null);
	}

	/**
	 * Broadcasts foundCount against the MediaStore row count, so progress can stay below the total
	 * when files are missing or rows are skipped.
	 */
	private static void sendScanProgress(Context context, int progress, int totalCount) {
		context.sendBroadcast((new Intent("ALL SCAN PROGRESS"))
				.putExtra("SCAN ALL FILES COUNT", totalCount)
				.putExtra("SCAN ALL PROGRESS", progress));
	}

	/**
	 * Maps SongInfo song_id to rating, keeping only ratings above 0.
	 */
	private HashMap<Long, Integer> loadRatings() {
		HashMap<Long, Integer> ratings = new HashMap<Long, Integer>();
		Cursor cursor = resolver.query(MusicContract.SongInfo.CONTENT_URI, new String[] { "song_id", "rating" }, null, null, null);
		if (cursor != null) {
			try {
				cursor.moveToFirst();
				do {
					if (cursor.isAfterLast())
						break;
					int rating = cursor.getInt(1);
					if (rating > 0)
						ratings.put(Long.valueOf(cursor.getLong(0)), Integer.valueOf(rating));
					cursor.moveToNext();
				} while (true);
			} finally {
				cursor.close();
			}
		}
		return ratings;
	}

	/**
	 * Finds the MediaStore playlist named by R.string.queue_title and builds an _id IN list from
	 * its members; if no such playlist exists, it falls back to the 20 newest music or podcast
	 * tracks. A found playlist with no members, or a null cursor, yields an empty string.
	 */
	private String buildQueueFilter() {
		StringBuilder filter = new StringBuilder();
		String queueTitle = context.getResources().getString(R.string.queue_title);
		String idColumn[] = { MediaStore.Audio.Playlists._ID };
		String titleArgs[] = { queueTitle };
		Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, idColumn, "name = ?", titleArgs, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", cursor.getLong(0));
					Cursor members = resolver.query(membersUri, new String[] { "audio_id" }, null, null, null);
					if (members != null) {
						try {
							appendIdList(filter, members);
						} finally {
							members.close();
						}
					}
				} else {
					filter.append(buildRecentFilter());
				}
			} finally {
				cursor.close();
			}
		}
		return filter.toString();
	}

	/**
	 * Appends nothing for an empty cursor, so callers see an empty filter; otherwise writes "_id
	 * IN (a, b)", trimming the final ", ".
	 */
	private static void appendIdList(StringBuilder filter, Cursor cursor) {
		if (cursor.getCount() > 0) {
			filter.append("_id IN (");
			cursor.moveToFirst();
			do {
				if (cursor.isAfterLast())
					break;
				filter.append(cursor.getString(0)).append(", ");
				cursor.moveToNext();
			} while (true);
			if (filter.length() > 0) {
				filter.setLength(filter.length() - 2);
			}
			filter.append(")");
		}
	}

	private String buildRecentFilter() {
		StringBuilder filter = new StringBuilder();
		// The LIMIT is appended to the sort order string.
		Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media._ID }, MediaStore.Audio.Media.IS_MUSIC + " = 1 OR " + MediaStore.Audio.Media.IS_PODCAST + " = 1", null, "date_added DESC LIMIT 20");
		if (cursor != null) {
			try {
				appendIdList(filter, cursor);
			} finally {
				cursor.close();
			}
		}
		return filter.toString();
	}

	/**
	 * Looks the album up by title, first in the per-scan map and then in the Album table, and
	 * inserts a new row when neither has it; the new id is parsed from the last path segment of
	 * the returned Uri. A null title is stored as the empty string.
	 */
	private Integer resolveAlbumId(Cursor cursor, HashMap<String, String> albumArtCache, HashMap<String, Integer> albumIds) {
		String rawTitle = cursor.getString(3);
		Integer albumId = albumIds.get(rawTitle);
		if (albumId == null) {
			String title = rawTitle == null ? "" : rawTitle;
			String idColumn[] = { "_id" };
			String titleArgs[] = { title };
			Cursor existing = resolver.query(MusicContract.Album.CONTENT_URI, idColumn, "album_title=?", titleArgs, null);
			if (existing != null) {
				try {
					if (existing.moveToFirst())
						albumId = Integer.valueOf(existing.getInt(0));
				} finally {
					existing.close();
				}
			}
			if (albumId == null) {
				ContentValues values = new ContentValues();
				values.put("album_title", title);
				String mediaStoreAlbumId = cursor.getString(4);
				// albumArtCache is keyed by MediaStore album id and holds "no" when MediaStore had
				// no art, so that id is not asked again; "no" is turned back into null before use.
				String art = albumArtCache.get(mediaStoreAlbumId);
				if (art == null && mediaStoreAlbumId != null) {
					art = CoverManager.getMediaStoreAlbumArt(context, Long.valueOf(mediaStoreAlbumId).longValue());
					albumArtCache.put(mediaStoreAlbumId, TextUtils.isEmpty(art) ? "no" : art);
				}
				String cover = "no".equals(art) ? null : art;
				if (!TextUtils.isEmpty(cover))
					values.put("album_cover", cover);
				Uri albumUri = resolver.insert(MusicContract.Album.CONTENT_URI, values);
				int newId = Integer.valueOf(albumUri.getLastPathSegment()).intValue();
				albumId = Integer.valueOf(newId);
			}
			albumIds.put(title, albumId);
		}
		return albumId;
	}

	/**
	 * Same lookup-then-insert path as resolveAlbumId, keyed by artist title, without cover
	 * handling.
	 */
	private Integer resolveArtistId(Cursor cursor, HashMap<String, Integer> artistIds) {
		String rawTitle = cursor.getString(2);
		Integer artistId = artistIds.get(rawTitle);
		if (artistId == null) {
			String title = rawTitle == null ? "" : rawTitle;
			String idColumn[] = { "_id" };
			String titleArgs[] = { title };
			Cursor existing = resolver.query(MusicContract.Artist.CONTENT_URI, idColumn, "artist_title=?", titleArgs, null);
			if (existing != null) {
				try {
					if (existing.moveToFirst())
						artistId = Integer.valueOf(existing.getInt(0));
				} finally {
					existing.close();
				}
			}
			if (artistId == null) {
				ContentValues values = new ContentValues();
				values.put("artist_title", title);
				Uri artistUri = resolver.insert(MusicContract.Artist.CONTENT_URI, values);
				int newId = Integer.valueOf(artistUri.getLastPathSegment()).intValue();
				artistId = Integer.valueOf(newId);
			}
			artistIds.put(title, artistId);
		}
		return artistId;
	}

	/**
	 * Maps the path to a MediaStore genre id and then to its name; tracks with no genre, or an
	 * empty name, share the "Unknown genre" row. The app's genre id is then found or inserted by
	 * title and cached in genreIds.
	 */
	private Integer resolveGenreId(HashMap<Long, String> genreNames, HashMap<String, Long> genreIdByPath, HashMap<String, Integer> genreIds, String path) {
		Long mediaStoreGenreId = genreIdByPath.get(path);
		String genreName = null;
		if (mediaStoreGenreId != null)
			genreName = genreNames.get(mediaStoreGenreId);
		if (TextUtils.isEmpty(genreName))
			genreName = "Unknown genre";
		Integer genreId = genreIds.get(genreName);
		if (genreId == null) {
			String title = genreName == null ? "" : genreName;
			String idColumn[] = { "_id" };
			String titleArgs[] = { title };
			Cursor existing = resolver.query(MusicContract.Genre.CONTENT_URI, idColumn, "genre_title=?", titleArgs, null);
			if (existing != null) {
				try {
					if (existing.moveToFirst())
						genreId = Integer.valueOf(existing.getInt(0));
				} finally {
					existing.close();
				}
			}
			if (genreId == null) {
				ContentValues values = new ContentValues();
				values.put("genre_title", title);
				Uri genreUri = resolver.insert(MusicContract.Genre.CONTENT_URI, values);
				int newId = Integer.valueOf(genreUri.getLastPathSegment()).intValue();
				genreId = Integer.valueOf(newId);
			}
			genreIds.put(title, genreId);
		}
		return genreId;
	}

	/**
	 * The single column in keyColumn is read as the map key. Passing "_data" makes the keys file paths,
	 * matching the path lookup in scanLibrary.
	 */
	private HashMap<String, Long> loadGenreMembership(String keyColumn[], HashMap<Long, String> genreNames) {
		HashMap<String, Long> genreIdByPath = new HashMap<String, Long>();
		// Queries each genre's members; a path listed in several genres keeps whichever genre is
		// iterated last, and HashMap iteration order is unspecified.
		for (Long mediaStoreGenreId : genreNames.keySet()) {
			Uri membersUri = MediaStore.Audio.Genres.Members.getContentUri("external", mediaStoreGenreId.longValue());
			Cursor cursor = resolver.query(membersUri, keyColumn, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.getCount() != 0) {
						cursor.moveToFirst();
						do {
							if (cursor.isAfterLast())
								break;
							genreIdByPath.put(cursor.getString(0), mediaStoreGenreId);
							cursor.moveToNext();
						} while (true);
					}
				} finally {
					cursor.close();
				}
			}
		}

		return genreIdByPath;
	}

	private HashMap<Long, String> loadGenres() {
		HashMap<Long, String> genreNames = new HashMap<Long, String>();
		// Any exception is logged and the map built so far is returned, so the scan goes on with
		// fewer or no genres and those tracks fall to "Unknown genre".
		try {
			Cursor cursor = resolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, new String[] { "_id", "name" }, null, null, null);
			if (cursor != null) {
				try {
					cursor.moveToFirst();
					do {
						if (cursor.isAfterLast())
							break;
						genreNames.put(Long.valueOf(cursor.getLong(0)), cursor.getString(1));
						cursor.moveToNext();
					} while (true);
				} finally {
					cursor.close();
				}
			}
		} catch (Exception exception) {
			Logger.errorWithThrowable("AndroidLibraryScanner", "Fail to generate genres", exception);
		}
		return genreNames;
	}

	// Drops from the list, in batches of 300, every path that MediaStore already knows
	public static void removeIndexedPaths(Context context, ArrayList<String> paths) {
		int batchSize;
		// The window start is pulled back by the number of paths removed, so the next window
		// begins at the first unchecked path. With 300 checked and 120 removed, start goes 0, then
		// -120, then 180, which is where the 180 kept paths end.
		for (int start = 0; start < paths.size(); start += batchSize) {
			// Each window holds at most 300 paths, one "?" argument per path, OR-joined into a
			// single selection.
			batchSize = Math.min(300, paths.size() - start);
			if (batchSize > 0) {
				SelectionBuilder builder = new SelectionBuilder();
				builder.append2("_data=?", paths.get(start));
				for (int offset = 1; offset < batchSize; offset++)
					builder.append2(" OR _data=?", paths.get(start + offset));

				start -= removePathsMatching(context, paths, builder);
			}
		}
	}

	/**
	 * Removes each path MediaStore returned from the list and returns how many were removed;
	 * List.remove(Object) drops only the first equal entry for each returned row.
	 */
	private static int removePathsMatching(Context context, ArrayList<String> paths, SelectionBuilder selection) {
		int sizeBefore = paths.size();
		String dataColumn[] = { MediaStore.Audio.Media.DATA };
		String where = selection.toString();
		String selectionArgs[] = selection.getSelectionArgs();
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, dataColumn, where, selectionArgs, null);
		if (cursor != null) {
			try {
				cursor.moveToFirst();
				do {
					if (cursor.isAfterLast())
						break;
					paths.remove(cursor.getString(0));
					cursor.moveToNext();
				} while (true);
			} finally {
				cursor.close();
			}
		}
		return sizeBefore - paths.size();
	}
}
