/*
 * Button that recolors itself through a ColorFilterPaint built from its layout attributes and can
 * draw a ripple effect. invalidate, onLayout and setPart re-apply the colors only when the paint
 * reports a color change. Setting compound drawables re-applies them whenever the paint has a
 * compound drawable tint. Touch, size and draw events go through RippleHelper's static handlers,
 * each given a callback that runs Button's own implementation.
 */
package com.galrovex.nrg.skins.ui.color.filter;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.galrovex.nrg.skins.SkinController;
import com.galrovex.nrg.skins.ui.material.ripple.RippleHelper;

public class ColorFilterButton extends Button {
    protected ColorFilterPaint filterPaint;
    private RippleHelper rippleHelper;

    /**
     * @noinspection UnusedDeclaration
     */
    public ColorFilterButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs);
    }

    /**
     * @noinspection UnusedDeclaration
     */
    public ColorFilterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        filterPaint = new ColorFilterPaint(context, attrs);
        rippleHelper = SkinController.createRippleEffect(this, attrs);
    }

    @Override
    public void invalidate() {
        super.invalidate();
        applyFilter();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyFilter();
    }

    private void applyFilter() {
        // The null check covers invalidate or onLayout calls that can arrive from the parent
        // constructor before initViews assigns filterPaint.
        if(filterPaint != null && filterPaint.isColorChanged()) {
            filterPaint.applyColors(this, true);
        }
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(int left, int top, int right, int bottom) {
        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        // This is a forced apply: the new drawables get recolored whether or not the paint reports
        // a color change.
        if (filterPaint.hasCompoundDrawableTint()) {
            filterPaint.applyColors(this, true);
        }
    }

    /**
     * Switches which part the paint colors, then re-applies the colors if that changed them.
     */
    public void setPart(int part) {
        filterPaint.setPart(part);
        applyFilter();
    }

    public int getPart() {
        return filterPaint.getPart();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return RippleHelper.handleTouch(rippleHelper, event, new RippleHelper.TouchCallback() {
            @Override
            public boolean onTouch(MotionEvent event) {
                // The qualified super call reaches Button's handler from inside the anonymous
                // callback.
                return ColorFilterButton.super.onTouchEvent(event);
            }
        });
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        RippleHelper.handleSizeChanged(rippleHelper, w, h, oldw, oldh, new RippleHelper.SizeCallback() {
            @Override
            public void onSize(int w, int h, int oldw, int oldh) {
                ColorFilterButton.super.onSizeChanged(w, h, oldw, oldh);
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        RippleHelper.handleDraw(rippleHelper, canvas, new RippleHelper.DrawCallback() {
            @Override
            public void onDraw(Canvas canvas) {
                ColorFilterButton.super.draw(canvas);
            }
        });
    }
}
