/*
 * Runs the scan service's work on MP3 files in temporary folders and reads the results back from
 * the library's content provider. chooseFolders writes the folder list to default preferences in
 * the chooser's format. The scan helper then creates the service with a "scan" intent, starts it
 * by hand, waits for its worker thread and checks its state. The tests cover tag import, rescans,
 * bad or missing inputs, ID3v1 text in a Cyrillic code page, and a scan triggered by a
 * media-mounted broadcast through the music library screen.
 */
package com.galrovex.nrg.player.library.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.SongFiles;
import com.galrovex.nrg.player.library.browser.ui.MusicLibraryActivity;
import com.galrovex.nrg.player.utils.db.MusicContract;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Scanning the chosen music folders into the library, as the scan service does it. */
@RunWith(RobolectricTestRunner.class)
public class ScanMediaServiceTest {

	@Rule
	public TemporaryFolder folders = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Holds the service whose binder is registered for bindService in the new-media test, so the
	 * library activity binds to it.
	 */
	private ScanMediaService idle;

	@Test
	public void scanFillsSongsAlbumsArtistsAndGenresWithTheTags() throws Exception {
		File music = folders.newFolder("music");
		File one = song(music, "one", "Morning", "Alpha", "First Light", "Rock");
		song(new File(music, "jazz"), "two", "Evening", "Beta", "Late Hours", "Jazz");
		song(music, "three", "Noon", "Alpha", "First Light", "Rock");
		chooseFolders(music);

		scan(scanIntent());

		// Evening comes from the jazz subfolder, so the scan must descend into subfolders of a
		// chosen folder.
		assertEquals(Arrays.asList("Evening|Beta|Late Hours|Jazz", "Morning|Alpha|First Light|Rock",
				"Noon|Alpha|First Light|Rock"), songs());
		// Alpha is on two songs but appears once; the album and genre lists likewise hold one row
		// per distinct value.
		assertEquals(Arrays.asList("Alpha", "Beta"), titles(MusicContract.Artist.CONTENT_URI, "artist_title"));
		assertEquals(Arrays.asList("First Light", "Late Hours"), titles(MusicContract.Album.CONTENT_URI, "album_title"));
		assertEquals(Arrays.asList("Jazz", "Rock"), titles(MusicContract.Genre.CONTENT_URI, "genre_title"));
		// 7 and 2001 are the track and year that song() writes into every file.
		assertEquals(7, SongFiles.queryInt(app, "track", one));
		assertEquals(2001, SongFiles.queryInt(app, "year", one));
		assertEquals(1000, SongFiles.queryInt(app, "duration", one));
	}

	@Test
	public void rescanAddsNewFilesAndDropsDeletedOnes() throws Exception {
		File music = folders.newFolder("music");
		File gone = song(music, "gone", "Gone", "Alpha", "Old", "Rock");
		song(music, "kept", "Kept", "Alpha", "Old", "Rock");
		chooseFolders(music);
		scan(scanIntent());

		assertTrue(gone.delete());
		song(music, "new", "Fresh", "Gamma", "New", "Pop");
		// The second scan runs over the same folder after one file was deleted and another added,
		// so the library must both drop and add rows.
		scan(scanIntent());

		assertEquals(Arrays.asList("Fresh|Gamma|New|Pop", "Kept|Alpha|Old|Rock"), songs());
	}

	@Test
	public void emptyMissingAndNonAudioFilesAddNothing() throws Exception {
		File music = folders.newFolder("music");
		song(music, "real", "Real", "Alpha", "Album", "Rock");
		write(new File(music, "notes.txt"), "shopping list");
		write(new File(music, "broken.mp3"), "this is no audio");
		// "missing" is never created, so this chosen path does not exist. The text file and the
		// fake MP3 sit beside a real song, which must still be found.
		chooseFolders(folders.newFolder("empty"), new File(folders.getRoot(), "missing"), music);

		scan(scanIntent());

		assertEquals(Arrays.asList("Real|Alpha|Album|Rock"), songs());
	}

	@Test
	public void tagsInACyrillicCodePageAreReadAsTheirLetters() throws Exception {
		File music = folders.newFolder("music");
		// an ID3v1 tag, which names no character set, written by a Windows tagger in windows-1251
		File file = SongFiles.mp3(music, "evening", "x", "x", "x");
		// Removes the tags SongFiles.mp3 wrote, so the hand-built ID3v1 tag appended below is the
		// only one in the file.
		AudioFileIO.delete(AudioFileIO.read(file));
		// An ID3v1 tag is a fixed 128-byte trailer: "TAG", 30-byte title, artist and album fields,
		// a year, a comment, and a final genre byte. Bytes left unset stay zero.
		byte[] tag = new byte[128];
		System.arraycopy("TAG".getBytes("US-ASCII"), 0, tag, 0, 3);
		String[] fields = { "Подмосковные вечера", "Владимир Трошин", "Песни о Москве" };
		for (int i = 0; i < fields.length; i++) {
			byte[] text = fields[i].getBytes("windows-1251");
			// Field i starts at 3 + 30 × i, so the title starts at 3, the artist at 33 and the
			// album at 63. windows-1251 uses one byte per letter, so each text fits its 30 bytes.
			System.arraycopy(text, 0, tag, 3 + 30 * i, text.length);
		}
		// 255 in the genre byte is the ID3v1 value for no genre.
		tag[127] = (byte) 255;
		try (FileOutputStream out = new FileOutputStream(file, true)) {
			out.write(tag);
		}
		chooseFolders(music);

		scan(scanIntent());

		// Only the title, artist and album are checked; the genre after the last bar is left open.
		assertTrue(songs().toString(), songs().get(0).startsWith("Подмосковные вечера|Владимир Трошин|Песни о Москве|"));
	}

