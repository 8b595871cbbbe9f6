/*
 * Shows a skinned color-picker screen that edits one of three theme colors, chosen by the "color
 * type" intent extra. A hue picker and a saturation/value picker are custom views driven through
 * reflection. Both report colors into the shared selectedPaint that the preview view draws, and a
 * hue change is also pushed into the saturation/value picker. Accept saves the color through
 * ImageUtils into the slot matching the color type, notifies analytics and finishes with result
 * 123. Back finishes with 103, and Cancel finishes without setting a result. A swatch restores the
 * previously accepted color, and a banner ad is added for non-pro users on first creation.
 */
package com.galrovex.nrg.player.settings.theme.color.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.analytics.AnalyticsNotifier;
import com.galrovex.nrg.player.ads.AdManager;
import com.galrovex.nrg.player.license.License;
import com.galrovex.nrg.player.utils.activity.NrgActivity;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.skins.SkinController;
import com.galrovex.nrg.skins.utils.ImageUtils;

import java.lang.reflect.Method;

public class ColorPickerActivity extends NrgActivity {
	/**
	 * 0 selects the background color, 1 the UI elements color, and any other value the neutral
	 * font color; it picks both the title and the ImageUtils setter used on accept.
	 */
	private int colorType;

	/**
	 * Handed once to the preview view; listeners change its color and invalidate the preview
	 * instead of passing a new paint.
	 */
	private Paint selectedPaint = new Paint();
	private Paint originalPaint = new Paint();
	private View adView;
	private SkinController skinResources = new SkinController();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Инициализируем ресурсы скина интерфейса
		skinResources.initWithUiPackage(getApplicationContext(), null);

		// Устанавливаем разметку диалога, из package интерфейса
		setContentView(skinResources.inflateLayout("color_picker"));

		// Requests a 32-bit RGBA window surface for the color gradients and preview.
		getWindow().setFormat(PixelFormat.RGBA_8888);

		// установить подложку
		skinResources.applyBackground(findViewById(skinResources.getIdResource("top")));

		final Resources res = this.getResources();

		// Установить цвет
		Intent intent = getIntent();
		// Black is used when the caller passes no initial color.
		int currentColor = intent.getIntExtra("init color", Color.BLACK);
		this.colorType = intent.getIntExtra("color type", 0);
		selectedPaint.setColor(currentColor);
		
		Typeface typeface = skinResources.getTypeface("neuropol.ttf");
		String title;
		TextView mTitleText = (TextView) findViewById(skinResources.getIdResource("activity_title"));
		mTitleText.setTypeface(typeface);
		switch (colorType) {
		case 0:
			title = res.getString(R.string.color_list_background);
			break;
		case 1:
            title = res.getString(R.string.ui_elements);
            break;
		default:
			title = res.getString(R.string.neutral_font_color);
			break;
		}
		mTitleText.setText(title);

		// Рекламный баннер
		final ViewGroup with_ads = (ViewGroup) findViewById(skinResources.getIdResource("with_ads"));

