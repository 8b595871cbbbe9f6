package com.galrovex.nrg.player.playback.ui.lockscreen.view;

import static com.galrovex.nrg.player.playback.ui.main.view.MainScreen.text;
import static com.galrovex.nrg.player.playback.ui.main.view.MainScreen.view;
import static com.galrovex.nrg.player.playback.ui.main.view.MainScreen.waitFor;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.galrovex.nrg.player.playback.ui.main.view.MainScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * The lock screen shows the playing song and its buttons control playback.
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreenActivityTest {

    @Rule
    public TemporaryFolder folders = new TemporaryFolder();

    @Test
    public void showsTheSongAndSkipsWithItsButtons() throws Exception {
        MainScreen main = new MainScreen(folders.newFolder("music"), 2);
        main.player.setQueue("order_number ASC,song_title COLLATE NOCASE ASC", main.paths, 0);
        final LockScreenActivity2_0 lock = Robolectric.buildActivity(LockScreenActivity2_0.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Song A".equals(text(lock, "title"));
            }
        });

        view(lock, "next").performClick();

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Song B".equals(text(lock, "title"));
            }
        });
        main.service.destroy();
    }

    @Test
    public void aShortTouchOnTheUnlockBarKeepsTheScreenLocked() throws Exception {
        MainScreen main = new MainScreen(folders.newFolder("music"), 1);
        LockScreenActivity2_0 lock = Robolectric.buildActivity(LockScreenActivity2_0.class).setup().get();
        SeekBar bar = (SeekBar) view(lock, "unlocker");
        float x = bar.getWidth() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));

        assertFalse(lock.isFinishing());
        main.service.destroy();
    }
}
