/*
 * Drives the color settings screen: color pickers for list background, neutral font and UI
 * elements, a menu of color presets kept in the color preset provider, saving the current colors
 * as a preset, and importing a cropped image as background. The helper classes in this package
 * read and write the package-private fields selectedPresetId, presetMenu, repeatBackground,
 * colorPresetButton and skinHelper, and heavy work runs on worker threads that hand back to the UI
 * thread. The selected preset id is written to preferences on pause and read back in bindViews.
 * Result code 103 from a child closes this screen with 103 too.
 */
package com.galrovex.nrg.player.activity.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.activity.NrgActivity;
import com.galrovex.nrg.player.activity.PlaybackActivity;
import com.galrovex.nrg.player.ads.AdManager;
import com.galrovex.nrg.player.db.ColorPresetContract;
import com.galrovex.nrg.player.ui.SelectionMenu;
import com.galrovex.nrg.player.ui.DialogFactory;
import com.galrovex.nrg.player.ui.dialog.ActionListener;
import com.galrovex.nrg.player.ui.dialog.ConfirmDialog;
import com.galrovex.nrg.player.ui.dialog.ContextMenu;
import com.galrovex.nrg.player.ui.dialog.InputConfirmListener;
import com.galrovex.nrg.player.ui.dialog.InputDialog;
import com.galrovex.nrg.player.ui.dialog.ProgressDialog;
import com.galrovex.nrg.player.ui.crop.CropImageActivity;
import com.galrovex.nrg.player.utils.ActivityStyler;
import com.galrovex.nrg.player.utils.Analytics;
import com.galrovex.nrg.player.utils.ConnectivityChecker;
import com.galrovex.nrg.player.utils.ListViewStyler;
import com.galrovex.nrg.player.utils.StorageUtils;
import com.galrovex.nrg.skins.SkinManager;
import com.galrovex.nrg.skins.utils.ImageUtils;

import java.io.File;
import java.util.ArrayList;

public class SettingsColorsActivity extends NrgActivity {

    /**
     * Loaded at the start of onCreate, before any inflate or getId call on it.
     */
    SkinManager skinHelper = new SkinManager();
    /**
     * -1 means no preset is selected; savePreset stores it, and because bindViews only loads ids
     * above 0, a stored -1 or 0 shows the presets label on the next start.
     */
    int selectedPresetId = -1;
    SelectionMenu presetMenu;
    /**
     * Repeat mode for the next background import; reset to false for each cropped image and set by
     * the dialog's option listener.
     */
    boolean repeatBackground;
    private View saveButton;
    private View uiElements;
    private View neutralFont;
    private View colorListBackground;
    private View neutralFontSampleTitle;
    private View neutralFontSampleArtist;
    private View neutralFontBackgroundSample;
    private View uiElementsSample;
    private View uiElementsSamplePrevious;
    private View uiElementsSampleNext;
    private View colorListBackgroundSample;
    /**
     * Label shown on the preset button when no preset is selected; read in initResources.
     */
    private String presetsTitle;
    Button colorPresetButton;
    private ViewGroup adContainer;
    private View adView;
    private View titleBackLayout;

