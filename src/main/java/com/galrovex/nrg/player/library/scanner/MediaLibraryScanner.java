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

/**
 * Copies MediaStore audio rows into the app's own song table. Artist, album and genre rows are
 * created the first time a name is seen, and their ids are cached for the rest of the run.
 */
public final class MediaLibraryScanner {
	/**
	 * Read by index throughout: 0 title, 1 path, 2 artist, 3 album, 4 MediaStore album id, 5 date
	 * added, 6 duration, 7 track, 8 year, 9 MediaStore id. Keep this order when adding columns.
	 */
	private static final String[] projection = { "title", MediaStore.Audio.AudioColumns.DATA, MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.ALBUM, MediaStore.Audio.AudioColumns.ALBUM_ID, "date_added", "duration", MediaStore.Audio.AudioColumns.TRACK, MediaStore.Audio.AudioColumns.YEAR, "_id" };
	private long lastProgressTime;
	private Context context;
	private ContentResolver resolver;
	private CoverManager library;

	public MediaLibraryScanner(Context context) {
		this.context = context;
		resolver = context.getContentResolver();
		library = CoverManager.create(context);
	}

	public final void refresh() {
		library.stop();
	}

	/**
	 * A queue-only scan covers the members of the queue playlist, or the 20 newest tracks if that
	 * playlist is not found. An empty filter returns before any work, including the playlist sync.
	 */
	public final void scanLibrary(boolean scanOnlyCurrentQueue) {
		String s = "";
		if (scanOnlyCurrentQueue) {
			s = buildQueueFilter();
			if (s.length() == 0)
				return;
		}
		// The filter is wrapped in parentheses so it is ANDed as one unit. Ids 4 and 7 give "...
		// AND (_id IN (4, 7))". Zero-length tracks never enter the library.
		Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, (new StringBuilder("(is_music = 1 OR is_podcast = 1) AND duration > 0")).append(s.length() <= 0 ? "" : (new StringBuilder(" AND (")).append(s).append(")").toString()).toString(), null, "date_added DESC");
		if (cursor != null) {
			int i = 0;
			int j = 0;
			int k = 0;
			ContentValues acontentvalues[] = null;
			HashMap<String, String> hashmap1 = null;
			HashMap<String, Integer> hashmap2 = null;
			HashMap<String, Integer> hashmap3 = null;
			HashMap<String, Integer> hashmap4 = null;
			HashMap<String, Long> hashmap5 = null;
			HashMap<Long, Integer> hashmap6 = null;
			HashMap<Long, String> hashmap7;
			try {
				// New rows are buffered and bulk-inserted 300 at a time. j counts buffered rows, i
				// counts files found on disk, and k is the total used for progress.
				acontentvalues = new ContentValues[300];
				String as[] = { "song._id" };
				String as1[] = { "_data" };
				hashmap1 = new HashMap<String, String>();
				hashmap7 = loadGenres();
				// Maps file path to genre id. A file listed under several genres keeps whichever
				// genre was iterated last.
				hashmap5 = loadGenreMembership(as1, hashmap7);
				hashmap6 = loadRatings();
				hashmap2 = new HashMap<String, Integer>();
				hashmap3 = new HashMap<String, Integer>();
				hashmap4 = new HashMap<String, Integer>();
				k = cursor.getCount();
				cursor.moveToFirst();
				String as2[] = new String[1];
				for (; !cursor.isAfterLast(); cursor.moveToNext()) {
					String s1 = cursor.getString(1);
					as2[0] = s1;
					if (TextUtils.isEmpty(s1))
						continue;
					Cursor cursor1 = resolver.query(MusicContract.Song.CONTENT_URI, as, "path=?", as2, null);
					try {
						if (cursor1 == null)
							continue;
						File file = new File(s1);
						// Paths MediaStore still lists but which are missing on disk are skipped
						// and do not count toward progress.
						if (!file.exists())
							continue;
						i++;
						ContentValues contentvalues = new ContentValues();
						Integer integer = resolveGenreId(hashmap7, hashmap5, hashmap4, s1);
						Integer integer1 = resolveArtistId(cursor, hashmap2);
						Integer integer2 = resolveAlbumId(cursor, hashmap1, hashmap3);
						contentvalues.put("song_title", cursor.getString(0));
						contentvalues.put("path", s1);
						File file1 = file.getParentFile();
						if (file1 != null) {
							String s4 = FileBrowserManager.canonicalPath(file1);
							contentvalues.put("parent_dir", s4);
						}
						contentvalues.put("song_artist_id", integer1);
						contentvalues.put("song_album_id", integer2);
						contentvalues.put("date_added", Long.valueOf(cursor.getLong(5)));
						contentvalues.put("duration", Integer.valueOf(cursor.getInt(6)));
						contentvalues.put("track", Integer.valueOf(cursor.getInt(7)));
						contentvalues.put("year", Integer.valueOf(cursor.getInt(8)));
						contentvalues.put("online", Boolean.valueOf(false));
						contentvalues.put("mood", Integer.valueOf(0));
						contentvalues.put("song_genre_id", integer);
						// The stored rating, keyed by MediaStore id, is applied only to new rows.
						// Updated rows keep their existing rating.
						if (cursor1.getCount() == 0) {
							Integer integer3 = hashmap6.get(Long.valueOf(cursor.getLong(9)));
							contentvalues.put("rating", Integer.valueOf(integer3 != null ? ((int) (integer3.intValue())) : 0));
							acontentvalues[j++] = contentvalues;
							if (j == 300) {
								resolver.bulkInsert(MusicContract.Song.CONTENT_URI, acontentvalues);
								j = 0;
								// Progress is sent at most once per 5 seconds, and only right
								// after a full batch is flushed.
								if (System.currentTimeMillis() - lastProgressTime > 5000L) {
									lastProgressTime = System.currentTimeMillis();
									sendScanProgress(context, i, k);
								}
							}
						} else {
							resolver.update(MusicContract.Song.CONTENT_URI, contentvalues, "path=?", as2);
						}
					} finally {
						if (cursor1 != null)
							cursor1.close();
					}
				}
			} finally {
				cursor.close();
				// A final progress broadcast is sent even when the loop throws.
				sendScanProgress(context, i, k);
			}
			// The leftover rows are copied to an exact-size array so the unused null slots of the
			// 300-slot buffer are not passed.
			if (j > 0) {
				ContentValues acontentvalues1[] = new ContentValues[j];
				for (int j1 = 0; j1 < j; j1++)
					acontentvalues1[j1] = acontentvalues[j1];

				resolver.bulkInsert(MusicContract.Song.CONTENT_URI, acontentvalues1);
			}
		}

