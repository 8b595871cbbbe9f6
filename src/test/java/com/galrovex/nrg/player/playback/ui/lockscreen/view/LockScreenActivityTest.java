/*
 * Both tests build a MainScreen with library songs and bound services and open
 * LockScreenActivity2_0. One queues two songs, checks the title, the width of the control labels
 * and the Next button; the other drives the unlock SeekBar with synthetic touch events. Each
 * destroys its service at its end.
 */
package com.galrovex.nrg.player.playback.ui.lockscreen.view;

import static com.galrovex.nrg.player.playback.ui.main.view.MainScreen.text;
import static com.galrovex.nrg.player.playback.ui.main.view.MainScreen.view;
import static com.galrovex.nrg.player.playback.ui.main.view.MainScreen.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galrovex.nrg.player.playback.ui.main.view.MainScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

/**
 * The lock screen shows the playing song and its buttons control playback.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths, as the start command runs
public class LockScreenActivityTest {

    @Rule
    public TemporaryFolder folders = new TemporaryFolder();

    @Test
    public void showsTheSongAndSkipsWithItsButtons() throws Exception {
        MainScreen main = new MainScreen(folders.newFolder("music"), 2);
        // The queue is set straight through the binder, starting on the first song.
        main.player.setQueue("order_number ASC,song_title COLLATE NOCASE ASC", main.paths, 0);
        final LockScreenActivity2_0 lock = Robolectric.buildActivity(LockScreenActivity2_0.class).setup().get();
        // The title fills in only after the service reports the song, hence the wait.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Song A".equals(text(lock, "title"));
            }
        });
        // on the 320 dp wide screen both labels of the control buttons show whole
        for (String name : new String[] {"text_repeat", "text_shuffle"}) {
            TextView label = (TextView) view(lock, name);
            // Each label must be at least as wide as its measured text plus padding; native
            // graphics make measureText return real widths.
            assertTrue(name, label.getWidth() >= label.getPaint().measureText(label.getText().toString())
                    + label.getTotalPaddingLeft() + label.getTotalPaddingRight());
        }

        // Next moves the queue from Song A to Song B.
        view(lock, "next").performClick();

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Song B".equals(text(lock, "title"));
            }
        });
        main.service.destroy();
    }

    @Test
    public void aShortTouchOnTheUnlockBarKeepsTheScreenLockedAndASlideToAnEndUnlocks() throws Exception {
        MainScreen main = new MainScreen(folders.newFolder("music"), 1);
        LockScreenActivity2_0 lock = Robolectric.buildActivity(LockScreenActivity2_0.class).setup().get();
        SeekBar bar = (SeekBar) view(lock, "unlocker");
        // The touch starts in the middle of the bar.
        float x = bar.getWidth() / 2f, y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A 50 ms tap with no movement must leave the activity running.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertFalse(lock.isFinishing());

        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moving to width minus one, the last pixel inside the bar, reaches its end, and lifting
        // there finishes the activity.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_MOVE, bar.getWidth() - 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, bar.getWidth() - 1, y, 0));
        assertTrue(lock.isFinishing());
        main.service.destroy();
    }
}
