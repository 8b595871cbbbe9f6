/*
 * Drives the equalizer screen under Robolectric and checks what its controls leave behind. It
 * covers the on/off state, bands, bass, treble and reverb as stored in default preferences and in
 * EqualizerController, and choosing, saving and deleting presets. It also covers the preset list
 * after an old database is upgraded, the pro overlay and the help pages. Screens open through
 * open, which also drains the main looper, and work done off the main thread is awaited with
 * waitFor. Dialog views are reached by resource name through id, and preset rows by title through
 * rowOf.
 */
package com.galrovex.nrg.player.equalizer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.equalizer.core.EqualizerController;
import com.galrovex.nrg.skins.ui.tutorial.HelpView;
import com.galrovex.nrg.skins.ui.widget.eqbar.EqSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class EqualizerActivityTest {

	/**
	 * The same application context the screen uses, so preferences, databases and the controller
	 * instance read here are the activity's.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void turnsTheEqualizerOnAndOff() throws Exception {
		Activity eq = open().get();
		final Button onOff = eq.findViewById(R.id.eq_on);
		// The starting state is read rather than assumed, so the test holds whether the equalizer
		// begins on or off.
		final boolean wasOn = EqualizerController.getInstance(app).isEnabled();

		onOff.performClick();
		// The button being enabled again is taken as the sign that the toggle has finished.
		waitFor(() -> onOff.isEnabled());
		assertEquals(!wasOn, EqualizerController.getInstance(app).isEnabled());
		// The fallback is the old state, so a missing key fails the check rather than passing.
		assertEquals(!wasOn, PreferenceManager.getDefaultSharedPreferences(app).getBoolean("eq on", wasOn));
		// The label names the new state: starting on, the click turns it off and the text becomes
		// eq_off.
		assertEquals(app.getString(wasOn ? R.string.eq_off : R.string.eq_on), onOff.getText().toString());

		// A second click must bring back the starting state.
		onOff.performClick();
		waitFor(() -> onOff.isEnabled());
		assertEquals(wasOn, EqualizerController.getInstance(app).isEnabled());
	}

	@Test
	public void movedBandIsKeptAfterReopening() throws Exception {
		ActivityController<EqualizerActivity> first = open();
		((EqSeekBar) first.get().findViewById(R.id.eq3)).setProgress(20); // +5 dB
		// Bands are stored as one semicolon-separated string; the fourth field, for eq3, must read
		// 5 before the screen is closed.
		waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).getString("eq preferences", "").split(";")[3].equals("5"));
		// Destroying the first screen before opening the second shows the value comes back from
		// storage, not from a live view.
		first.pause().stop().destroy();

		Activity second = open().get();
		// Both the controller and the band's label must show the stored value, the label formatted
		// with db_pattern.
		assertEquals(5, EqualizerController.getInstance(app).getBands()[3]);
		assertEquals(String.format(app.getString(R.string.db_pattern), 5),
				((TextView) second.findViewById(R.id.vol3)).getText().toString());
	}

	@Test
	public void bassTrebleAndReverbAreKeptAfterReopening() throws Exception {
		ActivityController<EqualizerActivity> first = open();
		((EqSeekBar) first.get().findViewById(R.id.eq_bass_boost)).setProgress(6);
		((EqSeekBar) first.get().findViewById(R.id.eq_treble_boost)).setProgress(4);
		((EqSeekBar) first.get().findViewById(R.id.eq_reverb)).setProgress(9);
		first.pause().stop().destroy();
		// Read right after destroy with no wait, so bass must be stored by the time the screen is
		// gone.
		assertEquals(6, PreferenceManager.getDefaultSharedPreferences(app).getInt("bass boost pref", 0));

		Activity second = open().get();
		String db = app.getString(R.string.db_pattern);
		assertEquals(String.format(db, 6), ((TextView) second.findViewById(R.id.vol_bass_boost)).getText().toString());
		assertEquals(String.format(db, 4), ((TextView) second.findViewById(R.id.vol_treble_boost)).getText().toString());
		// The reverb label shows the bare number, not the db_pattern text.
		assertEquals("9", ((TextView) second.findViewById(R.id.vol_reverb)).getText().toString());
	}

	@Test
	public void choosesABuiltInPreset() throws Exception {
		final Activity eq = open().get();
		eq.findViewById(R.id.eq_preset).performClick();
		// The preset dialog's list is found by resource name, as are the views of the other
		// dialogs below.
		ListView presets = ShadowDialog.getLatestDialog().findViewById(id("list"));
		int rock = rowOf(presets, app.getString(R.string.rock));
		// Position and adapter id are both passed, as a real tap on that row would give.
		presets.performItemClick(null, rock, presets.getAdapter().getItemId(rock));

		// The button shows the title once the preset is applied; band 0 must then equal the first
		// field of the eq_preset_rock string.
		waitFor(() -> app.getString(R.string.rock).equals(((Button) eq.findViewById(R.id.eq_preset)).getText().toString()));
		assertEquals(app.getString(R.string.eq_preset_rock).split(";")[0],
				String.valueOf(EqualizerController.getInstance(app).getBands()[0]));
	}

	@Test
	public void savesAPresetUnderANameButNotWithoutOne() throws Exception {
		Activity eq = open().get();
		eq.findViewById(R.id.save).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog input = ShadowDialog.getLatestDialog();
		EditText name = input.findViewById(id("edit"));
		Button yes = input.findViewById(id("yes"));

		// A name of spaces only must leave the confirm button disabled; the button follows the
		// text as it is set.
		name.setText("  ");
		assertFalse(yes.isEnabled());

		name.setText("Evening");
		assertTrue(yes.isEnabled());
		yes.performClick();
		// Two waits: first until the preset is stored, then until the button shows its name.
		waitFor(() -> EqualizerController.presetExists(app, "Evening"));
		waitFor(() -> "Evening".equals(((Button) eq.findViewById(R.id.eq_preset)).getText().toString()));
	}

	@Test
	public void savingUnderATakenNameAsksWithoutSpeakingOfPlaylists() throws Exception {
		Activity eq = open().get();
		savePreset(eq, "Noon");

		// The first save's dialog is kept so the wait below can tell when a newer one has been
		// shown.
		Dialog input = ShadowDialog.getLatestDialog();
		eq.findViewById(R.id.save).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != input);
		ListView names = ShadowDialog.getLatestDialog().findViewById(id("list"));
		// Row 1 of the list shown by the second save is tapped; the dialog that follows holds the
		// question, which is also the failure message.
		names.performItemClick(null, 1, 1);
		String question = ((TextView) ShadowDialog.getLatestDialog().findViewById(id("msg"))).getText().toString();
		assertFalse(question, question.toLowerCase().contains("playlist"));
	}

	@Test
	public void presetSavedAfterChoosingOneKeepsItsNameOnReopening() throws Exception {
		ActivityController<EqualizerActivity> first = open();
		Activity eq = first.get();
		eq.findViewById(R.id.eq_preset).performClick();
		ListView presets = ShadowDialog.getLatestDialog().findViewById(id("list"));
		int rock = rowOf(presets, app.getString(R.string.rock));
		presets.performItemClick(null, rock, presets.getAdapter().getItemId(rock));
		waitFor(() -> app.getString(R.string.rock).equals(((Button) eq.findViewById(R.id.eq_preset)).getText().toString()));

		savePreset(eq, "Dusk");
		waitFor(() -> "Dusk".equals(((Button) eq.findViewById(R.id.eq_preset)).getText().toString()));
		first.pause().stop().destroy();

		Activity second = open().get();
		// After reopening, the button must show the saved name, not Rock, the preset it was made
		// from.
		assertEquals("Dusk", ((Button) second.findViewById(R.id.eq_preset)).getText().toString());
	}

	/** Saves the current settings through the save dialog under the given name. */
	private void savePreset(Activity eq, String name) throws Exception {
		eq.findViewById(R.id.save).performClick();
		// The dialog may be built after the click returns, so its appearance is awaited.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		((EditText) ShadowDialog.getLatestDialog().findViewById(id("edit"))).setText(name);
		ShadowDialog.getLatestDialog().findViewById(id("yes")).performClick();
		// Returns only once the preset is stored under the name.
		waitFor(() -> EqualizerController.presetExists(app, name));
	}

	@Test
	public void deletesASavedPresetFromThePresetListButNotABuiltInOne() throws Exception {
		Activity eq = open().get();
		savePreset(eq, "Morning");

		eq.findViewById(R.id.eq_preset).performClick();
		ListView presets = ShadowDialog.getLatestDialog().findViewById(id("list"));
		// Rows are built straight from the adapter, so each delete icon's visibility is read as
		// the adapter sets it for that row.
		View rock = presets.getAdapter().getView(rowOf(presets, app.getString(R.string.rock)), null, presets);
		assertEquals(View.GONE, rock.findViewById(R.id.delete).getVisibility());
		View delete = presets.getAdapter().getView(rowOf(presets, "Morning"), null, presets).findViewById(R.id.delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// Checked without waiting: the delete removes the preset from storage and from the list at
		// once.
		assertFalse(EqualizerController.presetExists(app, "Morning"));
		assertEquals(-1, rowOf(presets, "Morning"));
	}

	@Test
	public void builtInPresetsAreListedAfterAnOldDatabaseIsUpgraded() throws Exception {
		// Replaces the database with one at version 34 that has only an empty preset table;
		// opening the screen after this must still list Rock.
		app.deleteDatabase("nrg_player.db");
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("nrg_player.db"), null);
		old.execSQL("CREATE TABLE preset (_id INTEGER PRIMARY KEY, preset_title TEXT, bands TEXT, immutable BOOLEAN)");
		old.setVersion(34);
		old.close();

		Activity eq = open().get();
		eq.findViewById(R.id.eq_preset).performClick();
		ListView presets = ShadowDialog.getLatestDialog().findViewById(id("list"));
		assertTrue(rowOf(presets, app.getString(R.string.rock)) >= 0);
	}

	@Test
	public void proEffectsAreRefusedWithoutALicence() throws Exception {
		Activity eq = open().get();
		// Without a licence the pro overlay is visible.
		assertEquals(View.VISIBLE, eq.findViewById(R.id.pro_layout).getVisibility());
	}

	@Test
	public void helpPagesTurnAndFromTheFourthShowTheSecondTab() throws Exception {
		// Forces help on before opening; commit writes at once, so the screen reads the new value.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show eq help", true).commit();
		EqualizerActivity eq = open().get();
		HelpView help = eq.findViewById(R.id.help_main);
		ViewPager pages = help.findViewById(R.id.pager);
		assertEquals(View.VISIBLE, help.getVisibility());

		help.findViewById(R.id.help_next_button).performClick();
		assertEquals(1, pages.getCurrentItem());
		help.findViewById(R.id.help_prev_button).performClick();
		assertEquals(0, pages.getCurrentItem());
		// Going back to page 0 leaves the screen's own pager on its first tab.
		assertEquals(0, eq.viewPager.getCurrentItem());

		// Three more clicks reach page 3, the fourth page, and the screen's pager must move to tab
		// 1 with it.
		for (int i = 0; i < 3; i++) {
			help.findViewById(R.id.help_next_button).performClick();
		}
		assertEquals(3, pages.getCurrentItem());
		assertEquals(1, eq.viewPager.getCurrentItem());

		help.findViewById(R.id.help_close_button).performClick();
		assertEquals(View.GONE, help.getVisibility());
		// Closing stores false, so help is not shown again.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("show eq help", true));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void eachHelpPageHighlightsItsTarget() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show eq help", true).commit();
		EqualizerActivity eq = open().get();
		HelpView help = eq.findViewById(R.id.help_main);
		// One target view id per help page, in page order.
		TypedArray targets = app.getResources().obtainTypedArray(R.array.help_eq_holes);
		assertHighlighted(eq, help.findViewById(R.id.hole_view), targets.getResourceId(0, 0));
		// Forward through every page, then back from the second-to-last to the first, so each page
		// is checked in both directions.
		for (int page = 1; page < targets.length(); page++) {
			help.findViewById(R.id.help_next_button).performClick();
			assertHighlighted(eq, help.findViewById(R.id.hole_view), targets.getResourceId(page, 0));
		}
		for (int page = targets.length() - 2; page >= 0; page--) {
			help.findViewById(R.id.help_prev_button).performClick();
			assertHighlighted(eq, help.findViewById(R.id.hole_view), targets.getResourceId(page, 0));
		}
	}

	/** Lets the screen draw (the pages slide as it does) and looks for the help mask's hole over the target. */
	private static void assertHighlighted(Activity eq, View mask, int targetId) {
		// One second of looper time lets the page slide finish before drawing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View screen = eq.getWindow().getDecorView();
		// The whole window is drawn once into a bitmap that is then dropped, before the mask is
		// drawn on its own.
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		View target = eq.findViewById(targetId);
		int[] at = new int[2];
		int[] origin = new int[2];
		target.getLocationOnScreen(at);
		mask.getLocationOnScreen(origin);
		Bitmap shown = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
		mask.draw(new Canvas(shown));
		// Target centre in mask coordinates: target at (100, 300) sized 80 by 40 with the mask at
		// (0, 50) gives pixel (140, 270).
		int x = at[0] - origin[0] + target.getWidth() / 2;
		int y = at[1] - origin[1] + target.getHeight() / 2;
		// The hole is fully transparent there, so alpha must be 0; the target's entry name is the
		// failure message.
		assertEquals(eq.getResources().getResourceEntryName(targetId), 0, Color.alpha(shown.getPixel(x, y)));
	}

	/** Position of the row showing this title in the preset list, or -1. */
	private int rowOf(ListView presets, String title) {
		// The last match is kept, so with duplicate titles the highest position wins; -1 when none
		// matches.
		int found = -1;
		for (int i = 0; i < presets.getAdapter().getCount(); i++) {
			// Each row is built fresh by the adapter, with no view to reuse, and read through its
			// title view.
			View row = presets.getAdapter().getView(i, null, presets);
			if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
				found = i;
			}
		}
		return found;
	}

	/** The dialogs find their views by name, as the skin does. */
	private int id(String name) {
		// 0 when the package has no id of that name.
		return app.getResources().getIdentifier(name, "id", app.getPackageName());
	}

	private static ActivityController<EqualizerActivity> open() {
		ActivityController<EqualizerActivity> controller = Robolectric.buildActivity(EqualizerActivity.class).setup();
		// Runs what setup left posted, so callers see the screen after its first posted work.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** Lets the screen's background threads and the main looper run until the condition holds. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// At most 500 rounds of a 10 ms sleep and a looper idle, about five seconds; the final
		// check fails the test if the condition still does not hold.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}
}
