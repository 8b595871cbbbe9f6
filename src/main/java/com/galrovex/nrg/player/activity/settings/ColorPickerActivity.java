/*
 * Lets the user pick one of three interface colors, chosen by the "color type" extra, starting
 * from the "init color" extra. The saturation/value and hue picker views are driven through
 * reflection, and each reports a change by passing its listener a view whose tag is a Bundle
 * holding "color". previewPaint holds the working color drawn by the "preview_new" view. Accepting
 * saves that color as the last color and applies it through ImageUtils, while cancelling just
 * finishes. An ad is added on first creation when the device is online.
 */
package com.galrovex.nrg.player.activity.settings;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.ads.AdManager;
import com.galrovex.nrg.player.activity.NrgActivity;
import com.galrovex.nrg.player.utils.ActivityStyler;
import com.galrovex.nrg.player.utils.Analytics;
import com.galrovex.nrg.player.utils.ConnectivityChecker;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.skins.SkinManager;
import com.galrovex.nrg.skins.utils.ImageUtils;

import java.lang.reflect.Method;

public class ColorPickerActivity extends NrgActivity {
	/**
	 * Selects which setting is edited; it is set once from the intent and read by both the title
	 * switch and applySelectedColor.
	 */
	private int colorType;
	/**
	 * The preview view receives this paint through setPaint, so changing its color and
	 * invalidating the view redraws the preview.
	 */
	Paint previewPaint = new Paint();
	private Paint previousPaint = new Paint();
	private Paint currentPaint = new Paint();
	private SkinManager skin = new SkinManager();
	private View adView;
	private ViewGroup adContainer;
	private View backButtonLayout;

	/**
	 * Writes previewPaint's color to the setting that matches colorType, logs an analytics event
	 * labelled with that setting and sets result code 123. Any colorType other than 0 or 1 goes to
	 * the neutral font color.
	 */
	final void applySelectedColor() {
		int color = previewPaint.getColor();
		String SID = "";
		switch (colorType) {
			case 0:
				SID = "list background";
				ImageUtils.setListBackgroundColor(getApplicationContext(), color);
				break;
			case 1:
				SID = "ui elements";
				ImageUtils.setUiElementsColor(getApplicationContext(), color);
				break;
			default:
				SID = "neutral font";
				ImageUtils.setNeutralFontColor(getApplicationContext(), color);
				break;
		}
		Analytics.trackEvent(this, "ColorPickerActivity", "UI color", SID, 0);
		setResult(123);
	}

	final void replaceBlackPaint(Paint p) {
		// Only an exact match with the platform black resource is replaced, using the fixed value
		// shown; every other color passes through unchanged.
		if (p.getColor() == getResources().getColor(android.R.color.black)) p.setColor(-16448251);
	}

	// the picker views are driven through reflection
	private void setPickerColor(View view, int color) {
		try {
			// getMethod finds only public methods, so a view without a public setColor(int) ends
			// in the catch. The error is logged and the view keeps its current color.
			Method m = view.getClass().getMethod("setColor", int.class);
			m.setAccessible(true);
			m.invoke(view, color);
		} catch (Exception e) {
			Logger.error("ColorPickerActivity", "Fail set color change litener", e);
		}
	}

	private void setPreviewPaint(View view, Paint paint) {
		try {
			Method m = view.getClass().getMethod("setPaint", Paint.class);
			m.setAccessible(true);
			m.invoke(view, paint);
		} catch (Exception e) {
			Logger.error("ColorPickerActivity", "Fail set color to preview view", e);
		}
	}

