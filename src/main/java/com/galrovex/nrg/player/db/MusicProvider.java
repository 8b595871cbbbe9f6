/*
 * Serves the player's music library from a SQLite database, which starts as a copy of a database
 * bundled as a raw resource, through the content provider calls. A URI is matched to a code that
 * picks the table, and for queries also the joins, the projection map, the grouping and the
 * default sort. Song inserts and updates take artist, album and genre titles and turn them into
 * foreign key ids. The get-or-create helpers that do this call back into this provider's own
 * insert, update and query. onCreate must run first, because it copies the database file if it is
 * absent and then builds the dbHelper that every other method uses. Each insert, update and delete
 * notifies observers of its URI, and each cursor from query watches the URI it was read from.
 */
package com.galrovex.nrg.player.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/** {@link ContentProvider} for the songs database */
public class MusicProvider extends ContentProvider {

	// used for the UriMatcher
	private static final int SONG = 1;
	/**
	 * Each code must be distinct. Each one is registered in the static block below and is given a
	 * table in getTableName, and every code except PLAYLIST_SONG_ID also gets a query branch.
	 */
	private static final int PLAYLIST = 2;
	private static final int PRESET = 3;
	private static final int SONG_INFO = 4;
	private static final int COLORS = 6;
	private static final int COLORS_PRESET = 7;
	private static final int STREAM_CACHE = 8;
	private static final int UPLOAD_HISTORY = 9;
	private static final int PLAYLIST_SONG_ID = 10;
	private static final int BACKGROUND_THEMES = 11;
	private static final int ARTIST = 12;
	private static final int ALBUM = 13;
	private static final int GENRE = 14;

	/**
	 * Assigned only in onCreate. Every database access goes through it, so each provider call
	 * depends on onCreate having returned true.
	 */
	private DatabaseHelper dbHelper;

	/**
	 * Paths that are not registered match NO_MATCH. That code falls to the default branches, where
	 * getTableName and query throw IllegalArgumentException.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	/**
	 * Set to true only by copyDatabase, and only after every byte has been written and flushed.
	 * copyDatabaseIfMissing never changes it.
	 */
	private static boolean dbCopied = false;
	static {
		uriMatcher.addURI("com.galrovex.nrg.plyaer.db.MusicLibruary", "song", SONG);
		uriMatcher.addURI("com.galrovex.nrg.plyaer.db.MusicLibruary", "playlist", PLAYLIST);
		// The '#' wildcard matches only a numeric segment, which is the playlist id. insert,
		// delete and query read it back with getLastPathSegment.
		uriMatcher.addURI("com.galrovex.nrg.plyaer.db.MusicLibruary", "playlist_song/#",
				PLAYLIST_SONG_ID);
		uriMatcher.addURI("com.galrovex.nrg.plyaer.db.MusicLibruary", "preset", PRESET);
		uriMatcher.addURI("com.galrovex.nrg.plyaer.db.MusicLibruary", "song_info", SONG_INFO);
		uriMatcher.addURI("com.galrovex.nrg.plyaer.db.MusicLibruary", "colors", COLORS);
		uriMatcher.addURI("com.galrovex.nrg.plyaer.db.MusicLibruary", "colors_preset",
				COLORS_PRESET);
		uriMatcher.addURI("com.galrovex.nrg.plyaer.db.MusicLibruary", "stream_cache", STREAM_CACHE);
		uriMatcher.addURI("com.galrovex.nrg.plyaer.db.MusicLibruary", "upload_history",
				UPLOAD_HISTORY);
		uriMatcher.addURI("com.galrovex.nrg.plyaer.db.MusicLibruary", "background_themes",
				BACKGROUND_THEMES);
		uriMatcher.addURI("com.galrovex.nrg.plyaer.db.MusicLibruary", "artist", ARTIST);
		uriMatcher.addURI("com.galrovex.nrg.plyaer.db.MusicLibruary", "album", ALBUM);
		uriMatcher.addURI("com.galrovex.nrg.plyaer.db.MusicLibruary", "genre", GENRE);
	}

	/**
	 * SQLiteQueryBuilder uses these maps to rewrite the column names a caller asks for into SQL
	 * expressions. When a map is set, asking for a column that is not a key is rejected, so each
	 * map lists every column its URI can return.
	 */
	private static HashMap<String, String> songProjectionMap;
	private static HashMap<String, String> playlistProjectionMap;
	private static HashMap<String, String> playlistSongProjectionMap;
	private static HashMap<String, String> genreProjectionMap;
	private static HashMap<String, String> artistProjectionMap;
	private static HashMap<String, String> albumProjectionMap;
	private static HashMap<String, String> presetProjectionMap;
	private static HashMap<String, String> songInfoProjectionMap;
	private static HashMap<String, String> colorsProjectionMap;
	private static HashMap<String, String> streamCacheProjectionMap;
	private static HashMap<String, String> colorsPresetProjectionMap;
	private static HashMap<String, String> uploadHistoryProjectionMap;
	private static HashMap<String, String> backgroundThemesProjectionMap;

