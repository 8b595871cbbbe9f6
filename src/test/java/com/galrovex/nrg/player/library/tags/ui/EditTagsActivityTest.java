/*
 * Opens the tag editor under Robolectric for a song, an album or a genre, types new values and
 * saves. It then checks the values in both the MP3 files, read back with jaudiotagger, and the
 * library's rows. open adds the editor's component and a default encoding to the given extras, and
 * save waits for the background save to close the activity. The last test checks that the year and
 * track fields only accept digit keys.
 */
package com.galrovex.nrg.player.library.tags.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.SongFiles;

import org.jaudiotagger.tag.FieldKey;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EditTagsActivityTest {

	@Rule
	public TemporaryFolder music = new TemporaryFolder();

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void editsTagsOfOneSongInFileAndLibrary() throws Exception {
		File song = SongFiles.mp3(music.getRoot(), "one", "Old title", "Old artist", "Old album");
		int songId = SongFiles.addToLibrary(app, song);

		// "edit target" 1 goes with a "song" id. The album and genre tests pair 2 with "album" and
		// 4 with "genre".
		Activity editor = open(new Intent().putExtra("edit target", 1).putExtra("song", songId));
		assertEquals("Old title", text(editor, R.id.title));
		type(editor, R.id.title, "New title");
		type(editor, R.id.artist, "New artist");
		type(editor, R.id.album, "New album");
		type(editor, R.id.genre, "Jazz");
		type(editor, R.id.year, "2001");
		type(editor, R.id.track, "7");
		save(editor);

		// The file's tags are read back from disk, so the save must have written the file and not
		// only the library.
		assertEquals("New title", SongFiles.tag(song, FieldKey.TITLE));
		assertEquals("New artist", SongFiles.tag(song, FieldKey.ARTIST));
		assertEquals("New album", SongFiles.tag(song, FieldKey.ALBUM));
		assertEquals("Jazz", SongFiles.tag(song, FieldKey.GENRE));
		assertEquals("2001", SongFiles.tag(song, FieldKey.YEAR));
		assertEquals("7", SongFiles.tag(song, FieldKey.TRACK));
		// The library row for the same song id must carry the same values as the file.
		assertEquals("New title", SongFiles.queryString(app, "song_title", songId));
		assertEquals("New artist", SongFiles.queryString(app, "artist_title", songId));
		assertEquals("New album", SongFiles.queryString(app, "album_title", songId));
		assertEquals("Jazz", SongFiles.queryString(app, "genre_title", songId));
		assertEquals("2001", SongFiles.queryString(app, "year", songId));
		assertEquals("7", SongFiles.queryString(app, "track", songId));
	}

	@Test
	public void renamesAnAlbumInAllItsSongs() throws Exception {
		File first = SongFiles.mp3(music.getRoot(), "first", "First", "Band", "Demo");
		File second = SongFiles.mp3(music.getRoot(), "second", "Second", "Band", "Demo");
		int firstId = SongFiles.addToLibrary(app, first);
		int secondId = SongFiles.addToLibrary(app, second);
		// Both songs share the album "Demo", so they share one album id; renaming that album must
		// rewrite both files and both rows.
		int albumId = SongFiles.queryInt(app, "song_album_id", first);

		Activity editor = open(new Intent().putExtra("edit target", 2).putExtra("album", albumId));
		assertEquals("Demo", text(editor, R.id.album));
		type(editor, R.id.album, "Live");
		save(editor);

		assertEquals("Live", SongFiles.tag(first, FieldKey.ALBUM));
		assertEquals("Live", SongFiles.tag(second, FieldKey.ALBUM));
		assertEquals("Live", SongFiles.queryString(app, "album_title", firstId));
		assertEquals("Live", SongFiles.queryString(app, "album_title", secondId));
	}

	@Test
	public void renamesAGenreInItsSongFiles() throws Exception {
		File song = SongFiles.mp3(music.getRoot(), "tune", "Tune", "Band", "Album");
		int songId = SongFiles.addToLibrary(app, song);
		// The genre id comes from the library row of the only song that uses it.
		int genreId = SongFiles.queryInt(app, "song_genre_id", song);

		Activity editor = open(new Intent().putExtra("edit target", 4).putExtra("genre", genreId));
		type(editor, R.id.genre, "Jazz");
		save(editor);

		assertEquals("Jazz", SongFiles.tag(song, FieldKey.GENRE));
		assertEquals("Jazz", SongFiles.queryString(app, "genre_title", songId));
	}

	@Test
	public void yearAndTrackFieldsTakeDigitsOnly() throws Exception {
		int songId = SongFiles.addToLibrary(app, SongFiles.mp3(music.getRoot(), "typed", "Typed", "Band", "Keys"));
		Activity editor = open(new Intent().putExtra("edit target", 1).putExtra("song", songId));

		for (int id : new int[] { R.id.year, R.id.track }) {
			EditText field = editor.findViewById(id);
			for (int key : new int[] { KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_9 }) {
				// Each key is sent as a down then up event. X is rejected while 1 and 9 are kept,
				// which gives "19" in each field.
				field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
				field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
			}
			assertEquals("19", field.getText().toString());
		}
	}

	private Activity open(Intent extras) {
		// Every intent also gets "encoding" set to "default", whatever the test passed in.
		Intent intent = new Intent(app, EditTagsActivity.class).putExtras(extras).putExtra("encoding", "default");
		return Robolectric.buildActivity(EditTagsActivity.class, intent).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Taps save and waits until the background save has finished and closed the editor. */
	private static void save(Activity editor) throws InterruptedException {
		editor.findViewById(R.id.save).performClick();
		// Polls up to 500 times with 10 ms pauses, idling the main looper so the save's result
		// runs. It stops as soon as the editor is finishing.
		for (int i = 0; i < 500 && !editor.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(true, editor.isFinishing());
	}
}
