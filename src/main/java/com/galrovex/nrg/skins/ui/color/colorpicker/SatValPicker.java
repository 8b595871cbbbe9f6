/*
 * Draws a square saturation/value field for the current hue and marks the selected color with a
 * small white circle. A touch picks saturation from x and value from y. setColor keeps the hue and
 * rebuilds the shader, onSizeChanged rebuilds it for the new size, and onDraw derives the marker
 * position from the selected color's HSV. After a touch, the picked color goes into a Bundle under
 * "color", which is set as the view's tag before the listener is called with this view.
 */
package com.galrovex.nrg.skins.ui.color.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SatValPicker extends View implements Picker {

	private OnClickListener listener = null;
	private final Paint colorPaint = new Paint();
	private final Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Changes only through setColor. Touches keep it and pick saturation and value only.
	 */
	private float hue = 0f;

	public SatValPicker(Context context, AttributeSet attrs) {
		super(context, attrs);

		gradientPaint.setStyle(Paint.Style.STROKE);
		gradientPaint.setStrokeWidth(0);

		indicatorPaint.setStyle(Paint.Style.STROKE);
		indicatorPaint.setStrokeWidth(1);
		indicatorPaint.setColor(Color.WHITE);

		// Forces a software layer on API 11 and above, so the composed gradient shader is drawn in
		// software rather than by the hardware renderer.
		if (Build.VERSION.SDK_INT >= 11) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		int smallestDimension = Math.min(measuredWidth, measuredHeight);
		// Always square, sized by the smaller measured side.
		setMeasuredDimension(smallestDimension, smallestDimension);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateShader(w, h);
	}

	private void updateShader(int w, int h) {
		LinearGradient blackGradient = new LinearGradient(0.0f, 0.0f, 0.0f, h, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
		int rgb = Color.HSVToColor(new float[] { hue, 1f, 1f });
		LinearGradient whiteGradient = new LinearGradient(0.0f, 0.0f, w, 0.0f, Color.WHITE, rgb, Shader.TileMode.CLAMP);

		// Multiplying a white-to-black vertical ramp by a white-to-hue horizontal ramp gives white
		// at top left, the pure hue at top right and black along the bottom.
		ComposeShader shaders = new ComposeShader(blackGradient, whiteGradient, PorterDuff.Mode.MULTIPLY);
		gradientPaint.setShader(shaders);
		invalidate();
	}


	@Keep
	@Override
	public void setColor(int color) {
		colorPaint.setColor(color);
		hue = ColorUtils.toHsv(color)[0];
		updateShader(getWidth(), getHeight());
	}

	@Keep
	@Override
	public void setOnColorChangedListener(OnClickListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawPaint(gradientPaint);
		float[] hsv = ColorUtils.toHsv(colorPaint.getColor());
		// Example: in a 200 by 200 view, saturation 0.5 and value 0.25 put the marker at (100,
		// 150).
		float x = getWidth() * hsv[1];
		float y = getHeight() * (1-hsv[2]);

		canvas.drawCircle(x, y, 4, indicatorPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				float sat = event.getX() / getWidth();
				// This is the onDraw mapping inverted. Alpha is fixed at 255 when the color is
				// built.
				float val = 1 - event.getY() / getHeight();

				int rgb = Color.HSVToColor(255, new float[]{hue, sat, val});
				colorPaint.setColor(rgb);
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
}