	static {
		songProjectionMap = new HashMap<String, String>();
		// Callers can ask for "COUNT(_id)" to get a row count. The column is qualified with song
		// because the joined album, artist and genre tables also have an _id, and a bare _id would
		// be ambiguous.
		songProjectionMap.put("COUNT(_id)", "COUNT(song._id)");
		// The alias keeps the result column named _id even though the expression is qualified with
		// the table name.
		songProjectionMap.put("_id", "song._id AS _id");
		songProjectionMap.put("song._id", "song._id");
		songProjectionMap.put("song_title", "song_title");
		songProjectionMap.put("artist_title", "artist_title");
		songProjectionMap.put("album_title", "album_title");
		songProjectionMap.put("genre_title", "genre_title");
		songProjectionMap.put("song_album_id", "song_album_id");
		songProjectionMap.put("song_artist_id", "song_artist_id");
		songProjectionMap.put("path", "path");
		songProjectionMap.put("parent_dir", "parent_dir");
		songProjectionMap.put("duration", "duration");
		songProjectionMap.put("year", "year");
		songProjectionMap.put("track", "track");
		songProjectionMap.put("comment", "comment");
		songProjectionMap.put("rating", "rating");
		songProjectionMap.put("song_genre_id", "song_genre_id");
		songProjectionMap.put("mood", "mood");
		songProjectionMap.put("online", "online");
		songProjectionMap.put("date_added", "date_added");
		songProjectionMap.put("lyrics", "lyrics");
		songProjectionMap.put("album_cover", "album_cover");
	}
	
	static {

		playlistProjectionMap = new HashMap<String, String>();
		playlistProjectionMap.put("_id", "_id");
		playlistProjectionMap.put("playlist_title", "playlist_title");

		playlistSongProjectionMap = new HashMap<String, String>();
		// In a playlist entry, _id is the playlist_song row, while song._id and song_id both give
		// the song. A song added twice to one playlist therefore shows up as two rows with
		// different _id values and the same song_id.
		playlistSongProjectionMap.put("COUNT(_id)", "COUNT(playlist_song._id)");
		playlistSongProjectionMap.put("song._id", "song_id");
		playlistSongProjectionMap.put("song_id", "song_id");
		playlistSongProjectionMap.put("_id", "playlist_song._id AS _id");
		playlistSongProjectionMap.put("song_title", "song_title");
		playlistSongProjectionMap.put("song_album_id", "song_album_id");
		playlistSongProjectionMap.put("song_artist_id", "song_artist_id");
		playlistSongProjectionMap.put("artist_title", "artist_title");
		playlistSongProjectionMap.put("album_title", "album_title");
		playlistSongProjectionMap.put("genre_title", "genre_title");
		playlistSongProjectionMap.put("path", "path");
		playlistSongProjectionMap.put("duration", "duration");
		playlistSongProjectionMap.put("year", "year");
		playlistSongProjectionMap.put("track", "track");
		playlistSongProjectionMap.put("comment", "comment");
		playlistSongProjectionMap.put("rating", "rating");
		playlistSongProjectionMap.put("song_genre_id", "song_genre_id");
		playlistSongProjectionMap.put("date_added", "date_added");
		playlistSongProjectionMap.put("mood", "mood");
		playlistSongProjectionMap.put("online", "online");
		playlistSongProjectionMap.put("lyrics", "lyrics");
		playlistSongProjectionMap.put("order_number", "order_number");
		playlistSongProjectionMap.put("playlist_id", "playlist_id");
	}

	static {
		genreProjectionMap = new HashMap<String, String>();
		genreProjectionMap.put("_id", "genre._id");
		genreProjectionMap.put("genre_title", "genre_title");
	}

	static {
		artistProjectionMap = new HashMap<String, String>();
		artistProjectionMap.put("_id", "artist._id AS _id");
		artistProjectionMap.put("artist_title", "artist_title");
		artistProjectionMap.put("artist_cover", "artist_cover");
		artistProjectionMap.put("artist_about", "artist_about");
		// The join repeats each album once for each of its songs, so albums are counted with
		// DISTINCT. For example, an artist with 2 albums of 5 songs each gives 10 joined rows,
		// which yields 2 albums and 10 songs. Both counts rely on query grouping by artist._id.
		artistProjectionMap.put("artist_number_of_albums", "COUNT(DISTINCT album._id) AS artist_number_of_albums");
		artistProjectionMap.put("artist_number_of_songs", "COUNT(song._id) AS artist_number_of_songs");
	}

