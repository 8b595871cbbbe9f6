package com.galrovex.nrg.player.ui.color.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A Saturation & Value Picking view which can display gradient background
 * colored in selected Hue with different Saturation & Value levels.
 * 
 */
public class SatValPicker extends View implements Picker {
  // A listener that should be notified when the color is changed
  private Picker$OnColorChangedListener listener = null;

  private final Paint colorPaint = new Paint();

  /**
   * Gradient background color from SATURATION = 0, VALUE = 255 till SATURATION
   * = 255, VALUE = 0
   */
  private final Paint satValPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  /**
   * Keeps current Hue from which we take actual Saturation & Value levels
   * values
   */
  private float hue = 0;

  public SatValPicker(Context context, AttributeSet attrs) {
    super(context, attrs);
    satValPaint.setStyle(Paint.Style.STROKE);
    satValPaint.setStrokeWidth(0);

    markerPaint.setStyle(Paint.Style.STROKE);
    markerPaint.setStrokeWidth(1);
    markerPaint.setColor(Color.WHITE);

    // Hardware-accelerated drawing does not support a ComposeShader of two LinearGradients on many
    // versions, so this view draws in software.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
  }

  /**
   * Updates actual color displayed in the view with the given Hue value
   */
  private void updateShader(int width, int height) {
    // The white-to-black vertical gradient is multiplied with the white-to-hue horizontal one.
    // Top-left is white (S = 0, V = 1), top-right is the pure hue, and the bottom row is black,
    // matching the touch mapping.
    Shader verticalShader = new LinearGradient(0, 0, 0, height,
        Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);

    // Full saturation and value give the pure hue for the right edge.
    int rgb = Color.HSVToColor(new float[]{hue, 1f, 1f});
    Shader horizontalShader = new LinearGradient(0, 0, width, 0,
        Color.WHITE, rgb, Shader.TileMode.CLAMP);

    ComposeShader shader = new ComposeShader(verticalShader, horizontalShader, PorterDuff.Mode.MULTIPLY);

    satValPaint.setShader(shader);

    invalidate();
  }

  /**
   * Sets the current color and takes its Hue for the gradient.
   */
  @Override
  public final void setColor(int color) {
    colorPaint.setColor(color);

    // Only the hue is kept. Saturation and value for new touches come from the touch position.
    hue = HsvConverter.colorToHsv(color)[0];

    updateShader(getWidth(), getHeight());
  }

  /**
   * Connects the given listener to this picker. Notifications on changes will
   * be sent to this listener.
   */
  @Override
  public final void setOnColorChangedListener(Picker$OnColorChangedListener listener) {
    this.listener = listener;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // drawPaint fills the whole canvas with the shader, regardless of the paint's stroke style.
    canvas.drawPaint(satValPaint);

    float[] hsv = HsvConverter.colorToHsv(colorPaint.getColor());

    // This is the inverse of the touch mapping: saturation goes along x and value runs downward
    // along y.
    float x = hsv[1] * (float) getWidth();
    float y = (1 - hsv[2]) * (float) getHeight();
    canvas.drawCircle(x, y, 4, markerPaint);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    final int w = View.MeasureSpec.getSize(widthMeasureSpec);
    final int h = View.MeasureSpec.getSize(heightMeasureSpec);
    final int size = Math.min(w, h);

    // The view is kept square with the smaller of the offered sizes.
    setMeasuredDimension(size, size);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    updateShader(w, h);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_MOVE:
        // For example, on a 200 px view a touch at x = 50, y = 150 gives sat 0.25 and val 0.25.
        float sat = event.getX() / getWidth();
        float val = 1 - event.getY() / getHeight();

        // Always opaque. Any alpha in the color passed to setColor is dropped on the first touch.
        colorPaint.setColor(Color.HSVToColor(255, new float[]{hue, sat, val}));
        listener.onColorChanged(colorPaint);
        invalidate();
        return true;
    }

    return false;
  }

}
