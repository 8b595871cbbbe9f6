/*
 * Indexes audio files into the song library. scanDirectories walks one or more directories,
 * collects canonical paths of files the music filter accepts, removes their old rows, then passes
 * each path to scanFile. scanPath handles one file and waits on scanLock until scanFile clears it.
 * scanFile reads tags through the registry, prefers the length that BASS decodes, fills in default
 * fields, then inserts or updates a song row through the content resolver and may give a saved
 * cover to the song's album. Progress and completion go out as broadcast intents. scanState and
 * scanPath are shared between the entry points and scanFile, and each new request overwrites them.
 */
package com.galrovex.nrg.player.library.scanner;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.artwork.CoverManager;
import com.galrovex.nrg.player.library.artwork.DbCoverController;
import com.galrovex.nrg.player.library.scanner.tags.CorruptedSongRegistry;
import com.galrovex.nrg.player.library.scanner.tags.MusicFileFilter;
import com.galrovex.nrg.player.library.scanner.tags.SongInfo;
import com.galrovex.nrg.player.library.songs.SongDatabase;
import com.galrovex.nrg.player.playback.service.engine.AudioExtensions;
import com.galrovex.nrg.player.playback.service.bass.BassUtils;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.MutableFlag;
import com.galrovex.nrg.player.utils.db.MusicContract;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_MPC;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public final class MediaFileScanner {

	/**
	 * Monitor and flag that let scanPath wait until scanFile has finished the requested path;
	 * enabled is set true before the scan and cleared, with notify, at the end of scanFile.
	 */
	private final MutableFlag scanLock = new MutableFlag(false);
	/**
	 * 0 while scanning directories and 1 while scanning a single path; only state 1 makes scanFile
	 * release scanLock.
	 */
	private int scanState;
	
	/**
	 * Path of the current request; it is sent in the finish broadcast and, in state 1, compared
	 * with each path that scanFile handles.
	 */
	private String scanPath;

	// filter for audio files
	private FileFilter fileFilter = new MusicFileFilter();

	private ContentResolver contentResolver;
	private Context context;

	private CoverManager coverManager;

	private CorruptedSongRegistry metadataFactory;
	/**
	 * Time of the last progress broadcast in milliseconds; it starts at 0, so the first progress
	 * call always broadcasts.
	 */
	private long lastProgressTime;


	public MediaFileScanner(Context context) {
		this.context = context;
		contentResolver = context.getContentResolver();
		

		coverManager = CoverManager.create(context);

		metadataFactory = new CorruptedSongRegistry(context);
	}
	
	/**
	 * Stops the cover manager created in the constructor; call this once the scanner is no longer
	 * needed.
	 */
	public final void release() {
		coverManager.stop();
	}
	

	
	/**
	 * Each directory's files are selected and then indexed before the next directory starts. An
	 * out-of-memory error while listing is logged, and whatever was collected up to then is still
	 * indexed. The finish broadcast sits in finally, so it is sent even when indexing throws.
	 */
	public final void scanDirectories(String directory, boolean recursive, boolean useAllExternalDirs) {
		// set scan state
		scanState = 0;
		scanPath = directory;
		
		// init lists of scan directories
		ArrayList<String> scanDirs = getScanDirectories(directory, useAllExternalDirs);
		
		// scan from each directory
		try {
			for (String path : scanDirs) {
				ArrayList<String> musicFiles = new ArrayList<String>();
				// recursive file select
				try {
					recursiveSelectMusicFiles(new File(path), recursive, musicFiles);
				} catch (OutOfMemoryError e) {
					Logger.errorWithThrowable("FileSystemScanner", "Out of memory error while select files", e);
					System.gc();
				}
				indexFiles(musicFiles);
			}
		} finally {
			sendScanFinished();
		}
	}

	/**
	 * Returns the given directory alone unless useAllExternalDirs is set and the saved preference
	 * holds entries separated by "--;--"; the saved list then replaces the given directory instead
	 * of being added to it. An empty preference splits into one empty string, so the given
	 * directory is kept.
	 */
	private ArrayList<String> getScanDirectories(String directory, boolean useAllExternalDirs) {
		final ArrayList<String> scanDirs = new ArrayList<String>();
		scanDirs.add(directory);
		if (useAllExternalDirs) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context); 
			String dirList = "";
			try {
				dirList = prefs.getString(context.getResources().getString(R.string.music_dirs_list), "");
				String[] dirs = dirList.split("--;--");
				if ((dirs.length > 0) && (!"".equals(dirs[0]))){
					scanDirs.clear();
					scanDirs.addAll(Arrays.asList(dirs));
				}
			} catch (Exception e) {
				Logger.errorWithThrowable("FileSystemScanner", "Fail add all external directories", e);
			}
		}
		return scanDirs;
	}
	
	
	// scan a file
	public final void scanPath(String path) {
		// set scan state
		scanState = 1;
		// Set before scanFile so that its end check finds state 1 and the same path, and clears
		// the flag the loop below waits on. scanFile catches Exception from the scan itself before
		// it clears the flag, so a file that fails to parse still ends the wait.
		this.scanPath = path;

		try {

			// lock for ensure of end thread
			scanLock.enabled = true;

			// scan the file
			scanFile(this.scanPath, false, true);

			// wait for end of scan
			synchronized (scanLock) {
				// The loop rechecks the flag after every wakeup; an interruption is logged and
				// waiting goes on until the flag is cleared.
				while (scanLock.enabled) {
					try {
						scanLock.wait();
					} catch (InterruptedException e) {
						Logger.error("FileSystemScanner", "wait scan song interrupted");
					}
				}
			}
		} finally {
			sendScanFinished();
		}
	}

	

	private void sendScanFinished() {
		Intent scanFinishedIntent = new Intent("SCAN FINISHED"); 
		scanFinishedIntent.putExtra("SCAN PATH", scanPath);
		context.sendBroadcast(scanFinishedIntent);
	}

	/**
	 * Breadth-first walk without recursion: fileQueue grows while it is read by index, so
	 * subdirectories found along the way are appended and visited later. Only entries accepted by
	 * fileFilter are listed. Files are added as canonical paths. With recursive false, directories
	 * are skipped. A null listFiles result adds nothing.
	 */
	private void recursiveSelectMusicFiles(final File baseDir, final boolean recursive, final ArrayList<String> musicFiles){
		final File[] roots = baseDir.listFiles(fileFilter);
		if (roots != null){
			final ArrayList<File> fileQueue = new ArrayList<File>();
			for (int i = 0; i < roots.length; i++) {
				fileQueue.add(roots[i]);
			}
			System.gc();
			int allScannedCount = 0;
			for (int fileIdx = 0; fileIdx < fileQueue.size(); fileIdx++) {
				final File file = fileQueue.get(fileIdx);
				if (!file.isDirectory()){
					allScannedCount++; 
					musicFiles.add(canonicalPathOf(file));
					if ((allScannedCount % 50) == 0) {
						// The total is unknown during the walk, so the reported progress wraps at
						// 5000; for example, after 5050 files the broadcast carries 50 of 5000.
						// Calls come every 50 files and are throttled again by time.
						sendScanProgress(allScannedCount%5000, 5000);
						System.gc();
					}
				} else {
					if (recursive){
						final File[] files = file.listFiles(fileFilter);
						
						if (files != null){
							for (int i = 0; i < files.length; i++) {
								fileQueue.add(files[i]);
							}
						}
						
					}
				}
			}
		}
	}
	
	/**
	 * Falls back to the absolute path when resolving the canonical one throws.
	 */
	public static String canonicalPathOf(File file) {
		String path = "";
		try {
			path = file.getCanonicalPath();
		} catch (Exception e) {
			Logger.errorWithThrowable("FileSystemScanner", "Fail get canonical path", e);
			path = file.getAbsolutePath();
		}
		return path;
	}
	
	/**
	 * Removes existing song rows and index entries for these paths before rescanning them.
	 * Progress is sent before files 0, 10, 20 and so on, with the list size as count; for 25 files
	 * the calls come at 0, 10 and 20, subject to the time throttle.
	 */
	private void indexFiles(final ArrayList<String> musicFiles) {
		SongDatabase.removeSongsByPath(context, musicFiles);
		MediaLibraryScanner.removeIndexedPaths(context, musicFiles);
		int curentFile = 0;
		int fcnt = musicFiles.size();
		for (String path : musicFiles) {
			if ((curentFile % 10) == 0) {
				sendScanProgress(curentFile, fcnt);
				System.gc();
			}
			curentFile++;
			scanFile(path, false, true);
		}
	}


	/**
	 * Calls made within five seconds of the last broadcast are dropped, so in-between values and
	 * even the last count may never be sent.
	 */
	private void sendScanProgress(int progress, int count) {
		if (System.currentTimeMillis() - lastProgressTime > 5000) {
			lastProgressTime  = System.currentTimeMillis();
			context.sendBroadcast(
					new Intent("ALL SCAN PROGRESS").
					putExtra("SCAN ALL FILES COUNT", count).
					putExtra("SCAN ALL PROGRESS", progress));
		}
	}
	

	



	// scan a file
	public final void scanFile(String path, boolean generateThumbnail, boolean scanAll) {
		// Declared outside the try so the finally block can reset it even when parsing fails.
		SongInfo audioFile = null;
		try {
			final File file = new File(path);
			final String canonicalPath = file.getCanonicalPath();
			String songTitle = "";
			String artist = "";
			String album = "";
			String comment = null;
			String genre = "";
			int duration = 0;
			int trackNumber = 0;
			int yearFromTag = 0;
			String coverPath = null;
			int bassDuration = 0;

			audioFile = metadataFactory.getSongInfo(file);
			// With valid tags the fields come from the tags. Otherwise the artist is the parent
			// folder's name, the title is the file name without its extension, and the album
			// copies the artist.
			if (audioFile.isValid()) {
				songTitle = audioFile.getTitle();
				artist = audioFile.getArtist();
				album = audioFile.getAlbum();
				trackNumber = audioFile.getTrackNumber();
				yearFromTag = audioFile.getYear();
				comment = audioFile.getComment();
				genre = audioFile.getGenre();
				duration = audioFile.getDuration();
				
				// The length that BASS decodes, in whole seconds, replaces the tag duration
				// whenever it is positive.
				bassDuration = readDuration(path);
				

				// duration correction
				if (bassDuration > 0) {
					duration = bassDuration;
				}

				if (generateThumbnail)
				{
					Bitmap coverArt = audioFile.getCoverArt();
					if (coverArt != null) {
						// The bitmap is written to a file first and recycled afterwards, so only
						// the saved path outlives this block.
						coverPath = saveCover(coverArt);
						coverArt.recycle();
					}
				}
			} else {

				artist = file.getParentFile().getName().trim();
				String fileName = file.getName();
				// With no dot in the name, lastIndexOf returns -1 and substring throws; the outer
				// catch logs it and the file is not saved.
				songTitle = fileName.substring(0, fileName.lastIndexOf(".")).trim();

				duration = readDuration(path);
				album = artist;
			}
			// do not save file without duration (it is not audio) and have no artist (it is not music or it corrupted)
			boolean isVaidFile = (duration != 0) && !TextUtils.isEmpty(artist) && audioFile.isValid();   
			// if song has no artist try to scan file extensions
		    if(!isVaidFile) {
		    	// A file that fails the check is still accepted if its path has an extension and
		    	// its duration is positive; for example, an untagged file that BASS decodes at 180
		    	// seconds is kept.
		    	int ext_position = path.lastIndexOf(".");
		    	if (ext_position >= 0) {
		    		String extension = path.substring(ext_position, path.length()).toLowerCase();
		    		isVaidFile = (duration > 0);
		    	}
		    }

			// generateThumbnail forces a save even for files that failed the check; empty fields
			// then get placeholder names.
			if (generateThumbnail || isVaidFile) {
				// fill empty fields
				// for stub simple scan
				if (TextUtils.isEmpty(artist)) {
					artist = "Unknown artist";
				} else {
					artist = artist.trim();
				}
				if (TextUtils.isEmpty(songTitle)) {
					songTitle = file.getName().trim();
				} else {
					songTitle = songTitle.trim();
				}

				if (TextUtils.isEmpty(album)) {
					album = "Unknown album";
				} else {
					album = album.trim();
				}
				if (TextUtils.isEmpty(genre)) {
					genre = "Unknown genre";
				} else {
					genre = genre.trim();
				}

				
				long songId = saveSong(scanAll, file, canonicalPath, songTitle, artist, album, duration, trackNumber, yearFromTag, comment, genre, coverPath);
				
				// Only when a cover was saved from valid tags, and only if the album has no cover
				// yet. The update matches by the song's album id, so only that album row
				// receives it.
				if ((coverPath != null) && (audioFile.isValid())) {
					SongDatabase.create(context);
	        		int albumId = SongDatabase.getAlbumIdOfSong(context, (int) songId);
	        		String albumCoverFile = DbCoverController.getAlbumCoverPath(context, albumId);
	        		if (albumCoverFile == null) {
	        			// save the new cover for the album
	        			try {
	        				ContentValues values = new ContentValues();
	        				values.put("album_cover", coverPath);
	        				context.getContentResolver().update(MusicContract.Album.CONTENT_URI, values,
	        						"_id=?", new String[] { String.valueOf(albumId) });
	        			} catch (Exception e) {
	        				Logger.errorWithThrowable("NRG::CoverManager", "Fail save new artwork to db", e);
	        			}
	        		}
	        	}

			}
		} catch (Exception e) {
			Logger.errorWithThrowable("Scanner", "Fail scan file: " + path, e);
		} finally {
			if (audioFile != null) {
				 audioFile.reset();
			}
		}

		// if song scan end tip scanner thread
		if ((scanState == 1) && scanPath.equals(path)) {
			// Releases the wait in scanPath only for a single-file request on the same path
			// string. The check runs after try/finally, so failed scans also release it.
			synchronized (scanLock) {
				scanLock.enabled = false; // unlock scan flag
				scanLock.notify();
			}
		}
		
		
	}

	
	
	

	

	/**
	 * Builds one song row. Duration is converted from seconds to milliseconds (215 s is stored as
	 * 215000) and date_added is in epoch seconds. An existing row with the same canonical path is
	 * updated only when scanAll is true and is otherwise left as it is. If no row exists, one is
	 * inserted and its id is parsed from the last segment of the returned URI.
	 */
	private long saveSong(boolean scanAll, File file, String canonicalPath, String songTitle, String artist, String album, int duration, int trackNumber, int yearFromTag, String comment,
			String genre, String thumbnailPath)
			throws IOException {
			
			
		long songId = 0;

		// Build song data
		ContentValues values = new ContentValues();
		values.put("song_title", songTitle);
		values.put("artist_title", artist);
		values.put("album_title", album);
		values.put("genre_title", genre);
		values.put("comment", comment);
		// A zero track or year means absent, so the column is left out rather than stored as 0.
		if (trackNumber != 0) {
			values.put("track", trackNumber);
		}
		if (yearFromTag != 0) {
			values.put("year", yearFromTag);
		}
		values.put("online", false);
		// stub values
		values.put("rating", 0);
		values.put("mood", 0);

		// duration in milliseconds
		values.put("duration", 1000L * duration);
		File parentFolder = file.getParentFile();
		values.put("path", canonicalPath);
		values.put("parent_dir", parentFolder.getCanonicalPath());
		values.put("date_added", System.currentTimeMillis() / 1000L);
		if (thumbnailPath != null) {
			values.put("song_cover", thumbnailPath);
		}

		// find exist song by path
		songId = findSongId(canonicalPath);
		if (songId > 0) {
			if (scanAll) {
				try {
					contentResolver.update(MusicContract.Song.CONTENT_URI, values, "path=?",
							new String[] { canonicalPath });
				} catch (Exception e) {
					Logger.errorWithThrowable("FileSystemScanner", "Failed to update song data", e);
				}
			}
		} else {
			// add newSong
			Uri result = contentResolver.insert(MusicContract.Song.CONTENT_URI, values);
			songId = Long.parseLong(result.getLastPathSegment());
		}

		return songId;
	}

	/**
	 * Returns the _id of the first row whose path matches exactly, or 0 when nothing matches or no
	 * cursor comes back.
	 */
	private long findSongId(String canonicalPath) {
		long songId = 0;
		Cursor c = contentResolver.query(MusicContract.Song.CONTENT_URI, new String[] { "song._id" }, "path=?",
				new String[] { canonicalPath }, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					songId = c.getLong(0);
				}
			} finally {
				c.close();
			}
		}
		return songId;
	}

	

	/**
	 * Opens the file in BASS to measure its length: module extensions load as music, .mpc goes
	 * through the MPC add-on, and anything else opens as a decode-only stream. The result is in
	 * whole seconds, truncated, so 183.7 s gives 183. It returns 0 when the path has no dot or
	 * when an exception is caught.
	 */
	private int readDuration(String path) {
		int duration = 0;
		
		int stream = 0;
		
		int pos = path.lastIndexOf(".");
		
		if (pos < 0) {
			return duration;
		}

		try {
			// get file extension
			String extension = path.substring(pos, path.length()).toLowerCase();

			// if it is module file
			if (AudioExtensions.MODULE_EXTENSIONS.contains(extension)) {
				// load as module
				stream = BASS.BASS_MusicLoad(path, 0, 0, BASS.BASS_MUSIC_PRESCAN, 0);
				// A failed load is retried once after output settings are applied again with -1;
				// the same retry follows in each branch below.
				if (stream == 0) {
					BassUtils.applyOutputSetting(context, -1);
					stream = BASS.BASS_MusicLoad(path, 0, 0, BASS.BASS_MUSIC_PRESCAN, 0);
				}

			} // if it is mpc file
			else if (".mpc".equals(extension)) {
				// load as mpc stream
				stream = BASS_MPC.BASS_MPC_StreamCreateFile(path, 0, 0, BASS.BASS_STREAM_DECODE);
				if (stream == 0) {
					BassUtils.applyOutputSetting(context, -1);
					stream = BASS_MPC.BASS_MPC_StreamCreateFile(path, 0, 0, BASS.BASS_STREAM_DECODE);
				}
			} // if it is stream file
			else {
				stream = BASS.BASS_StreamCreateFile(path, 0, 0, BASS.BASS_STREAM_DECODE);
				if (stream == 0) {
					BassUtils.applyOutputSetting(context, -1);
					stream = BASS.BASS_StreamCreateFile(path, 0, 0, BASS.BASS_STREAM_DECODE);
				}
			}
			
			long byteLen;
			// obtain length in bytes
			byteLen = BASS.BASS_ChannelGetLength(stream, BASS.BASS_POS_BYTE);
			double fTime = BASS.BASS_ChannelBytes2Seconds(stream, byteLen);
			duration = (int) fTime;
		} catch (Exception e) {
			Logger.errorWithThrowable("FileSystemScanner", "Faild parse bass duration for " + path, e);
		} finally {
			// Both free calls get the handle, which covers streams and loaded music alike.
			if (stream != 0) {
				BASS.BASS_StreamFree(stream);
				BASS.BASS_MusicFree(stream);
			}
			
		}
		
		return duration;
	}

	/**
	 * Writes the bitmap through CoverManager and returns the file's canonical path, or null if
	 * saving throws.
	 */
	private String saveCover(Bitmap coverBitmap) {

		String path = null;
		try {
			File coverFile = CoverManager.saveTempCover(context, coverBitmap);
			path = coverFile.getCanonicalPath();
		} catch (Exception e) {
			Logger.errorWithThrowable("FileSystemScanner", "Fail save album art", e);
		}

		return path;
	}

	/**
	 * Reads embedded cover art for one file with a fresh registry and never touches the database.
	 * It returns null if an exception is caught. The SongInfo is reset after the bitmap has been
	 * taken.
	 */
	public static final Bitmap fetchAlbumCover(Context context, String songPath) {
		SongInfo audioFile = null;
		Bitmap coverArt = null;
		try {
			CorruptedSongRegistry metaDataFactory = new CorruptedSongRegistry(context);
			audioFile = metaDataFactory.getSongInfo(new File(songPath));
			coverArt = audioFile.getCoverArt();
		} catch (Exception e) {
			Logger.debug("FileSystemScanner", "Fail to get album cover");
		} finally {
			if (audioFile != null) {
				audioFile.reset();
			}
		}
		return coverArt;
	}

}