	static {
		albumProjectionMap = new HashMap<String, String>();
		albumProjectionMap.put("_id", "album._id AS _id");
		albumProjectionMap.put("album_title", "album_title");
		albumProjectionMap.put("album_cover", "album_cover");
		albumProjectionMap.put("album_download_try", "album_download_try");
		albumProjectionMap.put("song_artist_id", "song_artist_id");
		albumProjectionMap.put("year", "year");
		albumProjectionMap.put("artist_title", "artist_title");
		// This counts the joined song rows for each album and relies on query grouping by
		// album._id.
		albumProjectionMap.put("album_number_of_songs", "COUNT(song._id) AS album_number_of_songs");
	}

	static {
		presetProjectionMap = new HashMap<String, String>();
		presetProjectionMap.put("_id", "_id");
		presetProjectionMap.put("preset_title", "preset_title");
		presetProjectionMap.put("bands", "bands");
		presetProjectionMap.put("immutable", "immutable");
	}

	static {
		songInfoProjectionMap = new HashMap<String, String>();
		songInfoProjectionMap.put("_id", "_id");
		songInfoProjectionMap.put("song_id", "song_id");
		songInfoProjectionMap.put("rating", "rating");
	}

	static {
		colorsProjectionMap = new HashMap<String, String>();
		colorsProjectionMap.put("_id", "_id");
		colorsProjectionMap.put("property", "property");
		colorsProjectionMap.put("color", "color");
		colorsProjectionMap.put("preset", "preset");
	}

	static {
		streamCacheProjectionMap = new HashMap<String, String>();
		streamCacheProjectionMap.put("_id", "_id");
		streamCacheProjectionMap.put("url", "url");
		streamCacheProjectionMap.put("local_path", "local_path");
		streamCacheProjectionMap.put("status", "status");
	}

	static {
		colorsPresetProjectionMap = new HashMap<String, String>();
		colorsPresetProjectionMap.put("_id", "_id");
		colorsPresetProjectionMap.put("title", "title");
		colorsPresetProjectionMap.put("immutable", "immutable");
	}

	static {
		uploadHistoryProjectionMap = new HashMap<String, String>();
		uploadHistoryProjectionMap.put("_id", "_id");
		uploadHistoryProjectionMap.put("path", "path");
		uploadHistoryProjectionMap.put("dest_dir", "dest_dir");
		uploadHistoryProjectionMap.put("status", "status");
	}

	static {
		backgroundThemesProjectionMap = new HashMap<String, String>();
		backgroundThemesProjectionMap.put("_id", "_id");
		backgroundThemesProjectionMap.put("title", "title");
		backgroundThemesProjectionMap.put("path", "path");
		backgroundThemesProjectionMap.put("repeat", "repeat");
		backgroundThemesProjectionMap.put("immutable", "immutable");
	}

	/**
	 * Titles are turned into ids before the update because the song table stores only
	 * song_artist_id, song_album_id and song_genre_id. Resolving can itself insert artist, album
	 * or genre rows, and it changes the caller's values.
	 */
	private int updateSong(ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		resolveForeignKeys(values);
		return db.update("song", values, selection, selectionArgs);
	}
	
	/**
	 * dateAdded is in milliseconds and is stored in seconds. For example, 1234567 ms becomes 1234.
	 * A date_added the caller supplies is kept as it is. The result is the row id cast to int;
	 * SQLiteDatabase.insert returns -1 on failure, which insert treats as a failure.
	 */
	private int insertSong(SQLiteDatabase db, ContentValues contentValues, Long dateAdded) {
		if (!contentValues.containsKey("date_added")) {
			contentValues.put("date_added", dateAdded / 1000);
		}
		resolveForeignKeys(contentValues);
		return (int) db.insert("song", null, contentValues);
	}
	
	private int insertPlaylistSong(SQLiteDatabase db, Uri uri, ContentValues contentValues) {
	    // The playlist id from the URI always overwrites any playlist_id in the values. The
	    // matcher's '#' ensures that Integer.valueOf gets digits.
	    String playlistId = uri.getLastPathSegment();
	    contentValues.put("playlist_id", Integer.valueOf(playlistId));
	    return (int) db.insert("playlist_song", null, contentValues);
    }