		// Кнопка "назад"
		findViewById(skinResources.getIdResource("activity_title_back_layout")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Back reports 103, while Cancel below leaves the activity's default result.
				setResult(103);
				finish();
			}
		});

		final View previewView = findViewById(skinResources.getIdResource("preview_new"));
		applyPaint(previewView, selectedPaint);

		final View satvalPicker = findViewById(skinResources.getIdResource("satval_picker"));
		bindColorChangedListener(satvalPicker, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker passes its color as an int under "color" in a Bundle stored in the
				// view's tag.
				Bundle args = (Bundle) v.getTag();
				selectedPaint.setColor(args.getInt("color"));
				previewView.invalidate();
			}
		});
		applyColor(satvalPicker, selectedPaint.getColor());

		final View huePicker = findViewById(skinResources.getIdResource("hue_picker"));
		bindColorChangedListener(huePicker, new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle args = (Bundle) v.getTag();
				int color = args.getInt("color");
				// A hue pick recolors the saturation/value picker and also becomes the selected
				// color directly.
				applyColor(satvalPicker, color);
				selectedPaint.setColor(color);
				previewView.invalidate();
			}
		});
		applyColor(huePicker, selectedPaint.getColor());

		// Кнопка "Применить".
		Button acceptBtn = (Button) findViewById(skinResources.getIdResource("accept"));
		acceptBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pure black (0xFF000000) is stored as 0xFF050505, so an accepted color is never
				// exactly black.
				if(selectedPaint.getColor() == res.getColor(android.R.color.black) ){
					// Исключение. Цвет полностью черный, заменяем его почти черным
					selectedPaint.setColor(0xFF050505);
				}
				// Remembered as the "old" color, which the previous-color swatch shows next time
				// the picker opens.
				ImageUtils.setOldColor(getApplicationContext(), selectedPaint.getColor());
				int selectedColor = selectedPaint.getColor();
				String paramName;
				switch (colorType) {
				case 0:
					ImageUtils.setPrimaryColor(getApplicationContext(), selectedColor);
					paramName = "background";
					break;
				case 1:
                    ImageUtils.setTertiaryColor(getApplicationContext(), selectedColor);
                    paramName = "ui";
                    break;
                default:
					ImageUtils.setSecondaryColor(getApplicationContext(), selectedColor);
					paramName = "text";
					break;
				}

				AnalyticsNotifier.notifyChanged();
				Analytics.logEvent(paramName);

				// Кидаем результат и выходим
				setResult(123);
				finish();
			}
		});

		// Кнопка "Отмена"
		Button cancelBtn = (Button) findViewById(skinResources.getIdResource("cancel"));
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Кнопка предыдущего цвета
		int oldColor = ImageUtils.getOldColor();
		// A stored 0 counts as no previous color, so the swatch falls back to the color passed in
		// the intent.
		final int previousColor = oldColor != 0 ? oldColor : currentColor;
		originalPaint.setColor(previousColor);
		View previousColorView = findViewById(skinResources.getIdResource("previous_color"));
		applyPaint(previousColorView, originalPaint);
		previousColorView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Restores both pickers and the preview to the remembered color in one step.
				applyColor(satvalPicker, previousColor);
				applyColor(huePicker, previousColor);
				selectedPaint.setColor(previousColor);
				previewView.invalidate();
			}
		});

		// Показываем баннер
		if (!License.isProUnlocked() && with_ads != null && savedInstanceState == null) {
			adView = AdManager.getAdView();
			if(adView != null) {
				with_ads.addView(adView);
			}
		}
	}
	
	/**
	 * Looks up the public method setOnColorChangedListener(OnClickListener) at runtime. If the
	 * view lacks it or the call throws, the error is logged and the screen still opens without
	 * that binding.
	 */
	static private void bindColorChangedListener(View satvalPicker, OnClickListener onClickListener) {
		try {
			Method m = satvalPicker.getClass().getMethod("setOnColorChangedListener", new Class[]{OnClickListener.class});
			m.setAccessible(true);
			m.invoke(satvalPicker, onClickListener);
		} catch (Exception e) {
			Logger.errorWithThrowable("ColorPickerActivity", "Fail set color change litener", e);
		}
	}
	
	/**
	 * Same reflective pattern for a public setColor(int). A failure is logged with the listener
	 * message, and the picker keeps its old color.
	 */
	static private void applyColor(View satvalPicker, int color) {
		try {
			Method m = satvalPicker.getClass().getMethod("setColor", new Class[]{int.class});
			m.setAccessible(true);
			m.invoke(satvalPicker, color);
		} catch (Exception e) {
			Logger.errorWithThrowable("ColorPickerActivity", "Fail set color change litener", e);
		}
	}
	
	/**
	 * Calls a public setPaint(Paint) so the view draws with the given paint. If the view has no
	 * such method, it keeps its own drawing.
	 */
	static private void applyPaint(View v, Paint paint) {
		try {
			Method m = v.getClass().getMethod("setPaint", new Class[]{Paint.class});
			m.setAccessible(true);
			m.invoke(v, paint);
		} catch (Exception e) {
			Logger.errorWithThrowable("ColorPickerActivity", "Fail set color to preview view", e);
		}
	}
	
	@Override
	protected void onDestroy() {
		findViewById(skinResources.getIdResource("top"));
		SkinController.prepare();
		System.gc();

		super.onDestroy();
	}

	/**
	 * Resumes the ad view after activity resume
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Forwards lifecycle to AdManager only when this activity actually added a banner.
		if(adView != null) {
			AdManager.onResume();
		}
	}

	/**
	 * Pauses the ad view before activity pause
	 */
	@Override
	public void onPause() {
		// Ads are paused before the superclass pause, mirroring onResume, which resumes them after
		// super.
		if(adView != null) {
			AdManager.onPause();
		}
		super.onPause();
	}
}
