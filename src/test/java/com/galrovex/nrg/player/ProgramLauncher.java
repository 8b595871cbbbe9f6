/*
 * Boots the player under Robolectric as a device launcher would, then reports the screen it ends
 * on. It mounts external storage, and either scans a music folder into the library or turns a
 * single file into a VIEW intent. It gives the package a signature and maps binds of the playback
 * and scan services to service instances it creates. It then starts StartActivity, follows the
 * activities it starts with settle between steps, hands scanned songs to PlaybackActivity through
 * the library result, prints the visible text and saves a screenshot.
 */
package com.galrovex.nrg.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrovex.nrg.player.library.scanner.MediaFileScanner;
import com.galrovex.nrg.player.library.scanner.ScanMediaService;
import com.galrovex.nrg.player.playback.service.view.PlaybackService;
import com.galrovex.nrg.player.playback.ui.main.view.PlaybackActivity;
import com.galrovex.nrg.player.startup.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the program as a phone would and shows what it shows. Not a test (surefire's default run
 * skips it): run it with
 * mvn -B -q test -Dtest=ProgramLauncher -Dsurefire.failIfNoSpecifiedTests=false [-Dmusic=DIR_or_FILE]
 * It does the host's part only: storage with the given music, the launcher (or VIEW) intent, the
 * package's signature, the binding of the playback and scan services, and following the screens
 * the program starts. With a folder, its songs are scanned into the library and handed to the main
 * screen as the music library does after the user taps Add. It prints the text of each visible
 * view and writes target/program-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramLauncher {

    /**
     * Application shared by the scanner, the package manager shadow and the service bindings
     * below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launch() throws Exception {
        // Set before anything starts, so code that checks Environment during startup finds storage
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Paths of scanned files; filled only for a folder argument, and used after launch to
        // drive the Add flow.
        List<String> songs = new ArrayList<String>();
        // The property defaults to empty, which keeps the plain launcher intent and leaves songs
        // empty.
        String music = System.getProperty("music", "");
        if (!music.isEmpty()) {
            // Canonicalised so a relative or linked path becomes one absolute path before scanning
            // or building the file URI.
            File given = new File(music).getCanonicalFile();
            if (given.isDirectory()) {
                File[] files = given.listFiles();
                // listFiles gives null for an unreadable folder; the empty array then scans
                // nothing. Subfolders are not entered.
                for (File file : files == null ? new File[0] : files) {
                    if (file.isFile()) {
                        new MediaFileScanner(app).scanFile(file.getPath(), false, true);
                        songs.add(file.getPath());
                    }
                }
            } else {
                // A single file launches as an open request instead, with its file URI and an
                // audio MIME type; songs stays empty.
                launch = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(given), "audio/*");
            }
        }
        // an installed app is signed: the colour presets load only into packages signed alike
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0a0b")};
        // Each bind intent is mapped to the binder of a service created here, so a bindService
        // call from the activities connects to it.
        Intent bind = new Intent(app, PlaybackService.class);
        PlaybackService service = Robolectric.buildService(PlaybackService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, PlaybackService.class), service.onBind(bind));
        Intent bindScan = new Intent(app, ScanMediaService.class);
        ScanMediaService scan = Robolectric.buildService(ScanMediaService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindScan,
                new ComponentName(app, ScanMediaService.class), scan.onBind(bindScan));

        // setup runs create, start, postCreate, resume and visible, so the start screen is fully
        // up before its own starts are followed.
        Activity current = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        System.out.println("started " + current.getClass().getName());
        // At most five hand-offs. Each round settles first so delayed starts are issued, then
        // stops when nothing was started or the intent names no component.
        for (int i = 0; i < 5; i++) {
            settle();
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                break;
            }
            // The class is loaded by name and checked to be an Activity, so buildActivity creates
            // it with the intent as sent, extras included.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            current = Robolectric.buildActivity(type, next).setup().get();
            System.out.println("started " + current.getClass().getName());
        }
        // Only when songs were scanned and the chain ended on the playback screen. The library
        // intent that add starts is captured, and the selection is set before the result is
        // delivered, so it is in place when the result is handled.
        if (!songs.isEmpty() && current instanceof PlaybackActivity) {
            View add = current.findViewById(current.getResources().getIdentifier("add", "id", current.getPackageName()));
            add.performClick();
            Intent library = shadowOf(current).getNextStartedActivity();
            PlaybackActivity.setSelectedFiles(songs);
            shadowOf(current).receiveResult(library, 3, new Intent().putExtra("play position", 0));
        }
        // Lets work started by the result, or by the last screen, finish before anything is
        // printed.
        settle();

        System.out.println("---- " + current.getClass().getSimpleName() + (current.isFinishing() ? " (finishing)" : "") + " ----");
        View root = current.getWindow().getDecorView();
        print(root);
        // ShadowDialog keeps the most recently created dialog; it is printed only if still
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("---- dialog ----");
            print(dialog.getWindow().getDecorView());
        }
        File png = new File("target", "program-screen.png");
        png.getParentFile().mkdirs();
        // Sizes are at least 1 because createBitmap rejects a zero size, which a decor view never
        // laid out would have.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        // The services were created by hand, so they are destroyed by hand.
        service.onDestroy();
        scan.onDestroy();
    }

    /** Lets the program's worker threads and the main looper finish what they started. */
    private static void settle() throws InterruptedException {
        // Fifty rounds of a looper idle and a 20 ms sleep, about one second: the sleep lets
        // background threads post, the next idle runs what they posted.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private static void print(View view) {
        // isShown is false when this view or any ancestor is hidden, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                // Only positive ids are looked up for an entry name; views without one print an
                // empty name before the colon.
                String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
                System.out.println(name + ": " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
