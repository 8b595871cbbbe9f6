/*
 * Lets the user restyle the player: pick a colour preset, edit three colours in
 * ColorPickerActivity, choose or import a background image, and save the current colours as a
 * named preset. The skin layout comes in two variants: with a float button, presets and saving go
 * through a FloatMenu; without one, a preset button and a save button are used instead, and each
 * selection update checks colorPresetButton for null to choose which widgets to touch. The shared
 * field presetIndex tracks the current preset; onPause writes it to preferences and onCreate reads
 * it back. Preset and database work runs on worker threads that post view updates through
 * runOnUiThread, and an imported image goes pick, crop, move into cover storage, confirm,
 * savePresetRecord, then applyBackgroundFlow.
 */
package com.galrovex.nrg.player.settings.theme.color.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.ads.AdManager;
import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.analytics.Analytics2;
import com.galrovex.nrg.player.license.License;
import com.galrovex.nrg.player.playback.ui.main.view.PlaybackActivity;
import com.galrovex.nrg.player.settings.theme.color.adapters.ColorPresetAdapterFactory;
import com.galrovex.nrg.player.settings.theme.crop.CropImageActivity;
import com.galrovex.nrg.player.settings.ui.dialogs.BackgroundThemeDialog;
import com.galrovex.nrg.player.settings.ui.dialogs.ColorPresetDialog;
import com.galrovex.nrg.player.utils.AndroidUtils;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.activity.NrgActivity;
import com.galrovex.nrg.player.utils.db.CoverStorage;
import com.galrovex.nrg.player.utils.db.MusicContract;
import com.galrovex.nrg.player.utils.ui.ProgressDialogs;
import com.galrovex.nrg.player.utils.ui.UiUtils;
import com.galrovex.nrg.player.utils.ui.adapter.CursorListAdapter;
import com.galrovex.nrg.player.utils.ui.dialog.CheckBoxDialog;
import com.galrovex.nrg.player.utils.ui.dialog.DialogCallback;
import com.galrovex.nrg.player.utils.ui.dialog.InputDialog;
import com.galrovex.nrg.player.utils.ui.dialog.ListDialog;
import com.galrovex.nrg.player.utils.ui.dialog.MessageDialog;
import com.galrovex.nrg.player.utils.ui.dialog.SpinnerDialog;
import com.galrovex.nrg.player.utils.ui.popup.BasePopup;
import com.galrovex.nrg.player.utils.ui.popup.FloatMenu;
import com.galrovex.nrg.skins.SkinController;
import com.galrovex.nrg.skins.presets.PresetStore;
import com.galrovex.nrg.skins.presets.SkinEntry;
import com.galrovex.nrg.skins.utils.Callback;
import com.galrovex.nrg.skins.utils.ImageUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements SkinControllerOwner by handing out skinHelper from getController, so code holding
 * this activity can reach the same skin state it uses.
 */
