package com.galrovex.nrg.player.playback.ui.main.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.galrovex.nrg.player.library.SongFiles;
import com.galrovex.nrg.player.library.browser.ui.MusicLibraryActivity;
import com.galrovex.nrg.player.library.browser.ui.MusicLibraryActivityTest;
import com.galrovex.nrg.player.library.browser.ui.MusicLibraryTabFragment;
import com.galrovex.nrg.player.library.scanner.ScanMediaService;
import com.galrovex.nrg.player.playback.logic.background.IPlaybackService;
import com.galrovex.nrg.player.playback.service.view.PlaybackService;
import com.galrovex.nrg.player.startup.StartActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Test data and the host's part for the main screen: songs in the library, the package's signature,
 * the playback and scan services the system would bind, and the start through StartActivity.
 */
public final class MainScreen {
    public final Application app = RuntimeEnvironment.getApplication();
    public final String[] paths;
    public ServiceController<PlaybackService> service;
    public IPlaybackService player;
    /** Held here: its binder keeps only a weak reference to it. */
    private final ScanMediaService scanner;

    /** Makes songs "Song A", "Song B", ... by "Band" in dir and scans them into the library. */
    public MainScreen(File dir, int count) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        paths = new String[count];
        for (int i = 0; i < count; i++) {
            String name = String.valueOf((char) ('A' + i));
            File file = SongFiles.mp3(dir, name, "Song " + name, "Band", "Album");
            SongFiles.addToLibrary(app, file);
            paths[i] = file.getCanonicalPath();
        }
        // an installed app is signed: the colour presets load only into packages signed alike
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0a0b")};
        service = Robolectric.buildService(PlaybackService.class).create();
        Intent bind = new Intent(app, PlaybackService.class);
        player = IPlaybackService.Stub.asInterface(service.get().onBind(bind));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, PlaybackService.class), service.get().onBind(bind));
        scanner = Robolectric.buildService(ScanMediaService.class).create().get();
        Intent bindScan = new Intent(app, ScanMediaService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindScan,
                new ComponentName(app, ScanMediaService.class), scanner.onBind(bindScan));
    }

    /** Starts the program as the launcher does and follows it to the main screen. */
    public static PlaybackActivity start(Intent launch) throws Exception {
        Activity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        Class<? extends Activity> started = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        final PlaybackActivity screen = (PlaybackActivity) Robolectric.buildActivity(started, next).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.playbackService != null;
            }
        });
        return screen;
    }

    public PlaybackActivity start() throws Exception {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Hands the songs to the screen as the user does: Add opens the library, a tap at the right edge
     * of each song's row selects it, and Play closes the library with the result the screen plays.
     */
    public void playFromLibrary(final PlaybackActivity screen) throws Exception {
        view(screen, "add").performClick();
        Intent opened = shadowOf(screen).getNextStartedActivityForResult().intent;
        MusicLibraryActivity library = Robolectric.buildActivity(MusicLibraryActivity.class, opened).setup().get();
        // the Songs tab, the second page of the library's pager (id 123): a shuffle row, then the songs
        ViewPager pager = (ViewPager) library.findViewById(123);
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        MusicLibraryTabFragment songs = (MusicLibraryTabFragment) pager.getAdapter().instantiateItem(pager, 1);
        for (String path : paths) {
            MusicLibraryActivityTest.tap(songs, title(path), MusicLibraryActivityTest.RIGHT);
        }
        view(library, "cancel").performClick();
        shadowOf(screen).receiveResult(opened, shadowOf(library).getResultCode(), shadowOf(library).getResultIntent());
        final String first = title(paths[0]);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return first.equals(player.getTitle()) && screen.getQueueCursor() != null
                        && screen.getQueueCursor().getCount() == paths.length;
            }
        });
    }

    private static String title(String path) {
        return "Song " + new File(path).getName().charAt(0);
    }

    public static String text(Activity activity, String viewName) {
        int id = activity.getResources().getIdentifier(viewName, "id", activity.getPackageName());
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static View view(Activity activity, String viewName) {
        return activity.findViewById(activity.getResources().getIdentifier(viewName, "id", activity.getPackageName()));
    }

    /** Runs the main looper (and its clock) until the worker threads have done their part. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
