package com.galrovex.nrg.player.playback.ui.main.view;

import static com.galrovex.nrg.player.playback.ui.main.view.MainScreen.text;
import static com.galrovex.nrg.player.playback.ui.main.view.MainScreen.view;
import static com.galrovex.nrg.player.playback.ui.main.view.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.equalizer.ui.EqualizerActivity;
import com.galrovex.nrg.player.library.browser.playlist.browse.ui.PlaylistBrowserActivity;
import com.galrovex.nrg.player.library.browser.ui.MusicLibraryActivity;
import com.galrovex.nrg.player.library.songs.SongInfo;
import com.galrovex.nrg.player.settings.ui.activity.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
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
        screen = main.start();
        main.playFromLibrary(screen, 0);
    }

    @After
    public void tearDown() {
        main.service.destroy();
    }

    private void waitForTitle(final String title) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return title.equals(text(screen, "title"));
            }
        });
    }

    private String queueTitle(int row) {
        Cursor cursor = screen.getQueueCursor();
        cursor.moveToPosition(row);
        return SongInfo.fromPlaylistCursor(cursor).getTitle();
    }

    /** Picks the item with the given label in the dialog on top. */
    private static void choose(String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(dialog.getContext().getResources()
                .getIdentifier("list", "id", dialog.getContext().getPackageName()));
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    @Test
    public void playAndSkipFromTheButtons() throws Exception {
        view(screen, "play").performClick();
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
        assertEquals(main.player.isPlaying() ? screen.pauseMaskRes : screen.playMaskRes, shown);
    }

    @Test
    public void tappingAQueueRowPlaysThatSong() throws Exception {
        screen.queueList.performItemClick(null, 2, 2);

        waitForTitle("Song C");
        assertEquals(2, main.player.getQueuePosition());
    }

    @Test
    public void draggingARowMovesItInTheQueue() throws Exception {
        screen.toggleExpanded();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.queueList.getChildCount() >= 2;
            }
        });
        View first = screen.queueList.getChildAt(0);
        View handle = first.findViewById(screen.resourceHelper.getViewId("drag_handle"));
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float fromY = first.getTop() + first.getHeight() / 2f;
        float toY = screen.queueList.getChildAt(1).getBottom() - 2;
        long now = SystemClock.uptimeMillis();
        screen.queueList.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, fromY, 0));
        screen.queueList.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, toY, 0));

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Song B".equals(queueTitle(0)) && "Song A".equals(queueTitle(1));
            }
        });
    }

    @Test
    public void searchFindsTheSongAndSaysWhenNothingMatches() throws Exception {
        screen.onSearchRequested();
        assertEquals(View.VISIBLE, view(screen, "search_layout").getVisibility());

        screen.searchField.setText("song c");
        assertEquals(2, screen.queueList.getSelectedItemPosition());

        screen.searchField.setText("no such song");
        assertEquals(screen.getString(R.string.no_tracks_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sortByTitleFromTheOptionsMenu() throws Exception {
        playFromLibraryInReverse();
        ListView menu = (ListView) view(screen, "menu");
        menu.performItemClick(null, 2, 2);
        choose(screen.getString(R.string.title_sort));

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Song A".equals(queueTitle(0)) && "Song C".equals(queueTitle(2));
            }
        });
    }

    private void playFromLibraryInReverse() throws Exception {
        String[] reversed = {main.paths[2], main.paths[1], main.paths[0]};
        System.arraycopy(reversed, 0, main.paths, 0, 3);
        main.playFromLibrary(screen, 0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.getQueueCursor() != null && screen.getQueueCursor().getCount() == 3
                        && "Song C".equals(queueTitle(0));
            }
        });
    }

    @Test
    public void songMenuRemovesTheSongFromTheQueue() throws Exception {
        screen.queueList.getOnItemLongClickListener().onItemLongClick(screen.queueList, null, 1, 1);
        choose(screen.getString(R.string.remove_from_queue));

        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return main.player.getQueueSize() == 2 && screen.getQueueCursor().getCount() == 2;
            }
        });
        assertEquals("Song C", queueTitle(1));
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
        menu.performItemClick(null, 4, 4);
        assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
