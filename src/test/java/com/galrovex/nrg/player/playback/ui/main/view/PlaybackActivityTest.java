/*
 * Before each test a MainScreen writes three songs, resets the shared queue's sort order and
 * starts the app through StartActivity. The songs are then handed over through the library, so
 * every test starts on the main screen with a loaded three-song queue and a bound service. Tests
 * click views looked up by resource name, read the screen's queue cursor and the service's binder,
 * and poll with MainScreen.waitFor because the service and cursor update off the main thread.
 * Dialog items are picked by label with choose; the rating and skin prompts are driven through
 * default shared preferences.
 */
package com.galrovex.nrg.player.playback.ui.main.view;

import static com.galrovex.nrg.player.playback.ui.main.view.MainScreen.text;
import static com.galrovex.nrg.player.playback.ui.main.view.MainScreen.view;
import static com.galrovex.nrg.player.playback.ui.main.view.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.equalizer.ui.EqualizerActivity;
import com.galrovex.nrg.player.library.browser.playlist.browse.ui.PlaylistBrowserActivity;
import com.galrovex.nrg.player.library.browser.ui.MusicLibraryActivity;
import com.galrovex.nrg.player.library.playlist.PlaylistManager;
import com.galrovex.nrg.player.library.songs.SongDatabase;
import com.galrovex.nrg.player.library.songs.SongInfo;
import com.galrovex.nrg.player.playback.service.engine.queue.QueueManager;
import com.galrovex.nrg.player.settings.ui.activity.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * The main screen with a queue of three songs ("Song A" to "Song C"), used as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackActivityTest {

    @Rule
    public TemporaryFolder folders = new TemporaryFolder();

    private MainScreen main;
    private PlaybackActivity screen;

    @Before
    public void setUp() throws Exception {
        main = new MainScreen(folders.newFolder("music"), 3);
        // the queue's singleton outlives a test; each starts in the default order, as a new install does
        QueueManager.getInstance(main.app).setSortOrder(main.app, "order_number ASC,song_title COLLATE NOCASE ASC");
        screen = main.start();
        main.playFromLibrary(screen);
    }

    @After
    public void tearDown() {
        // Destroys the playback service MainScreen created.
        main.service.destroy();
    }

    /**
     * Reads the screen's own title view, so it waits for the screen and not only the service.
     */
    private void waitForTitle(final String title) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return title.equals(text(screen, "title"));
            }
        });
    }

    private String queueTitle(int row) {
        // moveToPosition moves the cursor the screen itself holds; callers first wait until the
        // cursor has the row.
        Cursor cursor = screen.getQueueCursor();
        cursor.moveToPosition(row);
        return SongInfo.fromPlaylistCursor(cursor).getTitle();
    }

    /** Picks the item with the given label in the dialog on top. */
    private static void choose(String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's list is looked up by name in the dialog's own package.
        ListView list = (ListView) dialog.findViewById(dialog.getContext().getResources()
                .getIdentifier("list", "id", dialog.getContext().getPackageName()));
        for (int i = 0; i < list.getCount(); i++) {
            // Items compare equal to plain string labels; the first match is clicked and the
            // search ends.
            if (label.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Reached only when no item matches.
        throw new AssertionError("no item " + label);
    }

    @Test
    public void playAndSkipFromTheButtons() throws Exception {
        view(screen, "play").performClick();
        // The title is awaited because the screen updates it after the service answers.
        waitForTitle("Song A");
        assertPlayButtonShowsTheServiceState();

        view(screen, "next").performClick();
        waitForTitle("Song B");
        view(screen, "previous").performClick();
        waitForTitle("Song A");
    }

    /**
     * The button shows pause while the service plays and play otherwise. (The engine stays silent
     * here: its licence core answers "not licensed", so the service uses the null player.)
     */
    private void assertPlayButtonShowsTheServiceState() throws Exception {
        int shown = shadowOf(((ImageView) view(screen, "play")).getDrawable()).getCreatedFromResId();
        // Pause shows while the service plays and play otherwise, so either service state passes.
        assertEquals(main.player.isPlaying() ? screen.pauseMaskRes : screen.playMaskRes, shown);
    }

    @Test
    public void playlistHeaderNamesThePlaylistType() throws Exception {
        // The playlist type and name are stored first; requestQueueRefresh then has the screen
        // redraw its header from them.
        PlaylistManager.setPlaylistType(screen, 4);
        PlaylistManager.setPlaylistName(screen, "Band");
        PlaybackActivity.requestQueueRefresh(screen);

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Band".equals(text(screen, "playlistTitle"));
            }
        });
        // The type label is followed by a colon and a space.
        assertEquals(screen.getString(R.string.nrg_playlist_type_artist) + ": ", text(screen, "playlistType"));
    }

    @Test
    public void volumeButtonsChangeTheMusicVolume() throws Exception {
        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        // Starting at 5, each click moves one step: up to 6, then back to 5.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        view(screen, "vol_up").performClick();
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        view(screen, "vol_down").performClick();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void playAndSeekBarComeBackWhenTheQueueHasLoaded() throws Exception {
        // setUp handed the songs over as the library does; the screen disabled both while the queue loaded
        assertTrue(view(screen, "play").isEnabled());
        View seekBar = view(screen, "progress");
        long now = SystemClock.uptimeMillis();
        // False means the listener no longer swallows the touch, so the seek bar takes it again.
        assertFalse(shadowOf(seekBar).getOnTouchListener().onTouch(seekBar, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0)));
    }

    @Test
    public void totalTimeShowsThePlayingSongsLength() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // "0:01" is the screen's minutes and seconds form of the playing song's length.
                return "0:01".equals(text(screen, "total_time"));
            }
        });
    }

    @Test
    public void addOpensTheLibraryWithTheScanServiceBound() throws Exception {
        view(screen, "add").performClick();
        MusicLibraryActivity library = Robolectric.buildActivity(MusicLibraryActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        // Idling lets the library bind the scan service and read its answer.
        shadowOf(Looper.getMainLooper()).idle();
        // the bound scan service answers that no scan runs, so the library fills its scan bar
        ProgressBar scan = (ProgressBar) view(library, "scan_progress");
        // A full bar, progress equal to max, is how the library shows that no scan runs.
        assertEquals(scan.getMax(), scan.getProgress());
    }

    @Test
    public void tappingAQueueRowPlaysThatSong() throws Exception {
        // Row 2 is Song C, the third song.
        screen.queueList.performItemClick(null, 2, 2);

        waitForTitle("Song C");
        assertEquals(2, main.player.getQueuePosition());
    }

    @Test
    public void sortingAfterADragKeepsThePlayingSong() throws Exception {
        // Traced: the reversed hand-over gives C, B, A playing C; the drag gives B, C, A; the
        // title sort gives A, B, C with C still playing.
        playFromLibraryInReverse();
        dragTheFirstRowBelowTheSecond();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Song B".equals(queueTitle(0)) && "Song C".equals(queueTitle(1));
            }
        });

        sortByTitle();

        assertEquals("Song C", main.player.getTitle());
    }

    private void dragTheFirstRowBelowTheSecond() throws Exception {
        // The queue is expanded so its rows are laid out and have positions to touch.
        screen.toggleExpanded();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.queueList.getChildCount() >= 2;
            }
        });
        View first = screen.queueList.getChildAt(0);
        // The drag starts on the first row's handle.
        View handle = first.findViewById(screen.resourceHelper.getViewId("drag_handle"));
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float fromY = first.getTop() + first.getHeight() / 2f;
        // The drop point is 2 pixels above the second row's bottom, inside that row.
        float toY = screen.queueList.getChildAt(1).getBottom() - 2;
        long now = SystemClock.uptimeMillis();
        screen.queueList.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, fromY, 0));
        screen.queueList.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, toY, 0));
    }

    @Test
    public void searchFindsTheSongAndSaysWhenNothingMatches() throws Exception {
        screen.onSearchRequested();
        assertEquals(View.VISIBLE, view(screen, "search_layout").getVisibility());

        // The lower-case query selects Song C at row 2.
        screen.searchField.setText("song c");
        assertEquals(2, screen.queueList.getSelectedItemPosition());

        screen.searchField.setText("no such song");
        // A query that matches nothing leaves a toast.
        assertEquals(screen.getString(R.string.no_tracks_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nextMatchSearchesFromTheRowAfterTheCurrentMatch() throws Exception {
        screen.onSearchRequested();
        // "song" matches all three rows; starting from the first match, each click moves on one
        // row, 0 to 1 to 2.
        screen.searchField.setText("song");

        view(screen, "next_search").performClick();
        view(screen, "next_search").performClick();

        assertEquals(2, screen.queueList.getSelectedItemPosition());
    }

    private void sortByTitle() throws Exception {
        ListView menu = (ListView) view(screen, "menu");
        // Menu row 2 opens the sort dialog.
        menu.performItemClick(null, 2, 2);
        choose(screen.getString(R.string.title_sort));

        // A first and C last shows the sort has reached the cursor.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Song A".equals(queueTitle(0)) && "Song C".equals(queueTitle(2));
            }
        });
    }

    private void playFromLibraryInReverse() throws Exception {
        // main.paths is overwritten in place because playFromLibrary taps the songs in that
        // array's order: C, B, A.
        String[] reversed = {main.paths[2], main.paths[1], main.paths[0]};
        System.arraycopy(reversed, 0, main.paths, 0, 3);
        main.playFromLibrary(screen);
        // A count of 3 with C first shows the new hand-over replaced the queue rather than adding
        // to it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.getQueueCursor() != null && screen.getQueueCursor().getCount() == 3
                        && "Song C".equals(queueTitle(0));
            }
        });
    }

    @Test
    public void songMenuRemovesTheSongFromTheQueue() throws Exception {
        // A long press on row 1, Song B, opens the song menu.
        screen.queueList.getOnItemLongClickListener().onItemLongClick(screen.queueList, null, 1, 1);
        choose(screen.getString(R.string.remove_from_queue));

        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Both the service and the screen's cursor must drop to two before row 1 is read.
                return main.player.getQueueSize() == 2 && screen.getQueueCursor().getCount() == 2;
            }
        });
        // Song B's removal moves Song C up to row 1.
        assertEquals("Song C", queueTitle(1));
    }

    @Test
    public void eachStartCountsOnceTowardsTheRatingPromptThatComesAfterTen() throws Exception {
        // folders are chosen and the three days are over, so a start counts towards the prompt
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
        // Four days back, more than the three days, is 4 × 24 × 3600 × 1000 = 345,600,000 ms.
        long due = System.currentTimeMillis() - 4 * 24 * 3600 * 1000L;
        // A chosen music folder is also needed for a start to count.
        prefs.edit().putString(screen.getString(R.string.music_dirs_list), "/music/")
                .putLong("last rate request", due).commit();

        main.start();
        // Half a second lets the start's work write the counter, which goes from 0 to 1.
        Thread.sleep(500);

        assertEquals(1, prefs.getInt("run before rate", 0));

        // after ten counted starts the next one asks; "later" puts it off by three days and ten starts
        prefs.edit().putInt("run before rate", 10).commit();
        // With the counter at 10 this start shows the prompt.
        main.start();
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.no).performClick();
        assertFalse(prompt.isShowing());
        assertTrue(prefs.getBoolean("need rate", true));
        // The counter is reset to 0 and the request time moved on, as "later" puts the prompt off.
        assertEquals(0, prefs.getInt("run before rate", -1));
        assertTrue(prefs.getLong("last rate request", 0) > due);

        // "don't show again" ends it
        prefs.edit().putLong("last rate request", due).putInt("run before rate", 10).commit();
        main.start();
        prompt = ShadowDialog.getLatestDialog();
        ((CheckBox) prompt.findViewById(R.id.checkbox)).setChecked(true);
        prompt.findViewById(R.id.no).performClick();
        // The checked box makes "no" end the prompt for good.
        assertFalse(prefs.getBoolean("need rate", true));
    }

    @Test
    public void skinPromotionAnswersReachThePromotion() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
        // Each promotion keeps its own date key, named after the skin's package.
        String lastShown = "last promotion display date com.galrovex.nrg.player.skin.robo";
        // Three days back makes the promotion due.
        long due = System.currentTimeMillis() - 3 * 24 * 3600 * 1000L;
        prefs.edit().putString(screen.getString(R.string.music_dirs_list), "/music/").putLong(lastShown, due).commit();

        // No: asked again two days later
        main.start();
        ShadowDialog.getLatestDialog().findViewById(R.id.no).performClick();
        // "No" moves the date on, putting the promotion off.
        assertTrue(prefs.getLong(lastShown, 0) > due);

        // Yes: the skin's store page opens and the promotion is done
        prefs.edit().putLong(lastShown, due).commit();
        PlaybackActivity again = main.start();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertTrue(prefs.getBoolean("new skin promotion shown com.galrovex.nrg.player.skin.robo", false));
        // "Yes" marks the promotion shown and opens a view intent for the store page.
        assertEquals(Intent.ACTION_VIEW, shadowOf(again).getNextStartedActivity().getAction());
    }

    @Test
    public void tappingTheTitleRatesThePlayingSong() throws Exception {
        view(screen, "current_title").performClick();
        // The title opens a rating dialog; "4 stars" is picked by its label.
        choose("4 stars");

        // The rating is written to the song's row in the library.
        assertEquals(4, SongDatabase.getSongById(screen, main.player.getSongId()).getRating());
        assertEquals(screen.resourceHelper.getDrawableId("rating_4_mask"),
                shadowOf(((ImageView) view(screen, "rating")).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void buttonsAndMenuOpenTheirScreens() throws Exception {
        view(screen, "add").performClick();
        assertEquals(MusicLibraryActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        view(screen, "playlists").performClick();
        assertEquals(PlaylistBrowserActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        view(screen, "equalizer").performClick();
        assertEquals(EqualizerActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        ListView menu = (ListView) view(screen, "menu");
        // Menu row 4 opens the settings.
        menu.performItemClick(null, 4, 4);
        assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
