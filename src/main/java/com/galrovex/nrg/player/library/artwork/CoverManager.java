/*
 * Finds, stores and cleans up cover art for songs and albums, and forwards image display to
 * CoverImageLoader. A cover is looked up in this order: the path stored in the music provider, art
 * embedded in the song files, MediaStore album art, an image in the song's folder, and finally a
 * Last.fm download. Hits are written back as album_cover and song_cover paths, while misses are
 * recorded through ScanTracker, a "no_cover" value or album_download_try so they are not retried
 * at once. fetchCoverAsync runs that lookup on a lazily started HandlerThread that stop quits, and
 * checkOldCovers deletes cover files that no row refers to.
 */
package com.galrovex.nrg.player.library.artwork;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.cover.download.AlbumFetcher;
import com.galrovex.nrg.player.library.cover.download.LastFmAlbumFetcher;
import com.galrovex.nrg.player.library.browser.file.FileBrowserManager;
import com.galrovex.nrg.player.library.scanner.MediaFileScanner;
import com.galrovex.nrg.player.library.songs.SongDatabase;
import com.galrovex.nrg.player.library.songs.SongInfo;
import com.galrovex.nrg.player.utils.AndroidUtils;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.db.CoverStorage;
import com.galrovex.nrg.player.utils.db.MusicContract;
import com.galrovex.nrg.skins.network.ConnectionChecker;
import com.galrovex.nrg.skins.utils.Callback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressWarnings("UnusedDeclaration")
public final class CoverManager {
	private DbCoverController dbController;
	private CoverFinder coverFileResolver;
    /**
     * Created on the first fetchCoverAsync call and cleared by stop, so a later fetch starts a
     * fresh thread.
     */
    private Handler coverHandler;
    private HandlerThread coverThread;
    private Handler backgroundHandler;
    private HandlerThread backgroundThread;
    private SongDatabase mediaLibrary;
	
	public static CoverManager create(Context context) {
		return new CoverManager(context);
	}

	private CoverManager(Context context) {
		coverFileResolver = new CoverFinder(context);
		dbController = DbCoverController.create();
        mediaLibrary = SongDatabase.create(context);
    }
	
	public static Bitmap decodeCover(String cover, int maxSize) {
		return CoverImageLoader.decodeScaledBitmap(cover, maxSize);
	}

	public static boolean setCover(String cover, ImageView coverImg) {
		return CoverImageLoader.setCover(cover, coverImg);
	}
	
	public static boolean setCoverWithBackground(String cover, ImageView coverImg, View backgroundView, ImageView grayCover) {
		return CoverImageLoader.setCoverWithBackground(cover, coverImg, backgroundView, grayCover);
	}
	
	public static boolean setCoverAndGray(String cover, ImageView coverImg, ImageView grayCover) {
		return CoverImageLoader.setCoverAndGray(cover, coverImg, grayCover);
	}

