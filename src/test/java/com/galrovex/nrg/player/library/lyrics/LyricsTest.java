/*
 * Drives the lyrics viewer and editor screens under Robolectric, using songs written to a
 * temporary folder and added to the library. Each test builds an MP3, registers it to get a song
 * id, then opens an activity with that id as a long in the "song id" extra. The view helper waits
 * for the viewer's background lookup to finish before the assertions read its layout. No licence
 * is set up, so every test checks what happens without one.
 */
package com.galrovex.nrg.player.library.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.SongFiles;
import com.galrovex.nrg.player.library.lyrics.edit.ui.EditLyricsActivity;
import com.galrovex.nrg.player.library.lyrics.view.ui.ViewLyricsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LyricsTest {

	/**
	 * Each test gets a fresh folder, which JUnit deletes afterwards, so songs from one test never
	 * reach another.
	 */
	@Rule
	public TemporaryFolder music = new TemporaryFolder();

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void lyricsInTheFileAreShownOnlyWithPro() throws Exception {
		File song = SongFiles.mp3(music.getRoot(), "sung", "Sung", "Singer", "Songs");
		// a Lyrics3 v2 block at the end of the file, as tag editors write it
		String block = "LYRICSBEGIN" + "LYR00008" + "La la la";
		try (FileOutputStream out = new FileOutputStream(song, true)) {
			// Opening in append mode keeps the audio and tags already in the file ahead of the
			// block. The 6-digit size counts only the block, here 000027, and LYRICS200 closes it.
			// ISO-8859-1 writes one byte per character, so that count is also the byte count.
			out.write((block + String.format("%06d", block.length()) + "LYRICS200").getBytes("ISO-8859-1"));
		}
		int songId = SongFiles.addToLibrary(app, song);

		Activity viewer = view(songId);

		assertEquals("Sung", ((TextView) viewer.findViewById(R.id.title)).getText().toString());
		// no licence here: the lyrics are found, but the screen offers PRO instead of the text
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.getProLayout).getVisibility());
		// The text layout stays GONE even though the file holds lyrics.
		assertEquals(View.GONE, viewer.findViewById(R.id.textLayout).getVisibility());
	}

	@Test
	public void songWithoutLyricsShowsTheError() throws Exception {
		int songId = SongFiles.addToLibrary(app, SongFiles.mp3(music.getRoot(), "quiet", "Quiet", "Nobody", "None"));

		Activity viewer = view(songId);

		TextView error = viewer.findViewById(R.id.error);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(app.getString(R.string.nrg_lyrics_error_noTagLyrics), error.getText().toString());
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.addButton).getVisibility());
	}

	@Test
	public void editorIsRefusedWithoutALicence() throws Exception {
		int songId = SongFiles.addToLibrary(app, SongFiles.mp3(music.getRoot(), "new", "New", "Writer", "Drafts"));

		// the editor itself is PRO-only: without a licence it closes at once
		Activity editor = Robolectric.buildActivity(EditLyricsActivity.class,
				new Intent(app, EditLyricsActivity.class).putExtra("song id", (long) songId)).create().get();
		// Only create() runs, so the activity must already be finishing when onCreate returns.
		assertTrue(editor.isFinishing());
	}

	private Activity view(int songId) throws InterruptedException {
		Activity viewer = Robolectric.buildActivity(ViewLyricsActivity.class,
				new Intent(app, ViewLyricsActivity.class).putExtra("song id", (long) songId)).setup().get();
		View progress = viewer.findViewById(R.id.progress);
		// Polls at most 500 times with 10 ms pauses, about five seconds, and stops once the
		// progress view is no longer VISIBLE. Idling the main looper on each round runs whatever
		// the background lookup posted back.
		for (int i = 0; i < 500 && progress.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return viewer;
	}
}
