/*
 * Shows a two-half color swatch inside a one-pixel gray border. The left half uses the copy of the
 * paint made in setPaint, and the right half uses the passed paint object itself.
 */
package com.galrovex.nrg.skins.ui.color.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;

public class PreviewView extends View {
	private Paint paint = new Paint();
	private Paint copyPaint = new Paint();
	private final Paint borderPaint = new Paint();

	public PreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		borderPaint.setColor(Color.GRAY);
		borderPaint.setStrokeWidth(1f);
		borderPaint.setStyle(Paint.Style.STROKE);
	}

	@Keep
	public void setPaint(Paint newPaint) {
		paint = newPaint;
		copyPaint = new Paint(paint);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		canvas.drawRect(0, 0, w/2, h, copyPaint);
		canvas.drawRect(w/2, 0, w, h, paint);
		// Drawing to w-1 and h-1 keeps the right and bottom border lines inside the view.
		canvas.drawRect(0, 0, w-1, h-1, borderPaint);
	}
}
