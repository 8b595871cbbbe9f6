/*
 * Applies skin colors to a RelativeLayout through ColorFilterPaint and adds a ripple effect built
 * by SkinController. Every invalidate and layout forces applyColors, so the parts selected by the
 * paint's part attribute are re-tinted each time. Touch, size-change and draw events go to
 * RippleHelper with a callback that runs the RelativeLayout's own handler, so the helper decides
 * how the ripple wraps the normal behavior.
 */
package com.galrovex.nrg.skins.ui.color.filter;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.galrovex.nrg.skins.SkinController;
import com.galrovex.nrg.skins.ui.material.ripple.RippleHelper;

public class ColorFilterRelativeLayout extends RelativeLayout {

	/** Color filter paint helper */
	protected ColorFilterPaint paint;
	private RippleHelper ripple;

	public ColorFilterRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint(context, attrs);
	}

	public ColorFilterRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint(context, attrs);
	}

	private void initPaint(Context context, AttributeSet attrs) {
		paint = new ColorFilterPaint(context, attrs);
		// The ripple is created from the same attributes and is passed to every RippleHelper call
		// below.
		ripple = SkinController.createRippleEffect(this, attrs);
	}

	@Override
	public void invalidate() {
		super.invalidate();
		applyPaint();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		applyPaint();
	}

	private void applyPaint() {
		if (paint != null) {
			// This is forced, so applyColors re-tints even when the resolved colors match those
			// stored from the previous pass.
			paint.applyColors(this, true);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return RippleHelper.handleTouch(ripple, event, new RippleHelper.TouchCallback() {
			@Override
			public boolean onTouch(MotionEvent event) {
				return ColorFilterRelativeLayout.super.onTouchEvent(event);
			}
		});
	}
	
	@Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		RippleHelper.handleSizeChanged(ripple, w, h, oldw, oldh, new RippleHelper.SizeCallback() {
			@Override
			public void onSize(int w, int h, int oldw, int oldh) {
				ColorFilterRelativeLayout.super.onSizeChanged(w, h, oldw, oldh);
			}
		});
	}
	
	@Override
	public void draw(Canvas canvas) {
		RippleHelper.handleDraw(ripple, canvas, new RippleHelper.DrawCallback() {
			@Override
			public void onDraw(Canvas canvas) {
				ColorFilterRelativeLayout.super.draw(canvas);
			}
		});
	}

}
