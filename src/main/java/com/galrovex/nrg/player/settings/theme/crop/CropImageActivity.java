/*
 * Shows a centre crop of the picture passed in, cut to the wanted ratio, and writes it to a PNG in
 * the cache folder when the user saves. All the work happens in onCreate; the two buttons only end
 * the activity with a result, so the caller reads the outcome in onActivityResult.
 */
package com.galrovex.nrg.player.settings.theme.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Crops the picture at "image-path" for use as a background: the centre part with the ratio
 * aspectX:aspectY (the screen's when they are 0), scaled down to the screen when "scale" is set.
 * Save returns RESULT_OK with the cropped file in "image-path"; Discard returns RESULT_CANCELED.
 */
public class CropImageActivity extends Activity {
    /**
     * Holds the cropped, maybe scaled, bitmap from onCreate until the save click compresses it.
     */
    private Bitmap cropped;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image);
        Intent intent = getIntent();
        Bitmap source = BitmapFactory.decodeFile(intent.getStringExtra("image-path"));
        // decodeFile gives null for a missing or unreadable file, so the activity closes at once
        // with a cancelled result.
        if (source == null) {
            Toast.makeText(this, R.string.cant_open, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        DisplayMetrics screen = getResources().getDisplayMetrics();
        int aspectX = intent.getIntExtra("aspectX", 0);
        int aspectY = intent.getIntExtra("aspectY", 0);
        if (aspectX <= 0 || aspectY <= 0) {
            aspectX = screen.widthPixels;
            aspectY = screen.heightPixels;
        }
        int width = source.getWidth();
        // Keeps the full width and derives the height; when that is taller than the picture, the
        // full height is kept instead. Example: a 1000x800 picture and a 1080x1920 screen give
        // height 1777, too tall, so height is 800 and width is 800*1080/1920 = 450, cut from x
        // 275, y 0.
        int height = width * aspectY / aspectX;
        if (height > source.getHeight()) {
            height = source.getHeight();
            width = height * aspectX / aspectY;
        }
        // Math.max keeps both sizes at least 1, as createBitmap refuses a zero width or height.
        cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2,
                Math.max(width, 1), Math.max(height, 1));
        // Only shrinks: a crop no wider than the screen stays as it is, and a wider one is scaled
        // to the screen width with its height in proportion.
        if (intent.getBooleanExtra("scale", false) && cropped.getWidth() > screen.widthPixels) {
            cropped = Bitmap.createScaledBitmap(cropped, screen.widthPixels,
                    Math.max(cropped.getHeight() * screen.widthPixels / cropped.getWidth(), 1), true);
        }
        ((ImageView) findViewById(R.id.image)).setImageBitmap(cropped);

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The time in the name gives each save its own file.
                File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
                    setResult(RESULT_OK, new Intent().putExtra("image-path", file.getPath()));
                } catch (Exception e) {
                    Logger.errorWithThrowable("CropImageActivity", "Fail to save the cropped picture", e);
                    setResult(RESULT_CANCELED);
                }
                finish();
            }
        });
        findViewById(R.id.discard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
