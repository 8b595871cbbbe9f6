/*
 * Builds tagged MP3 files on disk and reads them back from the library. mp3 writes forty copies of
 * one frame, then adds title, artist and album tags with jaudiotagger. addToLibrary runs the
 * player's scanner on a file and looks its song id up by canonical path through queryInt, and
 * queryString reads a column for a known song id.
 */
package com.galrovex.nrg.player.library;

import android.content.Context;
import android.database.Cursor;

import com.galrovex.nrg.player.library.scanner.MediaFileScanner;
import com.galrovex.nrg.player.utils.db.MusicContract;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Test data: real MP3 files (one second of silent MPEG-1 Layer III frames) with ID3 tags, added to
 * the library by the player's own scanner.
 */
public final class SongFiles {

	public static File mp3(File dir, String name, String title, String artist, String album) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name + ".mp3");
		byte[] frame = new byte[417]; // 128 kbit/s, 44.1 kHz, no padding
		// Only the first three bytes are set; the rest of each frame stays zero.
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		try (FileOutputStream out = new FileOutputStream(file)) {
			for (int i = 0; i < 40; i++) {
				out.write(frame);
			}
		}
		// Tags are added after the audio is written; commit writes them back into the same file.
		AudioFile audio = AudioFileIO.read(file);
		Tag tag = audio.getTagOrCreateAndSetDefault();
		tag.setField(FieldKey.TITLE, title);
		tag.setField(FieldKey.ARTIST, artist);
		tag.setField(FieldKey.ALBUM, album);
		audio.commit();
		return file;
	}

	public static String tag(File file, FieldKey key) throws Exception {
		// Reads from disk again, so it shows what commit wrote.
		return AudioFileIO.read(file).getTag().getFirst(key);
	}

	/** Scans the file into the library and returns its song id. */
	public static int addToLibrary(Context context, File file) throws Exception {
		new MediaFileScanner(context).scanFile(file.getPath(), false, true);
		return queryInt(context, "song._id", file);
	}

	public static int queryInt(Context context, String column, File file) throws Exception {
		try (Cursor c = context.getContentResolver().query(MusicContract.Song.CONTENT_URI, new String[] { column },
				"path = ?", new String[] { file.getCanonicalPath() }, null)) {
			// -1 when no song row has exactly this canonical path.
			return c.moveToFirst() ? c.getInt(0) : -1;
		}
	}

	public static String queryString(Context context, String column, int songId) {
		try (Cursor c = context.getContentResolver().query(MusicContract.Song.CONTENT_URI, new String[] { column },
				"song._id = ?", new String[] { String.valueOf(songId) }, null)) {
			// null when no song has this id.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}
}
