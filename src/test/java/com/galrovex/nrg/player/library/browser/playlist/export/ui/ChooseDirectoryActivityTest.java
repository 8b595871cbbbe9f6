package com.galrovex.nrg.player.library.browser.playlist.export.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovex.nrg.player.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The folder and file chooser that the playlist backup and recovery open. */
@RunWith(RobolectricTestRunner.class)
public class ChooseDirectoryActivityTest {

	@Rule
	public TemporaryFolder folders = new TemporaryFolder();

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void returnsTheFolderShown() throws Exception {
		File backups = folders.newFolder("backups");
		Activity chooser = open(new Intent().putExtra("start dir", backups.getPath()));

		select(chooser);

		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		assertEquals(Uri.fromFile(backups), shadowOf(chooser).getResultIntent().getData());
	}

	@Test
	public void inFileModeListsOnlyBackupsAndReturnsTheTappedOne() throws Exception {
		File backups = folders.newFolder("backups");
		File backup = new File(backups, "nrg_playlists 24.01.01_10.00.np");
		assertTrue(backup.createNewFile());
		assertTrue(new File(backups, "notes.txt").createNewFile());
		Activity chooser = open(new Intent().putExtra("start dir", backups.getPath()).putExtra("type", 1)
				.putExtra("file filter extension", ".np"));
		ListView list = chooser.findViewById(android.R.id.list);

		int row = list.getCount() - 1; // below the row that goes up
		assertEquals(backup, list.getItemAtPosition(row));
		list.performItemClick(null, row, row);
		select(chooser);

		assertEquals(Uri.fromFile(backup), shadowOf(chooser).getResultIntent().getData());
	}

	/** Taps the button labelled "Select" (the bar's second button). */
	private void select(Activity chooser) {
		TextView button = chooser.findViewById(R.id.cancel);
		assertEquals(app.getString(R.string.select), button.getText().toString());
		button.performClick();
	}

	private Activity open(Intent extras) throws InterruptedException {
		Activity chooser = Robolectric.buildActivity(ChooseDirectoryActivity.class,
				new Intent(app, ChooseDirectoryActivity.class).putExtras(extras)).setup().get();
		ListView list = chooser.findViewById(android.R.id.list);
		for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return chooser;
	}
}