		// A full scan empties SongInfo, whose ratings were read into new rows above.
		if (scanOnlyCurrentQueue)
			PlaylistManager.syncPlaylists(context, true);
		else
			resolver.delete(MusicContract.SongInfo.CONTENT_URI, null, null);
	}

	private static void sendScanProgress(Context context1, int i, int j) {
		context1.sendBroadcast((new Intent("ALL SCAN PROGRESS"))
				.putExtra("SCAN ALL FILES COUNT", j)
				.putExtra("SCAN ALL PROGRESS", i));
	}

	/**
	 * Only ratings above zero are kept. Songs without an entry get 0 on insert.
	 */
	private HashMap<Long, Integer> loadRatings() {
		HashMap<Long, Integer> hashmap = new HashMap<Long, Integer>();
		Cursor cursor = resolver.query(MusicContract.SongInfo.CONTENT_URI, new String[] { "song_id", "rating" }, null, null, null);
		if (cursor != null) {
			try {
				cursor.moveToFirst();
				do {
					if (cursor.isAfterLast())
						break;
					int i = cursor.getInt(1);
					if (i > 0)
						hashmap.put(Long.valueOf(cursor.getLong(0)), Integer.valueOf(i));
					cursor.moveToNext();
				} while (true);
			} finally {
				cursor.close();
			}
		}
		return hashmap;
	}

	/**
	 * Returns an empty string when the playlist query gives no cursor or the playlist has no
	 * members.
	 */
	private String buildQueueFilter() {
		StringBuilder stringbuilder = new StringBuilder();
		String s = context.getResources().getString(R.string.queue_title);
		String as[] = { MediaStore.Audio.Playlists._ID };
		String as1[] = { s };
		// The queue playlist is found by its localized name from resources.
		Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, as, "name = ?", as1, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", cursor.getLong(0));
					Cursor cursor1 = resolver.query(uri, new String[] { "audio_id" }, null, null, null);
					if (cursor1 != null) {
						try {
							appendIdList(stringbuilder, cursor1);
						} finally {
							cursor1.close();
						}
					}
				} else {
					stringbuilder.append(buildRecentFilter());
				}
			} finally {
				cursor.close();
			}
		}
		String s2 = stringbuilder.toString();
		return s2;
	}

	/**
	 * Appends nothing for an empty cursor, so callers can test the result for length zero. The
	 * trailing ", " is trimmed by 2 before the closing parenthesis.
	 */
	private static void appendIdList(StringBuilder stringbuilder, Cursor cursor) {
		if (cursor.getCount() > 0) {
			stringbuilder.append("_id IN (");
			cursor.moveToFirst();
			do {
				if (cursor.isAfterLast())
					break;
				stringbuilder.append(cursor.getString(0)).append(", ");
				cursor.moveToNext();
			} while (true);
			if (stringbuilder.length() > 0) {
				int i = stringbuilder.length() - 2;
				stringbuilder.setLength(i);
			}
			stringbuilder.append(")");
		}
	}

	private String buildRecentFilter() {
		StringBuilder stringbuilder = new StringBuilder();
		// The limit of 20 is carried in the sort-order argument.
		Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media._ID }, MediaStore.Audio.Media.IS_MUSIC + " = 1 OR " + MediaStore.Audio.Media.IS_PODCAST + " = 1", null, "date_added DESC LIMIT 20");
		if (cursor != null) {
			try {
				appendIdList(stringbuilder, cursor);
			} finally {
				cursor.close();
			}
		}
		String s = stringbuilder.toString();
		return s;
	}

	/**
	 * Albums are matched by title alone. Art lookups are cached by MediaStore album id, with "no"
	 * marking ids that have no art so MediaStore is not asked again.
	 */
	private Integer resolveAlbumId(Cursor cursor, HashMap<String, String> hashmap, HashMap<String, Integer> hashmap1) {
		String s = cursor.getString(3);
		Integer integer2 = hashmap1.get(s);
		if (integer2 == null) {
			String s2 = s == null ? "" : s;
			String as1[] = { "_id" };
			String as2[] = { s2 };
			Cursor cursor2 = resolver.query(MusicContract.Album.CONTENT_URI, as1, "album_title=?", as2, null);
			if (cursor2 != null) {
				try {
					if (cursor2.moveToFirst())
						integer2 = Integer.valueOf(cursor2.getInt(0));
				} finally {
					cursor2.close();
				}
			}
			if (integer2 == null) {
				ContentValues contentvalues1 = new ContentValues();
				contentvalues1.put("album_title", s2);
				String s3 = cursor.getString(4);
				String s4 = hashmap.get(s3);
				if (s4 == null && s3 != null) {
					// Column 4 must be numeric. Long.valueOf throws otherwise.
					s4 = CoverManager.getMediaStoreAlbumArt(context, Long.valueOf(s3).longValue());
					hashmap.put(s3, TextUtils.isEmpty(s4) ? "no" : s4);
				}
				String s5 = "no".equals(s4) ? null : s4;
				if (!TextUtils.isEmpty(s5))
					contentvalues1.put("album_cover", s5);
				Uri uri2 = resolver.insert(MusicContract.Album.CONTENT_URI, contentvalues1);
				// The new id is parsed from the last segment of the returned uri. A null uri or a
				// non-numeric segment throws and aborts the scan.
				int k1 = Integer.valueOf(uri2.getLastPathSegment()).intValue();
				integer2 = Integer.valueOf(k1);
			}
			hashmap1.put(s2, integer2);
		}
		return integer2;
	}

	private Integer resolveArtistId(Cursor cursor, HashMap<String, Integer> hashmap) {
		String s = cursor.getString(2);
		Integer integer = hashmap.get(s);
		if (integer == null) {
			String s1 = s == null ? "" : s;
			String as[] = { "_id" };
			String as1[] = { s1 };
			Cursor cursor1 = resolver.query(MusicContract.Artist.CONTENT_URI, as, "artist_title=?", as1, null);
			if (cursor1 != null) {
				try {
					if (cursor1.moveToFirst())
						integer = Integer.valueOf(cursor1.getInt(0));
				} finally {
					cursor1.close();
				}
			}
			if (integer == null) {
				ContentValues contentvalues = new ContentValues();
				contentvalues.put("artist_title", s1);
				Uri uri1 = resolver.insert(MusicContract.Artist.CONTENT_URI, contentvalues);
				int i1 = Integer.valueOf(uri1.getLastPathSegment()).intValue();
				integer = Integer.valueOf(i1);
			}
			hashmap.put(s1, integer);
		}
		return integer;
	}

	/**
	 * Files with no genre, or an empty genre name, are filed under "Unknown genre".
	 */
	private Integer resolveGenreId(HashMap<Long, String> hashmap, HashMap<String, Long> hashmap1, HashMap<String, Integer> hashmap2, String s) {
		Long long1 = hashmap1.get(s);
		String s1 = null;
		if (long1 != null)
			s1 = hashmap.get(long1);
		if (TextUtils.isEmpty(s1))
			s1 = "Unknown genre";
		Integer integer = hashmap2.get(s1);
		if (integer == null) {
			String s2 = s1 == null ? "" : s1;
			String as[] = { "_id" };
			String as1[] = { s2 };
			Cursor cursor = resolver.query(MusicContract.Genre.CONTENT_URI, as, "genre_title=?", as1, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst())
						integer = Integer.valueOf(cursor.getInt(0));
				} finally {
					cursor.close();
				}
			}
			if (integer == null) {
				ContentValues contentvalues = new ContentValues();
				contentvalues.put("genre_title", s2);
				Uri uri = resolver.insert(MusicContract.Genre.CONTENT_URI, contentvalues);
				int i = Integer.valueOf(uri.getLastPathSegment()).intValue();
				integer = Integer.valueOf(i);
			}
			hashmap2.put(s2, integer);
		}
		return integer;
	}

	/**
	 * The single column in as is read as the map key. Passing "_data" makes the keys file paths,
	 * matching the path lookup in scanLibrary.
	 */
	private HashMap<String, Long> loadGenreMembership(String as[], HashMap<Long, String> hashmap) {
		HashMap<String, Long> hashmap1 = new HashMap<String, Long>();
		for (Long long1 : hashmap.keySet()) {
			Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", long1.longValue());
			Cursor cursor = resolver.query(uri, as, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.getCount() != 0) {
						cursor.moveToFirst();
						do {
							if (cursor.isAfterLast())
								break;
							hashmap1.put(cursor.getString(0), long1);
							cursor.moveToNext();
						} while (true);
					}
				} finally {
					cursor.close();
				}
			}
		}

		return hashmap1;
	}

	/**
	 * A failure is logged and the map built so far is returned, so the scan continues with fewer
	 * or no genres.
	 */
	private HashMap<Long, String> loadGenres() {
		HashMap<Long, String> hashmap = new HashMap<Long, String>();
		try {
			Cursor cursor = resolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, new String[] { "_id", "name" }, null, null, null);
			if (cursor != null) {
				try {
					cursor.moveToFirst();
					do {
						if (cursor.isAfterLast())
							break;
						hashmap.put(Long.valueOf(cursor.getLong(0)), cursor.getString(1));
						cursor.moveToNext();
					} while (true);
				} finally {
					cursor.close();
				}
			}
		} catch (Exception exception) {
			Logger.errorWithThrowable("AndroidLibraryScanner", "Fail to generate genres", exception);
		}
		return hashmap;
	}

	// Drops from the list, in batches of 300, every path that MediaStore already knows
	public static void removeIndexedPaths(Context context1, ArrayList<String> arraylist) {
		ArrayList<String> arraylist1 = arraylist;
		int j;
		// The window start is pulled back by the number of paths removed, so the next window
		// begins at the first unchecked path. With 300 checked and 120 removed, i goes 0, then
		// -120, then 180, which is where the 180 kept paths end.
		for (int i = 0; i < arraylist1.size(); i += j) {
			j = Math.min(300, arraylist1.size() - i);
			if (j > 0) {
				SelectionBuilder builder = new SelectionBuilder();
				builder.append2("_data=?", arraylist1.get(i));
				for (int k = 1; k < j; k++)
					builder.append2(" OR _data=?", arraylist1.get(i + k));

				i -= removePathsMatching(context1, arraylist1, builder);
			}
		}
	}

	/**
	 * Returns how many entries left the list. Each returned row removes one occurrence of its
	 * path.
	 */
	private static int removePathsMatching(Context context1, ArrayList<String> arraylist, SelectionBuilder selectionbuilder) {
		int i = arraylist.size();
		String as[] = { MediaStore.Audio.Media.DATA };
		String s = selectionbuilder.toString();
		String as1[] = selectionbuilder.getSelectionArgs();
		Cursor cursor = context1.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, as, s, as1, null);
		if (cursor != null) {
			try {
				cursor.moveToFirst();
				do {
					if (cursor.isAfterLast())
						break;
					arraylist.remove(cursor.getString(0));
					cursor.moveToNext();
				} while (true);
			} finally {
				cursor.close();
			}
		}
		return i - arraylist.size();
	}
}
