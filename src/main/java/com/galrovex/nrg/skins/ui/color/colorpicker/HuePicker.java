/*
 * Draws a vertical hue bar from a fixed seven-stop gradient and marks the selected hue with a
 * white rounded rectangle. A touch or drag picks a color by interpolating between neighbouring
 * stops. onMeasure makes the view narrow and tall, onSizeChanged builds the gradient for the
 * current height, and onDraw reads the hue back out of the selected color to place the marker.
 * After each touch the picked color is stored in a Bundle under "color" as the view's tag, and the
 * listener is called with this view.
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

public class HuePicker extends View implements Picker {

	private OnClickListener listener = null;
	private final Paint colorPaint = new Paint();
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);


	/**
	 * Seven stops with the first and last equal, so the bar splits into six segments and both ends
	 * show the same color.
	 */
	private final int[] hueColors = new int[]{
			0xFFFF0000, 0xFFFF00FF, 0xFF0000FF,
			0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000
	};

	public HuePicker(Context context, AttributeSet attrs) {
		super(context, attrs);

		barPaint.setStyle(Paint.Style.FILL);
		indicatorPaint.setStrokeWidth(1);
		indicatorPaint.setColor(Color.WHITE);
		indicatorPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		int smallestDimension = Math.min(measuredWidth, measuredHeight);
		// Width becomes the smaller measured side s, and height becomes 4 * (s + 10) - 10 = 4s +
		// 30. For example, 100 by 800 measures as 100 by 430.
		int barSize = smallestDimension + 10;
		setMeasuredDimension(smallestDimension, barSize*4 - 10);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Null positions spread the stops evenly from the top (y = 0) to the bottom (y = h).
		LinearGradient hueGradient = new LinearGradient(0.0f, 0.0f, 0.0f, h, hueColors, null, Shader.TileMode.CLAMP);
		barPaint.setShader(hueGradient);
		barPaint.setStrokeWidth(w);
	}

	@Keep
	@Override
	public void setColor(int color) {
		// This redraws so the marker follows the new hue.
		colorPaint.setColor(color);
		invalidate();
	}

	@Keep
	@Override
	public void setOnColorChangedListener(OnClickListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(4.0f, 0.0f, getWidth()-4.0f, getHeight(), barPaint);

		float hue = ColorUtils.toHsv(colorPaint.getColor())[0];
		float height = getHeight();
		// Hue 0 maps to the bottom and 360 to the top. With height 430, hue 120 puts the marker at
		// 430 - 143.3 = 286.7.
		float pos = height - hue * height / 360;

		RectF rect = new RectF();
		rect.left = 0;
		rect.right = getWidth();
		rect.top = pos - 4;
		rect.bottom = pos + 4;
		canvas.drawRoundRect(rect, 4, 4, indicatorPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				float y         = event.getY();
				float position  = y / getHeight();

				final int[] colors = hueColors;
				int color;

				// The end checks keep i + 1 inside the array: for any position below 1, p is below
				// 6, so i is at most 5.
				if (position <= 0f) {
					color = colors[0];
				} else if (position >= 1f) {
					color = colors[colors.length - 1];
				} else {
					// Example: position 0.6 gives p = 3.6, so i = 3 and the color lies 60% of the
					// way from stop 3 to stop 4, channel by channel.
					float p = position * (colors.length - 1);
					int i = (int) p;
					p -= i;

					int c0 = colors[i];
					int c1 = colors[i+1];


					int a = interpolate(Color.alpha(c0), Color.alpha(c1), p);
					int r = interpolate(Color.red(c0), Color.red(c1), p);
					int g = interpolate(Color.green(c0), Color.green(c1), p);
					int b = interpolate(Color.blue(c0), Color.blue(c1), p);

					color = Color.argb(a, r, g, b);
				}

				// setColor updates colorPaint before the Bundle reads the color back from it.
				setColor(color);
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

	/**
	 * Only the scaled difference is rounded. For example, 255 to 0 at proportion 0.6 gives 255 +
	 * round(-153) = 102.
	 */
	private static int interpolate(int a, int b, float proportion) {
		return (int) (a +(Math.round(proportion * (b-a))));
	}
}