	/**
	 * Returns the new row id, or -1 when the insert fails, cast to int. The table name is passed
	 * as the null-column argument of SQLiteDatabase.insert.
	 */
	private int insertIntoTable(SQLiteDatabase db, Uri uri, String tableName, ContentValues contentValues, long now) {
	    return (int) db.insert(tableName, tableName, contentValues);
    }

	/**
	 * Returns 0 for a null title. Otherwise it returns the _id of the first artist whose title
	 * matches exactly, or the id of a new artist row. The new id is parsed from the "/id" URI that
	 * insert returns, and that insert also notifies observers of the artist URI.
	 */
	private int getOrCreateArtistId(String artistTitle) {
		int artistId = 0;
		if (artistTitle != null) {
			// The lookup reads the artist table directly; the insert goes through this provider's
			// insert, so it uses the same URI mapping as external callers.
			Cursor artistSearchCursor = dbHelper.getWritableDatabase().query("artist", new String[] { "_id" }, "artist_title=?", new String[] { artistTitle }, null, null, null);
			if (artistSearchCursor != null) {
				if (artistSearchCursor.getCount() > 0) {
					artistSearchCursor.moveToFirst();
					artistId = artistSearchCursor.getInt(0);
				} else {
					ContentValues artistInsertCv = new ContentValues();
					artistInsertCv.put("artist_title", artistTitle);
					artistId = Integer.valueOf(insert(ArtistTable.CONTENT_URI, artistInsertCv).getLastPathSegment());
				}
				artistSearchCursor.close();
			}
		}

		return artistId;
	}
	
	private int getOrCreateAlbumId(String albumTitle, String coverURL) {
		int albumId = 0;
		if (albumTitle != null) {
			// Albums are looked up by title alone, so two artists' albums with the same title
			// resolve to the same album row.
			Cursor albumSearchCursor = dbHelper.getWritableDatabase().query("album", new String[] { "_id", "album_cover" }, "album_title=?", new String[] { albumTitle }, null, null, null);
			if (albumSearchCursor != null) {
				if (albumSearchCursor.getCount() > 0) {
					albumSearchCursor.moveToFirst();
					albumId = albumSearchCursor.getInt(0);
					// A cover is added only when the stored album has none. A cover that is
					// already set is never replaced, and an empty coverURL changes nothing.
					if (TextUtils.isEmpty(albumSearchCursor.getString(1)) && !TextUtils.isEmpty(coverURL)) {
						ContentValues albumInsertCv = new ContentValues();
						albumInsertCv.put("album_cover", coverURL);
						// This goes through this provider's update, so observers of the album URI
						// are notified.
						update(AlbumTable.CONTENT_URI, albumInsertCv, "_id=" + albumId, null);
					}
				} else {
					ContentValues albumInsertCv = new ContentValues();
					albumInsertCv.put("album_title", albumTitle);
					if (!TextUtils.isEmpty(coverURL)) {
						albumInsertCv.put("album_cover", coverURL);
					}					
					albumId = Integer.valueOf(insert(AlbumTable.CONTENT_URI, albumInsertCv).getLastPathSegment());
				}
				albumSearchCursor.close();
			}
		}

		return albumId;
	}
	
