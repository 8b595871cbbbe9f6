/*
 * Exposes the player's SQLite database as a ContentProvider. A static UriMatcher maps paths under
 * one authority to integer codes, and each CRUD method switches on that code to pick a table, a
 * join or a special path. Song inserts and updates first swap artist, album and genre titles for
 * row ids, reusing rows or creating them through the provider's own query, insert and update.
 * onCreate copies a bundled database from a raw resource when no file exists, then builds a
 * version-54 SQLiteOpenHelper that seeds presets, colors and themes, or upgrades older files.
 * delete, insert and update notify observers of the URI, and every query cursor is registered to
 * it.
 */
package com.galrovex.nrg.player.utils.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.equalizer.core.EqualizerController;
import com.galrovex.nrg.player.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class MusicProvider extends ContentProvider {
	/**
	 * Shared by every instance and by the static getTableName. "song" and "song/files" both map to
	 * 1, so all methods treat them alike except query, which checks the last path segment.
	 */
	private static final UriMatcher uriMatcher;
	/**
	 * Assigned only after the resource copy in onCreate succeeds; every CRUD method gets its
	 * writable handle from it.
	 */
	private DatabaseHelper databaseHelper;

	static {
		// With NO_MATCH, match() returns -1 for an unknown path, and getTableName and query turn
		// that into IllegalArgumentException.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.galrovex.nrg.plyaer.db.MusicLibruary", "song", 1);
		uriMatcher.addURI("com.galrovex.nrg.plyaer.db.MusicLibruary", "song/files", 1);
		uriMatcher.addURI("com.galrovex.nrg.plyaer.db.MusicLibruary", "playlist", 2);
		// "#" matches only a numeric segment; delete, insert, bulkInsert and query read that
		// segment as the playlist id with getLastPathSegment.
		uriMatcher.addURI("com.galrovex.nrg.plyaer.db.MusicLibruary", "playlist_song/#", 10);
		uriMatcher.addURI("com.galrovex.nrg.plyaer.db.MusicLibruary", "preset", 3);
		uriMatcher.addURI("com.galrovex.nrg.plyaer.db.MusicLibruary", "song_info", 4);
		uriMatcher.addURI("com.galrovex.nrg.plyaer.db.MusicLibruary", "colors", 6);
		uriMatcher.addURI("com.galrovex.nrg.plyaer.db.MusicLibruary", "colors_preset", 7);
		uriMatcher.addURI("com.galrovex.nrg.plyaer.db.MusicLibruary", "stream_cache", 8);
		uriMatcher.addURI("com.galrovex.nrg.plyaer.db.MusicLibruary", "upload_history", 9);
		uriMatcher.addURI("com.galrovex.nrg.plyaer.db.MusicLibruary", "background_themes", 11);
		uriMatcher.addURI("com.galrovex.nrg.plyaer.db.MusicLibruary", "artist", 12);
		uriMatcher.addURI("com.galrovex.nrg.plyaer.db.MusicLibruary", "album", 13);
		uriMatcher.addURI("com.galrovex.nrg.plyaer.db.MusicLibruary", "genre", 14);
		uriMatcher.addURI("com.galrovex.nrg.plyaer.db.MusicLibruary", "lyrics", 15);
		uriMatcher.addURI("com.galrovex.nrg.plyaer.db.MusicLibruary", "corrupted_song", 16);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// The helper is asked for a writable handle on every call; it hands back the same open
		// database once it has been opened.
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		int deleted;
		switch (uriMatcher.match(uri)) {
			case 10:
				// The playlist id from the path is always added to the clause. For playlist_song/7
				// with selection "song_id=?" the clause becomes "(song_id=?) AND playlist_id=7",
				// and selectionArgs still bind only the caller's placeholders.
				String playlistIdSelection = "playlist_id=" + uri.getLastPathSegment();
				if (selection != null) {
					playlistIdSelection = "(" + selection + ") AND " + playlistIdSelection;
				}
				deleted = db.delete("playlist_song", playlistIdSelection, selectionArgs);
				break;
			default:
				// Any other code resolves to a single table; an unknown URI throws inside
				// getTableName before anything is deleted.
				deleted = db.delete(getTableName(uri), selection, selectionArgs);
		}
		// Observers are notified even when zero rows were deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return deleted;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is given for any URI.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// A null map is replaced because insertSong and insertPlaylistSong add keys to the values
		// they receive.
		if (values == null) {
			values = new ContentValues();
		}

		Long now = Long.valueOf(System.currentTimeMillis());
		
		int insertId;
		
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		
		switch (uriMatcher.match(uri)) {
		case 1:
			// Song rows first have their title fields turned into artist, album and genre ids.
			insertId = insertSong(db, values);
			break;
		case 10 :
			insertId = insertPlaylistSong(db, uri, values);
			break;
		default:
			final String tableName = getTableName(uri);
			// db.insert returns a long row id, or -1 on failure; the cast keeps it as an int for
			// the check below.
			insertId = (int) db.insert(tableName, tableName, values);
			break;
		}
		
		// A returned id of -1 or 0 raises SQLException instead of producing a URI.
		if (insertId <= 0) {
			throw new SQLException("Failed to insert row into " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		// The URI holds only "/" and the id, with no authority or table. resolveSongForeignKeys
		// reads the id back with getLastPathSegment, so row 42 gives "/42" and then "42".
		return Uri.parse("/" + insertId);
	}
	
	/**
	 * Puts the playlist id from the path into values, replacing any playlist_id the caller set, so
	 * playlist_song/3 always stores playlist_id 3. The caller's ContentValues object is changed in
	 * place.
	 */
	private static int insertPlaylistSong(final SQLiteDatabase db, Uri uri, ContentValues values){
		values.put("playlist_id", Integer.valueOf(uri.getLastPathSegment()));
		return (int) db.insert("playlist_song", null, values);
	}
	
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		final int numValues = values.length;
		SQLiteDatabase db;
		switch(uriMatcher.match(uri)){
		case 1 :
			// Artist, album and genre rows created by insertSong go through insert(), which
			// fetches the same open database on this thread, so they join this transaction.
			db = databaseHelper.getWritableDatabase();
			db.beginTransaction();
			try{
				Long now = Long.valueOf(System.currentTimeMillis());
				for (ContentValues value : values) {
					insertSong(db, value);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			// These two paths send no change notification of their own; only the lookup tables
			// touched through insert() notify.
			return numValues;
		case 10 :
			db = databaseHelper.getWritableDatabase();
			db.beginTransaction();
			try{
				for (ContentValues value : values) {
					insertPlaylistSong(db, uri, value);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			return numValues;
		default : 
			// ContentProvider's default calls insert once per row, each outside any shared
			// transaction and each with its own notification.
			return super.bulkInsert(uri, values);
		}
	}
	
	/**
	 * Turns a matched code into its table name for delete, update and the default insert path.
	 * Both song paths give "song"; any code without a case, including -1, throws.
	 */
	private static String getTableName(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case 1:
			return "song";
		case 10 :
			return "playlist_song";
		case 2:
			return "playlist";
		case 3 :
			return "preset";
		case 4:
			return "song_info";
		case 6:
			return "colors";
		case 7:
			return "colors_preset";
		case 8: {
			return "stream_cache";
		}
		case 9: {
			return "upload_history";
		}
		case 11: {
			return "background_themes";
		}
		case 12 :
			return "artist";
		case 13:
			return "album";
		case 14:
			return "genre";
			case 15:
				return "lyrics";
			case 16:
				return  "corrupted_song";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
	
	/**
	 * Returns the new song row id, or -1 when SQLite rejects the row. Used by insert for code 1
	 * and by bulkInsert for each song.
	 */
	private int insertSong(SQLiteDatabase db, ContentValues values) {
		// Преобразуем поля в внешние ключи
		resolveSongForeignKeys(values);
		return (int) db.insert("song", null, values);
	}
	
	/**
	 * Handles artist, album and genre the same way, and only when the title key is present. A null
	 * title gives id 0. Otherwise the first row with that exact title is reused, or a new row is
	 * inserted through insert() and its id parsed from the returned URI. The id goes into
	 * song_*_id and the title keys are removed. Example: {song_title:"X", artist_title:"A"} with
	 * artist "A" at _id 5 becomes {song_title:"X", song_artist_id:5}.
	 */
	private void resolveSongForeignKeys(ContentValues values) {
		int id;
		String title;
		final String cover;
		
		// Обрабатываем исполнителя
		if (values.containsKey("artist_title")) {
			// Пытаемся найти исполнителя
			title = values.getAsString("artist_title");
			if (title == null) {
				id = 0;
			} else {
				// "=" uses SQLite's default case-sensitive comparison, so "Rock" and "rock" end up
				// as two artist rows.
				Cursor cursor = databaseHelper.getWritableDatabase().query("artist", 
						new String[] { "_id" }, 
						"artist_title=?", 
						new String[] { title }, null, null, null);
				// A null cursor gives id 0, as a null title does.
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						id = cursor.getInt(0);
					} else {
						ContentValues artistValues = new ContentValues();
						artistValues.put("artist_title", title);
						// insert() notifies the artist URI, and it throws SQLException if the row
						// id is 0 or less; that propagates out of the song insert or update.
						id = Integer.valueOf(insert(MusicContract.Artist.CONTENT_URI, artistValues).getLastPathSegment());
					}
					cursor.close();					
				} else {
					id = 0;
				}
			}

			// Boxed into the song's foreign key column.
			values.put("song_artist_id", id);
			
			// The song table built in createTables has no artist_title column, so the key must go
			// before the song row is written.
			values.remove("artist_title");
		}

		// Обрабатываем альбом
		if (values.containsKey("album_title")) {
			// Пытаемся найти альбом
			title = values.getAsString("album_title");
			// Read before the lookup so the cover can also fill in an album that was found without
			// one.
			cover = values.getAsString("album_cover");
			if (title == null) {
				id = 0;
			} else {
				Cursor cursor = databaseHelper.getWritableDatabase().query("album", 
						new String[] { "_id" , "album_cover" }, 
						"album_title=?", 
						new String[] { title }, null, null, null);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						id = cursor.getInt(0);
						
						String oldCover = cursor.getString(1);
						
						// An existing album gains a cover only when its stored cover is null or
						// empty and the new one is not. An album stored with "a.jpg" keeps it even
						// when the song brings "b.jpg".
						if (TextUtils.isEmpty(oldCover) && !TextUtils.isEmpty(cover)) {
							ContentValues albumValues = new ContentValues();
							albumValues.put("album_cover", cover);
							// Going through update() means album observers are notified; the id is
							// an int, so the clause is plain digits.
							update(MusicContract.Album.CONTENT_URI, albumValues, "_id=" + id , null);
						}
						
					} else {
						ContentValues albumValues = new ContentValues();
						albumValues.put("album_title", title);
						// A new album gets a cover column only when the song supplied a non-empty
						// one.
						if (!TextUtils.isEmpty(cover)) {
							albumValues.put("album_cover", cover);	
						}
						id = Integer.valueOf(insert(MusicContract.Album.CONTENT_URI, albumValues).getLastPathSegment());
					}
					cursor.close();					
				} else {
					id = 0;
				}
			}

			values.put("song_album_id", id);
			
			// Removed along with the title because the song table has song_cover but no
			// album_cover.
			values.remove("album_cover");
			values.remove("album_title");
		}
		
		// Обрабатываем жанр
		if (values.containsKey("genre_title")) {
			// Пытаемся найти жанр
			title = values.getAsString("genre_title");
			if (title == null) {
				id = 0;
			} else {
				Cursor cursor = databaseHelper.getWritableDatabase().query("genre", 
						new String[] { "_id" }, 
						"genre_title=?", 
						new String[] { title }, null, null, null);
				// Same null-cursor fallback as for artist and album.
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						id = cursor.getInt(0);
					} else {
						ContentValues genreValues = new ContentValues();
						genreValues.put("genre_title", title);
						id = Integer.valueOf(insert(MusicContract.Genre.CONTENT_URI, genreValues).getLastPathSegment());
					}
					cursor.close();					
				} else {
					id = 0;
				}
			}

			// Genre lookup ends the same way: the id is stored and the title key dropped.
			values.put("song_genre_id", id);
			
			values.remove("genre_title");
		}
	}
	
	/**
	 * Set to true by copyDatabaseFromResources once the file has been written.
	 */
	private static boolean databaseCopied = false;

	@Override
	public boolean onCreate() {
		try{
			InputStream inputStream = null;
			OutputStream outputStream = null;
			try{
				Context context = getContext();
				// The raw resource is opened whether or not a copy is needed; the finally block
				// closes it in both cases.
				inputStream = context.getResources().openRawResource(R.raw.nrg_player);
				File dbFile = context.getDatabasePath("nrg_player.db");
				if(dbFile.exists()){
					Logger.warn("MusicProvider", "Data Base exists");
				}else{
					Logger.warn("MusicProvider", "Data Base not exist, try to copy");
					File parentDir = dbFile.getParentFile();
					// The parent directory may not exist yet on a fresh install, and createNewFile
					// would fail without it.
					if(!parentDir.exists()){
						parentDir.mkdirs();
					}
					// createNewFile returns false if the file appeared in the meantime or could
					// not be made; that is treated as a failed copy.
					if(dbFile.createNewFile()){
						outputStream = new FileOutputStream(dbFile);
						// Copies in 8 KB chunks until read returns -1, writing only the count
						// actually read each time.
						byte[] b = new byte[8192];
						int count;
						while ((count = inputStream.read(b)) != -1) {
							outputStream.write(b, 0, count);
						}
						outputStream.flush();
					}else{
						throw new DatabaseException("Fail copy DB from resources", null);
					}
				}
			} catch (Exception e){
				// Every failure, including the one thrown just above, is wrapped here. The outer
				// catch then logs it and returns false, and databaseHelper stays unassigned.
				throw new DatabaseException("Fail copy DB from resources", e);
			} finally{
				try{
					if(inputStream != null){
						inputStream.close();
					}
					if(outputStream != null){
						outputStream.close();
					}
				} catch (IOException e1){
					// A failure while closing is only logged and does not fail onCreate.
					Logger.error("MusicProvider", "Error closing streaming");
					e1.printStackTrace();
				}
			}
			// Создаем класс для работы с БД
			databaseHelper = new DatabaseHelper(getContext());
		} catch (Exception e){
			Logger.errorWithThrowable("MusicProvider", "Fail copy db", e);
			// False tells the platform that the provider did not start.
			return false;
		}
		return true;
	}

	/**
	 * Each map turns a column name the caller asks for into the SQL that SQLiteQueryBuilder emits.
	 * Once a map is set, a requested column missing from it is rejected. Song, lyrics and
	 * corrupted_song queries set no map, so their columns pass through unchanged.
	 */
	static private HashMap<String, String> playlistProjection;
	static private HashMap<String, String> playlistSongProjection;
	static private HashMap<String, String> genreProjection;
	static private HashMap<String, String> artistProjection;
	static private HashMap<String, String> albumProjection;
	static private HashMap<String, String> presetProjection;
	static private HashMap<String, String> songInfoProjection;
	static private HashMap<String, String> colorsProjection;
	static private HashMap<String, String> streamCacheProjection;
	static private HashMap<String, String> colorsPresetProjection;
	static private HashMap<String, String> uploadHistoryProjection;
	static private HashMap<String, String> backgroundThemesProjection;
	
	//Перечисление таблиц и полей в таблицах - проекции.
	static {
		playlistProjection = new HashMap<String, String>();
		playlistProjection.put("_id", "_id");
		playlistProjection.put("playlist_title", "playlist_title");


		playlistSongProjection = new HashMap<String, String>();
		// Qualified because playlist_song and song both have _id and a bare name would be
		// ambiguous in the join.
		playlistSongProjection.put("COUNT(_id)", "COUNT(playlist_song._id)");

		// "song._id" and "song_id" both resolve to the song_id column of playlist_song.
		playlistSongProjection.put("song._id", "song_id");
		playlistSongProjection.put("song_id", "song_id");
		// The cursor's _id is the playlist entry id, not the song id, so deleting by that _id
		// removes one entry from one playlist.
		playlistSongProjection.put("_id", "playlist_song._id AS _id");
		playlistSongProjection.put("song_title", "song_title");
		playlistSongProjection.put("song_album_id", "song_album_id");
		playlistSongProjection.put("song_artist_id", "song_artist_id");

		playlistSongProjection.put("artist_title", "artist_title");
		playlistSongProjection.put("album_title",  "album_title");
		playlistSongProjection.put("genre_title",  "genre_title");

		playlistSongProjection.put("path",     "path");
		playlistSongProjection.put("duration", "duration");
		playlistSongProjection.put("year",     "year");
		playlistSongProjection.put("track",    "track");
		
		playlistSongProjection.put("comment",  "comment");
		playlistSongProjection.put("rating",   "rating");
		playlistSongProjection.put("song_genre_id", "song_genre_id");
		playlistSongProjection.put("date_added", "date_added");

		playlistSongProjection.put("mood", "mood");
		playlistSongProjection.put("online", "online");
		playlistSongProjection.put("lyrics", "lyrics");

		playlistSongProjection.put("order_number", "order_number");
		playlistSongProjection.put("playlist_id",  "playlist_id");

		// Lets callers total a playlist's duration in the same query shape.
		playlistSongProjection.put("SUM(duration)", "SUM(duration)");

		genreProjection = new HashMap<String, String>();
		genreProjection.put("_id", "genre._id");
		genreProjection.put("genre_title", "genre_title");
		genreProjection.put("song_artist_id", "song_artist_id");
		// Counts distinct titles, so three songs titled "A", "A" and "B" give 2.
		genreProjection.put("genre_number_of_songs", "COUNT(DISTINCT song_title) AS genre_number_of_songs");
		genreProjection.put("genre_number_of_albums", "COUNT(DISTINCT album._id) AS genre_number_of_albums");

		artistProjection = new HashMap<String, String>();
		artistProjection.put("_id", 
				"artist._id AS _id");
		artistProjection.put("artist_title", "artist_title");
		artistProjection.put("artist_cover", "artist_cover");
		artistProjection.put("artist_about", "artist_about");
		// DISTINCT album ids, because the join yields one row per song and plain COUNT would count
		// songs.
		artistProjection.put("artist_number_of_albums", "COUNT(DISTINCT album._id) AS artist_number_of_albums");
		artistProjection.put("artist_number_of_songs", "COUNT(DISTINCT song_title) AS artist_number_of_songs");

		albumProjection = new HashMap<String, String>();
		albumProjection.put("_id", 
				"album._id AS _id");
		albumProjection.put("album_title", "album_title");
		albumProjection.put("album_cover", "album_cover");
		albumProjection.put("album_download_try", "album_download_try");
		albumProjection.put("song_artist_id", "song_artist_id");
		albumProjection.put("year", "year");
		albumProjection.put("artist_title", "artist_title");
		albumProjection.put("parent_dir", "parent_dir");
		albumProjection.put("song_cover", "song_cover");
		// Counts song rows rather than distinct titles, unlike the artist and genre counts.
		albumProjection.put("album_number_of_songs", 
				"COUNT(song._id) AS album_number_of_songs");
		
		presetProjection = new HashMap<String, String>();
		presetProjection.put("_id", "_id");
		presetProjection.put("preset_title", "preset_title");
		presetProjection.put("bands", "bands");
        presetProjection.put("immutable", "immutable");
		
		songInfoProjection = new HashMap<String, String>();
		songInfoProjection.put("_id", "_id");
		songInfoProjection.put("song_id", "song_id");
		songInfoProjection.put("rating", "rating");
		
		colorsProjection = new HashMap<String, String>();
		colorsProjection.put("_id", "_id");
		colorsProjection.put("property", "property");
		colorsProjection.put("color", "color");
		colorsProjection.put("preset", "preset");
		
		streamCacheProjection = new HashMap<String, String>();
		streamCacheProjection.put("_id", "_id");
		streamCacheProjection.put("url", "url");
		streamCacheProjection.put("local_path", "local_path");
		streamCacheProjection.put("status", "status");
		
		colorsPresetProjection = new HashMap<String, String>();
		colorsPresetProjection.put("_id", "_id");
		colorsPresetProjection.put("title", "title");
		colorsPresetProjection.put("immutable", "immutable");

		uploadHistoryProjection = new HashMap<String, String>();
		uploadHistoryProjection.put("_id", "_id");
		uploadHistoryProjection.put("path", "path");
		uploadHistoryProjection.put("dest_dir", "dest_dir");
		uploadHistoryProjection.put("status", "status");

		backgroundThemesProjection = new HashMap<String, String>();
		backgroundThemesProjection.put("_id", "_id");
		backgroundThemesProjection.put("title", "title");
		backgroundThemesProjection.put("path", "path");
		backgroundThemesProjection.put("repeat", "repeat");
		backgroundThemesProjection.put("immutable", "immutable");


	}
	
	// Вызывается на SELECT запрос к БД  
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The builder collects tables, projection map and grouping from the switch and runs one
		// query at the end.
		SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
		String groupBy = null; // Группировка
		
		String tableName = null;

		final String defaultSortOrder;
		String defaultSelection = null;
		switch (uriMatcher.match(uri)) {
		case 1:
			// Inner joins return only songs whose artist, album and genre ids all match existing
			// rows.
			String joinSQL = "song" + 
					" JOIN album ON song_album_id = album._id" +
					" JOIN artist ON song_artist_id = artist._id" +
					" JOIN genre ON song_genre_id = genre._id";
			sqLiteQueryBuilder.setTables(joinSQL);
			
			// COLLATE NOCASE sorts "abba" and "ABBA" together.
			defaultSortOrder = "song_title COLLATE NOCASE ASC";
			
			// Условие с HAVING передаётся целиком как группировка
			boolean isChart = selection != null && selection.contains(" HAVING ");
			// The whole selection becomes the GROUP BY text. "song_title HAVING COUNT(*) > 2"
			// yields "GROUP BY song_title HAVING COUNT(*) > 2" with no WHERE clause.
			if (isChart) {
				groupBy = selection;
				selection = null;
			} else {
				// Only the first projected column is checked; a COUNT(*) query stays ungrouped and
				// returns one total row.
				if (projection.length > 0 && "COUNT(*)".equals(projection[0])) {
					// Для COUNT(*) не группируем
				}else if("files".equals(uri.getLastPathSegment())){
					//Если выбрали все файлы, то удаляем дубли
					groupBy = "path";
				} else {
					// Copies of the same track with matching artist, album, title and duration,
					// for example in two folders, collapse into one row.
					groupBy = ("artist_title" + ", "
							+ "album_title" + ", "
							+ "song_title" + ", "
							+ "duration");
				}
			}
			
			
			
			break;
		case 10 : {
			// joinSQL is declared in case 1; a switch body is one scope, so later cases reuse that
			// variable.
			joinSQL = "playlist_song" + 
					" JOIN song ON song._id = song_id" +
					" JOIN album ON song_album_id = album._id" +
					" JOIN artist ON song_artist_id = artist._id" +
					" JOIN genre ON song_genre_id = genre._id";
			sqLiteQueryBuilder.setTables(joinSQL);
			// Uses the projection map so "_id" becomes the playlist entry id and aggregate keys
			// such as "SUM(duration)" are allowed.
			sqLiteQueryBuilder.setProjectionMap(playlistSongProjection);
			String playlistId = uri.getLastPathSegment();
			// The caller's selection is kept and joined with AND to the playlist id from the path.
			// For playlist_song/5 with selection "rating>3", the result is "(rating>3) AND
			// playlist_id=5".
			defaultSelection = (TextUtils.isEmpty(selection)) ? "" : "(" + selection + ") AND ";
			defaultSelection += " " + "playlist_id" + "=" + playlistId;
			// Orders by position in the playlist, and by song id when two entries share an order
			// number.
			defaultSortOrder = "playlist_id ASC," +
					"order_number ASC," +
					"song_id ASC";
			break;
		}
		case 12:
			tableName = "artist";
			joinSQL = "artist" + 
					" JOIN song ON song_artist_id = artist._id" +
					" JOIN album ON album._id = song_album_id";
			
			sqLiteQueryBuilder.setTables(joinSQL);
			sqLiteQueryBuilder.setProjectionMap(artistProjection);
			// One row per artist, so the album and song counts in artistProjection aggregate over
			// that artist's songs.
			groupBy = "artist._id";
			defaultSortOrder = "artist_title COLLATE NOCASE ASC";
			break;
		case 13:
			// One row per album; album_number_of_songs counts the joined song rows.
			groupBy = "album._id";
			joinSQL = "album" + 
					" JOIN song ON album._id = song_album_id" +
					" JOIN artist ON song_artist_id = artist._id" +
					" JOIN genre ON song_genre_id = genre._id";
			sqLiteQueryBuilder.setTables(joinSQL);
			sqLiteQueryBuilder.setProjectionMap(albumProjection);
			defaultSortOrder = "album_title COLLATE NOCASE ASC";
			break;
		case 14:
			joinSQL = "genre" + 
					" JOIN song ON song_genre_id = genre._id" +
					" JOIN album ON song_album_id = album._id";
			// Если запрошен song_artist_id, группируем по исполнителю
			boolean isIntersection = false;
			// Any requested column containing "song_artist_id" switches the grouping.
			// ["genre_title","song_artist_id"] yields one row per artist instead of one per genre.
			for (String proj : projection) {
				if (proj.contains("song_artist_id")) {
					isIntersection = true;
					break;
				}
			}
			groupBy = isIntersection
					? "song_artist_id"
					: "genre._id";

			sqLiteQueryBuilder.setTables(joinSQL);
			sqLiteQueryBuilder.setProjectionMap(genreProjection);
			defaultSortOrder = "genre_title COLLATE NOCASE ASC";
			break;

		case 2:
			tableName = "playlist";
			sqLiteQueryBuilder.setTables(tableName);
			sqLiteQueryBuilder.setProjectionMap(playlistProjection);
			defaultSortOrder = "playlist_title COLLATE NOCASE ASC";
			break;
		case 3:
			tableName = "preset";
			sqLiteQueryBuilder.setTables(tableName);
			sqLiteQueryBuilder.setProjectionMap(presetProjection);
			defaultSortOrder = "preset_title COLLATE NOCASE ASC";
			break;
		case 4:
			tableName = "song_info";
			sqLiteQueryBuilder.setTables(tableName);
			sqLiteQueryBuilder.setProjectionMap(songInfoProjection);
			defaultSortOrder = "song_id ASC";
			break;
		case 6:
			tableName = "colors";
			sqLiteQueryBuilder.setTables(tableName);
			sqLiteQueryBuilder.setProjectionMap(colorsProjection);
			defaultSortOrder = null;
			break;
		case 7:
			tableName = "colors_preset";
			sqLiteQueryBuilder.setTables(tableName);
			sqLiteQueryBuilder.setProjectionMap(colorsPresetProjection);
			defaultSortOrder = null;
			break;
		case 8: {
			tableName = "stream_cache";
			sqLiteQueryBuilder.setTables(tableName);
			sqLiteQueryBuilder.setProjectionMap(streamCacheProjection);
			defaultSortOrder = null;
			break;
		}
		case 9: {
			tableName = "upload_history";
			sqLiteQueryBuilder.setTables(tableName);
			sqLiteQueryBuilder.setProjectionMap(uploadHistoryProjection);
			defaultSortOrder = "_id ASC";
			break;
		}
		case 11: {
			tableName = "background_themes";
			sqLiteQueryBuilder.setTables(tableName);
			sqLiteQueryBuilder.setProjectionMap(backgroundThemesProjection);
			defaultSortOrder = "title COLLATE NOCASE ASC";
			break;
		}
		// lyrics and corrupted_song set no projection map, so requested columns are used as given.
		case 15:
			tableName = "lyrics";
			sqLiteQueryBuilder.setTables(tableName);
			defaultSortOrder = "lyrics_song COLLATE NOCASE ASC";
			break;
			
		// Rows come back in insertion order by _id.
		case 16:
			tableName = "corrupted_song";
			sqLiteQueryBuilder.setTables(tableName);
			defaultSortOrder = "_id ASC";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Подставляем значения по умолчанию
		if (!TextUtils.isEmpty(defaultSelection)) {
			selection = defaultSelection;
		}

		String orderBy;
		// A null or empty sortOrder takes the default; for colors, colors_preset and stream_cache
		// the default is null, which leaves out ORDER BY.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = defaultSortOrder;
		} else {
			orderBy = sortOrder;
		}
		
		
		// Выполняем запрос
		SQLiteDatabase db = databaseHelper.getWritableDatabase(); 
		// No HAVING argument is passed; HAVING reaches SQL only through the groupBy text from the
		// chart case.
		Cursor cursor = sqLiteQueryBuilder.query(db, 
				projection,
				selection, 
				selectionArgs, 
				groupBy, 
				null, 
				orderBy
				);
		
		// Подписываем курсор на уведомления об изменениях
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		
		// The cursor is registered on the request URI, so a notifyChange on that URI from delete,
		// insert or update refreshes it.
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase(); 
		int updated;
		switch (uriMatcher.match(uri)) {
		case 1 :
			// The helper returns the same open database as db above.
			final SQLiteDatabase database = databaseHelper.getWritableDatabase();
			// Преобразуем поля в внешние ключи
			resolveSongForeignKeys(values);
			// Titles were already turned into ids, so an update that carries artist_title "B" may
			// first create artist B. Every song matched by selection then gets the same ids.
			updated = database.update("song", values, selection, selectionArgs);
			break;

		default:
			// Other paths update their table directly; observers of the URI are notified below
			// even when no row changed.
			updated = db.update(getTableName(uri), values, selection, selectionArgs);
			break;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return updated;
	}
	
	/**
	 * An inner class rather than static so it can reach the provider's getContext() for resources.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		
		DatabaseHelper(final Context context) {
			// SQLiteOpenHelper compares 54 with the file's stored version: a new file runs
			// onCreate, a lower version runs onUpgrade.
			super(context, "nrg_player.db", null,
					54);
		}

		// Данные функции вызываются только если нет БД вызывается только раз
		@Override
		public final void onCreate(final SQLiteDatabase db) {
			// Creates only background_themes. The preset and colors tables must already exist,
			// supplied by the copied database or by the from < 35 branch of onUpgrade, which
			// creates them first. db.insert returns -1 on failure instead of throwing, so a
			// missing table leaves no rows.
			createBackgroundThemes(db);
			
			final Resources resources = getContext().getResources();
			// Создаем пресеты стандартных эквалайзеров
			insertPreset(db, resources.getString(R.string.flat), resources
					.getString(R.string.eq_preset_default));
			insertPreset(db, resources.getString(R.string.bass), resources
					.getString(R.string.eq_preset_bass));
			insertPreset(db, resources.getString(R.string.classical), resources
					.getString(R.string.eq_preset_classic));
			insertPreset(db, resources.getString(R.string.club), resources
					.getString(R.string.eq_preset_club));
			insertPreset(db, resources.getString(R.string.dance), resources
					.getString(R.string.eq_preset_dance));
			insertPreset(db, resources.getString(R.string.headphones), resources
					.getString(R.string.eq_preset_headphones));
			insertPreset(db, resources.getString(R.string.live), resources
					.getString(R.string.eq_preset_live));
			insertPreset(db, resources.getString(R.string.pop), resources
					.getString(R.string.eq_preset_pop));
			insertPreset(db, resources.getString(R.string.reggae), resources
					.getString(R.string.eq_preset_reggae));
			insertPreset(db, resources.getString(R.string.rock), resources
					.getString(R.string.eq_preset_rock));
			insertPreset(db, resources.getString(R.string.techno), resources
					.getString(R.string.eq_preset_techno));
			// The custom preset starts with the same bands as the flat preset.
			insertPreset(db, EqualizerController.getCustomPresetName(),
					resources.getString(R.string.eq_preset_default));
			createColorPresets(db);
		}

		/**
		 * Titles and paths are paired by index, so the paths array must be at least as long as the
		 * titles array. Each call appends one row per title, with booleans stored as the text
		 * "true".
		 */
		private void createBackgroundThemes(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS background_themes ("
									+ "_id INTEGER PRIMARY KEY,"
									+ "title TEXT,"
									+ "path TEXT,"
									+ "repeat BOOLEAN,"
									+ "immutable BOOLEAN"
									+ ");");
			Resources res = MusicProvider.this.getContext().getResources();
			String[] titles = res.getStringArray(R.array.background_theme_entries);
			String[] paths = res.getStringArray(R.array.background_resources);
			for (int i = 0; i < titles.length; i++) {
				ContentValues cv = new ContentValues();
				cv.put("title", titles[i]);
				cv.put("path", paths[i]);
				cv.put("repeat", Boolean.TRUE.toString());
				cv.put("immutable", Boolean.TRUE.toString());
				db.insert("background_themes", null, cv);
			}
		}

		/**
		 * Writes the custom colors as preset 0 using preset_0's values, then eight presets. i
		 * starts at 1 and is post-incremented, so colors_preset_0 gets id 1 and colors_preset_7
		 * gets id 8.
		 */
		private void createColorPresets(SQLiteDatabase db) {
			Resources res = MusicProvider.this.getContext().getResources();
			final int custId = 0;
			// Свойства цвета: 0 - фон, 1 - интерфейс, 2 - текст
			insertColor(db, 0, res
				.getColor(R.color.preset_0_background), custId);
			insertColor(db, 1, res
				.getColor(R.color.preset_0_ui), custId);
			insertColor(db, 2, res
				.getColor(R.color.preset_0_text), custId);
			
			int i = 1; 
			insertColorPreset(db, res, i++, R.string.colors_preset_0,
					R.color.preset_0_background,
					R.color.preset_0_ui,
					R.color.preset_0_text);
			
			insertColorPreset(db, res, i++, R.string.colors_preset_1,
					R.color.preset_1_background,
					R.color.preset_1_ui,
					R.color.preset_1_text);
			
			insertColorPreset(db, res, i++, R.string.colors_preset_2,
					R.color.preset_2_background,
					R.color.preset_2_ui,
					R.color.preset_2_text);
			
			insertColorPreset(db, res, i++, R.string.colors_preset_3,
					R.color.preset_3_background,
					R.color.preset_3_ui,
					R.color.preset_3_text);
			
			insertColorPreset(db, res, i++, R.string.colors_preset_4,
					R.color.preset_4_background,
					R.color.preset_4_ui,
					R.color.preset_4_text);
			
			insertColorPreset(db, res, i++, R.string.colors_preset_5,
					R.color.preset_5_background,
					R.color.preset_5_ui,
					R.color.preset_5_text);
			
			insertColorPreset(db, res, i++, R.string.colors_preset_6,
					R.color.preset_6_background,
					R.color.preset_6_ui,
					R.color.preset_6_text);

			insertColorPreset(db, res, i++, R.string.colors_preset_7,
					R.color.preset_7_background,
					R.color.preset_7_ui,
					R.color.preset_7_text);
		}
		
		/**
		 * The explicit _id lets the three colors rows point to this preset. If that id already
		 * exists, the primary key rejects the row and db.insert returns -1.
		 */
		private static void insertColorPreset(SQLiteDatabase db, Resources res, 
				int id, int title, int background, int ui, int text) {

			String strTitle = res.getString(title);
			
			ContentValues values = new ContentValues();
			values.put("_id", id);
			values.put("title", strTitle);
			values.put("immutable", Boolean.TRUE.toString());
			db.insert("colors_preset", null, values); 
			
			
			insertColor(db, 0, res
					.getColor(background), id);
				insertColor(db, 1, res
					.getColor(ui), id);
				insertColor(db, 2, res
					.getColor(text), id);
		}

		/**
		 * Adds one colors row linking a property code (0 to 2) to a color value and a preset id.
		 */
		private static void insertColor(final SQLiteDatabase db, final int property,
				final int color, final int preset) {
			final ContentValues values = new ContentValues();
			values.put("property", property);
			values.put("color", color);
			values.put("preset", preset);
			db.insert("colors", null, values);
		}

		/**
		 * Adds a preset marked immutable with the text "true"; bands is the resource string as
		 * given.
		 */
		private static void insertPreset(final SQLiteDatabase db,
				final String title, final String bands) {
			final ContentValues values = new ContentValues();
			values.put("preset_title", title);
			values.put("bands", bands);
			values.put("immutable", Boolean.TRUE.toString());
			db.insert("preset", null, values);
		}

		@Override
		public final void onUpgrade(final SQLiteDatabase db, final int from,
				final int to) {
			Logger
					.warn("MusicProvider", ("Upgrading database from version "
							+ from + " to " + to + ", which will destroy all old data"));
			
			if (from < 35) {
				db.execSQL("DROP TABLE IF EXISTS preset");
				db.execSQL("DROP TABLE IF EXISTS song_info");
				db.execSQL("DROP TABLE IF EXISTS song");
				// The tables of R.raw.nrg_player are made on the handle passed in, as the file open
				// under it cannot be replaced. onCreate then seeds presets, colors and background
				// themes.
				db.execSQL("CREATE TABLE IF NOT EXISTS preset (_id INTEGER PRIMARY KEY, preset_title TEXT, bands TEXT, immutable BOOLEAN);");
				db.execSQL("CREATE TABLE IF NOT EXISTS song_info (_id INTEGER PRIMARY KEY, song_id INTEGER, rating INTEGER);");
				db.execSQL("CREATE TABLE IF NOT EXISTS colors (_id INTEGER PRIMARY KEY,property INTEGER,color INTEGER,preset INTEGER);");
				db.execSQL("CREATE TABLE IF NOT EXISTS colors_preset (_id INTEGER PRIMARY KEY,title TEXT,immutable BOOLEAN);");
				db.execSQL(getStreamCacheTableSql());
				db.execSQL(getUploadHistoryTableSql());
				// createTables then drops and rebuilds song, playlist and playlist_song, and
				// onCreate seeds presets, colors and themes.
				createTables(db);
				onCreate(db);
			} else if (from < 37) {
				// Both tables are dropped and rebuilt, so cached stream and upload history rows
				// are lost.
				db.execSQL("DROP TABLE IF EXISTS upload_history");
				db.execSQL("DROP TABLE IF EXISTS stream_cache");
				db.execSQL(getStreamCacheTableSql());
				db.execSQL(getUploadHistoryTableSql());
				db.execSQL("DROP TABLE IF EXISTS colors");
				db.execSQL("DROP TABLE IF EXISTS colors_preset");
				db.execSQL(	"CREATE TABLE IF NOT EXISTS colors ("
							+ "_id INTEGER PRIMARY KEY,"
							+ "property INTEGER,"
							+ "color INTEGER,"
							+ "preset INTEGER"
							+ ");");
				db.execSQL(	"CREATE TABLE IF NOT EXISTS colors_preset ("
							+ "_id INTEGER PRIMARY KEY,"
							+ "title TEXT,"
							+ "immutable BOOLEAN"
							+ ");");
				// The colors tables were just dropped, so reseeding the custom colors and eight
				// presets does not hit existing ids.
				createColorPresets(db);

				Resources res = getContext().getResources();
				// Bands are reset by title, which leaves user-created presets with other titles
				// unchanged.
				updatePresetBands(db, res.getString(R.string.flat),
						res.getString(R.string.eq_preset_default));
				updatePresetBands(db, res.getString(R.string.bass),
						res.getString(R.string.eq_preset_bass));
				updatePresetBands(db, res.getString(R.string.classical),
						res.getString(R.string.eq_preset_classic));
				updatePresetBands(db, res.getString(R.string.club),
						res.getString(R.string.eq_preset_club));
				updatePresetBands(db, res.getString(R.string.dance),
						res.getString(R.string.eq_preset_dance));
				updatePresetBands(db, res.getString(R.string.headphones),
						res.getString(R.string.eq_preset_headphones));
				updatePresetBands(db, res.getString(R.string.live),
						res.getString(R.string.eq_preset_live));
				updatePresetBands(db, res.getString(R.string.pop),
						res.getString(R.string.eq_preset_pop));
				updatePresetBands(db, res.getString(R.string.reggae),
						res.getString(R.string.eq_preset_reggae));
				updatePresetBands(db, res.getString(R.string.rock),
						res.getString(R.string.eq_preset_rock));
				updatePresetBands(db, res.getString(R.string.techno),
						res.getString(R.string.eq_preset_techno));
				updatePresetBands(db, EqualizerController.getCustomPresetName(),
						res.getString(R.string.eq_preset_default));
				createBackgroundThemes(db);
				// Rebuilds song and playlist tables, so the library and playlists start empty.
				createTables(db);
			} else if (from < 41) {
				// Same as the < 37 branch minus stream_cache and upload_history, which keep their
				// rows.
				db.execSQL("DROP TABLE IF EXISTS colors");
				db.execSQL("DROP TABLE IF EXISTS colors_preset");
				db.execSQL(	"CREATE TABLE IF NOT EXISTS colors ("
						+ "_id INTEGER PRIMARY KEY,"
						+ "property INTEGER,"
						+ "color INTEGER,"
						+ "preset INTEGER"
						+ ");");
				db.execSQL(	"CREATE TABLE IF NOT EXISTS colors_preset ("
						+ "_id INTEGER PRIMARY KEY,"
						+ "title TEXT,"
						+ "immutable BOOLEAN"
						+ ");");
				createColorPresets(db);

				Resources res = getContext().getResources();
				updatePresetBands(db, res.getString(R.string.flat),
						res.getString(R.string.eq_preset_default));
				updatePresetBands(db, res.getString(R.string.bass),
						res.getString(R.string.eq_preset_bass));
				updatePresetBands(db, res.getString(R.string.classical),
						res.getString(R.string.eq_preset_classic));
				updatePresetBands(db, res.getString(R.string.club),
						res.getString(R.string.eq_preset_club));
				updatePresetBands(db, res.getString(R.string.dance),
						res.getString(R.string.eq_preset_dance));
				updatePresetBands(db, res.getString(R.string.headphones),
						res.getString(R.string.eq_preset_headphones));
				updatePresetBands(db, res.getString(R.string.live),
						res.getString(R.string.eq_preset_live));
				updatePresetBands(db, res.getString(R.string.pop),
						res.getString(R.string.eq_preset_pop));
				updatePresetBands(db, res.getString(R.string.reggae),
						res.getString(R.string.eq_preset_reggae));
				updatePresetBands(db, res.getString(R.string.rock),
						res.getString(R.string.eq_preset_rock));
				updatePresetBands(db, res.getString(R.string.techno),
						res.getString(R.string.eq_preset_techno));
				updatePresetBands(db, EqualizerController.getCustomPresetName(),
						res.getString(R.string.eq_preset_default));
				createBackgroundThemes(db);
				createTables(db);

			} else if (from < 45) {
				// Only bands, themes and the song and playlist tables are refreshed; colors are
				// left alone.
				Resources res = getContext().getResources();
				updatePresetBands(db, res.getString(R.string.flat),
						res.getString(R.string.eq_preset_default));
				updatePresetBands(db, res.getString(R.string.bass),
						res.getString(R.string.eq_preset_bass));
				updatePresetBands(db, res.getString(R.string.classical),
						res.getString(R.string.eq_preset_classic));
				updatePresetBands(db, res.getString(R.string.club),
						res.getString(R.string.eq_preset_club));
				updatePresetBands(db, res.getString(R.string.dance),
						res.getString(R.string.eq_preset_dance));
				updatePresetBands(db, res.getString(R.string.headphones),
						res.getString(R.string.eq_preset_headphones));
				updatePresetBands(db, res.getString(R.string.live),
						res.getString(R.string.eq_preset_live));
				updatePresetBands(db, res.getString(R.string.pop),
						res.getString(R.string.eq_preset_pop));
				updatePresetBands(db, res.getString(R.string.reggae),
						res.getString(R.string.eq_preset_reggae));
				updatePresetBands(db, res.getString(R.string.rock),
						res.getString(R.string.eq_preset_rock));
				updatePresetBands(db, res.getString(R.string.techno),
						res.getString(R.string.eq_preset_techno));
				updatePresetBands(db, EqualizerController.getCustomPresetName(),
						res.getString(R.string.eq_preset_default));
				createBackgroundThemes(db);
				createTables(db);
			} else if (from < 46) {
				createBackgroundThemes(db);
				createTables(db);
			} else if (from < 49) {
				// Only the song and playlist tables are rebuilt.
				createTables(db);
			} else if (from < 50) {
				// SQLite accepts a column without a declared type; parent_dir gets no type
				// affinity here.
				db.execSQL("ALTER TABLE song"
						+ " ADD COLUMN parent_dir;");

				Context context = getContext();
				// commit() writes the rescan flag synchronously before the upgrade goes on adding
				// columns.
				PreferenceManager
						.getDefaultSharedPreferences(context)
						.edit()
						.putBoolean(
								context.getResources().getString(R.string.rescan_media_pref),
								true).commit();

				db.execSQL("ALTER TABLE song"
						+ " ADD COLUMN song_cover TEXT;");

				db.execSQL("CREATE TABLE IF NOT EXISTS lyrics ("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "lyrics_lyrics TEXT,"
						+ "lyrics_song TEXT," + "lyrics_artist TEXT" + ");");
				// IF NOT EXISTS makes these creations no-ops when the table is already present.
				db.execSQL("CREATE TABLE IF NOT EXISTS corrupted_song ("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "corrupted_song_path TEXT,"
						+ "corrupted_song_scanFinished BOOLEAN" + ");");
			} else if (from < 51) {
				Resources res = getContext().getResources();
				// Resets every built-in preset's bands to the current resource values; the custom
				// preset gets flat bands.
				updatePresetBands(db, res.getString(R.string.flat), res.getString(R.string.eq_preset_default));
				updatePresetBands(db, res.getString(R.string.bass), res.getString(R.string.eq_preset_bass));
				updatePresetBands(db, res.getString(R.string.classical), res.getString(R.string.eq_preset_classic));
				updatePresetBands(db, res.getString(R.string.club), res.getString(R.string.eq_preset_club));
				updatePresetBands(db, res.getString(R.string.dance), res.getString(R.string.eq_preset_dance));
				updatePresetBands(db, res.getString(R.string.headphones), res.getString(R.string.eq_preset_headphones));
				updatePresetBands(db, res.getString(R.string.live), res.getString(R.string.eq_preset_live));
				updatePresetBands(db, res.getString(R.string.pop), res.getString(R.string.eq_preset_pop));
				updatePresetBands(db, res.getString(R.string.reggae), res.getString(R.string.eq_preset_reggae));
				updatePresetBands(db, res.getString(R.string.rock), res.getString(R.string.eq_preset_rock));
				updatePresetBands(db, res.getString(R.string.techno), res.getString(R.string.eq_preset_techno));
				updatePresetBands(db, EqualizerController.getCustomPresetName(), res.getString(R.string.eq_preset_default));
				db.execSQL("ALTER TABLE song ADD COLUMN song_cover TEXT;");

				db.execSQL("CREATE TABLE IF NOT EXISTS lyrics ("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "lyrics_lyrics TEXT,"
						+ "lyrics_song TEXT," + "lyrics_artist TEXT" + ");");
				db.execSQL("CREATE TABLE IF NOT EXISTS corrupted_song ("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "corrupted_song_path TEXT,"
						+ "corrupted_song_scanFinished BOOLEAN" + ");");
			} else if (from < 52) {
				db.execSQL("ALTER TABLE song ADD COLUMN song_cover TEXT;");
				db.execSQL("CREATE TABLE IF NOT EXISTS lyrics ("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "lyrics_lyrics"
						+ " TEXT," + "lyrics_song TEXT," + "lyrics_artist TEXT" + ");");
				db.execSQL("CREATE TABLE IF NOT EXISTS corrupted_song ("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "corrupted_song_path"
						+ " TEXT," + "corrupted_song_scanFinished BOOLEAN" + ");");
			} else if (from < 53) {
				db.execSQL("CREATE TABLE IF NOT EXISTS lyrics ("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "lyrics_lyrics TEXT,"
						+ "lyrics_song TEXT," + "lyrics_artist TEXT" + ");");
				db.execSQL("CREATE TABLE IF NOT EXISTS corrupted_song ("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "corrupted_song_path TEXT,"
						+ "corrupted_song_scanFinished BOOLEAN" + ");");
			} else if (from < 54) {
				// Upgrading from 53 needs only the corrupted_song table.
				db.execSQL("CREATE TABLE IF NOT EXISTS corrupted_song ("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "corrupted_song_path TEXT,"
						+ "corrupted_song_scanFinished BOOLEAN" + ");");
			}
		}
	}

	/**
	 * Unlike onCreate, always deletes the current file and replaces it with the bundled database.
	 * DatabaseException is thrown with no throws clause, so it is unchecked and reaches the
	 * caller.
	 */
	public static void copyDatabaseFromResources(Context context) {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {

			inputStream = context.getResources().openRawResource(
					R.raw.nrg_player);
			File dbFile = context.getDatabasePath("nrg_player.db");

			File parentDir = dbFile.getParentFile();

			if (!parentDir.exists()) {
				parentDir.mkdirs();
			}
			dbFile.delete();

			if (dbFile.createNewFile()) {
				outputStream = new FileOutputStream(dbFile);

				// The buffer is sized by available(), and the resource is copied with a single
				// read and write.
				byte[] b = new byte[inputStream.available()];
				inputStream.read(b);
				outputStream.write(b);
				outputStream.flush();
				// Set only after the write and flush finished without an exception.
				databaseCopied = true;
			} else {
				throw new DatabaseException("Fail copy DB from resources", null);
			}

		} catch (Exception e) {
			throw new DatabaseException("Fail copy DB from resources", e);
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e1) {
				Logger.error("MusicProvider", "Error closing streaming");
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Shared by the upgrade branches that recreate stream_cache; IF NOT EXISTS makes it a no-op
	 * when the table exists.
	 */
	protected static String getStreamCacheTableSql() {
		return "CREATE TABLE IF NOT EXISTS stream_cache ("
							+ "_id INTEGER PRIMARY KEY,"
							+ "status INTEGER,"
							+ "url TEXT,"
							+ "local_path TEXT"
							+ ");";
	}

	/**
	 * Shared upload_history schema used by the same upgrade branches.
	 */
	protected static String getUploadHistoryTableSql() {
		return "CREATE TABLE IF NOT EXISTS upload_history ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "status INTEGER,"
				+ "dest_dir TEXT,"
				+ "path TEXT"
				+ ");";
	}

	/**
	 * Replaces bands on every preset whose title equals the given string exactly; with no matching
	 * row nothing changes and nothing is inserted.
	 */
	private static void updatePresetBands(final SQLiteDatabase db,
			final String title, final String bands) {

		ContentValues values = new ContentValues();
		values.put("bands", bands);

		db.update("preset", values,
				"preset_title = ?", new String[] { title });
	}
	
	/**
	 * Public and static, so it can run on any open database. album, artist and genre are not
	 * dropped, so their rows survive while songs and playlist entries are lost.
	 */
	public static void createTables(SQLiteDatabase db) {
		// Пересоздаём таблицы плейлистов и песен, старые данные теряются
		db.execSQL("DROP TABLE IF EXISTS playlist");
		db.execSQL("DROP TABLE IF EXISTS playlist_song");
		// song must be dropped so the CREATE below, with IF NOT EXISTS, applies the current column
		// list.
		db.execSQL("DROP TABLE IF EXISTS song");

		db.execSQL("CREATE TABLE IF NOT EXISTS album (album_download_try INTEGER DEFAULT 0, _id INTEGER PRIMARY KEY, album_title TEXT, album_cover TEXT);");
		// ARTIST
		db.execSQL("CREATE TABLE IF NOT EXISTS artist (_id INTEGER PRIMARY KEY, artist_title TEXT, artist_cover TEXT, artist_about TEXT);");

		db.execSQL("CREATE TABLE IF NOT EXISTS genre (_id INTEGER PRIMARY KEY, genre_title TEXT);");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS playlist (_id INTEGER PRIMARY KEY, playlist_title TEXT);");

		db.execSQL("CREATE TABLE IF NOT EXISTS playlist_song (_id INTEGER PRIMARY KEY, playlist_id INTEGER, song_id INTEGER, order_number INTEGER);");

		// The song table keeps only foreign ids for artist, album and genre, which is why
		// resolveSongForeignKeys strips the title fields.
		db.execSQL("CREATE TABLE IF NOT EXISTS song (song_artist_id INTEGER, comment TEXT, year INTEGER, track INTEGER, lyrics TEXT, _id INTEGER PRIMARY KEY, song_title TEXT, rating INTEGER, date_added INTEGER, path TEXT, parent_dir TEXT, duration INTEGER, song_album_id INTEGER, song_genre_id INTEGER, online BOOLEAN, mood INTEGER, song_cover TEXT);");

		db.execSQL("CREATE TABLE IF NOT EXISTS lyrics (_id INTEGER PRIMARY KEY AUTOINCREMENT,lyrics_lyrics TEXT,lyrics_song TEXT,lyrics_artist TEXT);");

		db.execSQL("CREATE TABLE IF NOT EXISTS corrupted_song (_id INTEGER PRIMARY KEY AUTOINCREMENT,corrupted_song_path TEXT,corrupted_song_scanFinished BOOLEAN);");
	}
}