public class SettingsColorsActivity
    extends NrgActivity
    implements SkinController.SkinControllerOwner {

  /**
   * Запоминается выделенный элемент(тема) в меню, по закрытию активити
   * это значение пишется в реестр
   */
  private int presetIndex = -1;

  /**
   * Background theme view in which ads are inserted
   */
  private ViewGroup adContainer;

  /**
   * Ad view - non null if ads are showed
   */
  private View adView;

  /**
   * Request code for the image pick step; CROP_IMAGE follows it, while the colour pickers use
   * request code 0, which falls into the default branch of onActivityResult.
   */
  private static final int SELECT_PICTURE = 101;

  private static final int CROP_IMAGE = 102;

  /**
   * Reset to false before the repeat dialog opens, changed by that dialog's checkbox listener, and
   * read when the user confirms saving the background.
   */
  private boolean repeatBackground;

  /**
   * presetsLabel is the preset button text when nothing is selected; colorsTitle is the base
   * title, shown as "Colors (name)" in the float-menu layout once a preset is selected.
   */
  private String presetsLabel, colorsTitle;

  /**
   * The sample views are only invalidated in refreshViews, and the three row views get colour
   * picker click listeners; floatButton being non-null selects the float-menu layout, and
   * saveButton is assigned only in the other one.
   */
  private View colorListBackground, colorListBackgroundTitle, colorListBackgroundDesc,
      colorListBackgroundSample, neutralFont,
      neutralFontTitle, neutralFontDesc, neutralFontSampleTitle,
      neutralFontSampleArtist, neutralFontBackgroundSample, uiElements,
      uiElementsTitle, uiElementsDesc, uiElementsSample, uiElementsSamplePrevious,
      uiElementsSampleNext, floatButton, saveButton;

  private Button colorPresetButton;

  /**
   * Inflates the skinned layout, resolves view ids by name and supplies the typeface;
   * reloadPreferences and the preset worker thread initialise it again.
   */
  SkinController skinHelper = new SkinController();
  /**
   * Assigned in onCreate; the local variable of the same name created later in onCreate is used
   * only for verifyColors.
   */
  PresetStore presetStore;

  /**
   * Created anew on each preset button click; floatMenu stays null in the button layout, which is
   * why closeFloatMenu and reloadPresetCursor check it for null.
   */
  ColorPresetDialog themeDialog;
  BasePopup floatMenu;

  private TextView activityTitle;
  private View titleBackLayout;

  /*
   * | (non-Javadoc)
   * | 
   * | @see com.galrovex.nrg.player.utils.activity.NrgActivity#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The skin controller has to be initialised before inflateLayout and any getIdResource call,
    // since every view id below is resolved through it by name.
    skinHelper.initWithUiPackage(getApplicationContext(), null);
    presetStore = PresetStore.create(this);
    setContentView(skinHelper.inflateLayout("settings_colors"));
    skinHelper.applyBackground(findViewById(skinHelper.getIdResource("top")));

    presetsLabel = getResources().getString(R.string.presets);

    AndroidUtils.applySavedOrientation(this);

    // The assignment inside the condition picks the layout variant: a float button means the float
    // menu drives preset choice and saving.
    if ((floatButton = findViewById(skinHelper.getIdResource("float_button"))) != null) {
      floatMenu = FloatMenu.create(this, skinHelper,
          ColorPresetAdapterFactory.createPresetAdapter(this, skinHelper, "float_menu_item"),
          createFloatMenuListener(), new DialogCallback() {
            @Override
            public boolean onConfirm(String arg) {
              // The save entry of the float menu starts the same save flow as the save button of
              // the other layout.
              showOverwriteFlow();
              return false;
            }

            @Override
            public boolean onReject(String arg) {
              return false;
            }
          }, R.string.save_colors);

      floatButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          floatMenu.showIfHidden();
        }
      });
    }

    // Button layout: colorPresetButton and saveButton are expected to exist here, because later
    // code uses them whenever floatButton is null.
    if (floatButton == null) {
      colorPresetButton = (Button) findViewById(skinHelper.getIdResource("color_preset"));
      saveButton = findViewById(skinHelper.getIdResource("save"));

      saveButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showOverwriteFlow();
        }
      });

      colorPresetButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // A new dialog per click, using the same listener as the float menu, so picking a preset
          // behaves the same in both layouts.
          themeDialog = new ColorPresetDialog(SettingsColorsActivity.this);
          themeDialog.setListener(createFloatMenuListener());
          themeDialog.show2();
        }
      });
    }

    Typeface customFont = skinHelper.getTypeface("neuropol.ttf");
    colorsTitle = getResources().getString(R.string.colors);

    activityTitle = (TextView) findViewById(skinHelper.getIdResource("activity_title"));
    activityTitle.setTypeface(customFont);
    activityTitle.setText(colorsTitle);

    titleBackLayout = findViewById(skinHelper.getIdResource("activity_title_back_layout"));
    titleBackLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Result code 103 closes the screen; onActivityResult forwards a 103 from a child activity
        // the same way, so a chain of screens closes together.
        setResult(103);
        finish();
      }
    });

    adContainer = (ViewGroup) findViewById(skinHelper.getIdResource("with_ads"));
    colorListBackground = findViewById(skinHelper.getIdResource("color_list_background"));
    colorListBackgroundTitle = findViewById(skinHelper.getIdResource("color_list_background_title"));
    colorListBackgroundDesc = findViewById(skinHelper.getIdResource("color_list_background_desc"));
    colorListBackgroundSample = findViewById(skinHelper.getIdResource("color_list_background_sample"));
    neutralFont = findViewById(skinHelper.getIdResource("neutral_font"));
    neutralFontTitle = findViewById(skinHelper.getIdResource("neutral_font_title"));
    neutralFontDesc = findViewById(skinHelper.getIdResource("neutral_font_desc"));
    neutralFontSampleTitle = findViewById(skinHelper.getIdResource("neutral_font_sample_title"));
    neutralFontSampleArtist = findViewById(skinHelper.getIdResource("neutral_font_sample_artist"));
    neutralFontBackgroundSample = findViewById(skinHelper.getIdResource("neutral_font_background_sample"));
    uiElements = findViewById(skinHelper.getIdResource("ui_elements"));
    uiElementsTitle = findViewById(skinHelper.getIdResource("ui_elements_title"));
    uiElementsDesc = findViewById(skinHelper.getIdResource("ui_elements_desc"));
    uiElementsSample = findViewById(skinHelper.getIdResource("ui_elements_sample"));
    uiElementsSamplePrevious = findViewById(skinHelper.getIdResource("ui_elements_sample_previous"));
    uiElementsSampleNext = findViewById(skinHelper.getIdResource("ui_elements_sample_next"));

    colorListBackground.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Each row opens the picker with the current colour and a type code: 0 for primary, 2 for
        // secondary, 1 for tertiary. All use request code 0, so the result is handled in the
        // default branch.
        Intent colorPickerIntent = new Intent(SettingsColorsActivity.this,
            ColorPickerActivity.class);
        colorPickerIntent.putExtra("init color",
            ImageUtils.getPrimaryColor());
        colorPickerIntent.putExtra("color type",
            0);
        startActivityForResult(colorPickerIntent, 0);
      }
    });

    neutralFont.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent colorPickerIntent = new Intent(SettingsColorsActivity.this,
            ColorPickerActivity.class);
        colorPickerIntent.putExtra("init color",
            ImageUtils.getSecondaryColor());
        colorPickerIntent.putExtra("color type",
            2);
        startActivityForResult(colorPickerIntent, 0);
      }
    });

    uiElements.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent colorPickerIntent = new Intent(SettingsColorsActivity.this,
            ColorPickerActivity.class);
        colorPickerIntent.putExtra("init color",
            ImageUtils.getTertiaryColor());
        colorPickerIntent.putExtra("color type",
            1);
        startActivityForResult(colorPickerIntent, 0);
      }
    });

    View backgroundTheme = findViewById(skinHelper.getIdResource("texture_activity_background"));
    backgroundTheme.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        BackgroundThemeDialog backgroundDialog = new BackgroundThemeDialog(
            SettingsColorsActivity.this);
        backgroundDialog.setTitle(R.string.background_theme);
        backgroundDialog.setListener(new DialogCallback() {
          @Override
          public boolean onConfirm(String arg) {
            // A background picked in the dialog is applied by its id through the same path used
            // after importing an image.
            applyBackgroundFlow(arg);
            return true;
          }

          @Override
          public boolean onReject(String arg) {
            return false;
          }
        });

        backgroundDialog.show2();
      }
    });

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    // Defaults to preset 1; a value of 0 or less, such as the -1 that onPause stores after a
    // reset, means no preset and only resets the labels.
    int presetId = preferences.getInt("color preset", 1);

    if (presetId > 0) {
      presetStore.fetchPreset(presetId, new PresetLoadCallback());
    } else {
      resetPresetSelection();
    }

    UiUtils.applyWakeScreenPref(this, preferences);

    PresetStore presetStore = new PresetStore(this);
    // The callback receives a Boolean; when it is false the current presets are saved again
    // through the skin controller, and onDone does nothing.
    presetStore.verifyColors(skinHelper, new Callback() {
      @Override
      public void onResult(Object isCorrect) {
        if (!(Boolean) isCorrect) {
          skinHelper.savePresets();
        }
      }

      @Override
      public void onDone() { }
    });

    // An ad is added only when pro is not unlocked, the container exists and the activity is
    // freshly created; after recreation adView stays null, so onPause and onResume skip AdManager.
    if (!License.isProUnlocked() && adContainer != null && savedInstanceState == null) {
      adView = AdManager.getAdView();
      if (adView != null) {
        adContainer.addView(adView);
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    // There is no return after finish, so the switch below still runs for the same result.
    if (resultCode == 103) {
      setResult(103);
      finish();
    }

    switch (requestCode) {
      case SELECT_PICTURE:
        // The picked content URI is turned into a file path through the MediaStore DATA column; a
        // URI with no such path gets a toast instead of the crop step.
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
          String cropImagePath = getPathFromUri(getApplicationContext(), data.getData());
          if (cropImagePath != null) {
            Intent cropIntent = new Intent(this, CropImageActivity.class);
            cropIntent.putExtra("image-path", cropImagePath);
            cropIntent.putExtra("scale", true);
            cropIntent.putExtra("aspectX", 0);
            cropIntent.putExtra("aspectY", 0);
            startActivityForResult(cropIntent, CROP_IMAGE);
          } else {
            Toast.makeText(this, R.string.cant_open, Toast.LENGTH_LONG).show();
          }
        }
        break;
      case CROP_IMAGE:
        if (resultCode == RESULT_OK) {
          // CropImageActivity returns the path of the cropped file under the same "image-path"
          // extra that it was given.
          String croppedImagePath = data.getStringExtra("image-path");
          if (croppedImagePath != null) {
            File cropFile = new File(croppedImagePath);
            // The cropped file is moved into the cover storage directory under a name holding the
            // current time in milliseconds, which keeps successive imports from sharing a name.
            File destFile = new File(CoverStorage.getDirectory(getApplicationContext()), "background_"
                + System.currentTimeMillis() + ".png"
            );

            cropFile.renameTo(destFile);

            // From here on savedPath, the destination path, is what the preview, the database
            // record and the background all use.
            final String savedPath = destFile.getPath();
            repeatBackground = false;

            CheckBoxDialog checkBoxDialog = new CheckBoxDialog(this, (byte) 0);
            checkBoxDialog.setCheckBoxTextResource(R.string.repeat);
            checkBoxDialog.setYesText(getString(R.string.save));
            checkBoxDialog.setTitle(new File(savedPath).getName());
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The preview is decoded with a sample size computed from the window's decor view and
            // the file, so a large image is loaded downscaled.
            options.inSampleSize = ImageUtils.calculateSampleSize(getWindow().getDecorView(),
                savedPath);
            checkBoxDialog.setImageBitmap(BitmapFactory.decodeFile(savedPath, options));
            checkBoxDialog.show2();

            checkBoxDialog.setListener(new DialogCallback() {
              @Override
              public boolean onConfirm(String arg) {
                // Confirming stores a background record for the path and repeat flag, then applies
                // it by the id the record returns.
                savePresetRecord(SettingsColorsActivity.this, savedPath, repeatBackground,
                    new DialogCallback() {
                      @Override
                      public boolean onReject(String arg) {
                        return false;
                      }

                      @Override
                      public boolean onConfirm(String arg) {
                        applyBackgroundFlow(arg);
                        return false;
                      }
                    }
                );
                return false;
              }

              @Override
              public boolean onReject(String arg) {
                return false;
              }
            });

            checkBoxDialog.setListener2(new DialogCallback() {
              @Override
              public boolean onConfirm(String arg) {
                // The checkbox state arrives as a string; Boolean.valueOf yields true only for
                // "true", ignoring case, and false for anything else.
                repeatBackground = Boolean.valueOf(arg);
                return false;
              }

              @Override
              public boolean onReject(String arg) {
                return false;
              }
            });
          }
        }
        break;
      default:
        switch (resultCode) {
          // 123 comes back from the colour picker; the colours no longer match a stored preset, so
          // the selection is cleared after reloading, and the views are redrawn with the new
          // colours.
          case 123:
            reloadPreferences();
            resetPresetSelection();
            refreshViews();
            break;
        }
        break;
    }
  }

  /**
   * Returns the DATA column of the first row for the URI, or null when the query returns no cursor
   * or no rows; getColumnIndexOrThrow throws IllegalArgumentException if the column is absent, and
   * the cursor is closed in every case.
   */
  public static String getPathFromUri(Context context, Uri contentUri) {
    String res = null;
    String[] proj = { MediaStore.Images.Media.DATA };
    Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
    if (cursor != null) {
      try {
        int cursorColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        if (cursor.getCount() > 0) {
          cursor.moveToFirst();
          res = cursor.getString(cursorColumnIndex);
        }
      } finally {
        cursor.close();
      }
    }
    return res;
  }

  /*
   * | (non-Javadoc)
   * | 
   * | @see android.app.Activity#onBackPressed()
   */
  @Override
  public void onBackPressed() {
    // Back first closes an open float menu; the normal back handling runs only when there was
    // nothing to close, and an IllegalStateException from it is logged.
    if (!closeFloatMenu()) {
      try {
        super.onBackPressed();
      } catch (IllegalStateException e) {
        Logger.errorWithThrowable("SettingsColors", "Fail to process back command for settings color activity", e);
      }
    }
  }

  private boolean closeFloatMenu() {
    boolean toReturn = false;
    if (floatMenu != null && floatMenu.isShowing()) {
      floatMenu.hideIfShowing();
      toReturn = true;
    }
    return toReturn;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Touches go through FloatMenu.dispatchTouch, and touchDispatcher calls the superclass
    // dispatch, not this override, so passing a touch on does not loop back here.
    return FloatMenu.dispatchTouch(floatMenu, ev, touchDispatcher);
  }

  private FloatMenu.TouchInterceptor touchDispatcher = new FloatMenu.TouchInterceptor() {
    @Override
    public boolean intercept(MotionEvent event) {
      return SettingsColorsActivity.super.dispatchTouchEvent(event);
    }
  };

  /**
   * Shared by the float menu and ColorPresetDialog. onConfirm expects a numeric id: it shows a
   * spinner, stores the id in presetIndex, and on a worker thread initialises the skin, loads the
   * preset colours, reloads preferences and logs an analytics label before updating the views on
   * the UI thread.
   */
  final DialogCallback createFloatMenuListener() {
    return new DialogCallback() {
      @Override
      public boolean onConfirm(final String id) {
        final SpinnerDialog progressDialog = ProgressDialogs.createProgressDialog(SettingsColorsActivity.this, "");
        progressDialog.show2();
        // id must be numeric or Integer.valueOf throws.
        final int selectedIndex = Integer.valueOf(id);
        presetIndex = selectedIndex;
        new Thread(new Runnable() {
          @Override
          public void run() {
            // Runs on a worker thread. View updates are posted back through runOnUiThread.
            skinHelper.init(getApplicationContext());
            ImageUtils.initUiColorsInPackages(getApplicationContext(), selectedIndex);
            // This callback may set presetIndex to the loaded entry's id, and the UI update below
            // reads the field, not selectedIndex, so that value is the one highlighted.
            presetStore.applyPreset(0, new PresetLoadCallback());
            final String title = presetStore.getPresetTitle(selectedIndex);

            reloadPreferences();

            String label = presetLabel(selectedIndex);
            Analytics2.start();
            Analytics.logEvent(label);

            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                progressDialog.dismissDialog();
                if (colorPresetButton != null) {
                  colorPresetButton.setText(title);
                } else {
                  ((CursorListAdapter) floatMenu.getAdapter()).setSelectedId(presetIndex);
                  activityTitle.setText(String.format("%1$s (%2$s)", colorsTitle, title));
                }

                refreshViews();
              }
            });
          }
        }).start();

        return true;
      }

      @Override
      public boolean onReject(String id) {
        // When the rejected id is the currently selected preset, the selection is cleared,
        // resetting labels and the stored index.
        if (Integer.parseInt(id) == presetIndex) {
          resetPresetSelection();
        }
        return false;
      }
    };
  }

  /**
   * Indices up to 8 are logged as themselves and higher ones as "user": 3 gives "3" and 12 gives
   * "user", the same threshold applyBackgroundFlow uses for backgrounds.
   */
  protected static String presetLabel(int presetIndex) {
    return presetIndex > 8 ? "user" : String.valueOf(presetIndex);
  }

  final void resetPresetSelection() {
    // -1 means no preset; onPause stores it, and the next onCreate then skips loading a preset. In
    // the float layout, entry id 0 is highlighted instead.
    presetIndex = -1;
    if (colorPresetButton != null) {
      colorPresetButton.setText(presetsLabel);
    } else {
      ((CursorListAdapter) floatMenu.getAdapter()).setSelectedId(0);
      activityTitle.setText(colorsTitle);
    }
  }

  public final void refreshViews() {
    // The background is applied again and each sample view is invalidated, so they redraw with the
    // colours now loaded; only the widgets of the active layout variant are touched.
    skinHelper.applyBackground(findViewById(skinHelper.getIdResource("top")));

    colorListBackgroundTitle.invalidate();
    colorListBackgroundDesc.invalidate();
    colorListBackgroundSample.invalidate();
    neutralFontTitle.invalidate();
    neutralFontDesc.invalidate();
    neutralFontBackgroundSample.invalidate();
    neutralFontSampleTitle.invalidate();
    neutralFontSampleArtist.invalidate();
    uiElementsTitle.invalidate();
    uiElementsDesc.invalidate();
    uiElementsSample.invalidate();
    uiElementsSamplePrevious.invalidate();
    uiElementsSampleNext.invalidate();

    if (floatButton != null) {
      floatButton.invalidate();
    } else {
      saveButton.invalidate();
      colorPresetButton.invalidate();
    }
  }

  /**
   * When activity is paused the selected preset is written into preferences
   */
  @Override
  public void onPause() {
    final SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(
        getApplicationContext()).edit();
    // commit writes synchronously, so the stored selection is in place before the activity pauses;
    // -1 is stored when no preset is selected.
    ed.putInt("color preset", presetIndex);
    ed.commit();

    if (adView != null) {
      AdManager.onPause();
    }

    super.onPause();
  }

  @Override
  public void onStop() {
    // The float menu is closed so it is not left open over a stopped activity.
    closeFloatMenu();
    super.onStop();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // When the skin reports a changed background, the preset selection no longer matches, so it is
    // cleared, the background is redrawn and the stored colours are loaded again.
    if (skinHelper.isBackgroundChanged()) {
      resetPresetSelection();
      skinHelper.applyBackground(findViewById(skinHelper.getIdResource("top")));
      presetStore.applyPreset(0, new PresetLoadCallback());
    }
  }

  @Override
  protected void onDestroy() {
    findViewById(skinHelper.getIdResource("top"));
    SkinController.prepare();
    System.gc();
    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();

    if (adView != null) {
      AdManager.onResume();
    }
  }

  /**
   * Listener for overwriting an existing preset: the argument is a preset title, which is loaded
   * by title before the playback screen opens with "not fresh launch" and this screen finishes.
   */
  private class PresetNameListener
      implements DialogCallback {

    @Override
    public boolean onConfirm(String arg) {
      presetStore.loadPresetByTitle(arg, new PresetLoadCallback());
      Intent intent = new Intent(SettingsColorsActivity.this, PlaybackActivity.class);
      intent.putExtra("not fresh launch", true);
      startActivity(intent);
      finish();
      return true;
    }

    @Override
    public boolean onReject(String arg) {
      return false;
    }
  }

  /**
   * Listener for the name input dialog: onConfirm creates a new preset from the typed name and
   * selects it, while onReject receives a title and builds the overwrite question for it.
   */
  private final class PresetPickListener
      extends PresetNameListener {

    @Override
    public boolean onConfirm(String arg) {
      // createPreset returns the new preset's index, which becomes the selection and, in the float
      // layout, the highlighted entry.
      presetIndex = presetStore.createPreset(arg);
      if (colorPresetButton != null) {
        colorPresetButton.setText(arg);
      } else {
        ((CursorListAdapter) floatMenu.getAdapter()).setSelectedId(presetIndex);
        activityTitle.setText(String.format("%1$s (%2$s)", colorsTitle, arg));
      }
      Intent intent = new Intent(SettingsColorsActivity.this, PlaybackActivity.class);
      intent.putExtra("not fresh launch", true);
      startActivity(intent);
      finish();
      // finish only schedules closing, so the preset list cursor is still refreshed after it.
      reloadPresetCursor();
      return true;
    }

    @Override
    public boolean onReject(final String title) {
      MessageDialog overwriteDialog = new MessageDialog(SettingsColorsActivity.this);
      overwriteDialog.setTitle(R.string.overwrite);
      overwriteDialog.setMessageResource(R.string.overwrite_question);
      overwriteDialog.setYesTextResource(R.string.overwrite);
      overwriteDialog.setNoTextResource(R.string.cancel);
      overwriteDialog.setListener(new DialogCallback() {
        @Override
        public boolean onConfirm(String arg) {
          // Confirming the overwrite loads the preset by the given title, then opens playback and
          // finishes, the same steps as PresetNameListener.
          presetStore.loadPresetByTitle(title, new PresetLoadCallback());
          Intent intent = new Intent(SettingsColorsActivity.this, PlaybackActivity.class);
          intent.putExtra("not fresh launch", true);
          startActivity(intent);
          finish();
          return true;
        }

        @Override
        public boolean onReject(String arg) {
          return false;
        }
      });
      overwriteDialog.formatMessage(new String[] { title });
      return false;
    }

  }

  /*
   * | (non-Javadoc)
   * | 
   * | @see
   * | com.galrovex.nrg.skins.SkinController.SkinControllerOwner#getController()
   */
  @Override
  public final SkinController getController() {
    return skinHelper;
  }

  private void reloadPreferences() {
    // Reloads colours from the store and re-initialises the skin controller. The boolean key is
    // written false and then true, so its value changes even when it was already true and change
    // listeners on it are notified; it always ends as true.
    presetStore.applyPreset(0, new PresetLoadCallback());

    skinHelper.initWithUiPackage(getApplicationContext(), null);

    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SettingsColorsActivity.this);
    pref.edit().putBoolean(getResources().getString(R.string.ui_color_pref), false).commit();
    pref.edit().putBoolean(getResources().getString(R.string.ui_color_pref), true).commit();
  }

  /**
   * Turns a loaded SkinEntry into the current selection: its id, cast to int, becomes presetIndex,
   * and its title goes on the preset button or into the activity title.
   */
  final class PresetLoadCallback extends Callback {
    @Override
    public void onResult(Object newPrefs) {
      SkinEntry newPreset = (SkinEntry) newPrefs;
      presetIndex = (int) newPreset.getId();
      if (colorPresetButton != null) {
        colorPresetButton.setText(newPreset.getTitle());
      } else {
        ((CursorListAdapter) floatMenu.getAdapter()).setSelectedId(presetIndex);
        activityTitle.setText(String.format("%1$s (%2$s)", colorsTitle, newPreset.getTitle()));
      }
    }
  }

  protected final void reloadPresetCursor() {
    if (floatMenu != null) {
      // Only the float layout has a list to refresh; the adapter receives a fresh cursor of
      // presets in descending order.
      Cursor cursor = PresetStore.queryPresetsDesc(this);
      ((CursorListAdapter) floatMenu.getAdapter()).swapCursor(cursor);
    }
  }

  /**
   * On a worker thread, looks up a background record with the same path and repeat flag, both
   * stored as strings; an existing row gives its _id, otherwise a row is inserted and the id is
   * the last segment of the returned URI. The id reaches callback.onConfirm on the UI thread, and
   * the spinner is dismissed after that.
   */
  public static void savePresetRecord(final Activity activity, final String path, final boolean repeat, final DialogCallback callback) {
    final SpinnerDialog progressDialog = ProgressDialogs.createProgressDialog(activity, "");
    progressDialog.show2();
    new Thread(new Runnable() {
      @Override
      public void run() {
        File file = new File(path);
        String backgroundId;
        Cursor c = activity.getContentResolver().query(
            MusicContract.BackgroundThemes.CONTENT_URI,
            new String[] { "_id", "repeat" },
            "path=? and repeat=?",
            new String[] { path, repeat ? "true" : "false" },
            null
        );

        // No matching row: the file name becomes the title, e.g. a path ending in background_5.png
        // with repeat false gives title "background_5.png" and repeat "false", and the record is
        // marked mutable.
        if (c.getCount() == 0) {
          ContentValues cv = new ContentValues();
          cv.put("title", file.getName());
          cv.put("path", path);
          cv.put("repeat", Boolean.valueOf(repeat).toString());
          cv.put("immutable", Boolean.FALSE.toString());
          backgroundId = activity.getContentResolver().insert(MusicContract.BackgroundThemes.CONTENT_URI, cv).getLastPathSegment();
        } else {
          c.moveToFirst();
          backgroundId = c.getString(0);
        }
        c.close();

        final String result = backgroundId;
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (callback != null) {
              callback.onConfirm(result);
            }
            progressDialog.dismissDialog();
          }
        });
      }
    }).start();
  }

  /**
   * Builds the save flow: an input dialog for a new name, an overwrite dialog, and a list offering
   * "create new" followed by the user preset titles. The list appears only when user presets
   * exist; otherwise the input dialog opens directly.
   */
  void showOverwriteFlow() {
    PresetNameListener pickListener = new PresetPickListener();
    PresetNameListener confirmListener = new PresetNameListener();
    final InputDialog inputDialog = new InputDialog(SettingsColorsActivity.this, true) {
      @Override
      protected boolean validate(String arg) {
        // The input dialog's validation is whether a preset with the typed name already exists.
        return presetStore.presetExists(arg);
      }
    };
    inputDialog.setTitle(R.string.save);
    inputDialog.setMessageResource(R.string.dlg_msg_input_title);
    inputDialog.setListener(pickListener);

    String presetName = getResources().getString(R.string.default_preset_name);
    String candidate;
    int index = 1;
    // Finds the first free default name: if "Name 1" and "Name 2" exist, the loop stops at "Name
    // 3", and index ends one past the number used.
    do {
      candidate = presetName + " " + index;
      index++;
    } while (presetStore.presetExists(candidate));
    inputDialog.setTextAndSelectAll(candidate);

    final MessageDialog overwriteDialog = new MessageDialog(SettingsColorsActivity.this);
    overwriteDialog.setTitle(R.string.overwrite);
    overwriteDialog.setMessageResource(R.string.overwrite_question);
    overwriteDialog.setYesTextResource(R.string.overwrite);
    overwriteDialog.setNoTextResource(R.string.cancel);
    overwriteDialog.setListener(confirmListener);

    ArrayList<String> themes = presetStore.getUserPresetTitles();
    String[] presets = new String[themes.size() + 1];
    final String createNewLabel = presets[0] = getResources().getString(R.string.create_new);
    int prIndex = 1;
    for (String theme : themes) {
      // Titles are wrapped in single quotes for display; the listener strips them again before
      // using the title.
      presets[prIndex] = "'" + theme + "'";
      prIndex++;
    }
    // More than one entry means at least one user preset besides the "create new" item.
    if (presets.length > 1) {
      ListDialog listDialog = new ListDialog(SettingsColorsActivity.this);
      listDialog.setTitle(R.string.presets);
      listDialog.setItems(presets);
      listDialog.setListener(new DialogCallback() {
        @Override
        public boolean onConfirm(String arg) {
          if (arg.equals(createNewLabel)) {
            inputDialog.show2();
          } else {
            // Dropping the first and last characters undoes the quoting, e.g. "'Mine'" becomes
            // "Mine", which is passed as the callback argument and into the message.
            overwriteDialog.setCallbackArg(arg.substring(1, arg.length() - 1));
            overwriteDialog.formatMessage(new String[] { arg.substring(1, arg.length() - 1) });
          }
          return true;
        }

        @Override
        public boolean onReject(String arg) {
          return false;
        }
      });

      listDialog.show2();
    } else {
      inputDialog.show2();
    }
  }

  /**
   * arg must be a numeric background id. The id is logged as an analytics label, the preset
   * selection is cleared because the background no longer matches it, and a worker thread stores
   * the background and reloads the colours before the UI thread redraws the background and
   * dismisses the spinner.
   */
  void applyBackgroundFlow(final String arg) {
    final SpinnerDialog progressDialog = ProgressDialogs.createProgressDialog(SettingsColorsActivity.this, "");
    progressDialog.show2();

    // Background ids above 8 are user-added
    String analyticsLabel = Integer.valueOf(arg) > 8 ? "user" : arg;
    Analytics2.start();
    Analytics.logEvent(analyticsLabel);

    resetPresetSelection();
    new Thread(new Runnable() {
      @Override
      public void run() {
        ImageUtils.applyBackgroundThemeId(getApplicationContext(), arg);
        presetStore.applyPreset(0, new PresetLoadCallback());

        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            skinHelper.applyBackground(findViewById(skinHelper.getIdResource("top")));
            progressDialog.dismissDialog();
          }
        });
      }
    }).start();
  }
}