	private void setColorChangedListener(View view, View.OnClickListener listener) {
		try {
			// The parameter type must be exactly View.OnClickListener for getMethod to match.
			Method m = view.getClass().getMethod("setOnColorChangedListener", View.OnClickListener.class);
			m.setAccessible(true);
			m.invoke(view, listener);
		} catch (Exception e) {
			Logger.error("ColorPickerActivity", "Fail set color change litener", e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		skin.init(getApplicationContext());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ActivityStyler.applyWindowStyle(this);
		setContentView(skin.inflate("color_picker", null));
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		skin.applySkin(findViewById(skin.getId("top")));
		final Resources r = getResources();
		Intent intent = getIntent();
		// Without these extras the start color is Color.BLACK and the type is 0, the list
		// background.
		int initColor = intent.getIntExtra("init color", Color.BLACK);
		colorType = intent.getIntExtra("color type", 0);
		previewPaint.setColor(initColor);

		Typeface lcdTypeface = skin.getTypeface("neuropol.ttf");
		TextView title = (TextView) findViewById(skin.getId("activity_title"));
		title.setTypeface(lcdTypeface);
		String _title = "";
		switch (colorType) {
			case 0:
				_title = r.getString(R.string.color_list_background);
				break;
			case 1:
				_title = r.getString(R.string.ui_elements);
				break;
			default:
				_title = r.getString(R.string.neutral_font_color);
				break;
		}
		title.setText(_title);

		adContainer = (ViewGroup) findViewById(skin.getId("with_ads"));

		backButtonLayout = findViewById(skin.getId("activity_title_back_layout"));
		backButtonLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setResult(103);
				finish();
			}
		});

		final View previewNew = findViewById(skin.getId("preview_new"));
		setPreviewPaint(previewNew, previewPaint);

		final View satvalPicker = findViewById(skin.getId("satval_picker"));
		setColorChangedListener(satvalPicker, new View.OnClickListener() {
			public void onClick(View v) {
				Bundle colorChangeInfo = (Bundle) v.getTag();
				// A saturation/value change updates only the preview and leaves the hue picker as
				// it is.
				ColorPickerActivity.this.previewPaint.setColor(colorChangeInfo.getInt("color"));
				previewNew.invalidate();
			}
		});
		setPickerColor(satvalPicker, previewPaint.getColor());

		final View huePicker = findViewById(skin.getId("hue_picker"));
		setColorChangedListener(huePicker, new View.OnClickListener() {
			public void onClick(View v) {
				Bundle colorChangeInfo = (Bundle) v.getTag();
				int color = colorChangeInfo.getInt("color");

				// A hue change is pushed into the saturation/value picker so both show the same
				// color, and the preview is then redrawn.
				setPickerColor(satvalPicker, color);
				ColorPickerActivity.this.previewPaint.setColor(color);
				previewNew.invalidate();
			}
		});
		setPickerColor(huePicker, previewPaint.getColor());

		((Button) findViewById(skin.getId("accept"))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Black is replaced before saving and applying, so both store the replaced value.
				ColorPickerActivity.this.replaceBlackPaint(previewPaint);
				ImageUtils.saveLastColor(getApplicationContext(), previewPaint.getColor());
				applySelectedColor();
				ColorPickerActivity.this.finish();
			}
		});

		((Button) findViewById(skin.getId("cancel"))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ColorPickerActivity.this.finish();
			}
		});

		// A stored last color of 0 counts as none, so the swatch falls back to the initial color;
		// on first use, both swatches therefore start at initColor.
		int previous = ImageUtils.getLastColor();
		if (previous == 0) previous = initColor;
		final int previousColor = previous;
		previousPaint.setColor(previous);
		View previousVeiw = findViewById(skin.getId("previous_color"));
		setPreviewPaint(previousVeiw, previousPaint);
		// Tapping this swatch restores its color in both pickers and the preview without applying
		// it.
		previousVeiw.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setPickerColor(satvalPicker, previousColor);
				setPickerColor(huePicker, previousColor);

				previewPaint.setColor(previousColor);
				previewNew.invalidate();
			}
		});

		if (!ConnectivityChecker.isOffline() && adContainer != null) {
			// savedInstanceState is null only on first creation, so a recreated activity gets no
			// ad and adView stays null.
			if (savedInstanceState == null) {
				adView = AdManager.createAdView(this, "color-picker");
				if (adView != null) adContainer.addView(adView);
			}
		}
	}

	@Override
	protected void onDestroy() {
		skin.unbindDrawables(findViewById(skin.getId("top")));
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (adView != null) AdManager.pause(adView);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) AdManager.resume(adView);
	}
}