    /**
     * Tries the song's folder, then embedded art of the album's songs, then a Last.fm download,
     * and stores any hit on the album whose title matches the song's album. Each failed source is
     * marked in ScanTracker (folder, file path, or artist/album pair) so later calls skip it.
     */
    private static File resolveSongCover(Context context, SongInfo songInfo) throws Exception{
        File coverFile = null;

        CoverFinder coverFileResolver = new CoverFinder(context);
        File songFile = new File(songInfo.getPath());

        // A missing song file, or a folder already searched without result, skips the folder
        // lookup.
        if (songFile.exists() && !ScanTracker.isNameSeen(songFile.getParent())) {
            coverFile = coverFileResolver.findCoverFile(songFile.getParent(), songInfo.getAlbum());
            if (coverFile == null) {
                ScanTracker.markNameSeen(songFile.getParent());
            }
        }

        // cover from folder
        if (coverFile != null) {
            CoverManager.setSongCover(context, songInfo.getMediaId(), coverFile.getAbsolutePath());
        }

        // embedded cover
        if (coverFile == null) {
            coverFile = findAlbumCover(context, SongDatabase.getAlbumIdOfSong(context, songInfo.getMediaId()));
        }

        // download cover
        if (coverFile == null) {
            final String artist = songInfo.getArtist();
            final String album = songInfo.getAlbum();

            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            final String downloadPref = pref.getString(context.getResources().getString(R.string.update_covers_pref), "wifi");

            // Because && binds tighter than ||, this reads: online and (Wi-Fi with any setting but
            // "disable", or the setting "wifi3g" on any network). With the default "wifi", a
            // mobile connection gives false.
            boolean canDownloadCover = ConnectionChecker.isOnline(context) && (AndroidUtils.isWifiConnected(context) && !"disable".equals(downloadPref)
                    || "wifi3g".equals(downloadPref));

            // skip pairs that were already tried without success
            if (canDownloadCover && !ScanTracker.isPairSeen(artist, album)) {
                coverFile = new LastFmAlbumFetcher(context).fetchAlbumArt(artist, album);

                if (coverFile == null) {
                    ScanTracker.markPairSeen(artist, album);
                }
            }
        }

        // set cover to album
        if (coverFile != null) {
            final String album = songInfo.getAlbum();
            ContentResolver resolver = context.getContentResolver();

            // Matches the album by exact title and updates only the first row found.
            Cursor cursor = resolver.query(MusicContract.Album.CONTENT_URI, new String[]{"_id"}, "album_title=?",
                    new String[]{album}, null);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        CoverManager.saveAlbumCover(context, cursor.getInt(0), coverFile.getCanonicalPath());
                    }
                } catch (IOException e) {
                    Logger.errorWithThrowable("NRG::CoverManager", "Fail set album art", e);
                } finally {
                    cursor.close();
                }
            }
        }

        return coverFile;
    }

    /**
     * Returns the first embedded cover found among the album's songs, or null. Files already known
     * to lack art are skipped, and each new miss is remembered.
     */
    private static File findAlbumCover(Context context, long albumId) {
        // songs in one album may have different embedded cover arts, so try to find first not null art
        File embeddedCover = null;
        for (String albumSong : SongDatabase.getPathsByAlbumId(context, albumId)) {
            if (!ScanTracker.isPathSeen(albumSong)) {
                embeddedCover = extractEmbeddedCover(context, albumSong);

                // dont search in this song if it doesnt have cover
                if (embeddedCover == null) {
                    ScanTracker.markPathSeen(albumSong);
                }
            }

            if (embeddedCover != null) {
                break;
            }
        }
        return embeddedCover;
    }

	/**
	 * Writes the bitmap as a PNG to a millisecond-named temporary file in the cover directory,
	 * hands that file to AlbumFetcher.saveStream to store it there, and returns the canonical path
	 * it reports. The passed bitmap is recycled, so callers must not draw it afterwards. A null
	 * bitmap returns null.
	 */
	public static File saveTempCover(Context context, Bitmap bmp) throws Exception {
		if (bmp != null) {
			String tmpAartName = System.currentTimeMillis() + "_tmp";
			String coverDir = CoverStorage.getCoverDir(context);

			// create tmp file
			File tmpCover = new File(coverDir, tmpAartName);
            tmpCover.createNewFile();

			// save bitmap to it
			FileOutputStream fos = new FileOutputStream(tmpCover);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush(); fos.close();

			// open tmp file for reading
			FileInputStream tmpStream = new FileInputStream(tmpCover);
			// get the filepath of resized scaled bitmap
			String realCoverPath;
			try {
				realCoverPath = FileBrowserManager.canonicalPath(AlbumFetcher.saveStream(coverDir, tmpStream));
			} finally {
				// close stream in any case
				tmpStream.close();
			}

			bmp.recycle();

			return new File(realCoverPath);
		}

		return null;
	}

    /**
     * Returns a file holding the song's embedded art, or null when there is none or saving fails.
     * The decoded bitmap is recycled either way.
     */
    private static File extractEmbeddedCover(Context context, String path) {
        File coverFile = null;

        // return bitmap if has embedded art
        Bitmap embedded = MediaFileScanner.fetchAlbumCover(context, path);
        String realCoverPath = null;
        if (embedded != null) {
            try {
                File file = CoverManager.saveTempCover(context, embedded);
                realCoverPath = file.getCanonicalPath();
            } catch (Exception e) {
                Logger.errorWithThrowable("NRG::CoverManager", "Fail to to save song cover", e);
            } finally {
                embedded.recycle();
            }

        }

        if (!TextUtils.isEmpty(realCoverPath)) {
            coverFile = new File(realCoverPath);
        }
        return coverFile;
    }

    /**
     * Walks every album in case-insensitive title order. Where the album's parent_dir holds a
     * cover file, writes its path to the album and all of its songs. A failed query is only
     * logged, and an empty result skips the loop because isAfterLast is already true.
     */
    public final void updateAlbumCovers(Context context) {
		Cursor albumCursor = null;
		
		try {
			 albumCursor = context.getContentResolver().query(MusicContract.Album.CONTENT_URI,
	                new String[]{"_id", "parent_dir", "album_title"},
	                    null, null, "LOWER(album_title)");
		} catch (Exception e) {
			Logger.error("NRG::CoverManager", "Fail to open db to update album covers");
		}
		
		if (albumCursor != null) {
			try {
				albumCursor.moveToFirst();
				while(!albumCursor.isAfterLast()) {
					File coverFile = coverFileResolver.findCoverFile(albumCursor.getString(1), albumCursor.getString(2));
					if (coverFile != null) {
						try {
							CoverManager.saveAlbumAndSongCover(context, albumCursor.getInt(0), coverFile.getCanonicalPath());
						} catch (IOException e) {
							Logger.errorWithThrowable("NRG::CoverManager", "Fail set album art", e);
						}
					}
					albumCursor.moveToNext();
				}
			} finally {
				albumCursor.close();
			}
		}
	}

    /**
     * Exceptions are logged and swallowed, and a null path clears the album's cover. The id is put
     * straight into the where clause.
     */
    public static void saveAlbumCover(Context context, long albumId, String path) {
        try {
            ContentValues coverVal = new ContentValues();
            coverVal.put("album_cover", path);
            context.getContentResolver().update(MusicContract.Album.CONTENT_URI, coverVal, "album._id = " + albumId, null);
        } catch (Exception e) {
            Logger.errorWithThrowable("NRG::CoverManager", "Fail save new artwork to db", e);
        }
    }
	
	/**
	 * Writes the path to the album row, then to every song whose song_album_id matches.
	 */
	public static void saveAlbumAndSongCover(Context context, long albumId, String path) {
		try {
			// set cover to album
			saveAlbumCover(context, albumId, path);

			// set cover to songs of this album
			ContentValues coverValue = new ContentValues();
			coverValue.put("song_cover", path);
			context.getContentResolver().update(MusicContract.Song.CONTENT_URI, coverValue, "song_album_id = " + albumId, null);
		} catch (Exception e) {
			Logger.errorWithThrowable("NRG::CoverManager", "Fail save new artwork to db", e);
		}
	}
	
	public static void downloadMissingCovers(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		
		String[] projection = new String[] {
			"album_title",
			"artist_title",
			"_id"
		};
		
		// albums without cover whose last download try is older than one day
		String selection = "album_cover is null AND album_download_try < " + (System.currentTimeMillis() - 86400000L);
		
		String order = "LOWER(album_title)";
		
		Cursor cursor = contentResolver.query(MusicContract.Album.CONTENT_URI, projection, selection, null, order);
		
		if (cursor != null) {
			try {
				cursor.moveToFirst();
				long lastUpdate = 0;
				while (!cursor.isAfterLast()) {
					long albumId = cursor.getLong(2);
					
					SongDatabase mediaLibrary = SongDatabase.create(context);

					long albumIdOfSong = albumId;
					// Only embedded art is tried here. On a miss, the current time is stored as
					// album_download_try, which the selection above uses to skip the album for a
					// day.
					File embeddedCover = findAlbumCover(context, albumIdOfSong);
					if (embeddedCover != null) {
						saveAlbumCover(context, albumId, embeddedCover.getAbsolutePath());
						// Broadcasts at most once per 5 seconds while covers are being found.
						// lastUpdate starts at 0, so the first hit broadcasts at once, and the
						// finally block sends one last broadcast.
						if ((System.currentTimeMillis() - lastUpdate) > 5000) {
							lastUpdate = System.currentTimeMillis();
							notifyCoversUpdated(context);
						}
					} else {
						ContentValues values = new ContentValues();
						values.put("album_download_try", System.currentTimeMillis());
						contentResolver.update(MusicContract.Album.CONTENT_URI, values, "album._id = " + albumId, null);
					}
					cursor.moveToNext();
				}
			} catch (Exception e) {
				Logger.errorWithThrowable("NRG::CoverManager", "Fail update all covers", e);
			} finally {
				notifyCoversUpdated(context);
				cursor.close();
			}
		}
		
	}
	
	private static void notifyCoversUpdated(Context context) {
		// Receivers must listen for this exact action string.
		Intent intent = new Intent("UPDATE SELECTED SONGS");
		context.sendBroadcast(intent);
	}

    /**
     * Returns the song's own cover if its file exists, else the album cover, else null. A stored
     * path whose file is gone, or no stored value, triggers embedded-art extraction, and the
     * outcome is saved as the new song cover or "no_cover". An album path whose file is gone is
     * cleared, and a valid song cover is copied to an album that has none.
     */
    public static String getCoverPath(Context context, int songId) {
        String coverPath = DbCoverController.getSongCoverPath(context, songId);

        // clear bad path or extract embedded cover
        if (coverPath == null || !"no_cover".equals(coverPath) && !new File(coverPath).exists()) {
            String path = SongDatabase.getPathBySongId(context, songId);
            if (path != null) {
                File embeddedCover = extractEmbeddedCover(context, path);
                coverPath = embeddedCover != null ? embeddedCover.getAbsolutePath() : null;
                setSongCover(context, songId, coverPath);
            }
        }

        String albumCoverPath = DbCoverController.getSongAlbumCoverPath(context, songId);
        if (!TextUtils.isEmpty(albumCoverPath) && !new File(albumCoverPath).exists()) {
            int albumId = SongDatabase.getAlbumIdOfSong(context, songId);

            // clear path of album art if file doesn't exist
            saveAlbumCover(context, albumId, null);
            albumCoverPath = null;
        }

        // Example: song "no_cover" and an existing album cover "/c/a.png" returns "/c/a.png". Song
        // "/c/s.png" with no album cover returns "/c/s.png" and stores it on the album.
        if (TextUtils.isEmpty(coverPath) || "no_cover".equals(coverPath)) {
            coverPath = albumCoverPath;
        } else {
            if (TextUtils.isEmpty(albumCoverPath)) {
                int albumId = SongDatabase.getAlbumIdOfSong(context, songId);
                saveAlbumCover(context, albumId, coverPath);
            }
        }
        return coverPath;
    }

    private static void setSongCover(Context context, int songId, String cover) {
        ContentValues coverVal = new ContentValues();
        // A null cover is stored as "no_cover" so getCoverPath can tell a song already checked
        // from one never checked.
        coverVal.put("song_cover", cover == null ? "no_cover" : cover);

        try {
            String whereClause = "song._id = " + songId;
            context.getContentResolver().update(MusicContract.Song.CONTENT_URI, coverVal, whereClause, null);
        } catch (Exception e) {
            Logger.errorWithThrowable("NRG::CoverManager", "Fail to set cover to song", e);
        }
    }

    /**
     * Looks up MediaStore album art by exact album title and artist and, if found, stores it as
     * the album's cover. If either name is empty or null, returns null without a query.
     */
    public static String downloadAlbumCover(Context context, int albumId, String artist, String albumTitle) {
		String albumArtPath = null;

		if (!TextUtils.isEmpty(albumTitle) && !TextUtils.isEmpty(artist)) {
			ContentResolver contentResolver = context.getContentResolver();
			albumArtPath = queryMediaStoreAlbumArt(context, artist, albumTitle);

			if (!TextUtils.isEmpty(albumArtPath)) {
				try {
					// set cover to album
					ContentValues coverVal = new ContentValues();
					coverVal.put("album_cover", albumArtPath);

					contentResolver.update(MusicContract.Album.CONTENT_URI, coverVal, 
							"album._id = " + albumId, null);
				} catch (Exception e) {
					Logger.errorWithThrowable("NRG::CoverManager", "Fail save new artwork to db", e);
				}
			}
		}
		
		return albumArtPath;
	}
	
	public static String getMediaStoreAlbumArt(Context context, long albumId) {
		String path = null;
		 Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, 
	                new String[]{MediaStore.Audio.Albums.ALBUM_ART}, MediaStore.Audio.Albums._ID + " = " + albumId, null, null);
	        
	        if (cursor != null) {
	            try {
	                if (cursor.moveToFirst()) {
	                	path = cursor.getString(0);
	                }
	            } finally {
	                cursor.close();
	            }
	        }
	        
        return path;
	}

    private static String queryMediaStoreAlbumArt(Context context, String artist, String album) {
        String mediaStoreArt = null;
        try {
            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Albums.ALBUM_ART}, MediaStore.Audio.Albums.ALBUM + " = ? AND " + MediaStore.Audio.Albums.ARTIST + " = ?",
                    new String[]{album, artist}, null);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        mediaStoreArt = cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Logger.errorWithThrowable("NRG::CoverManager", "Fail get album art from media store", e);
        }

        // A value of "no" is treated as no art.
        if ("no".equals(mediaStoreArt)) {
            mediaStoreArt = null;
        }
        return mediaStoreArt;
    }

    /**
     * Runs at most once every three days. The timestamp is committed before the sweep starts, so a
     * sweep that dies early still waits a full interval.
     */
    public final void checkOldCovers(final Context context) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        long lastCheckTime = settings.getLong(LAST_OLD_COVERS_CHECK_KEY, 0);
        final long currentTime = System.currentTimeMillis();

        if (System.currentTimeMillis() - lastCheckTime > OLD_COVERS_CHECK_INTERVAL) {
            settings.edit().putLong(LAST_OLD_COVERS_CHECK_KEY, currentTime).commit();
            Thread checkThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    String coverPath = CoverStorage.getCoverDir(context);
                    File coverDir = new File(coverPath);

                    File[] oldCovers = coverDir.listFiles();

                    if (oldCovers != null) {
                        ContentResolver resolver = context.getContentResolver();

                        for (File cover : oldCovers) {
                            try {
                                // skip files changed within the last 10 minutes
                                if (currentTime - cover.lastModified() > 10 * 60 * 1000) {
                                    Cursor cursor = resolver.query(MusicContract.Album.CONTENT_URI, new String[]{"_id"},
                                            "album_cover=?", new String[]{cover.getCanonicalPath()}, null);
                                    if (cursor != null) {
                                        try {
                                            int count = cursor.getCount();
                                            // A file is deleted only when neither an album_cover
                                            // nor a song_cover matches its canonical path. Errors
                                            // on one file are logged and the loop moves on.
                                            if (count == 0) {
                                                Cursor songCursor = resolver.query(MusicContract.Song.CONTENT_URI, new String[]{"song._id"},
                                                        "song_cover=?", new String[]{cover.getCanonicalPath()}, null);
                                                if (songCursor != null) {
                                                    try {
                                                        if (songCursor.getCount() == 0) {
                                                            cover.delete();
                                                        }
                                                    } finally {
                                                        songCursor.close();
                                                    }
                                                }
                                            }
                                        } finally {
                                            cursor.close();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Logger.errorWithThrowable("NRG::CoverManager", "Fail check old cover", e);
                            }

                        }
                    }
                }
            });
            checkThread.setPriority(Thread.MIN_PRIORITY);
            checkThread.start();
        }
    }

    /**
     * 1000*60*60*24*3 = 259200000 ms, which is three days. It fits in an int before widening to
     * long.
     */
    private static final long OLD_COVERS_CHECK_INTERVAL = 1000 * 60 * 60 * 24 * 3;
	private static final String LAST_OLD_COVERS_CHECK_KEY = "last_old_covers_check";

    /**
     * Clearing the tag makes the next setCover call reload even if the path is unchanged.
     */
    public static void clearCoverTag(View coverImg) {
        // clear tag for duplicate checking
        coverImg.setTag(null);
    }

   	/**
   	 * Requests are queued on a single background thread, so they run one at a time in order. Tries
   	 * getCoverPath, then MediaStore art by artist and album, then resolveSongCover, and saves any
   	 * result on the album. Delivers the path or null to pathCallback on the background thread.
   	 */
   	public final void fetchCoverAsync(final Context context, final int songId, final Callback<String> pathCallback) {
		if (coverHandler == null) {
			coverThread = new HandlerThread("song cover", Process.THREAD_PRIORITY_BACKGROUND);
			coverThread.start();
			coverHandler = new Handler(coverThread.getLooper());
		}
		
		coverHandler.post(new Runnable() {
			@Override
			public void run() {
                // first try to get song cover path, then album cover path
                String coverPath = getCoverPath(context, songId);

                // try to download cover if no cover can be fetched
                if (coverPath == null) {
                    int albumId = SongDatabase.getAlbumIdOfSong(context, songId);

                    SongInfo songInfo = SongDatabase.getSongById(context, (long) songId);

                    if (songInfo != null) {
                        coverPath = downloadAlbumCover(context, albumId, songInfo.getArtist(), songInfo.getAlbum());

                        if (coverPath == null) {
                            try {
                                File coverFile = resolveSongCover(context, songInfo);
                                if (coverFile != null) {
                                    coverPath = coverFile.getCanonicalPath();
                                }
                            } catch (Exception e) {
                                Logger.errorWithThrowable("NRG::CoverManager", "Fail to get cover art", e);
                            }
                        }

                        if (coverPath != null) {
                            CoverManager.saveAlbumCover(context, albumId, coverPath);
                        }
                    }
				}

				pathCallback.onResult(coverPath);
			}
		});
	}
   	
   	/**
   	 * Quitting the looper drops queued requests, so their callbacks never run. The handlers are
   	 * nulled so the next fetchCoverAsync starts a new thread.
   	 */
   	public final void stop() {
   		if (coverThread != null) {
			coverThread.quit();
			coverHandler = null;
		}

        if (backgroundThread != null) {
            backgroundThread.quit();
            backgroundHandler = null;
        }
   	}
}
