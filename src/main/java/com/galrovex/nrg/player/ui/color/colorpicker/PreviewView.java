package com.galrovex.nrg.player.ui.color.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Displays the color as it was when set (left) and the current color (right)
 * 
 */
public class PreviewView extends View {
  private Paint currentPaint = new Paint();
  private Paint previousPaint = new Paint();
  private final Paint borderPaint = new Paint();

  public PreviewView(Context context, AttributeSet attrs) {
    super(context, attrs);

    borderPaint.setColor(Color.GRAY);
    borderPaint.setStrokeWidth(1);
    borderPaint.setStyle(Paint.Style.STROKE);
  }

  /**
   * Sets the paint holding the current color and keeps a copy of it as the
   * previous color.
   * 
   * @param paint
   *          The current color paint.
   */
  public final void setPaint(Paint paint) {
    // The caller's Paint is kept by reference, so later changes to it show on the right half at
    // the next redraw. The copy stays fixed as the previous color.
    this.currentPaint = paint;
    this.previousPaint = new Paint(paint);

    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int w = getWidth();
    int h = getHeight();
    // The previous color fills the left half and the current color the right half. With an odd
    // width, the integer w / 2 gives the right half one extra pixel.
    canvas.drawRect(0, 0, w / 2, h, previousPaint);
    canvas.drawRect(w / 2, 0, w, h, currentPaint);
    // Draw a 'border'
    canvas.drawRect(0, 0, w - 1, h - 1, borderPaint);
  }
}