	/**
	 * Only the table is chosen here; joins, projections and sorting are handled by query. Any URI
	 * the matcher does not know throws IllegalArgumentException.
	 */
	private String getTableName(Uri uri) {
		String tableName;
		switch (uriMatcher.match(uri)) {
		case SONG:
			tableName = "song";
			break;
		case PLAYLIST:
			tableName = "playlist";
			break;
		case PRESET:
			tableName = "preset";
			break;
		case SONG_INFO:
			tableName = "song_info";
			break;
		case COLORS:
			tableName = "colors";
			break;
		case COLORS_PRESET:
			tableName = "colors_preset";
			break;
		case STREAM_CACHE:
			tableName = "stream_cache";
			break;
		case UPLOAD_HISTORY:
			tableName = "upload_history";
			break;
		case PLAYLIST_SONG_ID:
			tableName = "playlist_song";
			break;
		case BACKGROUND_THEMES:
			tableName = "background_themes";
			break;
		case ARTIST:
			tableName = "artist";
			break;
		case ALBUM:
			tableName = "album";
			break;
		case GENRE:
			tableName = "genre";
			break;			
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return tableName;
	}

	/**
	 * Each title key present is replaced by its id column. For example, {artist_title:"A",
	 * album_title:"B", album_cover:"c"} becomes {song_artist_id:id of A, song_album_id:id of B}. A
	 * key that is present but holds null resolves to id 0.
	 */
	private void resolveForeignKeys(ContentValues contentValues) {
		if (contentValues.containsKey("artist_title")) {
			contentValues.put("song_artist_id",
					getOrCreateArtistId(contentValues.getAsString("artist_title")));
			contentValues.remove("artist_title");
		}
		if (contentValues.containsKey("album_title")) {
			contentValues.put("song_album_id",
					getOrCreateAlbumId(contentValues.getAsString("album_title"), 
							contentValues.getAsString("album_cover")));
			contentValues.remove("album_title");			
			// album_cover is removed only together with album_title, because the cover is used
			// only to create or fill in the album row.
			contentValues.remove("album_cover");
		}
		if (contentValues.containsKey("genre_title")) {
			contentValues.put("song_genre_id",
					getOrCreateGenreId(contentValues.getAsString("genre_title")));
			contentValues.remove("genre_title");
		}
	}

	/**
	 * Unlike copyDatabaseIfMissing, this always replaces the database file with the bundled copy,
	 * so any data in the existing file is lost. Every failure, including an IOException, is
	 * rethrown as DbCopyException.
	 */
	public static void copyDatabase(Context context) {

		InputStream myInput = null;
		OutputStream myOutput = null;
		try {
			// Open your local db as the input stream
			myInput = context.getResources().openRawResource(R.raw.nrg_player);

			// Path to the db file
			File file = context.getDatabasePath("nrg_player.db");
			File parent = file.getParentFile();
			if (!parent.exists()) {
				parent.mkdirs();
			}
			// The old file is deleted first, so createNewFile returns false only if the file could
			// not be removed or created. That case is treated as a copy failure.
			file.delete();
			if (!file.createNewFile()) {
				throw new DbCopyException("Fail copy DB from resources", null);
			}

			// Open the empty db as the output stream
			myOutput = new FileOutputStream(file);

			// transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[8192];
			int length;
			// Copies in 8192-byte chunks until read returns -1 at the end of the stream.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myOutput.flush();
			dbCopied = true;
		} catch (Exception e) {
			throw new DbCopyException("Fail copy DB from resources", e);
		} finally {
			// Both streams are closed on success and on failure. An error while closing is only
			// logged and does not replace an exception thrown earlier.
			try {
				if (myInput != null) {
					myInput.close();
				}

				if (myOutput != null) {
					myOutput.close();
				}
			} catch (IOException e) {
				Logger.error("MusicProvider", "Error closing stream");
				e.printStackTrace();
			}
		}
	}


	/**
	 * The new column has no declared type, which SQLite allows. It then sets the boolean
	 * preference named by rescan_media_pref to true, and commit writes it synchronously.
	 */
	private void addParentDirColumn(Context context, SQLiteDatabase db) {
	    db.execSQL("ALTER TABLE song ADD COLUMN parent_dir;");
	    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
	    sp.edit().putBoolean(context.getResources().getString(R.string.rescan_media_pref), true).commit();
    }


	/**
	 * Changes only rows whose preset_title equals title. No row is created if none match, and the
	 * count of updated rows is ignored.
	 */
	private void updatePresetBands(SQLiteDatabase db, String title, String bands) {
		ContentValues values = new ContentValues();
		values.put("bands", bands);
		db.update("preset", values, "preset_title = ?", new String[] { title });
	}

	/**
	 * Despite the name, this only updates bands on presets that already exist. Each title comes
	 * from a string resource, so a row matches only if its stored title equals that string for the
	 * current locale. Each bands string holds ten semicolon-separated gains, one for each band.
	 */
	private void insertDefaultPresets(SQLiteDatabase db) {
		Resources res = getContext().getResources();
		// presets
		updatePresetBands(db, res.getString(R.string.flat),
				"0;0;0;0;0;0;0;0;0;0");
		updatePresetBands(db, res.getString(R.string.bass),
				"7;7;7;4;2;-2;-4;-5;-5;-5");
		updatePresetBands(db, res.getString(R.string.classical),
				"0;0;0;0;0;0;-3;-3;-3;-5");
		updatePresetBands(db, res.getString(R.string.club),
				"0;0;2;3;3;3;2;0;0;0");
		updatePresetBands(db, res.getString(R.string.dance),
				"5;4;1;0;0;-3;-4;-4;0;0");
		updatePresetBands(db, res.getString(R.string.headphones),
				"2;5;2;-2;0;-3;-4;-4;0;0");
		updatePresetBands(db, res.getString(R.string.live),
				"-2;0;2;2;3;3;2;1;1;1");
		updatePresetBands(db, res.getString(R.string.pop),
				"-1;2;3;4;2;0;-1;-1;-1;-1");
		updatePresetBands(db, res.getString(R.string.reggae),
				"0;0;0;-3;0;-4;-4;0;0;0");
		updatePresetBands(db, res.getString(R.string.rock),
				"4;2;-3;-4;-2;2;4;5;5;5");
		updatePresetBands(db, res.getString(R.string.techno),
				"4;3;0;-3;-2;0;4;5;5;4");
		// The "---" title is not localised, so it matches a row only if that exact title is
		// stored.
		updatePresetBands(db, "---", "0;0;0;0;0;0;0;0;0;0");

	}

	/**
	 * Unlike the artist and album helpers, the lookup goes through this provider's query, so _id
	 * is resolved through genreProjectionMap. Returns 0 for a null title, and otherwise returns an
	 * existing id or a newly inserted one.
	 */
	private int getOrCreateGenreId(String genreTitle) {
		int genreId = 0;
		if (genreTitle != null) {
			Cursor genreSearchCursor = query(GenreTable.CONTENT_URI, new String[] { "_id" }, "genre_title=?", new String[] { genreTitle }, null);
			if (genreSearchCursor != null) {
				if (genreSearchCursor.getCount() > 0) {
					genreSearchCursor.moveToFirst();
					genreId = genreSearchCursor.getInt(0);
				} else {
					ContentValues genreInsertCv = new ContentValues();
					genreInsertCv.put("genre_title", genreTitle);
					genreId = Integer.valueOf(insert(GenreTable.CONTENT_URI, genreInsertCv).getLastPathSegment());
				}
				genreSearchCursor.close();
			}
		}
		
		return genreId;
	}

	// copies the bundled db from resources only when no db file exists yet
	public static void copyDatabaseIfMissing(Context context) {

		OutputStream myOutput = null;
		InputStream myInput = null;
		try {

			// The resource stream is opened before the existence check, so the finally block
			// closes it on both paths.
			myInput = context.getResources().openRawResource(R.raw.nrg_player);

			// Path to the db file
			File file = context.getDatabasePath("nrg_player.db");
			// An existing file is kept untouched, whatever its contents or schema.
			if (file.exists()) {
				Logger.debug("MusicProvider", "Data Base exists");
			} else {
				Logger.debug("MusicProvider", "Data Base not exist, try to copy");
				File parent = file.getParentFile();
				if (!parent.exists()) {
					parent.mkdirs();
				}
				if (!file.createNewFile()) {
					throw new DbCopyException("Fail copy DB from resources", null);
				}
				// Open the empty db as the output stream
				myOutput = new FileOutputStream(file);
				// transfer bytes from the inputfile to the outputfile
				byte[] buffer = new byte[myInput.available()];
				myInput.read(buffer);
				myOutput.write(buffer);
				myOutput.flush();
			}

		} catch (Exception e) {
			throw new DbCopyException("Fail copy DB from resources", e);
		} finally {
			try {
				if (myInput != null) {
					myInput.close();
				}

				if (myOutput != null) {
					myOutput.close();
				}
			} catch (IOException e) {
				Logger.error("MusicProvider", "Error closing stream");
				e.printStackTrace();
			}
		}
	}

	/**
	 * IF NOT EXISTS makes running this on a database that already has the table a no-op, and
	 * existing rows are kept.
	 */
	static final String createColorsTableSql = "CREATE TABLE IF NOT EXISTS "
			+ "colors" + " (" + "_id" + " INTEGER PRIMARY KEY,"
			+ "property" + " INTEGER," + "color" + " INTEGER,"
			+ "preset" + " INTEGER" + ");";

	static final String createColorsPresetTableSql = "CREATE TABLE IF NOT EXISTS "
			+ "colors_preset" + " (" + "_id" + " INTEGER PRIMARY KEY,"
			+ "title" + " TEXT," + "immutable" + " BOOLEAN"
			+ ");";

	protected String getStreamCacheTableSql() {
		return "CREATE TABLE IF NOT EXISTS "
				+ "stream_cache" + " (" + "_id" + " INTEGER PRIMARY KEY,"
				+ "status" + " INTEGER," + "url" + " TEXT,"
				+ "local_path" + " TEXT"
				+ ");";
	}

	/**
	 * Only playlist, playlist_song and song are dropped, so their rows are lost, while album,
	 * artist and genre are created only if missing and keep their rows. The drops come before the
	 * creates, so the three dropped tables are rebuilt with the schema below.
	 */
	public void recreateTables(SQLiteDatabase db) {

		db.execSQL("DROP TABLE IF EXISTS playlist");
		db.execSQL("DROP TABLE IF EXISTS playlist_song");
		db.execSQL("DROP TABLE IF EXISTS song");

		db.execSQL("CREATE TABLE IF NOT EXISTS album (album_download_try INTEGER DEFAULT 0, _id INTEGER PRIMARY KEY, album_title TEXT, album_cover TEXT);");
		db.execSQL("CREATE TABLE IF NOT EXISTS artist (_id INTEGER PRIMARY KEY, artist_title TEXT, artist_cover TEXT, artist_about TEXT);");
		db.execSQL("CREATE TABLE IF NOT EXISTS genre (_id INTEGER PRIMARY KEY, genre_title TEXT);");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS playlist (_id INTEGER PRIMARY KEY, playlist_title TEXT);");

		db.execSQL("CREATE TABLE IF NOT EXISTS playlist_song (_id INTEGER PRIMARY KEY, playlist_id INTEGER, song_id INTEGER, order_number INTEGER);");

		// The song table stores only the artist, album and genre ids. Their titles come from the
		// joins in query.
		db.execSQL("CREATE TABLE IF NOT EXISTS song (song_artist_id INTEGER, comment TEXT, year INTEGER, track INTEGER, lyrics TEXT, _id INTEGER PRIMARY KEY, song_title TEXT, rating INTEGER, date_added INTEGER, path TEXT, parent_dir TEXT, duration INTEGER, song_album_id INTEGER, song_genre_id INTEGER, online BOOLEAN, mood INTEGER);");
	}

	protected String getUploadHistoryTableSql() {
		return "CREATE TABLE IF NOT EXISTS "
				+ "upload_history" + " (" + "_id" + " INTEGER PRIMARY KEY,"
				+ "status" + " INTEGER," + "dest_dir" + " TEXT,"
				+ "path" + " TEXT"
				+ ");";
	}

	@Override
	public int bulkInsert(final Uri uri, final ContentValues[] contentValuesArray) {
		int numInserted;
		switch (uriMatcher.match(uri)) {
		case SONG: {
			final SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				final long now = System.currentTimeMillis();
				for (final ContentValues contentValues : contentValuesArray) {
				    insertSong(db, contentValues, now);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}

			// This is the length of the array, not the number of rows inserted. A failed db.insert
			// returns -1 without throwing, so a failed row is still counted. This branch sends no
			// change notification for the song URI.
			numInserted = contentValuesArray.length;
			break;
		}			
		case PLAYLIST_SONG_ID: {
			final SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                for (final ContentValues contentValues : contentValuesArray) {
                    insertPlaylistSong(db, uri, contentValues);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            numInserted = contentValuesArray.length;
            break;
		}
		default:
			// The base ContentProvider.bulkInsert calls insert once for each element, so an
			// unknown URI throws on the first row.
			numInserted = super.bulkInsert(uri, contentValuesArray);
			break;
		}
		
		return numInserted;	
	}
		
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int deletedCount = 0;
		
		switch (uriMatcher.match(uri)) {
		case PLAYLIST_SONG_ID:
			String playlistSelection = "playlist_id="
					+ uri.getLastPathSegment();
			selection = selection == null ? playlistSelection : "(" + selection
					+ ") AND " + playlistSelection;
			deletedCount = db.delete("playlist_song", selection, selectionArgs);
			break;
		default:
			deletedCount = db.delete(getTableName(uri), selection, selectionArgs);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return deletedCount;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int inserted;
		values = (values == null) ? new ContentValues() : values;
		long now = System.currentTimeMillis();
		final SQLiteDatabase db = dbHelper.getWritableDatabase();

		switch (uriMatcher.match(uri)) {
		case SONG:
			inserted = insertSong(db, values, now);
			break;
		case PLAYLIST_SONG_ID:
		    inserted = insertPlaylistSong(db, uri, values);
		    break;
		default:
		    inserted = insertIntoTable(db, uri, getTableName(uri), values, now);
		    break;
		}

		if (inserted > 0) {
			// The row id comes back as the only path segment, e.g. row 42 gives "/42". The
			// getOrCreate helpers read it back with getLastPathSegment and Integer.valueOf. A
			// row id of 0 or below throws here.
			getContext().getContentResolver().notifyChange(uri, null);
			return Uri.parse("/" + inserted);
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public boolean onCreate() {
		try {
			copyDatabaseIfMissing(getContext());
			dbHelper = new DatabaseHelper(this, getContext());
		} catch (Exception e) {
			Logger.exception("MusicProvider", "Fail copy db", e);
			return false;
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String groupBy = null;
		switch (uriMatcher.match(uri)) {
		case SONG:
			qb.setTables("song JOIN album ON song_album_id = album._id"
					+ " JOIN artist ON song_artist_id = artist._id"
					+ " JOIN genre ON song_genre_id = genre._id");
			qb.setProjectionMap(songProjectionMap);
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = "song_title COLLATE NOCASE ASC";
			}
			// a selection containing HAVING is passed on as the GROUP BY clause
			if (selection == null || !selection.contains(" HAVING ")) {
				groupBy = null;
			} else {
				// The whole selection becomes the GROUP BY text. For example, "song_album_id
				// HAVING COUNT(_id) > 1" becomes "GROUP BY song_album_id HAVING COUNT(_id) > 1",
				// and the selection args are still bound.
				groupBy = selection;
				selection = null;
			}
			break;
		case PLAYLIST:
			qb.setTables("playlist");
			qb.setProjectionMap(playlistProjectionMap);
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = "playlist_title COLLATE NOCASE ASC";
			}
			break;

		case PLAYLIST_SONG_ID:
			qb.setTables("playlist_song"
					+ " JOIN song ON song._id = song_id"
					+ " JOIN album ON song_album_id = album._id"
					+ " JOIN artist ON song_artist_id = artist._id"
					+ " JOIN genre ON song_genre_id = genre._id");
			
			qb.setProjectionMap(playlistSongProjectionMap);
			String playlistId = uri.getLastPathSegment();
			// The playlist id from the URI is always added to the selection. For example,
			// playlist_song/7 with "rating > 3" becomes "(rating > 3) AND  playlist_id=7", and
			// with no selection it becomes " playlist_id=7".
			selection = (TextUtils.isEmpty(selection) ? "" : ("(" + selection + ") AND "))
					+ " playlist_id=" + playlistId;
			if (TextUtils.isEmpty(sortOrder)) {
				// The default sort lists entries by their stored order_number, and ties are broken
				// by song id.
				sortOrder = "playlist_id ASC,order_number ASC,song_id ASC";
			}
			break;

		case PRESET:
			qb.setTables("preset");
			qb.setProjectionMap(presetProjectionMap);
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = "preset_title COLLATE NOCASE ASC";
			}
			break;

		case SONG_INFO:
			qb.setTables("song_info");
			qb.setProjectionMap(songInfoProjectionMap);
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = "song_id ASC";
			}
			break;

		case COLORS:
			qb.setTables("colors");
			qb.setProjectionMap(colorsProjectionMap);
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = null;
			}
			break;

		case COLORS_PRESET:
			qb.setTables("colors_preset");
			qb.setProjectionMap(colorsPresetProjectionMap);
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = null;
			}
			break;

		case STREAM_CACHE:
			qb.setTables("stream_cache");
			qb.setProjectionMap(streamCacheProjectionMap);
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = null;
			}
			break;

