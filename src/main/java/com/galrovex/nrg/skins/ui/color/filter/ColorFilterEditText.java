/*
 * EditText that recolors itself through a ColorFilterPaint built from its layout attributes. It
 * re-applies the colors on invalidate, layout and setPart when the paint reports a change. After
 * compound drawables are set, it always re-applies them if the paint has a compound drawable tint.
 */
package com.galrovex.nrg.skins.ui.color.filter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class ColorFilterEditText extends EditText {
    protected ColorFilterPaint filterPaint;

    /**
     * @noinspection UnusedDeclaration
     */
    public ColorFilterEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs);
    }

    /**
     * @noinspection UnusedDeclaration
     */
    public ColorFilterEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        filterPaint = new ColorFilterPaint(context, attrs);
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
        // The null check covers calls made from the parent constructor before initViews runs.
        if(filterPaint != null && filterPaint.isColorChanged()) {
            filterPaint.applyColors(this, true);
        }
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(int left, int top, int right, int bottom) {
        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        if (filterPaint.hasCompoundDrawableTint()) {
            filterPaint.applyColors(this, true);
        }
    }

    public void setPart(int part) {
        // The part selects which color the paint applies. Re-applying right after makes the change
        // visible without waiting for a layout pass.
        filterPaint.setPart(part);
        applyFilter();
    }

    public int getPart() {
        return filterPaint.getPart();
    }
}