	@Test
	public void newMediaStartsAScanOfTheChosenFolders() throws Exception {
		// Marks external storage as mounted before the media broadcast is sent.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File card = folders.newFolder("card");
		song(card, "found", "Found", "Delta", "Card", "Folk");
		chooseFolders(card);

		// The system's broadcast, addressed to the receiver the manifest declares for it.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card)).setClass(app, NewMediaReceiver.class));
		// Delivers the broadcast to NewMediaReceiver on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		// the music library looks for new media when it opens; it finds the scan service idle
		idle = Robolectric.buildService(ScanMediaService.class).create().get();
		// Robolectric hands this binder to any bindService call for the ScanMediaService
		// component, so the library activity talks to the idle service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScanMediaService.class), idle.onBind(null));
		Robolectric.buildActivity(MusicLibraryActivity.class).setup();
		Intent started = null;
		// Polls for about five seconds for a started-service intent aimed at ScanMediaService with
		// action "scan". Robolectric only records that start, so the test runs the scan itself
		// with the intent it finds.
		for (int i = 0; i < 500 && started == null; i++) {
			Thread.sleep(10);
			for (Intent intent : shadowOf(app).getAllStartedServices()) {
				if (intent.getComponent().getClassName().equals(ScanMediaService.class.getName()) && "scan".equals(intent.getAction())) {
					started = intent;
				}
			}
		}

		scan(started);
		assertEquals(Arrays.asList("Found|Delta|Card|Folk"), songs());
	}

	/**
	 * Writes an MP3 through SongFiles.mp3 and adds the genre, track 7 and year 2001 through
	 * jaudiotagger. commit() saves the tag back into the file.
	 */
	private static File song(File dir, String name, String title, String artist, String album, String genre)
			throws Exception {
		File file = SongFiles.mp3(dir, name, title, artist, album);
		AudioFile audio = AudioFileIO.read(file);
		audio.getTag().setField(FieldKey.GENRE, genre);
		audio.getTag().setField(FieldKey.TRACK, "7");
		audio.getTag().setField(FieldKey.YEAR, "2001");
		audio.commit();
		return file;
	}

	private static void write(File file, String text) throws Exception {
		try (FileWriter out = new FileWriter(file)) {
			out.write(text);
		}
	}

	/** Stores the folders as the folder chooser saves them. */
	private void chooseFolders(File... dirs) {
		StringBuilder list = new StringBuilder();
		for (File dir : dirs) {
			// Paths are joined with "--;--" and each ends with a slash, so /a and /b give
			// "/a/--;--/b/".
			list.append(list.length() > 0 ? "--;--" : "").append(dir.getAbsolutePath()).append("/");
		}
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.music_dirs_list), list.toString()).commit();
	}

	private Intent scanIntent() {
		// The "manual scan" extra is set to true on every intent the tests build themselves.
		return new Intent(app, ScanMediaService.class).setAction("scan").putExtra("manual scan", true);
	}

	private void scan(Intent intent) throws Exception {
		ScanMediaService service = Robolectric.buildService(ScanMediaService.class, intent).create().get();
		// The create() call on buildService does not run onStartCommand, so it is called here with
		// start id 1.
		service.onStartCommand(intent, 0, 1);
		// Waits up to 60 s for the worker thread begun by the start command. Idling the main
		// looper then runs anything that thread posted back.
		service.scanThread.join(60000);
		shadowOf(Looper.getMainLooper()).idle();
		// Requires the service to report state 0 through its binder interface once the thread has
		// ended.
		assertEquals(0, IScanMediaService.ScanMediaServiceStub.asInterface(service.onBind(intent)).getState());
	}

	private List<String> songs() {
		List<String> rows = new ArrayList<>();
		try (Cursor c = app.getContentResolver().query(MusicContract.Song.CONTENT_URI,
				new String[] { "song_title", "artist_title", "album_title", "genre_title" }, null, null, null)) {
			while (c.moveToNext()) {
				// Each row joins title, artist, album and genre with bars, matching the expected
				// strings in the tests.
				rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3));
			}
		}
		return rows;
	}

	private List<String> titles(Uri uri, String column) {
		List<String> rows = new ArrayList<>();
		try (Cursor c = app.getContentResolver().query(uri, new String[] { column }, null, null, null)) {
			while (c.moveToNext()) {
				rows.add(c.getString(0));
			}
		}
		return rows;
	}
}
