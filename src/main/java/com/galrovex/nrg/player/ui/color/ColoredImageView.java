/*
 * Image view that hands its image to a ColorView and rebuilds the tinted bitmaps on every layout
 * and invalidate once it has a width. setImageResource stores the resource as ColorView drawables
 * instead of the platform image, and subclasses override applyColors to choose another coloring
 * scheme.
 */
package com.galrovex.nrg.player.ui.color;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ColoredImageView extends ImageView implements Recycleable {
    protected ColorView colorView;

    public ColoredImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initColors(context, attrs);
    }

    public ColoredImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initColors(context, attrs);
    }

    private void initColors(Context context, AttributeSet attrs) {
        colorView = new ColorView();
		colorView.init(context, attrs);
    }

    private void refreshColors() {
        // Before layout the width is zero and nothing is built.
        if (colorView != null && getWidth() > 0) {
            applyColors();
        }
    }

    @Override
    public final void recycle() {
        colorView.recycle();
    }

    /**
     * Hook for subclasses; the default tints with the color named by the colorName attribute.
     */
    protected void applyColors() {
        colorView.applyImageDrawable(this);
    }

    @Override
    public void invalidate() {
        super.invalidate();
        refreshColors();
    }

    @Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
        refreshColors();
	}

    @Override
	public void setImageResource(int resId) {
		colorView.setStateRes(this, resId);
		invalidate();
	}
}
