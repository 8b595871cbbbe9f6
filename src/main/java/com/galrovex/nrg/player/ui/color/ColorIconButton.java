/*
 * A Button whose icon drawable and text color come from a ColorView built from the XML attributes.
 * Both are applied again after each invalidate and layout once the width is nonzero. setIconText
 * and the compound drawable setter hand their values to the ColorView rather than drawing them
 * directly.
 */
package com.galrovex.nrg.player.ui.color;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ColorIconButton extends Button implements Recycleable {

    private ColorView colorView;

    public ColorIconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public ColorIconButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        colorView = new ColorView();
        colorView.init(context, attrs);
    }

    private void applyColor() {
        if (colorView != null && getWidth() > 0) {
            colorView.applyButtonDrawable(this);
            colorView.applyTextColor(this);
        }
    }

    @Override
    public final void recycle() {
        colorView.recycle();
    }

    /**
     * Sets the ColorView's color target to this text; nothing is redrawn until the next invalidate
     * or layout.
     */
    public final void setIconText(String text) {
    	colorView.setColorTarget(text);
    }

    @Override
    public void invalidate() {
        super.invalidate();
        applyColor();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    	super.onLayout(changed, left, top, right, bottom);
        applyColor();
    }
    
    /**
     * Never calls the superclass setter, so the drawables shown depend on
     * ColorView.setDrawableResWithFallback.
     */
    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(int left, int top, int right, int bottom) {
        colorView.setDrawableResWithFallback(this, left, top, right, bottom);
    }
}
