/*
 * Manages the app's playlists in its music content provider and a "current playlist" saved in
 * default SharedPreferences. The static helpers append songs to playlists by numbering them after
 * the highest existing order number. They also copy playlists, count songs, and resolve file paths
 * to song ids. A path missing from the library triggers a scan of its folder by ScanService, and
 * the caller blocks until a ScanFinishReceiver reports that folder done. Sync imports playlists
 * from a PlaylistSource or restores the saved queue. The stored type and name drive next/previous
 * navigation across albums, artists, genres, folders and playlists, using case-insensitive
 * ordering with wrap-around.
 */
package com.galrovex.nrg.player.library.playlist;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.galrovex.nrg.player.NrgApplication;
import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.browser.file.FileBrowserManager;
import com.galrovex.nrg.player.library.browser.songs.SongBrowserFragment;
import com.galrovex.nrg.player.library.scanner.ScanService;
import com.galrovex.nrg.player.library.songs.SongDatabase;
import com.galrovex.nrg.player.library.songs.SongInfo;
import com.galrovex.nrg.player.playback.service.engine.queue.QueueManager;
import com.galrovex.nrg.player.utils.DocumentFileUtils;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.MutableFlag;
import com.galrovex.nrg.player.utils.db.MusicContract;
import com.galrovex.nrg.player.utils.ui.dialog.DialogCallback;
import com.galrovex.nrg.player.utils.ui.dialog.MessageDialog;
import com.galrovex.nrg.skins.utils.Callback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class PlaylistManager {

	/**
	 * Among the shown members, only countSongsInPlaylist reads this context; every other operation
	 * is static and takes its own context.
	 */
	private Context context;

	/**
	 * Created once per manager in the constructor through PlaylistDb.create().
	 */
	private PlaylistDb store;
	
	public static ArrayList<String> cachedTitles = new ArrayList<>();

	public static PlaylistManager create(final Context ctx) {
		return new PlaylistManager(ctx);
	}
	
	private PlaylistManager(final Context ctx) {
		this.context = ctx;
		this.store = PlaylistDb.create();
	}

	/**
	 * True only for -1 and -2; any other value, including 0, passes as a regular id.
	 */
	public static boolean isSentinelId(long id) {
		return id == -1L || id == -2L;
	}

	/**
	 * Appends rather than replaces: new rows continue after the playlist's current highest
	 * order_number. With a highest value of 7, three songs get 8, 9 and 10; an empty playlist
	 * gives 0, 1 and 2. Only id -1 returns false. A failed insert is logged, and true is still
	 * returned.
	 */
	public static boolean overwritePlaylist(Context ctx, List<Long> songIds, int id) {
		if (id == -1) {
			return false;
		}
		String[] array = new String[] {"order_number"};
		Uri uri = MusicContract.PlaylistSong.buildUri(id);
		//max order
		Cursor cursor = ctx.getContentResolver().query(uri, array, null,
				null, "order_number desc");
		int maxValue = 0;
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					maxValue = cursor.getInt(0) + 1;
				}
			} finally {
				cursor.close();
			}
		}
		ContentValues[] songsInPlaylist = new ContentValues[songIds.size()];
		for (int i = 0; i < songsInPlaylist.length; ++i) {
			songsInPlaylist[i] = new ContentValues();
			songsInPlaylist[i].put("song_id", songIds.get(i));
			songsInPlaylist[i].put("order_number", maxValue + i);
		}
		try {
			ctx.getContentResolver().bulkInsert(uri, songsInPlaylist);
		} catch (Exception ex) {
			Logger.errorWithThrowable("PlaylistManager", "Fail overwrite playlist", ex);
		}
		return true;
	}

	/**
	 * Same append numbering as overwritePlaylist, but the URI is built by string concatenation. An
	 * insert failure is logged without its stack trace, and the method still returns true.
	 */
	public static boolean addToQueue(final Context ctx, final List<Long> songIds,
			final int id) {
		final String[] orderField = { "order_number" };
		final Uri uri = Uri.parse(MusicContract.PlaylistSong.CONTENT_URI + "/" + id);
		if (uri == null || id == -1) {
			return false;
		}
		int lastPosition = 0;
		Cursor orderCursor = ctx.getContentResolver().query(uri, orderField, null,
				null, "order_number desc");
		if (orderCursor != null) {
			try {
				if (orderCursor.moveToFirst()) {
					lastPosition = orderCursor.getInt(0) + 1;
				}
			} finally {
				orderCursor.close();
			}
		}
		int size = songIds.size();
		ContentResolver resolver = ctx.getContentResolver();
		ContentValues[] songsInPlaylist = new ContentValues[size];
		for (int i = 0; i < size; ++i) {
			songsInPlaylist[i] = new ContentValues();
			songsInPlaylist[i].put("song_id", songIds.get(i));
			songsInPlaylist[i].put("order_number", lastPosition + i);
		}
		try {
			resolver.bulkInsert(uri, songsInPlaylist);
		} catch (Exception ex) {
			Logger.error("PlaylistManager", "Fail add to queue");
		}
		return true;
	}

	/**
	 * Returns null when the cursor is null, closed or empty, or when position lies outside 0 to
	 * count-1; an exception while reading the row is logged and also gives null. The cursor is
	 * left moved to position.
	 */
	public static SongInfo getSongFromPlaylist(Cursor cursor, int position) {
		if (cursor != null && !cursor.isClosed()
				&& cursor.getCount() > 0 && cursor.getCount() > position && position >= 0) {
			try {
				cursor.moveToPosition(position);
				return SongInfo.fromPlaylistCursor(cursor);
			} catch (final Exception exc) {
				Logger.errorWithThrowable("PlaylistManager", "Fail get song from playlist", exc);
			}
		}
		return null;
	}

	/**
	 * A null song calls onFailure at once, with no dialog. On confirm, the song's file is deleted
	 * through DocumentFileUtils. onResult(true) is called only when that reports success;
	 * otherwise onFailure is called exactly once, whether deletion returned false or threw.
	 * Rejecting calls neither.
	 */
	public static void deleteSong(final Activity activity, final SongInfo song, final Callback<Boolean> callback) {
		if (song == null) {
			callback.onFailure();
			return;
		}
		
		final String songTitle = song.getTitle();
		
		final MessageDialog dlg = new MessageDialog(activity, R.string.delete, R.string.dlg_delete_msg);
		dlg.setListener(new DialogCallback() {
			
			@Override
			public boolean onConfirm(String text) {
				boolean success = false;
				try {
					success = DocumentFileUtils.deleteFilePath(song.getPath());
					if (success) {
						callback.onResult(true);
					}
				} catch (final Exception exc) {
				    Logger.errorWithThrowable("PlaylistManager", "Error while delete song from store", exc);
				}

				if (!success) {
					callback.onFailure();
				}

				return success;
			}
			
			@Override
			public boolean onReject(String text) {
				return false;
			}
		});
		dlg.formatMessage(new String[] { songTitle });
	}

	/**
	 * Generate name of playlist
	 * @return name of new playlist
	 */
	public static String newPlaylistName(final Context context) {
		String basePlaylistName = context.getResources().getString(R.string.default_playlist_name);
		
		String playlistName;
		
		//find first unused number
		int i = 1;
		// Tries "<base> 1", "<base> 2" and so on, returning the first name PlaylistDb.hasPlaylist
		// does not find; if the first two exist, the result is "<base> 3".
		do {
			playlistName = String.format("%1$s %2$s", basePlaylistName, i);
			++i;
		} while (PlaylistDb.hasPlaylist(context, playlistName));
		return playlistName;
	}

	/**
	 * Copies the song ids of srcPlaylistId into the playlist called name. When that name already
	 * exists, the songs are appended after its highest order number; otherwise the playlist is
	 * created first and numbering starts at 0. Songs already in the target are not filtered out,
	 * so they can appear twice.
	 */
	public static void copyPlaylist(final Context context, final int srcPlaylistId, final String name) {
		ContentResolver resolver = context.getContentResolver();
		int playlistId = -1;
		Uri uri = null;
		int orderNumber = 0;

		// Only an id above 0 counts as an existing playlist; 0 or a negative result takes the
		// create branch.
		if ((playlistId = PlaylistDb.findPlaylistId(context, name)) > 0) { //playlist with name already exists
			//get order number
			String[] orderField = { "order_number" };
			uri = MusicContract.PlaylistSong.buildUri(playlistId);
			Cursor cursor = resolver.query(uri, orderField, null,
					null, "order_number desc");
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						orderNumber = cursor.getInt(0) + 1;
					}
				} finally {
					cursor.close();
				}
			}
		} else { //playlist with name NOT exist. Create playlist
			uri = PlaylistDb.createPlaylist(context, name);
		}
		
		//copy songs of playlist

		Cursor srcPlaylistCursor = context.getContentResolver().query(MusicContract.PlaylistSong.buildUri(srcPlaylistId),
				new String[] { "song_id" }, null, null, null);
		
		if (srcPlaylistCursor != null) {
			try {
				int count = srcPlaylistCursor.getCount();
				int songIdIndex = srcPlaylistCursor.getColumnIndex("song_id");
				
				ContentValues[] songsInPlaylist = new ContentValues[count];
				// An empty source inserts nothing, and bulkInsert is skipped.
				if (count > 0) {
				    srcPlaylistCursor.moveToFirst();
					// With three source songs and a target whose highest order is 4, the copies
					// get 5, 6 and 7, in the source cursor's unsorted order.
					for (int i = 0; i < count && !srcPlaylistCursor.isClosed(); i++) {
						try {
						    songsInPlaylist[i] = new ContentValues();
						    songsInPlaylist[i].put("order_number", orderNumber + i);
						    songsInPlaylist[i].put("song_id", srcPlaylistCursor.getInt(songIdIndex));
						} catch (final Exception ex) {
				            Logger.errorWithThrowable("NRG::PlaylistController", "Fail save song from playlist", ex);
				        }
					    // Moves by absolute position so the next pass reads row i+1; after the
					    // last row this simply moves past the end.
					    srcPlaylistCursor.moveToPosition(i + 1);
					}
					
					try {
				        resolver.bulkInsert(uri, songsInPlaylist);
				    } catch (Exception ex) {
				        Logger.errorWithThrowable("NRG::PlaylistController", "Fail overwrite playlist", ex);
				    }
				}
			} finally {
				srcPlaylistCursor.close();	
	    	}	
		}
	}

	/**
	 * Create playlist with the given name
	 *
	 * @param name name of new playlist
	 * @return Uri of the playlist
	 */
	public static Uri getPlaylistUri(Context context, String name) {
		return PlaylistDb.createPlaylist(context, name);
	}

	/**
	 * Check whether a playlist with the given name exists
	 *
	 * @return true if playlist exist, false if playlist does not exist
	 */
	public static boolean playlistExists(Context context, String name) {
		return PlaylistDb.hasPlaylist(context, name);
	}


	/**
	 * Counts the songs that match the selection SongDatabase.withRecentFilter builds around the
	 * music-folder filter from SongBrowserFragment. A null cursor or a missing row gives 0.
	 */
	public static int countSongs(Context context) {
		final int numSongs;
		final String[] what = new String[] { "COUNT(*)" };
		final Cursor cursor = context.getContentResolver().query(
				MusicContract.Song.CONTENT_URI, what,
				SongDatabase.withRecentFilter(context, SongBrowserFragment.buildMusicDirsFilter(context)),
				null, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				numSongs = cursor.getInt(0);
			} else {
				numSongs = 0;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return numSongs;
	}
	
	/**
	 * Counts songs with rating above 0, or 0 when the query returns nothing. The sort order does
	 * not change a single COUNT row.
	 */
	public static int countRatedSongs(ContentResolver resolver) {
		int numSongs;
		String where = "rating > 0";
		String[] what = new String[] { "COUNT(*)" };
		Cursor cursor = resolver.query(
				MusicContract.Song.CONTENT_URI, what,
				where,
				null, "rating DESC");
		try {
			if (cursor != null && cursor.moveToFirst()) {
				numSongs = cursor.getInt(0);
			} else {
				numSongs = 0;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return numSongs;
	}

	/**
	 * Uses the instance context to count the rows under this playlist's URI; a null cursor gives
	 * 0.
	 */
	public final int countSongsInPlaylist(final long id) {
		final int numSongs;
		final String[] what = new String[] { "COUNT(_id)" };
		final Cursor cursor = context.getContentResolver().query(
				MusicContract.PlaylistSong.buildUri(id),
				what, null, null, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				numSongs = cursor.getInt(0);
			} else {
				numSongs = 0;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return numSongs;
	}

	/**
	 * Returns titles sorted by title, leaving out the localized queue title so the queue never
	 * appears as a playlist; no rows give an empty list.
	 */
	public static ArrayList<String> getPlaylistNames(final Activity activity) {
		final Cursor cursor = activity.getContentResolver().query(
				MusicContract.Playlist.CONTENT_URI, new String[] { "playlist_title" },
				"playlist_title != ?",
				new String[] { activity.getResources().getString(R.string.queue_title) },
				"playlist_title");
		ArrayList<String> names = new ArrayList<>();
		if (cursor != null) {
			try {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					final String name = cursor.getString(0);
					names.add(name);
					cursor.moveToNext();
				}
			} finally {
				cursor.close();
			}
		}
		return names;
	}

	/**
	 * Returns the ids of the resolved paths in input order. Unresolved paths are dropped, so the
	 * list can be shorter than paths, and the failure count is discarded. Because misses can
	 * trigger a blocking rescan, this must not run on the main thread.
	 */
	public static List<Long> getSongIdsByPaths(Context context, List<String> paths) {

		final List<Long> songIds = new ArrayList<>();
		final String[] stringPaths = paths.toArray(new String[paths.size()]);

		collectSongIds(context, stringPaths, songIds);

		return songIds;
	}

	/**
	 * Adds one id to songIds per resolved path and returns how many paths stayed unresolved; an
	 * empty array returns 0 without any query. Known paths come from one batched lookup. Each miss
	 * goes to rescanForSongId, which shares rescannedParents, so a folder scanned for one miss is
	 * not scanned again for later misses in it. A path listed twice adds its id twice.
	 */
	public static int collectSongIds(Context context,
			String[] stringPaths, List<Long> songIds) {
		int numFailed = 0;
		final ContentResolver resolver = context.getContentResolver();
		if (stringPaths.length > 0) {
			final HashMap<String, Long> songMap = buildPathIdMap(resolver, stringPaths);
			final ArrayList<Uri> rescannedParents = new ArrayList<>();
			for (String mediaPath : stringPaths) {
				final long mediaId;
				Long songId = songMap.get(mediaPath);
				if (songId != null) { //song retrieved
					mediaId = songId.longValue();
				} else {
					mediaId = rescanForSongId(context, mediaPath, rescannedParents);
				}
				// -1 is rescanForSongId's "not found" result, and it counts as a failure.
				if  (mediaId > -1) {
					songIds.add(mediaId);
				} else {
					numFailed++;
				}
			}
		}
		return numFailed;
	}
	
	/**
	 * Maps each path found in the library to its song id, querying OR-ed "path=?" clauses in
	 * batches of at most 50. If a batch query throws, it is logged and its paths are missing from
	 * the map, which sends them to the rescan path. If two rows share a path, the later one wins.
	 */
	private static HashMap<String, Long> buildPathIdMap(final ContentResolver resolver, final String[] stringPaths) {
		int numPaths;
		final HashMap<String, Long> songMap = new HashMap<>();
		final String[] productions = new String[] { "song._id", "path" };
		// query paths in batches of at most 50
		for (int i = 0; i < stringPaths.length; i += numPaths + 1) {
			// numPaths counts the "path=? OR " prefixes, one fewer than the batch size, and the
			// loop step adds it back. For 120 paths the batches start at 0, 50 and 100, with 50,
			// 50 and 20 arguments.
			numPaths = Math.min(50, stringPaths.length - i) - 1;
			final StringBuilder builder = new StringBuilder();
			final String[] args = new String[numPaths + 1];
			for (int k = 0; k < numPaths; k++) {
				builder.append("path=? OR ");
				args[k] = stringPaths[i + k];
			}
			builder.append("path=?");

			args[numPaths] = stringPaths[i + numPaths];
			try {
				final Cursor cursor = resolver.query(MusicContract.Song.CONTENT_URI,
						productions, builder.toString(), args,
						null);
				if (cursor != null) {
					try {
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							final String filename = cursor.getString(1);
							final long songId = cursor.getLong(0);
							songMap.put(filename, songId);
							cursor.moveToNext();
						}
					} finally {
						cursor.close();
					}
				}
			} catch (final Exception exc) {
				Logger.errorWithThrowable("PlaylistManager", "Fail get songs map:", exc);
			}
		}
		return songMap;
	}
	
	/**
	 * Scans the song's parent folder, without recursion, at most once per rescannedParents list,
	 * waits for the scan to finish, then looks the path up. Returns -1 when the path is still not
	 * in the library, when the cursor is null, or when anything throws.
	 */
	private static long rescanForSongId(Context context, String mediaPath, ArrayList<Uri> rescannedParents) {
		Cursor cursor = null;
		long mediaId = -1;
		try {
			File songFile = new File(mediaPath);
			final Uri pathUri = Uri.fromFile(songFile.getParentFile());
			if (!rescannedParents.contains(pathUri)) {
				rescannedParents.add(pathUri);
				//make scan
			    ScanFinishReceiver scanReceiver = new ScanFinishReceiver(pathUri.getPath());
				// The receiver is registered before the service starts, so a finish broadcast
				// cannot arrive while nobody is listening.
				context.registerReceiver(scanReceiver, new IntentFilter("SCAN FINISHED"));
				try {

				Intent scanIntent = new Intent(context, ScanService.class);
				scanIntent.setAction("com.galrovex.nrg.player.scanner.SCAN_DIR");

				// not need forced recursive scan more than needed
				scanIntent.putExtra("SCAN RECURSIVELY", false);

				scanIntent.setData(pathUri);

				// The flag is raised before startService. If it were raised afterwards, a quick
				// scan could clear it first, and the flag would then be set again with no
				// broadcast left to clear it.
				scanReceiver.lock.enabled = true;
				context.startService(scanIntent);
				// Only the receiver clearing the flag ends this loop. The 10-second timeout and
				// interruptions just re-check the flag, so the call blocks until this folder's
				// finish is reported. A receiver registered without a handler runs on the main
				// thread, so calling this from the main thread would never see the flag cleared.
				synchronized (scanReceiver.lock) {
					while (scanReceiver.lock.enabled == true) {
						try {
							scanReceiver.lock.wait(10000);
						} catch (InterruptedException ex) {
							Logger.error("PlaylistManager", "wait scan song interrupted");
						}
					}
				}
				} finally {
					// Unregisters in finally, so the receiver is removed even if starting the
					// service throws.
					context.unregisterReceiver(scanReceiver);
				}
			}

			cursor = context.getContentResolver().query(MusicContract.Song.CONTENT_URI,
					new String[] { "song._id" },
					String.format("%1$s = ?", "path"), new String[] { mediaPath },
					null);

			if (cursor == null) {
				return -1;
			}
	
			try { //retrieve songId
	            // Takes the first matching row; a file the scan did not add gives -1.
	            mediaId = cursor.moveToFirst() ? cursor.getLong(0) : -1;
	        } finally {
	            cursor.close();
	        }
	    } catch (final Exception exc) {
	        Logger.errorWithThrowable("PlaylistManager", "Fail rescan media", exc);
	    }
		return mediaId;
	}
	
	public static void deletePlaylist(final Context context, final int id) {
		PlaylistDb.clearPlaylist(context, id);
	}

	/**
	 * The id found for name is passed to clearPlaylist unchanged, even when no playlist has that
	 * name.
	 */
	public static void deletePlaylistByName(final Context context, final String name) {
		PlaylistDb.clearPlaylist(context, PlaylistDb.findPlaylistId(context, name));
	}

	public static int getPlaylistId(final Context context, final String name) {
		return PlaylistDb.findPlaylistId(context, name);
	}

	/**
	 * Import playlists that are not yet in the library
	 */
	public static void rebuildAllPlaylists(Context context) {
		// Never runs in queue mode, so only source playlists whose titles are not already local
		// get imported.
		syncPlaylistsFrom(context, false, new GpmPlaylistSource(context));
	}

	/**
	 * Restore playlists or the queue
	 * @param context
	 * @param isQueue is it a queue being restored
	 */
	public static void syncPlaylists(Context context, boolean isQueue) {
	    syncPlaylistsFrom(context, isQueue, new MediaStorePlaylistSource(context));
	}

	/**
	 * In queue mode with no source rows, the saved queue is filled with every library song.
	 * Otherwise each source row whose title (column 1) is not already a local title is imported as
	 * a new playlist. In queue mode every row is written into the saved queue. After each import,
	 * "ALL SCAN PROGRESS" is broadcast with the total row count and a 0-based counter.
	 */
	private static void syncPlaylistsFrom(Context context, boolean isQueue,
			PlaylistSource source) {
	    int progressId = 0;
			
	    String queueTitle = context.getResources().getString(R.string.queue_title);
	    
	    Cursor playlists = source.queryPlaylists(isQueue);
	    if (playlists != null) {
	        try {
	        	if (isQueue && playlists.getCount() == 0) {
	        		// no saved queue: fill the queue with all songs
	        		Uri songUri = MusicContract.PlaylistSong.buildUri(
	        				QueueManager.getSavedQueueId(context));
		            ContentResolver resolver = context.getContentResolver();
		            
		            final Cursor songsCursor = resolver.query(
		            		MusicContract.Song.CONTENT_URI,
		            		new String[] { "song._id" },
		            		null, null, null);
		            
		            if (songsCursor != null) {
		            	try {
		            		// Every library song gets order numbers 0 to n-1, in the provider's
		            		// unsorted order.
		            		ContentValues[] songValues = new ContentValues[songsCursor.getCount()];
		            		int i = 0;
			            	songsCursor.moveToFirst();
	            			while (!songsCursor.isAfterLast()) {
			            		songValues[i] = new ContentValues();
			            		songValues[i].put("song_id",
			            				songsCursor.getInt(0));
			            		songValues[i].put("order_number", i++);
			            		songsCursor.moveToNext();
			            	}
		            		resolver.bulkInsert(songUri, songValues);
		            	} finally {
		            		songsCursor.close();
		            	}
		            }
	            } else {       
	            	ArrayList<String> allPlaylists = getPlaylistTitles(context);
		            // Adding the queue title makes a source playlist named like the queue get
		            // skipped instead of imported; the "|| isQueue" check bypasses the filter in
		            // queue mode.
		            allPlaylists.add(queueTitle); //do not restore queue with name same as playlist name
		
		            final int playlistCount = playlists.getCount();
		            playlists.moveToFirst();
		            while (!playlists.isAfterLast()) {
		                String playlistName = playlists.getString(1);
		                //restore only unique playlists
		                if (!allPlaylists.contains(playlistName) || isQueue) {
		                    addSongsToPlaylist(context, isQueue, source, playlists, playlistName);

		                    Intent progressIntent = new Intent("ALL SCAN PROGRESS");

		                    // The total counts all source rows, but progressId advances only for
		                    // imported ones. With 5 rows of which 2 already exist, the broadcasts
		                    // carry 0, 1 and 2 against a total of 5.
		                    progressIntent.putExtra("SCAN ALL FILES COUNT",
		                            playlistCount).putExtra("SCAN ALL PROGRESS",
		                            progressId++);

		                    context.sendBroadcast(progressIntent);
		                }

		                playlists.moveToNext();
		            }
	            }
	        } finally {
	            playlists.close();
	        }
	    }
	}

    /**
     * Copies the source playlist at the cursor's current row; the caller advances the cursor.
     * Outside queue mode a new Playlist row titled name is inserted. Its id is parsed from the
     * last segment of the returned URI, or 0 if the insert returned null. Queue mode writes into
     * the saved queue id. Member paths are matched exactly; empty or unknown paths are skipped
     * without using an order number, so members A, X (unknown) and C get 0 and 1.
     */
    private static void addSongsToPlaylist(Context context, boolean isQueue,
			PlaylistSource source, Cursor playlists, String name) {
		long id = playlists.getLong(playlists.getColumnIndex("_id"));

        Cursor songs = source.queryMembers(id);

        if (songs != null) {
            try {        	
	            long playlistId;
	
	            if (!isQueue) {
	                ContentValues values = new ContentValues();
	                values.put("playlist_title", name);
	                Uri title = context.getContentResolver().
	                        insert(MusicContract.Playlist.CONTENT_URI, values);
	
	                // Integer.valueOf throws on a non-numeric segment; the exception propagates,
	                // but the finally block still closes songs.
	                playlistId = (title == null ? 0 : Integer.valueOf(title.getLastPathSegment()));
	            } else {
	            	playlistId = QueueManager.getSavedQueueId(context);
	            }
	
	            Uri uri = MusicContract.PlaylistSong.buildUri(playlistId);
	
	            int order = 0;
	            ArrayList<ContentValues> songValues = new ArrayList<ContentValues>();
	            songs.moveToFirst();
	            while (!songs.isAfterLast()) {
	                final String path = source.getPlaylistPath(songs);
	
	                if (!TextUtils.isEmpty(path)) {
	                    Cursor searchedSongs = context.getContentResolver().query(MusicContract.Song.CONTENT_URI,
	                            new String[] { "song._id" },
	                            "path=?", new String[] { path },
	                            null);
	                    if (searchedSongs != null) {
	                        try {
	                            if (searchedSongs.moveToFirst()) {
	                                ContentValues contentValues = new ContentValues();
	                                contentValues.put("song_id", searchedSongs.getInt(0));
	                                contentValues.put("order_number", order++);
	                                songValues.add(contentValues);
	                            }
	                        } finally {
	                            searchedSongs.close();
	                        }
	                    }
	                }
	                songs.moveToNext();
	            }
	            
	            // All matched songs go in one bulkInsert; when nothing matched, a zero-length
	            // array is passed.
	            context.getContentResolver()
	                    .bulkInsert(uri, (ContentValues[]) songValues.toArray(new ContentValues[songValues.size()]));
            } finally {
                songs.close();
            }
        }
	}

	/**
	 * Collects every title, including the queue's, unsorted, for the duplicate check in
	 * syncPlaylistsFrom.
	 */
	private static ArrayList<String> getPlaylistTitles(final Context context) {
		final ArrayList<String> playlistTitles = new ArrayList<>();
		Cursor playlistCursor = context.getContentResolver().query(MusicContract.Playlist.CONTENT_URI,
				new String[] { "playlist_title" }, null, null, null);
		
		if (playlistCursor != null) {
		    try {
		        playlistCursor.moveToFirst();
		        while (!playlistCursor.isAfterLast()) {
		            String curPlaylist = playlistCursor.getString(0);
		            playlistTitles.add(curPlaylist);
		            playlistCursor.moveToNext();
		        }
		    } finally {
		        playlistCursor.close();
		    }
		}
		
		return playlistTitles;
	}

    /**
     * Deletes every row for this song_id from the playlist at uri, so repeated entries all go. It
     * then removes the song through SongDatabase.deleteSong even when uri is null. Finally it
     * broadcasts "song_removed" with the song id, the number of playlist rows deleted (0 for a
     * null uri) and the beforeCurrent flag.
     */
    public static void removeSongFromPlaylist(Context context,
                                               Uri uri, SongInfo song, int index, final int size) {
        int deletedRows = 0;

        if (uri != null) {
            deletedRows = context.getContentResolver().delete(uri, "song_id = " + song.getMediaId(), null);
        }

        SongDatabase.deleteSong(context, song.getPath(), song.getMediaId());
        
        long songId = song.getMediaId();

        // 1 when size exceeds index, else 0: size 10 with index 3 gives 1, and index 10 gives 0.
        int beforeCurrent = size > index ? 1 : 0;
        
        Intent songRemoved = new Intent("song_removed");

        songRemoved.putExtra("removed song id", songId);
        songRemoved.putExtra("removed song count", deletedRows);
        songRemoved.putExtra("removed song before count", beforeCurrent);

        context.sendBroadcast(songRemoved);
    }

    /**
     * Stores the type that navigation switches on: 1 folder, 3 album, 4 artist, 5 genre, 6
     * playlist, as marked at those cases. Any other value makes navigation return null.
     */
    public static void setPlaylistType(final Context context, final int type) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final Editor editor = pref.edit();
        editor.putInt("playlist_type", type).apply();
    }

    public static int getPlaylistType(final Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The default 2 matches no navigation case, so next/previous return null until a type is
        // stored.
        final int type = pref.getInt("playlist_type", 2);
        return type;
    }

    /**
     * Written with apply(), which commits to disk asynchronously.
     */
    public static void setPlaylistTimestamp(Context context, long timestamp) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final Editor editor = pref.edit();
        editor.putLong("playlist_timestamp", timestamp).apply();
    }

    /**
     * The name's format depends on the type: "id--;;--title" for playlists,
     * "id--;;--artist--;;--album" for albums, a plain title for artists and genres, and a
     * directory path for folders, as the adjacent lookups parse it.
     */
    public static void setPlaylistName(final Context context, final String playlistName) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        editor.putString("playlist_name", playlistName).apply();
    }

    public static String getPlaylistName(final Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String name = pref.getString("playlist_name", "");
        return name;
    }
    
    /**
     * Returns null when no name is stored or the type has no case; otherwise it delegates to the
     * lookup for that type. The result is not saved.
     */
    private static String getAdjacentPlaylistName(Context context, boolean forward) {
        String name = null;
        final String current = getPlaylistName(context);
        if (!TextUtils.isEmpty(current)) {
	        switch (getPlaylistType(context)) {
	            case 3: // album
	            	name = getAdjacentAlbum(context, forward, current);
	            	break; 	            	
	            case 4: // artist
	            	name = getAdjacentArtist(context, forward, current);
	            	break;
	            case 5: // genre
	            	name = getAdjacentGenre(context, forward, current);
	            	break;
	            case 1: // folder
	            	name = getAdjacentFolder(context, forward, current);
	            	break;
	            case 6: // playlist
	            	name = getAdjacentPlaylist(context, forward, current);
	            	break;
	            default:
	            	break;
	        }
        }
        return name;
    }

	/**
	 * Reads the title from the second segment, or uses "0" when there is no separator. It takes
	 * the nearest title strictly after (forward) or before it, compared case-insensitively and
	 * skipping the queue. With titles Jazz, pop and Rock, forward from Rock finds nothing and
	 * wraps to Jazz. The result is "id--;;--title".
	 */
	private static String getAdjacentPlaylist(Context context, boolean forward,
			final String current) {
		String adjacentPlaylist = null;
		
		String[] pathSegments = current.split("--;;--");
		String name = pathSegments.length > 1 ?  pathSegments[1] : "0";  //get title
		String mondeyQueuePlaylistName = context.getResources().getString(R.string.queue_title);
		Cursor cursor = context.getContentResolver().query(MusicContract.Playlist.CONTENT_URI,
				new String[] { "_id", "playlist_title" },
				"playlist_title "
				+ (forward ? ">" : "<") + " ? COLLATE NOCASE AND "
				+ "playlist_title != ?",
				new String[] { name, mondeyQueuePlaylistName },
				"playlist_title COLLATE NOCASE "
						+ (forward ? "ASC" : "DESC"));

		if (cursor != null) {
			try {
			    if (cursor.moveToFirst()) {
			    	adjacentPlaylist = cursor.getString(0) + "--;;--" + cursor.getString(1);
			    }
		    } finally {
		        cursor.close();
		    }

			// This is the wrap: the first title in the chosen direction. If the current playlist
			// is the only one, it is returned itself.
			if (adjacentPlaylist == null) {
				cursor = context.getContentResolver().query(MusicContract.Playlist.CONTENT_URI,
						new String[] { "_id", "playlist_title" },
						"playlist_title != ?",
						new String[] { mondeyQueuePlaylistName },
						"playlist_title COLLATE NOCASE "
								+ (forward ? "ASC" : "DESC"));

				if (cursor != null) {
					try {
					    if (cursor.moveToFirst()) {
							adjacentPlaylist = cursor.getString(0) + "--;;--" + cursor.getString(1);
					    }
				    } finally {
				        cursor.close();
				    }
				}
			}
		}

		return adjacentPlaylist;
	}
    
    /**
     * Builds "id--;;--artist--;;--album" from SongDatabase lookups; a null title becomes the text
     * "null" through concatenation.
     */
    public static String getSongSummary(Context context, long songId) {
		SongDatabase songDatabase = SongDatabase.create(context);
		final String artist = songDatabase.getArtistTitle(songId);
		final String album = songDatabase.getAlbumTitle(songId);
		return String.valueOf(songId) + "--;;--" + artist + "--;;--" + album;
  }
    
    /**
     * Artists are plain titles. The strict case-insensitive comparison skips titles equal to the
     * current one ignoring case, and with no neighbor it wraps to the first artist in the chosen
     * direction.
     */
    private static String getAdjacentArtist(Context context, boolean forward,
			final String current) {
    	String playlistType = null;
    	Cursor cursor = context.getContentResolver().query(MusicContract.Artist.CONTENT_URI,
                new String[] { "artist_title" },
                "artist_title " 
                    + (forward ? ">" : "<") + " ? COLLATE NOCASE", 
                new String[] { current }, 
                "artist_title COLLATE NOCASE " 
                    + (forward ? "ASC" : "DESC"));
        
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String artist = cursor.getString(0);
                    playlistType = artist;
                }
            } finally {
                cursor.close();
            }
        
            if (playlistType == null) {
            	cursor = context.getContentResolver().query(MusicContract.Artist.CONTENT_URI,
                        new String[] { "artist_title" }, 
                        null, null, 
                        "artist_title COLLATE NOCASE " 
                            + (forward ? "ASC" : "DESC"));
                
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            String artist = cursor.getString(0);
                            playlistType = artist;
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        }

        return playlistType;
	}

	/**
	 * Same nearest-then-wrap lookup as artists, over genre titles.
	 */
	private static String getAdjacentGenre(Context context, boolean forward,
			 final String current) {
		String adjacentGenre = null;
		Cursor cursor = context.getContentResolver().query(MusicContract.Genre.CONTENT_URI,
                new String[] { "genre_title" },
                "genre_title " 
                    + (forward ? ">" : "<") + " ? COLLATE NOCASE", 
                new String[] { current }, 
                "genre_title COLLATE NOCASE " 
                    + (forward ? "ASC" : "DESC"));
        
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String genre = cursor.getString(0);
                    adjacentGenre = genre;
                }
            } finally {
                cursor.close();
            }
        
            if (adjacentGenre == null) {
            	cursor = context.getContentResolver().query(MusicContract.Genre.CONTENT_URI,
                        new String[] { "genre_title" }, 
                        null, null, 
                        "genre_title COLLATE NOCASE " 
                            + (forward ? "ASC" : "DESC"));
                
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            String genre = cursor.getString(0);
                            adjacentGenre = genre;
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        }

        return adjacentGenre;
	}

	/**
	 * Albums are ordered by artist, then album title, in the chosen direction. The query keeps
	 * albums whose artist sorts at or after the current artist (at or before, going backward), so
	 * the current artist's own albums stay in. The scan stops on the row whose _id text equals the
	 * stored id, and the next row is the neighbor. If that id is absent, the scan runs off the end
	 * and the fallback is used.
	 */
	private static String getAdjacentAlbum(Context context, boolean forward,
			final String current) {
		String adjacentAlbum = null;
		
		String[] pathSegments = current.split("--;;--");
		String albumId = pathSegments.length > 0 ? pathSegments[0] : "1";  //get id
		String artistTitle = pathSegments.length > 1 ? pathSegments[1] : "";  //get artist title
		Cursor cursor = context.getContentResolver().query(MusicContract.Album.CONTENT_URI,
				new String[] { "_id",
				"artist_title", "album_title" },
				"artist_title " 
				+ (forward ? ">=" : "<=") + " ? COLLATE NOCASE",
				new String[] { artistTitle },
				"artist_title COLLATE NOCASE " 
				    + (forward ? "ASC" : "DESC")
				    + ",album_title COLLATE NOCASE " 
				    + (forward ? "ASC" : "DESC"));

		if (cursor != null) {
			try {
			    if (cursor.moveToFirst()) {
			    	while (!cursor.isAfterLast()) {
			    		if (cursor.getString(0).equals(albumId)) {
			    			break;
			    		}
			    		cursor.moveToNext();
			    	}
			    	
			    	// After the break the cursor sits on the current album, so this step lands on
			    	// the neighbor; without a break it is already past the end and stays there.
			    	cursor.moveToNext();
			    	
			    	if (!cursor.isAfterLast()) {
			    		adjacentAlbum = cursor.getString(0) + "--;;--" + cursor.getString(1)
			                + "--;;--" + cursor.getString(2);
			    	}
			    }
		    } finally {
		        cursor.close();
		    }

			// Wraps to the first album other than the current one in overall order; this is null
			// only when the table is empty or holds just the current album.
			if (adjacentAlbum == null) {
				cursor = context.getContentResolver().query(MusicContract.Album.CONTENT_URI,
						new String[] { "_id",
						"artist_title", "album_title" },
						"? != album._id",
						new String[] { albumId },
						"artist_title COLLATE NOCASE " 
								+ (forward ? "ASC" : "DESC")
								+ ",album_title COLLATE NOCASE " 
								+ (forward ? "ASC" : "DESC"));

				if (cursor != null) {
					try {
					    if (cursor.moveToFirst()) {
					    	adjacentAlbum = cursor.getString(0) + "--;;--" + cursor.getString(1)
		                        + "--;;--" + cursor.getString(2);
					    }
				    } finally {
				        cursor.close();
				    }
				}
			}
		}

		return adjacentAlbum;
	}
    
    /**
     * Folders are the parent_dir values of songs, so only directories that contain library songs
     * count. The nearest value strictly after or before the current path is used, and only when
     * that path is an existing directory. Otherwise, or when there is no neighbor, it wraps to the
     * first parent_dir in the chosen direction.
     */
    private static String getAdjacentFolder(Context context, boolean forward,
			final String current) {
    	
    	String adjacentFolder = null;
		
		File folder = new File(current);
		
		if (folder.exists() && folder.isDirectory()) {
			Cursor cursor = context.getContentResolver().query(MusicContract.Song.CONTENT_URI,
					new String[] { "parent_dir" },
					"parent_dir "
					+ (forward ? ">" : "<") + " ? COLLATE NOCASE",
					new String[] { current },
					"parent_dir COLLATE NOCASE "
							+ (forward ? "ASC" : "DESC"));

			if (cursor != null) {
				try {
				    if (cursor.moveToFirst()) {
				    	adjacentFolder = cursor.getString(0);
				    }
			    } finally {
			        cursor.close();
			    }
			}
		}
		
		if (adjacentFolder == null) {
			Cursor cursor = context.getContentResolver().query(MusicContract.Song.CONTENT_URI,
					new String[] { "parent_dir" },
					null,
					null,
					"parent_dir COLLATE NOCASE " 
					        + (forward ? "ASC" : "DESC"));

			if (cursor != null) {
				try {
				    if (cursor.moveToFirst()) {
				    	adjacentFolder = cursor.getString(0);
				    }
			    } finally {
			        cursor.close();
			    }
			}
		}
		
		return adjacentFolder;
	}

	public static String getNextPlaylist(Context context) {
        String playlistName = getAdjacentPlaylistName(context, true);
        return playlistName;
    }

    public static String getPreviousPlaylist(Context context) {
        String playlistName = getAdjacentPlaylistName(context, false);
        return playlistName;
    }

    /**
     * Recomputes the neighbor exactly as getNextPlaylist or getPreviousPlaylist would and lists
     * its song paths for the stored type. It returns null for no neighbor, an unhandled type, or a
     * folder that is not an existing directory. Nothing is saved, so repeated calls return the
     * same list until setPlaylistName changes the current name.
     */
    private static ArrayList<String> getAdjacentSongPaths(Context context, boolean forward) {
    	String previousPlaylist;
		if (forward) {
			previousPlaylist = getAdjacentPlaylistName(context, true);
		} else {
			previousPlaylist = getAdjacentPlaylistName(context, false);
		}
		
		ArrayList<String> filePaths = null;
		
		if (!TextUtils.isEmpty(previousPlaylist)) {
			switch (getPlaylistType(context)) {
			    case 1: // folder
			    	final File playlistFile = new File(previousPlaylist);
	        		if (playlistFile.isDirectory() && playlistFile.exists()) {
                        // retrieve all songs for folder
	        		    FileBrowserManager fileBrowserManager = new FileBrowserManager(NrgApplication.getInstance());
	        		    filePaths = fileBrowserManager.listMusicPaths(context, playlistFile);
	        		}
			    	break;
			    case 6: // playlist
			    	filePaths = getPlaylistSongPaths(context, previousPlaylist);
				    break;
			    case 4: // artist
				    filePaths = getArtistSongPaths(context, previousPlaylist);
				    break;
			    case 5: // genre
				    filePaths = getGenreSongPaths(context, previousPlaylist);
				    break;
			    case 3: // album
				    filePaths = getAlbumSongPaths(context, previousPlaylist);
				    break;
			    default:
			    	break;
			}
		}
		return filePaths;
	}

	private static ArrayList<String> getPlaylistSongPaths(Context context,
			final String previousPlaylist) {
		ArrayList<String> filePaths = null;
		// Integer.valueOf on the first segment throws NumberFormatException when it is not
		// numeric; sorting by order_number keeps the playlist's own order.
		String[] pathSegments = previousPlaylist.split("--;;--");  //get id
		final int playlistId = pathSegments.length > 0 ? Integer.valueOf(pathSegments[0]) : 1;
		Cursor cursor = context.getContentResolver().query(MusicContract.PlaylistSong.buildUri(playlistId),
				new String[] { "path" }, null, null, "playlist_id ASC,order_number ASC,song_id ASC");

		if (cursor != null) {
			try {
				filePaths = new ArrayList<String>();
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					filePaths.add(cursor.getString(0));
					cursor.moveToNext();
				}
			} finally {
				cursor.close();
			}
		}
		return filePaths;
	}

	/**
	 * Lists songs whose artist_title equals the name, sorted by album, track and title. No matches
	 * give an empty list; only a null cursor gives null.
	 */
	private static ArrayList<String> getArtistSongPaths(Context context,
		final String previousPlaylist) {
		ArrayList<String> filePaths = null;
		Cursor cursor = context.getContentResolver().query(MusicContract.Song.CONTENT_URI,
				new String[] { "path" },
				String.format("%1$s = ?", "artist_title"),
				new String[] { previousPlaylist }, "album_title ASC, track ASC, song_title ASC");
		
		
		if (cursor != null) {
			try {
				filePaths = new ArrayList<String>();
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					filePaths.add(cursor.getString(0));
					cursor.moveToNext();
				}
			} finally {
				cursor.close();
			}
		}
		return filePaths;
	}
	
	/**
	 * Same as the artist listing, matched on genre_title.
	 */
	private static ArrayList<String> getGenreSongPaths(Context context,
			final String previousPlaylist) {
			ArrayList<String> filePaths = null;
			Cursor cursor = context.getContentResolver().query(MusicContract.Song.CONTENT_URI,
				new String[] { "path" },
				String.format("%1$s = ?", "genre_title"),
				new String[] { previousPlaylist }, "album_title ASC, track ASC, song_title ASC");
		
		
		if (cursor != null) {
			try {
				filePaths = new ArrayList<String>();
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					filePaths.add(cursor.getString(0));
					cursor.moveToNext();
				}
			} finally {
				cursor.close();
			}
		}
		return filePaths;
	}

	/**
	 * The album id is parsed as an int and concatenated into the selection, and the songs are
	 * sorted by track, then title; a non-numeric id throws NumberFormatException.
	 */
	private static ArrayList<String> getAlbumSongPaths(Context context,
			final String previousPlaylist) {
		ArrayList<String> filePaths = null;
		String[] pathSegments = previousPlaylist.split("--;;--");
		int albumId = Integer.valueOf(pathSegments.length > 0 ? pathSegments[0] : "1");  //get id
		Cursor cursor = context.getContentResolver().query(MusicContract.Song.CONTENT_URI,
				new String[] { "path" },
				"album._id = " + albumId,
				null, "track ASC, song_title ASC");

		if (cursor != null) {
			try {
				filePaths = new ArrayList<String>();
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					filePaths.add(cursor.getString(0));
					cursor.moveToNext();
				}
			} finally {
				cursor.close();
			}

		}
		return filePaths;
	}
	
	public static ArrayList<String> getPreviousSongs(Context context) {
		return getAdjacentSongPaths(context, false);
	}
	
	public static ArrayList<String> getNextSongs(Context context) {
		return getAdjacentSongPaths(context, true);
	}

	/**
	 * Pairs with the wait in rescanForSongId. It clears the lock flag and notifies only when a
	 * "SCAN FINISHED" broadcast carries a "SCAN PATH" equal to the folder being scanned.
	 * Broadcasts for other folders are ignored, so another scan finishing does not wake this
	 * waiter.
	 */
	private static final class ScanFinishReceiver extends BroadcastReceiver {
		private String scanPath;
		public final MutableFlag lock = new MutableFlag(false);
		
		public ScanFinishReceiver(String scanPath) {
			this.scanPath = scanPath;
		}

		@Override
		public final void onReceive(final Context context, final Intent intent) {
			if (intent != null
					&& intent.getExtras() != null && scanPath != null
					&& "SCAN FINISHED".equals(intent.getAction())) {
				final String dirPath = intent.getExtras().getString("SCAN PATH");
				if (scanPath.equals(dirPath)) {
					// The flag is changed and notify is called under the waiter's monitor, so the
					// update cannot fall between the waiter's check and its wait.
					synchronized (lock) {
						lock.enabled = false;
						lock.notify();
					}
				}
			}
		}
	}
}
