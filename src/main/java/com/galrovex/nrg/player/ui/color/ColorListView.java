/*
 * A ListView whose divider is drawn by a ColorView built from the XML attributes. The divider is
 * applied again on invalidate and layout, only when the ColorView's dirty flag is set and the view
 * has a nonzero size. Background resources are handed to the ColorView as state.
 */
package com.galrovex.nrg.player.ui.color;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ColorListView extends ListView implements Recycleable {

    private ColorView colorView;

    /**
     * No AttributeSet here, so colorView stays null, applyColor does nothing and
     * setBackgroundResource uses the superclass.
     */
    public ColorListView(Context context) {
        super(context);
    }

    public ColorListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public ColorListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        colorView = new ColorView();
        colorView.init(context, attrs);
    }

    private void applyColor() {
        // The dirty flag lives in ColorView, so the divider is redone only when ColorView marks
        // it, not on every layout.
        if (colorView != null && colorView.dirty && getWidth() > 0 && getHeight() > 0) {
            colorView.applyListDivider(this);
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

    @Override
    public void setBackgroundResource(int resid) {
        // The background resource is routed to ColorView as state when one exists; otherwise the
        // superclass method applies it.
        if (colorView == null) {
            super.setBackgroundResource(resid);
            return;
        }
        colorView.setStateRes(this, resid);
    }
}
