/*
 * ImageView that recolors its image through a ColorFilterPaint built from its layout attributes
 * and can draw a ripple effect. It passes the paint a force flag. invalidate passes false, while
 * layout, a new color type, a new image resource or a new background resource pass true. Touch,
 * size and draw events run through RippleHelper's static handlers, with callbacks into ImageView's
 * own methods.
 */
package com.galrovex.nrg.skins.ui.color.filter;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.galrovex.nrg.skins.SkinController;
import com.galrovex.nrg.skins.ui.material.ripple.RippleHelper;

public class ColorFilterImageView extends ImageView {
    protected ColorFilterPaint filterPaint;
    private RippleHelper rippleHelper;


    /**
     * @noinspection UnusedDeclaration
     */
    public ColorFilterImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs);
    }

    /**
     * @noinspection UnusedDeclaration
     */
    public ColorFilterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        filterPaint = new ColorFilterPaint(context, attrs);
        // The LinearLayout variant's null check shows this helper can be null. The RippleHelper
        // handlers below receive it as is.
        rippleHelper = SkinController.createRippleEffect(this, attrs);
    }

    @Override
    public void invalidate() {
        super.invalidate();
        applyFilter(false);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyFilter(true);
    }

    private void applyFilter(boolean force) {
        // The null check covers invalidate calls from the parent constructor before initViews sets
        // filterPaint.
        if(filterPaint != null) {
            filterPaint.applyColors(this, force);
        }
    }

    public void setColorType(String newType) {
        filterPaint.setColorType(newType);
        applyFilter(true);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        applyFilter(true);
    }

    @Override
    public void setBackgroundResource(int resId) {
        super.setBackgroundResource(resId);
        applyFilter(true);
        // This invalidate also re-applies the filter, unforced, after the forced apply above.
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return RippleHelper.handleTouch(rippleHelper, event, new RippleHelper.TouchCallback() {
            @Override
            public boolean onTouch(MotionEvent event) {
                // The qualified super call reaches ImageView's own handler from inside the
                // anonymous callback.
                return ColorFilterImageView.super.onTouchEvent(event);
            }
        });
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        RippleHelper.handleSizeChanged(rippleHelper, w, h, oldw, oldh, new RippleHelper.SizeCallback() {
            @Override
            public void onSize(int w, int h, int oldw, int oldh) {
                ColorFilterImageView.super.onSizeChanged(w, h, oldw, oldh);
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        RippleHelper.handleDraw(rippleHelper, canvas, new RippleHelper.DrawCallback() {
            @Override
            public void onDraw(Canvas canvas) {
                ColorFilterImageView.super.draw(canvas);
            }
        });
    }
}