		case UPLOAD_HISTORY:
			qb.setTables("upload_history");
			qb.setProjectionMap(uploadHistoryProjectionMap);
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = "_id ASC";
			}
			break;

		case BACKGROUND_THEMES:
			qb.setTables("background_themes");
			qb.setProjectionMap(backgroundThemesProjectionMap);
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = "title COLLATE NOCASE ASC";
			}
			break;

		case ARTIST:
			qb.setTables("artist"
					+ " JOIN song ON song_artist_id = artist._id"
					+ " JOIN album ON album._id = song_album_id");
			qb.setProjectionMap(artistProjectionMap);
			// Grouping gives one row for each artist, which the COUNT columns need. Because of the
			// inner join with song, artists with no songs are left out.
			groupBy = "artist._id";
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = "artist_title COLLATE NOCASE ASC";
			}
			break;
			
		case ALBUM:
			// Grouping gives one row for each album, and the inner joins leave out albums that
			// have no songs.
			groupBy = "album._id";
			qb.setTables("album"
					+ " JOIN song ON album._id = song_album_id"
					+ " JOIN artist ON song_artist_id = artist._id");
					
					
			qb.setProjectionMap(albumProjectionMap);
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = "album_title COLLATE NOCASE ASC";
			}
			break;
			
		case GENRE:
			qb.setTables("genre");
			qb.setProjectionMap(genreProjectionMap);
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = "genre_title COLLATE NOCASE ASC";
			}
			break;
			

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, groupBy,
				null, sortOrder);

		// The cursor watches the URI it was read from, so a later notifyChange on that URI from
		// insert, update or delete reaches anyone observing it.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int updatedCount = 0;

		switch (uriMatcher.match(uri)) {
		case SONG:
			updatedCount = updateSong(values, selection, selectionArgs);
			break;		
		default:
			updatedCount = db.update(getTableName(uri), values, selection, selectionArgs);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return updatedCount;
	}
}
