package com.galrovex.nrg.skins.ui.material.ripple;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galrovex.nrg.skins.utils.ImageUtils;

/**
 * Material ripple for a skin view: a circle of the interface colour grows from the touch point
 * and fades. The view routes its touch, size and draw calls through the static methods, which run
 * the view's own handling as a callback; with no helper (ripples off) only the callback runs.
 */
public class RippleHelper {

	public interface TouchCallback {
		boolean onTouch(MotionEvent event);
	}

	public interface SizeCallback {
		void onSize(int w, int h, int oldw, int oldh);
	}

	public interface DrawCallback {
		void onDraw(Canvas canvas);
	}

	private static final long DURATION = 400;
	private static final int ALPHA = 0x60;

	private final View view;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float x;
	private float y;
	private float maxRadius;
	private long start = -1;

	public RippleHelper(View view, AttributeSet attrs) {
		this.view = view;
	}

	/** Containers draw nothing by default; the ripple needs their draw pass. */
	public final void configureForContainer() {
		view.setWillNotDraw(false);
	}

	public static boolean handleTouch(RippleHelper helper, MotionEvent event, TouchCallback callback) {
		boolean handled = callback.onTouch(event);
		if (helper != null && event.getAction() == MotionEvent.ACTION_DOWN && helper.view.isEnabled()) {
			helper.x = event.getX();
			helper.y = event.getY();
			helper.start = SystemClock.uptimeMillis();
			helper.view.invalidate();
		}
		return handled;
	}

	public static void handleSizeChanged(RippleHelper helper, int w, int h, int oldw, int oldh, SizeCallback callback) {
		callback.onSize(w, h, oldw, oldh);
		if (helper != null) {
			helper.maxRadius = (float) Math.hypot(w, h);
		}
	}

	public static void handleDraw(RippleHelper helper, Canvas canvas, DrawCallback callback) {
		callback.onDraw(canvas);
		if (helper != null && helper.start >= 0) {
			helper.drawRipple(canvas);
		}
	}

	private void drawRipple(Canvas canvas) {
		float done = (SystemClock.uptimeMillis() - start) / (float) DURATION;
		if (done >= 1) {
			start = -1;
			return;
		}
		paint.setColor(ImageUtils.getTertiaryColor());
		paint.setAlpha((int) (ALPHA * (1 - done)));
		canvas.save();
		canvas.clipRect(0, 0, view.getWidth(), view.getHeight());
		canvas.drawCircle(x, y, maxRadius * done, paint);
		canvas.restore();
		view.postInvalidate();
	}
}