    /**
     * Resolves a content URI to the file path in the media DATA column; returns null when the
     * query gives no cursor or no rows. getColumnIndexOrThrow throws IllegalArgumentException when
     * that column is absent.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            String res = null;
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                res = cursor.getString(column_index);
            }
            cursor.close();
            return res;
        }
        return null;
    }

    /**
     * Shows the progress dialog on the calling thread, so call it from the UI thread; the provider
     * work runs on a new thread, and the callback, if given, is invoked back on the UI thread
     * before the dialog closes.
     */
    public static void importBackgroundImage(final Activity activity, final String path,
                                             final boolean repeat, final ActionListener callback) {
        final ProgressDialog progressDialog = DialogFactory.createProgressDialog(activity, R.string.please_wait, "");
        progressDialog.show();
        new Thread(new SettingsColorsActivity$5(path, activity, repeat, callback, progressDialog)).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        skinHelper.load(getApplicationContext());
        // requestWindowFeature must come before setContentView, or Android throws because content
        // was already added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        ActivityStyler.prepareWindow(this);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(skinHelper.inflate("settings_colors", null));
        skinHelper.applySkin(findViewById(skinHelper.getId("top")));

        Analytics.initTrace(this, getResources().getString(R.string.trace_url),
                getResources().getString(R.string.trace_verification_code));

        // initResources runs first because bindViews may call resetPreset, which shows
        // presetsTitle.
        initResources();
        bindViews();

        // An ad view is added only on a fresh start with no saved state, when isConnected()
        // returns false and the skin layout has a with_ads container.
        if (!ConnectivityChecker.isConnected() && adContainer != null) {
            if (savedInstanceState == null) {
                adView = AdManager.createAdView(this, "background-colors");
                if (adView != null)
                    adContainer.addView(adView);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Background bitmaps are released while the views still exist, before the superclass
        // teardown.
        recycleBackground();
        super.onDestroy();
    }

    private void recycleBackground() {
        skinHelper.recycleBackground(findViewById(skinHelper.getId("top")));
        System.gc();
    }

    private void initResources() {
        Resources res = getResources();
        presetsTitle = res.getString(R.string.presets);

        ActivityStyler.applySettings(this);
    }

    private void bindViews() {
        // Views are found by name through skinHelper.getId, so every name used here must exist in
        // the skin layout or the calls on the result throw NullPointerException.
        Typeface font = skinHelper.getTypeface("neuropol.ttf");
        TextView titleView = (TextView) findViewById(skinHelper.getId("activity_title"));
        titleView.setTypeface(font);
        titleView.setText(skinHelper.getString("colors"));
        adContainer = (ViewGroup) findViewById(skinHelper.getId("with_ads"));
        titleBackLayout = findViewById(skinHelper.getId("activity_title_back_layout"));
        titleBackLayout.setOnClickListener(new SettingsColorsActivity$1(this));
        colorListBackground = findViewById(skinHelper.getId("color_list_background"));
        colorListBackgroundSample = findViewById(skinHelper.getId("color_list_background_sample"));
        neutralFont = findViewById(skinHelper.getId("neutral_font"));
        neutralFontSampleTitle = findViewById(skinHelper.getId("neutral_font_sample_title"));
        neutralFontSampleArtist = findViewById(skinHelper.getId("neutral_font_sample_artist"));
        neutralFontBackgroundSample = findViewById(skinHelper.getId("neutral_font_background_sample"));
        uiElements = findViewById(skinHelper.getId("ui_elements"));
        uiElementsSample = findViewById(skinHelper.getId("ui_elements_sample"));
        uiElementsSamplePrevious = findViewById(skinHelper.getId("ui_elements_sample_previous"));
        uiElementsSampleNext = findViewById(skinHelper.getId("ui_elements_sample_next"));
        colorPresetButton = (Button) findViewById(skinHelper.getId("color_preset"));
        saveButton = findViewById(skinHelper.getId("save"));

        colorListBackground.setOnClickListener(new SettingsColorsActivity$6(this));

        neutralFont.setOnClickListener(new SettingsColorsActivity$7(this));

        uiElements.setOnClickListener(new SettingsColorsActivity$8(this));

        saveButton.setOnClickListener(new SettingsColorsActivity$9(this));

        colorPresetButton.setOnClickListener(new SettingsColorsActivity$10(this));

        findViewById(skinHelper.getId("texture_activity_background"))
                .setOnClickListener(new SettingsColorsActivity$11(this));

        // The preset id defaults to 1 when none was saved; ids above 0 load the title from the
        // provider, anything else shows the presets label with id -1.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int preset = prefs.getInt("color preset", 1);

        if (preset > 0) {
            loadPresetName(preset);
        } else {
            resetPreset();
        }

        ListViewStyler.apply(this, prefs);
    }

    /**
     * Reapplies the skin to the whole tree, then invalidates the sample views so they redraw with
     * the colors now in effect.
     */
    public void refreshViews() {
        skinHelper.applySkin(findViewById(skinHelper.getId("top")));
        colorListBackgroundSample.invalidate();
        neutralFontBackgroundSample.invalidate();
        neutralFontSampleTitle.invalidate();
        neutralFontSampleArtist.invalidate();
        uiElementsSample.invalidate();
        uiElementsSamplePrevious.invalidate();
        uiElementsSampleNext.invalidate();
        saveButton.invalidate();
        colorPresetButton.invalidate();
    }

    /**
     * Builds the repeat-mode chooser shown after cropping: input field hidden, prompt asks about
     * repeating, positive button selects; listeners are attached by the caller.
     */
    private InputConfirmListener createBackgroundDialog() {
        InputConfirmListener dlg = new InputConfirmListener(this);
        dlg.setPrompt(R.string.repeat);
        dlg.setInputVisibility(View.GONE);
        dlg.setPositiveButton(R.string.select);
        return dlg;
    }

    /**
     * Creates a fresh menu and its listener on each call but does not show it; the caller shows
     * presetMenu afterwards.
     */
    final void showPresetMenu() {
        presetMenu = new SelectionMenu(this);

        ActionListener menuHandler = new SettingsColorsActivity$2(this);
        presetMenu.setActionListener(menuHandler);
    }

    /**
     * The id goes into the selection as text; when no row matches, the button text and
     * selectedPresetId stay unchanged, so loadPresetName(0) has an effect only if a row with _id 0
     * exists.
     */
    private void loadPresetName(int id) {
        Cursor c = getContentResolver().query(ColorPresetContract.CONTENT_URI,
                new String[]{"title"}, "_id = " + id, null, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            setPresetName(id, c.getString(0));
        }
        c.close();
    }

    private void setPresetName(int id, String name) {
        selectedPresetId = id;
        colorPresetButton.setText(name);
    }

    /**
     * Expects a preset with this exact title; with no match, getInt on the empty cursor throws.
     */
    private void selectPresetByTitle(String title) {
        Cursor c = getContentResolver().query(ColorPresetContract.CONTENT_URI,
                new String[]{"_id"}, "title = ?", new String[]{title}, null);
        c.moveToFirst();
        int id = c.getInt(0);
        c.close();
        applyPreset(id);
    }

    /**
     * Applies the preset's colors through the skin manager, then syncs the button label and
     * selectedPresetId from the provider.
     */
    final void applyPreset(int presetId) {
        skinHelper.applyColorPreset(getApplicationContext(), presetId);
        loadPresetName(presetId);
    }

    final void openPlayer() {
        startActivity(new Intent(this, PlaybackActivity.class));
        finish();
    }

    /**
     * Uses presetsTitle, so initResources must already have run.
     */
    final void resetPreset() {
        selectedPresetId = -1;
        colorPresetButton.setText(presetsTitle);
    }

    /**
     * commit writes synchronously, so the id is stored before the pause completes.
     */
    private void savePreset() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("color preset", selectedPresetId);
        editor.commit();
    }

    /**
     * Applies preset 0, reloads the skin so its colors are read again, then flips the ui color key
     * to false and back to true.
     */
    final void resetColors() {
        applyPreset(0);
        skinHelper.load(getApplicationContext());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Two commits make the key change twice, so any registered
        // OnSharedPreferenceChangeListener is notified even when the value was already true.
        prefs.edit().putBoolean(getResources().getString(R.string.ui_color_pref), false).commit();
        prefs.edit().putBoolean(getResources().getString(R.string.ui_color_pref), true).commit();
    }

    final void showSavePresetDialog() {
        OnInputConfirmed inputHandler = new OnInputConfirmed(this);
        OnOverwriteConfirmed confirmHandler = new OnOverwriteConfirmed(this);

        final InputDialog saveDialog = new SettingsColorsActivity$3(this, this, true);
        saveDialog.setTitle(R.string.save);
        saveDialog.setPrompt(R.string.dlg_msg_input_title);
        saveDialog.setActionListener(inputHandler);

        // find the first free default preset name
        String defaultPresetName = getResources().getString(R.string.default_preset_name);
        // If D is the default name and titles "D 1" and "D 2" exist, the loop closes each cursor
        // in turn and stops at i = 3, offering "D 3".
        int i = 1;
        Cursor c = getContentResolver().query(ColorPresetContract.CONTENT_URI,
                new String[]{"_id"}, "title = ?",
                new String[]{defaultPresetName + " " + i}, null);
        while (c.getCount() > 0) {
            i++;
            c.close();
            c = getContentResolver().query(ColorPresetContract.CONTENT_URI,
                    new String[]{"_id"}, "title = ?",
                    new String[]{defaultPresetName + " " + i}, null);
        }
        c.close();

        saveDialog.setInputText(defaultPresetName + " " + i);

        final ConfirmDialog overwriteDialog = new ConfirmDialog(this);
        overwriteDialog.setTitle(R.string.overwrite);
        overwriteDialog.setMessage(R.string.overwrite_question);
        overwriteDialog.setPositiveButton(R.string.overwrite);
        overwriteDialog.setNegativeButton(R.string.cancel);
        overwriteDialog.setActionListener(confirmHandler);

        ArrayList<String> colorPresetTitles = new ArrayList<String>();
        // Only user presets, whose immutable column holds 'false', are offered for overwriting.
        c = getContentResolver().query(ColorPresetContract.CONTENT_URI,
                new String[]{"title"}, "immutable = 'false'", null, null);
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            colorPresetTitles.add(c.getString(0));
        }
        c.close();

        final String presetTitle = getResources().getString(R.string.create_new);
        // Item 0 is the create new label, followed by each user title in single quotes; with user
        // presets A and B the items are create new, 'A', 'B'.
        String[] items = new String[colorPresetTitles.size() + 1];
        items[0] = presetTitle;
        int n = 1;
        for (String title : colorPresetTitles) {
            items[n] = '\'' + title + '\'';
            n++;
        }
        // With no user presets there is nothing to overwrite, so the save dialog opens directly.
        if (items.length > 1) {
            final ContextMenu menu = new ContextMenu(SettingsColorsActivity.this);
            menu.setTitle(R.string.presets);
            menu.setItems(items);
            menu.setActionListener(new SettingsColorsActivity$4(this, presetTitle, saveDialog, overwriteDialog));
            menu.show();
        } else {
            saveDialog.show();
        }
    }

