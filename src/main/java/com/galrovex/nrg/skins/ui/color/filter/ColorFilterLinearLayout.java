/*
 * LinearLayout that recolors itself through a ColorFilterPaint and can draw a ripple; when a
 * helper is created, it is set up in container mode. Every invalidate and layout pass re-applies
 * the colors with force set. Touch, size and draw events go through RippleHelper with callbacks
 * into LinearLayout's own methods. Drawing catches any RuntimeException from the parent draw and
 * logs it instead of letting it propagate.
 */
package com.galrovex.nrg.skins.ui.color.filter;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.galrovex.nrg.skins.SkinController;
import com.galrovex.nrg.skins.ui.material.ripple.RippleHelper;
import com.galrovex.nrg.skins.utils.Logger;

public class ColorFilterLinearLayout extends LinearLayout {
    protected ColorFilterPaint filterPaint;
    private RippleHelper rippleHelper;



    /**
     * @noinspection UnusedDeclaration
     */
    public ColorFilterLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs);
    }

    /**
     * @noinspection UnusedDeclaration
     */
    public ColorFilterLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        filterPaint = new ColorFilterPaint(context, attrs);
        rippleHelper = SkinController.createRippleEffect(this, attrs);
        // createRippleEffect can return null, so container setup runs only when a helper exists.
        if(rippleHelper != null) {
            rippleHelper.configureForContainer();
        }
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
        // Forced on every call, with no changed-color check.
        if(filterPaint != null) {
            filterPaint.applyColors(this, true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return RippleHelper.handleTouch(rippleHelper, event, new RippleHelper.TouchCallback() {
            @Override
            public boolean onTouch(MotionEvent event) {
                return ColorFilterLinearLayout.super.onTouchEvent(event);
            }
        });
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        RippleHelper.handleSizeChanged(rippleHelper, w, h, oldw, oldh, new RippleHelper.SizeCallback() {
            @Override
            public void onSize(int w, int h, int oldw, int oldh) {
                ColorFilterLinearLayout.super.onSizeChanged(w, h, oldw, oldh);
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        RippleHelper.handleDraw(rippleHelper, canvas, new RippleHelper.DrawCallback() {
            @Override
            public void onDraw(Canvas canvas) {
                // A RuntimeException from the parent draw, which also draws the children, is
                // logged. The frame then goes on without the rest of this layout's drawing.
                try {
                    ColorFilterLinearLayout.super.draw(canvas);
                } catch (RuntimeException e) {
                    Logger.error("", "Failed to draw on Color filter linear layout", e);
                }
            }
        });
    }
}
