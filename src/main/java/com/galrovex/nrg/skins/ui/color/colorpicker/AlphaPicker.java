/*
 * Draws a horizontal bar that fades the current color from fully opaque at the left edge to fully
 * transparent at the right, with a white rounded marker at the selected alpha, and turns touches
 * on the bar into a new alpha. setColor stores the color and its HSV components and then rebuilds
 * the gradient shader. onSizeChanged also rebuilds the shader for each new size. On each down or
 * move event the picked color goes into a Bundle under "color", which is set as the view's tag
 * before the listener is called with this view.
 */
package com.galrovex.nrg.skins.ui.color.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class AlphaPicker extends View implements Picker {

	private OnClickListener listener = null;
	private final Paint colorPaint = new Paint();
	/**
	 * Hue, saturation and value of the last color passed to setColor. The gradient ends and every
	 * touched color reuse them, so only alpha changes here.
	 */
	private float[] hsv = new float[3];
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AlphaPicker(Context context, AttributeSet attrs) {
		super(context, attrs);

		barPaint.setStyle(Paint.Style.STROKE);
		indicatorPaint.setStrokeWidth(1);
		indicatorPaint.setColor(Color.WHITE);
		indicatorPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateGradient(w, h);
	}

	@Keep
	@Override
	public void setColor(int color) {
		colorPaint.setColor(color);
		hsv = ColorUtils.toHsv(color);
		updateGradient(getWidth(), getHeight());
	}

	private void updateGradient(int width, int height) {
		//запихиваем в начало полоски пикера цвет с alpha 255
		int startAlphaColor = Color.HSVToColor(255, hsv);//цвет, но alpha 255
		int endAlphaColor = Color.HSVToColor(0, hsv);//цвет, но alpha 0
		Shader shader = new LinearGradient(
				0.0f,
				0.0f,
				width,
				0.0f,
				startAlphaColor,
				endAlphaColor,
				Shader.TileMode.CLAMP);
		barPaint.setShader(shader);
		// With the STROKE style, a stroke as wide as the view is tall makes the stroked rectangle
		// in onDraw cover the whole bar, not just its outline.
		barPaint.setStrokeWidth(height);
		invalidate();//уведомление системы, что пора перерисоваться
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
//				here we get 0..1 position of our finger or whatever else is used for pointing
				float position = Math.max(0.0f, Math.min (getWidth(), event.getX()))/getWidth();//валидация
//				now we need to know what int value corresponds to this float position
				int alpha = (int) ((1.0f - position) * 0xFF);
				colorPaint.setColor(Color.HSVToColor(alpha, hsv));
				Bundle bundle = new Bundle();
				bundle.putInt("color", colorPaint.getColor());
				setTag(bundle);
				listener.onClick(this);
				invalidate();
				return true;
			default:
				return false;
		}
	}

	@Keep
	@Override
	public void setOnColorChangedListener(OnClickListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(0.0f, 4.0f, getWidth(), getHeight()-4.0f, barPaint);

		// This inverts the touch mapping: alpha 255 puts the marker at the left edge and alpha 0
		// at the right. Alpha 191 with width 200 lands at about 50.
		float pos = getWidth() * (1 - colorPaint.getAlpha() / 255.0f);
		RectF rect = new RectF();
		rect.left = pos - 4;
		rect.right = pos + 4;
		rect.top = 0;
		rect.bottom = getHeight();
		canvas.drawRoundRect(rect, 4, 4, indicatorPaint);
	}
}
