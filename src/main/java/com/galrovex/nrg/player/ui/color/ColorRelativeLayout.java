/*
 * A RelativeLayout whose background is painted by a ColorView built from the XML attributes,
 * applied again after each invalidate and layout once the width is nonzero. colorView is
 * protected, so subclasses can reach it.
 */
package com.galrovex.nrg.player.ui.color;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ColorRelativeLayout extends RelativeLayout implements Recycleable {

    protected ColorView colorView;

    public ColorRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public ColorRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        colorView = new ColorView();
        colorView.init(context, attrs);
    }

    /**
     * Any invalidate that runs before initView finds colorView still null, hence the check.
     */
    private void applyColor() {
        if (colorView != null && getWidth() > 0) {
            colorView.applyBackground(this);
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
