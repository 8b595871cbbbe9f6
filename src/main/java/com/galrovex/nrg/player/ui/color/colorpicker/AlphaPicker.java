package com.galrovex.nrg.player.ui.color.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A View that displays Alpha (transparency) gradient. Allows to user to move vertical slider
 * inside this gradient and notifies Alpha listeners about current selection.
 * 
 */
public class AlphaPicker extends View implements Picker {
  // A listener that should be notified when the color is changed
  private Picker$OnColorChangedListener listener = null;

  private final Paint colorPaint = new Paint();

  private final Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  // HSV components of the current color, used to build the gradient
  private float[] hsv = new float[3];

  public AlphaPicker(Context context, AttributeSet attrs) {
    super(context, attrs);

    gradientPaint.setStyle(Paint.Style.STROKE);
    borderPaint.setStrokeWidth(1);
    borderPaint.setColor(Color.WHITE);
    borderPaint.setStyle(Paint.Style.STROKE);
  }

  /**
   * Updates the alpha gradient from the current color for the given size.
   */
  private void updateGradient(int width, int height) {
    // The gradient runs from fully opaque at the left edge to fully transparent at the right, in
    // the current hue, saturation and value.
    int startColor = Color.HSVToColor(255, hsv);
    int endColor = Color.HSVToColor(0, hsv);

    Shader shader = new LinearGradient(0, 0, width, 0,
        startColor, endColor, Shader.TileMode.CLAMP);

    gradientPaint.setShader(shader);
    gradientPaint.setStrokeWidth(height);

    invalidate();
  }

  /**
   * Sets the current color; the gradient is rebuilt from it.
   */
  @Override
  public final void setColor(int color) {
    colorPaint.setColor(color);
    hsv = HsvConverter.colorToHsv(color);

    // Before layout the width and height are 0. onSizeChanged rebuilds the gradient at the real
    // size.
    updateGradient(getWidth(), getHeight());
  }

  /**
   * Connects the given listener to this picker.
   * Notifications on Alpha changes will be sent to this listener.
   */
  @Override
  public final void setOnColorChangedListener(Picker$OnColorChangedListener listener) {
    this.listener = listener;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // The 4 px inset at top and bottom lets the full-height marker stand out. Because the stroke
    // width equals the view height, the stroke also covers the inside of the rectangle.
    canvas.drawRect(0, 4, getWidth(), getHeight() - 4, gradientPaint);

    // Alpha 255 puts the marker at x = 0 and alpha 0 puts it at the right edge. For example, alpha
    // 128 on a 200 px view gives (1 - 0.502) * 200 ≈ 99.6.
    float alpha = 1 - colorPaint.getAlpha() / 255f;
    float x = alpha * ((float) getWidth());
    RectF r = new RectF();
    r.left = x - 4;
    r.right = x + 4;
    r.top = 0;
    r.bottom = getHeight();
    canvas.drawRoundRect(r, 4, 4, borderPaint);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    updateGradient(w, h);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_MOVE:
          // X is clamped to 0..width before mapping, so the left edge gives 255 and the right edge
          // gives 0.
          int alpha = (int) ((1 - Math.max(0, Math.min(getWidth(), event.getX())) / getWidth()) * 255);
          // Only the alpha comes from the touch. Hue, saturation and value stay those of the last
          // setColor.
          colorPaint.setColor(Color.HSVToColor(alpha, hsv));
          // The listener gets this view's own Paint, which later touches keep changing. A listener
          // must be registered before touches arrive.
          listener.onColorChanged(colorPaint);
          invalidate();
          return true;
    }
    return false;
  }

}
