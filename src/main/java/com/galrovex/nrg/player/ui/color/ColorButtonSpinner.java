/*
 * A Button whose text uses the tertiary color from ImageUtils and whose background is painted by a
 * ColorView built from the XML attributes. The background is applied again after each invalidate
 * and each layout, but only once the button has a nonzero width. recycle passes straight through
 * to the ColorView.
 */
package com.galrovex.nrg.player.ui.color;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.galrovex.nrg.player.utils.ImageUtils;

public class ColorButtonSpinner extends Button implements Recycleable {

    private ColorView colorView;

    public ColorButtonSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public ColorButtonSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        setTextColor(ImageUtils.getTertiaryColor());
        colorView = new ColorView();
        colorView.init(context, attrs);
    }

    private void applyColor() {
        // Any invalidate that reaches here before initView finds colorView still null, hence the
        // check.
        if (colorView != null && getWidth() > 0) {
            colorView.applyButtonBackground(this);
        }
    }

    @Override
    public final void recycle() {
        colorView.recycle();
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
}
