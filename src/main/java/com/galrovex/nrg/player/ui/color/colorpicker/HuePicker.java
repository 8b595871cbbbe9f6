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
 * A View that displays Hue gradient. Allows to user to move vertical slider
 * inside this gradient and notifies Hue listeners about current selection.
 * 
 */
public class HuePicker extends View implements Picker {
  // A listener that should be notified when the color is changed
  private Picker$OnColorChangedListener listener = null;

  private final Paint colorPaint = new Paint();

  private final Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * The stops run top to bottom in falling hue order, with red at both ends. This puts hue 360 at
   * the top and 0 at the bottom, which matches the marker formula in onDraw.
   */
  private final int[] hueColors = {
          0xFFFF0000, // Red
          0xFFFF00FF, // Magenta
          0xFF0000FF, // Blue
          0xFF00FFFF, // Cyan
          0xFF00FF00, // Green
          0xFFFFFF00, // Yellow
          0xFFFF0000  // Red
  };

  public HuePicker(Context context, AttributeSet attrs) {
    super(context, attrs);

    gradientPaint.setStyle(Paint.Style.FILL);
    borderPaint.setStrokeWidth(1);
    borderPaint.setColor(Color.WHITE);
    borderPaint.setStyle(Paint.Style.STROKE);
  }

  /**
   * Linear step between two 0..255 channel values. For example, a = 255, b = 0, p = 0.5 gives 255
   * + round(-127.5) = 128.
   */
  private static int interpolateChannel(int a, int b, float p) {
    return a + Math.round(p * (b - a));
  }

  /**
   * Sets the current color; its hue positions the marker.
   */
  @Override
  public final void setColor(int color) {
    // This redraws so the marker follows the new hue.
    colorPaint.setColor(color);
    invalidate();
  }

  /**
   * Connects the given listener to this picker.
   * Notifications on Hue changes will be sent to this listener.
   */
  @Override
  public final void setOnColorChangedListener(Picker$OnColorChangedListener listener) {
    this.listener = listener;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    canvas.drawRect(4, 0, getWidth() - 4, getHeight(), gradientPaint);

    float h = HsvConverter.colorToHsv(colorPaint.getColor())[0];

    int height = getHeight();
    // Hue 0 sits at the bottom and 360 at the top. For example, height 400 and hue 90 give y =
    // 300.
    float y = (float) height - (h * height / 360);
    RectF r = new RectF();
    r.left = 0;
    r.right = getWidth();
    r.top = y - 4;
    r.bottom = y + 4;
    canvas.drawRoundRect(r, 4, 4, borderPaint);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    final int w = View.MeasureSpec.getSize(widthMeasureSpec);
    final int h = View.MeasureSpec.getSize(heightMeasureSpec);
    final int size = Math.min(w, h);

    // The height is four times the width plus three 10 px gaps. For example, size 50 gives 230.
    setMeasuredDimension(size, (size + 10) * 4 - 10);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    Shader shader = new LinearGradient(0, 0, 0, h,
        hueColors, null, Shader.TileMode.CLAMP);

    gradientPaint.setShader(shader);
    gradientPaint.setStrokeWidth(w);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_MOVE:
        // 0 is the top edge and 1 is the bottom. Values outside this range come from drags past
        // the edges and are clamped below.
        float position = event.getY() / getHeight();

        int pixel;
        int[] colors = hueColors;
        if (position <= 0) {
          pixel = colors[0];
        } else if (position >= 1) {
          pixel = colors[colors.length - 1];
        } else {
          // Six segments between seven stops. For example, position 0.25 gives p = 1.5, so i = 1
          // with fraction 0.5, halfway from magenta to blue: argb(255, 128, 0, 255). Since
          // position < 1, i is at most 5, so i + 1 stays in range.
          float p = position * (colors.length - 1);
          int i = (int) p;
          p -= i;

          // now p is just the fractional part [0...1) and i is the index
          int c0 = colors[i];
          int c1 = colors[i+1];
          int a = interpolateChannel(Color.alpha(c0), Color.alpha(c1), p);
          int r = interpolateChannel(Color.red(c0), Color.red(c1), p);
          int g = interpolateChannel(Color.green(c0), Color.green(c1), p);
          int b = interpolateChannel(Color.blue(c0), Color.blue(c1), p);

          pixel = Color.argb(a, r, g, b);
        }

        // The picked color is stored in colorPaint first, so the listener sees it.
        setColor(pixel);
        listener.onColorChanged(colorPaint);
        invalidate();
        return true;
    }
    return false;
  }

}
