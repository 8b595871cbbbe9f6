/*
 * Robolectric tests of the colour settings screen. They cover choosing a preset from a dialog
 * list, picking a colour in ColorPickerActivity and saving it as a named preset, and choosing a
 * background, either a picture taken from the Gallery provider and cropped, or a built-in one.
 * Clicks on views and on dialogs found through ShadowDialog drive each step, and activity results
 * are handed back with receiveResult. The tests then poll with waitFor until ImageUtils reports
 * the change. assertSamplesShowTheColours compares the sample views with the colours read from
 * ImageUtils. Gallery serves the picture file whose path the test stores in its static field
 * before registering it.
 */
package com.galrovex.nrg.player.settings.theme.color.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.playback.ui.main.view.MainScreen;
import com.galrovex.nrg.player.playback.ui.main.view.PlaybackActivity;
import com.galrovex.nrg.player.settings.theme.crop.CropImageActivity;
import com.galrovex.nrg.skins.presets.PresetStore;
import com.galrovex.nrg.skins.utils.ImageUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** Colour themes: presets, custom colours saved as a preset, and a background picture of one's own. */
@RunWith(RobolectricTestRunner.class)
public class SettingsColorsActivityTest {

    /**
     * A fresh folder for each test, removed afterwards; it holds the music folder and the picture
     * file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void choosingAPresetChangesTheColours() throws Exception {
        // The playback screen started here stays open during the test, so the preset change can be
        // checked on it afterwards.
        MainScreen main = new MainScreen(folder.newFolder("music"), 1);
        PlaybackActivity screen = main.start();
        main.playFromLibrary(screen);
        SettingsColorsActivity colors = Robolectric.buildActivity(SettingsColorsActivity.class).setup().get();
        // Captured before any choice is made; waitFor below uses it to detect the change.
        int before = ImageUtils.getPrimaryColor();
        // a first start's colours are those of the preset the button names
        assertEquals("Standard", ((Button) colors.findViewById(R.id.color_preset)).getText().toString());
        assertEquals(app.getColor(R.color.preset_0_background), before);
        assertSamplesShowTheColours(colors);

        colors.findViewById(R.id.color_preset).performClick();
        ListView presets = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        ListAdapter rows = presets.getAdapter();
        // The last row is chosen, and its id goes to the click, so that id names the preset. Its
        // primary colour must differ from Standard's, otherwise waitFor times out.
        int row = rows.getCount() - 1;
        presets.performItemClick(null, row, rows.getItemId(row));

        waitFor(() -> ImageUtils.getPrimaryColor() != before);
        // The button must now show the title the store gives for that row's id, cast to int.
        assertEquals(PresetStore.create(app).getPresetTitle((int) rows.getItemId(row)),
                ((Button) colors.findViewById(R.id.color_preset)).getText().toString());
        assertSamplesShowTheColours(colors);
        // back on the open main screen, its list takes the preset's list background
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(screen);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(screen);
        // The cast requires the list background to be a plain ColorDrawable.
        assertEquals(ImageUtils.getPrimaryColor(), ((ColorDrawable) MainScreen.view(screen, "list_background").getBackground()).getColor());
        // the queue's rows take the preset's text colour, and the licence state shows again
        ListView queue = screen.findViewById(android.R.id.list);
        // The queue's rows appear asynchronously, so the test waits for at least one child before
        // reading it.
        MainScreen.waitFor(() -> queue.getChildCount() > 0);
        TextView title = queue.getChildAt(0).findViewById(R.id.title);
        assertEquals(ImageUtils.getSecondaryColor(), title.getCurrentTextColor());
        ImageView rating = queue.getChildAt(0).findViewById(R.id.rating);
        // PorterDuffColorFilter equality compares colour and mode, so the first layer of the
        // rating drawable must carry a SRC_IN filter of the secondary colour.
        assertEquals(filter(ImageUtils.getSecondaryColor()), ((LayerDrawable) rating.getDrawable()).getDrawable(0).getColorFilter());
        assertEquals(View.VISIBLE, MainScreen.view(screen, "trial_icon").getVisibility());
        // This runs only when every assertion above has passed, because a failing assertion ends
        // the method first.
        main.service.destroy();
    }

    @Test
    public void pickedColourIsSavedAsPreset() throws Exception {
        SettingsColorsActivity colors = Robolectric.buildActivity(SettingsColorsActivity.class).setup().get();
        int before = ImageUtils.getPrimaryColor();
        colors.findViewById(R.id.color_list_background).performClick();
        // The intent the list background row started for a result, so the picker receives the same
        // extras.
        Intent pick = shadowOf(colors).getNextStartedActivityForResult().intent;
        ColorPickerActivity picker = Robolectric.buildActivity(ColorPickerActivity.class, pick).setup().get();
        // Each view is laid out at the given size before the touch, so the points fall inside it:
        // (20, 120) in 40 by 360 and (250, 50) in 300 by 300.
        touch(picker.findViewById(R.id.hue_picker), 40, 360, 20, 120);
        touch(picker.findViewById(R.id.satval_picker), 300, 300, 250, 50);
        picker.findViewById(R.id.accept).performClick();

        // The picker must finish with code 123, and the same code and result intent are then
        // passed back to the colour screen as its result.
        assertEquals(123, shadowOf(picker).getResultCode());
        shadowOf(colors).receiveResult(pick, 123, shadowOf(picker).getResultIntent());
        int picked = ImageUtils.getPrimaryColor();
        assertNotEquals(before, picked);
        assertSamplesShowTheColours(colors);

        // Saving opens a name dialog; the typed name is confirmed with its yes button.
        colors.findViewById(R.id.save).performClick();
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        EditText name = nameDialog.findViewById(R.id.edit);
        name.setText("My evening");
        nameDialog.findViewById(R.id.yes).performClick();

        PresetStore store = PresetStore.create(app);
        assertTrue(store.presetExists("My evening"));
        // Saving keeps the picked colour and then starts PlaybackActivity.
        assertEquals(picked, ImageUtils.getPrimaryColor());
        assertEquals(PlaybackActivity.class.getName(),
                shadowOf(colors).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start command runs
    public void ownPictureIsCroppedAndBecomesTheBackground() throws Exception {
        File picture = folder.newFile("holiday.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A blank 400 by 300 ARGB picture written as PNG serves as the gallery image.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Set before the provider is registered and queried; the field is static, so the instance
        // Robolectric creates reads it.
        Gallery.path = picture.getPath();
        // The authority matches the content URI returned from the picker below.
        Robolectric.setupContentProvider(Gallery.class, "test.gallery");
        SettingsColorsActivity colors = Robolectric.buildActivity(SettingsColorsActivity.class).setup().get();
        ShadowActivity screen = shadowOf(colors);

        colors.findViewById(R.id.texture_activity_background).performClick();
        ListView themes = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        ListAdapter rows = themes.getAdapter();
        // Every row with id -1 is clicked; the assertion below shows that such a row starts an
        // ACTION_GET_CONTENT picker.
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItemId(i) == -1) {
                themes.performItemClick(null, i, -1);
            }
        }
        Intent pick = screen.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Gallery answers any query on this URI with the one row holding the picture's path.
        screen.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.gallery/images/1")));

        // The next intent started for a result must be the crop request, so the screen has to
        // start cropping right after receiving the picked picture.
        Intent cropRequest = screen.getNextStartedActivityForResult().intent;
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropRequest).setup().get();
        crop.findViewById(R.id.save).performClick();
        screen.receiveResult(cropRequest, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        // Confirms the dialog that appears once the cropped result comes back.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();

        // A background theme id above 0 signals that the background has been applied.
        waitFor(() -> ImageUtils.getBackgroundThemeId(app) > 0);
        String background = PreferenceManager.getDefaultSharedPreferences(app).getString("background_theme_pref", "");
        // The preference holds the path of an existing file whose name starts with "background_";
        // the path is the failure message.
        assertTrue(background, new File(background).isFile());
        assertTrue(background, new File(background).getName().startsWith("background_"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void builtInBackgroundIsChosenAndShown() throws Exception {
        SettingsColorsActivity colors = Robolectric.buildActivity(SettingsColorsActivity.class).setup().get();
        colors.findViewById(R.id.texture_activity_background).performClick();
        ListView themes = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        ListAdapter rows = themes.getAdapter();
        // The loop finds the first row with a positive id and stops at the last row at the latest.
        // With ids -1, 0, 5 it picks row 2; with no positive id the last row is taken and the
        // assertion below fails.
        int row = 0;
        while (row < rows.getCount() - 1 && rows.getItemId(row) <= 0) {
            row++;
        }
        long id = rows.getItemId(row);
        assertTrue("no built-in background", id > 0);
        themes.performItemClick(null, row, id);

        // Waits until the stored theme id equals the clicked row's id.
        waitFor(() -> ImageUtils.getBackgroundThemeId(app) == id);
        String name = PreferenceManager.getDefaultSharedPreferences(app).getString("background_theme_pref", "");
        // For a built-in background the preference holds a drawable resource name, which is
        // resolved to its id in this package.
        Bitmap image = BitmapFactory.decodeResource(app.getResources(), app.getResources().getIdentifier(name, "drawable", app.getPackageName()));
        Bitmap shown = ((BitmapDrawable) colors.findViewById(R.id.top).getBackground()).getBitmap();
        // Only the top-left pixel of the decoded resource and of the top view's background bitmap
        // are compared; the cast requires a BitmapDrawable background.
        assertEquals(image.getPixel(0, 0), shown.getPixel(0, 0));
    }

    /** The list and font samples show the text colour on the list background, the interface samples sit on the interface colour. */
    private static void assertSamplesShowTheColours(Activity colors) {
        // These four views must have a primary-colour background and secondary-colour text.
        for (int id : new int[] {R.id.color_list_background_sample, R.id.neutral_font_background_sample,
                R.id.neutral_font_sample_title, R.id.neutral_font_sample_artist}) {
            assertSample(colors.findViewById(id), ImageUtils.getPrimaryColor(), ImageUtils.getSecondaryColor());
        }
        // These three views must have a tertiary-colour background and primary-colour text.
        for (int id : new int[] {R.id.ui_elements_sample, R.id.ui_elements_sample_previous, R.id.ui_elements_sample_next}) {
            assertSample(colors.findViewById(id), ImageUtils.getTertiaryColor(), ImageUtils.getPrimaryColor());
        }
    }

    private static void assertSample(TextView sample, int background, int text) {
        // The background's colour filter must equal a SRC_IN filter of the colour, not merely tint
        // it in some other way.
        assertEquals(filter(background), sample.getBackground().getColorFilter());
        assertEquals(text, sample.getCurrentTextColor());
    }

    private static PorterDuffColorFilter filter(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private static void touch(View view, int width, int height, float x, float y) {
        // Layout gives the view its size, so the coordinates are within bounds before the event is
        // dispatched.
        view.layout(0, 0, width, height);
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, with down time equal to event time and no meta state; there is
        // no move or up event.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /** The screen works on its own threads and posts the result back. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of a 10 ms sleep, at least 3 seconds in all, each followed by running
        // the main looper's pending tasks so posted results arrive.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One last idle runs anything posted after the condition became true or after the final
        // round, before the result is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The picture gallery: one picture, with its file path. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so the value set by the test is shared with the instance the framework creates.
         */
        static String path;

        @Override public boolean onCreate() { return true; }

        /**
         * The URI, projection, selection and order are ignored; every query returns a single row
         * whose "_data" column holds path, which is null when path was never set.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        /**
         * Reports a PNG type for every URI.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