    /**
     * The crop result comes back on request 102 with the image-path extra, which onActivityResult
     * then moves into the backgrounds directory.
     */
    public void cropImage(String imagePath) {
        Intent cropIntent = new Intent(this, CropImageActivity.class);
        cropIntent.putExtra("image-path", imagePath);
        cropIntent.putExtra("scale", true);
        cropIntent.putExtra("aspectX", 0);
        cropIntent.putExtra("aspectY", 0);
        startActivityForResult(cropIntent, 102);
    }

    @Override
    public void finish() {
        Intent i = this.getIntent();
        if (i != null) {
            boolean showWelcome = i.getBooleanExtra("welcome", false);
            if (showWelcome) {
                startActivity(new Intent(this, PlaybackActivity.class));
            }
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 103 from a child sets the same result and finishes; the switch below still runs
        // afterwards, since there is no return here.
        if (resultCode == 103) {
            setResult(103);
            finish();
        }

        switch (requestCode) {
            // 101: an image chosen from the gallery; its URI is resolved to a file path and sent
            // to the crop screen, or a toast is shown when no path is found.
            case 101:
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    Uri uri = data.getData();
                    String path = getRealPathFromUri(getApplicationContext(), uri);
                    if (path != null) {
                        cropImage(path);
                    } else {
                        Toast.makeText(this, R.string.cant_open, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // 102: the cropped file is renamed into the backgrounds directory as background_ plus
            // the current milliseconds and .png, so each import gets its own name.
            case 102:
                if (resultCode == RESULT_OK) {
                    String path = data.getStringExtra("image-path");
                    if (path != null) {
                        File tmp = new File(path);
                        File newPath = new File(StorageUtils.getBackgroundsDir(getApplicationContext()),
                                "background_" + System.currentTimeMillis() + ".png");
                        tmp.renameTo(newPath);
                        path = newPath.getPath();
                        // Each import starts in full-screen mode until the option listener changes
                        // it.
                        repeatBackground = false;

                        InputConfirmListener dialog = createBackgroundDialog();
                        dialog.setText(new File(path).getName());

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The preview is decoded downsampled, with the sample size computed
                        // against a 1024 limit, to keep the bitmap small.
                        options.inSampleSize = ImageUtils.calculateSampleSize(
                                getWindow().getDecorView(), path, 1024);

                        dialog.setImage(BitmapFactory.decodeFile(path, options));
                        dialog.show();

                        // Listeners are attached after show; a selection imports the image with
                        // the current repeat mode.
                        dialog.setActionListener(new SettingsColorsActivity$12(this, path));

                        dialog.setOptionListener(new SettingsColorsActivity$13(this));
                    }
                }
                break;
            // Other request codes, including 0 from the color pickers: result 123 resets colors
            // and the preset and redraws.
            default:
                switch (resultCode) {
                    case 123:
                        resetColors();
                        resetPreset();
                        refreshViews();
                        return;
                    default:
                        return;
                }
        }
    }

    @Override
    public void onPause() {
        // Saves the selected preset id before the superclass pause.
        savePreset();
        if (adView != null) {
            AdManager.pause(adView);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            AdManager.resume(adView);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When the skin changed while the screen was away, the preset label is cleared and the
        // skin and preset 0 are applied again.
        if (skinHelper.isChanged()) {
            this.resetPreset();
            skinHelper.applySkin(findViewById(skinHelper.getId("top")));
            this.applyPreset(0);
        }
    }

    /**
     * Analytics label for a preset: ids above 6 give "user" and others their number, so 4 gives
     * "4" and 7 gives "user".
     */
    protected String getPresetLabel(int id) {
        if (id > 6)
            return "user";
        return String.valueOf(id);
    }
}
